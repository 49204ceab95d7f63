package com.zoho.instrument;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a connection call type to the call type it belongs to.
 */
public class ObjectMapper
{
	private static ConcurrentHashMap<Short, Short> connectionCallIdVsCallId = new ConcurrentHashMap<>();

	public static void addConnectionCallId(short connectionCallId, short callId)
	{
		connectionCallIdVsCallId.put(connectionCallId, callId);
	}

	/**
	 * null when the type is not a connection call type.
	 */
	public static Short getCallIdForConnectionCallId(short connectionCallId)
	{
		return connectionCallIdVsCallId.get(connectionCallId);
	}
}
