/*
 * Posts queued metrics to the stats server over HTTP and starts the background work that feeds the
 * holders. getClient makes one MonitoringClient per holder type and caches it, with the address
 * server + "/" + type name. sendDataToServer turns a ServerMetrics into bytes through its
 * writeToStream, and any other item into its toString text, then POSTs the result. start builds
 * the SERVERMETRICS and PACKETLOSS holders, a daemon thread that moves each finished minute from
 * MetricsHandler into SERVERMETRICS, and a daemon timer that runs ManagementMetrics and the
 * queue-full reports each minute.
 */
package com.zoho.instrument;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Posts each item to the stats server named by the system property instrument.server, at
 * server/TYPE: a ServerMetrics as its binary stream, anything else as its text.
 */
public class MonitoringClient implements StatsClient {

    /**
     * Shared by all threads. computeIfAbsent keeps the first client made for a type, so a type's
     * address is fixed by the property value at its first call.
     */
    private static Map<MetricHolder.MetricHolderType, StatsClient> clientMap = new ConcurrentHashMap<>();
    private static Logger logger = Logger.getLogger(MonitoringClient.class.getName());

    /**
     * Read and written only inside the synchronized start, so a second call sees true and returns
     * without doing anything.
     */
    private static boolean hasStarted = false;

    private String address;

    private MonitoringClient(String address) {
        this.address = address;
    }

    /**
     * null while instrument.server is not set, so the holders discard what they take.
     */
    public static StatsClient getClient(MetricHolder.MetricHolderType type) {
        // Read on every call, so clearing the property makes later calls return null even for a
        // type that is already cached.
        String server = System.getProperty("instrument.server");
        if(server == null) {
            return null;
        }
        return clientMap.computeIfAbsent(type, t -> new MonitoringClient(server + "/" + t.name()));
    }

    @Override
    public void sendDataToServer(Object metrics) throws Exception {
        byte[] body;
        String contentType;
        // A minute of URL metrics goes as binary with its own layout; events, ParamVOs, StatsVOs
        // and strings go as text.
        if(metrics instanceof ServerMetrics) {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ((ServerMetrics) metrics).writeToStream(new DataOutputStream(bout));
            body = bout.toByteArray();
            contentType = "application/octet-stream";
        } else {
            body = metrics.toString().getBytes(StandardCharsets.UTF_8);
            contentType = "text/plain; charset=UTF-8";
        }
        // Each item opens its own connection.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        // Reading the code completes the exchange. A code other than 200 becomes an IOException,
        // so the caller sees the send as failed.
        int responseCode = connection.getResponseCode();
        connection.disconnect();
        if(responseCode != 200) {
            throw new IOException("Stats server answered " + responseCode + " for " + address);
        }
    }

    /**
     * Creates the holders, hands each finished minute to SERVERMETRICS, and samples the Tomcat
     * pools now and every minute. Only the first call does anything.
     */
    public static synchronized void start() {
        if(!hasStarted) {
            // The expiry thread captures this reference, so expired minutes reach this holder even
            // if getHolder is never called for it.
            MetricHolder serverMetricsHolder = new MetricHolder(MetricHolder.MetricHolderType.SERVERMETRICS);
            new MetricHolder(MetricHolder.MetricHolderType.PACKETLOSS);
            PayLoadHolder.initialize();

            // Each pass takes one finished minute from MetricsHandler, waiting until a minute
            // ends, and queues it. Any Throwable is logged and the loop goes on, so one bad minute
            // does not stop the thread.
            Thread expiryThread = new Thread(() -> {
                while(true) {
                    try {
                        serverMetricsHolder.addMetrics(MetricsHandler.getExpiredObject());
                    } catch (Throwable exc) {
                        logger.log(Level.INFO, "Exception while taking expired metrics", exc);
                    }
                }
            }, "metric-expiry");
            // Daemon, so this endless loop never keeps the JVM from exiting.
            expiryThread.setDaemon(true);
            expiryThread.start();

            Timer timer = new Timer("metric-minute", true);
            // Delay 0 takes the first sample of the Tomcat pools at start, then one every 60,000
            // ms.
            timer.schedule(new ManagementMetrics(), 0, 60000);
            // First runs one minute after start. A missing holder is skipped, and an exception
            // from one type is logged so the remaining types still report.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    for(MetricHolder.MetricHolderType type : MetricHolder.MetricHolderType.values()) {
                        MetricHolder holder = MetricHolder.getHolder(type);
                        try {
                            if(holder != null) {
                                holder.sendMetricQueueFullStats();
                            }
                        } catch (Exception exc) {
                            logger.log(Level.INFO, "Exception while sending queue full stats", exc);
                        }
                    }
                }
            }, 60000, 60000);
            // Set only after every thread and task is running.
            hasStarted = true;
        }
    }
}
