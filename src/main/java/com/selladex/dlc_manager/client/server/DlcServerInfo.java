/*
 * Wraps the JSON object a server sends and reads each value from it again on every call, with a
 * fixed default when a key is absent: "" for strings and 25575 for the RCON port. Items from all
 * groups are gathered into one flat list, and preset statuses become DlcPresetStatus values keyed
 * by preset id, so callers never walk the JSON themselves.
 */
package com.selladex.dlc_manager.client.server;

import com.selladex.dlc_manager.client.preset.DlcPresetStatus;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What a server tells of itself over the DLC link: versions, DLC items, preset statuses and RCON settings. */
public class DlcServerInfo {
    /**
     * Kept as given and never changed here, so every getter reads from the same object.
     */
    private final JsonObject data;

    public DlcServerInfo(JsonObject data) {
        this.data = data;
    }

    public String getLabel() {
        return JsonCaseUtil.getStringIgnoreCase(data, "label", "");
    }

    public String getBase() {
        return JsonCaseUtil.getStringIgnoreCase(data, "base", "");
    }

    public String getDlc() {
        return JsonCaseUtil.getStringIgnoreCase(data, "dlc", "");
    }

    /** The items of every group, as the API lists them (id, identifier, name, type, enabled, pending, ...). */
    public List<JsonObject> getItems() {
        List<JsonObject> items = new ArrayList<>();
        JsonArray groups = JsonCaseUtil.getArrayIgnoreCase(data, "groups");
        // A missing groups array, or a group without items, adds nothing; a group or item that is
        // not a JSON object makes getAsJsonObject throw.
        for (JsonElement group : groups == null ? new JsonArray() : groups) {
            JsonArray groupItems = JsonCaseUtil.getArrayIgnoreCase(group.getAsJsonObject(), "items");
            for (JsonElement item : groupItems == null ? new JsonArray() : groupItems) {
                items.add(item.getAsJsonObject());
            }
        }
        return items;
    }

    public Map<String, DlcPresetStatus> getPresetStatuses() {
        Map<String, DlcPresetStatus> statuses = new LinkedHashMap<>();
        JsonObject presets = JsonCaseUtil.getObjectIgnoreCase(data, "presets");
        if (presets != null) {
            presets.entrySet().forEach(entry -> statuses.put(entry.getKey(), DlcPresetStatus.fromString(entry.getValue().getAsString())));
        }
        return statuses;
    }

    public DlcPresetStatus getPresetStatus(String id) {
        // Builds the whole map again on each call; an id the server did not list counts as OFF.
        return getPresetStatuses().getOrDefault(id, DlcPresetStatus.OFF);
    }

    public int getRconPort() {
        return (int) JsonCaseUtil.getLongIgnoreCase(data, "rconPort", 25575);
    }

    public String getRconPassword() {
        return JsonCaseUtil.getStringIgnoreCase(data, "rconPassword", "");
    }
}
