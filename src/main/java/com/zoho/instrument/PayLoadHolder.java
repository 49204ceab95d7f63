/*
 * Owns the single PAYLOAD MetricHolder, created with a capacity of queueSize the first time
 * initialize is called. setPayLoadQueueSize only has an effect when called before initialize.
 * Until initialize runs, addToPayLoadHolder drops payloads without any report.
 */
package com.zoho.instrument;

import java.util.logging.Logger;

public class PayLoadHolder {
    private static Integer queueSize=1500;
    private static MetricHolder holder;

    private static Logger logger = Logger.getLogger(PayLoadHolder.class.getName());

    private static boolean hasInitialized = false;
    public static synchronized void initialize(){
        if(!hasInitialized) {
            holder = new MetricHolder(MetricHolder.MetricHolderType.PAYLOAD, queueSize);
            hasInitialized = true;
        }
    }
    static void addToPayLoadHolder(CallPayLoad callPayLoad){
        if(holder!=null) {
            holder.addMetrics(callPayLoad);
        }
    }

    public static void setPayLoadQueueSize(Integer size) {
        if (size != null) {
            logger.info("setting payload queue size:"+size);
            queueSize = size;
        }
    }
}
