/*
 * Exposes GBX data and order entry to Excel as Jinx worksheet functions, most of them real-time
 * (RTD) cells. Each instance gets the shared socket manager and its DataStore when it is built.
 * Read functions hand a supplier to store.subscribe, which turns it into the cell's value. Any
 * failure found before subscribing returns a one-shot RTD that shows a fixed value and then
 * detaches. The VM and CLOB order functions run a fixed chain of guards before building an
 * ORDER_REQUEST JSON envelope and sending it over the socket. Cancels reuse that envelope with
 * size "0", and the OrderRtd stored per order key carries the cell's status.
 */
package com.caldadex.gbx.excel;

import com.exceljava.jinx.ExcelAddIn;
import com.exceljava.jinx.ExcelArgument;
import com.exceljava.jinx.ExcelArguments;
import com.exceljava.jinx.ExcelFunction;
import com.exceljava.jinx.Rtd;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * Implements AutoCloseable so the add-in can release the socket manager. Both constructors leave
 * the same field state and differ only in what they pass to JinxGbxConfig.init.
 */
public class RtdFunctions implements AutoCloseable {
    /**
     * Both are static and shared by every instance; the mapper only builds and serialises the
     * small request envelopes below.
     */
    private static final Logger logger = Logger.getLogger(RtdFunctions.class.getName());
    private static final ObjectMapper om = new ObjectMapper();

    // CLOB mid is displayed rounded to a static tick chosen by line code.
    private static final BigDecimal CLOB_MID_TICK_CASH = new BigDecimal("0.05");
    private static final BigDecimal CLOB_MID_TICK_SWAP = new BigDecimal("0.125");
    /**
     * Line codes are compared with exact equals, so the trailing dashes are part of each code. Any
     * other code, or null, leaves the mid unrounded.
     */
    private static final String LINE_CODE_IGB = "IGB----";
    private static final String LINE_CODE_CDSWAP = "CDSWAP-";
    private static final String LINE_CODE_LCDSWAP = "LCDSWAP";

    /**
     * This is null when createSocketManager failed. ready() then reports not connected, and the
     * functions return an error value instead of touching the socket.
     */
    private final GBXRtdSocketManager streamingSocket;
    /**
     * Taken from the socket manager's dataStore at construction, so it is null whenever
     * streamingSocket is null.
     */
    private final DataStore store;

    /**
     * Used when Jinx passes the add-in. Config is initialised from it before the socket manager is
     * fetched, so the config status logged in createSocketManager reflects it.
     */
    public RtdFunctions(ExcelAddIn addIn) {
        JinxGbxConfig.init(addIn);
        GBXRtdSocketManager socket = createSocketManager();
        this.streamingSocket = socket;
        this.store = socket != null ? socket.dataStore : null;
    }

    /**
     * Initialises config without an add-in and otherwise matches the constructor above.
     */
    public RtdFunctions() {
        JinxGbxConfig.init(null);
        GBXRtdSocketManager socket = createSocketManager();
        this.streamingSocket = socket;
        this.store = socket != null ? socket.dataStore : null;
    }

    /**
     * Fetches the singleton socket manager. Any exception is logged and turned into null, so a
     * failed setup does not stop the instance from being built; instead the functions report not
     * connected or not ready.
     */
    private static GBXRtdSocketManager createSocketManager() {
        logger.info("RtdFunctions constructing on thread: " + Thread.currentThread().getName()
                + " (" + JinxGbxConfig.statusSummary() + ")");
        try {
            GBXRtdSocketManager socket = GBXRtdSocketManager.getInstance();
            logger.info("RtdFunctions ready");
            return socket;
        } catch (Exception e) {
            logger.severe("failed to get socket manager: " + e.getMessage());
            return null;
        }
    }

    /**
     * Static, so it can report configuration even when the socket manager could not be created.
     */
    @ExcelFunction(value = "gbx.config", category = "dev", description = "Configured GBX GUI host:port for this Jinx add-in")
    public static String gbxConfig() {
        return JinxGbxConfig.statusSummary();
    }

    @ExcelFunction(value = "gbx.datastore.ready", category = "dev", description = "Whether DataStore is ready to place orders", isVolatile = true)
    public Rtd<String> datastoreReady() {
        if (!ready()) return immediateRtd("ERROR: not connected");
        // Readiness is re-read on each evaluation of the supplier, and the text switches to READY
        // once the store allows orders.
        return store.subscribe(() -> {
            if (!store.isReadyForOrders()) {
                // Example: a store whose start time was 1500 ms ago shows "initializing (1500ms)".
                long msElapsed = System.currentTimeMillis() - store.getStartTime();
                return "initializing (" + msElapsed + "ms)";
            }
            return "READY";
        });
    }

    @Override
    public void close() {
        // Only the socket manager is closed here; the store came from it and is not closed
        // separately.
        if (streamingSocket != null) streamingSocket.close();
    }

    @ExcelFunction(value = "gbx.refresh", category = "dev")
    public String refresh() {
        if (!ready()) return "ERROR: not connected";
        // The returned text does not depend on whether the send succeeded, because triggerRefresh
        // logs failures rather than throwing.
        triggerRefresh();
        return "REFRESH_REQUEST sent";
    }

    private void triggerRefresh() {
        if (streamingSocket == null) return;
        try {
            // The envelope carries only a type field, serialised as {"type":"REFRESH_REQUEST"}.
            ObjectNode envelope = om.createObjectNode();
            envelope.put("type", "REFRESH_REQUEST");
            streamingSocket.sendJson(om.writeValueAsString(envelope));
            logger.info("REFRESH_REQUEST sent");
        } catch (Exception e) {
            logger.warning("failed to send REFRESH_REQUEST: " + e.getMessage());
        }
    }

    @ExcelFunction(value = "gbx.clock", description = "Current time from GBX GUI (streamed via RTD)", isVolatile = true)
    public Rtd<Object> guiClock() {
        if (streamingSocket == null) return immediateRtd("ERROR: socket manager not initialized");
        // The port is read once when the cell is created and reused in every status message.
        int port = streamingSocket.getPort();
        return store.subscribe(() -> {
            // Connection status is re-read on each evaluation, so the cell moves between clock,
            // connecting and failure text as the socket state changes. Any status other than
            // CONNECTED or CONNECTING counts as failure.
            ConnectionStatus status = streamingSocket.getConnectionStatus();
            if (status == ConnectionStatus.CONNECTED) {
                String time = store.getGuiClock();
                // A null or empty clock string, for example before the first update, shows a
                // waiting message.
                return (time != null && !time.isEmpty()) ? time : "waiting for clock...";
            } else if (status == ConnectionStatus.CONNECTING) {
                return "connecting to GBX on port " + port + "...";
            } else {
                return "Cannot connect to GBX on port " + port;
            }
        });
    }

    @ExcelFunction(value = "gbx.loggedIn", description = "Whether the GBX GUI user is logged in (YES/NO)", isVolatile = true)
    public Rtd<Object> guiLoggedIn() {
        if (streamingSocket == null) return immediateRtd("ERROR: socket manager not initialized");
        int port = streamingSocket.getPort();
        return store.subscribe(() -> {
            ConnectionStatus status = streamingSocket.getConnectionStatus();
            if (status == ConnectionStatus.CONNECTED) {
                // Whatever value the store holds for the login flag is passed through unchanged.
                return store.getGuiLoggedIn();
            } else if (status == ConnectionStatus.CONNECTING) {
                return "connecting to GBX on port " + port + "...";
            } else {
                return "Cannot connect to GBX on port " + port;
            }
        });
    }

    @ExcelFunction("gbx.dev.streamingSocket")
    public Rtd<String> getConnectionStatus() {
        if (streamingSocket == null) {
            return immediateRtd("ERROR: streamingSocket not initialized");
        }
        // The socket manager is itself an Rtd<String>, so the cell is bound directly to it rather
        // than to a store subscription.
        return streamingSocket;
    }

    @ExcelFunction(value = "gbx.vm.fixing", isVolatile = true)
    @ExcelArguments(
            @ExcelArgument(value = "interest", description = "CM interest display name, e.g. \"BTPS 2.70 03/47\"")
    )
    public Rtd<Object> getVmFixing(String interestName) {
        if (!ready()) return immediateRtd("ERROR: not ready");
        // Passing a null session makes vmFixingValue fall back to the most recently updated
        // session.
        return store.subscribe(() -> vmFixingValue(interestName, null));
    }

    @ExcelFunction(value = "gbx.vm.fixing.session", isVolatile = true)
    @ExcelArguments({
            @ExcelArgument(value = "session", description = "CM session ID"),
            @ExcelArgument(value = "interest", description = "CM interest display name, e.g. \"BTPS 2.70 03/47\"")
    })
    public Rtd<Object> getVmFixingForSession(int sessionId, String interestName) {
        if (!ready()) return immediateRtd("ERROR: not ready");
        return store.subscribe(() -> vmFixingValue(interestName, sessionId));
    }

    /**
     * Resolves the display name to an interest id, then picks the session, then reads the fixing;
     * each failed step returns display text instead of null. Example: a known interest, no session
     * given and no last-updated session gives -1 and so "n/a". Any explicit negative session id
     * also gives "n/a".
     */
    private Object vmFixingValue(String interestName, Integer sessionId) {
        Integer interestId = store.resolveInterestId(interestName);
        if (interestId == null) return "unknown interest: " + interestName;

        int resolvedSessionId = sessionId != null ? sessionId : resolveDefaultSessionId();
        if (resolvedSessionId < 0) return "n/a";

        BigDecimal fixing = store.getVmFixing(resolvedSessionId, interestId);
        // Shown as the BigDecimal's toString text, without the tick rounding applied to CLOB mids.
        return fixing != null ? fixing.toString() : "n/a";
    }

    /**
     * -1 is the sentinel for no session, which vmFixingValue turns into "n/a".
     */
    private int resolveDefaultSessionId() {
        VmSession lastSession = store.getLastUpdatedSession();
        return lastSession != null ? lastSession.getSessionId() : -1;
    }

    @ExcelFunction(value = "gbx.clob.mid", isVolatile = true)
    public Rtd<Object> getClobMid(String interestName) {
        if (!ready()) return immediateRtd("ERROR: not ready");
        return store.subscribe(() -> {
            Integer interestId = store.resolveInterestId(interestName);
            if (interestId == null) return "unknown interest: " + interestName;
            BigDecimal mid = store.getClobPrice(interestId);
            // A known interest that has no CLOB price yet shows "n/a".
            if (mid == null) return "n/a";
            InterestRef ref = store.getInterestRef(interestId);
            // A missing interest reference passes a null line code, which leaves the mid
            // unrounded.
            return formatClobMid(mid, ref != null ? ref.getLineCode() : null);
        });
    }

    /**
     * Rounds mid to the nearest multiple of the line's tick, with halves going away from zero,
     * then prints it without trailing zeros. Example: a cash mid of 99.37 divided by 0.05 is
     * 1987.4, which rounds to 1987, and times 0.05 gives 99.35. A swap mid of 2.30 divided by
     * 0.125 is 18.4, giving 18 × 0.125 = 2.250, printed as "2.25".
     */
    static String formatClobMid(BigDecimal mid, String lineCode) {
        BigDecimal tick = clobMidTick(lineCode);
        BigDecimal formatted = mid;
        if (tick != null) {
            formatted = mid.divide(tick, 0, RoundingMode.HALF_UP).multiply(tick);
        }
        // toPlainString after stripTrailingZeros keeps whole numbers readable, so 100.00 prints as
        // "100" rather than "1E+2".
        return formatted.stripTrailingZeros().toPlainString();
    }

    /**
     * IGB lines use the cash tick and both swap line codes use the swap tick. The null result
     * means formatClobMid applies no rounding.
     */
    private static BigDecimal clobMidTick(String lineCode) {
        if (LINE_CODE_IGB.equals(lineCode)) {
            return CLOB_MID_TICK_CASH;
        }
        if (LINE_CODE_CDSWAP.equals(lineCode) || LINE_CODE_LCDSWAP.equals(lineCode)) {
            return CLOB_MID_TICK_SWAP;
        }
        return null;
    }

    @ExcelFunction(value = "gbx.vm.sessions", isVolatile = true)
    public Rtd<Object[][]> getActiveSessions() {
        // Placeholder rows keep six columns, so every outcome of the cell has the same width.
        if (!ready()) return immediateRtd(new Object[][]{{"Not ready", "", "", "", "", ""}});
        return store.subscribe(() -> {
            List<VmSession> sessions = store.getActiveSessions();
            if (sessions.isEmpty()) return new Object[][]{{"No active sessions", "", "", "", "", ""}};
            // Each row is then replaced by s.toArray(), so the real row width comes from
            // VmSession.toArray rather than the 6 allocated here.
            Object[][] out = new Object[sessions.size()][6];
            for (int i = 0; i < sessions.size(); i++) {
                VmSession s = sessions.get(i);
                out[i] = s.toArray();
            }
            return out;
        });
    }

    @ExcelFunction(value = "gbx.vm.session", isVolatile = true)
    public Rtd<Object[]> getSession() {
        if (!ready()) return immediateRtd(new Object[]{"Not ready", "", "", "", "", ""});
        return store.subscribe(() -> {
            VmSession session = store.getLastUpdatedSession();
            // Padded to six entries, the same as the not-ready value.
            if (session == null) return new Object[]{"No active sessions", "", "", "", "", ""};
            return session.toArray();
        });
    }

    @ExcelFunction(value = "gbx.vm.sessionId", isVolatile = true)
    public Rtd<Object> getSessionId() {
        if (!ready()) return immediateRtd("Not ready");
        return store.subscribe(() -> {
            VmSession session = store.getLastUpdatedSession();
            if (session == null) return "No active sessions";
            // Converted to text, so every outcome of this cell is a string.
            return String.valueOf(session.getSessionId());
        });
    }

    @ExcelFunction(value = "gbx.vm.secondsRemaining", isVolatile = true)
    public Rtd<Object> getSecondsRemaining() {
        if (!ready()) return immediateRtd("Not ready");
        return store.subscribe(() -> {
            VmSession session = store.getLastUpdatedSession();
            if (session == null) return "No active sessions";
            // secondsRemaining is computed by VmSession; this cell converts it to text on each
            // evaluation.
            return String.valueOf(session.secondsRemaining());
        });
    }

    @ExcelFunction(value = "gbx.vm.groupName", isVolatile = true)
    public Rtd<Object> getGroupNameFromSession() {
        if (!ready()) return immediateRtd("Not ready");
        return store.subscribe(() -> {
            VmSession session = store.getLastUpdatedSession();
            if (session == null) return "No active sessions";
            return session.getGroupName();
        });
    }

    @ExcelFunction(value = "gbx.dev.interestsWithIds", category = "ref", isHidden = true)
    public Rtd<Object[][]> getInterestsWithIds() {
        // There are two columns, the display name and the id as text; the placeholders keep that
        // two-column shape.
        if (!ready()) return immediateRtd(new Object[][]{{"not ready", "n/a"}});
        return store.subscribe(() -> {
            List<InterestRef> interests = store.getInterests();
            if (interests.isEmpty()) return new Object[][]{{"no interests found", "n/a"}};
            // Rows are sorted by each reference's sort order before mapping, so the output order
            // does not depend on the order of the store's list.
            return interests.stream()
                    .sorted(Comparator.comparingInt(InterestRef::getSortOrder))
                    .map(r -> new Object[]{r.getName(), String.valueOf(r.getId())})
                    .toArray(Object[][]::new);
        });
    }

    @ExcelFunction(value = "gbx.interests", category = "ref")
    public Rtd<String[]> getInterests() {
        if (!ready()) return immediateRtd(new String[]{"not ready"});
        return store.subscribe(() -> {
            List<InterestRef> interests = store.getInterests();
            if (interests.isEmpty()) return new String[]{"no interests found"};
            // Uses the same sort-order ordering as the two-column list above, but returns names
            // only.
            return interests.stream()
                    .sorted(Comparator.comparingInt(InterestRef::getSortOrder))
                    .map(InterestRef::getName)
                    .toArray(String[]::new);
        });
    }

    @ExcelFunction(value = "gbx.interestsByWorkspace", category = "ref",
            description = "Interest display names for a CM workspace (streamed via RTD)")
    @ExcelArguments(
            @ExcelArgument(value = "workspaceName", description = "CM workspace display name")
    )
    public Rtd<String[]> getInterestsByWorkspace(String workspaceName) {
        if (!ready()) return immediateRtd(new String[]{"not ready"});
        return store.subscribe(() -> {
            // A null list from the store is treated as empty. Unlike the two interest lists above,
            // these names keep the store's order and are not sorted again.
            List<InterestRef> interests = Optional.ofNullable(store.getInterestsForWorkspace(workspaceName))
                    .orElse(Collections.emptyList());
            if (interests.isEmpty()) return new String[]{"no interests found"};
            return interests.stream()
                    .map(InterestRef::getName)
                    .toArray(String[]::new);
        });
    }

    /**
     * Every recalculation of the cell runs this whole chain again. The order key (interest, side,
     * session) ties repeated calls to one OrderRtd in the store, so identical inputs return the
     * same RTD, while a changed limit or size sends a revision.
     */
    @ExcelFunction("gbx.vm.order")
    @ExcelArguments({
            @ExcelArgument(value = "interest", description = "CM interest display name"),
            @ExcelArgument(value = "session", description = "CM session ID"),
            @ExcelArgument(value = "direction", description = "Order side: \"BUY\" or \"SELL\"."),
            @ExcelArgument(value = "limit", description = "Max buy price or min sell price."),
            @ExcelArgument(value = "size", description = "Notional size in millions, e.g. 25 for 25M. Use 0 to cancel."),
            @ExcelArgument(value = "send", description = "TRUE submits (or re-submits). FALSE cancels if previously sent, otherwise holds.")
    })
    public Rtd<String> placeVmOrder(String interestName, int sessionId,
                                     String direction, double limit, double size, boolean send) {
        if (!ready()) return immediateRtd("ERROR: not connected");
        // Called with the socket's current generation before any order state is read, so the store
        // can reset state tied to an earlier manager generation.
        store.resetIfNewManagerGeneration(streamingSocket.getManagerGeneration());
        // Null when the direction text is neither buy nor sell. It is parsed before the send check
        // because the cancel path needs it too.
        Boolean isBuyParsed = parseDirectionAsBuy(direction);
        Integer interestId = store.resolveInterestId(interestName);
        if (!send) {
            // With a known interest and side, cancel any order previously sent for that key.
            if (interestId != null && isBuyParsed != null) {
                String orderKey = DataStore.orderKey(interestId, isBuyParsed, sessionId);
                // Clearing the fill latch here is the send=FALSE step that the stale-after-fill
                // check further down asks the user for.
                store.clearVmFillLatch(interestId, isBuyParsed);
                // An order counts as live if parameters were recorded for its key or an OrderRtd
                // is still pending for it.
                if (store.hasLastSentParams(orderKey) || store.getPendingOrder(orderKey) != null) {
                    return sendVmCancel(interestId, sessionId, isBuyParsed, limit, orderKey);
                }
                // There is nothing to cancel, so the key is only marked as not acknowledged.
                store.markOrderAcknowledgedFalse(interestId, orderKey);
            }
            else if (interestId != null) {
                // No side known; clear acknowledgment for the whole interest.
                store.markInterestAcknowledgedFalse(interestId);
            }
            // The holding cell shows READY, or an error while the session has no fixing for this
            // interest. An unknown interest also shows READY here.
            return store.subscribe(() -> {
                if (interestId != null && store.getVmFixing(sessionId, interestId) == null) {
                    return "ERROR: fixing price not set";
                }
                return "READY";
            });
        }
        // The guards run in this order, so when several problems exist the first one wins. For
        // example, an unknown interest is reported before a missing fixing or a bad direction.
        if (interestId == null) {
            OrderRtd rtd = new OrderRtd();
            rtd.onError("unknown interest: " + interestName);
            return rtd;
        }

        if (store.getVmFixing(sessionId, interestId) == null) {
            OrderRtd rtd = new OrderRtd();
            rtd.onError("fixing price not set");
            return rtd;
        }

        if (isBuyParsed == null) {
            OrderRtd rtd = new OrderRtd();
            rtd.onError("direction is not buy or sell");
            return rtd;
        }
        boolean isBuy = isBuyParsed;
        // The key includes the session id, so the same interest and side in another session is a
        // separate order.
        String orderKey = DataStore.orderKey(interestId, isBuy, sessionId);

        // A fill of this interest and side in another session makes further sends stale
        // until send=FALSE is pulsed.
        if (JinxBehaviorConfig.isBlockStaleOrders() && store.isVmOrderFilledInOtherSession(interestId, isBuy, sessionId)) {
            logger.info("placeVmOrder: " + orderKey + " is stale after a fill in a previous session - set send=FALSE then TRUE to re-place");
            OrderRtd rtd = new OrderRtd();
            // Shown as cancelled rather than as an error, and nothing is sent.
            rtd.onCancelled();
            return rtd;
        }

        // send=TRUE and size=0 means "cancel existing outstanding order".
        if (Double.compare(size, 0.0d) == 0) {
            return sendVmCancel(interestId, sessionId, isBuy, limit, orderKey);
        }
        if (size < 0.0d) {
            // A negative size cancels any live order for the key before reporting the error.
            return rejectInvalidVmSize(interestId, sessionId, isBuy, limit, size, orderKey);
        }

        // The limit check runs only when the session has this interest with a fix price; otherwise
        // the order goes on without being checked against the mid.
        VmInterest vmInterest = store.getVmInterest(sessionId, interestId);
        if (vmInterest != null && vmInterest.getFixPrice() != null) {
            boolean cash = vmInterest.isCash();
            double mid = vmInterest.getFixPrice().doubleValue();
            // A limit on the wrong side of the mid cancels a live order rather than leaving it
            // working. With no live order, the request is only rejected.
            if (isLimitWorseThanVmMid(limit, mid, isBuy, cash)) {
                if (store.hasLastSentParams(orderKey) || store.getPendingOrder(orderKey) != null) {
                    logger.info("VM limit no longer respected vs mid - cancelling orderKey=" + orderKey
                            + " limit=" + limit + " mid=" + vmInterest.getFixPrice());
                    return sendVmCancel(interestId, sessionId, isBuy, limit, orderKey);
                }
                OrderRtd rtd = new OrderRtd();
                rtd.onError("limit not respected vs VM mid " + vmInterest.getFixPrice());
                return rtd;
            }
        }

        // Dedupe: if a pending OrderRtd already exists with the same (limit, size), no-op.
        OrderRtd existingRtd = store.getPendingOrder(orderKey);
        // Matching parameters on a pending RTD return that same RTD, so recalculating the sheet
        // does not send the order again.
        if (existingRtd != null && store.hasSameLastSentParams(orderKey, limit, size)) {
            // Keep the FILLED latch so the cell still shows the terminal state.
            if (existingRtd.isFilled()) {
                logger.info("placeVmOrder: keeping FILLED latch for " + orderKey + " (same params; set send=FALSE or change size/limit to re-place)");
            }
            return existingRtd;
        }

        // Revisions require canReviseOrder; new placements are rate limited per interest id.
        boolean isRevise = store.hasLastSentParams(orderKey);
        // This is checked before readiness, so an interest that is not acknowledged is reported as
        // stale even while the store is still initialising.
        if (JinxBehaviorConfig.isBlockStaleOrders() && store.needsAcknowledgment(interestId)) {
            OrderRtd rtd = new OrderRtd();
            rtd.onError("stale order from previous session - set send=FALSE then retry");
            return rtd;
        }
        if (!store.isReadyForOrders()) {
            OrderRtd rtd = new OrderRtd();
            rtd.onError("still initializing DataStore - set send=FALSE then retry");
            return rtd;
        }
        if (!ready()) {
            OrderRtd rtd = new OrderRtd();
            rtd.onError("not connected");
            return rtd;
        }
        // A revision only needs canReviseOrder. Rate limiting applies to first placements, and
        // only when it is enabled in config.
        if (isRevise) {
            if (!store.canReviseOrder()) {
                OrderRtd rtd = new OrderRtd();
                rtd.onError("still initializing DataStore - set send=FALSE then retry");
                return rtd;
            }
        } else if (JinxBehaviorConfig.isAllowRateLimiting() && !store.canPlaceOrder(interestId)) {
            OrderRtd rtd = new OrderRtd();
            rtd.onError("rate limited for this interest id - wait before retrying");
            return rtd;
        }

        try {
            ObjectNode data = om.createObjectNode();
            data.put("interestId", interestId);
            data.put("sessionId", sessionId);
            data.put("isBuy", isBuy);
            // The limit is sent as a JSON number, while the size below is sent as a string.
            data.put("limit", limit);
            // Size is given in millions; sent as units.
            data.put("size", String.valueOf(Math.round(size * 1_000_000)));

            ObjectNode envelope = om.createObjectNode();
            envelope.put("type", "ORDER_REQUEST");
            envelope.set("data", data);

            // Replace any existing OrderRtd for this key; FILLED + matching params is deduped above.
            OrderRtd rtd = store.replaceOrCreatePendingOrder(orderKey);
            streamingSocket.sendJson(om.writeValueAsString(envelope));
            // Reached only after sendJson returns without throwing, so an unsent order is neither
            // deduped nor rate limited on the next call.
            store.recordLastSentParams(orderKey, limit, size);
            store.recordOrderPlaced(interestId);
            store.markFirstOrderPlaced();
            // Marked pending last, after all bookkeeping, so the cell shows pending only for an
            // order that sendJson accepted.
            rtd.markPending();
            return rtd;
        } catch (Exception e) {
            logger.severe("placeOrder failed: " + e.getMessage());
            OrderRtd rtd = new OrderRtd();
            rtd.onError(e.getMessage());
            return rtd;
        }
    }

    @ExcelFunction("gbx.clob.bid")
    @ExcelArguments({
            @ExcelArgument(value = "interest", description = "CM interest display name"),
            @ExcelArgument(value = "price", description = "BID price"),
            @ExcelArgument(value = "size", description = "Notional size in millions. Use 0 to cancel."),
            @ExcelArgument(value = "send", description = "TRUE submits (or re-submits). FALSE cancels if previously sent, otherwise holds.")
    })
    public Rtd<String> placeClobBid(String interestName, double price, double size, boolean send) {
        // Bid and offer share one implementation; the side is fixed by which function the cell
        // calls.
        return placeClobOrderInternal(interestName, true, price, size, send);
    }

    @ExcelFunction("gbx.clob.offer")
    @ExcelArguments({
            @ExcelArgument(value = "interest", description = "CM interest display name"),
            @ExcelArgument(value = "price", description = "OFFER price"),
            @ExcelArgument(value = "size", description = "Notional size in millions. Use 0 to cancel."),
            @ExcelArgument(value = "send", description = "TRUE submits (or re-submits). FALSE cancels if previously sent, otherwise holds.")
    })
    public Rtd<String> placeClobOffer(String interestName, double price, double size, boolean send) {
        return placeClobOrderInternal(interestName, false, price, size, send);
    }

    /**
     * CLOB counterpart of placeVmOrder: the same guard chain, but keyed by (interest, side, -1).
     * It has no fixing or mid check and enforces a bounded size range. Its staleness rule comes
     * from isOrderStale instead of a fill in another session.
     */
    private Rtd<String> placeClobOrderInternal(String interestName, boolean isBid, double price, double size, boolean send) {
        if (!ready()) return immediateRtd("ERROR: not connected");
        // CLOB orders carry no group; -1 is the sentinel.
        int groupId = -1;
        Integer interestId = store.resolveInterestId(interestName);
        logger.info("placeClobOrderInternal() interestName:  " + interestName);
        if (!send) {
            // send=FALSE: cancel a previously sent order, otherwise just record the intent.
            if (interestId != null) {
                String orderKey = DataStore.orderKey(interestId, isBid, groupId);
                // Records that send is now FALSE before deciding whether anything needs
                // cancelling.
                store.recordSendRequested(orderKey, false);
                if (store.hasLastSentParams(orderKey) || store.getPendingOrder(orderKey) != null) {
                    return sendClobCancel(interestId, isBid, price, orderKey);
                }
                store.markOrderAcknowledgedFalse(interestId, orderKey);
            }
            // Nothing to cancel: return a reset RTD.
            OrderRtd rtd = new OrderRtd();
            // No order is live for the key, so the cell gets a new RTD in its reset state.
            rtd.reset();
            return rtd;
        }
        // Unlike the VM path, the generation reset runs only when send is TRUE.
        store.resetIfNewManagerGeneration(streamingSocket.getManagerGeneration());

        if (interestId == null) {
            OrderRtd rtd = new OrderRtd();
            rtd.onError("unknown interest: " + interestName);
            return rtd;
        }
        String orderKey = DataStore.orderKey(interestId, isBid, groupId);

        // Recorded before the stale check, so a send=TRUE that is answered as stale is still
        // recorded as requested.
        store.recordSendRequested(orderKey, true);

        if (JinxBehaviorConfig.isBlockStaleOrders() && store.isOrderStale(orderKey)) {
            logger.info("placeClobOrder: " + orderKey + " is stale after cancel - set send=FALSE then TRUE to resubmit");
            OrderRtd rtd = new OrderRtd();
            rtd.onCancelled();
            return rtd;
        }

        // send=TRUE and size=0 means "cancel existing outstanding CLOB order".
        if (Double.compare(size, 0.0d) == 0) {
            return sendClobCancel(interestId, isBid, price, orderKey);
        }
        // Example: 0.05 and 1000.5 are rejected, while 0.1 and 1000 are accepted.
        if (isInvalidClobSize(size)) {
            return rejectInvalidClobSize(interestId, isBid, price, size, orderKey);
        }

        // CLOB: dedupe on (price, size).
        OrderRtd existingRtd = store.getPendingOrder(orderKey);
        // Same (price, size) on a pending RTD returns that RTD without sending again.
        if (existingRtd != null && store.hasSameLastSentParams(orderKey, price, size)) {
            if (existingRtd.isFilled()) {
                logger.info("placeClobOrder: keeping FILLED latch for " + orderKey + " (same params; set send=FALSE or change size/price to re-place)");
            }
            return existingRtd;
        }

        // Revisions require canReviseOrder; new placements are rate limited per interest id.
        boolean isRevise = store.hasLastSentParams(orderKey);
        if (JinxBehaviorConfig.isBlockStaleOrders() && store.needsAcknowledgment(interestId)) {
            OrderRtd rtd = new OrderRtd();
            rtd.onError("stale order from previous session - set send=FALSE then retry");
            return rtd;
        }
        if (!store.isReadyForOrders()) {
            OrderRtd rtd = new OrderRtd();
            rtd.onError("still initializing DataStore - set send=FALSE then retry");
            return rtd;
        }
        if (!ready()) {
            OrderRtd rtd = new OrderRtd();
            rtd.onError("not connected");
            return rtd;
        }
        if (isRevise) {
            if (!store.canReviseOrder()) {
                OrderRtd rtd = new OrderRtd();
                rtd.onError("still initializing DataStore - set send=FALSE then retry");
                return rtd;
            }
        } else if (JinxBehaviorConfig.isAllowRateLimiting() && !store.canPlaceOrder(interestId)) {
            OrderRtd rtd = new OrderRtd();
            rtd.onError("rate limited for this interest id - wait before retrying");
            return rtd;
        }

        try {
            ObjectNode data = om.createObjectNode();
            data.put("interestId", interestId);
            // groupId is -1 in every CLOB request, matching the key built above and the cancel
            // envelope.
            data.put("groupId", groupId);
            data.put("direction", isBid ? "BUY" : "SELL");
            // The same price is sent as both price and limit, and the side is sent as BUY or SELL
            // text rather than the isBuy flag used for VM orders.
            data.put("price", price);
            data.put("limit", price);
            // Size is given in millions; sent as units.
            data.put("size", String.valueOf(Math.round(size * 1_000_000)));

            ObjectNode envelope = om.createObjectNode();
            envelope.put("type", "ORDER_REQUEST");
            envelope.set("data", data);

            // Replace any existing OrderRtd for this key; FILLED + matching params is deduped above.
            OrderRtd rtd = store.replaceOrCreatePendingOrder(orderKey);
            streamingSocket.sendJson(om.writeValueAsString(envelope));
            // As with VM orders, the parameters and the rate-limit count are recorded only after
            // sendJson returns without throwing.
            store.recordLastSentParams(orderKey, price, size);
            store.recordOrderPlaced(interestId);
            store.markFirstOrderPlaced();
            rtd.markPending();
            return rtd;
        } catch (Exception e) {
            logger.severe("placeClobOrder failed: " + e.getMessage());
            OrderRtd rtd = new OrderRtd();
            rtd.onError(e.getMessage());
            return rtd;
        }
    }

    /**
     * Returns true when the limit is on the wrong side of the VM mid for the given side. For
     * non-cash lines that means a buy below the mid or a sell above it; for example, with a mid of
     * 100, a buy limit of 99.5 is worse. Cash lines also check the sign of the limit, as the
     * branches below show.
     */
    static boolean isLimitWorseThanVmMid(double limit, double mid, boolean isBuy, boolean cash) {
        if (!cash) {
            return isBuy ? Double.compare(limit, mid) < 0 : Double.compare(limit, mid) > 0;
        }
        if (mid == 0.0d) {
            // Mid at zero blocks any negative limit on cash lines.
            return Double.compare(limit, 0.0d) < 0;
        }
        // Negative mid: a buy must be negative and not above the mid, so a mid of -0.5 accepts
        // -0.6 and -0.5 but rejects -0.4 or 0.1. A sell must be non-negative and at most |mid|, so
        // 0.3 passes while 0.6 and -0.1 are rejected.
        if (mid < 0.0d) {
            return isBuy
                    ? !(limit < 0.0d) || Double.compare(limit, mid) > 0
                    : Double.compare(limit, 0.0d) < 0 || Double.compare(limit, Math.abs(mid)) > 0;
        }
        // Positive mid: a buy must be positive and at most the mid, so a mid of 0.5 accepts 0.4
        // and rejects 0.6 or 0. A sell must be zero or negative with a magnitude of at least the
        // mid, so -0.6 passes while -0.4, 0 and 0.1 are rejected.
        return isBuy
                ? !(limit > 0.0d) || Double.compare(limit, mid) > 0
                : Double.compare(limit, 0.0d) > 0 || Double.compare(Math.abs(limit), mid) < 0;
    }

    static boolean isInvalidClobSize(double size) {
        // Zero is valid and means cancel. Otherwise the size in millions must lie in [0.1, 1000],
        // with both ends included.
        return size < 0.0d || size > 1000.0d || (size > 0.0d && size < 0.1d);
    }

    private boolean hasExistingSentOrder(String orderKey) {
        // This is the same live-order test that the order paths run inline.
        return store.hasLastSentParams(orderKey) || store.getPendingOrder(orderKey) != null;
    }

    /**
     * An invalid size first cancels any live order for the key, then shows the error on that
     * cancel's RTD, so an out-of-range edit does not leave the old order working.
     */
    private Rtd<String> rejectInvalidClobSize(int interestId, boolean isBid, double price, double size, String orderKey) {
        String msg = "size " + size + "M outside allowed range [0.1M, 1000M] (or 0 to cancel)";
        if (hasExistingSentOrder(orderKey)) {
            logger.warning("placeClobOrder: invalid size=" + size + " for orderKey=" + orderKey
                    + " - cancelling existing CLOB order then rejecting: " + msg);
            return sendClobCancel(interestId, isBid, price, orderKey, msg);
        }
        logger.info("placeClobOrder: invalid size=" + size + " for orderKey=" + orderKey
                + " - rejecting (no existing order to cancel)");
        OrderRtd rtd = new OrderRtd();
        rtd.onError(msg);
        return rtd;
    }

    /**
     * VM sizes have no upper bound here; only negative sizes reach this method.
     */
    private Rtd<String> rejectInvalidVmSize(int interestId, int sessionId, boolean isBuy, double limit, double size, String orderKey) {
        String msg = "size must be non-negative";
        if (hasExistingSentOrder(orderKey)) {
            logger.warning("placeVmOrder: invalid size=" + size + " for orderKey=" + orderKey
                    + " - cancelling existing VM order then rejecting: " + msg);
            return sendVmCancel(interestId, sessionId, isBuy, limit, orderKey, msg);
        }
        logger.info("placeVmOrder: invalid size=" + size + " for orderKey=" + orderKey
                + " - rejecting (no existing order to cancel)");
        OrderRtd rtd = new OrderRtd();
        rtd.onError(msg);
        return rtd;
    }

    private Rtd<String> sendVmCancel(int interestId, int sessionId, boolean isBuy, double limit, String orderKey) {
        // A plain cancel, so the RTD ends as CANCELLED.
        return sendVmCancel(interestId, sessionId, isBuy, limit, orderKey, null);
    }

    /**
     * Sends an ORDER_REQUEST with size "0" for the key. After a successful send, the key is marked
     * as not acknowledged. The RTD then ends as ERROR when errorMessage is given, and as CANCELLED
     * otherwise.
     */
    private Rtd<String> sendVmCancel(int interestId, int sessionId, boolean isBuy, double limit, String orderKey,
                                     String errorMessage) {
        // Without a connection nothing is sent. The message says so explicitly when the cancel was
        // needed because of an invalid request.
        if (!ready()) {
            OrderRtd rtd = new OrderRtd();
            String msg = errorMessage != null
                    ? "not connected; could not cancel existing order: " + errorMessage : "not connected";
            logger.warning("sendVmCancel: " + msg + " orderKey=" + orderKey);
            rtd.onError(msg);
            return rtd;
        }
        try {
            ObjectNode data = om.createObjectNode();
            data.put("interestId", interestId);
            data.put("sessionId", sessionId);
            data.put("isBuy", isBuy);
            data.put("limit", limit);
            data.put("size", "0");

            ObjectNode envelope = om.createObjectNode();
            envelope.put("type", "ORDER_REQUEST");
            envelope.set("data", data);

            // The RTD is taken from the store before sending, so the cell shows the key's stored
            // OrderRtd for the cancel outcome.
            OrderRtd rtd = store.replaceOrCreatePendingOrder(orderKey);
            streamingSocket.sendJson(om.writeValueAsString(envelope));
            store.markOrderAcknowledgedFalse(interestId, orderKey);
            if (errorMessage != null) {
                // The cancel went out because the request was invalid; show the error instead of CANCELLED.
                logger.info("sendVmCancel: cancel sent for orderKey=" + orderKey + "; surfacing ERROR (not CANCELLED): " + errorMessage);
                rtd.onError(errorMessage);
            } else {
                logger.info("sendVmCancel: cancel sent for orderKey=" + orderKey);
                rtd.onCancelled();
            }
            return rtd;
        } catch (Exception e) {
            logger.severe("cancelVmOrder failed for orderKey=" + orderKey + ": " + e.getMessage());
            OrderRtd rtd = new OrderRtd();
            rtd.onError(e.getMessage());
            return rtd;
        }
    }

    private Rtd<String> sendClobCancel(int interestId, boolean isBid, double price, String orderKey) {
        // A plain CLOB cancel, so the RTD ends as CANCELLED.
        return sendClobCancel(interestId, isBid, price, orderKey, null);
    }

    /**
     * Mirrors sendVmCancel for CLOB keys, using groupId -1, the direction as text, and the price
     * copied into limit.
     */
    private Rtd<String> sendClobCancel(int interestId, boolean isBid, double price, String orderKey,
                                       String errorMessage) {
        if (!ready()) {
            OrderRtd rtd = new OrderRtd();
            String msg = errorMessage != null
                    ? "not connected; could not cancel existing order: " + errorMessage : "not connected";
            logger.warning("sendClobCancel: " + msg + " orderKey=" + orderKey);
            rtd.onError(msg);
            return rtd;
        }
        try {
            ObjectNode data = om.createObjectNode();
            data.put("interestId", interestId);
            data.put("groupId", -1);
            data.put("direction", isBid ? "BUY" : "SELL");
            data.put("price", price);
            data.put("limit", price);
            data.put("size", "0");

            ObjectNode envelope = om.createObjectNode();
            envelope.put("type", "ORDER_REQUEST");
            envelope.set("data", data);

            OrderRtd rtd = store.replaceOrCreatePendingOrder(orderKey);
            streamingSocket.sendJson(om.writeValueAsString(envelope));
            store.markOrderAcknowledgedFalse(interestId, orderKey);
            if (errorMessage != null) {
                logger.info("sendClobCancel: cancel sent for orderKey=" + orderKey
                        + "; surfacing ERROR (not CANCELLED): " + errorMessage);
                rtd.onError(errorMessage);
            } else {
                logger.info("sendClobCancel: cancel sent for orderKey=" + orderKey);
                rtd.onCancelled();
            }
            return rtd;
        } catch (Exception e) {
            logger.severe("cancelClobOrder failed for orderKey=" + orderKey + ": " + e.getMessage());
            OrderRtd rtd = new OrderRtd();
            rtd.onError(e.getMessage());
            return rtd;
        }
    }

    private boolean ready() {
        // Both fields are final, so the result is fixed for the life of the instance; a log line
        // is written on every false result.
        boolean ready = streamingSocket != null && store != null;
        if (!ready) logger.info("ready() returning false");
        return ready;
    }

    /**
     * Used for results known before subscribing. The value is pushed once when the RTD connects
     * and the RTD then detaches, so the cell receives no later updates.
     */
    private static <T> Rtd<T> immediateRtd(T value) {
        return new Rtd<T>() {
            @Override
            public void onConnected() {
                notify(value);
                detach();
            }
        };
    }

    /**
     * Matches case-insensitively but does not trim, so "Buy" means buy while " buy" or null gives
     * null, which callers treat as an invalid side.
     */
    private static Boolean parseDirectionAsBuy(String direction) {
        if (direction == null) return null;
        if (direction.equalsIgnoreCase("buy")) return true;
        if (direction.equalsIgnoreCase("sell")) return false;
        return null;
    }
}
