/*
 * Aggregates metrics for one URL and source IP: request totals in urlData, a response-time
 * histogram, per-destination call stats and per-user UserMetrics. Requests enter through
 * modifyUrlParameters and modifyUserParameters. Outbound calls enter one at a time through
 * modifyDestParameters, or as pre-summed summaries through
 * modifyDestParametersBeforeSecurityFilter. Every map is a ConcurrentHashMap filled with get
 * followed by putIfAbsent, so threads racing on the same key share one entry. writeToStream then
 * serializes everything in a fixed order.
 */
package com.zoho.instrument;

import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Logger;

public class URLMetrics
{
	private String url;
	private String sourceIp = "";

	/**
	 * Indexed by UrlConst values.
	 */
	private StatsArray urlData= new StatsArray(0, 3, 5);
	/**
	 * Keys are response time divided by 100; values count requests in that bucket.
	 */
	private ConcurrentHashMap<Short, LongAdder> histogramMap = new ConcurrentHashMap<>();
	/**
	 * Indexed by DestConst values. Connection calls are stored under a Destination rebuilt with
	 * the mapped call type.
	 */
	private ConcurrentHashMap<Destination, StatsArray> destStats = new ConcurrentHashMap<>(); // destination -> stats
	private ConcurrentHashMap<Long, UserMetrics> userIdVsUserMetrics = new ConcurrentHashMap<>();
	private static Logger logger = Logger.getLogger(URLMetrics.class.getName());

	public URLMetrics(String url, String sourceIp)
	{
		this.url=url;
		this.sourceIp = sourceIp;
	}

	public void modifyUrlParameters(Request request)
	{
		modifyUrlData(request);
		modifyHistogramMap(request);
	}

	/**
	 * If ObjectMapper maps the destination's call type, the call counts as a connection call under
	 * a new Destination with that mapped type. Otherwise it counts as an ordinary call under the
	 * given destination.
	 */
	public void modifyDestParameters(Call call, Destination destination, boolean isNewDest)
	{
		String ip = destination.getIp();
		Short callType = ObjectMapper.getCallIdForConnectionCallId(destination.getCallType());

		if(callType != null)
		{
			destination = new Destination(ip, callType);
			StatsArray array = addInDestStatsMap(destination);
			modifyConnectionCallData(array, call);
		}
		else
		{
			StatsArray array = addInDestStatsMap(destination);
			modifyDestData(array, call, isNewDest);
		}
	}

	/**
	 * Applies the same connection/ordinary split to each summary entry. The ArrayWrapper indices
	 * read are 6 (calls), 7 (failures), 3 (rx), 4 (tx) and 5 (response time).
	 */
	public void modifyDestParametersBeforeSecurityFilter(Map<Destination, ArrayWrapper> destinationVsSummary) {
		// modify destination summary
		for(Map.Entry<Destination, ArrayWrapper> entry : destinationVsSummary.entrySet())
		{
			Destination destination = entry.getKey();
			ArrayWrapper arrayWrapper = entry.getValue();
			String ip = destination.getIp();
			Short callType = ObjectMapper.getCallIdForConnectionCallId(destination.getCallType());

			if(callType != null)
			{
				destination = new Destination(ip, callType);
				StatsArray array = addInDestStatsMap(destination);
				modifyConnectionCallsDataBeforeSecurityFilter(array, arrayWrapper);
			}
			else
			{
				StatsArray array = addInDestStatsMap(destination);
				modifyDestDataBeforeSecurityFilter(array, arrayWrapper);
			}
		}
	}

	public void modifyUserParameters(Request req)
	{
		UserMetrics userMetrics = addInUserMap(req);
		userMetrics.modifyUserData(req);
		userMetrics.markSampledIssues(req);
	}

	/**
	 * The first get skips allocation when the user already exists. If another thread inserts
	 * first, putIfAbsent returns that instance and the new one is dropped. The user id must not be
	 * null, since ConcurrentHashMap throws NullPointerException on null keys.
	 */
	private UserMetrics addInUserMap(Request req) {
		Long userID = req.getUserid();
		UserMetrics oldUserMetrics = userIdVsUserMetrics.get(userID);
		if(oldUserMetrics == null) {
			UserMetrics newUserMetrics = new UserMetrics(userID, req.getOrgId());
			oldUserMetrics = userIdVsUserMetrics.putIfAbsent(userID, newUserMetrics);
			if(oldUserMetrics == null) {
				oldUserMetrics = newUserMetrics;
			}
		}

		return oldUserMetrics;
	}

	private void modifyUrlData(Request request)
	{
		urlData.add(UrlConst.TOTAL_REQUESTS, 1L);
		boolean isSecurityFailure = request.isSecurityFailure();

		// A security failure counts only under SECURITY_FAILED_REQUEST, so no request is counted
		// in both failure counters.
		if ((request.getISFailed() == 1) && !isSecurityFailure)
		{			
			urlData.add(UrlConst.FAILED_REQUESTS, 1L);
		}

		if (isSecurityFailure)
		{			
			urlData.add(UrlConst.SECURITY_FAILED_REQUEST, 1L);
		}

		urlData.add(UrlConst.RX, request.getRx());
		urlData.add(UrlConst.TX, request.getTx());

		urlData.add(UrlConst.RESPONSE_TIME, request.getDuration());
		urlData.add(UrlConst.CPU_TIME, request.getCpuTime());
		urlData.add(UrlConst.MEMORY_ALLOCATED, request.getMemoryAllocated());
	}

	private void modifyHistogramMap(Request request)
	{
		long newResponseTime = request.getDuration();
		// Integer division picks the bucket: 250 ms gives 2, and 99 ms gives 0.
		short timeWindow = (short)(newResponseTime / 100);
		LongAdder oldOccurances = histogramMap.get(timeWindow);
		if(oldOccurances == null)
		{
			LongAdder newOccurances = new LongAdder();
			oldOccurances = histogramMap.putIfAbsent(timeWindow, newOccurances);
			oldOccurances = (oldOccurances == null) ? newOccurances : oldOccurances;
		}

		oldOccurances.add(1);
	}

	private StatsArray addInDestStatsMap(Destination destination)
	{
		StatsArray oldArray = destStats.get(destination);
		if(oldArray == null)
		{
			// Same race handling as addInUserMap: whichever array wins putIfAbsent is the one
			// returned to every caller.
			StatsArray newArray = new StatsArray(0, 7, 2);
			oldArray = destStats.putIfAbsent(destination, newArray);
			oldArray = (oldArray == null) ? newArray : oldArray;
		}

		return oldArray;	
	}

	private void modifyDestData(StatsArray array, Call call, boolean isNewDest)
	{

		// The request counter rises only for a destination that is new to this request. Three
		// calls from one request to the same destination add 3 calls but 1 request.
		if(isNewDest)
		{
			array.add(DestConst.TOTAL_REQUESTS, 1L);
		}

		array.add(DestConst.TOTAL_CALLS, 1L);

		if (call.getISFailed() == 1)
		{
			array.add(DestConst.FAILED_CALLS, 1L);
		}

		array.add(DestConst.RX, call.getRx());
		array.add(DestConst.TX, call.getTx());

		array.add(DestConst.CALL_RESPONSE_TIME, call.getDuration());
	}

	private void modifyConnectionCallData(StatsArray array, Call call)
	{
		array.add(DestConst.TOTAL_CONNECTION_CALLS, 1L);
		if (call.getISFailed() == 1)
		{
			array.add(DestConst.FAILED_CONNECTION_CALLS, 1L);
		}

		array.add(DestConst.CONNECTION_CALL_RESPONSE_TIME, call.getDuration());
	}

	private void modifyDestDataBeforeSecurityFilter( StatsArray array, ArrayWrapper arrayWrapper)
	{
		// Each summary entry stands for one request, so the request counter rises by exactly 1.
		array.add(DestConst.TOTAL_REQUESTS, 1L);

		array.add(DestConst.TOTAL_CALLS, arrayWrapper.get(6));

		array.add(DestConst.FAILED_CALLS, arrayWrapper.get(7));

		array.add(DestConst.RX, arrayWrapper.get(3));
		array.add(DestConst.TX, arrayWrapper.get(4));

		array.add(DestConst.CALL_RESPONSE_TIME, arrayWrapper.get(5));
	}

	private void modifyConnectionCallsDataBeforeSecurityFilter( StatsArray array, ArrayWrapper arrayWrapper)
	{
		array.add(DestConst.TOTAL_CONNECTION_CALLS, arrayWrapper.get(6));
		array.add(DestConst.FAILED_CONNECTION_CALLS, arrayWrapper.get(7));
		array.add(DestConst.CONNECTION_CALL_RESPONSE_TIME, arrayWrapper.get(5));	
	}

	/**
	 * Returns the live key view. writeToStream needs an id in destVsId for each of these keys.
	 */
	public ConcurrentHashMap.KeySetView<Destination, StatsArray> getDestinations()
	{
		return destStats.keySet();
	}

	public static class DestConst
	{
		static final Integer TOTAL_REQUESTS = 0;
		static final Integer TOTAL_CALLS = 1;
		static final Integer TOTAL_CONNECTION_CALLS = 2;
		static final Integer FAILED_CALLS = 3;
		static final Integer FAILED_CONNECTION_CALLS = 4;
		static final Integer RX = 5;
		static final Integer TX = 6;
		static final Integer CALL_RESPONSE_TIME = 7;
		static final Integer CONNECTION_CALL_RESPONSE_TIME = 8;
	}

	static class UrlConst
	{
		static final Integer TOTAL_REQUESTS = 0;
		static final Integer FAILED_REQUESTS = 1;
		static final Integer SECURITY_FAILED_REQUEST = 2;
		static final Integer RX = 3;
		static final Integer TX = 4;
		static final Integer RESPONSE_TIME = 5;
		static final Integer CPU_TIME = 6;
		static final Integer MEMORY_ALLOCATED = 7;
	}

	/**
	 * Writes, in order: url, group name, request type, source IP, urlData, the histogram,
	 * destination stats and user stats. A reader must follow the same order, and each section's
	 * count is a short.
	 */
	public void writeToStream( DataOutputStream dout,HashMap<Destination, Short> destVsId, ServerMetrics.UrlKey urlKey ) throws Exception
	{
		dout.writeUTF(url);
		dout.writeUTF(urlKey.getUrlGroupName());
		dout.writeInt(urlKey.getReqType());
		dout.writeUTF(sourceIp);
		urlData.writeToStream(dout);

		short count = (short)histogramMap.mappingCount();
		dout.writeShort(count);
		for( short s : histogramMap.keySet() )
		{
			dout.writeShort(s);
			// The bucket's count is cast to short before writing.
			short value = (short)histogramMap.get(s).longValue();
			dout.writeShort(value);
		}

		short destStatsCount = (short)destStats.mappingCount();
		dout.writeShort(destStatsCount);
		for( Destination destination : destStats.keySet() )
		{
			// The id is unboxed, so a destination with no entry in destVsId throws
			// NullPointerException.
			dout.writeShort(destVsId.get(destination));
			destStats.get(destination).writeToStream(dout);
		}

		short userCount = (short)userIdVsUserMetrics.mappingCount();
		dout.writeShort(userCount);
		for( Long userId : userIdVsUserMetrics.keySet() )
		{
			// Each user writes its own ids and stats, without a key prefix.
			userIdVsUserMetrics.get(userId).writeToStream(dout);
		}
	}

	public String getUrl()
	{
		return url;
	}
}
