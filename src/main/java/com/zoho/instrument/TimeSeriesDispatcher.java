package com.zoho.instrument;

/**
 * Queues a named value under PACKETLOSS; dropped while that holder does not exist.
 */
public class TimeSeriesDispatcher {

    public static void add(String name, long time, long value, StatsVO.AggregationPolicy policy, Stats.Scope scope, StatsVO.Space space) {
        MetricHolder holder = MetricHolder.getHolder(MetricHolder.MetricHolderType.PACKETLOSS);
        if(holder != null) {
            holder.addMetrics(new StatsVO(name, time, value, policy, scope, space));
        }
    }
}
