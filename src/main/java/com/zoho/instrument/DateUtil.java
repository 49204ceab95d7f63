package com.zoho.instrument;

public class DateUtil
{
	/**
	 * The start of the minute that holds the given time: 125,000 gives 120,000.
	 */
	public static Long getRoundOffMinute(long time)
	{
		return time - (time % 60000);
	}
}
