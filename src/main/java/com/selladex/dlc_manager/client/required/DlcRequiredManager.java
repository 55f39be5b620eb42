package com.selladex.dlc_manager.client.required;

import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.core.JsonConfigIO;
import com.selladex.dlc_manager.core.JsonFormatUtil;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The "required" folder of each DLC root: one JSON file per needed file, with "file", "url" and
 * "target" (the game-relative folder it goes in).
 */
public final class DlcRequiredManager {
    private DlcRequiredManager() {
    }

    public static List<DlcRequiredEntry> loadAll() {
        List<DlcRequiredEntry> entries = new ArrayList<>();
        for (Path root : DlcPathConfig.getDlcRoots()) {
            Path dir = root.resolve("required");
            // Roots without a "required" folder are skipped.
            if (!Files.isDirectory(dir)) {
                continue;
            }
            // A read failure ends only this root's folder, and the other roots are still read.
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path file : files.filter(p -> JsonFormatUtil.isJsonName(p.getFileName().toString())).sorted().toList()) {
                    JsonObject json = JsonConfigIO.read(file, JsonConfigIO.Layout.GENERIC);
                    String name = JsonCaseUtil.getStringIgnoreCase(json, "file", "").trim();
                    String url = JsonCaseUtil.getStringIgnoreCase(json, "url", "").trim();
                    // The target defaults to "mods" in the game folder. A target that resolves to
                    // null drops the entry.
                    Path target = DlcPaths.resolveAgainstGameDir(JsonCaseUtil.getStringIgnoreCase(json, "target", "mods"));
                    // Entries missing a name, a URL or a target are skipped without notice.
                    if (!name.isEmpty() && !url.isEmpty() && target != null) {
                        entries.add(new DlcRequiredEntry(name, url, target));
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // An unreadable folder gives the entries read so far.
            }
        }
        return entries;
    }

    /** The entries whose file is not in its folder yet. */
    public static List<DlcRequiredEntry> collectMissingDownloadsForPrompt() {
        // Only a file of that exact name in the target folder counts as present.
        return loadAll().stream().filter(entry -> !Files.exists(entry.getTargetDir().resolve(entry.getFileName()))).toList();
    }
}
