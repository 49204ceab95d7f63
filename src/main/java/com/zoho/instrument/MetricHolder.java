/*
 * Buffers metric objects in a bounded queue per holder type and drains them on a dedicated timer
 * thread that hands each one to a StatsClient. Each constructor registers the new holder in
 * holderMap under its type, replacing any earlier holder of that type, and starts its sender
 * thread after a 5 second delay. Producers call addMetrics, which never blocks: when the queue is
 * full the object is dropped, a counter grows and a loss is reported. sendMetricQueueFullStats
 * reads and clears that counter to publish it as a time series.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetricHolder {

    public static enum MetricHolderType{REQUEST,LINE,HISTOGRAM,FEATURE_TRACKER,QUERY,PACKETLOSS,SERVERMETRICS,PAYLOAD}

    /**
     * Read once per instance at construction; a value of 0 makes the first constructor use a
     * capacity of 1000.
     */
    private int queue_size = Configuration.getFromConstantMap(Configuration.Constants.QUEUE_SIZE);
    private BlockingQueue<Object> completedRequest;
    private static long start_delay =  5000;
    private static long interval = 100;

    /**
     * Holds the most recently constructed holder per type; getHolder returns null for a type that
     * has no holder yet.
     */
    private static Map<MetricHolderType, MetricHolder> holderMap = new HashMap<MetricHolderType, MetricHolder>();
    private static Logger logger = Logger.getLogger(MetricHolder.class.getName());

    /**
     * Counts drops since the last sendMetricQueueFullStats call, which resets it to 0.
     */
    private AtomicLong currentQueueFull = new AtomicLong();
    private StatsClient client;

    private MetricHolderType holderType;
    /**
     * Limits the queue-full message to one per 60 seconds per holder; the initial 0 lets the first
     * drop log at once.
     */
    private long lastQueueFullLogTime = 0L;

    public MetricHolder(MetricHolderType type){
        this.completedRequest = new LinkedBlockingQueue<>(queue_size == 0 ? 1000 : queue_size);
        this.holderType = type;
        holderMap.put(type, this);
        startMetricSenderThread(type);
    }

    public MetricHolder(MetricHolderType type,int size){
        this.completedRequest = new LinkedBlockingQueue<>(size == 0 ? 1000 : size);
        this.holderType = type;
        holderMap.put(type, this);
        startMetricSenderThread(type);
    }

    public static MetricHolder getHolder(MetricHolderType type) {
        return holderMap.get(type);
    }

    private void startMetricSenderThread(MetricHolderType type) {
        // Each holder gets its own named thread, such as "metric-sender-REQUEST"; a Timer built
        // this way does not run as a daemon.
        Timer timer = new Timer("metric-sender-"+type.name());
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendCompletedReqToServer();
            }
        }, start_delay, interval);
    }

    public void addMetrics(Object metrics) {
        boolean isadded = completedRequest.offer(metrics);
        if(!isadded){
            this.currentQueueFull.incrementAndGet();
            // PacketLossIdentifier sends its loss reports under the PACKETLOSS type itself, so
            // drops from that type are not reported again here.
            if(holderType != MetricHolderType.PACKETLOSS) {
                PacketLossIdentifier.sendPacketLoss(holderType);
            }
            if(System.currentTimeMillis() - lastQueueFullLogTime > 60000){                
                logger.log(Level.INFO, "Instrumentation Queue is full. size :"+Configuration.getFromConstantMap(Configuration.Constants.QUEUE_SIZE)+". So discarding monitoring of the request");
                lastQueueFullLogTime = System.currentTimeMillis();
            }
        }
    }

    private void sendCompletedReqToServer() {
        while(true){
            try{
                // take blocks while the queue is empty, so the loop idles without spinning;
                // catching Throwable keeps this single consumer alive, since an exception escaping
                // run would end the timer thread.
                Object metricObject = completedRequest.take();
                marshallAndSend(metricObject);
            }catch (Throwable exc) {
                logger.log(Level.INFO, "Exception while taking metrics from queue",exc);
            }
        }
    }
    private void marshallAndSend(Object metrics) {
        try{
            StatsClient client = getClient();
            // With no client available, the object is dropped, not re-queued.
            if(client == null){
                return;
            }
            client.sendDataToServer(metrics);
        }catch (Throwable exc) {
            logger.log(Level.INFO, "Exception while sending request metrics to server",exc);
        }
    }

    private StatsClient getClient() {
        // The client is looked up on first send and cached; a null result is looked up again on
        // the next send.
        if(client == null) {
            client = MonitoringClient.getClient(holderType);
        }
        return client;
    }

    void sendMetricQueueFullStats() throws Exception {
        // getAndSet(0) reads and clears in one step, so drops counted during dispatch go into the
        // next report; 12 drops gives one SUM sample of 12 named "MI_Queue_Full_REQUEST".
        long currentQueueFullCount = currentQueueFull.getAndSet(0);
        TimeSeriesDispatcher.add(
                "MI_Queue_Full_"+holderType.name(),
                System.currentTimeMillis(),
                currentQueueFullCount,
                StatsVO.AggregationPolicy.SUM,
                Stats.Scope.JVM,
                StatsVO.Space.FRAMEWORK
        );
    }
}
