/*
 * Keeps the saved servers and the last selected key as static state shared by the whole client,
 * with every access guarded by the class lock. load replaces the in-memory list with what the
 * servers file holds; setEntries and setLastSelectedKey change memory only; save writes memory
 * back. Nothing reaches disk until save is called. Callers get copies of the list, so a change to
 * the list itself has no effect until it is passed to setEntries.
 */
package com.selladex.dlc_manager.client.server;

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
import java.util.ArrayList;
import java.util.List;

/** The saved servers and the last one selected, in {@code <config>/dlc_manager/servers.json}. */
public final class DlcServerList {
    /**
     * Order is kept through load and save, since entries are read and written in array order.
     */
    private static final List<DlcServerEntry> ENTRIES = new ArrayList<>();
    private static String lastSelectedKey;

    private DlcServerList() {
    }

    private static Path path() {
        return JsonFormatUtil.resolveConfigPath(CrossPlatformRuntime.configDir().resolve("dlc_manager"), "servers");
    }

    public static synchronized void load() {
        // Cleared first, so a second load never duplicates entries; elements of the servers array
        // that are not objects are skipped.
        ENTRIES.clear();
        JsonObject root = JsonConfigIO.read(path(), JsonConfigIO.Layout.GENERIC);
        JsonArray servers = JsonCaseUtil.getArrayIgnoreCase(root, "servers");
        for (JsonElement element : servers == null ? new JsonArray() : servers) {
            if (element.isJsonObject()) {
                JsonObject json = element.getAsJsonObject();
                DlcServerEntry entry = new DlcServerEntry();
                entry.name = JsonCaseUtil.getStringIgnoreCase(json, "name", "");
                entry.host = JsonCaseUtil.getStringIgnoreCase(json, "host", "");
                // A missing port reads as 0; the long is narrowed to int.
                entry.port = (int) JsonCaseUtil.getLongIgnoreCase(json, "port", 0);
                entry.password = JsonCaseUtil.getStringIgnoreCase(json, "password", "");
                entry.useTcp = JsonCaseUtil.getBooleanIgnoreCase(json, "useTcp", true);
                ENTRIES.add(entry);
            }
        }
        // Null when the file has no lastSelected value; save then writes it back as a JSON null.
        lastSelectedKey = JsonCaseUtil.getStringIgnoreCase(root, "lastSelected", null);
    }

    public static synchronized List<DlcServerEntry> getEntries() {
        // A new list holding the same entry objects: editing a returned entry's fields changes the
        // stored entry too, but adding to or removing from the list does not.
        return new ArrayList<>(ENTRIES);
    }

    public static synchronized void setEntries(List<DlcServerEntry> entries) {
        ENTRIES.clear();
        ENTRIES.addAll(entries);
    }

    public static synchronized String getLastSelectedKey() {
        return lastSelectedKey;
    }

    public static synchronized void setLastSelectedKey(String key) {
        lastSelectedKey = key;
    }

    public static synchronized void save() {
        JsonArray servers = new JsonArray();
        for (DlcServerEntry entry : ENTRIES) {
            // Null entries, which setEntries lets in, are left out of the file.
            if (entry != null) {
                JsonObject json = new JsonObject();
                json.addProperty("name", entry.name);
                json.addProperty("host", entry.host);
                json.addProperty("port", entry.port);
                json.addProperty("password", entry.password);
                json.addProperty("useTcp", entry.useTcp);
                servers.add(json);
            }
        }
        JsonObject root = new JsonObject();
        root.add("servers", servers);
        root.addProperty("lastSelected", lastSelectedKey);
        try {
            Files.createDirectories(path().getParent());
            JsonConfigIO.write(path(), root, JsonConfigIO.Layout.GENERIC);
        } catch (IOException ignored) {
            // Unwritable config folder: the list stays in memory.
        }
    }
}
