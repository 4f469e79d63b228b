/*
 * Keeps one TCP connection to the GBX GUI, reads newline-delimited JSON envelopes from it, and
 * turns each message into a DataStore update chosen by the envelope's type. A single-thread
 * scheduler pushes the connection status name to Excel every 500 ms and also runs the delayed
 * clearing of live state. getInstance builds the singleton and starts its connect thread, whose
 * loop connects, sends HELLO, listens, then waits and retries until the manager is shut down or
 * stops being canonical. Outgoing messages such as HELLO and PONG go through a shared writer that
 * is non-null only while a connection is open. ORDER_CONFIRM payloads are sorted into fill,
 * cancel, partial fill or live by static helpers.
 */
package com.caldadex.gbx.excel;

import com.exceljava.jinx.Rtd;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.Socket;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Maintains a TCP connection to the GBX GUI and relays its messages into the shared {@link DataStore}.
 *
 * <p>As an {@link Rtd}, this instance also publishes the current {@link ConnectionStatus} to Excel
 * on a fixed schedule.
 */
public class GBXRtdSocketManager extends Rtd<String> implements AutoCloseable {
    private static final Logger logger = Logger.getLogger(GBXRtdSocketManager.class.getName());

    /**
     * Pause after a dropped connection or a failed connect attempt before the loop tries again.
     */
    private static final int RETRY_DELAY_MILLIS = 2000 ;
    /**
     * Period at which {@link ConnectionStatus} is pushed to Excel.
     */
    private static final int STATUS_UPDATE_PERIOD_MILLIS = 500;

    /** Delay before clearing live state after a disconnect. */
    private static final long CLEAR_STATE_DELAY_MS = 5_000L;

    /**
     * Status values, compared after upper-casing, that make an ORDER_CONFIRM count as a cancel
     * even when shouldDelete is false.
     */
    private static final Set<String> CANCELLED_ORDER_STATUSES =
            Collections.unmodifiableSet(
                    new HashSet<>(Arrays.asList("HELD", "DELETED")));

    /**
     * Volatile so the unlocked fast-path read in getInstance sees a fully built manager.
     * isCanonical also reads it to tell whether this object is still the current one.
     */
    private static volatile GBXRtdSocketManager INSTANCE;

    /**
     * Double-checked creation: the unlocked read serves the common case, and the re-check under
     * the class lock stops two callers from both building a manager. A previous instance whose
     * connect thread has died is shut down before it is replaced.
     */
    public static GBXRtdSocketManager getInstance() {
        GBXRtdSocketManager current = INSTANCE;
        if (current != null && current.isActive()) {
            return current;
        }
        synchronized (GBXRtdSocketManager.class) {
            current = INSTANCE;
            if (current != null && current.isActive()) {
                return current;
            }
            if (current != null) {
                current.shutdownInternal("replaced by new manager");
            }
            INSTANCE = new GBXRtdSocketManager();
            // Started once INSTANCE is set, so the connect loop's first isCanonical check passes.
            INSTANCE.connectThread.start();
            return INSTANCE;
        }
    }

    /**
     * Generation taken at construction. isCanonical checks it against JinxConnectionRegistry, so a
     * manager whose generation is no longer current ends its connect loop, its listen loop and its
     * pending clear task.
     */
    private final int managerGen = JinxConnectionRegistry.nextManagerGeneration();
    private final ObjectMapper om = new ObjectMapper();

    public final DataStore dataStore = new DataStore();

    private final String hostname = JinxGbxConfig.guiHost();
    private final int port = JinxGbxConfig.guiPort();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "gbx-rtd-status");
        t.setDaemon(true);
        return t;
    });

    /**
     * Written by the connect thread and read by the scheduler thread, hence volatile.
     */
    private volatile ConnectionStatus connectionStatus = ConnectionStatus.UNKNOWN;
    private volatile boolean running = true;
    private volatile Socket socket;
    private volatile PrintWriter writer;
    private volatile Thread connectThread;
    private volatile ScheduledFuture<?> clearStateTask;

    /**
     * Reset on each new connection and used only in log lines and for numbering rx/tx messages.
     */
    private int messagesReceived;
    private int messagesSent;

    /** Manager generation for diagnostics. */
    public int getManagerGeneration() {
        return managerGen;
    }
    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public int getPort() {return port;}
    /**
     * False after shutdown, or once the connect thread has left its loop, for example after being
     * interrupted or losing canonical status. getInstance then builds a replacement.
     */
    boolean isActive() {
        return running && connectThread != null && connectThread.isAlive();
    }

    /**
     * The status push starts at once with no initial delay, but the connect thread is only created
     * here. getInstance starts it after INSTANCE is assigned.
     */
    private GBXRtdSocketManager() {
        logger.info("GBXRtdSocketManager gen=" + managerGen
                + " pid=" + JinxConnectionRegistry.excelPid()
                + " starting (host=" + hostname + " port=" + port + ")");
        scheduler.scheduleAtFixedRate(
                () -> ExcelRtdNotifier.scheduleNotify(this, connectionStatus.name),
                0L,
                STATUS_UPDATE_PERIOD_MILLIS,
                TimeUnit.MILLISECONDS);
        connectThread = new Thread(this::connectAndListen, "gbx-socket-connect-" + managerGen);
        connectThread.setDaemon(true);
    }

    @Override
    public void onConnected() {
        logger.info("Rtd connected (Excel subscribed to connection status)");
    }

    @Override
    public void onDisconnected() {
        logger.info("Rtd disconnected (Excel unsubscribed from connection status)");
    }

    private void connectAndListen() {
        while (running && isCanonical()) {
            connectionStatus = ConnectionStatus.CONNECTING;
            Socket activeSocket = null;
            try {
                logger.info("manager gen=" + managerGen + " connecting to " + hostname + ":" + port + "...");
                // Blocks until connected. A refused or unreachable host throws IOException, which
                // is handled below and leads to a retry.
                activeSocket = new Socket(hostname, port);
                socket = activeSocket;
                connectionStatus = ConnectionStatus.CONNECTED;
                messagesReceived = 0;
                messagesSent = 0;
                // A reconnect within the clear-state delay cancels the pending clear, so the sheet
                // keeps its data.
                cancelClearStateTask();

                // Autoflush is on, so each println in sendJson is sent immediately as one line.
                writer = new PrintWriter(activeSocket.getOutputStream(), true);
                sendHello();
                logger.info("manager gen=" + managerGen + " connected to GBX GUI at " + hostname + ":" + port);

                // Blocks until the server closes the stream, a read fails, or shutdown closes the
                // socket.
                listenToServer(activeSocket);

            } catch (IOException e) {
                // After shutdown or loss of canonical status, failures come from the deliberate
                // close, so they are not logged.
                if (running && isCanonical()) {
                    logger.warning("manager gen=" + managerGen + " connection failed: " + e.getMessage());
                }
            } finally {
                // Clearing writer makes later sendJson calls fail with "not connected" instead of
                // writing to a closed socket.
                writer = null;
                socket = null;
            }

            // Checked before sleeping, so a stopped or superseded manager exits without waiting
            // out the retry delay.
            if (!running || !isCanonical()) {
                break;
            }

            logger.info("manager gen=" + managerGen + " disconnected (rx=" + messagesReceived
                    + " tx=" + messagesSent + "); reconnecting in " + RETRY_DELAY_MILLIS + "ms");
            connectionStatus = ConnectionStatus.CONNECTING;
            // Live state is kept for CLEAR_STATE_DELAY_MS so a quick reconnect doesn't blank the
            // sheet. Only a dropped connection schedules it; failed retries don't restart the delay.
            if (activeSocket != null) {
                scheduleClearLiveState();
            }
            try {
                Thread.sleep(RETRY_DELAY_MILLIS);
            } catch (InterruptedException e) {
                // shutdownInternal interrupts this thread to cut the retry sleep short. The flag
                // is restored and the loop ends.
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Status reverts to UNKNOWN whenever the loop ends, whatever the reason.
        connectionStatus = ConnectionStatus.UNKNOWN;
        logger.info("manager gen=" + managerGen + " connect loop exiting (running=" + running
                + " canonical=" + isCanonical() + ")");
    }

    /**
     * Send failures are only logged, so the connection still proceeds to listening even if HELLO
     * could not be sent.
     */
    private void sendHello() {
        try {
            ObjectNode data = om.createObjectNode();
            data.put("excelPid", JinxConnectionRegistry.excelPid());
            data.put("managerGen", managerGen);
            sendJson(buildEnvelope("HELLO", data));
            logger.info("sent HELLO" + " pid=" + JinxConnectionRegistry.excelPid() + " gen=" + managerGen);
        } catch (Exception e) {
            logger.warning("failed to send HELLO: " + e.getMessage());
        }
    }

    /**
     * Builds {"type":type,"status":"OK","data":data} as one JSON string. A Jackson serialisation
     * failure is rethrown unchecked.
     */
    private String buildEnvelope(String type, ObjectNode data) {
        try {
            ObjectNode env = om.createObjectNode();
            env.put("type", type);
            env.put("status", "OK");
            env.set("data", data);
            return om.writeValueAsString(env);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("failed to build " + type + " envelope", e);
        }
    }

    private void listenToServer(Socket activeSocket) {
        // A newer manager may have taken over while this one was connecting. In that case the
        // socket is closed and this one never reads from it.
        if (!isCanonical()) {
            logger.info("manager gen=" + managerGen + " is stale before listen — closing socket");
            closeSocketQuietly(activeSocket);
            return;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(activeSocket.getInputStream()))) {
            String line;
            // Exactly one JSON envelope per line. The flags are checked only between lines; a
            // blocked readLine is ended by shutdown closing the socket.
            while (running && isCanonical() && (line = in.readLine()) != null) {
                messagesReceived++;
                // Any failure in parsing or handling a single line, including a missing required
                // field or a bad number, is logged with the raw line and skipped. The connection
                // stays open.
                try {
                    JsonNode envelope = om.readTree(line);
                    handleServerMessage(envelope);
                } catch (Exception e) {
                    logger.severe("manager gen=" + managerGen + " failed to parse message #"
                            + messagesReceived + ": " + e.getMessage()
                            + " | raw: " + line);
                }
            }
            if (running && isCanonical()) {
                logger.info("manager gen=" + managerGen + " server closed connection after " + messagesReceived + " messages");
            }
        } catch (IOException e) {
            if (running && isCanonical()) {
                logger.warning("manager gen=" + managerGen + " connection lost after "
                        + messagesReceived + " messages: " + e.getMessage());
            }
        }
    }

    /**
     * Replaces any pending clear with a new one. After 5 s it clears only if the manager is still
     * not connected and still canonical. Example: a drop at t=0 and a reconnect at t=2 s cancel
     * the task; still down at t=5 s, the store is cleared.
     */
    private void scheduleClearLiveState() {
        cancelClearStateTask();
        clearStateTask = scheduler.schedule(() -> {
            if (connectionStatus != ConnectionStatus.CONNECTED && isCanonical()) {
                logger.info("manager gen=" + managerGen + " clearing live state after disconnect");
                dataStore.clearLiveState();
            }
        }, CLEAR_STATE_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void cancelClearStateTask() {
        ScheduledFuture<?> task = clearStateTask;
        if (task != null) {
            // false lets a clear that has already started finish rather than interrupting it.
            task.cancel(false);
            clearStateTask = null;
        }
    }

    /** Sends one JSON line to the GBX GUI socket; throws IllegalStateException when not connected. */
    public void sendJson(String json) {
        // The writer is read once into a local, so a disconnect that nulls the field mid-call
        // cannot cause a NullPointerException. PrintWriter.println reports no IOException; write
        // errors surface only through checkError.
        PrintWriter w = writer;
        if (w == null) {
            logger.warning("cannot send (not connected): " + json);
            throw new IllegalStateException("not connected");
        }
        messagesSent++;
        logger.fine("tx#" + messagesSent + ": " + json);
        w.println(json);
    }

    @Override
    public void close() {
        // Shuts down first, then gives up the singleton slot only if no newer manager has replaced
        // this one.
        shutdownInternal("Jinx reload close()");
        synchronized (GBXRtdSocketManager.class) {
            if (INSTANCE == this) {
                INSTANCE = null;
            }
        }
    }

    /**
     * Runs once; later calls return at once because running is already false. Clearing running
     * first makes every loop and the clear task stop. Closing the socket unblocks readLine, and
     * the interrupt wakes the retry sleep.
     */
    private void shutdownInternal(String reason) {
        if (!running) {
            return;
        }
        logger.info("GBXRtdSocketManager gen=" + managerGen + " shutting down: " + reason);
        running = false;
        cancelClearStateTask();
        closeSocketQuietly(socket);
        scheduler.shutdownNow();
        Thread thread = connectThread;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void closeSocketQuietly(Socket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException ignored) {
            // ignored
        }
    }

    private boolean isCanonical() {
        // Both conditions must hold: this object is still INSTANCE, and its generation is still
        // current in the registry.
        return INSTANCE == this && JinxConnectionRegistry.isCurrentManagerGeneration(managerGen);
    }

    private void handleServerMessage(JsonNode envelope) {
        JsonNode typeNode = envelope.get("type");
        if (typeNode == null || typeNode.isNull()) {
            logger.warning("rx#" + messagesReceived + " missing 'type': " + envelope);
            return;
        }
        String type = typeNode.asText();
        JsonNode data = envelope.get("data");
        // PING is answered before the data check, because a PONG can be sent even without a data
        // field.
        if ("PING".equals(type)) {
            respondToPing(data);
            return;
        }
        if (data == null || data.isNull()) {
            logger.warning("rx#" + messagesReceived + " missing 'data': " + envelope);
            return;
        }

        if (!"CLOCK_TICK".equals(type)) {
            // Clock ticks are not logged.
            logger.fine("rx#" + messagesReceived + " " + type + ": " + data);
        }

        switch (type) {
            case "WELCOME":
                logger.info("received WELCOME connectionId=" + data.path("connectionId").asText());
                break;
            case "CLOCK_TICK": {
                JsonNode formattedNode = data.get("formatted");
                if (formattedNode != null && !formattedNode.isNull()) {
                    dataStore.updateGuiClock(formattedNode.asText());
                }
                break;
            }
            case "LOGIN_STATUS": {
                JsonNode valueNode = data.get("value");
                if (valueNode != null && !valueNode.isNull()) {
                    dataStore.updateGuiLoggedIn(valueNode.asText());
                }
                break;
            }
            // groupName is optional. The other fields are required: a missing one makes data.get
            // return null and throws, so the message is skipped. Instants use ISO-8601 text. A
            // running session is stored; a stopped one is removed by id.
            case "SESSION_UPDATE": {
                JsonNode groupNameNode = data.get("groupName");
                String groupName = groupNameNode == null || groupNameNode.isNull() ? "" : groupNameNode.asText();
                VmSession session = new VmSession(
                        data.get("sessionId").asInt(),
                        data.get("groupId").asInt(),
                        groupName,
                        Instant.parse(data.get("startInstant").asText()),
                        Instant.parse(data.get("endInstant").asText()),
                        data.get("isRunning").asBoolean());
                if (session.isRunning()) {
                    dataStore.putSession(session);
                } else {
                    dataStore.removeSession(session.getSessionId());
                }
                break;
            }
            // Both types carry one interest's fix price. A null or missing fixPrice is stored as
            // null, a message without a non-negative sessionId is dropped, and cash defaults to
            // false.
            case "VM_INTEREST":
            case "PRICE_UPDATE": {
                JsonNode priceNode = data.get("fixPrice");
                BigDecimal fixPrice = priceNode == null || priceNode.isNull()
                        ? null
                        : new BigDecimal(priceNode.asText());
                int sessionId = data.has("sessionId") ? data.get("sessionId").asInt() : -1;
                if (sessionId < 0) {
                    break;
                }
                boolean cash = data.path("cash").asBoolean(false);
                dataStore.putPrice(new VmInterest(
                        data.get("interestId").asInt(),
                        sessionId, fixPrice,
                        cash));
                break;
            }
            case "GROUP":
            case "GHOST_INTEREST":
                // Ignored.
                break;
            // Missing or null name and line-code fields become empty strings, isFixing defaults to
            // false, and groupId and interestId are required.
            case "GROUP_INTEREST": {
                JsonNode groupNameNode = data.get("groupName");
                JsonNode interestNameNode = data.get("interestName");
                JsonNode lineCodeNode = data.get("lineCode");
                dataStore.putGroupInterest(
                        data.get("groupId").asInt(),
                        groupNameNode == null || groupNameNode.isNull() ? "" : groupNameNode.asText(),
                        lineCodeNode == null || lineCodeNode.isNull() ? "" : lineCodeNode.asText(),
                        data.path("isFixing").asBoolean(false),
                        data.get("interestId").asInt(),
                        interestNameNode == null || interestNameNode.isNull() ? "" : interestNameNode.asText());
                break;
            }
            case "INTEREST":
                // When shouldDelete is set, the interest is only removed.
                if (data.path("shouldDelete").asBoolean(false)) {
                    // Only interestId is needed for a delete. The name, line code and sorting
                    // index are read only for an insert or update.
                    dataStore.removeInterest(data.get("interestId").asInt());
                    break;
                }
                dataStore.putInterest(
                        data.path("lineCode").asText(""),
                        data.get("interestId").asInt(),
                        data.path("interestName").asText(""),
                        data.path("sortingIndex").asInt(0));
                break;
            case "WORKSPACE_INTERESTS":
                // interestIds is only used when present and an array
                int workspaceId = data.get("workspaceId").asInt();
                Optional<JsonNode> interestIdsNode = Optional.ofNullable(data.get("interestIds"))
                        .filter(JsonNode::isArray);

                // collect the numeric ids; otherwise log a warning
                List<Integer> interestIds = new ArrayList<>();
                if (interestIdsNode.isPresent()) {
                    // Non-numeric entries are dropped, so [3,"x",5] yields [3,5]. Without a usable
                    // array, an empty list is still passed to putWorkspaceInterests.
                    for (JsonNode idNode : interestIdsNode.get()) {
                        Optional.ofNullable(idNode)
                                .filter(JsonNode::isNumber)
                                .ifPresent(node -> interestIds.add(node.asInt()));
                    }
                } else {
                    logger.warning("WORKSPACE_INTERESTS workspaceId=" + workspaceId
                            + " missing or non-array interestIds");
                }
                // missing or null workspaceName becomes an empty string
                String workspaceName = Optional.ofNullable(data.get("workspaceName"))
                        .filter(node -> !node.isNull())
                        .map(JsonNode::asText)
                        .orElse("");

                logger.info("WORKSPACE_INTERESTS workspaceId=" + workspaceId
                        + " workspaceName=" + workspaceName
                        + " interestCount=" + interestIds.size());
                dataStore.putWorkspaceInterests(workspaceId, workspaceName, interestIds);
                break;
            case "CLOB_PRICE": {
                // A null, missing or blank brokerFixing becomes a null price. Non-numeric text
                // throws, and the message is skipped.
                JsonNode fixingNode = data.get("brokerFixing");
                String fixingText = fixingNode == null || fixingNode.isNull()
                        ? null : fixingNode.asText().trim();
                BigDecimal brokerFixing = fixingText == null || fixingText.isEmpty()
                        ? null
                        : new BigDecimal(fixingText);
                dataStore.updateClobPrice(data.get("interestId").asInt(), brokerFixing);
                break;
            }
            case "GHOST_SESSION": {
                int interestId = data.get("interestId").asInt();
                // A deleted ghost session clears the interest's CLOB price by passing null.
                // Otherwise sessionPrice is parsed the same way as brokerFixing.
                if (data.path("shouldDelete").asBoolean(false)) {
                    dataStore.updateClobPrice(interestId, null);
                    break;
                }
                JsonNode priceNode = data.get("sessionPrice");
                String priceText = priceNode == null || priceNode.isNull()
                        ? null
                        : priceNode.asText().trim();
                BigDecimal price = priceText == null || priceText.isEmpty()
                        ? null
                        : new BigDecimal(priceText);
                dataStore.updateClobPrice(interestId, price);
                break;
            }
            case "CATALOG_COMPLETE":
                dataStore.onAllInterestsComplete();
                break;
            case "ORDER_CONFIRM":
                handleOrderConfirm(data);
                break;
            case "ORDER_REJECT":
                // A missing orderIsBid or session id is passed as null, and the message text
                // defaults to "order rejected".
                dataStore.rejectOrder(
                        data.get("interestId").asInt(),
                        orderIsBid(data),
                        orderSessionId(data),
                        data.path("message").asText("order rejected"));
                break;
            default:
                logger.fine("ignored message type: " + type);
                break;
        }
    }

    private void handleOrderConfirm(JsonNode data) {
        // Branch precedence is filled, then deleted or cancelled, then partially filled, then
        // live. So a fully filled order whose status is DELETED is still reported as a fill.
        int interestId = data.get("interestId").asInt();
        Boolean isBid = orderIsBid(data);
        Integer sessionId = orderSessionId(data);
        boolean shouldDelete = data.path("shouldDelete").asBoolean(false);
        // Fully filled when the CM's explicit flag says so; when the flag is absent, inferred from
        // the sizes (filledSize > 0 and remainingSize == 0); otherwise when the fill is complete.
        boolean filledFromCm = data.has("filled") && !data.get("filled").isNull()
                && data.get("filled").asBoolean(false);
        // Size inference applies only when the filled key is absent. With filled:false, filledSize
        // 10 and remainingSize 0, filledFromSizes is false, but fill.isComplete() is still
        // consulted.
        boolean filledFromSizes = !data.has("filled") && isFullyFilledFromSizes(data);
        OrderFill fill = orderFill(data);
        boolean filled = filledFromCm || filledFromSizes || fill.isComplete();
        String status = orderStatus(data);
        boolean cancelledByStatus = isCancelledStatus(status);
        logger.info("ORDER_CONFIRM interestId=" + interestId
                + " orderId=" + data.path("orderId").asText("?")
                + " isBid=" + isBid
                + " sessionId=" + sessionId
                + " shouldDelete=" + shouldDelete
                + " status=" + (status.isEmpty() ? "-" : status)
                + " cancelledByStatus=" + cancelledByStatus
                + " filled=" + filled
                + " (cmFlag=" + (data.has("filled") ? data.path("filled").asText() : "absent")
                + ", sizeInfer=" + filledFromSizes + ")"
                + " fill=" + fill
                + " filledSize=" + data.path("filledSize").asText("-")
                + " remainingSize=" + data.path("remainingSize").asText("-"));
        if (filled) {
            dataStore.fillConfirmed(interestId, isBid, sessionId, fill);
        } else if (shouldDelete || cancelledByStatus) {
            dataStore.cancelConfirmed(interestId, isBid, sessionId);
        } else if (fill.isPartial()) {
            dataStore.partialFillConfirmed(interestId, isBid, sessionId, fill);
        } else {
            // Neither filled, deleted, cancelled nor partially filled: the order is live.
            dataStore.confirmOrder(interestId, isBid, sessionId);
        }
    }

    /**
     * Reads the filled/total quantities from an order payload. {@code total} prefers
     * {@code filledSize + remainingSize}, falling back to {@code totalSize}, then {@code initialSize}.
     * Returns {@link OrderFill#unknown()} for a null payload.
     */
    static OrderFill orderFill(JsonNode data) {
        // Sizes are parsed leniently, so absent or unparsable values reach OrderFill.of as null.
        if (data == null) return OrderFill.unknown();
        BigDecimal filledSize = parseDecimal(data.path("filledSize"));
        return OrderFill.of(filledSize, totalOrderSize(data, filledSize));
    }

    private static BigDecimal totalOrderSize(JsonNode data, BigDecimal filledSize) {
        // Example: filledSize "4" and remainingSize "6" give 10. With remainingSize absent,
        // totalSize "8" gives 8. With neither present, initialSize is used, and it may also be
        // null.
        BigDecimal remaining = parseDecimal(data.path("remainingSize"));
        if (filledSize != null && remaining != null) {
            return filledSize.add(remaining);
        }
        BigDecimal total = parseDecimal(data.path("totalSize"));
        return total != null ? total : parseDecimal(data.path("initialSize"));
    }
    static String orderStatus(JsonNode data) {
        if (data == null) return "";
        // Absent or null status gives "", so the log shows "-" and isCancelledStatus returns
        // false.
        JsonNode node = data.path("status");
        if (node.isMissingNode() || node.isNull()) {
            return "";
        }
        String text = node.asText("");
        return text == null ? "" : text.trim();
    }
    static boolean isCancelledStatus(String status) {
        // Locale.ROOT keeps upper-casing independent of the JVM locale, so "held" and "Deleted"
        // both match.
        return status != null && CANCELLED_ORDER_STATUSES.contains(status.toUpperCase(Locale.ROOT));
    }
    private static Boolean orderIsBid(JsonNode data) {
        // Returns null rather than false when the field is absent or JSON null, so callers can
        // tell an unknown side from an ask.
        if (data == null || !data.has("orderIsBid") || data.get("orderIsBid").isNull()) {
            return null;
        }
        return data.get("orderIsBid").asBoolean();
    }

    private static Integer orderSessionId(JsonNode data) {
        // sessionId takes priority over orderOriginSessionId. If neither is present and non-null,
        // the result is null.
        if (data == null) return null;
        if (data.has("sessionId") && !data.get("sessionId").isNull()) {
            return data.get("sessionId").asInt();
        }
        if (data.has("orderOriginSessionId") && !data.get("orderOriginSessionId").isNull()) {
            return data.get("orderOriginSessionId").asInt();
        }
        return null;
    }

    /**
     * Fully executed only when {@code filledSize > 0} AND {@code remainingSize == 0}.
     * {@code false} for a live order (remaining > 0).
     */
    private static boolean isFullyFilledFromSizes(JsonNode data) {
        // Example: filledSize 5 with remainingSize 0 gives true. Filled 0 with remaining 0 gives
        // false, as does a missing remainingSize.
        BigDecimal filledSize = parseDecimal(data.path("filledSize"));
        if (filledSize == null || filledSize.signum() <= 0) {
            return false;
        }
        BigDecimal remaining = parseDecimal(data.path("remainingSize"));
        return remaining != null && remaining.signum() == 0;
    }

    private static BigDecimal parseDecimal(JsonNode node) {
        // Callers pass path() results, so an absent field arrives as a missing node. asText(null)
        // then returns null, and it is treated like JSON null.
        if (node == null || node.isNull()) {
            return null;
        }
        String text = node.asText(null);
        if (text == null || text.isEmpty()) {
            return null;
        }
        // Input is trimmed before parsing, so " 12.5 " gives 12.5. Unparsable text yields null
        // instead of throwing.
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void respondToPing(JsonNode data) {
        // seq is echoed only when present and non-negative. Otherwise the PONG carries empty data.
        // A send while disconnected throws, and the listen loop logs it as a failed message.
        int seq = data != null && !data.isNull() ? data.path("seq").asInt(-1) : -1;
        ObjectNode pongData = om.createObjectNode();
        if (seq >= 0) {
            pongData.put("seq", seq);
        }
        sendJson(buildEnvelope("PONG", pongData));
    }
}
