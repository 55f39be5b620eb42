/*
 * Keeps the mod's settings as one cached JSON tree, built from hard-coded defaults with the file's
 * values laid over them. The first getter or update call reaches load through root(), which reads
 * the file, merges it into the defaults and writes the file when nothing could be read. Every
 * getter goes through section() and the case-insensitive JsonCaseUtil readers, so a missing key
 * reads as "", 0 or false. Path getters split the raw setting on ';' and resolve each part against
 * the game dir. load, update, copy, save and root are synchronized on the class.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The mod's settings in {@code <config>/dlc_manager/config.json}: the sections server, api, ui,
 * paths, downloads and update. Sizes are kept in bytes and times in ms. Path settings are text
 * relative to the game dir, several roots separated by ';'; the getters return absolute,
 * normalized paths.
 */
public final class DlcPathConfig {
    /**
     * Null until the first load; after that, update changes this tree in place.
     */
    private static JsonObject config;

    private DlcPathConfig() {
    }

    /**
     * Builds a fresh tree on each call, so merging into it never alters the defaults. It also
     * fixes which sections and keys exist: merge only takes keys present here.
     */
    private static JsonObject defaults() {
        JsonObject server = new JsonObject();
        server.addProperty("serverSupport", false);
        server.addProperty("serverPort", 25580);
        server.addProperty("serverPassword", "");
        JsonObject api = new JsonObject();
        api.addProperty("apiEnabled", false);
        api.addProperty("apiPort", 25590);
        api.addProperty("apiToken", "");
        JsonObject ui = new JsonObject();
        ui.addProperty("isEnableAllButtonShown", true);
        ui.addProperty("isUpdateManagerOn", true);
        ui.addProperty("isSelfUpdateAutoCheckOn", true);
        ui.addProperty("isPresetFuncOn", true);
        JsonObject paths = new JsonObject();
        paths.addProperty("dlcRoot", "dlc");
        paths.addProperty("taczRoot", "dlc/tacz");
        paths.addProperty("resourcepackRoot", "resourcepacks");
        paths.addProperty("datapackRoot", "datapacks");
        JsonObject downloads = new JsonObject();
        downloads.addProperty("maxConcurrentDownloads", 4);
        downloads.addProperty("maxSegmentsPerFile", 4);
        // 1048576 bytes is 1 MiB.
        downloads.addProperty("minSegmentBytes", 1048576);
        downloads.addProperty("maxRetryCount", 3);
        downloads.addProperty("connectTimeoutMs", 10000);
        // 600000 ms is ten minutes.
        downloads.addProperty("taskTimeoutMs", 600000);
        JsonObject update = new JsonObject();
        update.addProperty("updateGithubRepoUrl", "");
        update.addProperty("modpackUrl", "");
        update.addProperty("selfUpdateUrl", "");
        JsonObject root = new JsonObject();
        root.add("server", server);
        root.add("api", api);
        root.add("ui", ui);
        root.add("paths", paths);
        root.add("downloads", downloads);
        root.add("update", update);
        return root;
    }

    public static Path getConfigPath() {
        return JsonFormatUtil.resolveConfigPath(CrossPlatformRuntime.configDir().resolve("dlc_manager"), "config");
    }

    /** Reads the file; settings it lacks keep their defaults, and a missing file is written with them. */
    public static synchronized void load() {
        JsonObject root = defaults();
        // A null result counts as no stored file.
        JsonObject stored = JsonConfigIO.read(getConfigPath(), JsonConfigIO.Layout.GENERIC);
        if (stored != null) {
            merge(root, stored);
        }
        // Set before save, because save reads through root(), which would call load again while
        // config is still null.
        config = root;
        // Only when nothing was read; a file that lacks some keys is not rewritten here.
        if (stored == null) {
            save();
        }
    }

    /** Takes the settings in sections (keys matched ignoring case) and writes the file. */
    public static synchronized void update(JsonObject sections) {
        // Passes through the same merge as load, so unknown sections or keys and non-primitive
        // values in sections are dropped.
        merge(root(), sections);
        save();
    }

    /** A copy of every setting, by section. */
    public static synchronized JsonObject copy() {
        // A deep copy, so changes by the caller do not reach the cached settings.
        return root().deepCopy();
    }

    public static synchronized void save() {
        try {
            // The parent folder is created on every save, so the first write works on a fresh
            // install.
            Files.createDirectories(getConfigPath().getParent());
            JsonConfigIO.write(getConfigPath(), root(), JsonConfigIO.Layout.GENERIC);
        } catch (IOException ignored) {
            // Unwritable config folder: the settings stay in memory.
        }
    }

    private static void merge(JsonObject target, JsonObject source) {
        // Loops over the target's sections, so sections that exist only in the source are ignored.
        for (Map.Entry<String, JsonElement> section : target.entrySet()) {
            JsonObject from = JsonCaseUtil.getObjectIgnoreCase(source, section.getKey());
            if (from == null) {
                continue;
            }
            // Every target section is an object, because it comes from defaults().
            JsonObject into = section.getValue().getAsJsonObject();
            // Iterates a copy of the keys while values are written into the object. The key keeps
            // the default's spelling: a file value "ServerPort": 1 is stored as "serverPort".
            for (String key : new ArrayList<>(into.keySet())) {
                JsonElement value = JsonCaseUtil.getIgnoreCase(from, key);
                // Objects, arrays and JSON null are skipped, so the default value stays in place.
                if (value != null && value.isJsonPrimitive()) {
                    into.add(key, value);
                }
            }
        }
    }

    private static synchronized JsonObject root() {
        // Loads lazily on first use; load is synchronized on the same class, and the lock is
        // reentrant.
        if (config == null) {
            load();
        }
        return config;
    }

    private static JsonObject section(String name) {
        // Looked up by exact name, which always works here because defaults() adds each section
        // and merge never removes one.
        return root().getAsJsonObject(name);
    }

    private static String string(String section, String key) {
        return JsonCaseUtil.getStringIgnoreCase(section(section), key, "");
    }

    private static int integer(String section, String key) {
        // The long is cast to int, so out-of-range values wrap: 4294967297 becomes 1.
        return (int) JsonCaseUtil.getLongIgnoreCase(section(section), key, 0);
    }

    private static boolean bool(String section, String key) {
        return JsonCaseUtil.getBooleanIgnoreCase(section(section), key, false);
    }

    private static List<Path> roots(String raw) {
        List<Path> roots = new ArrayList<>();
        // For example "dlc; mods/extra ;dlc" gives <game>/dlc and <game>/mods/extra. Blank or
        // unparsable parts make parsePathLenient return null and are skipped, and an absolute part
        // stays as it is through resolve.
        for (String part : raw.split(";")) {
            Path path = DlcPaths.parsePathLenient(part.trim());
            if (path != null) {
                Path resolved = CrossPlatformRuntime.gameDir().resolve(path).toAbsolutePath().normalize();
                // Duplicates after normalizing are dropped and order is kept, so the first root
                // written stays first, which getDlcRoot relies on.
                if (!roots.contains(resolved)) {
                    roots.add(resolved);
                }
            }
        }
        return roots;
    }

    public static List<Path> getDlcRoots() {
        return roots(getDlcRootRaw());
    }

    /** The main DLC root (the first one), or null when none is set. */
    public static Path getDlcRoot() {
        // An empty raw value splits into one blank part, which is skipped, so the list is empty
        // and this returns null.
        List<Path> roots = getDlcRoots();
        return roots.isEmpty() ? null : roots.get(0);
    }

    public static List<Path> getTaczDlcRoots() {
        return roots(getTaczRootRaw());
    }

    public static List<Path> getResourcepackRoots() {
        return roots(getResourcepackRootRaw());
    }

    public static List<Path> getDatapackRoots() {
        return roots(getDatapackRootRaw());
    }

    public static String getDlcRootRaw() {
        return string("paths", "dlcRoot");
    }

    public static String getTaczRootRaw() {
        return string("paths", "taczRoot");
    }

    public static String getResourcepackRootRaw() {
        return string("paths", "resourcepackRoot");
    }

    public static String getDatapackRootRaw() {
        return string("paths", "datapackRoot");
    }

    public static boolean isServerSupportOnServer() {
        return bool("server", "serverSupport");
    }

    public static int getServerPort() {
        return integer("server", "serverPort");
    }

    public static String getServerPassword() {
        return string("server", "serverPassword");
    }

    public static boolean isApiEnabled() {
        return bool("api", "apiEnabled");
    }

    public static int getApiPort() {
        return integer("api", "apiPort");
    }

    public static String getApiToken() {
        return string("api", "apiToken");
    }

    public static boolean isEnableAllButtonShown() {
        return bool("ui", "isEnableAllButtonShown");
    }

    public static boolean isUpdateManagerOn() {
        return bool("ui", "isUpdateManagerOn");
    }

    public static boolean isSelfUpdateAutoCheckOn() {
        return bool("ui", "isSelfUpdateAutoCheckOn");
    }

    public static boolean isPresetFuncOn() {
        return bool("ui", "isPresetFuncOn");
    }

    public static int getMaxConcurrentDownloads() {
        return integer("downloads", "maxConcurrentDownloads");
    }

    public static int getMaxSegmentsPerFile() {
        return integer("downloads", "maxSegmentsPerFile");
    }

    public static long getMinSegmentBytes() {
        // Read as a long directly instead of through integer(), so large sizes are not cut down to
        // int.
        return JsonCaseUtil.getLongIgnoreCase(section("downloads"), "minSegmentBytes", 0);
    }

    public static int getMaxRetryCount() {
        return integer("downloads", "maxRetryCount");
    }

    public static int getConnectTimeoutMs() {
        return integer("downloads", "connectTimeoutMs");
    }

    public static int getTaskTimeoutMs() {
        return integer("downloads", "taskTimeoutMs");
    }

    public static String getUpdateGithubRepoUrl() {
        return string("update", "updateGithubRepoUrl");
    }

    public static String getModpackUrl() {
        return string("update", "modpackUrl");
    }

    public static String getSelfUpdateUrl() {
        return string("update", "selfUpdateUrl");
    }
}
