/*
 * Supplies two switches, rate limiting and blocking of stale orders, read once from the BEHAVIOR
 * section of the ini file named by the JINX_CONFIG_FILE environment variable. Both getters start
 * lazy initialization on first use, and the values then stay fixed. A missing variable, unreadable
 * file, absent key or unrecognised value leaves a switch at true.
 */
package com.caldadex.gbx.excel;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.logging.Logger;

public final class JinxBehaviorConfig {
    private static final Logger logger = Logger.getLogger(JinxBehaviorConfig.class.getName());

    private static final String SECTION = "BEHAVIOR";
    private static final String KEY_ALLOW_RATE_LIMITING = "allow_rate_limiting";
    private static final String KEY_BLOCK_STALE_ORDERS = "block_stale_orders";

    /**
     * These start as true, so the defaults hold even before init has run.
     */
    private static volatile boolean allowRateLimiting = true;  // Default: true (rate limiting enabled)
    private static volatile boolean blockStaleOrders = true;    // Default: true (block stale orders)
    private static volatile boolean initialized = false;

    private JinxBehaviorConfig() {}

    public static synchronized void init() {
        if (initialized) {
            return;
        }

        allowRateLimiting = readBooleanConfig(KEY_ALLOW_RATE_LIMITING, true);
        blockStaleOrders = readBooleanConfig(KEY_BLOCK_STALE_ORDERS, true);
        // Set only after both values are stored, so a thread that sees it true in
        // ensureInitialized also sees the loaded values; nothing clears it, so there is no reload.
        initialized = true;

        logger.fine("JinxBehaviorConfig initialized: allowRateLimiting=" + allowRateLimiting + ", blockStaleOrders=" + blockStaleOrders);
    }

    public static boolean isAllowRateLimiting() {
        ensureInitialized();
        return allowRateLimiting;
    }

    public static boolean isBlockStaleOrders() {
        ensureInitialized();
        return blockStaleOrders;
    }

    /**
     * Unsynchronized fast check; if two threads race here, both enter the synchronized init and
     * the second returns at once on the flag.
     */
    private static void ensureInitialized() {
        if (!initialized) {
            init();
        }
    }

    private static boolean readBooleanConfig(String key, boolean defaultValue) {
        // Only source: the ini file named by JINX_CONFIG_FILE
        String value = readIniValue(key);
        if (value == null) {
            return defaultValue;
        }
        return parseBoolean(value, defaultValue);
    }

    /**
     * Null means use the default: the variable is unset or blank, or the file cannot be read;
     * parsing goes through JinxGbxConfig.parseIniValue with this class's own section.
     */
    private static String readIniValue(String key) {
        String configPath = System.getenv("JINX_CONFIG_FILE");
        if (configPath == null || configPath.trim().isEmpty()) {
            return null;
        }
        try {
            return JinxGbxConfig.parseIniValue(Paths.get(configPath.trim()), SECTION, key);
        } catch (IOException exception) {
            logger.warning("failed to read JINX_CONFIG_FILE for [" + SECTION + "] " + key + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * Matching ignores case after trimming, so " Yes " is true and "OFF" is false; a blank value
     * returns the default silently, any other word logs a warning and returns the default.
     */
    private static boolean parseBoolean(String value, boolean defaultValue) {
        String trimmed = trimToNull(value);
        if (trimmed == null) {
            return defaultValue;
        }

        // Accept "true", "1", "yes", "on" as truthy
        // Accept "false", "0", "no", "off" as falsy
        String lower = trimmed.toLowerCase();
        if ("true".equals(lower) || "1".equals(lower) || "yes".equals(lower) || "on".equals(lower)) {
            return true;
        } else if ("false".equals(lower) || "0".equals(lower) || "no".equals(lower) || "off".equals(lower)) {
            return false;
        }

        logger.warning("invalid boolean value for [" + SECTION + "]: " + value + ", using default: " + defaultValue);
        return defaultValue;
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
