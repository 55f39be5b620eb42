package com.selladex.dlc_manager.client.update;

import java.nio.file.Path;
import java.util.List;

/** What the update manager shows of a DLC root: its versions, the history and the pending updates. */
public final class DlcUpdateRuntime {
    private DlcUpdateRuntime() {
    }

    public static class ClientUpdateSnapshot {
        public String currentVersion = "";
        public String baseVersion = "";
        public String rollbackFrom = "";
        public boolean rolledBackMode;
        /**
         * These defaults are what a missing DLC root yields: no versions, no history, and a check
         * with no current version.
         */
        public DlcUpdateService.UpdateCheckResult updateCheck = new DlcUpdateService.UpdateCheckResult(null, List.of());
        public List<DlcUpdateMeta> history = List.of();
    }

    /** The root's version, history and pending check; a null root gives an empty snapshot. */
    public static ClientUpdateSnapshot loadClientSnapshot(Path dlcRoot) {
        ClientUpdateSnapshot snapshot = new ClientUpdateSnapshot();
        DlcUpdateVersion version = DlcUpdateVersion.load(dlcRoot);
        if (version == null) {
            return snapshot;
        }
        snapshot.currentVersion = version.getDlc();
        snapshot.baseVersion = version.getBase();
        snapshot.rollbackFrom = version.getRollbackFrom();
        // A non-blank rollback_from means a rollback is in effect, so rolled-back steps are
        // offered again.
        snapshot.rolledBackMode = !version.getRollbackFrom().isBlank();
        // Manual check, so a skipped update is still listed here.
        snapshot.updateCheck = DlcUpdateService.checkForUpdates(true);
        snapshot.history = version.getHistory();
        return snapshot;
    }
}
