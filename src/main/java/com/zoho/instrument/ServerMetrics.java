/*
 * Collects one minute's per-URL metrics and is the item MetricsHandler hands out once that minute
 * is over. addInUrlMap finds or creates the URLMetrics for a URL key. setDelayTime fixes the
 * minute and its expiry one minute later, which getDelay and compareTo use to order and release
 * minutes by end time. writeToStream then writes the minute as the binary body MonitoringClient
 * posts.
 */
package com.zoho.instrument;

import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * One minute's metrics, per URL. It expires when its minute is over.
 */
public class ServerMetrics implements Delayed
{
	private Long timeWindow;
	private long expiryTime;
	/**
	 * Concurrent because many request threads add to the same minute at once.
	 */
	private ConcurrentHashMap<UrlKey, URLMetrics> urlMap = new ConcurrentHashMap<>();

	/**
	 * Two requests share a URLMetrics only when url, group, chain and request type are all equal.
	 */
	public static class UrlKey
	{
		private String url;
		private String urlGroupName;
		private String reqChain;
		private int reqType;

		public UrlKey(String url, String urlGroupName, String reqChain, int reqType)
		{
			this.url = url;
			this.urlGroupName = urlGroupName;
			this.reqChain = reqChain;
			this.reqType = reqType;
		}

		public String getUrlGroupName()
		{
			return urlGroupName;
		}

		public int getReqType()
		{
			return reqType;
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(url, urlGroupName, reqChain, reqType);
		}

		@Override
		public boolean equals(Object obj)
		{
			if ( this == obj )
				return true;
			if ( obj == null || getClass() != obj.getClass() )
				return false;
			UrlKey other = (UrlKey)obj;
			return reqType == other.reqType && Objects.equals(url, other.url)
					&& Objects.equals(urlGroupName, other.urlGroupName) && Objects.equals(reqChain, other.reqChain);
		}
	}

	/**
	 * Same race handling as URLMetrics.addInUserMap: the first stored URLMetrics is the one used.
	 */
	public URLMetrics addInUrlMap(String url, String urlGroupName, String reqChain, int reqType)
	{
		UrlKey urlKey = new UrlKey(url, urlGroupName, reqChain, reqType);
		// The plain get avoids building a URLMetrics on the common path; putIfAbsent settles a
		// race between two threads adding the same key.
		URLMetrics oldUrlMetrics = urlMap.get(urlKey);
		if(oldUrlMetrics == null)
		{
			URLMetrics newUrlMetrics = new URLMetrics(url, reqChain);
			oldUrlMetrics = urlMap.putIfAbsent(urlKey, newUrlMetrics);
			oldUrlMetrics = (oldUrlMetrics == null) ? newUrlMetrics : oldUrlMetrics;
		}

		return oldUrlMetrics;
	}

	/**
	 * Keeps the minute and expires at its end.
	 */
	public void setDelayTime(Long timeWindow)
	{
		this.timeWindow = timeWindow;
		// For example, the minute 120,000 expires at 180,000.
		this.expiryTime = timeWindow + 60000;
	}

	public Long getTimeWindow()
	{
		return timeWindow;
	}

	@Override
	public long getDelay(TimeUnit unit)
	{
		// Goes to zero or below once the minute's end has passed, which marks the object as
		// expired.
		return unit.convert(expiryTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	@Override
	public int compareTo(Delayed other)
	{
		// Both delays are read from the clock at nearly the same moment, so the result follows the
		// expiry times.
		return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
	}

	/**
	 * Write order is the minute, the destination table (count, then id, ip and call type), and the
	 * URLs (count, then each URLMetrics). Ids are given in table order from 0.
	 */
	public void writeToStream(DataOutputStream dout) throws Exception
	{
		dout.writeLong(timeWindow);

		// The first Destination seen gets id 0, the next 1, and so on. A destination used by
		// several URLs is equal by ip and call type, so it gets a single id.
		HashMap<Destination, Short> destVsId = new HashMap<>();
		for( URLMetrics urlMetrics : urlMap.values() )
		{
			for( Destination destination : urlMetrics.getDestinations() )
			{
				destVsId.putIfAbsent(destination, (short)destVsId.size());
			}
		}
		dout.writeShort(destVsId.size());
		// Each entry carries its own id, so a reader maps ids from the written pairs rather than
		// from their position.
		for( Map.Entry<Destination, Short> entry : destVsId.entrySet() )
		{
			dout.writeShort(entry.getValue());
			dout.writeUTF(entry.getKey().getIp());
			dout.writeShort(entry.getKey().getCallType());
		}

		dout.writeShort(urlMap.size());
		for( Map.Entry<UrlKey, URLMetrics> entry : urlMap.entrySet() )
		{
			// Every URLMetrics gets the same id table, so it can refer to its destinations by id.
			entry.getValue().writeToStream(dout, destVsId, entry.getKey());
		}
	}
}
