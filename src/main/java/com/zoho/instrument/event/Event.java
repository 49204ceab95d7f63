/*
 * Records a typed event with its message, key, category and value, stamped with the time it is
 * built, and queues it on the SERVERMETRICS holder. Its toString is the text posted for it.
 */
package com.zoho.instrument.event;

import com.zoho.instrument.MetricHolder;

/**
 * Something that happened at one time, such as TOMCAT_THREADS_EXHAUSTED, sent under SERVERMETRICS.
 */
public class Event
{
	private String type;
	private String message;
	private String key;
	private String category;
	private Long value;
	private long time;

	private Event(String type, String message, String key, String category, Long value)
	{
		this.type = type;
		this.message = message;
		this.key = key;
		this.category = category;
		this.value = value;
		// Taken at construction, so it is when createEvent ran, not when the event is sent.
		this.time = System.currentTimeMillis();
	}

	/**
	 * Dropped while the SERVERMETRICS holder does not exist.
	 */
	public static void createEvent(String type, String message, String key, String category, Long value)
	{
		MetricHolder holder = MetricHolder.getHolder(MetricHolder.MetricHolderType.SERVERMETRICS);
		if(holder != null)
		{
			holder.addMetrics(new Event(type, message, key, category, value));
		}
	}

	@Override
	public String toString()
	{
		return "Event{type=" + type + ", message=" + message + ", key=" + key + ", category=" + category + ", value=" + value + ", time=" + time + "}";
	}
}
