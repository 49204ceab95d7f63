package com.zoho.instrument;

import java.util.Map;

/**
 * One call's payload text with the details of the request that made it.
 */
public class CallPayLoad
{
	private Map<Object, Object> requestDetails;
	private String payLoad;

	public CallPayLoad(Request request, String payLoad)
	{
		this.requestDetails = RequestDetailsMarshaller.asMap(request);
		this.payLoad = payLoad;
	}

	@Override
	public String toString()
	{
		return "CallPayLoad{request=" + requestDetails + ", payLoad=" + payLoad + "}";
	}
}
