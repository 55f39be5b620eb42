/*
 * Turns per-item JSON metadata into TooltipData values. loadTooltips walks a root's info folder,
 * reads each JSON-named file and maps its name without the extension to what parse builds. parse
 * reads each known key case-insensitively, with its own default. resolveLang is a shared fallback
 * chain that DlcItem and DlcNoticeConfig also use for display names, texts and URLs. TooltipData
 * only stores the parsed values, and its fileNames is never null.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Reads item metadata from a DLC root's "info" folder: one JSON file per item, named after the item's
 * file name ("info/pack.zip.json" describes "pack.zip"). Keys are matched ignoring case.
 */
public class DlcTooltipLoader {
    /**
     * Returns an empty map for a null root or a missing info folder.
     */
    public Map<String, TooltipData> loadTooltips(Path dlcRoot) {
        Map<String, TooltipData> tooltips = new LinkedHashMap<>();
        Path infoDir = dlcRoot == null ? null : dlcRoot.resolve("info");
        if (infoDir == null || !Files.isDirectory(infoDir)) {
            return tooltips;
        }
        // Files.walk also enters subfolders, and the key is only the file name. So of
        // info/a/pack.zip.json and info/b/pack.zip.json, the one sorted later (b) replaces the
        // other.
        try (Stream<Path> files = Files.walk(infoDir)) {
            // Collected to a list before reading, in sorted path order, so the result does not
            // depend on the walk order.
            for (Path file : files.filter(p -> JsonFormatUtil.isJsonName(p.getFileName().toString())).sorted().toList()) {
                JsonObject json = JsonConfigIO.read(file, JsonConfigIO.Layout.GENERIC);
                // A file that reads as null is skipped, and the other files are still loaded.
                if (json != null) {
                    tooltips.put(JsonFormatUtil.stripConfigExtension(file.getFileName().toString()), parse(json));
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // An unreadable info folder gives the metadata read so far.
        }
        return tooltips;
    }

    /** The metadata of one item, as an info or remote file writes it. */
    public static TooltipData parse(JsonObject json) {
        // The default is null, so a missing "type" can be told apart from an invalid one.
        String rawType = JsonCaseUtil.getStringIgnoreCase(json, "type", null);
        DlcType type = null;
        if (rawType != null) {
            try {
                // Trimmed and upper-cased with Locale.ROOT, so a lower-case value with spaces
                // still matches a constant, whatever the system locale.
                type = DlcType.valueOf(rawType.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // An unknown type leaves the detected one in place.
            }
        }
        // A present but unknown type gives hasTypeField true and typeValid false. in_list and
        // allow_enable_by_all default to true, and the other flags default to false.
        return new TooltipData(
                JsonCaseUtil.getStringIgnoreCase(json, "identifier", null),
                JsonCaseUtil.getLangMapIgnoreCase(json, "tip"),
                JsonCaseUtil.getLangMapIgnoreCase(json, "DisplayName"),
                type,
                rawType != null,
                type != null,
                JsonCaseUtil.getBooleanIgnoreCase(json, "config_type", false),
                JsonCaseUtil.getBooleanIgnoreCase(json, "in_list", true),
                JsonCaseUtil.getBooleanIgnoreCase(json, "hidden", false),
                JsonCaseUtil.getBooleanIgnoreCase(json, "allow_enable_by_all", true),
                JsonCaseUtil.getStringListIgnoreCase(json, "dependencies"),
                JsonCaseUtil.getStringListIgnoreCase(json, "conflicts"),
                JsonCaseUtil.getStringIgnoreCase(json, "applied_target", null),
                JsonCaseUtil.getStringIgnoreCase(json, "redirect_url", null),
                JsonCaseUtil.getStringListIgnoreCase(json, "files"),
                JsonCaseUtil.getBooleanIgnoreCase(json, "alarm", false));
    }

    /** The text for the language, else for en_us, else the first non-blank one, else the fallback. */
    public static String resolveLang(Map<String, String> texts, String lang, String fallback) {
        if (texts != null && !texts.isEmpty()) {
            String key = JsonCaseUtil.normalizeLangKey(lang);
            // The requested language first, then en_us. For lang ja_jp and {"en_us": "Hi",
            // "ja_jp": " "} the result is "Hi".
            for (String candidate : new String[]{texts.get(key), texts.get("en_us")}) {
                if (candidate != null && !candidate.isBlank()) {
                    return candidate;
                }
            }
            // Otherwise the first non-blank text in the map's iteration order.
            for (String value : texts.values()) {
                if (value != null && !value.isBlank()) {
                    return value;
                }
            }
        }
        // Also reached for a null or empty map.
        return fallback;
    }

    /**
     * The parsed metadata of one item.
     */
    public static class TooltipData {
        private final String identifier;
        private final Map<String, String> tips;
        private final Map<String, String> displayName;
        private final DlcType type;
        /**
         * True whenever the JSON had a "type" key, even one that named no known type.
         */
        private final boolean hasTypeField;
        private final boolean typeValid;
        private final boolean configType;
        private final boolean inList;
        private final boolean hidden;
        private final boolean allowEnableByAll;
        private final List<String> dependencies;
        private final List<String> conflicts;
        private final String appliedTargetRaw;
        private final String redirectUrl;
        /**
         * The names listed under "files".
         */
        private final List<String> fileNames;
        private final boolean alarm;

        public TooltipData(String identifier, Map<String, String> tips, Map<String, String> displayName, DlcType type,
                           boolean hasTypeField, boolean typeValid, boolean configType, boolean inList, boolean hidden,
                           boolean allowEnableByAll, List<String> dependencies, List<String> conflicts,
                           String appliedTargetRaw, String redirectUrl, List<String> fileNames, boolean alarm) {
            this.identifier = identifier;
            this.tips = tips;
            this.displayName = displayName;
            this.type = type;
            this.hasTypeField = hasTypeField;
            this.typeValid = typeValid;
            this.configType = configType;
            this.inList = inList;
            this.hidden = hidden;
            this.allowEnableByAll = allowEnableByAll;
            this.dependencies = dependencies;
            this.conflicts = conflicts;
            this.appliedTargetRaw = appliedTargetRaw;
            this.redirectUrl = redirectUrl;
            // A null list becomes an empty one, so callers can iterate without a null check.
            this.fileNames = fileNames == null ? List.of() : fileNames;
            this.alarm = alarm;
        }

        public String getIdentifier() {
            return identifier;
        }

        public Map<String, String> getTips() {
            return tips;
        }

        public Map<String, String> getDisplayName() {
            return displayName;
        }

        public DlcType getType() {
            return type;
        }

        public boolean hasTypeField() {
            return hasTypeField;
        }

        public boolean isTypeValid() {
            return typeValid;
        }

        public boolean isConfigType() {
            return configType;
        }

        public boolean isInList() {
            return inList;
        }

        public boolean isHidden() {
            return hidden;
        }

        public boolean isAllowEnableByAll() {
            return allowEnableByAll;
        }

        public List<String> getDependencies() {
            return dependencies;
        }

        public List<String> getConflicts() {
            return conflicts;
        }

        public String getAppliedTargetRaw() {
            return appliedTargetRaw;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public List<String> getFileNames() {
            return fileNames;
        }

        public boolean isAlarm() {
            return alarm;
        }
    }
}
