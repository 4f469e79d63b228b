package com.caldadex.gbx.excel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Central in-memory store for GBX market data, reference data and order state.
 * Market and reference data are guarded by synchronizing on this instance; order state
 * lives in concurrent collections.
 */
public class DataStore {
    private static final Logger logger = Logger.getLogger(DataStore.class.getName());

    // VM trading sessions: sessionId -> VmSession
    private final Map<Integer, VmSession> sessions = new HashMap<>();

    // VM prices: sessionId -> (interestId -> VmInterest)
    private final Map<Integer, Map<Integer, VmInterest>> prices = new HashMap<>();

    // VM prices that arrived before their trading session did — keyed by sessionId then interestId.
    // Promoted into {@link #prices} when the owning session arrives.
    private final Map<Integer, Map<Integer, VmInterest>> pendingPrices = new HashMap<>();

    // Static catalog keyed by groupId and interestId packed into one long (see catalogKey)
    private final Map<Long, GroupInterest> catalogByKey = new HashMap<>();

    // HashMap: interestId -> InterestRef
    private final Map<Integer, InterestRef> interestRefs = new HashMap<>();

    // HashMap: workspaceId -> interestIds in workspace display order
    private final Map<Integer, List<Integer>> interestsByWorkspace = new HashMap<>();

    // workspaceName -> workspaceId
    private final Map<String, Integer> workspaceNameToId = new HashMap<>();

    // interestName -> interestId
    private final Map<String, Integer> nameToId = new HashMap<>();

    // interestId -> broker fixing price
    private final Map<Integer, BigDecimal> clobPriceByInterest = new HashMap<>();

    // Active subscriptions. Holding strong refs here keeps them from being garbage collected;
    // they are never removed.
    private final List<VmSubscription<?>> subscriptions = new ArrayList<>();

    // Single-thread scheduler driving the once-per-second refresh tick. Daemon thread
    // so it doesn't keep the JVM alive.
    private final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "gbx-datastore-timer");
                // A daemon thread, so the JVM can exit without shutdown().
                t.setDaemon(true);
                return t;
            });

    /**
     * -1 means no session has been updated yet.
     */
    private volatile int lastUpdatedSessionId = -1;
    private volatile Runnable allInterestsLoadedCallback = null;

    /** Synthetic sessionId used for CLOB-sourced entries. */
    public static final int CLOB_SESSION_ID = -1;

    // --- Order state ---
    private static final long MIN_START_GAP_MS = 10_000;

    private final long startTime = System.currentTimeMillis();
    private final long minOrderGapMs = JinxGbxConfig.minOrderGapMs();
    private final long minGlobalGapMs = JinxGbxConfig.minGlobalGapMs();
    private final Map<Integer, Long> lastOrderTimeByInterest = new ConcurrentHashMap<>();
    /**
     * Zero lets the first order pass the global gap.
     */
    private volatile long lastOrderTime = 0;

    private final Map<String, OrderRtd> pendingOrders = new ConcurrentHashMap<>();

    // orderKey -> [lastPrice, lastSize] of the most recent send. Used to suppress duplicate
    // sends whose params haven't changed. Removed by clearOrder (including after a cancel).
    private final Map<String, double[]> lastSentParams = new ConcurrentHashMap<>();

    private final Set<String> ordersSendRequested = ConcurrentHashMap.newKeySet();
    // Orders cancelled while a send=TRUE was outstanding for them. They stay stale until
    // send=FALSE is recorded for the key (see recordSendRequested).
    private final Set<String> staleOrders = ConcurrentHashMap.newKeySet();

    // VM orders that have filled, keyed by interestId|side (e.g. "42|BUY") and storing the
    // sessionId in which they filled. Used to tell a fill in another session apart from the
    // current one. Cleared per key by clearVmFillLatch.
    private final Map<String, Integer> vmFilledSessions = new ConcurrentHashMap<>();

    // Gate to prevent orders from being placed before initial sync completes.
    private volatile boolean readyForOrders = false;

    // Start-up protection: until the first order is placed, each interest needs an
    // acknowledgment before orders for it go through.
    private volatile boolean freshStart = true;
    private final Set<Integer> interestsAcknowledgedThisSession = ConcurrentHashMap.newKeySet();

    private volatile int managerGeneration = -1;

    // Cached formatted gateway clock; empty until the first update arrives.
    private volatile String guiClock = "";

    // Cached GUI login flag; "NO" until the first update arrives.
    private volatile String guiLoggedIn = "NO";

    public DataStore() {
        logger.info("order throttle gaps: per-interest=" + minOrderGapMs + " ms, global=" + minGlobalGapMs + " ms");
        // Refresh all subscriptions once per second, starting after one second.
        timer.scheduleAtFixedRate(this::scheduleRefreshAll, 1, 1, TimeUnit.SECONDS);
    }

    // ── Subscription lifecycle ───────────────────────────────────────────────

    /**
     * Allocate a {@link VmSubscription} over {@code valueSupplier} and register it so it is
     * refreshed on every tick. The subscription stays registered for the lifetime of the store.
     */
    public <T> VmSubscription<T> subscribe(Supplier<T> valueSupplier) {
        VmSubscription<T> sub = new VmSubscription<>(valueSupplier);
        // Guarded by the list's own lock, not this, so subscribing doesn't contend with data
        // updates.
        synchronized (subscriptions) { subscriptions.add(sub); }
        return sub;
    }

    /** Store the latest formatted gateway clock and schedule a refresh. */
    public void updateGuiClock(String formatted) {
        // Null is stored as "" so readers never see null.
        guiClock = formatted != null ? formatted : "";
        scheduleRefreshAll();
    }

    /** Latest formatted gateway clock; empty string until the first update. */
    public String getGuiClock() { return guiClock; }

    /** Store the GUI login flag and schedule a refresh. */
    public void updateGuiLoggedIn(String value) {
        // Null falls back to the "NO" default.
        guiLoggedIn = value != null ? value : "NO";
        scheduleRefreshAll();
    }

    /** GUI login flag; defaults to "NO". */
    public String getGuiLoggedIn() { return guiLoggedIn; }

    private void scheduleRefreshAll() {
        ExcelRtdNotifier.scheduleRefresh(this::refreshAll);
    }

    private void refreshAll() {
        List<VmSubscription<?>> snap;
        synchronized (subscriptions) {
            // Refreshing a copy lets subscribe run during a refresh without a
            // ConcurrentModificationException.
            snap = new ArrayList<>(subscriptions);
        }
        for (VmSubscription<?> s : snap) {
            // One failing subscription is logged and does not stop the rest from refreshing.
            try {
                s.refresh();
            } catch (Exception e) {
                logger.warning("subscription refresh failed: " + e.getMessage());
            }
        }
    }

    // ── Session management ──────────────────────────────────────────────────

    /**
     * Store/update a trading session and apply any prices queued for it.
     */
    public void putSession(VmSession session) {
        synchronized (this) {
            int sid = session.getSessionId();

            // A prices map is created only for a new session, so re-sending a known session keeps
            // its fixings. Every key in sessions has a map in prices.
            if (!sessions.containsKey(sid)) {
                prices.put(sid, new HashMap<>());
            }
            sessions.put(sid, session);
            lastUpdatedSessionId = sid;

            // Promote any pending prices for this session that arrived before its trading session did
            Map<Integer, VmInterest> pending = pendingPrices.remove(sid);
            if (pending != null && !pending.isEmpty()) {
                // Pending entries exist only for sessions that were not registered, so the map
                // they join here is empty.
                prices.get(sid).putAll(pending);
                logger.info("applied " + pending.size() + " pending VM fixing(s) for session " + sid);
            }
        }
        // The first session to arrive opens orders, still subject to the start-up dwell in
        // isReadyForOrders.
        readyForOrders = true;
        scheduleRefreshAll();
    }

    public void removeSession(int sessionId) {
        synchronized (this) {
            sessions.remove(sessionId);
            prices.remove(sessionId);
            pendingPrices.remove(sessionId);
            if (lastUpdatedSessionId == sessionId) {
                // Falls back to whichever remaining session the HashMap iterates first, or -1 when
                // none remain.
                lastUpdatedSessionId = sessions.isEmpty() ? -1
                        : sessions.keySet().iterator().next();
            }
        }
        scheduleRefreshAll();
    }

    /**
     * @return true if a session with this ID is currently registered and running,
     *         false if unknown or stopped.
     */
    public boolean isSessionActive(int sessionId) {
        synchronized (this) {
            VmSession s = sessions.get(sessionId);
            return s != null && s.isRunning();
        }
    }

    // ── Price management ────────────────────────────────────────────────────

    /**
     * Store a VM fixing. If the owning session isn't registered yet, queue it in {@link #pendingPrices}
     * until the session arrives.
     */
    public void putPrice(VmInterest price) {
        synchronized (this) {
            int sid = price.getSessionId();
            // Queued fixings change neither lastUpdatedSessionId nor trigger a refresh until their
            // session arrives.
            if (!sessions.containsKey(sid)) {
                pendingPrices.computeIfAbsent(sid, k -> new HashMap<>())
                             .put(price.getInterestId(), price);
                logger.fine("queued pending VM fixing interest=" + price.getInterestId()
                            + " session=" + sid + " (session not registered yet)");
                return;
            }
            // Non-null because putSession creates the map whenever a session is added.
            prices.get(sid).put(price.getInterestId(), price);
            lastUpdatedSessionId = sid;
        }
        scheduleRefreshAll();
    }

    // ── Query methods ───────────────────────────────────────────────────────

    public VmSession getSession(int sessionId) {
        synchronized (this) {
            return sessions.get(sessionId);
        }
    }

    public VmSession getLastUpdatedSession() {
        synchronized (this) {
            return sessions.get(lastUpdatedSessionId);
        }
    }

    public List<VmSession> getActiveSessions() {
        synchronized (this) {
            return new ArrayList<>(sessions.values());
        }
    }

    public List<InterestRef> getInterests() {
        synchronized (this) {
            return new ArrayList<>(interestRefs.values());
        }
    }

    public List<InterestRef> getInterestsForWorkspace(int workspaceId) {
        synchronized (this) {
            // Ids with no InterestRef are dropped. The result is ordered by sortOrder, not by list
            // order; the sort is stable, so ties keep list order.
            return Optional.ofNullable(interestsByWorkspace.get(workspaceId))
                    .filter(ids -> !ids.isEmpty())
                    .map(ids -> ids.stream()
                            .map(id -> Optional.ofNullable(id)
                                    .map(interestRefs::get))
                            .filter(Optional::isPresent)
                            .map(Optional::get)
                            .sorted(Comparator.comparingInt(InterestRef::getSortOrder))
                            .collect(Collectors.toList()))
                    .orElseGet(Collections::emptyList);
        }
    }

    public List<InterestRef> getInterestsForWorkspace(String workspaceName) {
        // Names are trimmed the same way putWorkspaceInterests stores them. Null or blank gives an
        // empty list.
        return Optional.ofNullable(workspaceName)
                .map(String::trim)
                .filter(name -> !name.isEmpty())
                .map(name -> {
                    synchronized (this) {
                        return workspaceNameToId.get(name);
                    }
                })
                .map(this::getInterestsForWorkspace)
                .orElseGet(Collections::emptyList);
    }

    public List<VmInterest> getPricesForSession(int sessionId) {
        synchronized (this) {
            Map<Integer, VmInterest> m = prices.get(sessionId);
            return m == null ? Collections.emptyList() : new ArrayList<>(m.values());
        }
    }

    public VmInterest getPriceForInterest(int interestId) {
        synchronized (this) {
            // If several sessions hold a fixing for the interest, the one returned depends on
            // HashMap iteration order.
            for (Map<Integer, VmInterest> sessionPrices : prices.values()) {
                VmInterest p = sessionPrices.get(interestId);
                if (p != null) return p;
            }
            return null;
        }
    }

    public List<VmInterest> getAllPrices() {
        synchronized (this) {
            List<VmInterest> all = new ArrayList<>();
            for (Map<Integer, VmInterest> sessionPrices : prices.values()) {
                all.addAll(sessionPrices.values());
            }
            return all;
        }
    }

    // ── Group Interest management ───────────────────────────────────────────

    /**
     * Store a group-interest catalog entry, keyed by groupId and interestId.
     */
    public void putGroupInterest(int groupId, String groupName, String lineCode, boolean isFix,
                                  int interestId, String interestName) {
        synchronized (this) {
            GroupInterest gi = new GroupInterest(groupId, groupName, lineCode, isFix, interestId, interestName);
            catalogByKey.put(catalogKey(groupId, interestId), gi);
        }
    }

    // ── Interest management ─────────────────────────────────────────────────

    /**
     * Store an interest reference.
     */
    public void putInterest(String lineCode, int interestId, String interestName,
                             int sortOrder) {
        synchronized (this) {
            InterestRef ir = new InterestRef(interestId, interestName, lineCode, sortOrder);
            interestRefs.put(interestId, ir);
            // Update name-to-ID mapping; warn on collision
            Integer previous = nameToId.get(interestName);
            // Unboxes previous, so the comparison is by value.
            if (previous != null && previous != interestId) {
                logger.warning("interest name collision: \"" + interestName
                        + "\" was mapped to id=" + previous + ", now replaced by id=" + interestId);
            }
            nameToId.put(interestName, interestId);
        }
        scheduleRefreshAll();
    }

    /**
     * Store the membership list for a named workspace and keep a name->id mapping
     * for lookup by workspace name.
     *
     * @param workspaceId the workspace id.
     * @param workspaceName the workspace name; blank names are not indexed.
     * @param interestIds ordered interest IDs for this workspace.
     */
    public void putWorkspaceInterests(int workspaceId, String workspaceName, List<Integer> interestIds) {
        synchronized (this) {
            // A null list is stored as an empty membership list.
            List<Integer> safeIds = Optional.ofNullable(interestIds).orElseGet(Collections::emptyList);
            // Stored as a private ArrayList because removeInterest edits these lists in place with
            // removeIf.
            interestsByWorkspace.put(workspaceId, new ArrayList<>(safeIds));

            Optional<String> name = Optional.ofNullable(workspaceName)
                    .map(String::trim)
                    .filter(s -> !s.isEmpty());
            if (name.isPresent()) {
                Optional<Integer> previous = Optional.ofNullable(workspaceNameToId.get(name.get()));
                if (previous.isPresent() && previous.get() != workspaceId) {
                    logger.warning("workspace name collision: \"" + name.get()
                            + "\" was mapped to id=" + previous.get() + ", now replaced by id=" + workspaceId);
                }
                workspaceNameToId.put(name.get(), workspaceId);
            }
            logger.info("putWorkspaceInterests workspaceId=" + workspaceId
                    + " workspaceName=" + workspaceName
                    + " interestCount=" + safeIds.size());
        }
        scheduleRefreshAll();
    }

    /**
     * Remove an interest and scrub it from every per-workspace membership list.
     */
    public void removeInterest(int interestId) {
        synchronized (this) {
            // The name mapping is removed only if it still points at this id, so a newer interest
            // that took the name keeps it.
            Optional<InterestRef> interestRef = Optional.ofNullable(interestRefs.remove(interestId));
            if (interestRef.isPresent()) {
                Optional<Integer> mappedId = Optional.ofNullable(nameToId.get(interestRef.get().getName()));
                if (mappedId.isPresent() && mappedId.get() == interestId) {
                    nameToId.remove(interestRef.get().getName());
                }
            }
            int scrubbed = 0;
            for (List<Integer> ids : interestsByWorkspace.values()) {
                int before = ids.size();
                // The null check comes first because comparing with the int unboxes id.
                ids.removeIf(id -> id != null && id == interestId);
                if (ids.size() != before) {
                    scrubbed++;
                }
            }
            if (scrubbed > 0) {
                logger.fine("removeInterest interestId=" + interestId
                        + " scrubbed from " + scrubbed + " workspace membership list(s)");
            }
        }
        scheduleRefreshAll();
    }

    /**
     * Clear all workspace membership state together with the workspace name index.
     * Does not mutate interest definitions in {@link #interestRefs}.
     */
    public void clearWorkspaceInterests() {
        synchronized (this) {
            // Counted before clearing, for the log.
            int cleared = interestsByWorkspace.size();
            interestsByWorkspace.clear();
            workspaceNameToId.clear();
            logger.info("clearWorkspaceInterests clearedWorkspaces=" + cleared);
        }
        scheduleRefreshAll();
    }

    /**
     * Resolve an interest name to an interest ID.
     *
     * @return the interest ID, or null if not found.
     */
    public Integer resolveInterestId(String interestName) {
        synchronized (this) {
            return nameToId.get(interestName);
        }
    }

    /**
     * Get the full interest reference by ID.
     *
     * @return the InterestRef, or null if not found.
     */
    public InterestRef getInterestRef(int interestId) {
        synchronized (this) {
            return interestRefs.get(interestId);
        }
    }

    // ── Group Interest queries ──────────────────────────────────────────────

    private static long catalogKey(int groupId, int interestId) {
        // Packs groupId into the high 32 bits and interestId into the low 32. The mask stops a
        // negative interestId from sign-extending over the group bits. Example: groupId=3,
        // interestId=7 gives (3 << 32) | 7 = 12884901895.
        return (((long) groupId) << 32) | (interestId & 0xFFFFFFFFL);
    }

    /** Returns the exact (group, interest) entry, or null if absent. */
    public GroupInterest getGroupInterest(int groupId, int interestId) {
        synchronized (this) {
            return catalogByKey.get(catalogKey(groupId, interestId));
        }
    }

    /** Find the entry whose handle equals {@code handle}, or null. */
    public GroupInterest getGroupInterestByHandle(String handle) {
        synchronized (this) {
            for (GroupInterest gi : catalogByKey.values()) {
                if (gi.toHandle().equals(handle)) return gi;
            }
            return null;
        }
    }

    /** Distinct groups (by group id), ordered by name. */
    public List<Group> getDistinctGroups() {
        synchronized (this) {
            Map<Integer, Group> byId = new LinkedHashMap<>();
            for (GroupInterest gi : catalogByKey.values()) {
                // The first entry seen per group supplies its name, line code and fixing flag.
                // Iteration order is HashMap order.
                byId.putIfAbsent(gi.groupId,
                        new Group(gi.groupId, gi.groupName, gi.lineCode, gi.isFixing));
            }
            List<Group> out = new ArrayList<>(byId.values());
            // groupName must be non-null for this sort.
            out.sort((a, b) -> a.groupName.compareTo(b.groupName));
            return out;
        }
    }

    /** Interests belonging to a group, ordered by name. */
    public List<GroupInterest> getInterestsForGroup(int groupId) {
        synchronized (this) {
            List<GroupInterest> out = new ArrayList<>();
            for (GroupInterest gi : catalogByKey.values()) {
                if (gi.groupId == groupId) out.add(gi);
            }
            out.sort((a, b) -> a.interestName.compareTo(b.interestName));
            return out;
        }
    }

    /** True if the catalog holds at least one entry. */
    public boolean hasCatalog() {
        synchronized (this) {
            return !catalogByKey.isEmpty();
        }
    }

    /** All group-interest entries, ordered by group then interest name. */
    public List<GroupInterest> getAllGroupInterests() {
        synchronized (this) {
            List<GroupInterest> out = new ArrayList<>(catalogByKey.values());
            out.sort((a, b) -> {
                int c = a.groupName.compareTo(b.groupName);
                return c != 0 ? c : a.interestName.compareTo(b.interestName);
            });
            return out;
        }
    }

    // ── CLOB (broker fixing) price management ──────────────────────────────

    /**
     * Cache the broker fixing price for an interest. Passing {@code null} clears
     * any previously-cached price for the interest.
     *
     * @param interestId the interest id
     * @param brokerFixing the broker fixing price, or null to clear
     */
    public void updateClobPrice(int interestId, BigDecimal brokerFixing) {
        synchronized (this) {
            // A null price removes the cached entry instead of storing null.
            if (brokerFixing != null) {
                clobPriceByInterest.put(interestId, brokerFixing);
            } else {
                clobPriceByInterest.remove(interestId);
            }
        }
        scheduleRefreshAll();
    }

    /** Get the currently-cached broker price for an interest, or null. */
    public BigDecimal getClobPrice(int interestId) {
        synchronized (this) {
            return clobPriceByInterest.get(interestId);
        }
    }

    /**
     * Get the cached VM fixing for {@code (sessionId, interestId)}, or null.
     * Does not consider the broker price.
     */
    public VmInterest getVmInterest(int sessionId, int interestId) {
        synchronized (this) {
            // A missing session acts as an empty map, so the result is null rather than an
            // exception.
            return prices.getOrDefault(sessionId, new HashMap<>()).get(interestId);
        }
    }

    /**
     * Get the VM fix price for {@code (sessionId, interestId)}, or {@code null} if no VM fix
     * exists for this session/interest.
     */
    public BigDecimal getVmFixing(int sessionId, int interestId) {
        synchronized (this) {
            // Re-enters the monitor already held; Java monitors are reentrant.
            return Optional.ofNullable(getVmInterest(sessionId, interestId))
                    .map(VmInterest::getFixPrice)
                    .orElse(null);
        }
    }

    // ── Snapshot Callback ───────────────────────────────────────────────────

    /**
     * Register a callback that fires once from {@link #onAllInterestsComplete}.
     */
    public void onAllInterestsLoaded(Runnable callback) {
        synchronized (this) {
            // A later registration replaces an earlier one. Only one callback is held.
            this.allInterestsLoadedCallback = callback;
        }
    }

    /**
     * Clear the group-interest catalog and drop any registered load callback. Does not clear
     * trading sessions or VM fixings.
     */
    public void clearCatalog() {
        synchronized (this) {
            catalogByKey.clear();
            allInterestsLoadedCallback = null;
        }
    }

    /**
     * Clear live state: sessions, fixings, broker prices, workspace membership and GUI status.
     * Does not touch the group catalog, interest definitions or order tracking.
     */
    public void clearLiveState() {
        synchronized (this) {
            int workspaceCount = interestsByWorkspace.size();
            sessions.clear();
            prices.clear();
            pendingPrices.clear();
            clobPriceByInterest.clear();
            interestsByWorkspace.clear();
            workspaceNameToId.clear();
            lastUpdatedSessionId = -1;
            // Orders reopen through putSession or onAllInterestsComplete.
            readyForOrders = false;
            allInterestsLoadedCallback = null;
            guiClock = "";
            guiLoggedIn = "NO";
            logger.info("clearLiveState (cleared " + workspaceCount
                    + " workspace membership map(s))");
        }
        scheduleRefreshAll();
    }

    /**
     * Signal that the interest load has completed. Fires (once) the callback registered via
     * {@link #onAllInterestsLoaded} and opens the store for orders.
     */
    public void onAllInterestsComplete() {
        Runnable cb;
        synchronized (this) {
            // The callback is taken and nulled under the lock, so it runs at most once even with
            // concurrent callers. It runs outside the lock, so it can call back into the store.
            cb = allInterestsLoadedCallback;
            allInterestsLoadedCallback = null;
        }
        if (cb != null) {
            try { cb.run(); } catch (Exception e) {
                logger.warning("allInterestsLoaded callback failed: " + e.getMessage());
            }
        }
        // Orders open even when no callback was registered.
        readyForOrders = true;
        scheduleRefreshAll();
    }

    // ── Order RTD state ────────────────────────────────────────────────────

    /**
     * Returns true until {@link #markFirstOrderPlaced} has been called.
     */
    public boolean isFreshStart() {
        return freshStart;
    }

    /**
     * Returns true while this is a fresh start and the interest has not yet been acknowledged
     * via {@link #markOrderAcknowledgedFalse} or {@link #markInterestAcknowledgedFalse}.
     */
    public boolean needsAcknowledgment(int interestId) {
        // Once freshStart is false, no interest needs acknowledgment, whatever the set holds.
        return freshStart && !interestsAcknowledgedThisSession.contains(interestId);
    }

    /**
     * Records the acknowledgment for {@code interestId} and clears the tracking of the given order.
     */
    public void markOrderAcknowledgedFalse(int interestId, String orderKey) {
        interestsAcknowledgedThisSession.add(interestId);
        clearOrder(orderKey);
    }

    /**
     * Records the acknowledgment for {@code interestId} and clears all order tracking for it.
     */
    public void markInterestAcknowledgedFalse(int interestId) {
        interestsAcknowledgedThisSession.add(interestId);
        clearOrdersForInterest(interestId);
    }

    /**
     * Records the manager generation if it differs from the stored one.
     */
    public void resetIfNewManagerGeneration(int generation) {
        if (generation == managerGeneration) {
            return;
        }
        managerGeneration = generation;
    }

    /**
     * Marks the gateway as no longer in fresh-start state.
     */
    public void markFirstOrderPlaced() {
        freshStart = false;
    }

    /** Returns true once order state is open for new orders and the startup dwell time has passed. */
    public boolean isReadyForOrders() {
        // Orders stay closed for MIN_START_GAP_MS (10 s) after construction, even once
        // readyForOrders is set.
        return readyForOrders && (System.currentTimeMillis() - startTime >= MIN_START_GAP_MS);
    }

    /** @return the timestamp (ms since epoch) when this DataStore was created */
    public long getStartTime() {
        return startTime;
    }

    /** Composite key for pendingOrders and lastSentParams maps. */
    public static String orderKey(int interestId, boolean isBid, int sessionId) {
        // Example: orderKey(42, true, 7) is "42|BUY|7", and the CLOB session gives "42|SELL|-1".
        // matchingOrderKeys, vmFillKey and sessionIdOf all parse this layout.
        return interestId + "|" + (isBid ? "BUY" : "SELL") + "|" + sessionId;
    }

    /**
     * Check whether a new order can be placed for this interest.
     * Returns false if not ready for orders or per-interest/global gaps haven't elapsed.
     */
    public boolean canPlaceOrder(int interestId) {
        if (!isReadyForOrders()) return false;
        long now = System.currentTimeMillis();

        Long interestLast = lastOrderTimeByInterest.get(interestId);
        // An interest with no recorded order passes this check.
        if (interestLast != null && now - interestLast < minOrderGapMs) return false;

        // lastOrderTime starts at 0, so the first order always clears the global gap.
        return now - lastOrderTime >= minGlobalGapMs;
    }

    /**
     * Check whether a revise should be allowed. Only requires readiness for orders;
     * no throttle gaps apply.
     */
    public boolean canReviseOrder() {
        return isReadyForOrders();
    }

    /**
     * Record that an order was placed for this interest (updates both per-interest and global).
     */
    public void recordOrderPlaced(int interestId) {
        long now = System.currentTimeMillis();
        // Both gaps are measured from the same timestamp.
        lastOrderTimeByInterest.put(interestId, now);
        lastOrderTime = now;
    }

    /**
     * Gets the pending order RTD for a given order key, or null if not tracked.
     */
    public OrderRtd getPendingOrder(String orderKey) {
        return pendingOrders.get(orderKey);
    }

    /**
     * Gets or creates a pending order RTD for the given order key.
     */
    public OrderRtd getOrCreatePendingOrder(String orderKey) {
        // computeIfAbsent gives concurrent callers for the same key one shared OrderRtd.
        return pendingOrders.computeIfAbsent(orderKey, k -> new OrderRtd());
    }

    /**
     * Returns the existing slot for this key if it is still pending; otherwise replaces it
     * with a fresh {@link OrderRtd}.
     */
    public OrderRtd replaceOrCreatePendingOrder(String orderKey) {
        // A slot whose isPending() is true is reused. Any other slot is replaced, so its final
        // state is discarded.
        OrderRtd existing = pendingOrders.get(orderKey);
        if (existing != null && existing.isPending()) {
            return existing;
        }
        OrderRtd fresh = new OrderRtd();
        pendingOrders.put(orderKey, fresh);
        return fresh;
    }

    /**
     * Check whether the same (price, volume) was last sent for this order key. Returns false if
     * nothing is recorded for the key or if either param has changed since the last send.
     */
    public boolean hasSameLastSentParams(String orderKey, double price, double volume) {
        double[] last = lastSentParams.get(orderKey);
        if (last == null) return false;
        // Double.compare treats NaN as equal to NaN and tells 0.0 apart from -0.0, unlike ==.
        return Double.compare(last[0], price) == 0 && Double.compare(last[1], volume) == 0;
    }

    /** @return true if last-sent params are currently recorded for this order key */
    public boolean hasLastSentParams(String orderKey) {
        return lastSentParams.containsKey(orderKey);
    }

    /** Record the (price, volume) just submitted for this order key. */
    public void recordLastSentParams(String orderKey, double price, double volume) {
        // A new array per call, so a stored snapshot is never shared with an earlier one.
        lastSentParams.put(orderKey, new double[]{price, volume});
    }

    /**
     * Mark an order as submitted.
     */
    public void confirmOrder(int interestId) {
        confirmOrder(interestId, null, null);
    }

    /**
     * Mark an order as submitted using the fields carried by the broker message.
     */
    public void confirmOrder(int interestId, Boolean isBid, Integer sessionId) {
        List<String> keys = matchingOrderKeys(interestId, isBid, sessionId, false);
        logger.info("confirmOrder interestId=" + interestId
                + " isBid=" + isBid
                + " sessionId=" + sessionId
                + " keys=" + keys);
        if (keys.isEmpty()) {
            logger.warning("confirmOrder: no matching pending order for interestId=" + interestId
                    + " isBid=" + isBid + " sessionId=" + sessionId);
        }
        for (String key : keys) {
            OrderRtd rtd = pendingOrders.get(key);
            if (rtd != null) {
                rtd.onSubmitted();
            }
        }
    }

    /**
     * Mark an order as filled with unknown fill details.
     */
    public void fillConfirmed(int interestId, Boolean isBid, Integer sessionId) {
        fillConfirmed(interestId, isBid, sessionId, OrderFill.unknown());
    }

    /**
     * Mark an order as filled, carrying the fill details from the order message.
     *
     * <p>If no pending order RTD exists for a matching key but last-sent params are recorded
     * for it, a fresh {@link OrderRtd} is created in FILLED state so the fill is not lost.
     */
    public void fillConfirmed(int interestId, Boolean isBid, Integer sessionId, OrderFill fill) {
        List<String> keys = matchingOrderKeys(interestId, isBid, sessionId, true);
        logger.info("fillConfirmed interestId=" + interestId
                + " isBid=" + isBid
                + " sessionId=" + sessionId
                + " fill=" + fill
                + " keys=" + keys);
        if (keys.isEmpty()) {
            logger.warning("fillConfirmed: no matching pending order for interestId=" + interestId
                    + " isBid=" + isBid + " sessionId=" + sessionId);
        }
        for (String key : keys) {
            // Recorded before the RTD update. The session stored is the one in the key, not the
            // message's; the message's session only has to be non-null.
            recordVmFill(key, sessionId);
            OrderRtd rtd = pendingOrders.get(key);
            if (rtd != null) {
                rtd.onFilled(fill);
            } else if (lastSentParams.containsKey(key)) {
                OrderRtd latch = new OrderRtd();
                latch.onFilled(fill);
                pendingOrders.put(key, latch);
                logger.info("fillConfirmed: latched FILLED for key=" + key + " (no live RTD)");
            }
        }
    }

    /**
     * Broker reported a partial fill. Records the VM fill and updates matching pending orders
     * without marking them stale.
     */
    public void partialFillConfirmed(int interestId, Boolean isBid, Integer sessionId, OrderFill fill) {
        // includeLastSent is false, so only keys with a live RTD are matched. Those keys still get
        // the VM fill recorded, but none is marked stale or cleared.
        List<String> keys = matchingOrderKeys(interestId, isBid, sessionId, false);
        logger.info("partialFillConfirmed interestId=" + interestId
                + " isBid=" + isBid
                + " sessionId=" + sessionId
                + " fill=" + fill
                + " keys=" + keys);
        for (String key : keys) {
            recordVmFill(key, sessionId);
            OrderRtd rtd = pendingOrders.get(key);
            if (rtd != null) {
                rtd.onPartialFilled(fill);
            }
        }
    }

    /**
     * Mark all orders for an interest as cancelled.
     */
    public void cancelConfirmed(int interestId) {
        cancelConfirmed(interestId, null, null);
    }

    /** Mark an order as cancelled using the fields carried by the broker message. */
    public void cancelConfirmed(int interestId, Boolean isBid, Integer sessionId) {
        // includeLastSent is true, so keys that only have last-sent params are also marked stale
        // and cleared.
        List<String> keys = matchingOrderKeys(interestId, isBid, sessionId, true);
        logger.info("cancelConfirmed interestId=" + interestId
                + " isBid=" + isBid
                + " sessionId=" + sessionId
                + " keys=" + keys);
        if (keys.isEmpty()) {
            logger.warning("cancelConfirmed: no matching pending order for interestId=" + interestId
                    + " isBid=" + isBid + " sessionId=" + sessionId);
        }
        for (String key : keys) {
            OrderRtd rtd = pendingOrders.get(key);
            // A cancel for an order already marked FILLED is ignored so the filled state is kept.
            if (rtd != null && rtd.isFilled()) {
                logger.info("cancelConfirmed: ignoring cancel for already-FILLED key=" + key);
                // Skips both the stale mark and clearOrder, so the FILLED RTD and its last-sent
                // params stay in place.
                continue;
            }
            if (rtd != null) {
                rtd.onCancelled();
            }
            // Runs before clearOrder so the FILLED check in markOrderStale still sees the live
            // entry. clearOrder then drops the RTD and the last-sent params, so an identical
            // resend is not suppressed.
            markOrderStale(key);
            clearOrder(key);
        }
        // Side known but session not: also flag the key for the default session (-1).
        if (isBid != null && sessionId == null) {
            // Only takes effect if a send=TRUE is outstanding for the "-1" key, because
            // markOrderStale ignores keys without one.
            markOrderStale(orderKey(interestId, isBid, CLOB_SESSION_ID));
        }
    }

    /**
     * Record whether a send is requested for this order. Recording send=FALSE also clears
     * the stale mark for the key.
     */
    public void recordSendRequested(String orderKey, boolean send) {
        if (send) {
            ordersSendRequested.add(orderKey);
        } else {
            ordersSendRequested.remove(orderKey);
            // remove returns true only if the key was stale, so the log fires only on an actual
            // change.
            if (staleOrders.remove(orderKey)) {
                logger.info("recordSendRequested: " + orderKey + " no longer stale (send=FALSE)");
            }
        }
    }

    /**
     * @return true if the order was cancelled while a send was requested for it, and
     *         send=FALSE has not been recorded since.
     */
    public boolean isOrderStale(String orderKey) {
        return staleOrders.contains(orderKey);
    }

    /**
     * @return true if a VM fill for this (interestId, side) was recorded in a session
     *         other than {@code sessionId}.
     */
    public boolean isVmOrderFilledInOtherSession(int interestId, boolean isBuy, int sessionId) {
        Integer previous = vmFilledSessions.get(vmFillKey(interestId, isBuy));
        // Unboxes to compare by value. A latch from the same session returns false.
        return previous != null && previous != sessionId;
    }

    /**
     * Clear the VM fill latch for this (interestId, side).
     */
    public void clearVmFillLatch(int interestId, boolean isBuy) {
        Integer cleared = vmFilledSessions.remove(vmFillKey(interestId, isBuy));
        if (cleared != null) {
            logger.info("clearVmFillLatch: " + vmFillKey(interestId, isBuy)
                    + " no longer stale (send=FALSE); fill was in session " + cleared);
        }
    }

    /**
     * Record a VM fill for the order key's interestId + side, together with the session it
     * filled in. Skipped when the message carries no session, or the key has no session or
     * the CLOB session.
     */
    private void recordVmFill(String orderKey, Integer messageSessionId) {
        if (messageSessionId == null) return;  // unknown session → can't classify
        Integer sessionId = sessionIdOf(orderKey);
        // Keys for the CLOB session (-1) or without a parseable session are never latched as VM
        // fills.
        if (sessionId == null || sessionId == CLOB_SESSION_ID) return;
        String fillKey = vmFillKey(orderKey);
        if (fillKey == null) return;
        // The latch holds only the latest session per interest|side. The log fires only when that
        // session changes.
        Integer previous = vmFilledSessions.put(fillKey, sessionId);
        if (previous == null || !previous.equals(sessionId)) {
            logger.info("recordVmFill: " + fillKey + " filled in session "
                    + sessionId + "; set send=FALSE then TRUE to re-place in a later session");
        }
    }

    /** interestId + "|" + side — the order key without its session id suffix. */
    private static String vmFillKey(int interestId, boolean isBuy) {
        return interestId + "|" + (isBuy ? "BUY" : "SELL");
    }

    private static String vmFillKey(String orderKey) {
        String[] parts = orderKey != null ? orderKey.split("\\|", 3) : null;
        // With a limit of 3, split yields at most three parts, so only well-formed
        // "interest|side|session" keys produce a fill key. Example: "42|BUY|7" gives "42|BUY".
        if (parts == null || parts.length != 3) return null;
        return parts[0] + "|" + parts[1];
    }

    private static Integer sessionIdOf(String orderKey) {
        String[] parts = orderKey != null ? orderKey.split("\\|", 3) : null;
        if (parts == null || parts.length < 3) return null;
        try {
            // A non-numeric session field yields null, which recordVmFill treats as "skip".
            return Integer.valueOf(parts[2]);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /** Flag the order as stale iff a send=TRUE has been outstanding for it. */
    private void markOrderStale(String orderKey) {
        // Only keys with an outstanding send=TRUE can go stale. A cancel with no send request
        // leaves nothing to resubmit.
        if (!ordersSendRequested.contains(orderKey)) return;
        // An order already in FILLED state is never marked stale.
        OrderRtd rtd = pendingOrders.get(orderKey);
        if (rtd != null && rtd.isFilled()) {
            return;
        }
        if (staleOrders.add(orderKey)) {
            logger.info("cancelConfirmed: " + orderKey + " is stale after cancel; set send=FALSE then TRUE to resubmit");
        }
    }

    /**
     * Mark an order as rejected.
     */
    public void rejectOrder(int interestId, String message) {
        rejectOrder(interestId, null, null, message);
    }

    /**
     * Mark an order as rejected using the fields carried by the broker message.
     */
    public void rejectOrder(int interestId, Boolean isBid, Integer sessionId, String message) {
        List<String> keys = matchingOrderKeys(interestId, isBid, sessionId, false);
        logger.info("rejectOrder interestId=" + interestId
                + " isBid=" + isBid
                + " sessionId=" + sessionId
                + " message=" + message
                + " keys=" + keys);
        for (String key : keys) {
            OrderRtd rtd = pendingOrders.get(key);
            if (rtd != null) {
                rtd.onError(message);
            }
        }
    }

    /**
     * Clear an order from pending tracking, including its last-sent params, so the next send
     * at the same price/volume is not treated as a duplicate.
     */
    public void clearOrder(String orderKey) {
        pendingOrders.remove(orderKey);
        lastSentParams.remove(orderKey);
    }

    /**
     * Clear every pending order and last-sent snapshot for an interest.
     */
    public void clearOrdersForInterest(int interestId) {
        // Includes keys that only have last-sent params, so snapshots without a live RTD are
        // dropped too.
        for (String key : matchingOrderKeys(interestId, null, null, true)) {
            clearOrder(key);
        }
    }

    // Falls back to ignoring the session when nothing matches with it.
    private List<String> matchingOrderKeys(int interestId, Boolean isBid, Integer sessionId, boolean includeLastSent) {
        // A session-scoped lookup is tried first. If it finds nothing, the lookup is retried with
        // the session ignored, so a broker message whose session differs from the key's still
        // reaches that interest's orders (and side, if given).
        List<String> keys = collectMatchingOrderKeys(interestId, isBid, sessionId, includeLastSent);
        if (keys.isEmpty() && sessionId != null) {
            keys = collectMatchingOrderKeys(interestId, isBid, null, includeLastSent);
        }
        return keys;
    }

    private List<String> collectMatchingOrderKeys(int interestId, Boolean isBid, Integer sessionId, boolean includeLastSent) {
        List<String> keys = new ArrayList<>();
        // The trailing "|" keeps interest 4 from matching keys of interest 42, such as "42|BUY|7".
        String prefix = interestId + "|";
        for (String key : pendingOrders.keySet()) {
            // A key can sit in both pendingOrders and lastSentParams. The contains check keeps
            // each key once in the result.
            if (orderKeyMatches(key, prefix, isBid, sessionId) && !keys.contains(key)) {
                keys.add(key);
            }
        }
        if (includeLastSent) {
            for (String key : lastSentParams.keySet()) {
                if (orderKeyMatches(key, prefix, isBid, sessionId) && !keys.contains(key)) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    private static boolean orderKeyMatches(String key, String prefix, Boolean isBid, Integer sessionId) {
        if (key == null || !key.startsWith(prefix)) return false;
        // The limit of 3 keeps everything after the second "|" in parts[2]. A key with fewer than
        // three fields never matches.
        String[] parts = key.split("\\|", 3);
        if (parts.length < 3) return false;
        if (isBid != null) {
            String clientSide = isBid ? "BUY" : "SELL";
            if (!clientSide.equals(parts[1])) return false;
        }
        // The session is compared as text against the key's third field, so the CLOB session
        // matches only the literal "-1".
        if (sessionId != null && !String.valueOf(sessionId).equals(parts[2])) return false;
        return true;
    }

    public void shutdown() {
        // Stops the refresh tick. Stored data and subscriptions stay in place.
        timer.shutdown();
    }
}
