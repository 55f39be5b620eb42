/*
 * Holds each item's saved state in an in-memory map, filled from the "dlc" key of the state file.
 * getState and setState load the map on first use, and setState changes only memory until save is
 * called. save re-reads the file and replaces just the "dlc" key, so the file's other keys
 * survive. All methods are synchronized on the class, and the LinkedHashMap keeps ids in file
 * order.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The saved state of each item by id: whether it is enabled and where it was applied. It is kept
 * under the key "dlc" of the state file, beside the other keys there.
 */
public final class DlcConfig {
    private static final String KEY = "dlc";
    /**
     * Null until the first load; a later load replaces the whole map and loses any changes that
     * were not saved.
     */
    private static Map<String, DlcState> states;

    private DlcConfig() {
    }

    public static class DlcState {
        public boolean enabled;
        public List<String> appliedTargets = List.of();
    }

    public static Path getStatePath() {
        return JsonFormatUtil.resolveConfigPath(CrossPlatformRuntime.configDir().resolve("dlc_manager"), "state");
    }

    public static synchronized void load() {
        states = new LinkedHashMap<>();
        // The key is matched ignoring case; when no object is found under it, the map stays empty.
        JsonObject dlc = JsonCaseUtil.getObjectIgnoreCase(JsonConfigIO.read(getStatePath(), JsonConfigIO.Layout.GENERIC), KEY);
        if (dlc == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : dlc.entrySet()) {
            // Values that are not objects are left out of the map, and because save rebuilds the
            // whole "dlc" object, they vanish from the file on the next save.
            if (entry.getValue().isJsonObject()) {
                DlcState state = new DlcState();
                // A missing "enabled" reads as false.
                state.enabled = JsonCaseUtil.getBooleanIgnoreCase(entry.getValue().getAsJsonObject(), "enabled", false);
                state.appliedTargets = JsonCaseUtil.getStringListIgnoreCase(entry.getValue().getAsJsonObject(), "appliedTargets");
                states.put(entry.getKey(), state);
            }
        }
    }

    public static synchronized DlcState getState(String id) {
        if (states == null) {
            load();
        }
        // Gives null for an unknown id; otherwise it returns the stored object itself, so field
        // changes made through it go into the next save without calling setState.
        return states.get(id);
    }

    public static synchronized void setState(String id, DlcState state) {
        if (states == null) {
            load();
        }
        states.put(id, state);
    }

    public static synchronized void save() {
        // With nothing loaded there is nothing to write, and the file is left untouched.
        if (states == null) {
            return;
        }
        Path path = getStatePath();
        JsonObject root = JsonConfigIO.read(path, JsonConfigIO.Layout.GENERIC);
        if (root == null) {
            root = new JsonObject();
        }
        JsonObject dlc = new JsonObject();
        states.forEach((id, state) -> {
            JsonObject json = new JsonObject();
            json.addProperty("enabled", state.enabled);
            JsonArray targets = new JsonArray();
            // A null target list is saved as an empty array.
            if (state.appliedTargets != null) {
                state.appliedTargets.forEach(targets::add);
            }
            json.add("appliedTargets", targets);
            dlc.add(id, json);
        });
        // Any existing key matching "dlc" in another case is removed first, so the file ends up
        // with one "dlc" key.
        JsonCaseUtil.removeIgnoreCase(root, KEY);
        root.add(KEY, dlc);
        try {
            Files.createDirectories(path.getParent());
            JsonConfigIO.write(path, root, JsonConfigIO.Layout.GENERIC);
        } catch (IOException ignored) {
            // Unwritable config folder: the states stay in memory.
        }
    }
}
