/*
 * Holds what DlcRemoteLoader reads from one remote JSON file: the root, the file name to save as,
 * the download URL and the parsed metadata. Every getter other than those for the root, URL and
 * file name delegates to that metadata.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.core.DlcTooltipLoader;
import com.selladex.dlc_manager.core.DlcType;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** A remote DLC: a file the root describes in its "remote" folder, its download URL, and the item metadata of an info file. */
public class DlcRemoteEntry {
    private final Path root;
    private final String fileNameHint;
    private final String url;
    private final DlcTooltipLoader.TooltipData data;

    /**
     * No argument is checked here; DlcRemoteLoader passes trimmed file and URL strings, and the
     * URL may be empty.
     */
    public DlcRemoteEntry(Path root, String fileNameHint, String url, DlcTooltipLoader.TooltipData data) {
        this.root = root;
        this.fileNameHint = fileNameHint;
        this.url = url;
        this.data = data;
    }

    /** The DLC root the file is downloaded into. */
    public Path getRoot() {
        return root;
    }

    /** Where the file is downloaded from. */
    public String getUrl() {
        return url;
    }

    /**
     * The name the file gets in the root; DlcRemoteManager lists the entry as missing while no
     * file of this name exists there.
     */
    public String getFileNameHint() {
        return fileNameHint;
    }

    public String getDlcIdentifier() {
        return data.getIdentifier();
    }

    public DlcType getType() {
        return data.getType();
    }

    public Map<String, String> getTips() {
        return data.getTips();
    }

    public Map<String, String> getDisplayNames() {
        return data.getDisplayName();
    }

    public boolean isConfigType() {
        return data.isConfigType();
    }

    public boolean isInList() {
        return data.isInList();
    }

    public boolean isHidden() {
        return data.isHidden();
    }

    public boolean isAllowEnableByAll() {
        return data.isAllowEnableByAll();
    }

    /**
     * Returns the metadata's dependency list as it is.
     */
    public List<String> getResolvedDependencyNames() {
        return data.getDependencies();
    }

    public List<String> getConflictNames() {
        return data.getConflicts();
    }

    public String getAppliedTargetRaw() {
        return data.getAppliedTargetRaw();
    }

    public String getRedirectUrl() {
        return data.getRedirectUrl();
    }

    public boolean isAlarm() {
        return data.isAlarm();
    }
}
