/*
 * Holds one group's id, name, line code and fixing flag, and converts it to and from the text
 * handle "[id] (lineCode) name". toHandle and toString build the handle; fromHandle parses it
 * back, and getGroupId reads just the id from it.
 */
package com.caldadex.gbx.excel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Group {
    public final int groupId;
    public final String groupName;
    public final String lineCode;
    /** True when this group is a fixing group. */
    public final boolean isFixing;

    /**
     * Groups: digit id, line code without ')', and a non-empty name that may contain spaces.
     */
    private static final Pattern HANDLE_PATTERN = Pattern.compile("^\\[(\\d+)\\] \\(([^)]*)\\) (.+)$");

    public Group(int groupId, String groupName, String lineCode, boolean isFixing) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.lineCode = lineCode != null ? lineCode : "";
        this.isFixing = isFixing;
    }
//   Just parse Id
    public static int getGroupId(String groupHandle) {
        // Throws NullPointerException for a null or non-matching handle, since fromHandle returns
        // null for those.
        return fromHandle(groupHandle).groupId;
    }
    public String toHandle() {
        return "[" + groupId + "] (" + lineCode + ") " + groupName;
    }

    public static Group fromHandle(String handle) {
        if (handle == null) {
            return null;
        }
        // Surrounding whitespace is trimmed first. "[12] (AB) North Sea" gives id 12, lineCode
        // "AB" and name "North Sea". The handle has no fixing flag, so isFixing is always false
        // here.
        Matcher m = HANDLE_PATTERN.matcher(handle.trim());
        if (!m.matches()) {
            return null;
        }
        return new Group(Integer.parseInt(m.group(1)), m.group(3), m.group(2), false);
    }

    @Override
    public String toString() {
        return toHandle();
    }
}
