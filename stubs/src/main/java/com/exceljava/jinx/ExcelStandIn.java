// Stand-in for Excel with its add-in host, which can't be had here. It loads the add-in classes
// that jinx.ini names, reads formulas from standard input (one cell a line), calls the worksheet
// functions on one calculation thread and prints each cell's value and its live Rtd updates.
package com.exceljava.jinx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A worksheet of one column (A1, A2, ...) driven by typed formulas, as the add-in host runs it.
 */
public class ExcelStandIn implements AutoCloseable {
    /**
     * A formula here is one function call with literal arguments, and the leading "=" is optional.
     * In Excel, text typed without "=" is entered as a constant, and a formula may nest calls and
     * use operators.
     */
    private static final Pattern FORMULA = Pattern.compile("=?\\s*([\\w.]+)\\s*\\((.*)\\)\\s*");

    private final Map<String, Map<String, String>> config = new HashMap<>();
    private final Map<String, Method> functions = new HashMap<>();
    private final Map<Class<?>, Object> instances = new HashMap<>();
    private final Map<Class<?>, Method> converters = new HashMap<>();
    private final Map<Rtd<?>, List<String>> rtdCells = Collections.synchronizedMap(new IdentityHashMap<>());
    private final Map<String, String> shown = new ConcurrentHashMap<>();
    private final ExecutorService calculation = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "excel-calculation");
        t.setDaemon(true);
        return t;
    });
    private final PrintStream out;
    private int rows;
    /** The host that the add-in is handed: its calls go to the public methods of the same form here. */
    private final ExcelAddIn host = (ExcelAddIn) Proxy.newProxyInstance(ExcelAddIn.class.getClassLoader(),
            new Class<?>[] {ExcelAddIn.class}, this::callHost);

    /** Reads the ini file and loads the add-in classes listed under [ADDIN] classes. */
    public ExcelStandIn(Path iniFile, PrintStream out) throws IOException, ReflectiveOperationException {
        this.out = out;
        String section = "";
        for (String raw : Files.readAllLines(iniFile, StandardCharsets.UTF_8)) {
            String line = raw.trim();
            int equals = line.indexOf('=');
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
            } else if (equals > 0 && !line.startsWith("#") && !line.startsWith(";")) {
                config.computeIfAbsent(section, s -> new HashMap<>())
                        .put(line.substring(0, equals).trim().toLowerCase(Locale.ROOT), line.substring(equals + 1).trim());
            }
        }
        for (String name : getConfigValue("ADDIN", "classes").split(",")) {
            load(Class.forName(name.trim()));
        }
    }

    /** Types formulas from standard input into cells A1, A2, ... until the input ends. */
    public static void main(String[] args) throws Exception {
        try (ExcelStandIn excel = new ExcelStandIn(Paths.get(args.length > 0 ? args[0] : "jinx.ini"), System.out)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank()) {
                    excel.enter(line.trim());
                }
            }
        }
        System.exit(0);
    }

    private void load(Class<?> type) throws ReflectiveOperationException {
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(ExcelArgumentConverter.class)) {
                converters.put(method.getReturnType(), method);
            }
            ExcelFunction function = method.getAnnotation(ExcelFunction.class);
            if (function != null) {
                functions.put(function.value().toLowerCase(Locale.ROOT), method);
                if (!Modifier.isStatic(method.getModifiers()) && !instances.containsKey(type)) {
                    instances.put(type, create(type));
                }
            }
        }
    }

    private Object create(Class<?> type) throws ReflectiveOperationException {
        try {
            return type.getConstructor(ExcelAddIn.class).newInstance(host);
        } catch (NoSuchMethodException e) {
            return type.getConstructor().newInstance();
        }
    }

    /** Enters the formula into the next cell, prints the cell's value and returns its name. */
    public String enter(String formula) throws InterruptedException {
        // Each formula goes to a fresh row of column A, and an entered cell cannot be edited
        // again, unlike a worksheet in Excel.
        String cell = "A" + (++rows);
        try {
            calculation.submit(() -> {
                calculate(cell, formula);
                return null;
            }).get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
            show(cell, "#VALUE! " + cause);
        }
        return cell;
    }

    /** The text the cell shows now, or null for an empty cell. */
    public String cell(String name) {
        return shown.get(name);
    }

    private void calculate(String cell, String formula) throws Exception {
        Matcher matcher = FORMULA.matcher(formula);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("not a formula: " + formula);
        }
        Method method = functions.get(matcher.group(1).toLowerCase(Locale.ROOT));
        if (method == null) {
            show(cell, "#NAME? " + matcher.group(1));
            return;
        }
        List<Object> args = arguments(matcher.group(2));
        Class<?>[] types = method.getParameterTypes();
        if (args.size() != types.length) {
            throw new IllegalArgumentException(method.getName() + " takes " + types.length + " argument(s)");
        }
        Object[] converted = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            converted[i] = convert(args.get(i), types[i]);
        }
        Object value = method.invoke(instances.get(method.getDeclaringClass()), converted);
        if (!(value instanceof Rtd)) {
            show(cell, text(value));
            return;
        }
        Rtd<?> rtd = (Rtd<?>) value;
        rtdCells.computeIfAbsent(rtd, r -> new CopyOnWriteArrayList<>()).add(cell);
        field("xl").set(rtd, host);
        Method connect = Rtd.class.getDeclaredMethod("connect");
        connect.setAccessible(true);
        connect.invoke(rtd);
        show(cell, textOf(rtd));
    }

    /** Splits the argument text at top-level commas: "text" (with "" for a quote), numbers, TRUE/FALSE. */
    private static List<Object> arguments(String text) {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                tokens.add(token.toString().trim());
                token.setLength(0);
                continue;
            }
            token.append(c);
        }
        tokens.add(token.toString().trim());
        if (tokens.size() == 1 && tokens.get(0).isEmpty()) {
            return Collections.emptyList();
        }
        List<Object> args = new ArrayList<>();
        for (String t : tokens) {
            if (t.startsWith("\"") && t.endsWith("\"") && t.length() > 1) {
                args.add(t.substring(1, t.length() - 1).replace("\"\"", "\""));
            } else if (t.equalsIgnoreCase("TRUE") || t.equalsIgnoreCase("FALSE")) {
                args.add(Boolean.valueOf(t));
            } else {
                // Any argument that is neither quoted text nor TRUE/FALSE must parse as a number.
                // A cell reference such as A1 or a nested call therefore throws here and the cell
                // shows #VALUE!, whereas Excel evaluates both.
                args.add(Double.valueOf(t));
            }
        }
        return args;
    }

    private Object convert(Object arg, Class<?> type) throws ReflectiveOperationException {
        if (type == String.class) {
            return text(arg);
        }
        if (type == boolean.class || type == Boolean.class) {
            return arg instanceof Boolean ? arg : number(arg) != 0;
        }
        if (type == int.class || type == Integer.class) {
            return (int) number(arg);
        }
        if (type == long.class || type == Long.class) {
            return (long) number(arg);
        }
        if (type == double.class || type == Double.class) {
            return number(arg);
        }
        Method converter = converters.get(type);
        if (converter == null) {
            throw new IllegalArgumentException("no argument converter to " + type.getSimpleName());
        }
        return converter.invoke(null, text(arg));
    }

    private static double number(Object arg) {
        if (arg instanceof Boolean) {
            return (Boolean) arg ? 1 : 0;
        }
        return arg instanceof Number ? ((Number) arg).doubleValue() : Double.parseDouble((String) arg);
    }

    /** Cell text: an array row by row, its values split by " | "; a whole number without ".0". */
    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        // A returned array is shown as text inside one cell, with its rows joined by line breaks,
        // whereas Excel places an array result across a range of cells.
        if (value instanceof Object[][]) {
            return Arrays.stream((Object[][]) value).map(ExcelStandIn::text).collect(Collectors.joining("\n"));
        }
        if (value instanceof Object[]) {
            return Arrays.stream((Object[]) value).map(ExcelStandIn::text).collect(Collectors.joining(" | "));
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "TRUE" : "FALSE";
        }
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return String.valueOf(value);
    }

    private static String textOf(Rtd<?> rtd) throws ReflectiveOperationException {
        Object error = field("error").get(rtd);
        return error != null ? "#VALUE! " + error : text(field("value").get(rtd));
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = Rtd.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Prints the cell when its text changed. */
    private synchronized void show(String cell, String text) {
        if (!text.equals(shown.put(cell, text))) {
            out.println(cell + ": " + text.replace("\n", "\n" + " ".repeat(cell.length() + 2)));
        }
    }

    private Object callHost(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return ExcelStandIn.class.getMethod(method.getName(), method.getParameterTypes()).invoke(this, args);
        } catch (NoSuchMethodException e) {
            throw new UnsupportedOperationException("the Excel stand-in has no " + method.getName());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Shows the Rtd's new value or error in its cells. */
    public void notify(Rtd<?> rtd) {
        List<String> cells = rtdCells.get(rtd);
        if (cells == null) {
            return;
        }
        try {
            String text = textOf(rtd);
            for (String cell : cells) {
                show(cell, text);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the updates of the Rtd's cells. */
    public void detach(Rtd<?> rtd) {
        rtdCells.remove(rtd);
    }

    /** Runs the task on the calculation thread. */
    public void schedule(Runnable task) {
        calculation.execute(task);
    }

    /** True when the ini file holds the key in the section. */
    public boolean hasConfigValue(String section, String key) {
        return getConfigValue(section, key) != null;
    }

    /** The ini file's value of the key in the section, or null. */
    public String getConfigValue(String section, String key) {
        return config.getOrDefault(section.toLowerCase(Locale.ROOT), Collections.emptyMap()).get(key.toLowerCase(Locale.ROOT));
    }

    /** Unloads the add-in: closes its instances. */
    @Override
    public void close() throws Exception {
        for (Object instance : instances.values()) {
            if (instance instanceof AutoCloseable) {
                ((AutoCloseable) instance).close();
            }
        }
    }
}
