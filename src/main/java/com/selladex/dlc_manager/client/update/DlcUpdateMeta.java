/*
 * Holds one record of the version history and converts it to and from JSON for storage. Every
 * field is fixed at construction except rolledBack, which rollbackTo sets and applyPackage checks
 * when the same step is applied again. The created and replaced lists, together with the backup
 * folder name, are what rollback walks to restore the game folder.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.core.DlcTooltipLoader;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * One applied update in the version history: the transition, its changelog, and what rollback
 * needs: the backup folder, the files the update created and the files it replaced or removed.
 */
public class DlcUpdateMeta {
    private final String baseOld;
    private final String dlcOld;
    private final String baseNew;
    private final String dlcNew;
    private final Map<String, String> changelog;
    /**
     * Name of the folder under update/backup that applyPackage created for this step; rollbackTo
     * resolves the backup files inside it.
     */
    private final String backup;
    private final List<String> created;
    private final List<String> replaced;
    private boolean rolledBack;

    public DlcUpdateMeta(String baseOld, String dlcOld, String baseNew, String dlcNew, Map<String, String> changelog,
                         String backup, List<String> created, List<String> replaced) {
        this.baseOld = baseOld;
        this.dlcOld = dlcOld;
        this.baseNew = baseNew;
        this.dlcNew = dlcNew;
        this.changelog = changelog;
        this.backup = backup;
        this.created = created;
        this.replaced = replaced;
    }

    static DlcUpdateMeta fromJson(JsonObject json) {
        // Any missing key reads as "", so the blank checks in toLabel never see null from this
        // path.
        DlcUpdateMeta meta = new DlcUpdateMeta(
                JsonCaseUtil.getStringIgnoreCase(json, "baseOld", ""),
                JsonCaseUtil.getStringIgnoreCase(json, "dlcOld", ""),
                JsonCaseUtil.getStringIgnoreCase(json, "baseNew", ""),
                JsonCaseUtil.getStringIgnoreCase(json, "dlcNew", ""),
                JsonCaseUtil.getLangMapIgnoreCase(json, "changelog"),
                JsonCaseUtil.getStringIgnoreCase(json, "backup", ""),
                JsonCaseUtil.getStringListIgnoreCase(json, "created"),
                JsonCaseUtil.getStringListIgnoreCase(json, "replaced"));
        // Set after construction because the constructor has no parameter for it; a record built
        // by the constructor starts as not rolled back.
        meta.rolledBack = JsonCaseUtil.getBooleanIgnoreCase(json, "rolledBack", false);
        return meta;
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("baseOld", baseOld);
        json.addProperty("dlcOld", dlcOld);
        json.addProperty("baseNew", baseNew);
        json.addProperty("dlcNew", dlcNew);
        JsonObject log = new JsonObject();
        // The changelog is written as a language-to-text object, which fromJson reads back through
        // getLangMapIgnoreCase.
        changelog.forEach(log::addProperty);
        json.add("changelog", log);
        json.addProperty("backup", backup);
        JsonArray files = new JsonArray();
        created.forEach(files::add);
        json.add("created", files);
        JsonArray kept = new JsonArray();
        replaced.forEach(kept::add);
        json.add("replaced", kept);
        json.addProperty("rolledBack", rolledBack);
        return json;
    }

    public String getBaseOld() {
        return baseOld;
    }

    public String getDlcOld() {
        return dlcOld;
    }

    public String getBaseNew() {
        return baseNew;
    }

    public String getDlcNew() {
        return dlcNew;
    }

    /** The version before the update, "base+dlc". */
    public String fromLabel() {
        return DlcUpdateVersion.label(baseOld, dlcOld);
    }

    /** The version after the update, "base+dlc"; a blank new part is unchanged. */
    public String toLabel() {
        // Example: baseOld 1.0.0, dlcOld 1.2, baseNew "" and dlcNew 1.3 give label("1.0.0",
        // "1.3"). baseNew and dlcNew must not be null here.
        return DlcUpdateVersion.label(baseNew.isBlank() ? baseOld : baseNew, dlcNew.isBlank() ? dlcOld : dlcNew);
    }

    Map<String, String> getChangelog() {
        return changelog;
    }

    public String resolveChangelog(String lang) {
        return DlcTooltipLoader.resolveLang(changelog, lang, "");
    }

    String getBackup() {
        return backup;
    }

    /** Game-relative paths the update wrote where nothing was. */
    List<String> getCreated() {
        return created;
    }

    /** Game-relative paths the update replaced or removed; the i-th original is kept as backup file i. */
    List<String> getReplaced() {
        // Example: if the second path added here was a folder, its copy lives at <backup>/1, and
        // rollbackTo deletes the path and copies <backup>/1 back into its place.
        return replaced;
    }

    public boolean isRolledBack() {
        return rolledBack;
    }

    void setRolledBack(boolean rolledBack) {
        this.rolledBack = rolledBack;
    }
}
