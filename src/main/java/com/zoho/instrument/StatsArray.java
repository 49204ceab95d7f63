package com.zoho.instrument;

import java.io.DataOutputStream;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Three consecutive groups of slots, addressed by one index over all of them.
 */
public class StatsArray
{
	private AtomicLongArray slots;

	public StatsArray(int first, int second, int third)
	{
		slots = new AtomicLongArray(first + second + third);
	}

	public void add(Integer index, long value)
	{
		slots.addAndGet(index, value);
	}

	/**
	 * The slot count as a short, then each slot as a long.
	 */
	public void writeToStream(DataOutputStream dout) throws Exception
	{
		dout.writeShort(slots.length());
		for( int i = 0; i < slots.length(); i++ )
		{
			dout.writeLong(slots.get(i));
		}
	}
}
