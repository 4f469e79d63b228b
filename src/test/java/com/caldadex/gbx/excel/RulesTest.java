/*
 * Unit checks, with no socket or worksheet, of the pieces behind the cells. They cover order state
 * moves and fill text, the VM limit and CLOB size gates, and tick rounding of CLOB mids. They also
 * cover jinx.ini lookup and how DataStore and GroupInterest treat sessions, workspaces and
 * handles. Each DataStore built here is shut down at the end of its test.
 */
package com.caldadex.gbx.excel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules under the jobs that a cell shows only in part. */
class RulesTest {

    @Test
    void orderStatesMoveOnlyForwardAndFillsShowInMillions() {
        OrderRtd rtd = new OrderRtd();
        rtd.onSubmitted();
        assertEquals(OrderRtd.State.READY, rtd.getState(), "only PENDING advances to SUBMITTED");
        rtd.markPending();
        rtd.onPartialFilled(OrderFill.of(new BigDecimal("1234567"), new BigDecimal("5000000")));
        rtd.onSubmitted();
        assertEquals(OrderRtd.State.PARTIAL_FILLED, rtd.getState(), "a late SUBMITTED keeps the partial fill");
        // Filling 6 against a total of 5 still counts as complete, so an overfill reaches FILLED.
        OrderFill overFill = OrderFill.of(new BigDecimal("6"), new BigDecimal("5"));
        assertTrue(overFill.isComplete());
        rtd.onFilled(overFill);
        rtd.onCancelled();
        rtd.onError("late");
        assertEquals(OrderRtd.State.FILLED, rtd.getState(), "a terminal state absorbs later events");

        // Sizes are units shown in millions with trailing zeros dropped: 1234567 becomes 1.234567
        // and 5000000 becomes 5. A null total gives no text, and zero filled is not partial.
        assertEquals("1.234567/5", OrderFill.of(new BigDecimal("1234567"), new BigDecimal("5000000")).sizeText());
        assertNull(OrderFill.of(new BigDecimal("1"), null).sizeText());
        assertFalse(OrderFill.of(BigDecimal.ZERO, BigDecimal.TEN).isPartial());
    }

    @Test
    void vmLimitMustNotBeWorseThanTheMid() {
        // Arguments are limit, mid, buy side and cash line. A buy at 101 under a 101.5 mid and a
        // sell at 102 over it are worse, while a limit equal to the mid passes.
        assertTrue(RtdFunctions.isLimitWorseThanVmMid(101, 101.5, true, false));
        assertFalse(RtdFunctions.isLimitWorseThanVmMid(101.5, 101.5, true, false));
        assertTrue(RtdFunctions.isLimitWorseThanVmMid(102, 101.5, false, false));
        // cash lines: mid zero blocks negative limits
        assertTrue(RtdFunctions.isLimitWorseThanVmMid(-0.1, 0, true, true));
        assertFalse(RtdFunctions.isLimitWorseThanVmMid(0, 0, false, true));
        // negative cash mid: a buy at or below it, a sell from 0 to |mid|
        assertFalse(RtdFunctions.isLimitWorseThanVmMid(-0.75, -0.5, true, true));
        assertTrue(RtdFunctions.isLimitWorseThanVmMid(-0.25, -0.5, true, true));
        assertFalse(RtdFunctions.isLimitWorseThanVmMid(0.25, -0.5, false, true));
        assertTrue(RtdFunctions.isLimitWorseThanVmMid(0.75, -0.5, false, true));
        // positive cash mid: a buy from above 0 to the mid, a sell at or below -mid
        assertFalse(RtdFunctions.isLimitWorseThanVmMid(0.25, 0.5, true, true));
        assertTrue(RtdFunctions.isLimitWorseThanVmMid(0.75, 0.5, true, true));
        assertFalse(RtdFunctions.isLimitWorseThanVmMid(-0.75, 0.5, false, true));
        assertTrue(RtdFunctions.isLimitWorseThanVmMid(0, 0.5, false, true));
    }

    @Test
    void clobSizesStayInRangeAndMidsRoundToTheLineTick() {
        // Sizes are in millions, and the range 0.1 to 1000 is inclusive at both ends; 0.05, 1000.5
        // and negatives fail.
        assertTrue(RtdFunctions.isInvalidClobSize(0.05));
        assertFalse(RtdFunctions.isInvalidClobSize(0.1));
        assertFalse(RtdFunctions.isInvalidClobSize(1000));
        assertTrue(RtdFunctions.isInvalidClobSize(1000.5));
        assertTrue(RtdFunctions.isInvalidClobSize(-1));
        // The step depends on the line code. 99.437 on IGB---- goes to the nearer 99.45, and 1.30
        // on LCDSWAP goes to 1.25. 100.10 on CDSWAP keeps its value and drops the trailing zero.
        assertEquals("99.45", RtdFunctions.formatClobMid(new BigDecimal("99.437"), "IGB----"));
        assertEquals("1.25", RtdFunctions.formatClobMid(new BigDecimal("1.30"), "LCDSWAP"));
        assertEquals("100.1", RtdFunctions.formatClobMid(new BigDecimal("100.10"), "CDSWAP"));
    }

    @Test
    void iniValuesAreFoundBySectionAndKey(@TempDir Path dir) throws Exception {
        Path ini = dir.resolve("jinx.ini");
        // Lines before any section and lines starting with ';' are ignored, and section and key
        // match without regard to case. The value is everything after the first '=', inline note
        // included. The first match in the section wins over the later gui_port = 5.
        Files.write(ini, List.of("gui_port = 1", "[gbx]", "; gui_port = 2", "GUI_PORT = 3=4 ; note", "gui_port = 5", "[OTHER]", "x = y"));
        assertEquals("3=4 ; note", JinxGbxConfig.parseIniValue(ini, "GBX", "gui_port"));
        // A key found only in another section, and a file that does not exist, both give null
        // rather than an error.
        assertNull(JinxGbxConfig.parseIniValue(ini, "GBX", "x"));
        assertNull(JinxGbxConfig.parseIniValue(dir.resolve("missing.ini"), "GBX", "gui_port"));
    }

    @Test
    void storeQueuesEarlyFixingsAndFallsBackWhenASessionEnds() {
        DataStore store = new DataStore();
        // A fixing for session 7 that arrives before the session is known is held back, and shows
        // only once putSession adds session 7.
        store.putPrice(new VmInterest(1, 7, new BigDecimal("2")));
        assertNull(store.getVmFixing(7, 1));
        assertNull(store.getLastUpdatedSession());
        store.putSession(session(7));
        assertEquals(new BigDecimal("2"), store.getVmFixing(7, 1));
        // Removing the newer session 8 makes 7 the last updated again. Removing 7 as well leaves
        // none and drops its queued fixing.
        store.putSession(session(8));
        store.removeSession(8);
        assertEquals(7, store.getLastUpdatedSession().getSessionId());
        store.removeSession(7);
        assertNull(store.getLastUpdatedSession());
        assertNull(store.getVmFixing(7, 1));
        store.shutdown();
    }

    @Test
    void workspaceListsAreSortedAndLoseDeletedInterests() {
        DataStore store = new DataStore();
        store.putInterest("IGB----", 1, "A", 5);
        store.putInterest("IGB----", 2, "B", 1);
        // The workspace name is trimmed, and id 99, which has no interest, is skipped. The list is
        // ordered by sorting index, so B (1) comes before A (5).
        store.putWorkspaceInterests(9, " Desk ", List.of(1, 2, 99));
        assertEquals("B,A", names(store.getInterestsForWorkspace("Desk")));
        store.removeInterest(2);
        assertEquals("A", names(store.getInterestsForWorkspace("Desk")));
        assertNull(store.resolveInterestId("B"));
        assertTrue(store.getInterestsForWorkspace(" ").isEmpty());
        store.shutdown();
    }

    @Test
    void groupInterestHandlesPreferTheCatalogOverTheirText() {
        DataStore store = new DataStore();
        // A "Group [id]: Interest [id]" handle parses after trimming, even with no catalog entry,
        // and is then not a fixing; without brackets it does not parse.
        GroupInterest parsed = GroupInterest.fromHandle(" G [3]: I [7] ", store);
        assertEquals("G [3]: I [7]", parsed.toHandle());
        assertFalse(parsed.isFixing);
        assertNull(GroupInterest.fromHandle("G 3: I 7", store));
        // Once the catalog holds group 3 with interest 7, its name, line code and CLOB flag
        // replace the handle's own text.
        store.putGroupInterest(3, "Real", "IGB----", true, 7, "Bond");
        assertEquals("IGB---- | Real (CLOB)", GroupInterest.getGroupString(GroupInterest.fromHandle("G [3]: I [7]", store)));
        store.shutdown();
    }

    private static VmSession session(int id) {
        return new VmSession(id, 3, "G", Instant.parse("2026-01-01T08:00:00Z"), Instant.parse("2035-12-31T16:00:00Z"), true);
    }

    private static String names(List<InterestRef> refs) {
        return refs.stream().map(InterestRef::getName).collect(Collectors.joining(","));
    }
}
