/*
 * Aggregates request and call completions into per-minute ServerMetrics buckets keyed by the
 * minute-rounded end time. Each entry point computes an end time, gets or creates the bucket
 * through addInTimeMapAndQueue, and updates the URLMetrics for the request's URL, group, chain and
 * type. A new bucket goes into timeMap, where later events look it up, and into a DelayQueue.
 * getExpiredObject takes buckets from the queue once their delay has passed and drops them from
 * the map. Exceptions are logged and not rethrown.
 */
package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetricsHandler {

    /**
     * Concurrent so that threads finishing requests at the same time can share a bucket; keys are
     * minute-rounded timestamps.
     */
    private static Map<Long, ServerMetrics> timeMap = new ConcurrentHashMap<>();
    /**
     * Releases a bucket only once the delay set through setDelayTime has expired.
     */
    private static BlockingQueue<ServerMetrics> queue = new DelayQueue<>();

    private static Logger logger = Logger.getLogger(MetricsHandler.class.getName());

    public static void onReqComplete(Request request,String url) {
        try {
            // Buckets by when the request ended, so a request spanning a minute boundary counts in
            // the later minute.
            long endTime = request.getStartTime() + request.getDuration();
            ServerMetrics serverMetrics = addInTimeMapAndQueue(endTime);

            URLMetrics urlMetrics = serverMetrics.addInUrlMap(url,request.getUrlGroupName(),getReqChain(request),request.getRequestType());
            urlMetrics.modifyUrlParameters(request);
            urlMetrics.modifyUserParameters(request);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding to time map", e);
        }
    }


    private static String getReqChain(Request req)
    {
        // A missing chain maps to an empty string, so all requests without one share a single key.
        return req.getReqChain()==null?"":req.getReqChain();
    }


    public static void onCallComplete(Call call,Request req,Destination destination,boolean isNewDest) {
        try {
            // The call start is added to the request start, making it an offset; a request at
            // 60000 ms with a call at offset 500 lasting 200 ends at 60700.
            long endTime =call.getStartTime()+call.getDuration()+req.getStartTime();
            ServerMetrics serverMetrics = addInTimeMapAndQueue(endTime);
            String url  = req.getURL();
            URLMetrics urlMetrics = serverMetrics.addInUrlMap(url,req.getUrlGroupName(),getReqChain(req),req.getRequestType());
            urlMetrics.modifyDestParameters(call,destination, isNewDest);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding to time map", e);
        }
    }

    public static void  addURLStatsForCallsBeforeSecurityFilter(Request req,String url){
        try {
            CallSummary callSummary=req.getCallSummary();
            Map<Destination, ArrayWrapper> destinationVsSummary=callSummary.getDestinationVsSummary();
            // Nothing is recorded when no destination was called, and no empty bucket is created.
            if(destinationVsSummary.size()==0){
                return;
            }
            // Uses the current time instead of a computed end, so these stats land in the minute
            // they are recorded.
            long endTime =System.currentTimeMillis();

            ServerMetrics serverMetrics = addInTimeMapAndQueue(endTime);
            URLMetrics urlMetrics = serverMetrics.addInUrlMap(url,req.getUrlGroupName(),getReqChain(req),req.getRequestType());
            urlMetrics.modifyDestParametersBeforeSecurityFilter(destinationVsSummary);

        } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while adding to time map", e);
        }
    }

    private static ServerMetrics addInTimeMapAndQueue(long endTime) {
        Long timeWindow = DateUtil.getRoundOffMinute(endTime);
        // Looking up first avoids creating a ServerMetrics on the common path where the bucket
        // already exists.
        ServerMetrics oldServerMetrics = timeMap.get(timeWindow);
        if(oldServerMetrics==null){
            ServerMetrics newServerMetrics = new ServerMetrics();
            // If two threads create a bucket for the same minute, only the object stored by
            // putIfAbsent is queued and the other thread uses it, so each minute is queued once.
            oldServerMetrics = timeMap.putIfAbsent(timeWindow, newServerMetrics);
            if(oldServerMetrics==null){//If null,previous value is not present
                oldServerMetrics = newServerMetrics;
                oldServerMetrics.setDelayTime(timeWindow);
                queue.offer(oldServerMetrics);
            }
        }
        return oldServerMetrics;
    }

    public static ServerMetrics getExpiredObject() throws Exception{
        // Blocks until a bucket's delay expires. The bucket leaves the map only after leaving the
        // queue, so an event in between still updates the taken bucket; one arriving after removal
        // creates and queues a new bucket for the same minute.
        ServerMetrics serverMetrics = queue.take();
        timeMap.remove(serverMetrics.getTimeWindow());
        return serverMetrics;
    }
}
