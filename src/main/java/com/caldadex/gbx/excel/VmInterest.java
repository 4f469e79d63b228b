/*
 * Immutable interest id, session id, fix price and cash flag; the three-argument constructor sets
 * cash to false.
 */
package com.caldadex.gbx.excel;

import java.math.BigDecimal;

public class VmInterest {
    private final int interestId;
    private final int sessionId;
    private final BigDecimal fixPrice;
    private final boolean cash;

    public VmInterest(int interestId, int sessionId, BigDecimal fixPrice) {
        this(interestId, sessionId, fixPrice, false);
    }

    /**
     * Values are stored as passed, without checks; the fix price may be null.
     */
    public VmInterest(int interestId, int sessionId, BigDecimal fixPrice, boolean cash) {
        this.interestId = interestId;
        this.sessionId = sessionId;
        this.fixPrice = fixPrice;
        this.cash = cash;
    }

    public BigDecimal getFixPrice() {
        return fixPrice;
    }

    public int getInterestId() {
        return interestId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public boolean isCash() {
        return cash;
    }
}
