package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/** The game's folders and the resolution of paths written in metadata. */
public final class DlcPaths {
    private DlcPaths() {
    }

    public static Path gameDir() {
        return CrossPlatformRuntime.gameDir();
    }

    public static Path modsDir() {
        return gameDir().resolve("mods");
    }

    public static Path taczDir() {
        return gameDir().resolve("tacz");
    }

    public static Path dlcRoot() {
        return DlcPathConfig.getDlcRoot();
    }

    public static Path parsePathLenient(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Surrounding spaces are trimmed. Text the file system rejects throws
            // InvalidPathException, which gives null.
            return Path.of(value.trim());
        } catch (InvalidPathException ex) {
            return null;
        }
    }

    public static Path resolveAgainstGameDir(String relative) {
        Path path = parsePathLenient(relative);
        // Normalizing after resolve folds "..": "dlc/../x" becomes <game>/x. An absolute argument
        // replaces the game dir.
        return path == null ? null : gameDir().toAbsolutePath().normalize().resolve(path).normalize();
    }

    /** An applied_target as an absolute path: a relative one is taken from the game dir; blank gives null. */
    public static Path resolveAppliedTarget(String raw) {
        Path path = parsePathLenient(raw);
        if (path == null) {
            return null;
        }
        return path.isAbsolute() ? path.normalize() : resolveAgainstGameDir(raw.trim());
    }

    /**
     * True when the target is a folder that takes the sources by their file names: it is written with
     * a trailing slash or is an existing folder. Otherwise the target is the destination file itself.
     */
    public static boolean isAppliedTargetDirectory(String raw, Path target, Path source) {
        String trimmed = raw == null ? "" : raw.trim();
        // The slash is checked on the raw text because a parsed Path drops trailing separators.
        // Existence is checked only for an unslashed target.
        return trimmed.endsWith("/") || trimmed.endsWith("\\") || (target != null && Files.isDirectory(target));
    }
}
