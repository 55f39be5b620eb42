package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.core.DlcTooltipLoader;
import com.selladex.dlc_manager.core.DlcType;

import java.util.List;
import java.util.Map;

/** A remote DLC: a file the root describes in its "remote" folder, with the item metadata of an info file. */
public class DlcRemoteEntry {
    private final String fileNameHint;
    private final DlcTooltipLoader.TooltipData data;

    public DlcRemoteEntry(String fileNameHint, DlcTooltipLoader.TooltipData data) {
        this.fileNameHint = fileNameHint;
        this.data = data;
    }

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
        return data.AllowEnableByAll();
    }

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
