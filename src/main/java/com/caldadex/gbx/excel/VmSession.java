/*
 * Holds one VM session's ids, group name, start and end instants and running flag, all set once in
 * the constructor. Excel cells refer to a session by its id text. The converter parses that text
 * and looks the session up in the socket manager's data store. secondsRemaining derives a
 * countdown from the current clock.
 */
package com.caldadex.gbx.excel;

import com.exceljava.jinx.ExcelArgumentConverter;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class VmSession {

    private final int sessionId;
    private final int groupId;
    private final String groupName;
    private final Instant startInstant;
    private final Instant endInstant;
    private final boolean isRunning;

    public VmSession(int sessionId, int groupId, String groupName, Instant startInstant, Instant endInstant, boolean isRunning) {
        this.sessionId = sessionId;
        this.groupId = groupId;
        this.groupName = groupName;
        this.startInstant = startInstant;
        this.endInstant = endInstant;
        this.isRunning = isRunning;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public Instant getStartInstant() {
        return startInstant;
    }

    public Instant getEndInstant() {
        return endInstant;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public Object[] toArray() {
        // Values follow the constructor's parameter order, so callers can index columns by that
        // order.
        return new Object[]{sessionId, groupId, groupName, startInstant, endInstant, isRunning};
    }

    public long secondsRemaining() {
        // An end 90 seconds ahead gives 90. An end already passed gives a negative count, which
        // max clamps to 0.
        return Math.max(0, Instant.now().until(endInstant, ChronoUnit.SECONDS));
    }

    /** Excel argument converter: session id text, as gbx.vm.sessionId shows it → VmSession */
    @ExcelArgumentConverter
    public static VmSession fromExcel(String sessionId) {
        // trim lets padded cell text parse. Text that is not a whole number makes parseInt throw
        // NumberFormatException.
        return GBXRtdSocketManager.getInstance().dataStore.getSession(Integer.parseInt(sessionId.trim()));
    }

    @Override
    public String toString() {
        return groupName + " [" + sessionId + "]";
    }

}
