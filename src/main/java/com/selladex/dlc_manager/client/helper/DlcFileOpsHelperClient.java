/*
 * Keeps a persistent queue of copy, move and delete operations as a JSON object. Its "ops" array
 * holds one object per operation with op, target, replace and, for copy and move, source. The
 * schedule methods append to the queue, and cancelPendingDelete removes entries.
 * runPendingOperations replays the whole queue in order, then rewrites it with only the entries
 * that failed. Paths are stored absolute and normalized so a queued delete can be matched by
 * string. The methods that change the queue are synchronized on the class, so their
 * read-modify-write of the file does not interleave within this process.
 */
package com.selladex.dlc_manager.client.helper;

import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.core.JsonConfigIO;
import com.selladex.dlc_manager.core.JsonFormatUtil;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * File operations that could not be done now (a file in use, say) are queued in
 * {@code <config>/dlc_manager/pending_ops.json} and carried out at the next start, before the files
 * are in use.
 */
public final class DlcFileOpsHelperClient {
    /**
     * The top-level key under which the operations array is stored.
     */
    private static final String KEY = "ops";

    private DlcFileOpsHelperClient() {
    }

    public record FileOpResult(boolean ok, String message) {
    }

    public static Path getQueuePath() {
        return JsonFormatUtil.resolveConfigPath(CrossPlatformRuntime.configDir().resolve("dlc_manager"), "pending_ops");
    }

    public static FileOpResult scheduleCopy(Path source, Path target, boolean replaceExisting) {
        return schedule("copy", source, target, replaceExisting);
    }

    public static FileOpResult scheduleMove(Path source, Path target, boolean replaceExisting) {
        return schedule("move", source, target, replaceExisting);
    }

    public static FileOpResult scheduleDelete(Path path) {
        // A delete has no source; run deletes the target for a delete whatever replace says.
        return schedule("delete", null, path, true);
    }

    /** Drops a queued delete of the target; true when there was one. */
    public static synchronized boolean cancelPendingDelete(Path target) {
        JsonArray ops = readQueue();
        // The target is normalized the same way schedule stores it, so equal paths compare equal
        // as strings.
        String wanted = target.toAbsolutePath().normalize().toString();
        boolean removed = false;
        // Walking backwards keeps the indices valid while removing, and every matching delete is
        // dropped, not only the first.
        for (int i = ops.size() - 1; i >= 0; i--) {
            JsonObject op = ops.get(i).getAsJsonObject();
            if ("delete".equals(JsonCaseUtil.getStringIgnoreCase(op, "op", ""))
                    && wanted.equals(JsonCaseUtil.getStringIgnoreCase(op, "target", ""))) {
                ops.remove(i);
                removed = true;
            }
        }
        // The file is rewritten only when something changed.
        if (removed) {
            writeQueue(ops);
        }
        return removed;
    }

    /** Carries out the queued operations in order; those that fail again stay queued. Gives how many were done. */
    public static synchronized int runPendingOperations() {
        JsonArray ops = readQueue();
        if (ops.isEmpty()) {
            return 0;
        }
        JsonArray failed = new JsonArray();
        int done = 0;
        // Each operation is tried once, and a failing one does not stop the rest. An element that
        // is not an object throws from getAsJsonObject and also lands in failed.
        for (JsonElement element : ops) {
            try {
                run(element.getAsJsonObject());
                done++;
            } catch (IOException | RuntimeException ex) {
                failed.add(element);
            }
        }
        // Writing only the failures leaves an empty queue when all succeeded.
        writeQueue(failed);
        return done;
    }

    private static void run(JsonObject op) throws IOException {
        String kind = JsonCaseUtil.getStringIgnoreCase(op, "op", "");
        Path target = Path.of(JsonCaseUtil.getStringIgnoreCase(op, "target", ""));
        boolean replace = JsonCaseUtil.getBooleanIgnoreCase(op, "replace", true);
        // With replace on, whatever is at the target, file or folder, is removed first, so the
        // later REPLACE_EXISTING copy or move never meets a non-empty folder.
        if (kind.equals("delete") || replace) {
            deleteRecursive(target);
        }
        if (kind.equals("delete")) {
            return;
        }
        Path source = Path.of(JsonCaseUtil.getStringIgnoreCase(op, "source", ""));
        // Parent folders are created so a target in a new folder works.
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        if (kind.equals("move")) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Deletes the file, or the folder with everything in it; a missing path is fine. */
    public static void deleteRecursive(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order of the walk puts children before their parents, so each folder is
            // already empty when it is deleted.
            for (Path each : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(each);
            }
        }
    }

    private static synchronized FileOpResult schedule(String kind, Path source, Path target, boolean replaceExisting) {
        JsonObject op = new JsonObject();
        op.addProperty("op", kind);
        if (source != null) {
            op.addProperty("source", source.toAbsolutePath().normalize().toString());
        }
        op.addProperty("target", target.toAbsolutePath().normalize().toString());
        op.addProperty("replace", replaceExisting);
        // The whole queue is reread and rewritten with the new entry appended at the end, so
        // operations run in the order they were scheduled.
        JsonArray ops = readQueue();
        ops.add(op);
        if (!writeQueue(ops)) {
            return new FileOpResult(false, "Failed to " + kind + " " + target + " (the helper queue could not be written)");
        }
        return new FileOpResult(true, "Scheduled " + kind + " of " + target + " for the next start");
    }

    private static JsonArray readQueue() {
        JsonArray ops = JsonCaseUtil.getArrayIgnoreCase(JsonConfigIO.read(getQueuePath(), JsonConfigIO.Layout.GENERIC), KEY);
        // A null result is treated as an empty queue.
        return ops == null ? new JsonArray() : ops;
    }

    private static boolean writeQueue(JsonArray ops) {
        JsonObject root = new JsonObject();
        root.add(KEY, ops);
        try {
            // The folder is created before writing, and a failure there reports false just like a
            // failed write.
            Files.createDirectories(getQueuePath().getParent());
        } catch (IOException ex) {
            return false;
        }
        return JsonConfigIO.write(getQueuePath(), root, JsonConfigIO.Layout.GENERIC);
    }
}
