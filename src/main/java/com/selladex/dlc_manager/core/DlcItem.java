/*
 * Holds one scanned item. Its metadata is set once by a constructor. Two parts change later: the
 * enabled flag, which DlcRuntimeState.setOverride and clearOverride write so the item shows a
 * staged or baseline state, and a redirect URL set after construction. The shorter constructor
 * wraps its single source path in a one-element list and hands everything to the longer one.
 * Getters return the stored maps and lists themselves, not copies, so a caller that changes them
 * changes the item.
 */
package com.selladex.dlc_manager.core;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One DLC item found by the scanner, with its metadata and its enabled flag. */
public class DlcItem {
    private final String id;
    private final String identifier;
    private final String name;
    private final DlcType type;
    private final Path sourcePath;
    private final List<Path> sourcePaths;
    /**
     * The applied_target text as written in metadata, unresolved; DlcPaths.resolveAppliedTarget
     * turns it into an absolute path.
     */
    private final String appliedTargetRaw;
    private final Map<String, String> tooltips;
    private final Map<String, String> displayNames;
    private final List<String> dependencies;
    private final List<String> conflicts;
    private final boolean allowEnableByAll;
    private final boolean hidden;
    private final boolean configType;
    private final boolean alarm;
    /**
     * Starts empty and has no setter, so it is filled only by callers that add to the list
     * returned by getAppliedTargets.
     */
    private final List<Path> appliedTargets = new ArrayList<>();
    /**
     * Not final because DlcRuntimeState sets it when a state is staged or cleared.
     */
    private boolean enabled;
    private String redirectUrl;

    public DlcItem(String id, String identifier, String name, DlcType type, Path sourcePath, String appliedTargetRaw,
                   boolean enabled, Map<String, String> tooltips, Map<String, String> displayNames,
                   List<String> dependencies, List<String> conflicts, boolean allowEnableByAll, boolean hidden,
                   boolean configType, boolean alarm) {
        // List.of rejects null, so this constructor throws NullPointerException when sourcePath is
        // null.
        this(id, identifier, name, type, sourcePath, List.of(sourcePath), appliedTargetRaw, enabled, tooltips,
                displayNames, dependencies, conflicts, allowEnableByAll, hidden, configType, alarm);
    }

    public DlcItem(String id, String identifier, String name, DlcType type, Path sourcePath, List<Path> sourcePaths,
                   String appliedTargetRaw, boolean enabled, Map<String, String> tooltips,
                   Map<String, String> displayNames, List<String> dependencies, List<String> conflicts,
                   boolean allowEnableByAll, boolean hidden, boolean configType, boolean alarm) {
        this.id = id;
        this.identifier = identifier;
        this.name = name;
        this.type = type;
        this.sourcePath = sourcePath;
        // Stored as given; a list passed in stays shared with the caller.
        this.sourcePaths = sourcePaths;
        this.appliedTargetRaw = appliedTargetRaw;
        this.enabled = enabled;
        this.tooltips = tooltips;
        this.displayNames = displayNames;
        this.dependencies = dependencies;
        this.conflicts = conflicts;
        this.allowEnableByAll = allowEnableByAll;
        this.hidden = hidden;
        this.configType = configType;
        this.alarm = alarm;
    }

    public String getId() {
        return id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public DlcType getType() {
        return type;
    }

    public Path getSourcePath() {
        return sourcePath;
    }

    public List<Path> getSourcePaths() {
        return sourcePaths;
    }

    public String getAppliedTargetRaw() {
        return appliedTargetRaw;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Map<String, String> getTooltips() {
        return tooltips;
    }

    public Map<String, String> getDisplayNames() {
        return displayNames;
    }

    /** The display name in the language, else in en_us, else the first one, else the file name. */
    public String resolveDisplayName(String lang) {
        // For example, displayNames {en_us: "Guns", zh_cn: " "} with lang zh_cn gives "Guns",
        // because a blank text counts as missing.
        return DlcTooltipLoader.resolveLang(displayNames, lang, name);
    }

    public List<String> getDependencies() {
        return dependencies;
    }

    public List<String> getConflicts() {
        return conflicts;
    }

    public boolean isAllowEnableByAll() {
        return allowEnableByAll;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isConfigType() {
        return configType;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    /**
     * The live list, so additions through it are kept on the item.
     */
    public List<Path> getAppliedTargets() {
        return appliedTargets;
    }
}
