/*
 * Turns the DLC version history, the mod's self-update history and the pending update check into
 * the ordered rows the update manager shows, each with the action offered for it. Pending and
 * reapply rows are built as new DlcUpdateMeta records that run from the installed version to the
 * row's target. Applied rows reuse the stored history records. hasVisibleUpdates is set only when
 * at least one pending package survives the rolled-back filter.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The update manager's rows, top to bottom: pending updates, updates that were rolled back and can
 * be applied again, applied updates (newest first, each able to roll back to the version before it),
 * and the mod's own updates (the newest able to roll back).
 */
public final class DlcUpdateRowPlanner {
    private DlcUpdateRowPlanner() {
    }

    public enum Action {
        NONE,
        UPDATE,
        REUPDATE,
        MANAGER_ROLLBACK,
        ROLLBACK
    }

    public enum Type {
        UPDATE,
        MANAGER
    }

    public static class UpdateRow {
        public final DlcUpdateMeta meta;
        /**
         * The "base+dlc" label, or the mod version for manager rows, that a rollback returns to;
         * null when the row offers no rollback.
         */
        public final String rollbackTarget;
        public final Action action;
        public final Type type;
        /**
         * Versions shown for the row: labels from the meta for DLC rows, the raw fromVersion and
         * toVersion for manager rows.
         */
        public final String displayOldVersion;
        public final String displayNewVersion;

        UpdateRow(DlcUpdateMeta meta, String rollbackTarget, Action action, Type type, String displayOldVersion,
                  String displayNewVersion) {
            this.meta = meta;
            this.rollbackTarget = rollbackTarget;
            this.action = action;
            this.type = type;
            this.displayOldVersion = displayOldVersion;
            this.displayNewVersion = displayNewVersion;
        }
    }

    public static class PlanResult {
        public final List<UpdateRow> rows = new ArrayList<>();
        public boolean hasVisibleUpdates;
    }

    private static UpdateRow dlcRow(DlcUpdateMeta meta, String rollbackTarget, Action action) {
        return new UpdateRow(meta, rollbackTarget, action, Type.UPDATE, meta.fromLabel(), meta.toLabel());
    }

    /** An update or reapply row: it starts at the installed version, and Apply goes to its target through the chain. */
    private static UpdateRow chainRow(String installed, String target, Map<String, String> changelog, Action action) {
        // Both labels must hold a '+', or from[1] or to[1] is out of range; the limit of 2 leaves
        // any further '+' in the DLC part.
        String[] from = installed.split("\\+", 2);
        String[] to = target.split("\\+", 2);
        return dlcRow(new DlcUpdateMeta(from[0], from[1], to[0], to[1], changelog, "", List.of(), List.of()), null, action);
    }

    public static PlanResult planClientRows(List<DlcUpdateMeta> history, DlcSelfUpdateService.SelfUpdateHistory selfHistory,
                                            DlcUpdateService.UpdateCheckResult updateCheck, boolean rolledBackMode,
                                            String baseVersion, String currentVersion) {
        PlanResult plan = new PlanResult();
        List<DlcUpdateMeta> steps = history == null ? List.of() : history;
        String installed = DlcUpdateVersion.label(baseVersion, currentVersion);
        List<String> rolledBack = new ArrayList<>();
        for (DlcUpdateMeta meta : steps) {
            if (meta.isRolledBack()) {
                // Keyed as "from>to", the same form used below to match a pending package to a
                // rolled-back step.
                rolledBack.add(meta.fromLabel() + ">" + meta.toLabel());
            }
        }
        if (updateCheck != null) {
            for (DlcUpdatePackage pkg : updateCheck.getUpdates()) {
                DlcUpdateManifest.VersionInfo info = pkg.getManifest().getVersion();
                // In rolled-back mode a package whose step was rolled back is hidden here, because
                // the REUPDATE loop below offers that same step instead.
                if (rolledBackMode && rolledBack.contains(info.fromLabel() + ">" + info.toLabel())) {
                    continue;
                }
                // Each row starts at the installed version, not at the package's own from version.
                // Example: installed 1.0.0+1.0 with a chain to 1.0.0+1.1 and then 1.0.0+1.2 gives
                // rows 1.0.0+1.0 to 1.0.0+1.1 and 1.0.0+1.0 to 1.0.0+1.2.
                plan.rows.add(chainRow(installed, info.toLabel(), pkg.getManifest().getChangelog(), Action.UPDATE));
                plan.hasVisibleUpdates = true;
            }
        }
        for (DlcUpdateMeta meta : steps) {
            if (meta.isRolledBack() && rolledBackMode) {
                plan.rows.add(chainRow(installed, meta.toLabel(), meta.getChangelog(), Action.REUPDATE));
            }
        }
        // Applied steps newest first; each rolls back to its own from version, so choosing an
        // older row undoes the newer steps above it too.
        for (int i = steps.size() - 1; i >= 0; i--) {
            DlcUpdateMeta meta = steps.get(i);
            if (!meta.isRolledBack()) {
                plan.rows.add(dlcRow(meta, meta.fromLabel(), Action.ROLLBACK));
            }
        }
        List<DlcSelfUpdateService.Step> selfSteps = selfHistory == null ? List.of() : selfHistory.steps;
        boolean rollbackOffered = false;
        for (int i = selfSteps.size() - 1; i >= 0; i--) {
            DlcSelfUpdateService.Step step = selfSteps.get(i);
            if (step.rolledBack) {
                continue;
            }
            // Only the newest step that can roll back gets MANAGER_ROLLBACK, and every other row
            // gets NONE. Example: if the newest step cannot roll back but the one before can, the
            // second row gets the rollback and the first gets NONE.
            boolean offer = !rollbackOffered && step.canRollBack();
            rollbackOffered |= offer;
            String base = DlcUpdateVersion.orDefault(baseVersion);
            DlcUpdateMeta meta = new DlcUpdateMeta(base, step.fromVersion, base, step.toVersion,
                    step.changelog.isBlank() ? Map.of() : Map.of("en_us", step.changelog), "", List.of(), List.of());
            plan.rows.add(new UpdateRow(meta, offer ? step.fromVersion : null, offer ? Action.MANAGER_ROLLBACK : Action.NONE,
                    Type.MANAGER, step.fromVersion, step.toVersion));
        }
        return plan;
    }
}
