/*
 * Feeds requests, calls and call summaries into MetricsHandler, then decodes the streamed
 * ServerMetrics and checks the counts. Most tests use their own minute that is already over (2, 3
 * or 4 minutes ago), so getExpiredObject returns that minute at once. The call-summary test uses
 * the current minute and waits for it to end.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class MetricsHandlerTest {

    static {
        // Sample size 2 drives the sampling test; type 30 is registered as the connection call
        // type of type 3.
        System.setProperty("instrument.SAMPLE_SIZE", "2");
        ObjectMapper.addConnectionCallId((short) 30, (short) 3);
    }

    static Request request(String url, long userid, long end, long duration) {
        Request request = new Request();
        request.setURL(url);
        request.setUserid(userid);
        request.setOrgId(userid * 10);
        // Start is end minus duration, so the request finishes at end.
        request.setStartTime(end - duration);
        request.setDuration(duration);
        return request;
    }

    static Call call(long duration, int failed) {
        Call call = new Call();
        call.setStartTime(10);
        call.setDuration(duration);
        call.setISFailed(failed);
        call.setRx(1);
        call.setTx(2);
        return call;
    }

    static String stream(ServerMetrics metrics) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        metrics.writeToStream(new DataOutputStream(bout));
        return StatsCapture.decode(bout.toByteArray());
    }

    static long minutesAgo(int minutes) {
        // The start of the current minute minus n minutes; a request ending there lies in a minute
        // that has already expired.
        return DateUtil.getRoundOffMinute(System.currentTimeMillis()) - minutes * 60000L;
    }

    @Test
    void earlierMinuteHoldsRequestsCallsAndUsers() throws Exception {
        long minute = minutesAgo(2);
        Request first = request("/a", 7, minute + 1000, 250);
        first.setRx(10);
        first.setTx(20);
        first.setCpuTime(5);
        first.setMemoryAllocated(100);
        Request second = request("/a", 8, minute + 2000, 1099);
        second.setISFailed(1);
        MetricsHandler.onReqComplete(first, "/a");
        MetricsHandler.onReqComplete(second, "/a");
        MetricsHandler.onCallComplete(call(40, 1), first, new Destination("10.0.0.5", (short) 3), true);
        MetricsHandler.onCallComplete(call(60, 0), first, new Destination("10.0.0.5", (short) 30), false);

        String stream = stream(MetricsHandler.getExpiredObject());
        assertTrue(stream.startsWith("minute " + minute + "\n"), stream);
        // Traced: 2 requests, 1 failed, 0 security failures, rx 10, tx 20, duration 250 + 1099 =
        // 1349, cpu 5, memory 100.
        assertTrue(stream.contains("url /a group= type=0 source= [2, 1, 0, 10, 20, 1349, 5, 100]\n"), stream);
        assertTrue(stream.contains(" bucket 2 hits 1\n") && stream.contains(" bucket 10 hits 1\n"), stream);
        // The connection call type 30 fills the connection slots of call type 3.
        assertTrue(stream.contains(" dest 10.0.0.5/3 [1, 1, 1, 1, 0, 1, 2, 40, 60]\n"), stream);
        assertFalse(stream.contains("/30"), stream);
        assertTrue(stream.contains(" user 7 org 70 [1, 0, 0, 10, 20, 250, 5, 100]\n"), stream);
        assertTrue(stream.contains(" user 8 org 80 [1, 1, 0, 0, 0, 1099, 0, 0]\n"), stream);
    }

    @Test
    void securityFailureIsNotAlsoCountedAsFailed() throws Exception {
        Request request = request("/login", 5, minutesAgo(3) + 500, 30);
        request.setISFailed(1);
        request.setSecurityFailure(true);
        MetricsHandler.onReqComplete(request, "/login");

        String stream = stream(MetricsHandler.getExpiredObject());
        // ISFailed is 1, yet the failed slot stays 0 and the security slot reads 1.
        assertTrue(stream.contains("url /login group= type=0 source= [1, 0, 1, 0, 0, 30, 0, 0]\n"), stream);
        assertTrue(stream.contains(" user 5 org 50 [1, 0, 1, 0, 0, 30, 0, 0]\n"), stream);
    }

    @Test
    void issuesAreSampledPerUserUpToTheSampleSize() throws Exception {
        Issue slowQuery = new ParamConf(0, "slowQuery", (short) 4, 1, false);
        long end = minutesAgo(4);
        // User 7 has three requests and user 8 has one, so with SAMPLE_SIZE 2 only user 7's third
        // request goes unsampled.
        List<Request> requests = Arrays.asList(request("/q", 7, end, 5), request("/q", 7, end, 5), request("/q", 7, end, 5), request("/q", 8, end, 5));
        for (Request request : requests) {
            request.getIssueVsValue().put(slowQuery, new PayLoadValue(1L));
            MetricsHandler.onReqComplete(request, "/q");
        }
        // The result is unused; taking the minute only ends it before the sampled flags are read.
        MetricsHandler.getExpiredObject();

        boolean[] sampled = new boolean[4];
        for (int i = 0; i < 4; i++) {
            sampled[i] = requests.get(i).isSampled();
            // The request's flag and its issue value's flag must agree.
            assertEquals(sampled[i], requests.get(i).getIssueVsValue().get(slowQuery).isSampled());
        }
        assertTrue(Arrays.equals(new boolean[] {true, true, false, true}, sampled));
    }

    @Test
    void callSummariesCountInTheMinuteTheyAreReported() throws Exception {
        // Ends now with duration 0, so the summaries fall in the current minute.
        Request request = request("/b", 9, System.currentTimeMillis(), 0);
        // The summary is still empty here, so /empty must not appear in the stream.
        MetricsHandler.addURLStatsForCallsBeforeSecurityFilter(request, "/empty");
        request.getCallSummary().getDestinationVsSummary().put(new Destination("db", (short) 3), new ArrayWrapper(new long[] {0, 0, 0, 11, 12, 13, 4, 1}));
        request.getCallSummary().getDestinationVsSummary().put(new Destination("db", (short) 30), new ArrayWrapper(new long[] {0, 0, 0, 0, 0, 7, 2, 1}));
        MetricsHandler.addURLStatsForCallsBeforeSecurityFilter(request, "/b");

        // Waits for the current minute to end.
        String stream = stream(MetricsHandler.getExpiredObject());
        // The zeros show that summaries add no request counts. 11, 12 and 13 come from the type 3
        // summary, and 7 from the type 30 summary, both merged into db/3.
        assertTrue(stream.contains("url /b group= type=0 source= [0, 0, 0, 0, 0, 0, 0, 0]\n dest db/3 [1, 4, 2, 1, 1, 11, 12, 13, 7]\n"), stream);
        assertFalse(stream.contains("/empty"), stream);
    }
}
