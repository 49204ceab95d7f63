/*
 * Checks that PayLoadHolder posts a CallPayLoad to /PAYLOAD only after its queue size is set and
 * it is initialized, while a payload added before initialize never reaches the server.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PayLoadHolderTest {

    @Test
    void payloadsArePostedOnceInitialized() throws Exception {
        StatsCapture capture = new StatsCapture();
        Request request = MetricsHandlerTest.request("/report", 7, 5000, 100);
        PayLoadHolder.addToPayLoadHolder(new CallPayLoad(request, "early"));
        PayLoadHolder.setPayLoadQueueSize(5);
        PayLoadHolder.initialize();
        PayLoadHolder.addToPayLoadHolder(new CallPayLoad(request, "select 1"));

        String post = capture.await("/PAYLOAD CallPayLoad{");
        assertTrue(post.contains("1=4900, 2=/report, 3=7") && post.endsWith(", payLoad=select 1}"), post);
        // Waiting half a second gives a late post of the early payload time to show up before the
        // count is taken.
        Thread.sleep(500);
        assertEquals(0, capture.count("early"));
    }
}
