/*
 * Persists client-side preset state in one JSON file in the config directory's dlc_manager folder:
 * a map of preset id to DlcPresetStatus under "presets", and a list of paths under
 * "presetDisabledPaths". Each save reads the current file, replaces only its own key and writes
 * the whole object back, so saving one part leaves the other, and any unrelated keys, in place.
 * Loads return empty collections when the file, its content or the key is missing or unreadable.
 */
package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.core.JsonConfigIO;
import com.selladex.dlc_manager.core.JsonFormatUtil;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class DlcPresetStateStore {
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final String STATE_BASE_NAME = "state";
    private static final String PRESETS_KEY = "presets";
    private static final String DISABLED_PATHS_KEY = "presetDisabledPaths";

    private DlcPresetStateStore() {
    }

    public static Path getStatePath() {
        Path configDir = CrossPlatformRuntime.configDir().resolve("dlc_manager");
        // The extension is chosen by JsonFormatUtil.resolveConfigPath from the base name "state".
        return JsonFormatUtil.resolveConfigPath(configDir, STATE_BASE_NAME);
    }

    public static Map<String, DlcPresetStatus> loadPresetStatus() {
        Map<String, DlcPresetStatus> result = new LinkedHashMap<>();
        Path path = getStatePath();
        if (path == null || !Files.exists(path)) {
            return result;
        }
        JsonObject root = JsonConfigIO.read(path, JsonConfigIO.Layout.GENERIC);
        if (root == null) {
            return result;
        }
        JsonObject presets = JsonCaseUtil.getObjectIgnoreCase(root, PRESETS_KEY);
        if (presets == null) {
            return result;
        }
        // Keys are kept exactly as written and in file order; each value goes through
        // DlcPresetStatus.fromString, and values that getAsString or fromString reject are
        // skipped.
        for (Map.Entry<String, JsonElement> entry : presets.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isJsonNull()) {
                continue;
            }
            try {
                String raw = entry.getValue().getAsString();
                DlcPresetStatus status = DlcPresetStatus.fromString(raw);
                result.put(entry.getKey(), status);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * A null map saves an empty "presets" object, clearing all statuses; if the folder cannot be
     * created nothing is written at all.
     */
    public static void savePresetStatus(Map<String, DlcPresetStatus> statuses) {
        if (statuses == null) {
            statuses = Map.of();
        }
        Path path = getStatePath();
        if (path == null) {
            return;
        }
        try {
            Files.createDirectories(path.getParent());
        } catch (IOException ignored) {
            return;
        }
        JsonObject root = JsonConfigIO.read(path, JsonConfigIO.Layout.GENERIC);
        if (root == null) {
            root = new JsonObject();
        }
        JsonObject presets = new JsonObject();
        for (Map.Entry<String, DlcPresetStatus> entry : statuses.entrySet()) {
            // Blank keys and null statuses are left out of the saved object.
            if (entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null) {
                continue;
            }
            presets.addProperty(entry.getKey(), entry.getValue().toConfigValue());
        }
        // Removing case-insensitively first means a key stored as "Presets" is replaced rather
        // than left beside the new "presets".
        JsonCaseUtil.removeIgnoreCase(root, PRESETS_KEY);
        root.add(PRESETS_KEY, presets);
        JsonConfigIO.write(path, root, JsonConfigIO.Layout.GENERIC);
    }

    public static Set<String> loadDisabledConflictPaths() {
        Set<String> result = new LinkedHashSet<>();
        Path path = getStatePath();
        if (path == null || !Files.exists(path)) {
            return result;
        }
        JsonObject root = JsonConfigIO.read(path, JsonConfigIO.Layout.GENERIC);
        if (root == null) {
            return result;
        }
        JsonArray array = JsonCaseUtil.getArrayIgnoreCase(root, DISABLED_PATHS_KEY);
        if (array == null) {
            return result;
        }
        for (JsonElement element : array) {
            if (element == null || element.isJsonNull()) {
                continue;
            }
            try {
                String value = element.getAsString();
                if (value == null) {
                    continue;
                }
                String trimmed = value.trim();
                // The set collapses duplicates after trimming and keeps first-seen order.
                if (!trimmed.isBlank()) {
                    result.add(trimmed);
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Same read, replace and write pattern as savePresetStatus; paths are stored as given,
     * untrimmed, skipping null and blank ones, while loadDisabledConflictPaths trims them on the
     * way back.
     */
    public static void saveDisabledConflictPaths(Set<String> paths) {
        if (paths == null) {
            paths = Set.of();
        }
        Path statePath = getStatePath();
        if (statePath == null) {
            return;
        }
        try {
            Files.createDirectories(statePath.getParent());
        } catch (IOException ignored) {
            return;
        }

        JsonObject root = JsonConfigIO.read(statePath, JsonConfigIO.Layout.GENERIC);
        if (root == null) {
            root = new JsonObject();
        }

        JsonArray array = new JsonArray();
        for (String path : paths) {
            if (path == null || path.isBlank()) {
                continue;
            }
            array.add(path);
        }
        JsonCaseUtil.removeIgnoreCase(root, DISABLED_PATHS_KEY);
        root.add(DISABLED_PATHS_KEY, array);
        JsonConfigIO.write(statePath, root, JsonConfigIO.Layout.GENERIC);
    }
}
