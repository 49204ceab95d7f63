package com.zoho.instrument;

/**
 * One named time-series value; the stats server aggregates values of a name by the policy.
 */
public class StatsVO
{
	public enum AggregationPolicy { SUM, MAX }

	public enum Space { FRAMEWORK }

	private String name;
	private long time;
	private long value;
	private AggregationPolicy policy;
	private Stats.Scope scope;
	private Space space;

	public StatsVO(String name, long time, long value, AggregationPolicy policy, Stats.Scope scope, Space space)
	{
		this.name = name;
		this.time = time;
		this.value = value;
		this.policy = policy;
		this.scope = scope;
		this.space = space;
	}

	@Override
	public String toString()
	{
		return "StatsVO{name=" + name + ", time=" + time + ", value=" + value + ", policy=" + policy + ", scope=" + scope + ", space=" + space + "}";
	}
}
