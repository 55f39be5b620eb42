/*
 * Scans the remote entries of every configured DLC root, root by root. It keeps those with a
 * non-blank URL whose file name is not yet present in that root.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.core.DlcPathConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The remote DLC of every root whose file is not in the root yet. */
public final class DlcRemoteManager {
    private DlcRemoteManager() {
    }

    public static List<DlcRemoteEntry> collectMissing() {
        List<DlcRemoteEntry> missing = new ArrayList<>();
        for (Path root : DlcPathConfig.getDlcRoots()) {
            for (DlcRemoteEntry entry : DlcRemoteLoader.load(root)) {
                // Entries with a blank URL are never listed, even when their file is absent.
                if (!entry.getUrl().isBlank() && !Files.exists(root.resolve(entry.getFileNameHint()))) {
                    missing.add(entry);
                }
            }
        }
        return missing;
    }
}
