package com.caldadex.gbx.excel;

import com.exceljava.jinx.ExcelAddIn;
import com.exceljava.jinx.Rtd;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public final class ExcelRtdNotifier {
    private static final Logger logger = Logger.getLogger(ExcelRtdNotifier.class.getName());
    private static volatile ExcelAddIn addIn;
    private static final AtomicBoolean refreshScheduled = new AtomicBoolean();

    private ExcelRtdNotifier() {}

    public static void init(ExcelAddIn excelAddIn) {
        addIn = excelAddIn;
    }

    /**
     * Schedules a refresh through the add-in, or runs it directly if no add-in
     * is set.  Requests made while a refresh is still pending are dropped.
     */
    public static void scheduleRefresh(Runnable refreshTask) {
        if (refreshTask == null) {
            return;
        }
        // Only the caller that flips the flag from false to true schedules work; others return at
        // once.
        if (!refreshScheduled.compareAndSet(false, true)) {
            return;
        }
        ExcelAddIn current = addIn;
        if (current != null) {
            current.schedule(() -> {
                // Cleared before running, so a request arriving during the task schedules a new
                // refresh.
                refreshScheduled.set(false);
                try {
                    refreshTask.run();
                } catch (Exception e) {
                    logger.warning("RTD refresh failed: " + e.getMessage());
                }
            });
        } else {
            // Without an add-in the task runs synchronously on the caller's thread.
            refreshScheduled.set(false);
            try {
                refreshTask.run();
            } catch (Exception e) {
                logger.warning("RTD refresh failed: " + e.getMessage());
            }
        }
    }

    /**
     * Schedules the notify through the add-in, or runs it directly if no add-in is set. Unlike a
     * refresh, it is never dropped, since each one carries its own Rtd and value.
     */
    public static void scheduleNotify(Rtd<?> rtd, Object value) {
        // Raw cast lets an untyped value reach notify(T) without a compile-time type check.
        Runnable notifyTask = () -> {
            try {
                ((Rtd) rtd).notify(value);
            } catch (Exception e) {
                logger.warning("RTD notify failed: " + e.getMessage());
            }
        };
        ExcelAddIn current = addIn;
        if (current != null) {
            current.schedule(notifyTask);
        } else {
            notifyTask.run();
        }
    }
}
