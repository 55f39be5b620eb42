package com.selladex.dlc_manager.core;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Config-type items replace files that already exist: the original of each target is kept in one
 * flat backup folder, or a marker says that there was none.
 */
public final class DlcConfigDlcSupport {
    private DlcConfigDlcSupport() {
    }

    public static boolean isConfigType(DlcItem item) {
        return item != null && item.isConfigType();
    }

    public static Path backupRoot() {
        // dlcRoot() is null when no DLC root is set, so backups then go under the game dir.
        Path base = DlcPaths.dlcRoot() != null ? DlcPaths.dlcRoot() : DlcPaths.gameDir();
        return DlcTmpPaths.resolve(base, "config_backup");
    }

    /** A file name unique to the target: its name plus a hash of its absolute path. */
    public static Path backupPathForTarget(Path target) {
        Path normalized = target.toAbsolutePath().normalize();
        // The hash of the full path keeps targets that share a file name in different folders
        // apart in the one flat backup folder.
        String hash = Integer.toHexString(normalized.toString().hashCode());
        return backupRoot().resolve(normalized.getFileName() + "." + hash + ".bak");
    }

    public static Path missingMarkerPath(Path backupPath) {
        return backupPath.resolveSibling(backupPath.getFileName() + ".missing");
    }

    public static boolean hasBackupForTarget(Path target) {
        Path backup = backupPathForTarget(target);
        // Either a saved original or a marker recording that the target did not exist counts as a
        // backup.
        return Files.exists(backup) || Files.exists(missingMarkerPath(backup));
    }
}
