package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.core.DlcTooltipLoader;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * The manifest.json of an update package: the version transition, the changelog (text or per
 * language), the hidden flag, the files it expects to find and the files it removes.
 */
public class DlcUpdateManifest {
    private final VersionInfo version;
    private final Map<String, String> changelog;
    private final boolean hidden;
    private final List<String> expected;
    private final List<String> remove;

    public DlcUpdateManifest(JsonObject json) {
        JsonObject versionJson = JsonCaseUtil.getObjectIgnoreCase(json, "version");
        // Null when the manifest has no version object; listPackages and validateImportPackage
        // treat such a package as invalid.
        this.version = versionJson == null ? null : new VersionInfo(
                JsonCaseUtil.getStringIgnoreCase(versionJson, "baseOld", ""),
                JsonCaseUtil.getStringIgnoreCase(versionJson, "dlcOld", ""),
                JsonCaseUtil.getStringIgnoreCase(versionJson, "baseNew", ""),
                JsonCaseUtil.getStringIgnoreCase(versionJson, "dlcNew", ""));
        this.changelog = JsonCaseUtil.getLangMapIgnoreCase(json, "changelog");
        this.hidden = JsonCaseUtil.getBooleanIgnoreCase(json, "hidden", false);
        // Game-relative paths. applyUpdates requires them to exist unless an earlier package in
        // the chain brings them or the apply is forced.
        this.expected = JsonCaseUtil.getStringListIgnoreCase(json, "expected");
        // Game-relative paths deleted after all of the package's files are written; each one is
        // backed up first.
        this.remove = JsonCaseUtil.getStringListIgnoreCase(json, "remove");
    }

    public VersionInfo getVersion() {
        return version;
    }

    Map<String, String> getChangelog() {
        return changelog;
    }

    /** The changelog in the language, else in en_us, else any; "" when there is none. */
    public String resolveChangelog(String lang) {
        return DlcTooltipLoader.resolveLang(changelog, lang, "");
    }

    public boolean isHidden() {
        return hidden;
    }

    public List<String> getExpected() {
        return expected;
    }

    public List<String> getRemove() {
        return remove;
    }

    /** The transition: old base and DLC versions (blank is 1.0.0) to new ones (blank is unchanged). */
    public static class VersionInfo {
        /**
         * Holds the old base version, read from the JSON key baseOld.
         */
        private final String base;
        private final String dlcOld;
        private final String baseNew;
        private final String dlcNew;

        public VersionInfo(String base, String dlcOld, String baseNew, String dlcNew) {
            this.base = base;
            this.dlcOld = dlcOld;
            this.baseNew = baseNew;
            this.dlcNew = dlcNew;
        }

        public String getBase() {
            return base;
        }

        public String getDlcOld() {
            return dlcOld;
        }

        public String getBaseNew() {
            return baseNew;
        }

        public String getDlcNew() {
            return dlcNew;
        }

        String fromLabel() {
            return DlcUpdateVersion.label(base, dlcOld);
        }

        /**
         * A blank new part keeps the old one, so a DLC-only package has the same base on both
         * sides.
         */
        String toLabel() {
            return DlcUpdateVersion.label(baseNew == null || baseNew.isBlank() ? base : baseNew,
                    dlcNew == null || dlcNew.isBlank() ? dlcOld : dlcNew);
        }
    }
}
