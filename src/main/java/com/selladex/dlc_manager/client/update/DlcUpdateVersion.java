/*
 * Loads and saves one DLC root's version file. load fills a fresh object from the JSON, with keys
 * matched ignoring case and blank base or dlc values becoming 1.0.0. The object is then changed
 * through its setters and the live history list, and save writes every field back under lower-case
 * keys. Each save replaces the whole file with these fields only, so keys it does not know are
 * dropped.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.core.JsonConfigIO;
import com.selladex.dlc_manager.core.JsonFormatUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The DLC root's version file: the base and DLC versions, the version rolled back from, the
 * version whose changelog was last shown, and the history of applied updates.
 */
public class DlcUpdateVersion {
    public static final String DEFAULT_VERSION = "1.0.0";

    private final Path file;
    private String base = DEFAULT_VERSION;
    private String dlc = DEFAULT_VERSION;
    private String rollbackFrom = "";
    private String changelogShown = "";
    /**
     * getHistory returns this list itself, so entries a caller adds or changes go into the next
     * save.
     */
    private final List<DlcUpdateMeta> history = new ArrayList<>();

    private DlcUpdateVersion(Path file) {
        this.file = file;
    }

    /** The version file of the root; a missing file gives 1.0.0 and 1.0.0. A null root gives null. */
    public static DlcUpdateVersion load(Path dlcRoot) {
        if (dlcRoot == null) {
            return null;
        }
        // The path is kept even when no file exists yet, so a later save can create it.
        DlcUpdateVersion version = new DlcUpdateVersion(JsonFormatUtil.resolveConfigPath(dlcRoot, "version"));
        JsonObject json = JsonConfigIO.read(version.file, JsonConfigIO.Layout.GENERIC);
        if (json != null) {
            // Only base and dlc go through orDefault, so " 2.1.0 " becomes "2.1.0" and "" becomes
            // 1.0.0. rollback_from and changelog_shown are kept as read, with "" when absent.
            version.base = orDefault(JsonCaseUtil.getStringIgnoreCase(json, "base", ""));
            version.dlc = orDefault(JsonCaseUtil.getStringIgnoreCase(json, "dlc", ""));
            version.rollbackFrom = JsonCaseUtil.getStringIgnoreCase(json, "rollback_from", "");
            version.changelogShown = JsonCaseUtil.getStringIgnoreCase(json, "changelog_shown", "");
            JsonArray entries = JsonCaseUtil.getArrayIgnoreCase(json, "history");
            if (entries != null) {
                for (JsonElement entry : entries) {
                    // Entries that are not objects are skipped without error.
                    if (entry.isJsonObject()) {
                        version.history.add(DlcUpdateMeta.fromJson(entry.getAsJsonObject()));
                    }
                }
            }
        }
        return version;
    }

    /**
     * Null or whitespace-only input gives DEFAULT_VERSION; anything else is trimmed, so " 3.0 "
     * gives "3.0".
     */
    static String orDefault(String version) {
        return version == null || version.isBlank() ? DEFAULT_VERSION : version.trim();
    }

    public void save() throws IOException {
        JsonObject json = new JsonObject();
        // A fresh object is built rather than editing the one read, which is why unknown keys from
        // the old file are not kept.
        json.addProperty("base", base);
        json.addProperty("dlc", dlc);
        json.addProperty("rollback_from", rollbackFrom);
        json.addProperty("changelog_shown", changelogShown);
        JsonArray entries = new JsonArray();
        history.forEach(meta -> entries.add(meta.toJson()));
        json.add("history", entries);
        // The parent folder is created so saving into a root with no version file yet works.
        Files.createDirectories(file.getParent());
        if (!JsonConfigIO.write(file, json, JsonConfigIO.Layout.GENERIC)) {
            throw new IOException("Failed to write " + file);
        }
    }

    /** The version as one label, "base+dlc". */
    public String getLabel() {
        return label(base, dlc);
    }

    /** A version as one label, "base+dlc", a blank part being 1.0.0. */
    public static String label(String base, String dlc) {
        // Each part is normalized on its own: label("", " 2.0 ") gives "1.0.0+2.0".
        return orDefault(base) + "+" + orDefault(dlc);
    }

    public String getBase() {
        return base;
    }

    public String getDlc() {
        return dlc;
    }

    void setVersion(String base, String dlc) {
        // Values are normalized the same way as in load, so a blank argument resets that part to
        // 1.0.0.
        this.base = orDefault(base);
        this.dlc = orDefault(dlc);
    }

    public String getRollbackFrom() {
        return rollbackFrom;
    }

    void setRollbackFrom(String rollbackFrom) {
        this.rollbackFrom = rollbackFrom;
    }

    public String getChangelogShown() {
        return changelogShown;
    }

    public void setChangelogShown(String changelogShown) {
        this.changelogShown = changelogShown;
    }

    /** The applied updates, oldest first, with those rolled back marked. */
    public List<DlcUpdateMeta> getHistory() {
        return history;
    }
}
