/*
 * Records one dropped metric as a count of 1, summed per holder type, under the PACKETLOSS holder;
 * the enum name, such as REQUEST, forms the series name.
 */
package com.zoho.instrument;

import java.util.logging.Logger;

public class PacketLossIdentifier {
    private static Logger logger = Logger.getLogger(PacketLossIdentifier.class.getName());
    public static void sendPacketLoss(MetricHolder.MetricHolderType type){
        ParamVO paramVO =  new ParamVO("Service-Summary", type+"","ClientPktLoss","ServiceWisePktLoss", System.currentTimeMillis(),1L);
        TimeSeries.sum(paramVO,MetricHolder.MetricHolderType.PACKETLOSS);
    }
}
