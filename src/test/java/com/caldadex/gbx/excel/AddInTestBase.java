package com.caldadex.gbx.excel;

import com.exceljava.jinx.ExcelStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Runs the add-in as the host joins it: formulas typed into the Excel stand-in, with the GBX GUI
 * played over a local socket. The GUI answers HELLO with WELCOME, LOGIN_STATUS, the GUI
 * stand-in's data file and CATALOG_COMPLETE.
 */
abstract class AddInTestBase {
    static final ObjectMapper om = new ObjectMapper();
    static FakeGui gui;
    static ExcelStandIn excel;

    /** Starts the GUI on a free port, then the add-in, and waits for its HELLO. */
    static void start() throws Exception {
        gui = new FakeGui(0);
        startExcel(gui.port());
        gui.next("HELLO");
    }

    /** Starts the add-in against the port, with no global order gap. */
    static void startExcel(int port) throws Exception {
        System.setProperty("jinx.gui.port", String.valueOf(port));
        System.setProperty("jinx.min.global.gap.ms", "0");
        excel = new ExcelStandIn(Paths.get("jinx.ini"), new PrintStream(OutputStream.nullOutputStream()));
    }

    @AfterAll
    static void stop() throws Exception {
        excel.close();
        gui.close();
    }

    static String envelope(String type, String data) {
        return "{\"type\":\"" + type + "\",\"status\":\"OK\",\"data\":" + data + "}";
    }

    /** Types the formula into the next cell and returns the cell's name. */
    static String enter(String formula) throws InterruptedException {
        return excel.enter(formula);
    }

    /** Waits up to 15 s for the cell to show the text. */
    static void await(String cell, String expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!expected.equals(excel.cell(cell)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(expected, excel.cell(cell), cell);
    }

    /** Types the formula and waits for the cell to show the text. */
    static String expect(String formula, String expected) throws InterruptedException {
        String cell = enter(formula);
        await(cell, expected);
        return cell;
    }

    /** Adds interest "I" + id with VM fixing 100 in session 7, and waits until the add-in has it. */
    static String newInterest(int id) throws InterruptedException {
        gui.send(envelope("INTEREST", "{\"interestId\":" + id + ",\"interestName\":\"I" + id + "\",\"lineCode\":\"IGB----\",\"sortingIndex\":" + id + "}"));
        gui.send(envelope("VM_INTEREST", "{\"interestId\":" + id + ",\"sessionId\":7,\"fixPrice\":\"100\"}"));
        expect("=gbx.vm.fixing.session(7, \"I" + id + "\")", "100");
        return "I" + id;
    }

    /** Sends ORDER_CONFIRM for the interest's bid with the given fields. */
    static void confirm(int interestId, String fields) {
        gui.send(envelope("ORDER_CONFIRM", "{\"interestId\":" + interestId + ",\"orderIsBid\":true," + fields + "}"));
    }

    /** The GBX GUI side of one connection at a time. */
    static final class FakeGui implements AutoCloseable {
        private final ServerSocket server;
        private final BlockingQueue<JsonNode> received = new LinkedBlockingQueue<>();
        private volatile Socket socket;
        private volatile PrintWriter client;

        FakeGui(int port) throws IOException {
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            Thread thread = new Thread(this::serve, "fake-gui");
            thread.setDaemon(true);
            thread.start();
        }

        private void serve() {
            try {
                while (true) {
                    socket = server.accept();
                    client = new PrintWriter(socket.getOutputStream(), true);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    for (String line; (line = in.readLine()) != null; ) {
                        JsonNode message = om.readTree(line);
                        if (message.path("type").asText().equals("HELLO")) {
                            client.println(envelope("WELCOME", "{\"connectionId\":1}"));
                            client.println(envelope("LOGIN_STATUS", "{\"value\":\"YES\"}"));
                            Files.readAllLines(Paths.get("stubs/gui-data.jsonl")).forEach(client::println);
                            client.println(envelope("CATALOG_COMPLETE", "{}"));
                        }
                        received.add(message);
                    }
                }
            } catch (IOException closed) {
                // the test closed the GUI
            }
        }

        int port() {
            return server.getLocalPort();
        }

        void send(String line) {
            client.println(line);
        }

        /** The next message of the type (and interest, unless -1) within the time, skipping others; null when none came. */
        JsonNode poll(String type, int interestId, long millis) throws InterruptedException {
            long deadline = System.currentTimeMillis() + millis;
            for (JsonNode m; (m = received.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (m.path("type").asText().equals(type) && (interestId < 0 || m.path("data").path("interestId").asInt() == interestId)) {
                    return m.path("data");
                }
            }
            return null;
        }

        /** The data of the next message of the type, waiting up to 10 s. */
        JsonNode next(String type) throws InterruptedException {
            return request(type, -1);
        }

        /** The data of the next message of the type for the interest, waiting up to 10 s. */
        JsonNode request(String type, int interestId) throws InterruptedException {
            JsonNode data = poll(type, interestId, 10_000);
            assertNotNull(data, "no " + type);
            return data;
        }

        @Override
        public void close() throws IOException {
            server.close();
            if (socket != null) {
                socket.close();
            }
        }
    }
}
