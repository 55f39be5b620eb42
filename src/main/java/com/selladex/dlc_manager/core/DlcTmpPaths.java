/*
 * Builds absolute, normalized paths under a base directory's "tmp" folder, with a separate
 * accessor for the "update_tmp" folder. A null base gives null rather than throwing.
 */
package com.selladex.dlc_manager.core;

import java.nio.file.Path;

public final class DlcTmpPaths {
    public static final String TMP_DIR = "tmp";
    public static final String LEGACY_TMP_DIR = "update_tmp";

    private DlcTmpPaths() {
    }

    /**
     * The base is made absolute and normalized before "tmp" is appended. For example, base
     * "./game" with working directory /srv gives /srv/game/tmp.
     */
    public static Path root(Path base) {
        if (base == null) {
            return null;
        }
        return base.toAbsolutePath().normalize().resolve(TMP_DIR);
    }

    public static Path legacyRoot(Path base) {
        if (base == null) {
            return null;
        }
        return base.toAbsolutePath().normalize().resolve(LEGACY_TMP_DIR);
    }

    /**
     * Null or blank segments are skipped, and a null varargs array is ignored. For example,
     * resolve(base, "a", "", null, "b") gives <root>/a/b.
     */
    public static Path resolve(Path base, String first, String... more) {
        Path resolved = root(base);
        if (resolved == null) {
            return null;
        }
        if (first != null && !first.isBlank()) {
            resolved = resolved.resolve(first);
        }
        if (more != null) {
            for (String next : more) {
                if (next != null && !next.isBlank()) {
                    resolved = resolved.resolve(next);
                }
            }
        }
        return resolved;
    }
}
