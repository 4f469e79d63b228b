/*
 * Drives one add-in against one GUI for the whole class, so all tests share its interests,
 * sessions and order history. Each order test adds its own interest through newInterest to keep
 * rate limits and held orders apart. The data file supplies interests 101, 102 and 201, session 7
 * of group Govies, and the prices the cells expect. Tests without Order run after the ordered
 * ones, since JUnit places them last.
 */
package com.caldadex.gbx.excel;

import com.exceljava.jinx.ExcelAddIn;
import com.exceljava.jinx.Rtd;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.concurrent.CountDownLatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 2 and 4 to 12, and the order rules they rest on, on one add-in and GUI. The ordered tests
 * come first: they need the interest list as the GUI sent it, and the add-in's first 10 s.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorksheetTest extends AddInTestBase {

    @BeforeAll
    static void startAddIn() throws Exception {
        start();
    }

    @Test
    @Order(1)
    void interestsAreSortedLiveAndADeletedOneIsGone() throws Exception {
        // The list is by sorting index, not name, so Old, sent with index 0, goes to the front.
        // The workspace list is sorted the same way, not in the 201, 150, 101 order it was sent
        // in.
        String names = expect("=gbx.interests()", "OAT 0.50 05/29 | BTPS 2.70 03/47 | EUR 5Y CDS");
        expect("=gbx.dev.interestsWithIds()", "OAT 0.50 05/29 | 102\nBTPS 2.70 03/47 | 101\nEUR 5Y CDS | 201");
        expect("=gbx.interestsByWorkspace(\"nope\")", "no interests found");
        gui.send(envelope("INTEREST", "{\"interestId\":150,\"interestName\":\"Old\",\"lineCode\":\"IGB----\",\"sortingIndex\":0}"));
        gui.send(envelope("WORKSPACE_INTERESTS", "{\"workspaceId\":1,\"workspaceName\":\"Rates\",\"interestIds\":[201,150,101]}"));
        await(names, "Old | OAT 0.50 05/29 | BTPS 2.70 03/47 | EUR 5Y CDS");
        String rates = expect("=gbx.interestsByWorkspace(\"Rates\")", "Old | BTPS 2.70 03/47 | EUR 5Y CDS");

        // A delete carries only the id and shouldDelete. Both live lists drop Old, and an order
        // naming it is refused as unknown.
        gui.send(envelope("INTEREST", "{\"interestId\":150,\"shouldDelete\":true}"));
        await(names, "OAT 0.50 05/29 | BTPS 2.70 03/47 | EUR 5Y CDS");
        await(rates, "BTPS 2.70 03/47 | EUR 5Y CDS");
        expect("=gbx.vm.order(\"Old\", 7, \"BUY\", 100, 5, TRUE)", "ERROR: unknown interest: Old");
    }

    @Test
    @Order(2)
    void guiStatusCellsFollowTheGui() throws Exception {
        String clock = enter("=gbx.clock()");
        gui.send(envelope("CLOCK_TICK", "{\"formatted\":\"09:30:01\"}"));
        await(clock, "09:30:01");
        gui.send(envelope("CLOCK_TICK", "{\"formatted\":\"09:30:02\"}"));
        await(clock, "09:30:02");
        expect("=gbx.loggedIn()", "YES");
        // While the store is still starting, the ready cell shows the elapsed milliseconds instead
        // of READY.
        assertTrue(excel.cell(enter("=gbx.datastore.ready()")).matches("initializing \\(\\d+ms\\)"));
    }

    @Test
    @Order(3)
    void vmOrderGoesFromReadyToFilled() throws Exception {
        newInterest(301);
        String order = "=gbx.vm.order(\"I301\", 7, \"BUY\", 100, 5, ";
        // A fresh interest refuses its first send=TRUE as stale, and send=FALSE arms it. A TRUE
        // before the store is READY is still refused, so the order only goes out at the fourth
        // entry.
        expect(order + "TRUE)", "ERROR: stale order from previous session - set send=FALSE then retry");
        expect(order + "FALSE)", "READY");
        expect(order + "TRUE)", "ERROR: still initializing DataStore - set send=FALSE then retry");
        expect("=gbx.datastore.ready()", "READY");

        String cell = expect(order + "TRUE)", "PENDING");
        // A size of 5 million is sent as the string 5000000 in units, and the limit as a number.
        assertEquals("{\"interestId\":301,\"sessionId\":7,\"isBuy\":true,\"limit\":100.0,\"size\":\"5000000\"}",
                gui.request("ORDER_REQUEST", 301).toString());
        // Confirms carry filledSize and remainingSize in units, shown in millions; 2000000 filled
        // of 5000000 reads as PARTIAL FILLED (2/5).
        confirm(301, "\"orderId\":1,\"sessionId\":7,\"filledSize\":0,\"remainingSize\":5000000");
        await(cell, "SUBMITTED");
        confirm(301, "\"orderId\":1,\"sessionId\":7,\"filledSize\":2000000,\"remainingSize\":3000000");
        await(cell, "PARTIAL FILLED (2/5)");
        confirm(301, "\"orderId\":1,\"sessionId\":7,\"filledSize\":5000000,\"remainingSize\":0");
        await(cell, "FILLED (5/5)");
    }

    @Test
    void configShowsTheSourceThatWon() throws Exception {
        expect("=gbx.dev.configStatus()", "good");
        String user = " User: " + System.getProperty("user.name");
        // The port line names the source that set it, here the system property set by startExcel.
        // The second order gap is jinx.min.global.gap.ms, set to 0.
        expect("=gbx.config()", "GBX GUI localhost:" + gui.port() + " (jinx.gui.port system property); order gaps 60000/0 ms" + user);
        ExcelAddIn host = JinxGbxConfig.excelAddIn();
        try {
            // With both properties cleared, init reads jinx.ini. With a null host it reads the
            // file named by JINX_CONFIG_FILE, which gives another port.
            System.clearProperty("jinx.gui.port");
            System.clearProperty("jinx.min.global.gap.ms");
            JinxGbxConfig.init(host);
            assertEquals("GBX GUI localhost:10128 (jinx.ini [GBX] gui_port); order gaps 60000/4000 ms" + user,
                    JinxGbxConfig.statusSummary());
            JinxGbxConfig.init(null);
            assertEquals("GBX GUI localhost:10131 (jinx.ini [GBX] gui_port (JINX_CONFIG_FILE)); order gaps 60000/4000 ms" + user,
                    JinxGbxConfig.statusSummary());
        } finally {
            // Restores the test port and the zero gap and reinitialises, so the tests after this
            // one still reach this GUI.
            System.setProperty("jinx.gui.port", String.valueOf(gui.port()));
            System.setProperty("jinx.min.global.gap.ms", "0");
            JinxGbxConfig.init(host);
        }
    }

    @Test
    void refreshAsksTheGuiToResend() throws Exception {
        expect("=gbx.refresh()", "REFRESH_REQUEST sent");
        gui.next("REFRESH_REQUEST");
    }

    @Test
    void vmFixingIsLiveForTheLastUpdatedOrGivenSession() throws Exception {
        // With no session given, the fixing comes from the last updated session, 7; session 8 has
        // none, so the cell shows n/a.
        String fixing = expect("=gbx.vm.fixing(\"OAT 0.50 05/29\")", "-0.25");
        expect("=gbx.vm.fixing.session(7, \"BTPS 2.70 03/47\")", "101.5");
        expect("=gbx.vm.fixing.session(8, \"BTPS 2.70 03/47\")", "n/a");
        expect("=gbx.vm.fixing(\"nope\")", "unknown interest: nope");
        // A new VM_INTEREST for 102 pushes -0.5 into the open cell without re-entering the
        // formula.
        gui.send(envelope("VM_INTEREST", "{\"interestId\":102,\"sessionId\":7,\"fixPrice\":\"-0.5\",\"cash\":true}"));
        await(fixing, "-0.5");
    }

    @Test
    void clobMidIsRoundedToTheLineTick() throws Exception {
        expect("=gbx.clob.mid(\"BTPS 2.70 03/47\")", "101.45");
        String swap = expect("=gbx.clob.mid(\"EUR 5Y CDS\")", "1.25");
        expect("=gbx.clob.mid(\"OAT 0.50 05/29\")", "n/a");
        expect("=gbx.clob.mid(\"nope\")", "unknown interest: nope");
        // A broker fixing of 1.44 on EUR 5Y CDS shows as 1.5, and deleting its ghost session
        // clears the mid to n/a. OAT has no CLOB price at all.
        gui.send(envelope("CLOB_PRICE", "{\"interestId\":201,\"brokerFixing\":\"1.44\"}"));
        await(swap, "1.5");
        gui.send(envelope("GHOST_SESSION", "{\"interestId\":201,\"shouldDelete\":true}"));
        await(swap, "n/a");
    }

    @Test
    void sessionsShowTheRunningOnesAndTheLastUpdated() throws Exception {
        String row = "7 | 3 | Govies | 2026-01-01T08:00:00Z | 2035-12-31T16:00:00Z | TRUE";
        String sessions = expect("=gbx.vm.sessions()", row);
        String session = expect("=gbx.vm.session()", row);
        String id = expect("=gbx.vm.sessionId()", "7");
        expect("=gbx.vm.groupName()", "Govies");
        // The two counts read the clock at different moments, so they need only agree within 5 s.
        long left = Long.parseLong(excel.cell(enter("=gbx.vm.secondsRemaining()")));
        long viaConverter = Long.parseLong(excel.cell(enter("=gbx.vm.session.getSecondsRemaining(\"7\")")));
        assertTrue(left > 0 && left - viaConverter < 5, left + " vs " + viaConverter);

        String late = "{\"sessionId\":8,\"groupId\":4,\"groupName\":\"Late\",\"startInstant\":\"2026-01-01T08:00:00Z\",\"endInstant\":\"2035-12-31T16:00:00Z\",\"isRunning\":";
        // A running session 8 becomes the last updated and takes over the single-session cells.
        // Once it stops, they fall back to 7, and the running list holds only 7 again.
        gui.send(envelope("SESSION_UPDATE", late + "true}"));
        await(id, "8");
        await(session, "8 | 4 | Late | 2026-01-01T08:00:00Z | 2035-12-31T16:00:00Z | TRUE");
        gui.send(envelope("SESSION_UPDATE", late + "false}"));
        await(id, "7");
        await(sessions, row);
    }

    @Test
    void groupInterestHandlesResolveThroughTheCatalog() throws Exception {
        String handle = "(\"Swaps [4]: EUR 5Y CDS [201]\")";
        expect("=gbx.groupInterest.getGroupString" + handle, "CDSWAP- | Swaps (CLOB)");
        expect("=gbx.groupInterest.getGroupString(\"Govies [3]: BTPS 2.70 03/47 [101]\")", "IGB---- | Govies (VM)");
        expect("=gbx.groupInterest.getGroupId" + handle, "4");
        expect("=gbx.groupInterest.getInterestId" + handle, "201");
        expect("=gbx.groupInterest.getInterestName" + handle, "EUR 5Y CDS");
        // A group and interest pair missing from the catalog falls back to the handle's text, with
        // an empty line code and VM.
        expect("=gbx.groupInterest.getGroupString(\"G [3]: I [7]\")", " | G (VM)");
    }

    @Test
    void aNotifyIsNotDroppedWhileARefreshWaitsForTheCalculationThread() throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the calculation thread so the refresh below is still queued when the notify is
        // scheduled. The notify must still arrive once the thread is released.
        excel.schedule(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        ExcelRtdNotifier.scheduleRefresh(() -> { });
        String[] notified = new String[1];
        ExcelRtdNotifier.scheduleNotify(new Rtd<String>() {
            @Override
            public void notify(String value) {
                notified[0] = value;
            }
        }, "connected");
        busy.countDown();
        // A formula runs on the calculation thread after the tasks queued there.
        enter("=gbx.config()");
        assertEquals("connected", notified[0]);
    }

    @Test
    void vmOrderGatesRefuseCancelReviseAndDedupe() throws Exception {
        newInterest(302);
        String buy = "=gbx.vm.order(\"I302\", 7, \"BUY\", ";
        // Each gate is checked before anything is sent. Session 9 has no fixing for I302, HOLD is
        // no side, a 99.5 buy limit is under the VM mid of 100, and the size is negative.
        expect("=gbx.vm.order(\"I302\", 9, \"BUY\", 100, 5, TRUE)", "ERROR: fixing price not set");
        expect("=gbx.vm.order(\"I302\", 7, \"HOLD\", 100, 5, TRUE)", "ERROR: direction is not buy or sell");
        expect(buy + "99.5, 5, TRUE)", "ERROR: limit not respected vs VM mid 100");
        expect(buy + "100, -1, TRUE)", "ERROR: size must be non-negative");

        String placed = expect(buy + "100, 5, TRUE)", "PENDING");
        gui.request("ORDER_REQUEST", 302);
        // Re-entering an unchanged order stays PENDING and sends nothing. A SELL on the same
        // interest right after is rate limited, yet a new size for the held buy is sent, as
        // 8200000.
        expect(buy + "100, 5, TRUE)", "PENDING");
        assertNull(gui.poll("ORDER_REQUEST", 302, 300), "an unchanged order is not sent again");
        expect("=gbx.vm.order(\"I302\", 7, \"SELL\", 100, 5, TRUE)", "ERROR: rate limited for this interest id - wait before retrying");
        expect(buy + "100, 8.2, TRUE)", "PENDING");
        assertEquals("8200000", gui.request("ORDER_REQUEST", 302).path("size").asText());
        // Turning send off cancels the held order with a size 0 request.
        expect(buy + "100, 8.2, FALSE)", "CANCELLED");
        assertEquals("0", gui.request("ORDER_REQUEST", 302).path("size").asText());

        newInterest(303);
        String order = "=gbx.vm.order(\"I303\", 7, \"BUY\", 100, ";
        expect(order + "5, TRUE)", "PENDING");
        gui.request("ORDER_REQUEST", 303);
        // After the fixing rises to 100.5, the held buy at 100 is worse than the mid. Re-entering
        // it therefore cancels with a size 0 request instead of returning an error, and a size of
        // 0 cancels the same way.
        gui.send(envelope("VM_INTEREST", "{\"interestId\":303,\"sessionId\":7,\"fixPrice\":\"100.5\"}"));
        expect("=gbx.vm.fixing.session(7, \"I303\")", "100.5");
        expect(order + "5, TRUE)", "CANCELLED");
        assertEquals("0", gui.request("ORDER_REQUEST", 303).path("size").asText());
        expect(order + "0, TRUE)", "CANCELLED");
        assertEquals("0", gui.request("ORDER_REQUEST", 303).path("size").asText());
    }

    @Test
    void aVmFillBlocksTheSideInAnotherSessionUntilSendFalse() throws Exception {
        newInterest(304);
        // Session 7 is updated after session 9, so 7 is last updated again while I304 has its
        // fixing only in session 9.
        gui.send(envelope("SESSION_UPDATE", "{\"sessionId\":9,\"groupId\":3,\"startInstant\":\"2026-01-01T08:00:00Z\",\"endInstant\":\"2035-12-31T16:00:00Z\",\"isRunning\":true}"));
        gui.send(envelope("VM_INTEREST", "{\"interestId\":304,\"sessionId\":9,\"fixPrice\":\"100\"}"));
        gui.send(envelope("SESSION_UPDATE", "{\"sessionId\":7,\"groupId\":3,\"groupName\":\"Govies\",\"startInstant\":\"2026-01-01T08:00:00Z\",\"endInstant\":\"2035-12-31T16:00:00Z\",\"isRunning\":true}"));
        expect("=gbx.vm.fixing.session(9, \"I304\")", "100");
        String filled = expect("=gbx.vm.order(\"I304\", 7, \"BUY\", 100, 5, TRUE)", "PENDING");
        confirm(304, "\"sessionId\":7,\"filledSize\":5000000,\"remainingSize\":0");
        await(filled, "FILLED (5/5)");

        String order = "=gbx.vm.order(\"I304\", 9, \"BUY\", 100, 5, ";
        // The buy filled in session 7 blocks a buy in session 9 as CANCELLED until send=FALSE. The
        // retry then meets the per-interest rate limit.
        expect(order + "TRUE)", "CANCELLED");
        expect(order + "FALSE)", "READY");
        expect(order + "TRUE)", "ERROR: rate limited for this interest id - wait before retrying");
        // Stopping session 9 removes its fixing.
        gui.send(envelope("SESSION_UPDATE", "{\"sessionId\":9,\"groupId\":3,\"startInstant\":\"2026-01-01T08:00:00Z\",\"endInstant\":\"2035-12-31T16:00:00Z\",\"isRunning\":false}"));
        expect("=gbx.vm.fixing.session(9, \"I304\")", "n/a");
    }

    @Test
    void orderConfirmsAreReadFilledFirstThenCancelledThenPartial() throws Exception {
        String[] cells = new String[4];
        for (int i = 0; i < 4; i++) {
            newInterest(311 + i);
            cells[i] = expect("=gbx.vm.order(\"I" + (311 + i) + "\", 7, \"BUY\", 100, 5, TRUE)", "PENDING");
        }
        // 311 carries both DELETED and a full fill, and reads FILLED. 312 is matched by
        // orderOriginSessionId with a bare filled flag, so it reads FILLED without sizes. 313's
        // other status with a partial fill reads CANCELLED, and a reject shows its message.
        confirm(311, "\"sessionId\":7,\"status\":\"DELETED\",\"shouldDelete\":true,\"filledSize\":5000000,\"remainingSize\":0");
        confirm(312, "\"orderOriginSessionId\":7,\"filled\":true");
        confirm(313, "\"sessionId\":7,\"status\":\"held\",\"filledSize\":1000000,\"remainingSize\":4000000");
        gui.send(envelope("ORDER_REJECT", "{\"interestId\":314,\"orderIsBid\":true,\"sessionId\":7,\"message\":\"limit too far\"}"));
        await(cells[0], "FILLED (5/5)");
        await(cells[1], "FILLED");
        await(cells[2], "CANCELLED");
        await(cells[3], "ERROR: limit too far");
    }

    @Test
    void clobBidGoesFromReadyToCancelledAndIsStaleUntilSendFalse() throws Exception {
        newInterest(401);
        String bid = "=gbx.clob.bid(\"I401\", 1.25, 2.01, ";
        expect(bid + "FALSE)", "READY");
        expect("=gbx.datastore.ready()", "READY");
        String cell = expect(bid + "TRUE)", "PENDING");
        // A CLOB request has groupId -1, a BUY direction, the same value as price and limit, and
        // 2.01 million as 2010000 units.
        assertEquals("{\"interestId\":401,\"groupId\":-1,\"direction\":\"BUY\",\"price\":1.25,\"limit\":1.25,\"size\":\"2010000\"}",
                gui.request("ORDER_REQUEST", 401).toString());
        confirm(401, "\"filledSize\":0,\"remainingSize\":2010000");
        await(cell, "SUBMITTED");
        confirm(401, "\"filledSize\":1000000,\"remainingSize\":1010000");
        await(cell, "PARTIAL FILLED (1/2.01)");
        confirm(401, "\"status\":\"DELETED\",\"shouldDelete\":true,\"filledSize\":1000000,\"remainingSize\":1010000");
        await(cell, "CANCELLED");

        // After the GUI deletes the bid, it stays stale until send=FALSE, and the next TRUE is
        // rate limited. An offer of 0.05 fails the size range before any request is sent.
        expect(bid + "TRUE)", "CANCELLED");
        expect(bid + "FALSE)", "READY");
        expect(bid + "TRUE)", "ERROR: rate limited for this interest id - wait before retrying");
        expect("=gbx.clob.offer(\"I401\", 1.5, 0.05, TRUE)", "ERROR: size 0.05M outside allowed range [0.1M, 1000M] (or 0 to cancel)");
    }
}
