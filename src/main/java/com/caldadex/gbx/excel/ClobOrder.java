/*
 * Holds one order's state: a fixed interest id, a changeable session id, and string fields for
 * status, price and sizes.
 */
package com.caldadex.gbx.excel;

public class ClobOrder {
    private final int interestId;
    private int sessionId;
    private String status;
    private String size;
    private String price;
    private String unfilledSize;
    private String filledSize;

    public ClobOrder(final int interestId, final int sessionId) {
        this.interestId = interestId;
        this.sessionId = sessionId;
    }

    @Override
    public String toString() {
        // Fields never assigned print as "null", so a fresh order gives "null (null/null @ null)".
        return status + " (" + filledSize + "/" + unfilledSize + " @ " + price + ")";
    }
}
