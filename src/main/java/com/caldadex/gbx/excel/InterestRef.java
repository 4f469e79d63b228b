/*
 * Immutable holder for one interest's id, display name, line code and sort order, set once in the
 * constructor and read through getters.
 */
package com.caldadex.gbx.excel;

/**
 * Lightweight reference holder for a single interest with its line code and sort order.
 */
public class InterestRef {
    private final int interestId;
    private final String displayName;
    private final String lineCode;
    private final int sortOrder;

    public InterestRef(int interestId, String displayName, String lineCode, int sortOrder) {
        this.interestId = interestId;
        this.displayName = displayName;
        this.lineCode = lineCode;
        this.sortOrder = sortOrder;
    }

    public int getSortOrder() { return sortOrder; }
    public String getLineCode() { return lineCode; }
    public String getName() { return displayName; }
    public int getId() { return interestId; }

    @Override
    public String toString() {
        // For line code "A1" and name "Bund" this gives "[A1] Bund"; a null line code prints as
        // "[null]".
        return "[" + lineCode + "] " + displayName;
    }
}
