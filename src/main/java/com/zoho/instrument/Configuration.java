package com.zoho.instrument;

import java.util.EnumMap;
import java.util.Map;

/**
 * Settings read once from the system properties instrument.NAME, for example
 * -Dinstrument.QUEUE_SIZE=500. A setting that is not given reads 0.
 */
public class Configuration
{
	public enum Constants { QUEUE_SIZE, TOMCAT_THREADS_USED_THRES, SAMPLE_SIZE }

	private static Map<Constants, Integer> constantMap = new EnumMap<>(Constants.class);
	static
	{
		for( Constants constant : Constants.values() )
		{
			constantMap.put(constant, Integer.getInteger("instrument." + constant.name(), 0));
		}
	}

	public static int getFromConstantMap(Constants constant)
	{
		return constantMap.get(constant);
	}

	public static int getSampleSize()
	{
		return getFromConstantMap(Constants.SAMPLE_SIZE);
	}
}
