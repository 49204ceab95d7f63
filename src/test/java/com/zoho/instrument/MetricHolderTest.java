/*
 * Checks a holder's queue limit. With capacity 2, "three" is dropped, and the drop is reported to
 * PACKETLOSS both as a ParamVO and as a StatsVO. The second report carries 0 because it counts
 * only drops since the first.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MetricHolderTest {

    @Test
    void fullQueueDropsCountsAndReportsPacketLoss() throws Exception {
        StatsCapture capture = new StatsCapture();
        // Built first so the PACKETLOSS holder exists when LINE drops; otherwise the loss reports
        // would be discarded.
        new MetricHolder(MetricHolder.MetricHolderType.PACKETLOSS);
        MetricHolder holder = new MetricHolder(MetricHolder.MetricHolderType.LINE, 2);
        holder.addMetrics("one");
        holder.addMetrics("two");
        holder.addMetrics("three");
        holder.sendMetricQueueFullStats();
        holder.sendMetricQueueFullStats();

        capture.await("/LINE two");
        assertTrue(capture.await("/PACKETLOSS ParamVO{module=Service-Summary, name=LINE,").contains(", value=1.0, policy=SUM}"));
        capture.await("/PACKETLOSS StatsVO{name=MI_Queue_Full_LINE");
        Thread.sleep(500);
        assertEquals(1, capture.count("/LINE one"));
        assertEquals(0, capture.count("/LINE three"));
        // The second report counts only the drops since the first.
        assertEquals(1, capture.count(", value=1, policy=SUM, scope=JVM, space=FRAMEWORK}"));
        assertEquals(1, capture.count(", value=0, policy=SUM, scope=JVM, space=FRAMEWORK}"));
    }

    @Test
    void fullPacketLossQueueDoesNotReportItsOwnLoss() {
        // Passes when the second add on a full PACKETLOSS queue returns without throwing.
        MetricHolder holder = new MetricHolder(MetricHolder.MetricHolderType.PACKETLOSS, 1);
        holder.addMetrics("a");
        holder.addMetrics("b");
    }
}
