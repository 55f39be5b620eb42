/*
 * Checks how planClientRows turns applied update history, a self-update history and an update
 * check into display rows, and how loadClientSnapshot reads pending updates. The installed version
 * is 1.0.0+1.1.0, with two packages waiting that lead on to 1.3.0. The expected row order is
 * pending updates first, then the re-update of a rolled-back entry, then the rollback rows, then
 * the manager's own steps. The empty-input and null-folder cases must report nothing to show.
 */
package com.selladex.dlc_manager.client.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DlcUpdateRowPlannerTest {
    /**
     * Renders a row as "type action old>new", adding " to target" only when the row has a rollback
     * target, so one string list asserts the whole plan.
     */
    private static List<String> describe(DlcUpdateRowPlanner.PlanResult plan) {
        return plan.rows.stream().map(row -> row.type + " " + row.action + " " + row.displayOldVersion + ">" + row.displayNewVersion
                + (row.rollbackTarget == null ? "" : " to " + row.rollbackTarget)).toList();
    }

    @Test
    void rowsForPendingAppliedRolledBackAndSelfUpdates() throws Exception {
        Path game = TestGame.create();
        Path updates = game.resolve("dlc/update");
        // p2 starts at the installed 1.1.0 and p3 continues from where p2 ends, so together they
        // form a two-step chain up to 1.3.0.
        TestGame.updatePackage(updates, "p2.zip", "1.1.0", "1.2.0", "");
        TestGame.updatePackage(updates, "p3.zip", "1.2.0", "1.3.0", "");
        // This entry took the DLC from 1.0.0 to 1.1.0 and is still in force, so it is expected to
        // yield a ROLLBACK row back to 1.0.0+1.0.0 that carries its "first" changelog.
        DlcUpdateMeta first = new DlcUpdateMeta("1.0.0", "1.0.0", "", "1.1.0", Map.of("en_us", "first"), "", List.of(), List.of());
        DlcUpdateMeta second = new DlcUpdateMeta("1.0.0", "1.1.0", "", "1.2.0", Map.of(), "", List.of(), List.of());
        // Because this 1.1.0 to 1.2.0 entry is marked rolled back, it is expected as a REUPDATE
        // row rather than a ROLLBACK row.
        second.setRolledBack(true);
        Path kept = TestGame.write(game.resolve("kept.jar"), "jar");
        DlcSelfUpdateService.SelfUpdateHistory self = new DlcSelfUpdateService.SelfUpdateHistory();
        // Only the latest self-update step (1.0.0 to 1.1.0) is expected to offer a
        // MANAGER_ROLLBACK, to 1.0.0; the older 0.9.0 step shows with action NONE.
        self.steps.add(new DlcSelfUpdateService.Step("0.9.0", "1.0.0", "", kept.toString(), "a.jar"));
        self.steps.add(new DlcSelfUpdateService.Step("1.0.0", "1.1.0", "Faster", kept.toString(), "b.jar"));
        // The version file sets the installed label to 1.0.0+1.1.0, which every old version in the
        // UPDATE rows starts from.
        TestGame.write(game.resolve("dlc/version.json"), "{base: '1.0.0', dlc: '1.1.0'}");
        // The true argument requests the manual check, which ignores any saved skip, so both
        // packages are found.
        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates(true);

        // With the flag true, the pending chain shows as a single UPDATE row straight to 1.3.0. In
        // the false call below, the same chain shows one row per step, to 1.2.0 and then to 1.3.0.
        DlcUpdateRowPlanner.PlanResult plan = DlcUpdateRowPlanner.planClientRows(List.of(first, second), self, check, true, "1.0.0", "1.1.0");
        assertEquals(List.of(
                "UPDATE UPDATE 1.0.0+1.1.0>1.0.0+1.3.0",
                "UPDATE REUPDATE 1.0.0+1.1.0>1.0.0+1.2.0",
                "UPDATE ROLLBACK 1.0.0+1.0.0>1.0.0+1.1.0 to 1.0.0+1.0.0",
                "MANAGER MANAGER_ROLLBACK 1.0.0>1.1.0 to 1.0.0",
                "MANAGER NONE 0.9.0>1.0.0"), describe(plan));
        assertTrue(plan.hasVisibleUpdates);
        // Row 2 is the ROLLBACK row, and its meta is the first history entry itself, so the
        // changelog resolves to "first".
        assertEquals("first", plan.rows.get(2).meta.resolveChangelog("en_us"));
        // The manager rollback row gets a meta built from the self-update step: the step's
        // "Faster" note becomes the changelog and its new version 1.1.0 becomes getDlcNew.
        assertEquals("Faster", plan.rows.get(3).meta.resolveChangelog("en_us"));
        assertEquals("1.1.0", plan.rows.get(3).meta.getDlcNew());

        plan = DlcUpdateRowPlanner.planClientRows(List.of(first), null, check, false, "1.0.0", "1.1.0");
        assertEquals(List.of(
                "UPDATE UPDATE 1.0.0+1.1.0>1.0.0+1.2.0",
                "UPDATE UPDATE 1.0.0+1.1.0>1.0.0+1.3.0",
                "UPDATE ROLLBACK 1.0.0+1.0.0>1.0.0+1.1.0 to 1.0.0+1.0.0"), describe(plan));
        // Empty history, a null self-update history and a null check together must give no visible
        // updates.
        assertFalse(DlcUpdateRowPlanner.planClientRows(List.of(), null, null, false, "", "").hasVisibleUpdates);
        // A null folder gives a snapshot whose update check is empty rather than null.
        DlcUpdateRuntime.ClientUpdateSnapshot empty = DlcUpdateRuntime.loadClientSnapshot(null);
        assertFalse(empty.updateCheck.hasUpdates());
        // Read from the real dlc folder, the snapshot finds the same two pending packages, p2 and
        // p3.
        assertEquals(2, DlcUpdateRuntime.loadClientSnapshot(game.resolve("dlc")).updateCheck.getUpdates().size());
    }
}
