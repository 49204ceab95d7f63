/*
 * Runs an embedded Tomcat with one worker thread and a servlet that blocks, to check the
 * busy-thread samples and the exhaustion event. The capture waits for posted text. The sample
 * taken at start sees 0% busy. With one request held inside the servlet, a direct
 * ManagementMetrics run reports 1 busy thread, 100%, and exactly one TOMCAT_THREADS_EXHAUSTED
 * event.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

class ManagementMetricsTest {

    @Test
    void busyPoolRaisesTheEventAndIdlePoolDoesNot() throws Exception {
        StatsCapture capture = new StatsCapture();
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        int port;
        // Binding port 0 and closing at once gives a free port for the connector.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.getEngine().setName("Catalina");
        Connector connector = new Connector();
        connector.setPort(port);
        connector.setProperty("address", "127.0.0.1");
        // With a single worker, one held request makes the pool 100% busy, which is above the 90%
        // threshold in the event message.
        connector.setProperty("maxThreads", "1");
        tomcat.setConnector(connector);
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "wait", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // entered tells the test that the worker is now busy; the worker then waits on
                // release.
                entered.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        });
        context.addServletMappingDecoded("/", "wait");
        tomcat.start();

        // The first sample, taken at start, sees the pool idle.
        MonitoringClient.start();
        String name = "name=Tomcat Busy Threads Percentage:" + port + ",";
        capture.await(name, ", value=0.0, policy=MAX}");

        Thread client = new Thread(() -> {
            try {
                new URL("http://127.0.0.1:" + port + "/").openStream().close();
            } catch (IOException ignored) {
            }
        });
        client.start();
        entered.await();
        // Runs the sampler directly instead of waiting a minute for the timer.
        new ManagementMetrics().run();
        capture.await("/PACKETLOSS ParamVO{module=Jvm-Parameters, name=Tomcat Busy Threads:" + port + ",", ", value=1.0, policy=MAX}");
        capture.await(name, ", value=100.0, policy=MAX}");
        capture.await("/SERVERMETRICS Event{type=TOMCAT_THREADS_EXHAUSTED, message=Connector Port:" + port
                + " [Tomcat Busy Threads Percentage:100%,Threshold:90%], key=" + port + ", category=JVM_EVENT, value=100,");
        // The pause gives a second event time to arrive before the count, which must be exactly
        // one.
        Thread.sleep(500);
        assertEquals(1, capture.count("TOMCAT_THREADS_EXHAUSTED"));

        // Releasing first lets the worker finish, so client.join returns and Tomcat can stop.
        release.countDown();
        client.join();
        tomcat.stop();
        tomcat.destroy();
    }
}
