/*
 * Holds one sampled value with its module, name, category, instance and time, plus the policy that
 * TimeSeries sets before queueing it. Its toString is the text MonitoringClient posts for it.
 */
package com.zoho.instrument;

/**
 * One sampled parameter value; TimeSeries sets how the stats server aggregates it.
 */
public class ParamVO
{
	private String module;
	private String name;
	private String category;
	private String instance;
	private long time;
	private double value;
	private StatsVO.AggregationPolicy policy;

	public ParamVO(String module, String name, String category, String instance, long time, double value)
	{
		this.module = module;
		this.name = name;
		this.category = category;
		this.instance = instance;
		this.time = time;
		this.value = value;
	}

	/**
	 * Stays null until TimeSeries sets it; an unset policy prints as policy=null.
	 */
	public void setPolicy(StatsVO.AggregationPolicy policy)
	{
		this.policy = policy;
	}

	@Override
	public String toString()
	{
		return "ParamVO{module=" + module + ", name=" + name + ", category=" + category + ", instance=" + instance + ", time=" + time + ", value=" + value + ", policy=" + policy + "}";
	}
}
