// Stand-in for the Excel add-in host's API: the host implements this interface and hands it to
// the add-in. Only the members that the add-in calls are here.
package com.dormelin.jinx;

/**
 * The add-in host as the add-in sees it: cell updates, the calculation thread and jinx.ini.
 */
public interface ExcelAddIn {
    /** Tells the host that the Rtd has a new value or error for its cells. */
    void notify(Rtd<?> rtd);

    /** Ends the updates of the Rtd's cells. */
    void detach(Rtd<?> rtd);

    /** Runs the task on the host's calculation thread. */
    void schedule(Runnable task);

    /** True when the add-in's configuration holds the key in the section. */
    boolean hasConfigValue(String section, String key);

    /** The configured value of the key in the section, or null. */
    String getConfigValue(String section, String key);
}
