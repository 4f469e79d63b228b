/*
 * Resolves the GBX GUI host and port and the per-order and global minimum gaps in milliseconds.
 * Each setting is taken from a JVM system property, then an environment variable, then the
 * add-in's GBX config section, then the ini file named by JINX_CONFIG_FILE, else a default; an
 * invalid value logs a warning and falls to the next source. Results are cached after the first
 * lookup, and init stores the add-in, hands it to ExcelRtdNotifier and clears the caches so later
 * calls resolve again.
 */
package com.caldadex.gbx.excel;

import com.exceljava.jinx.ExcelAddIn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

public final class JinxGbxConfig {
    private static final Logger logger = Logger.getLogger(JinxGbxConfig.class.getName());

    static final String DEFAULT_GUI_HOST = "localhost";
    static final int DEFAULT_GUI_PORT = 10128;
    static final long DEFAULT_MIN_ORDER_GAP_MS = 60_000L;
    static final long DEFAULT_MIN_GLOBAL_GAP_MS = 5_000L;

    private static final String SECTION = "GBX";
    private static final String KEY_GUI_HOST = "gui_host";
    private static final String KEY_GUI_PORT = "gui_port";
    private static final String KEY_MIN_ORDER_GAP_MS = "min_order_gap_ms";
    private static final String KEY_MIN_GLOBAL_GAP_MS = "min_global_gap_ms";

    /**
     * Null until init runs; while null, the add-in source is skipped and lookups go straight to
     * the ini file.
     */
    private static volatile ExcelAddIn addIn;
    /**
     * -1 marks the port as unresolved; resolvePort only yields 1 to 65535, so any positive cached
     * value is a real result.
     */
    private static volatile int cachedPort = -1;
    private static volatile String cachedHost;
    /**
     * Boxed so null can mean unresolved while 0 stays a valid gap.
     */
    private static volatile Long cachedMinOrderGapMs;
    private static volatile Long cachedMinGlobalGapMs;

    private JinxGbxConfig() {
    }

    public static synchronized void init(ExcelAddIn excelAddIn) {
        addIn = excelAddIn;
        ExcelRtdNotifier.init(excelAddIn);
        cachedPort = -1;
        cachedHost = null;
        cachedMinOrderGapMs = null;
        cachedMinGlobalGapMs = null;
    }

    public static ExcelAddIn excelAddIn() {
        return addIn;
    }

    /**
     * Read-then-cache without a lock: concurrent first calls may each resolve and store, and the
     * last store wins.
     */
    public static int guiPort() {
        int port = cachedPort;
        if (port > 0) {
            return port;
        }
        port = resolvePort();
        cachedPort = port;
        return port;
    }

    public static String guiHost() {
        String host = cachedHost;
        if (host != null) {
            return host;
        }
        host = resolveHost();
        cachedHost = host;
        return host;
    }

    public static long minOrderGapMs() {
        Long gap = cachedMinOrderGapMs;
        if (gap != null) {
            return gap;
        }
        gap = resolveNonNegativeLong("jinx.min.order.gap.ms", "JINX_MIN_ORDER_GAP_MS", KEY_MIN_ORDER_GAP_MS, DEFAULT_MIN_ORDER_GAP_MS);
        cachedMinOrderGapMs = gap;
        return gap;
    }

    public static long minGlobalGapMs() {
        Long gap = cachedMinGlobalGapMs;
        if (gap != null) {
            return gap;
        }
        gap = resolveNonNegativeLong("jinx.min.global.gap.ms", "JINX_MIN_GLOBAL_GAP_MS", KEY_MIN_GLOBAL_GAP_MS, DEFAULT_MIN_GLOBAL_GAP_MS);
        cachedMinGlobalGapMs = gap;
        return gap;
    }

    /**
     * Calls every getter, so building the summary also fills any empty caches.
     */
    public static String statusSummary() {
        String source = describePortSource();
        return "GBX GUI " + guiHost() + ":" + guiPort() + " (" + source + "); order gaps "
                + minOrderGapMs() + "/" + minGlobalGapMs() + " ms User: " + System.getProperty("user.name");
    }

    /**
     * Follows the precedence of resolvePort but only tests that a source holds a non-blank value,
     * not that the value parses.
     */
    private static String describePortSource() {
        if (hasSystemProperty("jinx.gui.port")) {
            return "jinx.gui.port system property";
        }
        if (hasEnv("JINX_GUI_PORT")) {
            return "JINX_GUI_PORT environment variable";
        }
        if (addIn != null && addIn.hasConfigValue(SECTION, KEY_GUI_PORT)) {
            return "jinx.ini [" + SECTION + "] gui_port";
        }
        if (readIniValue(KEY_GUI_PORT) != null) {
            return "jinx.ini [" + SECTION + "] gui_port (JINX_CONFIG_FILE)";
        }
        return "default";
    }

    private static int resolvePort() {
        Integer port = parsePort(System.getProperty("jinx.gui.port"));
        if (port != null) {
            return port;
        }
        port = parsePort(System.getenv("JINX_GUI_PORT"));
        if (port != null) {
            return port;
        }
        // The ini file is read only when the add-in has no gui_port entry; an add-in value "abc"
        // with a file value 9000 therefore ends at the default 10128.
        String fromIni = readConfigValue(KEY_GUI_PORT);
        if (fromIni == null) {
            fromIni = readIniValue(KEY_GUI_PORT);
        }
        port = parsePort(fromIni);
        if (port != null) {
            return port;
        }
        return DEFAULT_GUI_PORT;
    }

    private static String resolveHost() {
        String host = trimToNull(System.getProperty("jinx.gui.host"));
        if (host != null) {
            return host;
        }
        host = trimToNull(System.getenv("JINX_GUI_HOST"));
        if (host != null) {
            return host;
        }
        // Unlike the port, a blank add-in host is trimmed to null and the ini file is then tried.
        host = trimToNull(readConfigValue(KEY_GUI_HOST));
        if (host != null) {
            return host;
        }
        host = trimToNull(readIniValue(KEY_GUI_HOST));
        if (host != null) {
            return host;
        }
        return DEFAULT_GUI_HOST;
    }

    private static String readConfigValue(String key) {
        ExcelAddIn current = addIn;
        if (current != null && current.hasConfigValue(SECTION, key)) {
            return current.getConfigValue(SECTION, key);
        }
        return null;
    }

    private static String readIniValue(String key) {
        String configPath = System.getenv("JINX_CONFIG_FILE");
        if (configPath == null || configPath.trim().isEmpty()) {
            return null;
        }
        try {
            return parseIniValue(Paths.get(configPath.trim()), SECTION, key);
        } catch (IOException exception) {
            logger.warning("failed to read JINX_CONFIG_FILE for [" + SECTION + "] " + key + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * Skips blank lines and lines starting with '#' or ';', lets "[name]" lines set the section,
     * and returns the first value in the matching section whose key matches ignoring case, e.g.
     * "Gui_Port = 9000" under "[gbx]" gives "9000". A missing file returns null; read errors
     * propagate.
     */
    static String parseIniValue(Path iniFile, String section, String key) throws IOException {
        if (!Files.isRegularFile(iniFile)) {
            return null;
        }
        String currentSection = null;
        for (String rawLine : Files.readAllLines(iniFile, StandardCharsets.UTF_8)) {
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                currentSection = line.substring(1, line.length() - 1).trim();
                continue;
            }
            // Before any header currentSection is null and equalsIgnoreCase returns false, so
            // those lines are ignored.
            if (!section.equalsIgnoreCase(currentSection)) {
                continue;
            }
            int equals = line.indexOf('=');
            // Lines with no '=' or starting with '=' carry no key and are skipped.
            if (equals <= 0) {
                continue;
            }
            String lineKey = line.substring(0, equals).trim();
            if (key.equalsIgnoreCase(lineKey)) {
                return line.substring(equals + 1).trim();
            }
        }
        return null;
    }

    /**
     * Same precedence as the port; the source label names the origin of a bad value in the
     * warning.
     */
    private static long resolveNonNegativeLong(String systemProperty, String envName, String iniKey, long defaultValue) {
        Long parsed = parseNonNegativeLong(System.getProperty(systemProperty), systemProperty);
        if (parsed != null) {
            return parsed;
        }
        parsed = parseNonNegativeLong(System.getenv(envName), envName);
        if (parsed != null) {
            return parsed;
        }
        String fromIni = readConfigValue(iniKey);
        if (fromIni == null) {
            fromIni = readIniValue(iniKey);
        }
        parsed = parseNonNegativeLong(fromIni, "[" + SECTION + "] " + iniKey);
        if (parsed != null) {
            return parsed;
        }
        return defaultValue;
    }

    /**
     * "0", "70000" or "abc" log a warning and return null so the caller tries the next source.
     */
    private static Integer parsePort(String value) {
        String trimmed = trimToNull(value);
        if (trimmed == null) {
            return null;
        }
        try {
            int port = Integer.parseInt(trimmed);
            if (port < 1 || port > 65535) {
                logger.warning("GBX gui_port out of range: " + port);
                return null;
            }
            return port;
        } catch (NumberFormatException exception) {
            logger.warning("invalid GBX gui_port: " + trimmed);
            return null;
        }
    }

    /**
     * Zero is accepted; negative text, non-numeric text and numbers beyond the long range all log
     * a warning and return null.
     */
    private static Long parseNonNegativeLong(String value, String source) {
        String trimmed = trimToNull(value);
        if (trimmed == null) {
            return null;
        }
        try {
            long parsed = Long.parseLong(trimmed);
            if (parsed < 0) {
                logger.warning("GBX " + source + " must be >= 0: " + parsed);
                return null;
            }
            return parsed;
        } catch (NumberFormatException exception) {
            logger.warning("invalid GBX " + source + ": " + trimmed);
            return null;
        }
    }

    private static boolean hasSystemProperty(String name) {
        return trimToNull(System.getProperty(name)) != null;
    }

    private static boolean hasEnv(String name) {
        return trimToNull(System.getenv(name)) != null;
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
