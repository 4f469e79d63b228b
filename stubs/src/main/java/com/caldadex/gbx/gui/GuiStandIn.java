// Stand-in for the GBX GUI, which can't be had here: a small TCP server that speaks the GUI's side
// of the add-in's protocol (one JSON envelope a line) from a data file, keeps the orders it is
// sent, and takes a tester's commands on standard input.
package com.caldadex.gbx.gui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Usage: {@code GuiStandIn PORT DATAFILE}. Console: {@code fill ORDERID SIZE}, or a JSON envelope
 * line starting with '{' that is sent as it is to the connected add-in.
 */
public final class GuiStandIn {
    private static final ObjectMapper om = new ObjectMapper();

    private final List<String> data;
    private final List<PrintWriter> clients = new CopyOnWriteArrayList<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final AtomicInteger nextConnectionId = new AtomicInteger(1);
    private final AtomicInteger pingSeq = new AtomicInteger();
    private int nextOrderId = 1;

    /** An order held by interest, side and session (null for CLOB). Sizes are units. */
    private static final class Order {
        int orderId;
        int interestId;
        boolean isBid;
        Integer sessionId;
        long size;
        long filled;
    }

    private GuiStandIn(List<String> data) {
        this.data = data;
    }

    /** Serves the port with the data file, and reads console commands until standard input ends. */
    public static void main(String[] args) throws IOException {
        GuiStandIn gui = new GuiStandIn(Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8));
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        DateTimeFormatter clock = DateTimeFormatter.ofPattern("HH:mm:ss");
        timer.scheduleAtFixedRate(() -> gui.broadcast(envelope("CLOCK_TICK",
                om.createObjectNode().put("formatted", LocalTime.now().format(clock)))), 1, 1, TimeUnit.SECONDS);
        timer.scheduleAtFixedRate(() -> gui.broadcast(envelope("PING",
                om.createObjectNode().put("seq", gui.pingSeq.incrementAndGet()))), 5, 5, TimeUnit.SECONDS);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> gui.serve(socket), "gui-client").start();
                } catch (IOException e) {
                    System.out.println("accept failed: " + e.getMessage());
                    return;
                }
            }
        }, "gui-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("GBX GUI stand-in listening on port " + server.getLocalPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            gui.command(line.trim());
        }
        System.exit(0);
    }

    private void command(String line) {
        String[] words = line.split("\\s+");
        if (line.startsWith("{")) {
            broadcast(line);
        } else if (words.length == 3 && words[0].equals("fill")) {
            fill(Integer.parseInt(words[1]), Long.parseLong(words[2]));
        } else if (!line.isEmpty()) {
            System.out.println("commands: fill ORDERID SIZE | {json envelope}");
        }
    }

    private void serve(Socket socket) {
        PrintWriter out = null;
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            for (String line; (line = in.readLine()) != null; ) {
                JsonNode message = om.readTree(line);
                JsonNode body = message.path("data");
                switch (message.path("type").asText()) {
                    case "HELLO":
                        out.println(envelope("WELCOME", om.createObjectNode().put("connectionId", nextConnectionId.getAndIncrement())));
                        out.println(envelope("LOGIN_STATUS", om.createObjectNode().put("value", "YES")));
                        sendData(out);
                        clients.add(out);
                        System.out.println("add-in connected: " + body);
                        break;
                    case "REFRESH_REQUEST":
                        sendData(out);
                        break;
                    case "PONG":
                        System.out.println("PONG seq=" + body.path("seq").asText("-"));
                        break;
                    case "ORDER_REQUEST":
                        order(body);
                        break;
                    default:
                        System.out.println("ignored: " + line);
                }
            }
        } catch (IOException e) {
            System.out.println("connection lost: " + e.getMessage());
        } finally {
            clients.remove(out);
            System.out.println("add-in disconnected");
        }
    }

    private void sendData(PrintWriter out) {
        data.stream().filter(line -> !line.isBlank()).forEach(out::println);
        out.println(envelope("CATALOG_COMPLETE", om.createObjectNode()));
    }

    /** VM orders carry sessionId and isBuy; CLOB orders groupId -1 and a BUY/SELL direction. */
    private synchronized void order(JsonNode request) {
        int interestId = request.path("interestId").asInt();
        boolean vm = request.has("sessionId");
        boolean isBid = vm ? request.path("isBuy").asBoolean() : "BUY".equalsIgnoreCase(request.path("direction").asText());
        Integer sessionId = vm ? request.path("sessionId").asInt() : null;
        long size = Long.parseLong(request.path("size").asText("0"));
        String key = interestId + "|" + isBid + "|" + sessionId;
        Order order = orders.get(key);
        if (size == 0) {
            if (order == null) {
                System.out.println("cancel " + key + ": no held order");
                return;
            }
            orders.remove(key);
            System.out.println("order " + order.orderId + " deleted");
            broadcast(envelope("ORDER_CONFIRM", confirm(order).put("status", "DELETED").put("shouldDelete", true)));
            return;
        }
        if (order == null) {
            order = new Order();
            order.orderId = nextOrderId++;
            order.interestId = interestId;
            order.isBid = isBid;
            order.sessionId = sessionId;
            orders.put(key, order);
        }
        order.size = size;
        System.out.println("order " + order.orderId + ": " + (isBid ? "BUY " : "SELL ") + size + " of interest "
                + interestId + (vm ? " in session " + sessionId : " (CLOB)") + " @ " + request.path("limit").asText());
        broadcast(envelope("ORDER_CONFIRM", confirm(order)));
    }

    private synchronized void fill(int orderId, long size) {
        Order order = orders.values().stream().filter(o -> o.orderId == orderId).findFirst().orElse(null);
        if (order == null) {
            System.out.println("no held order " + orderId);
            return;
        }
        order.filled = Math.min(order.size, order.filled + size);
        if (order.filled == order.size) {
            orders.values().remove(order);
        }
        System.out.println("order " + orderId + " filled " + order.filled + "/" + order.size);
        broadcast(envelope("ORDER_CONFIRM", confirm(order)));
    }

    private static ObjectNode confirm(Order order) {
        ObjectNode confirm = om.createObjectNode()
                .put("interestId", order.interestId)
                .put("orderId", order.orderId)
                .put("orderIsBid", order.isBid);
        if (order.sessionId != null) {
            confirm.put("sessionId", order.sessionId);
        }
        return confirm.put("filledSize", order.filled).put("remainingSize", order.size - order.filled);
    }

    private void broadcast(String line) {
        clients.forEach(client -> client.println(line));
    }

    private static String envelope(String type, ObjectNode body) {
        ObjectNode envelope = om.createObjectNode().put("type", type).put("status", "OK");
        envelope.set("data", body);
        return envelope.toString();
    }
}
