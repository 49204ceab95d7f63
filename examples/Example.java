// Drives the library as a web application would. Start the stats server stand-in first
// (java stubs/StatsServer.java), then, after mvn -B -q compile:
//   java -cp target/classes -Dinstrument.server=http://127.0.0.1:9411 examples/Example.java

import com.zoho.instrument.ArrayWrapper;
import com.zoho.instrument.Call;
import com.zoho.instrument.Destination;
import com.zoho.instrument.MetricsHandler;
import com.zoho.instrument.MonitoringClient;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.PayLoadValue;
import com.zoho.instrument.Request;

public class Example {

    static Request request(String url, long userid, long orgId, long start, long duration) {
        Request request = new Request();
        request.setURL(url);
        request.setUserid(userid);
        request.setOrgId(orgId);
        request.setStartTime(start);
        request.setDuration(duration);
        request.setRx(512);
        request.setTx(2048);
        return request;
    }

    public static void main(String[] args) throws Exception {
        // Call type 11 is the connection call of call type 10.
        ObjectMapper.addConnectionCallId((short) 11, (short) 10);

        long twoMinutesAgo = System.currentTimeMillis() - 120000;
        Request report = request("/api/report", 101, 1, twoMinutesAgo - 350, 320);
        report.getIssueVsValue().put(() -> (short) 7, new PayLoadValue(320L));
        MetricsHandler.onReqComplete(report, "/api/report");

        Request save = request("/api/save", 202, 1, twoMinutesAgo - 1300, 1250);
        save.setISFailed(1);
        MetricsHandler.onReqComplete(save, "/api/save");

        Call query = new Call();
        query.setStartTime(20);
        query.setDuration(150);
        query.setRx(300);
        query.setTx(40);
        MetricsHandler.onCallComplete(query, report, new Destination("127.0.0.1:5432", (short) 10), true);
        Call connect = new Call();
        connect.setStartTime(5);
        connect.setDuration(12);
        MetricsHandler.onCallComplete(connect, report, new Destination("127.0.0.1:5432", (short) 11), false);

        // That minute is over, so start hands it to the sender at once, whole.
        MonitoringClient.start();

        // A call summary counts in the minute it is reported, the current one.
        save.getCallSummary().getDestinationVsSummary().put(new Destination("127.0.0.1:6379", (short) 10),
                new ArrayWrapper(new long[] {0, 0, 0, 64, 32, 9, 3, 1}));
        MetricsHandler.addURLStatsForCallsBeforeSecurityFilter(save, "/api/save");

        // Wait for the current minute to end, and for the sender (first run 5 s after start).
        long wait = 60000 - System.currentTimeMillis() % 60000 + 6000;
        System.out.println("waiting " + wait / 1000 + " s for the sender");
        Thread.sleep(wait);
        System.exit(0);
    }
}
