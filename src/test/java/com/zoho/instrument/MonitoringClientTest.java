/*
 * Checks that MonitoringClient's sender posts a finished minute's metrics to /SERVERMETRICS once
 * the instrument.server property points at a StatsCapture, and that a minute recorded before any
 * server was set never reaches it.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MonitoringClientTest {

    @Test
    void startPostsEachFinishedMinuteOnceAServerIsSet() throws Exception {
        MonitoringClient.start();
        long discarded = MetricsHandlerTest.minutesAgo(3);
        MetricsHandler.onReqComplete(MetricsHandlerTest.request("/a", 7, discarded + 1000, 250), "/a");
        // The sender's first run takes the minute while no server is set.
        Thread.sleep(7000);

        StatsCapture capture = new StatsCapture();
        long minute = MetricsHandlerTest.minutesAgo(2);
        MetricsHandler.onReqComplete(MetricsHandlerTest.request("/a", 7, minute + 1000, 250), "/a");
        String post = capture.await("/SERVERMETRICS minute " + minute + "\n");
        // The expected slots hold one request with a 250 ms response time, and the test expects
        // that 250 ms lands in histogram bucket 2.
        assertTrue(post.contains("url /a group= type=0 source= [1, 0, 0, 0, 0, 250, 0, 0]\n bucket 2 hits 1\n user 7 org 70 "), post);
        assertEquals(0, capture.count("minute " + discarded));
    }
}
