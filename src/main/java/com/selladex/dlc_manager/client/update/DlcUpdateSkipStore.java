/*
 * Keeps named JSON sections in one shared skip file, read in full on every call. Reads return the
 * section or null, while writes and removals read the whole file, change one top-level key and
 * rewrite the whole file, so other sections are kept. The public methods are synchronized on the
 * class, so one method's read and rewrite don't interleave with another's.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.core.JsonConfigIO;
import com.selladex.dlc_manager.core.JsonFormatUtil;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** "Skip this update" markers, one named section each, in {@code <config>/dlc_manager/update_skip.json}. */
public final class DlcUpdateSkipStore {
    private DlcUpdateSkipStore() {
    }

    private static Path path() {
        return JsonFormatUtil.resolveConfigPath(CrossPlatformRuntime.configDir().resolve("dlc_manager"), "update_skip");
    }

    private static JsonObject readAll() {
        JsonObject root = JsonConfigIO.read(path(), JsonConfigIO.Layout.GENERIC);
        // A null read becomes an empty object, so readers find no sections and writers start a
        // fresh file.
        return root == null ? new JsonObject() : root;
    }

    /** A copy of the section, or null when there is none. */
    public static synchronized JsonObject readSection(String name) {
        JsonObject root = readAll();
        // A name whose value is not a JSON object counts as absent and gives null.
        return root.has(name) && root.get(name).isJsonObject() ? root.getAsJsonObject(name).deepCopy() : null;
    }

    public static synchronized void writeSection(String name, JsonObject section) throws IOException {
        JsonObject root = readAll();
        // Gson's add replaces an existing section of the same name; a null section is stored as
        // JSON null, which readSection then reports as absent.
        root.add(name, section);
        writeAll(root);
    }

    public static synchronized void removeSection(String name) throws IOException {
        JsonObject root = readAll();
        // Removing a name that is not present still rewrites the file unchanged.
        root.remove(name);
        writeAll(root);
    }

    private static void writeAll(JsonObject root) throws IOException {
        // The folder is created first so the first write into an empty config folder works, and a
        // false result from write becomes an IOException for callers.
        Files.createDirectories(path().getParent());
        if (!JsonConfigIO.write(path(), root, JsonConfigIO.Layout.GENERIC)) {
            throw new IOException("Failed to write " + path());
        }
    }
}
