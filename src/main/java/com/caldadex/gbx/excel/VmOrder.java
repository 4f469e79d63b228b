package com.caldadex.gbx.excel;

/**
 * Interest and session ids identifying a VM order.
 */
public class VmOrder {
    /**
     * No equals or hashCode, so equal ids do not make equal keys.
     */
    public final int interestId;
    public final int sessionId;

    public VmOrder(int interestId, int sessionId) {
        this.interestId = interestId;
        this.sessionId = sessionId;
    }
}
