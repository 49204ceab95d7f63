package com.zoho.instrument;

/**
 * One destination's call summary, read by fixed position (see URLMetrics).
 */
public class ArrayWrapper
{
	private long[] values;

	public ArrayWrapper(long[] values)
	{
		this.values = values;
	}

	public long get(int index)
	{
		return values[index];
	}
}
