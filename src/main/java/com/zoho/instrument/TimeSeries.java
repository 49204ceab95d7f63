package com.zoho.instrument;

/**
 * Queues a parameter value with its aggregation policy; values are dropped while the holder for
 * the type does not exist.
 */
public class TimeSeries {

    public static void max(ParamVO paramVO, MetricHolder.MetricHolderType type) {
        add(paramVO, StatsVO.AggregationPolicy.MAX, type);
    }

    public static void sum(ParamVO paramVO, MetricHolder.MetricHolderType type) {
        add(paramVO, StatsVO.AggregationPolicy.SUM, type);
    }

    private static void add(ParamVO paramVO, StatsVO.AggregationPolicy policy, MetricHolder.MetricHolderType type) {
        paramVO.setPolicy(policy);
        MetricHolder holder = MetricHolder.getHolder(type);
        if(holder != null) {
            holder.addMetrics(paramVO);
        }
    }
}
