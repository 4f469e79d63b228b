package com.caldadex.gbx.excel;

import com.exceljava.jinx.Rtd;

import java.util.logging.Logger;

/**
 * RTD wrapper for an order attached to an Excel range.
 *
 * Flow: create(with range) -> markPending() -> [send FIX] -> onSubmitted ->
 * onFilled / onPartialFilled / onCancelled
 *
 * After a terminal state (Filled/Cancelled/Error) or a reset, the RTD detaches from Excel.
 */
public class OrderRtd extends Rtd<String> {

    private static final Logger logger = Logger.getLogger(OrderRtd.class.getName());

    public enum State {
        READY,      // created but not yet submitted
        PENDING,    // submitted in flight / waiting for fill
        SUBMITTED,  // confirmed by engine after onSubmitted
        PARTIAL_FILLED, // engine partial fill; order still open
        FILLED,     // completed (100%)
        CANCELLED,  // rejected/cancelled by engine
        ERROR
    }

    /** Worksheet status label for a partial fill. */
    private static final String PARTIAL_FILLED_LABEL = "PARTIAL FILLED";

    /** Worksheet status label for a full fill. */
    private static final String FILLED_LABEL = "FILLED";

    /**
     * volatile so the getters on other threads see the latest transition.
     */
    private volatile State state = State.READY;

    /** Moves to PENDING unconditionally. */
    public void markPending() {
        // Works from any state, including terminal ones, so it reopens a filled, cancelled or
        // errored order.
        state = State.PENDING;
        logger.info("OrderRtd -> PENDING");
        notify("PENDING");
    }

    /** Moves PENDING to SUBMITTED; the order is still waiting for fill/cancel. Ignored in any other state. */
    public void onSubmitted() {
        // Only PENDING advances. A late onSubmitted after a partial fill leaves PARTIAL_FILLED in
        // place.
        if (state == State.PENDING) {
            state = State.SUBMITTED;
            logger.info("OrderRtd -> SUBMITTED (still attached for fill/cancel)");
            notify("SUBMITTED");
        } else {
            logger.fine("OrderRtd onSubmitted ignored; state=" + state);
        }
    }

    public void onFilled() {
        onFilled(OrderFill.unknown());
    }

    public void onFilled(OrderFill fill) {
        // Terminal states absorb later events, so the first terminal event decides the final cell
        // text.
        if (isTerminal()) {
            logger.fine("OrderRtd onFilled ignored; state=" + state);
            return;
        }
        State previous = state;
        state = State.FILLED;
        String text = label(FILLED_LABEL, fill);
        logger.info("OrderRtd " + previous + " -> " + text);
        notify(text);
        // notify comes before detach so the final label still reaches the cell.
        detach();
    }

    /**
     * Partial fill: the order stays open and the RTD stays attached for a later full fill or cancel.
     */
    public void onPartialFilled(OrderFill fill) {
        if (isTerminal()) {
            logger.fine("OrderRtd onPartialFilled ignored; state=" + state);
            return;
        }
        State previous = state;
        // May repeat, and may come from READY. Each call republishes the latest sizes and keeps
        // the RTD attached.
        state = State.PARTIAL_FILLED;
        String text = label(PARTIAL_FILLED_LABEL, fill);
        logger.info("OrderRtd " + previous + " -> " + text);
        notify(text);
    }

    public void onCancelled() {
        if (isTerminal()) {
            logger.fine("OrderRtd onCancelled ignored; state=" + state);
            return;
        }
        State previous = state;
        state = State.CANCELLED;
        logger.info("OrderRtd " + previous + " -> CANCELLED");
        notify("CANCELLED");
        detach();
    }

    public void onError(String reason) {
        if (isTerminal()) {
            logger.fine("OrderRtd onError ignored; state=" + state);
            return;
        }
        State previous = state;
        state = State.ERROR;
        logger.info("OrderRtd " + previous + " -> ERROR: " + reason);
        notify("ERROR: " + reason);
        detach();
    }

    /** Resets to READY, publishes it and detaches. */
    public void reset() {
        // Unlike the event handlers, this runs from any state, including terminal ones.
        state = State.READY;
        logger.info("OrderRtd -> READY");
        notify("READY");
        detach();
    }

    public State getState() { return state; }
    public boolean isPending() { return state == State.PENDING; }
    public boolean isFilled() { return state == State.FILLED; }
    public boolean isPartialFilled() { return state == State.PARTIAL_FILLED; }
    public boolean isOpen() {
        return state == State.PENDING
                || state == State.SUBMITTED
                || state == State.PARTIAL_FILLED;
    }

    private boolean isTerminal() {
        return state == State.FILLED || state == State.CANCELLED || state == State.ERROR;
    }

    private static String label(String stateLabel, OrderFill fill) {
        String sizeText = fill != null ? fill.sizeText() : null;
        // Example: "FILLED (1.5/5)". With no usable sizes only the bare label is shown.
        return sizeText != null ? stateLabel + " (" + sizeText + ")" : stateLabel;
    }
}
