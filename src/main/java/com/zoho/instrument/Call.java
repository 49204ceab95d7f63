package com.zoho.instrument;

import java.util.Map;

/**
 * One outgoing call of a request. The start time is in milliseconds after the request's start.
 */
public class Call
{
	private long startTime;
	private long duration;
	private int ISFailed;
	private long rx;
	private long tx;

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * 1 when the call failed.
	 */
	public int getISFailed()
	{
		return ISFailed;
	}

	public void setISFailed(int ISFailed)
	{
		this.ISFailed = ISFailed;
	}

	public long getRx()
	{
		return rx;
	}

	public void setRx(long rx)
	{
		this.rx = rx;
	}

	public long getTx()
	{
		return tx;
	}

	public void setTx(long tx)
	{
		this.tx = tx;
	}

	/**
	 * The value's text parsed, so a Long, an Integer or "12" all read; def when the key is absent.
	 */
	public static Long getAsLong(Map map, Object key, Long def)
	{
		Object value = map.get(key);
		return value == null ? def : Long.valueOf(value.toString());
	}

	public static int getAsInt(Map map, Object key, int def)
	{
		Object value = map.get(key);
		return value == null ? def : Integer.parseInt(value.toString());
	}
}
