package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.core.DlcTooltipLoader;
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
 * Reads a DLC root's "remote" folder: one JSON file per remote DLC, naming its file under "file"
 * (else the JSON file's own name without the extension), its download URL under "url", and its
 * metadata as an info file does.
 */
public final class DlcRemoteLoader {
    private DlcRemoteLoader() {
    }

    public static List<DlcRemoteEntry> load(Path root) {
        List<DlcRemoteEntry> entries = new ArrayList<>();
        // A null root gives an empty list, the same as a root without a "remote" folder.
        Path remoteDir = root == null ? null : root.resolve("remote");
        if (remoteDir == null || !Files.isDirectory(remoteDir)) {
            return entries;
        }
        // The walk also reads JSON files in subfolders.
        try (Stream<Path> files = Files.walk(remoteDir)) {
            // Sorting gives the entries a fixed path order on every system.
            for (Path file : files.filter(p -> JsonFormatUtil.isJsonName(p.getFileName().toString())).sorted().toList()) {
                JsonObject json = JsonConfigIO.read(file, JsonConfigIO.Layout.GENERIC);
                // A file that reads as null is skipped.
                if (json != null) {
                    String fallback = JsonFormatUtil.stripConfigExtension(file.getFileName().toString());
                    String fileName = JsonCaseUtil.getStringIgnoreCase(json, "file", fallback).trim();
                    // A missing url gives "", which DlcRemoteManager leaves out.
                    String url = JsonCaseUtil.getStringIgnoreCase(json, "url", "").trim();
                    entries.add(new DlcRemoteEntry(root, fileName, url, DlcTooltipLoader.parse(json)));
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // An unreadable remote folder gives the entries read so far.
        }
        return entries;
    }
}
