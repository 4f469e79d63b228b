/*
 * Keeps a per-process counter of manager generations in a temp-directory file named after the
 * process id. nextManagerGeneration reads, increments and atomically replaces the file;
 * isCurrentManagerGeneration rereads it and compares, so an older manager can detect that a newer
 * one took over.
 */
package com.caldadex.gbx.excel;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Per-process manager generation counter, persisted in a file under the temp directory
 * keyed by the Excel process id.
 */
public final class JinxConnectionRegistry {

    private JinxConnectionRegistry() {}

    /**
     * Takes the digits before '@' in the runtime name, e.g. "4120@DESK" gives 4120; a name with no
     * '@', or starting with it, throws IllegalStateException.
     */
    public static long excelPid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int at = name.indexOf('@');
        if (at <= 0) {
            throw new IllegalStateException("Cannot parse process id from runtime name: " + name);
        }
        return Long.parseLong(name.substring(0, at));
    }

    /**
     * Allocates the next manager generation for this Excel process and persists it.
     */
    public static int nextManagerGeneration() {
        long pid = excelPid();
        Path file = generationFile(pid);
        // Makes read-increment-write atomic across threads of this JVM.
        synchronized (JinxConnectionRegistry.class) {
            // A missing, empty or unparseable file counts as 0, so the first call returns 1.
            int generation = readGeneration(file) + 1;
            try {
                writeGeneration(file, generation);
            } catch (IOException exception) {
                throw new IllegalStateException("failed to persist manager generation for pid " + pid, exception);
            }
            return generation;
        }
    }

    /** True when the on-disk generation for this process equals the given generation. */
    public static boolean isCurrentManagerGeneration(int generation) {
        return readGeneration(generationFile(excelPid())) == generation;
    }

    private static Path generationFile(long pid) {
        String temp = System.getenv("TEMP");
        if (temp == null || temp.trim().isEmpty()) {
            temp = System.getProperty("java.io.tmpdir", ".");
        }
        return Paths.get(temp, "gbx-jinx-" + pid + ".gen");
    }

    /**
     * Any read or parse failure is treated as 0, so a corrupted file restarts numbering at 1.
     */
    private static int readGeneration(Path file) {
        if (!Files.isRegularFile(file)) {
            return 0;
        }
        try {
            String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? 0 : Integer.parseInt(text);
        } catch (Exception exception) {
            return 0;
        }
    }

    private static void writeGeneration(Path file, int generation) throws IOException {
        Path parent = file.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Writing a ".tmp" sibling and moving it over the target with ATOMIC_MOVE means readers
        // never see a partly written number.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temp, Integer.toString(generation).getBytes(StandardCharsets.UTF_8));
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
