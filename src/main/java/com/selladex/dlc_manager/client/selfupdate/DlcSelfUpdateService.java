/*
 * Checks for, downloads and rolls back updates of this mod's own jar. checkForUpdate fetches the
 * remote JSON into a temporary file and compares its version with the running one. downloadUpdate
 * copies the running jar aside and downloads the new one into the mods folder. When the names
 * differ it schedules the old jar's removal, then appends a Step to the history file.
 * rollbackToPrevious reads that history, picks the latest step that can still be undone and
 * restores its kept jar. A per-version skip marker in DlcUpdateSkipStore lets the prompt be
 * dismissed for one release.
 */
package com.selladex.dlc_manager.client.selfupdate;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.helper.DlcFileOpsHelperClient;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateSkipStore;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.core.JsonConfigIO;
import com.selladex.dlc_manager.core.JsonFormatUtil;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Updates this mod itself. The "update.selfUpdateUrl" setting names a JSON document with the
 * latest "version", the "url" of its jar and an optional "changelog". A download puts the new jar
 * into mods/, keeps the running jar for a rollback and leaves its removal for the next start; each
 * step is recorded in {@code <config>/dlc_manager/self_update.json}.
 */
public final class DlcSelfUpdateService {
    public static final String MOD_ID = "dlc_manager";
    /**
     * Section name under which the skipped version is stored in the shared skip store.
     */
    private static final String SKIP_SECTION = "self_update";

    private DlcSelfUpdateService() {
    }

    /**
     * When no URL is set, only currentVersion is filled. Any failed check leaves hasUpdate false.
     */
    public static class SelfUpdateResult {
        public String currentVersion;
        public String latestVersion;
        public boolean hasUpdate;
        public String downloadUrl;
        public String changelog;
    }

    public static class DownloadResult {
        /**
         * On success, message holds the downloaded jar's path; on failure, a reason code or the
         * exception's message.
         */
        public boolean success;
        public String message;

        DownloadResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    /** One self-update: the versions, the kept previous jar and the new jar's name. */
    public static class Step {
        public final String fromVersion;
        public final String toVersion;
        public final String changelog;
        /**
         * Path of the kept copy of the replaced jar, or empty when no running jar was found.
         */
        final String previousJar;
        /**
         * File name only; rollback resolves it against the mods folder.
         */
        final String newJar;
        public boolean rolledBack;

        public Step(String fromVersion, String toVersion, String changelog, String previousJar, String newJar) {
            this.fromVersion = fromVersion;
            this.toVersion = toVersion;
            this.changelog = changelog;
            this.previousJar = previousJar;
            this.newJar = newJar;
        }

        /** True when the jar it replaced is kept, so that it can be put back. */
        public boolean canRollBack() {
            // Rolled-back steps, steps with no kept jar and steps whose kept file no longer exists
            // all return false.
            return !rolledBack && !previousJar.isBlank() && Files.exists(Path.of(previousJar));
        }
    }

    public static class SelfUpdateHistory {
        public final List<Step> steps = new ArrayList<>();
    }

    private static Path dataDir() {
        return CrossPlatformRuntime.configDir().resolve("dlc_manager");
    }

    public static SelfUpdateResult checkForUpdate() {
        SelfUpdateResult result = new SelfUpdateResult();
        result.currentVersion = CrossPlatformRuntime.modVersion(MOD_ID);
        String url = DlcPathConfig.getSelfUpdateUrl();
        // With no URL configured, no request is made and hasUpdate stays false.
        if (url.isBlank()) {
            return result;
        }
        try {
            // The document is downloaded to a temporary file under the data folder, read, then
            // deleted.
            Path document = DlcDownloadService.download(url, dataDir().resolve("tmp"), "self_update_check.json", null, null);
            JsonObject json = JsonParser.parseString(Files.readString(document)).getAsJsonObject();
            Files.deleteIfExists(document);
            result.latestVersion = JsonCaseUtil.getStringIgnoreCase(json, "version", "").trim();
            result.downloadUrl = JsonCaseUtil.getStringIgnoreCase(json, "url", "").trim();
            result.changelog = JsonCaseUtil.getStringIgnoreCase(json, "changelog", "");
            // An update needs a version, a URL and compareVersions ranking the latest above the
            // current, for example 1.2.0 over 1.1.9. Equal versions do not count.
            result.hasUpdate = !result.latestVersion.isEmpty() && !result.downloadUrl.isEmpty()
                    && DlcUpdateService.compareVersions(result.latestVersion, result.currentVersion) > 0;
        } catch (IOException | RuntimeException ex) {
            result.hasUpdate = false;
        }
        return result;
    }

    public static DownloadResult downloadUpdate(SelfUpdateResult result) {
        if (result == null || !result.hasUpdate) {
            return new DownloadResult(false, "no_update");
        }
        try {
            Path mods = DlcPaths.modsDir();
            // The file name comes from the URL. If none can be taken or it is not a .jar, a name
            // such as dlc_manager-1.2.0.jar is built from the latest version.
            String name = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(result.downloadUrl));
            if (name == null || !name.endsWith(".jar")) {
                name = MOD_ID + "-" + result.latestVersion + ".jar";
            }
            // The running jar is found by the id and version in its fabric.mod.json, not by file
            // name. If none is found, there is no rollback copy and nothing is scheduled for
            // removal.
            Path running = findModJar(mods, result.currentVersion);
            String previous = "";
            if (running != null) {
                Path kept = dataDir().resolve("self_update").resolve(running.getFileName().toString());
                Files.createDirectories(kept.getParent());
                // The copy is made before the download, so a rollback still has the old jar even
                // when the download writes over a file of the same name.
                Files.copy(running, kept, StandardCopyOption.REPLACE_EXISTING);
                previous = kept.toString();
            }
            Path downloaded = DlcDownloadService.download(result.downloadUrl, mods, name, null, null);
            // When the names match, the download already replaced the old jar in place; otherwise
            // the running jar is scheduled for deletion by the helper.
            if (running != null && !running.getFileName().equals(downloaded.getFileName())) {
                DlcFileOpsHelperClient.FileOpResult removal = DlcFileOpsHelperClient.scheduleDelete(running);
                if (!removal.ok()) {
                    // If scheduling fails, the new jar stays in mods but no history step is
                    // written.
                    return new DownloadResult(false, removal.message());
                }
            }
            SelfUpdateHistory history = loadHistory();
            history.steps.add(new Step(result.currentVersion, result.latestVersion,
                    result.changelog == null ? "" : result.changelog, previous, name));
            saveHistory(history);
            return new DownloadResult(true, downloaded.toString());
        } catch (IOException | RuntimeException ex) {
            return new DownloadResult(false, ex.getMessage());
        }
    }

    /** The jar in mods/ whose fabric.mod.json is this mod's at that version. */
    private static Path findModJar(Path mods, String version) throws IOException {
        if (!Files.isDirectory(mods)) {
            return null;
        }
        try (Stream<Path> files = Files.list(mods)) {
            // Jars are checked in sorted path order and the first match wins, so with two copies
            // of the same version the first in that order is used.
            for (Path jar : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                try (ZipFile zip = new ZipFile(jar.toFile())) {
                    ZipEntry entry = zip.getEntry("fabric.mod.json");
                    if (entry != null) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                            if (MOD_ID.equals(JsonCaseUtil.getStringIgnoreCase(json, "id", ""))
                                    && version.equals(JsonCaseUtil.getStringIgnoreCase(json, "version", ""))) {
                                return jar;
                            }
                        }
                    }
                } catch (IOException | RuntimeException notAModJar) {
                    // Skipped.
                }
            }
        }
        return null;
    }

    /**
     * Records only the latest version, so a newer release no longer matches and prompts again.
     */
    public static void skipPromptForUpdate(SelfUpdateResult result) {
        if (result == null || !result.hasUpdate) {
            return;
        }
        JsonObject section = new JsonObject();
        section.addProperty("version", result.latestVersion);
        try {
            DlcUpdateSkipStore.writeSection(SKIP_SECTION, section);
        } catch (IOException ignored) {
            // The prompt shows again next time.
        }
    }

    public static boolean isPromptSkippedForUpdate(SelfUpdateResult result) {
        JsonObject section = DlcUpdateSkipStore.readSection(SKIP_SECTION);
        // Compares exact version strings, so a skip for 1.2.0 does not cover 1.2.1. A null result
        // or no stored section reads as not skipped.
        return result != null && section != null
                && JsonCaseUtil.getStringIgnoreCase(section, "version", "").equals(result.latestVersion);
    }

    public static SelfUpdateHistory loadHistory() {
        SelfUpdateHistory history = new SelfUpdateHistory();
        JsonArray steps = JsonCaseUtil.getArrayIgnoreCase(
                JsonConfigIO.read(JsonFormatUtil.resolveConfigPath(dataDir(), "self_update"), JsonConfigIO.Layout.GENERIC), "history");
        // With no "history" array the history is empty.
        if (steps != null) {
            for (JsonElement element : steps) {
                JsonObject json = element.getAsJsonObject();
                // Missing fields read as empty strings; a step with no previousJar cannot be
                // rolled back.
                Step step = new Step(JsonCaseUtil.getStringIgnoreCase(json, "from", ""),
                        JsonCaseUtil.getStringIgnoreCase(json, "to", ""),
                        JsonCaseUtil.getStringIgnoreCase(json, "changelog", ""),
                        JsonCaseUtil.getStringIgnoreCase(json, "previousJar", ""),
                        JsonCaseUtil.getStringIgnoreCase(json, "newJar", ""));
                step.rolledBack = JsonCaseUtil.getBooleanIgnoreCase(json, "rolledBack", false);
                history.steps.add(step);
            }
        }
        return history;
    }

    private static void saveHistory(SelfUpdateHistory history) throws IOException {
        JsonArray steps = new JsonArray();
        for (Step step : history.steps) {
            JsonObject json = new JsonObject();
            json.addProperty("from", step.fromVersion);
            json.addProperty("to", step.toVersion);
            json.addProperty("changelog", step.changelog);
            json.addProperty("previousJar", step.previousJar);
            json.addProperty("newJar", step.newJar);
            json.addProperty("rolledBack", step.rolledBack);
            steps.add(json);
        }
        JsonObject root = new JsonObject();
        root.add("history", steps);
        // The folder is created first. A false return from write becomes an IOException, which
        // fails the download or rollback that called it.
        Files.createDirectories(dataDir());
        if (!JsonConfigIO.write(JsonFormatUtil.resolveConfigPath(dataDir(), "self_update"), root, JsonConfigIO.Layout.GENERIC)) {
            throw new IOException("Failed to write the self-update history");
        }
    }

    /** Puts back the jar the newest self-update replaced and removes the one it brought. */
    public static boolean rollbackToPrevious() {
        try {
            SelfUpdateHistory history = loadHistory();
            Step step = null;
            // Keeps the last step that can roll back. With steps A, B and C where C is already
            // rolled back, B is chosen.
            for (Step each : history.steps) {
                step = each.canRollBack() ? each : step;
            }
            if (step == null) {
                return false;
            }
            Path mods = DlcPaths.modsDir();
            // The jar goes back under the kept copy's file name, which was the running jar's name.
            Path restored = mods.resolve(Path.of(step.previousJar).getFileName().toString());
            // downloadUpdate may have scheduled that same name for deletion, and cancelling it
            // first keeps the restored jar from being removed.
            DlcFileOpsHelperClient.cancelPendingDelete(restored);
            Path brought = mods.resolve(step.newJar);
            // When the update kept the same file name, the copy below overwrites the new jar
            // directly.
            if (!brought.equals(restored)) {
                try {
                    // A jar that cannot be deleted now is scheduled for deletion instead; if
                    // scheduling also fails, nothing is restored.
                    Files.deleteIfExists(brought);
                } catch (IOException inUse) {
                    if (!DlcFileOpsHelperClient.scheduleDelete(brought).ok()) {
                        return false;
                    }
                }
            }
            Files.copy(Path.of(step.previousJar), restored, StandardCopyOption.REPLACE_EXISTING);
            // Marking the step keeps it from being chosen again, so a second rollback goes one
            // step further back.
            step.rolledBack = true;
            saveHistory(history);
            return true;
        } catch (IOException | RuntimeException ex) {
            return false;
        }
    }
}
