/*
 * Carries the fields of one finished request, which MetricsHandler reads when it counts the
 * request in its minute. It also holds two containers the caller fills: the per-destination
 * CallSummary and the issue values keyed by Issue. Apart from plain getters and setters, the only
 * defaults are an empty urlGroupName, isSampled false, and the two empty containers.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

/**
 * One finished request as the web application reports it.
 */
public class Request
{
	private long startTime;
	private long duration;
	private String URL;
	/**
	 * Empty rather than null by default; the decoded stream prints it as "group=" with nothing
	 * after.
	 */
	private String urlGroupName = "";
	private String reqChain;
	private int requestType;
	/**
	 * Boxed, so user, org and thread can be null when never set; a long passed to the setter is
	 * boxed at the call.
	 */
	private Long userid;
	private Long orgId;
	private Long threadID;
	private int ISFailed;
	private boolean securityFailure;
	private long rx;
	private long tx;
	private long cpuTime;
	private long memoryAllocated;
	/**
	 * Set when this request's issues are picked for sampling. With SAMPLE_SIZE 2, three requests
	 * of one user carrying an issue end as true, true, false.
	 */
	private boolean isSampled = false;
	private CallSummary callSummary = new CallSummary();
	/**
	 * Keyed by the Issue object itself, so two Issue objects with the same id are two entries
	 * unless their class defines equals.
	 */
	private Map<Issue, PayLoadValue> issueVsValue = new HashMap<>();

	/**
	 * Issue codes a request is marked with; TxnVO maps transaction states to the HAS_TXN_ codes.
	 */
	public static class RequestMarshallerUtil
	{
		/**
		 * Package-private boxed codes, readable only from this package.
		 */
		static final Integer HAS_TXN_INCOMPLETE = 1;
		static final Integer HAS_TXN_TIMEDOUT = 2;
		static final Integer HAS_TXN_ROLLEDBACK = 3;
	}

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

	public String getURL()
	{
		return URL;
	}

	public void setURL(String URL)
	{
		this.URL = URL;
	}

	public String getUrlGroupName()
	{
		return urlGroupName;
	}

	public void setUrlGroupName(String urlGroupName)
	{
		this.urlGroupName = urlGroupName;
	}

	public String getReqChain()
	{
		return reqChain;
	}

	public void setReqChain(String reqChain)
	{
		this.reqChain = reqChain;
	}

	public int getRequestType()
	{
		return requestType;
	}

	public void setRequestType(int requestType)
	{
		this.requestType = requestType;
	}

	public Long getUserid()
	{
		return userid;
	}

	public void setUserid(Long userid)
	{
		this.userid = userid;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public Long getThreadID()
	{
		return threadID;
	}

	public void setThreadID(Long threadID)
	{
		this.threadID = threadID;
	}

	/**
	 * 1 when the request failed.
	 */
	public int getISFailed()
	{
		return ISFailed;
	}

	public void setISFailed(int ISFailed)
	{
		this.ISFailed = ISFailed;
	}

	public boolean isSecurityFailure()
	{
		return securityFailure;
	}

	public void setSecurityFailure(boolean securityFailure)
	{
		this.securityFailure = securityFailure;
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

	public long getCpuTime()
	{
		return cpuTime;
	}

	public void setCpuTime(long cpuTime)
	{
		this.cpuTime = cpuTime;
	}

	public long getMemoryAllocated()
	{
		return memoryAllocated;
	}

	public void setMemoryAllocated(long memoryAllocated)
	{
		this.memoryAllocated = memoryAllocated;
	}

	public boolean isSampled()
	{
		return isSampled;
	}

	public void setIsSampled(boolean isSampled)
	{
		this.isSampled = isSampled;
	}

	public CallSummary getCallSummary()
	{
		return callSummary;
	}

	public Map<Issue, PayLoadValue> getIssueVsValue()
	{
		return issueVsValue;
	}
}
