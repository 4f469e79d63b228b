/*
 * Starts the add-in with nothing listening, then opens the GUI on that port. It checks that the
 * add-in connects and echoes a PING's seq in its PONG. After the GUI closes, values survive
 * briefly, sends are refused, and cells fall to n/a and empty rows; a reconnect brings them all
 * back.
 */
package com.caldadex.gbx.excel;

import org.junit.jupiter.api.Test;

import java.net.ServerSocket;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 1: load and connect. */
class ConnectionTest extends AddInTestBase {

    @Test
    void connectsReconnectsAnswersPingAndClearsLiveStateAfterADisconnect() throws Exception {
        int port;
        // Binding port 0 and closing at once gives a port with no listener, so the add-in starts
        // in its connecting state.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        startExcel(port);
        String status = expect("=gbx.dev.streamingSocket()", "connecting");
        String clock = expect("=gbx.clock()", "connecting to GBX on port " + port + "...");

        gui = new FakeGui(port);
        assertEquals(port, gui.port());
        gui.next("HELLO");
        await(status, "connected");
        await(clock, "waiting for clock...");
        String fixing = expect("=gbx.vm.fixing(\"BTPS 2.70 03/47\")", "101.5");
        String sessions = expect("=gbx.vm.sessions()", "7 | 3 | Govies | 2026-01-01T08:00:00Z | 2035-12-31T16:00:00Z | TRUE");
        gui.send(envelope("PING", "{\"seq\":4}"));
        assertEquals(4, gui.next("PONG").path("seq").asInt());
        String order = "=gbx.vm.order(\"BTPS 2.70 03/47\", 7, \"BUY\", 101.5, 5, ";
        String bid = "=gbx.clob.bid(\"EUR 5Y CDS\", 1.25, 5, ";
        // Entering both orders with send FALSE while connected, and waiting for READY, lets the
        // TRUE copies after the reconnect go out as PENDING.
        expect(order + "FALSE)", "READY");
        expect(bid + "FALSE)", "READY");
        expect("=gbx.datastore.ready()", "READY");

        gui.close();
        await(status, "connecting");
        assertEquals("101.5", excel.cell(fixing), "live state is kept for 5 s");
        expect(order + "TRUE)", "ERROR: not connected");
        expect(bid + "TRUE)", "ERROR: not connected");
        await(fixing, "n/a");
        await(sessions, "No active sessions |  |  |  |  | ");

        gui = new FakeGui(port);
        await(status, "connected");
        await(fixing, "101.5");
        expect(order + "TRUE)", "PENDING");
        // 101 and 201 are the ids that the interest listing pairs with BTPS 2.70 03/47 and EUR 5Y
        // CDS.
        gui.request("ORDER_REQUEST", 101);
        expect(bid + "TRUE)", "PENDING");
        gui.request("ORDER_REQUEST", 201);
    }
}
