/*
 * Keeps the client-side preset state: loaded presets by id, the set of enabled preset ids, and
 * derived maps of which DLC items and presets those enabled presets block. It also turns that
 * state into per-item overrides in DlcRuntimeState. Each state-changing entry point runs the same
 * order of steps: refresh entry statuses, rebuild the blocker maps, then apply overrides. Status
 * must come first because PART presets only claim items that are already enabled at runtime. A
 * preset's enable and conflict tokens may name other presets; these are resolved recursively with
 * caches and cycle stacks that last for one pass. LAST_APPLIED_IDENTIFIERS records what was
 * overridden, so identifiers that drop out of the desired sets are put back to their baseline.
 */
package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcRuntimeState;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DlcPresetRuntimeState {
    /**
     * Matched case-insensitively in resolvePresetReference; it forces a token to be read as a
     * preset reference even when a DLC item has the same identifier.
     */
    private static final String PRESET_REF_PREFIX = "preset:";

    /**
     * Insertion order follows the loader's order, which decides the winner in findPresetId's
     * case-insensitive scan and the order of blocker names.
     */
    private static final Map<String, DlcPresetEntry> PRESETS_BY_ID = new LinkedHashMap<>();
    private static final Set<String> ENABLED_PRESETS = new LinkedHashSet<>();
    /**
     * Every identifier, enabled or disabled, pushed to DlcRuntimeState by the last applyOverrides;
     * the next pass restores any that are no longer wanted, and clearAll rolls all of them back.
     */
    private static final Set<String> LAST_APPLIED_IDENTIFIERS = new LinkedHashSet<>();
    /**
     * DLC identifier mapped to the ids of enabled presets that block it; rebuildBlocks replaces
     * the map as a whole instead of mutating it.
     */
    private static Map<String, Set<String>> BLOCKED_DLC = new LinkedHashMap<>();
    /**
     * Preset id mapped to the enabled presets whose conflicts hit one of its enable identifiers;
     * only presets that are not enabled get entries.
     */
    private static Map<String, Set<String>> BLOCKED_PRESET = new LinkedHashMap<>();
    /**
     * Set by setPresetEnabled when the enabled set changes in memory without being saved; cleared
     * by every path that loads or saves statuses.
     */
    private static boolean presetDirty;

    private DlcPresetRuntimeState() {
    }

    public static void reload() {
        // Snapshot taken before loading so unsaved toggles survive the reload; null when nothing
        // is pending.
        Set<String> previousEnabled = presetDirty ? new LinkedHashSet<>(ENABLED_PRESETS) : null;
        List<DlcPresetEntry> entries = DlcPresetLoader.loadAll();
        PRESETS_BY_ID.clear();
        for (DlcPresetEntry entry : entries) {
            // Entries without a usable id are dropped; a later entry with a duplicate id replaces
            // the earlier one.
            if (entry == null || entry.getId() == null || entry.getId().isBlank()) {
                continue;
            }
            PRESETS_BY_ID.put(entry.getId(), entry);
        }
        ENABLED_PRESETS.clear();
        // Enabled ids whose preset no longer exists drop out here, e.g. previous {a, b} and
        // reloaded presets a, c give enabled {a}, with a set ON and c set OFF.
        if (presetDirty && previousEnabled != null) {
            for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
                if (entry == null) {
                    continue;
                }
                if (previousEnabled.contains(entry.getId())) {
                    ENABLED_PRESETS.add(entry.getId());
                    entry.setStatus(DlcPresetStatus.ON);
                } else {
                    entry.setStatus(DlcPresetStatus.OFF);
                }
            }
        } else {
            // Presets missing from the saved store default to OFF, and the dirty flag is cleared
            // only on this branch, because memory now matches the store.
            Map<String, DlcPresetStatus> saved = DlcPresetStateStore.loadPresetStatus();
            for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
                if (entry == null) {
                    continue;
                }
                DlcPresetStatus status = saved.getOrDefault(entry.getId(), DlcPresetStatus.OFF);
                entry.setStatus(status);
                if (status.isEnabled()) {
                    ENABLED_PRESETS.add(entry.getId());
                }
            }
            presetDirty = false;
        }
        // Recomputes ON or PART from live items before blocks and overrides, since both later
        // steps read PART status.
        updateEntryStatusesFromRuntime();
        rebuildBlocks();
        applyOverrides();
    }

    public static List<DlcPresetEntry> getPresets() {
        // The list is new, but its entries are the same objects whose status this class keeps
        // changing.
        return new ArrayList<>(PRESETS_BY_ID.values());
    }

    public static boolean isPresetEnabled(String id) {
        return id != null && ENABLED_PRESETS.contains(id);
    }

    /**
     * Unknown or disabled ids give OFF; enabled ones are recomputed from runtime items each call
     * instead of read from the entry's stored status.
     */
    public static DlcPresetStatus getPresetStatus(String id) {
        if (id == null || id.isBlank()) {
            return DlcPresetStatus.OFF;
        }
        DlcPresetEntry entry = PRESETS_BY_ID.get(id);
        if (entry == null) {
            return DlcPresetStatus.OFF;
        }
        if (!ENABLED_PRESETS.contains(id)) {
            return DlcPresetStatus.OFF;
        }
        return computeStatus(entry);
    }

    public static Set<String> getEnabledPresetIds() {
        return new LinkedHashSet<>(ENABLED_PRESETS);
    }

    /**
     * Ids not in PRESETS_BY_ID are dropped, and a null set turns every preset off; then the full
     * recompute runs and the dirty flag is cleared.
     */
    public static void restoreEnabledPresets(Set<String> presetIds) {
        ENABLED_PRESETS.clear();
        if (presetIds != null) {
            for (String id : presetIds) {
                if (id != null && PRESETS_BY_ID.containsKey(id)) {
                    ENABLED_PRESETS.add(id);
                }
            }
        }
        updateEntryStatusesFromRuntime();
        rebuildBlocks();
        applyOverrides();
        presetDirty = false;
    }

    /**
     * Returns false only for a blank id or a blocked enable; enabling an already enabled preset,
     * or disabling a disabled one, returns true without recomputing anything.
     */
    public static boolean setPresetEnabled(String id, boolean enabled) {
        if (id == null || id.isBlank()) {
            return false;
        }
        if (enabled) {
            // Uses the blocker map from the last rebuild, so only conflicts of presets that are
            // enabled now can block.
            if (isPresetBlocked(id)) {
                return false;
            }
            if (!ENABLED_PRESETS.add(id)) {
                return true;
            }
        } else {
            if (!ENABLED_PRESETS.remove(id)) {
                return true;
            }
        }
        // Sets ON directly instead of computing it, so applyOverrides below forces all of the
        // preset's items on, even ones currently disabled, until a later status refresh yields
        // PART.
        updateEntryStatus(id, enabled ? DlcPresetStatus.ON : DlcPresetStatus.OFF);
        rebuildBlocks();
        applyOverrides();
        presetDirty = true;
        return true;
    }

    /**
     * An enabled preset is never reported as blocked; rebuildBlocks only records blockers for
     * presets that are not enabled anyway.
     */
    public static boolean isPresetBlocked(String presetId) {
        if (presetId == null || presetId.isBlank()) {
            return false;
        }
        if (ENABLED_PRESETS.contains(presetId)) {
            return false;
        }
        Set<String> blockers = BLOCKED_PRESET.get(presetId);
        return blockers != null && !blockers.isEmpty();
    }

    /**
     * Blocker ids with no loaded preset are skipped, so the list can be shorter than the blocker
     * set.
     */
    public static List<String> getPresetBlockerNames(String presetId, String lang) {
        Set<String> blockers = BLOCKED_PRESET.get(presetId);
        if (blockers == null || blockers.isEmpty()) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (String id : blockers) {
            DlcPresetEntry entry = PRESETS_BY_ID.get(id);
            if (entry != null) {
                names.add(entry.resolveDisplayName(lang));
            }
        }
        return names;
    }

    public static boolean isDlcBlocked(String identifier) {
        if (identifier == null || identifier.isBlank()) {
            return false;
        }
        Set<String> blockers = BLOCKED_DLC.get(identifier);
        return blockers != null && !blockers.isEmpty();
    }

    /**
     * Same lookup as getPresetBlockerNames, but keyed by DLC identifier in BLOCKED_DLC.
     */
    public static List<String> getDlcBlockerNames(String identifier, String lang) {
        Set<String> blockers = BLOCKED_DLC.get(identifier);
        if (blockers == null || blockers.isEmpty()) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (String id : blockers) {
            DlcPresetEntry entry = PRESETS_BY_ID.get(id);
            if (entry != null) {
                names.add(entry.resolveDisplayName(lang));
            }
        }
        return names;
    }

    public static void clearAll() {
        // Must run before the clears, while LAST_APPLIED_IDENTIFIERS still lists what to put back
        // to baseline.
        rollbackLastAppliedToBaseline();
        PRESETS_BY_ID.clear();
        ENABLED_PRESETS.clear();
        LAST_APPLIED_IDENTIFIERS.clear();
        BLOCKED_DLC = new LinkedHashMap<>();
        BLOCKED_PRESET = new LinkedHashMap<>();
        presetDirty = false;
    }

    /**
     * Unlike updateEntryStatusesFromRuntime, this also saves the status of every preset, OFF ones
     * included, and clears the dirty flag because memory and store now agree.
     */
    public static void syncStatusFromRuntime() {
        if (PRESETS_BY_ID.isEmpty()) {
            return;
        }
        Map<String, DlcPresetStatus> statusMap = new LinkedHashMap<>();
        for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
            if (entry == null) {
                continue;
            }
            DlcPresetStatus status = ENABLED_PRESETS.contains(entry.getId())
                    ? computeStatus(entry)
                    : DlcPresetStatus.OFF;
            if (status != entry.getStatus()) {
                entry.setStatus(status);
            }
            statusMap.put(entry.getId(), status);
        }
        DlcPresetStateStore.savePresetStatus(statusMap);
        presetDirty = false;
    }

    /**
     * Replaces the enabled set with the given statuses; presets absent from the map become OFF and
     * keys for unknown presets are ignored.
     */
    public static void syncStatusFromExternal(Map<String, DlcPresetStatus> statuses) {
        if (PRESETS_BY_ID.isEmpty()) {
            return;
        }
        if (statuses == null) {
            statuses = Map.of();
        }
        Map<String, DlcPresetStatus> normalized = new LinkedHashMap<>();
        ENABLED_PRESETS.clear();
        for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
            if (entry == null) {
                continue;
            }
            DlcPresetStatus status = statuses.getOrDefault(entry.getId(), DlcPresetStatus.OFF);
            entry.setStatus(status);
            normalized.put(entry.getId(), status);
            if (status.isEnabled()) {
                ENABLED_PRESETS.add(entry.getId());
            }
        }
        DlcPresetStateStore.savePresetStatus(normalized);
        presetDirty = false;
        // Blocks are rebuilt, but applyOverrides is not called, so runtime overrides keep their
        // previous values until applyOverridesToRuntime runs.
        rebuildBlocks();
    }

    public static void applyOverridesToRuntime() {
        // With no presets loaded this does nothing, so any overrides listed in
        // LAST_APPLIED_IDENTIFIERS stay in place.
        if (PRESETS_BY_ID.isEmpty()) {
            return;
        }
        rebuildBlocks();
        applyOverrides();
    }

    /**
     * Collects conflict tokens from every enabled preset and keeps those that are not DLC
     * identifiers and resolve to a path relative to the game directory. Caches are shared across
     * presets; stacks are new for each preset.
     */
    public static Set<String> getDesiredDisabledRelativePaths() {
        Map<String, Set<String>> enableCache = new LinkedHashMap<>();
        Map<String, Set<String>> conflictCache = new LinkedHashMap<>();
        Set<String> result = new LinkedHashSet<>();
        for (String presetId : ENABLED_PRESETS) {
            for (String token : resolveConflictTokensForPreset(presetId, enableCache, conflictCache, new LinkedHashSet<>(), new LinkedHashSet<>())) {
                String relativePath = normalizeRelativeConflictPath(token);
                if (relativePath != null && !relativePath.isBlank()) {
                    result.add(relativePath);
                }
            }
        }
        return result;
    }

    public static boolean hasPendingFileConflictChanges() {
        // Set equality ignores order, so only a difference in membership counts as pending.
        return !DlcPresetStateStore.loadDisabledConflictPaths().equals(getDesiredDisabledRelativePaths());
    }

    /**
     * Works in three phases: record which enabled preset claims each enable identifier and which
     * identifiers its conflicts block, add blocks from the claimed items' own declared conflicts,
     * then mark non-enabled presets whose enable identifiers are blocked.
     */
    private static void rebuildBlocks() {
        Map<String, Set<String>> dlcBlockers = new LinkedHashMap<>();
        Map<String, Set<String>> presetBlockers = new LinkedHashMap<>();
        Map<String, Set<String>> activeEnabledOwners = new LinkedHashMap<>();
        Map<String, Set<String>> enableCache = new LinkedHashMap<>();
        Map<String, Set<String>> conflictCache = new LinkedHashMap<>();
        for (String presetId : ENABLED_PRESETS) {
            DlcPresetEntry preset = PRESETS_BY_ID.get(presetId);
            if (preset == null) {
                continue;
            }
            // A PART preset claims only items that are enabled at runtime, so its disabled items
            // neither become owned nor spread their item conflicts.
            boolean partial = preset.getStatus() == DlcPresetStatus.PART;
            for (String enable : resolveEnableIdentifiersForPreset(preset.getId(), enableCache, new LinkedHashSet<>())) {
                if (enable == null || enable.isBlank()) {
                    continue;
                }
                if (partial) {
                    DlcItem item = DlcRuntimeState.getItemByIdentifier(enable);
                    if (item == null || !item.isEnabled()) {
                        continue;
                    }
                }
                activeEnabledOwners.computeIfAbsent(enable, key -> new LinkedHashSet<>()).add(presetId);
            }
            for (String conflict : resolveConflictIdentifiersForPreset(preset.getId(), enableCache, conflictCache, new LinkedHashSet<>(), new LinkedHashSet<>())) {
                if (conflict == null || conflict.isBlank()) {
                    continue;
                }
                dlcBlockers.computeIfAbsent(conflict, key -> new LinkedHashSet<>()).add(presetId);
            }
        }
        // An item's declared conflicts block another item unless an enabled preset also claims it;
        // e.g. P enables A, A conflicts with B, and no enabled preset enables B, so B is blocked
        // by P.
        if (!activeEnabledOwners.isEmpty()) {
            for (Map.Entry<String, Set<String>> entry : activeEnabledOwners.entrySet()) {
                String identifier = entry.getKey();
                DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
                if (item == null || item.getConflicts() == null || item.getConflicts().isEmpty()) {
                    continue;
                }
                Set<String> owners = entry.getValue();
                for (String conflict : item.getConflicts()) {
                    if (conflict == null || conflict.isBlank() || activeEnabledOwners.containsKey(conflict)) {
                        continue;
                    }
                    dlcBlockers.computeIfAbsent(conflict, key -> new LinkedHashSet<>()).addAll(owners);
                }
            }
        }
        // A non-enabled preset is blocked by the union of the blockers of all its enable
        // identifiers.
        if (!dlcBlockers.isEmpty()) {
            for (DlcPresetEntry preset : PRESETS_BY_ID.values()) {
                if (preset == null) {
                    continue;
                }
                if (ENABLED_PRESETS.contains(preset.getId())) {
                    continue;
                }
                for (String enable : resolveEnableIdentifiersForPreset(preset.getId(), enableCache, new LinkedHashSet<>())) {
                    if (enable == null || enable.isBlank()) {
                        continue;
                    }
                    Set<String> blockers = dlcBlockers.get(enable);
                    if (blockers != null && !blockers.isEmpty()) {
                        presetBlockers.computeIfAbsent(preset.getId(), key -> new LinkedHashSet<>()).addAll(blockers);
                    }
                }
            }
        }
        // Assigned last, so readers see the previous maps until the new ones are complete.
        BLOCKED_DLC = dlcBlockers;
        BLOCKED_PRESET = presetBlockers;
    }

    /**
     * ON when every resolved enable identifier exists and is enabled at runtime, PART as soon as
     * one is missing or disabled; an empty enable list gives ON.
     */
    private static DlcPresetStatus computeStatus(DlcPresetEntry entry) {
        if (entry == null) {
            return DlcPresetStatus.OFF;
        }
        if (!ENABLED_PRESETS.contains(entry.getId())) {
            return DlcPresetStatus.OFF;
        }
        boolean allEnabled = true;
        // A new cache for each call, so every status check resolves preset references again.
        for (String identifier : resolveEnableIdentifiersForPreset(entry.getId(), new LinkedHashMap<>(), new LinkedHashSet<>())) {
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item == null || !item.isEnabled()) {
                allEnabled = false;
                break;
            }
        }
        return allEnabled ? DlcPresetStatus.ON : DlcPresetStatus.PART;
    }

    private static void updateEntryStatusesFromRuntime() {
        for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
            if (entry == null) {
                continue;
            }
            DlcPresetStatus status = ENABLED_PRESETS.contains(entry.getId())
                    ? computeStatus(entry)
                    : DlcPresetStatus.OFF;
            if (status != entry.getStatus()) {
                entry.setStatus(status);
            }
        }
    }

    /**
     * Stores the given status without checking runtime items.
     */
    private static void updateEntryStatus(String id, DlcPresetStatus status) {
        if (id == null) {
            return;
        }
        DlcPresetEntry entry = PRESETS_BY_ID.get(id);
        if (entry == null) {
            return;
        }
        if (status != entry.getStatus()) {
            entry.setStatus(status);
        }
    }

    /**
     * Builds the sets of identifiers to enable and to disable across enabled presets, lets disable
     * win, writes the overrides, and puts back to baseline whatever was applied last time but is
     * no longer wanted.
     */
    private static void applyOverrides() {
        Set<String> desiredEnable = new LinkedHashSet<>();
        Set<String> desiredDisableIdentifiers = new LinkedHashSet<>();
        Map<String, Set<String>> enableCache = new LinkedHashMap<>();
        Map<String, Set<String>> conflictCache = new LinkedHashMap<>();
        for (String presetId : ENABLED_PRESETS) {
            DlcPresetEntry preset = PRESETS_BY_ID.get(presetId);
            if (preset == null) {
                continue;
            }
            boolean partial = preset.getStatus() == DlcPresetStatus.PART;
            for (String enable : resolveEnableIdentifiersForPreset(preset.getId(), enableCache, new LinkedHashSet<>())) {
                if (enable == null || enable.isBlank()) {
                    continue;
                }
                if (partial) {
                    DlcItem item = DlcRuntimeState.getItemByIdentifier(enable);
                    if (item != null && item.isEnabled()) {
                        desiredEnable.add(enable);
                    }
                } else {
                    desiredEnable.add(enable);
                }
            }
            for (String conflict : resolveConflictIdentifiersForPreset(preset.getId(), enableCache, conflictCache, new LinkedHashSet<>(), new LinkedHashSet<>())) {
                if (conflict == null || conflict.isBlank()) {
                    continue;
                }
                desiredDisableIdentifiers.add(conflict);
            }
        }
        // Declared conflicts of items to be enabled are also disabled, then every item that
        // depends on a disabled item is disabled too, transitively.
        desiredDisableIdentifiers.addAll(collectInfoConflicts(desiredEnable));
        desiredDisableIdentifiers = expandDisabledByDependents(desiredDisableIdentifiers);
        // An identifier in both sets ends up disabled.
        desiredEnable.removeAll(desiredDisableIdentifiers);

        // Identifiers that are still desired are left out here, because the loops below overwrite
        // them anyway.
        Set<String> toRestore = new LinkedHashSet<>(LAST_APPLIED_IDENTIFIERS);
        Set<String> desiredAll = new LinkedHashSet<>(desiredEnable);
        desiredAll.addAll(desiredDisableIdentifiers);
        toRestore.removeAll(desiredAll);

        // Overrides are keyed by item.getId(), not by identifier; identifiers with no runtime item
        // are skipped but still recorded in LAST_APPLIED_IDENTIFIERS.
        for (String identifier : desiredEnable) {
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item != null) {
                DlcRuntimeState.setOverride(item.getId(), true);
            }
        }

        for (String identifier : desiredDisableIdentifiers) {
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item != null) {
                DlcRuntimeState.setOverride(item.getId(), false);
            }
        }

        for (String identifier : toRestore) {
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item != null) {
                Boolean baseline = DlcRuntimeState.getBaselineEnabled(item.getId());
                // A null baseline clears the override instead of forcing a value.
                if (baseline != null) {
                    DlcRuntimeState.setOverride(item.getId(), baseline);
                } else {
                    DlcRuntimeState.clearOverride(item.getId());
                }
            }
        }

        LAST_APPLIED_IDENTIFIERS.clear();
        LAST_APPLIED_IDENTIFIERS.addAll(desiredAll);
    }

    public static Set<String> resolveEffectiveEnableIdentifiers(String presetId) {
        return resolveEnableIdentifiersForPreset(presetId, new LinkedHashMap<>(), new LinkedHashSet<>());
    }

    public static Set<String> resolveEffectiveConflictIdentifiers(String presetId) {
        Map<String, Set<String>> enableCache = new LinkedHashMap<>();
        return resolveConflictIdentifiersForPreset(presetId, enableCache, new LinkedHashMap<>(), new LinkedHashSet<>(), new LinkedHashSet<>());
    }

    /**
     * Expands preset references depth-first. A preset already on the stack yields an empty set,
     * which breaks cycles: a enables preset:b, b enables preset:a and X, so resolving a visits b,
     * gets empty for a, caches b as {X}, then a as {X}.
     */
    private static Set<String> resolveEnableIdentifiersForPreset(String presetId, Map<String, Set<String>> cache, Set<String> stack) {
        if (presetId == null || presetId.isBlank()) {
            return Set.of();
        }
        Set<String> cached = cache.get(presetId);
        if (cached != null) {
            return cached;
        }
        if (!stack.add(presetId)) {
            return Set.of();
        }
        DlcPresetEntry preset = PRESETS_BY_ID.get(presetId);
        // An unknown preset is taken off the stack and is not cached.
        if (preset == null) {
            stack.remove(presetId);
            return Set.of();
        }
        Set<String> result = new LinkedHashSet<>();
        for (String token : preset.getEnable()) {
            String value = normalizeToken(token);
            if (value.isBlank()) {
                continue;
            }
            String refPresetId = resolvePresetReference(value);
            if (refPresetId != null) {
                result.addAll(resolveEnableIdentifiersForPreset(refPresetId, cache, stack));
            } else {
                result.add(value);
            }
        }
        stack.remove(presetId);
        // Cached as an unmodifiable copy, so callers must not modify the returned set.
        Set<String> unmodifiable = Collections.unmodifiableSet(new LinkedHashSet<>(result));
        cache.put(presetId, unmodifiable);
        return unmodifiable;
    }

    /**
     * References inside conflicts expand to the referenced preset's enable identifiers, not its
     * conflicts; other tokens are kept raw and may be DLC identifiers or file paths.
     */
    private static Set<String> resolveConflictTokensForPreset(String presetId, Map<String, Set<String>> enableCache,
                                                              Map<String, Set<String>> conflictCache, Set<String> stack, Set<String> enableStack) {
        if (presetId == null || presetId.isBlank()) {
            return Set.of();
        }
        Set<String> cached = conflictCache.get(presetId);
        if (cached != null) {
            return cached;
        }
        if (!stack.add(presetId)) {
            return Set.of();
        }
        DlcPresetEntry preset = PRESETS_BY_ID.get(presetId);
        if (preset == null) {
            stack.remove(presetId);
            return Set.of();
        }
        Set<String> result = new LinkedHashSet<>();
        for (String token : preset.getConflicts()) {
            String value = normalizeToken(token);
            if (value.isBlank()) {
                continue;
            }
            String refPresetId = resolvePresetReference(value);
            if (refPresetId != null) {
                result.addAll(resolveEnableIdentifiersForPreset(refPresetId, enableCache, enableStack));
            } else {
                result.add(value);
            }
        }
        stack.remove(presetId);
        Set<String> unmodifiable = Collections.unmodifiableSet(new LinkedHashSet<>(result));
        conflictCache.put(presetId, unmodifiable);
        return unmodifiable;
    }

    private static Set<String> resolveConflictIdentifiersForPreset(String presetId, Map<String, Set<String>> enableCache,
                                                                  Map<String, Set<String>> conflictCache, Set<String> stack, Set<String> enableStack) {
        // Keeps only tokens that are known runtime identifiers; path tokens are handled by
        // getDesiredDisabledRelativePaths.
        Set<String> tokens = resolveConflictTokensForPreset(presetId, enableCache, conflictCache, stack, enableStack);
        if (tokens.isEmpty()) {
            return tokens;
        }
        Set<String> identifiers = new LinkedHashSet<>();
        for (String token : tokens) {
            if (isIdentifierConflictToken(token)) {
                identifiers.add(token);
            }
        }
        return Collections.unmodifiableSet(identifiers);
    }

    /**
     * Returns a preset id or null. Without the prefix, a token that names both a preset and a DLC
     * item resolves to the item; "preset:Foo" is trimmed to "Foo" and always tried as a preset.
     */
    private static String resolvePresetReference(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }
        boolean forcedPreset = false;
        String value = token.trim();
        if (value.regionMatches(true, 0, PRESET_REF_PREFIX, 0, PRESET_REF_PREFIX.length())) {
            forcedPreset = true;
            value = value.substring(PRESET_REF_PREFIX.length()).trim();
            if (value.isBlank()) {
                return null;
            }
        }
        String resolved = findPresetId(value);
        if (resolved == null) {
            return null;
        }
        if (!forcedPreset && DlcRuntimeState.getItemByIdentifier(value) != null) {
            return null;
        }
        return resolved;
    }

    /**
     * Tries an exact id match first, then the first case-insensitive match on id or file name, in
     * insertion order.
     */
    private static String findPresetId(String value) {
        DlcPresetEntry exact = PRESETS_BY_ID.get(value);
        if (exact != null && exact.getId() != null && !exact.getId().isBlank()) {
            return exact.getId();
        }
        for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
            if (entry == null || entry.getId() == null || entry.getId().isBlank()) {
                continue;
            }
            if (entry.getId().equalsIgnoreCase(value)) {
                return entry.getId();
            }
            if (entry.getFileName() != null && !entry.getFileName().isBlank() && entry.getFileName().equalsIgnoreCase(value)) {
                return entry.getId();
            }
        }
        return null;
    }

    private static String normalizeToken(String token) {
        if (token == null) {
            return "";
        }
        return token.trim();
    }

    /**
     * Only tokens naming an existing runtime item count as identifier conflicts.
     */
    private static boolean isIdentifierConflictToken(String token) {
        String value = normalizeToken(token);
        if (value.isBlank()) {
            return false;
        }
        return DlcRuntimeState.getItemByIdentifier(value) != null;
    }

    /**
     * Returns a path relative to the game directory with forward slashes, or null for identifiers,
     * absolute or unparsable paths, a missing game directory, or a resolved path outside it.
     */
    private static String normalizeRelativeConflictPath(String token) {
        String value = normalizeToken(token);
        if (value.isBlank()) {
            return null;
        }
        if (DlcRuntimeState.getItemByIdentifier(value) != null) {
            return null;
        }
        Path rawPath = DlcPaths.parsePathLenient(value);
        if (rawPath == null || rawPath.isAbsolute()) {
            return null;
        }

        Path gameDir = DlcPaths.gameDir();
        if (gameDir == null) {
            return null;
        }
        Path resolved = DlcPaths.resolveAgainstGameDir(value);
        if (resolved == null) {
            return null;
        }
        Path normalizedGameDir = gameDir.toAbsolutePath().normalize();
        if (!resolved.startsWith(normalizedGameDir)) {
            return null;
        }
        return normalizedGameDir.relativize(resolved).toString().replace('\\', '/');
    }

    /**
     * A conflict between two identifiers that are both being enabled is ignored, so neither is
     * disabled by this step.
     */
    private static Set<String> collectInfoConflicts(Set<String> enabledIdentifiers) {
        Set<String> result = new LinkedHashSet<>();
        if (enabledIdentifiers == null || enabledIdentifiers.isEmpty()) {
            return result;
        }
        for (String identifier : enabledIdentifiers) {
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item == null) {
                continue;
            }
            List<String> conflicts = item.getConflicts();
            if (conflicts == null || conflicts.isEmpty()) {
                continue;
            }
            for (String conflict : conflicts) {
                if (conflict == null || conflict.isBlank()) {
                    continue;
                }
                if (!enabledIdentifiers.contains(conflict)) {
                    result.add(conflict);
                }
            }
        }
        return result;
    }

    /**
     * Breadth-first walk over dependents. Roots are kept even when no runtime item matches, and
     * the expanded set doubles as the visited set, so dependency cycles end.
     */
    private static Set<String> expandDisabledByDependents(Set<String> disabledIdentifiers) {
        Set<String> expanded = new LinkedHashSet<>();
        if (disabledIdentifiers == null || disabledIdentifiers.isEmpty()) {
            return expanded;
        }
        ArrayDeque<DlcItem> queue = new ArrayDeque<>();
        for (String identifier : disabledIdentifiers) {
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            expanded.add(identifier);
            DlcItem root = DlcRuntimeState.getItemByIdentifier(identifier);
            if (root != null) {
                queue.add(root);
            }
        }
        while (!queue.isEmpty()) {
            DlcItem current = queue.poll();
            if (current == null || current.getIdentifier() == null || current.getIdentifier().isBlank()) {
                continue;
            }
            for (DlcItem dependent : DlcRuntimeState.getDependents(current.getIdentifier())) {
                if (dependent == null || dependent.getIdentifier() == null || dependent.getIdentifier().isBlank()) {
                    continue;
                }
                if (expanded.add(dependent.getIdentifier())) {
                    queue.add(dependent);
                }
            }
        }
        return expanded;
    }

    /**
     * Restores every last-applied identifier to its baseline or clears its override; the set
     * itself is left for the caller to clear.
     */
    private static void rollbackLastAppliedToBaseline() {
        if (LAST_APPLIED_IDENTIFIERS.isEmpty()) {
            return;
        }
        for (String identifier : LAST_APPLIED_IDENTIFIERS) {
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item == null) {
                continue;
            }
            Boolean baseline = DlcRuntimeState.getBaselineEnabled(item.getId());
            if (baseline != null) {
                DlcRuntimeState.setOverride(item.getId(), baseline);
            } else {
                DlcRuntimeState.clearOverride(item.getId());
            }
        }
    }
}
