package com.caldadex.gbx.excel;

import com.exceljava.jinx.ExcelArgumentConverter;
import com.exceljava.jinx.ExcelFunction;
import com.exceljava.jinx.ExcelReturnConverter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a GBX group-interest pair with ID and name information.
 * Handles parsing and formatting for Excel representation.
 */
public class GroupInterest {

    public final int groupId;
    public final String groupName;
    public final String lineCode;
    public final boolean isFixing;
    public final int interestId;
    public final String interestName;

    // Always 0
    public final int sortOrder;

    /** Full constructor with lineCode and isFixing. */
    public GroupInterest(int groupId, String groupName, String lineCode, boolean isFixing, int interestId, String interestName) {
        this.groupId = groupId;
        this.groupName = groupName;
        // A null lineCode becomes "" so getGroupString never prints "null".
        this.lineCode = lineCode != null ? lineCode : "";
        this.isFixing = isFixing;
        this.interestId = interestId;
        this.interestName = interestName;
        this.sortOrder = 0;
    }

    /** Returns handle: "GroupName [groupId]: InterestName [interestId]" */
    public String toHandle() {
        // This shape must stay in step with HANDLE_PATTERN, because fromHandle parses it back.
        // Example: group "G", id 3, interest "I", id 7 gives "G [3]: I [7]".
        return groupName + " [" + groupId + "]: " + interestName + " [" + interestId + "]";
    }

    /** Simple handle: "[GroupName] InterestName" */
    public String toSimpleHandle() {
        return "[" + groupName + "] " + interestName;
    }

    /** Returns as Object[]: [interestId, groupId, simpleHandle] for indexed getters. */
    public Object[] toIndexArray() {
        return new Object[] { interestId, groupId, toSimpleHandle() };
    }

    /** Parses a handle string "GroupName [groupId]: InterestName [interestId]". */
    private static final Pattern HANDLE_PATTERN =
            Pattern.compile("^(.+) \\[(\\d+)\\]: (.+) \\[(\\d+)\\]$");

    /**
     * Returns null for null or non-matching text. A digit run beyond int range makes parseInt
     * throw NumberFormatException. When the store has the ids, its instance wins over the names in
     * the text. store must be non-null.
     */
    public static GroupInterest fromHandle(String handle, DataStore store) {
        if (handle == null) return null;
        // Trimmed so that whitespace around a cell value does not fail the anchored match.
        Matcher m = HANDLE_PATTERN.matcher(handle.trim());
        if (!m.matches()) return null;
        int gid = Integer.parseInt(m.group(2));
        int iid = Integer.parseInt(m.group(4));
        GroupInterest gi = store.getGroupInterest(gid, iid);
        if (gi != null) return gi;
        // Not in store yet — create from handle (fixing flag unknown, default to false)
        return new GroupInterest(gid, m.group(1), "", false, iid, m.group(3));
    }

    /** Excel return converter: GroupInterest → String handle */
    @ExcelReturnConverter
    public static String toExcel(GroupInterest gi) {
        return gi.toHandle();
    }

    /** Excel argument converter: String handle → GroupInterest */
    @ExcelArgumentConverter
    public static GroupInterest fromExcel(String handle) {
        // First try to find in the index
        GroupInterest gi = GBXRtdSocketManager.getInstance()
                .dataStore.getGroupInterestByHandle(handle);
        // The handle index is checked first. Text it does not know falls back to parsing by ids.
        if (gi != null) return gi;

        // If not in index, parse the handle directly
        return fromHandle(handle, GBXRtdSocketManager.getInstance().dataStore);
    }

    /** Returns group info as string: "lineCode | groupName (CLOB)" or "lineCode | groupName (VM)" */
    @ExcelFunction(value = "gbx.groupInterest.getGroupString",
            description = "Returns group info: 'lineCode | groupName (CLOB)' or 'lineCode | groupName (VM)'")
    public static String getGroupString(GroupInterest gi) {
        // isFixing true renders CLOB and false renders VM. An instance built only from a handle
        // therefore reports VM with an empty lineCode.
        String type = gi.isFixing ? "CLOB" : "VM";
        return gi.lineCode + " | " + gi.groupName + " (" + type + ")";
    }

    @ExcelFunction(value = "gbx.groupInterest.getGroupId",
            description = "Returns the group ID for a GroupInterest.")
    public static int getGroupId(GroupInterest gi) {
        return gi.groupId;
    }

    @ExcelFunction(value = "gbx.groupInterest.getInterestId",
            description = "Returns the interest ID for a GroupInterest.")
    public static int getInterestId(GroupInterest gi) {
        return gi.interestId;
    }

    @ExcelFunction(value = "gbx.groupInterest.getInterestName",
            description = "Returns the interest name for a GroupInterest.")
    public static String getInterestName(GroupInterest gi) {
        return gi.interestName;
    }

    @Override
    public String toString() {
        return toHandle();
    }
}
