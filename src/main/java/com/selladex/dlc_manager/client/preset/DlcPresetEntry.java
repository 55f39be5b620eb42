package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.core.DlcTooltipLoader;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** One preset file: its id, names, tips, the items it enables and what it conflicts with. */
public class DlcPresetEntry {
    private final String id;
    private final String fileName;
    private final Path path;
    private final Map<String, String> displayName;
    private final Map<String, String> tip;
    private final List<String> enable;
    private final List<String> conflicts;
    private final boolean alarm;
    /**
     * status is the only field that can change after construction.
     */
    private DlcPresetStatus status;

    public DlcPresetEntry(String id, String fileName, Path path, Map<String, String> displayName, Map<String, String> tip,
                          List<String> enable, List<String> conflicts, boolean alarm, DlcPresetStatus status) {
        this.id = id;
        this.fileName = fileName;
        this.path = path;
        this.displayName = displayName;
        this.tip = tip;
        // The maps and lists are kept as given, with no copy, and the getters hand out those same
        // lists.
        this.enable = enable;
        this.conflicts = conflicts;
        this.alarm = alarm;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public List<String> getEnable() {
        return enable;
    }

    public List<String> getConflicts() {
        return conflicts;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public DlcPresetStatus getStatus() {
        return status;
    }

    public void setStatus(DlcPresetStatus status) {
        this.status = status;
    }

    /** The name in the language, else in en_us, else any, else the file name. */
    public String resolveDisplayName(String lang) {
        // The file name is the last fallback, so a preset without names still shows one.
        return DlcTooltipLoader.resolveLang(displayName, lang, fileName);
    }

    /** The tip in the language, else in en_us, else any, else "". */
    public String resolveTip(String lang) {
        // The fallback is "", so a preset without tips has an empty tip.
        return DlcTooltipLoader.resolveLang(tip, lang, "");
    }
}
