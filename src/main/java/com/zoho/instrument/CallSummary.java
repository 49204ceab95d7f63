package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

/**
 * The calls a request made, summed per destination. The caller fills the map.
 */
public class CallSummary
{
	private Map<Destination, ArrayWrapper> destinationVsSummary = new HashMap<>();

	public Map<Destination, ArrayWrapper> getDestinationVsSummary()
	{
		return destinationVsSummary;
	}
}
