package com.zoho.instrument;

/**
 * Sends one queued item to the stats server.
 */
public interface StatsClient {
    void sendDataToServer(Object metrics) throws Exception;
}
