package com.selladex.dlc_manager.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The items of the last scan, indexed by identifier, with the enabled state each had on disk (the
 * baseline) and the changes staged over it (the overrides), and the rules between items:
 * dependencies, conflicts and dependents.
 */
public final class DlcRuntimeState {
    /**
     * Every map is guarded by the class lock, since all access goes through synchronized static
     * methods.
     */
    private static final Map<String, Boolean> BASELINES = new HashMap<>();
    private static final Map<String, Boolean> OVERRIDES = new HashMap<>();
    private static final Map<String, DlcItem> ITEMS_BY_ID = new LinkedHashMap<>();
    private static final Map<String, DlcItem> ITEMS_BY_IDENTIFIER = new LinkedHashMap<>();
    private static final Map<String, List<DlcItem>> DEPENDENTS = new HashMap<>();

    private DlcRuntimeState() {
    }

    public static synchronized void ensureBaseline(String id, boolean enabled) {
        // The first recorded state stays across rescans; only updateBaseline replaces it.
        BASELINES.putIfAbsent(id, enabled);
    }

    public static synchronized void updateBaseline(String id, boolean enabled) {
        BASELINES.put(id, enabled);
    }

    public static synchronized Boolean getBaselineEnabled(String id) {
        return BASELINES.get(id);
    }

    /** True when a baseline exists for the id and differs from enabled. */
    public static synchronized boolean isBaselineDifferent(String id, boolean enabled) {
        Boolean baseline = BASELINES.get(id);
        // Comparing a Boolean with a boolean unboxes it, so this compares values. No baseline
        // counts as no difference.
        return baseline != null && baseline != enabled;
    }

    public static synchronized Boolean getOverride(String id) {
        return OVERRIDES.get(id);
    }

    /** Stages the state; the indexed item shows it at once. */
    public static synchronized void setOverride(String id, boolean enabled) {
        OVERRIDES.put(id, enabled);
        DlcItem item = ITEMS_BY_ID.get(id);
        if (item != null) {
            // Only the item's flag follows the override; the baseline stays as recorded.
            item.setEnabled(enabled);
        }
    }

    /** Drops the staged state; the indexed item goes back to its baseline. */
    public static synchronized void clearOverride(String id) {
        OVERRIDES.remove(id);
        DlcItem item = ITEMS_BY_ID.get(id);
        Boolean baseline = BASELINES.get(id);
        // With no baseline, the item keeps the state it was last given.
        if (item != null && baseline != null) {
            item.setEnabled(baseline);
        }
    }

    /** Rebuilds the index from a scan; the first item with an identifier owns it. */
    public static synchronized void updateItemIndex(List<DlcItem> items) {
        // Overrides and baselines survive a rebuild; only the item and dependency indexes start
        // over.
        ITEMS_BY_ID.clear();
        ITEMS_BY_IDENTIFIER.clear();
        DEPENDENTS.clear();
        for (DlcItem item : items) {
            if (item == null) {
                continue;
            }
            ITEMS_BY_ID.put(item.getId(), item);
            if (item.getIdentifier() != null && !item.getIdentifier().isBlank()) {
                // Later items with the same identifier are reachable only by id.
                ITEMS_BY_IDENTIFIER.putIfAbsent(item.getIdentifier(), item);
            }
            if (item.getDependencies() != null) {
                for (String dependency : item.getDependencies()) {
                    // Dependents are keyed by the identifier as written, even when no item carries
                    // it.
                    DEPENDENTS.computeIfAbsent(dependency, key -> new ArrayList<>()).add(item);
                }
            }
        }
    }

    public static synchronized DlcItem getItemByIdentifier(String identifier) {
        return identifier == null ? null : ITEMS_BY_IDENTIFIER.get(identifier);
    }

    /** The items that name the identifier as a dependency. */
    public static synchronized List<DlcItem> getDependents(String identifier) {
        // A copy, so callers cannot change the index.
        return identifier == null ? List.of() : List.copyOf(DEPENDENTS.getOrDefault(identifier, List.of()));
    }

    /** The dependencies, direct and indirect, of the items that are not enabled yet. */
    public static synchronized DependencyBatchResult collectMissingDependencies(Collection<DlcItem> items) {
        List<DlcItem> missing = new ArrayList<>();
        for (DlcItem dependency : collectDependencyClosure(items)) {
            // A given item appears only when another given item depends on it.
            if (!dependency.isEnabled()) {
                missing.add(dependency);
            }
        }
        return new DependencyBatchResult(missing);
    }

    /**
     * The pairs of conflicting items that enabling the planned items would leave enabled together: a
     * planned item and an enabled or planned one, in either direction of the conflict.
     */
    public static synchronized ConflictBatchResult collectConflicts(Collection<DlcItem> planned) {
        Set<DlcItem> active = new LinkedHashSet<>();
        for (DlcItem item : ITEMS_BY_ID.values()) {
            if (item.isEnabled()) {
                active.add(item);
            }
        }
        // Planned items are added to the enabled ones so conflicts among the planned items are
        // found too. The set keeps each item once.
        active.addAll(planned);
        List<ConflictLine> lines = new ArrayList<>();
        Set<String> pairs = new LinkedHashSet<>();
        for (DlcItem left : planned) {
            for (DlcItem right : active) {
                if (left != right && (conflictsWith(left, right) || conflictsWith(right, left))) {
                    String a = left.getIdentifier();
                    String b = right.getIdentifier();
                    // The sorted key lists a pair once, in the order first found, even when it is
                    // met from both sides.
                    if (pairs.add(a.compareTo(b) <= 0 ? a + "\n" + b : b + "\n" + a)) {
                        lines.add(new ConflictLine(a, b));
                    }
                }
            }
        }
        return new ConflictBatchResult(lines);
    }

    private static boolean conflictsWith(DlcItem item, DlcItem other) {
        return item.getConflicts() != null && other.getIdentifier() != null
                && item.getConflicts().contains(other.getIdentifier());
    }

    /** The enabled items that depend on the item, directly or through other items. */
    public static synchronized List<DlcItem> collectDependentsRecursive(DlcItem item) {
        List<DlcItem> result = new ArrayList<>();
        Set<DlcItem> seen = new LinkedHashSet<>();
        // The item is marked seen so a dependency cycle leading back to it does not list it.
        seen.add(item);
        ArrayDeque<DlcItem> queue = new ArrayDeque<>();
        queue.add(item);
        while (!queue.isEmpty()) {
            for (DlcItem dependent : getDependents(queue.poll().getIdentifier())) {
                // Disabled dependents are still walked, so an enabled item that depends through a
                // disabled one is included.
                if (seen.add(dependent)) {
                    queue.add(dependent);
                    if (dependent.isEnabled()) {
                        result.add(dependent);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The enabled hidden items that the given items depend on, directly or indirectly, and that no
     * other enabled item still needs once those are disabled.
     */
    public static synchronized Set<DlcItem> collectHiddenDependenciesToDisable(Collection<DlcItem> items) {
        Set<DlcItem> disabling = new LinkedHashSet<>(items);
        Set<DlcItem> candidates = new LinkedHashSet<>();
        for (DlcItem dependency : collectDependencyClosure(items)) {
            if (dependency.isHidden() && dependency.isEnabled() && !disabling.contains(dependency)) {
                candidates.add(dependency);
            }
        }
        // Repeated until stable, because dropping one candidate can make it an enabled outside
        // dependent of another. For example, hidden H2 is needed by hidden H1, which is needed by
        // enabled X. H1 is dropped in one round, then H2 in the next.
        boolean changed = true;
        while (changed) {
            changed = false;
            for (DlcItem candidate : new ArrayList<>(candidates)) {
                for (DlcItem dependent : getDependents(candidate.getIdentifier())) {
                    if (dependent.isEnabled() && !disabling.contains(dependent) && !candidates.contains(dependent)) {
                        candidates.remove(candidate);
                        changed = true;
                        // The candidate is gone, so its other dependents need not be checked.
                        break;
                    }
                }
            }
        }
        return candidates;
    }

    private static List<DlcItem> collectDependencyClosure(Collection<DlcItem> items) {
        Set<DlcItem> seen = new LinkedHashSet<>();
        ArrayDeque<DlcItem> queue = new ArrayDeque<>(items);
        while (!queue.isEmpty()) {
            DlcItem current = queue.poll();
            // Null entries and items without dependencies add nothing.
            if (current == null || current.getDependencies() == null) {
                continue;
            }
            for (String identifier : current.getDependencies()) {
                DlcItem dependency = getItemByIdentifier(identifier);
                // The seen set stops cycles, and identifiers without an indexed item are skipped.
                if (dependency != null && seen.add(dependency)) {
                    queue.add(dependency);
                }
            }
        }
        return new ArrayList<>(seen);
    }

    public static class DependencyBatchResult {
        private final List<DlcItem> itemsToEnable;

        public DependencyBatchResult(List<DlcItem> itemsToEnable) {
            this.itemsToEnable = itemsToEnable;
        }

        public List<DlcItem> getItemsToEnable() {
            return itemsToEnable;
        }
    }

    public static class ConflictBatchResult {
        private final List<ConflictLine> lines;

        public ConflictBatchResult(List<ConflictLine> lines) {
            this.lines = lines;
        }

        public List<ConflictLine> getLines() {
            return lines;
        }
    }

    /** Two identifiers that cannot be enabled together. */
    public static class ConflictLine {
        private final String leftName;
        private final String rightName;

        public ConflictLine(String leftName, String rightName) {
            this.leftName = leftName;
            this.rightName = rightName;
        }

        public String getLeftName() {
            return leftName;
        }

        public String getRightName() {
            return rightName;
        }

        @Override
        public String toString() {
            return leftName + " <-> " + rightName;
        }
    }
}
