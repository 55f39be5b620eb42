package com.selladex.dlc_manager.core;

import java.nio.file.Path;
import java.util.Locale;

/** Names of the mod's config and metadata files, which are JSON files. */
public final class JsonFormatUtil {
    public static final String EXTENSION = ".json";

    private JsonFormatUtil() {
    }

    public static boolean isJsonName(String fileName) {
        return fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(EXTENSION)
                && fileName.length() > EXTENSION.length();
    }

    /** "pack/a.json" gives "pack/a"; a name without the extension comes back unchanged. */
    public static String stripConfigExtension(String name) {
        if (name == null) {
            return "";
        }
        return isJsonName(name) ? name.substring(0, name.length() - EXTENSION.length()) : name;
    }

    public static Path resolveConfigPath(Path dir, String baseName) {
        return dir == null ? null : dir.resolve(baseName + EXTENSION);
    }
}
