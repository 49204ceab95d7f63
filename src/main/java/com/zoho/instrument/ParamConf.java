/*
 * Immutable description of one parameter: its name, id, the issue id it reports under, its
 * position in a summary array, and whether it is a call issue. getIssueId is public; the
 * constructor and the other accessors are package-private, so instances are built only inside this
 * package.
 */
package com.zoho.instrument;

public final class ParamConf implements Issue {
    private final int paramId;
    private final short issueId;
    private final int indexInSummary;
    private final String paramName;
    private final boolean isCallIssue;


    ParamConf(int indexInSummary, String paramName, short issueId, int paramId, boolean isCallIssue) {
        this.indexInSummary = indexInSummary;
        this.paramName = paramName;
        this.issueId = issueId;
        this.paramId = paramId;
        this.isCallIssue = isCallIssue;
    }

    public short getIssueId() {
        return this.issueId;
    }

    int getIndexInSummary() {
        return this.indexInSummary;
    }

    String getParamName() {
        return this.paramName;
    }

    int getParamId() {
        return this.paramId;
    }
    
    boolean isCallIssue(){
        return this.isCallIssue;
    }
}
