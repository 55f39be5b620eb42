/*
 * Collects preset definitions from every configured DLC root. loadAll visits each distinct root
 * once, makes sure its preset folder exists, walks that folder recursively for JSON-named files
 * and turns each readable one into a DlcPresetEntry via readEntry, then sorts the combined list by
 * file name ignoring case. Every entry starts as DlcPresetStatus.OFF; saved status is not applied
 * here.
 */
package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.core.JsonConfigIO;
import com.selladex.dlc_manager.core.JsonFormatUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class DlcPresetLoader {
    private DlcPresetLoader() {
    }

    public static List<DlcPresetEntry> loadAll() {
        return loadAll(DlcPathConfig.getDlcRoots());
    }

    /**
     * Null and repeated roots are skipped through the seen set, as is a root whose preset folder
     * is still not a directory after ensurePresetRoot.
     */
    public static List<DlcPresetEntry> loadAll(List<Path> roots) {
        List<DlcPresetEntry> entries = new ArrayList<>();
        if (roots == null || roots.isEmpty()) {
            return entries;
        }
        Set<Path> seen = new HashSet<>();
        for (Path root : roots) {
            if (root == null || seen.contains(root)) {
                continue;
            }
            seen.add(root);
            Path presetRoot = ensurePresetRoot(root);
            if (!Files.isDirectory(presetRoot)) {
                continue;
            }
            // A failure while walking one root abandons only the rest of that root; entries
            // already gathered are kept and later roots are still tried. Files.walk can raise
            // errors lazily from the stream as UncheckedIOException, hence both types.
            try (Stream<Path> stream = Files.walk(presetRoot)) {
                stream.filter(p -> p.getFileName() != null && JsonFormatUtil.isJsonName(p.getFileName().toString()))
                        .forEach(p -> {
                            DlcPresetEntry entry = readEntry(p, presetRoot);
                            if (entry != null) {
                                entries.add(entry);
                            }
                        });
            } catch (IOException | UncheckedIOException ignored) {
            }
        }
        // List.sort is stable, so names equal apart from case keep their walk order.
        entries.sort((a, b) -> a.getFileName().compareToIgnoreCase(b.getFileName()));
        return entries;
    }

    /**
     * Creation failure is swallowed, so the returned path may not exist; null comes back only for
     * a null root.
     */
    public static Path ensurePresetRoot(Path dlcRoot) {
        if (dlcRoot == null) {
            return null;
        }
        Path presetRoot = dlcRoot.resolve("preset");
        if (!Files.exists(presetRoot)) {
            try {
                Files.createDirectories(presetRoot);
            } catch (IOException ignored) {
            }
        }
        return presetRoot;
    }

    private static DlcPresetEntry readEntry(Path path, Path presetRoot) {
        JsonObject obj = JsonConfigIO.read(path, JsonConfigIO.Layout.GENERIC);
        // A null read result leaves the file out of the list.
        if (obj == null) {
            return null;
        }
        Map<String, String> displayName = readLangMap(JsonCaseUtil.getObjectIgnoreCase(obj, "DisplayName"));
        Map<String, String> tip = readLangMap(JsonCaseUtil.getObjectIgnoreCase(obj, "tip"));
        List<String> enable = readStringArray(JsonCaseUtil.getArrayIgnoreCase(obj, "enable"));
        List<String> conflicts = readStringArray(JsonCaseUtil.getArrayIgnoreCase(obj, "conflicts"));
        // All keys here match case-insensitively; a missing "alarm" defaults to false.
        boolean alarm = JsonCaseUtil.getBooleanIgnoreCase(obj, "alarm", false);
        String fileName = stripExtension(path.getFileName().toString());
        String id = buildId(path, presetRoot);
        return new DlcPresetEntry(
                id,
                fileName,
                path,
                displayName,
                tip,
                enable,
                conflicts,
                alarm,
                DlcPresetStatus.OFF
        );
    }

    /**
     * Null values and values getAsString rejects are dropped, as are keys normalizeLangKey maps to
     * null; when two keys normalize alike, the later one in iteration order wins.
     */
    private static Map<String, String> readLangMap(JsonObject obj) {
        if (obj == null || obj.isJsonNull()) {
            return Map.of();
        }
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isJsonNull()) {
                continue;
            }
            try {
                String value = entry.getValue().getAsString();
                if (value == null) {
                    continue;
                }
                String key = JsonCaseUtil.normalizeLangKey(entry.getKey());
                if (key != null) {
                    map.put(key, value);
                }
            } catch (Exception ignored) {
            }
        }
        return map;
    }

    /**
     * Order and duplicates are kept; values are trimmed and blanks dropped, so ["  a ", "", "a"]
     * gives ["a", "a"].
     */
    private static List<String> readStringArray(JsonArray array) {
        if (array == null || array.isJsonNull()) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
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
                if (!trimmed.isEmpty()) {
                    result.add(trimmed);
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    private static String buildId(Path path, Path presetRoot) {
        if (presetRoot == null) {
            return stripExtension(path.getFileName().toString());
        }
        try {
            // Backslashes become '/' so ids match across platforms: sub\x.json relative to the
            // root becomes sub/x.json before the extension is stripped, keeping same-named files
            // in different folders distinct. If relativize throws, only the bare file name is
            // used.
            String relative = presetRoot.relativize(path).toString().replace('\\', '/');
            return stripExtension(relative);
        } catch (Exception ignored) {
            return stripExtension(path.getFileName().toString());
        }
    }

    private static String stripExtension(String name) {
        return JsonFormatUtil.stripConfigExtension(name);
    }
}
