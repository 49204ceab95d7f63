package com.zoho.instrument;

import java.util.Objects;

/**
 * Where a call went: its ip and its call type. Used as a map key.
 */
public class Destination
{
	private String ip;
	private short callType;

	public Destination(String ip, short callType)
	{
		this.ip = ip;
		this.callType = callType;
	}

	public String getIp()
	{
		return ip;
	}

	public short getCallType()
	{
		return callType;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(ip, callType);
	}

	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj )
			return true;
		if ( obj == null || getClass() != obj.getClass() )
			return false;
		Destination other = (Destination)obj;
		return callType == other.callType && Objects.equals(ip, other.ip);
	}
}
