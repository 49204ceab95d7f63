/*
 * Mutable pair of a request value and a sampled flag; the one-argument constructor leaves the flag
 * false.
 */
package com.zoho.instrument;

public class PayLoadValue {
    /**
     * May be null; neither constructor nor setter checks it.
     */
    Long requestValue;
    boolean isSampled=false;

    public PayLoadValue(Long requestValue)
    {
        this.requestValue=requestValue;
    }
    public PayLoadValue(Long requestValue,boolean isSampled)
    {
        this.requestValue=requestValue;
        this.isSampled = isSampled;
    }

    public Long getRequestValue() {
        return requestValue;
    }

    public void setRequestValue(Long requestValue) {
        this.requestValue = requestValue;
    }

    public boolean isSampled() {
        return isSampled;
    }

    public void setSampled(boolean sampled) {
        isSampled = sampled;
    }
}
