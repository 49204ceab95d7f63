/*
 * Per-user counters inside one URL's metrics. userData uses the UrlConst indices with the same
 * rules as URLMetrics' URL totals. issueIdVsCount counts each issue id to decide which occurrences
 * are sampled. For each request, URLMetrics calls modifyUserData and then markSampledIssues.
 * writeToStream emits only the ids and userData, not the issue counts.
 */
package com.zoho.instrument;

import java.io.DataOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class UserMetrics
{
	private Long userID;
	private Long orgID;
	private ConcurrentHashMap<Short, AtomicInteger> issueIdVsCount = new ConcurrentHashMap<> ();
	private static  Logger logger = Logger.getLogger(UserMetrics.class.getName());
	private StatsArray userData = new StatsArray(0, 3, 5);

	public UserMetrics(Long userID, Long orgID)
	{
		this.userID = userID;
		this.orgID = orgID;
	}

	void modifyUserData(Request request)
	{
		userData.add(URLMetrics.UrlConst.TOTAL_REQUESTS, 1L);
		boolean isSecurityFailure = request.isSecurityFailure();

		if((request.getISFailed() == 1) && !isSecurityFailure)
		{
			userData.add(URLMetrics.UrlConst.FAILED_REQUESTS, 1L);
		}

		if (isSecurityFailure)
		{
			userData.add(URLMetrics.UrlConst.SECURITY_FAILED_REQUEST, 1L);
		}

		userData.add(URLMetrics.UrlConst.RX, request.getRx());
		userData.add(URLMetrics.UrlConst.TX, request.getTx());

		userData.add(URLMetrics.UrlConst.RESPONSE_TIME, request.getDuration());
		userData.add(URLMetrics.UrlConst.CPU_TIME, request.getCpuTime());
		userData.add(URLMetrics.UrlConst.MEMORY_ALLOCATED, request.getMemoryAllocated());
	}

	/**
	 * Each issue in the request bumps its per-user count atomically. While the new count is at
	 * most Configuration.getSampleSize(), the issue's payload and the request are marked sampled.
	 * With a sample size of 3, the first three occurrences of an issue are sampled and the fourth
	 * is not.
	 */
	void markSampledIssues(Request request)
	{	
		Map<Issue, PayLoadValue> issueVsValue = request.getIssueVsValue();

		for(Issue issue : issueVsValue.keySet())
		{
			AtomicInteger oldOccurances = issueIdVsCount.get(issue.getIssueId());
			if(oldOccurances == null)
			{
				AtomicInteger newOccurances = new AtomicInteger();
				oldOccurances = issueIdVsCount.putIfAbsent(issue.getIssueId(), newOccurances);
				// Another thread may have inserted first; if so, its counter is the one
				// incremented.
				if(oldOccurances == null)
				{
					oldOccurances = newOccurances;
				}
			}
			Integer occ = oldOccurances.addAndGet(1);

			if(occ <= Configuration.getSampleSize())
			{
				PayLoadValue payLoadValue = issueVsValue.get(issue);
				payLoadValue.setSampled(true);
				request.setIsSampled(true);
			}
		}
	}

	public void writeToStream(DataOutputStream dout) throws Exception
	{
		// writeLong unboxes, so a null userID or orgID throws NullPointerException.
		dout.writeLong(userID);
		dout.writeLong(orgID);
		userData.writeToStream(dout);	
	}
}
