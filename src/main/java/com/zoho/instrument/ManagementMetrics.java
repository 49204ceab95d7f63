/*
 * Samples the busy-thread count of each Tomcat thread pool registered on the platform MBean
 * server, records it as time series, and raises an event when the busy percentage passes a
 * threshold. The static block runs once, at class load, and fills objectSet with the pools whose
 * name matches the pattern and whose three attributes can be read. run is invoked as a TimerTask
 * and reads those attributes again for each stored pool. Both the raw busy count and the
 * percentage go to TimeSeries.max under the PACKETLOSS holder type, keyed by connector port. Pools
 * registered after class loading are never added.
 */
package com.zoho.instrument;

import com.zoho.instrument.event.Event;

import java.lang.management.ManagementFactory;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ManagementMetrics extends TimerTask{

    private static Logger logger = Logger.getLogger(ManagementMetrics.class.getName());

    /**
     * A configured value of 0 falls back to 90, so by default an event fires when more than 90
     * percent of maxThreads are busy.
     */
    private static Integer threshold = Configuration.getFromConstantMap(Configuration.Constants.TOMCAT_THREADS_USED_THRES)==0?90:Configuration.getFromConstantMap(Configuration.Constants.TOMCAT_THREADS_USED_THRES);

    /**
     * Written only by the static block and afterwards only iterated by run; being a set, each pool
     * name is held once.
     */
    private  static Set<ObjectName> objectSet = new HashSet<>();

    /**
     * Shared by all runs and all pools, so after one failure is logged, later failures stay silent
     * for the life of the class.
     */
    private static boolean issuePrinted = false;
    static {
        // matches() must cover the whole name and [^,]* cannot cross a comma, so a name carrying
        // any further key property after name is rejected.
        final Pattern pattern = Pattern.compile("Catalina:type=ThreadPool,name=[^,]*");
        try{

            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            // The wildcard query returns every ThreadPool MBean, and the null query expression
            // applies no attribute filter.
            Set<ObjectName> set = mBeanServer.queryNames(new ObjectName("Catalina:type=ThreadPool,*"), null);
            for(ObjectName objectName:set){
                if(pattern.matcher(objectName.toString()).matches()) {
                    try{
                        // These reads are probes whose values are discarded: a pool lacking any of
                        // the three attributes throws here and is left out, so run can expect all
                        // three to exist.
                        mBeanServer.getAttribute(objectName, "port");
                        mBeanServer.getAttribute(objectName, "currentThreadsBusy");
                        mBeanServer.getAttribute(objectName, "maxThreads");
                        logger.info("Tomcat ThreadPool Matched Pattern:" + objectName);
                        objectSet.add(objectName);
                    }catch (Exception e) {
                        logger.info("Skipping objectName:" + objectName + ",Exception:" + e);
                    }
                }
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while initializing Management metrics", e);
        }
    }

    public void run(){
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        Iterator<ObjectName> itr = objectSet.iterator();
        while(itr.hasNext()){
            ObjectName objectName = itr.next();
            try{
                // The casts assume Integer attributes; a ClassCastException lands in the catch
                // below like any other read failure.
                Integer port = (Integer)mBeanServer.getAttribute(objectName, "port");
                Integer bioThreadBusy = (Integer)mBeanServer.getAttribute(objectName, "currentThreadsBusy");
                Integer maxThreads = (Integer)mBeanServer.getAttribute(objectName, "maxThreads");
                // The port is part of the metric name, so each connector gets its own series; port
                // 8080 yields "Tomcat Busy Threads:8080".
                ParamVO busyParamVO =  new ParamVO("Jvm-Parameters","Tomcat Busy Threads:"+port, "jvm", "instance", System.currentTimeMillis(),bioThreadBusy);
                TimeSeries.max(busyParamVO,MetricHolder.MetricHolderType.PACKETLOSS);
                // Example: maxThreads 200 gives onePercentOfMax 2.0, so 150 busy threads gives 75.0. A
                // maxThreads of 0 reports 0 instead of dividing by zero.
                double onePercentOfMax = maxThreads / 100.0;
                double percentage = (onePercentOfMax == 0) ? 0.0 : bioThreadBusy / onePercentOfMax;
                ParamVO paramVO =  new ParamVO("Jvm-Parameters","Tomcat Busy Threads Percentage:"+port, "jvm", "instance", System.currentTimeMillis(),percentage);
                TimeSeries.max(paramVO,MetricHolder.MetricHolderType.PACKETLOSS);
                // The comparison is strict: with threshold 90, exactly 90.0 percent raises
                // nothing. The percentage is rounded for the event, so 93.6 reports 94, and the
                // port string serves as the event key.
                if(percentage>threshold){
                    Long percent = Math.round(percentage);
                    Event.createEvent("TOMCAT_THREADS_EXHAUSTED","Connector Port:"+port+" [Tomcat Busy Threads Percentage:"+percent+"%,Threshold:"+threshold+"%]",port+""
                    ,"JVM_EVENT",percent);
                }
            }catch(Exception e){
                // Only the first failure is logged. A failing pool does not stop sampling of the
                // remaining pools.
                if(!issuePrinted) {
                    logger.log(Level.SEVERE, "Unable to get tomcat metrics", e);
                    issuePrinted=true;
                }
            }
        }
    }
}
