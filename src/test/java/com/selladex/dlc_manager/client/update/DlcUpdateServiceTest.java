/*
 * Tests the update service end to end against a temporary game folder. The tests cover import
 * validation of package zips, version comparison and chain resolution across several candidate
 * packages, and the skip prompt. They also cover applying a chain with progress reports and
 * backups, rolling back to an earlier label, and deferring a blocked write to the helper. Later
 * steps in a test depend on the files and version state the earlier steps left behind.
 */
package com.selladex.dlc_manager.client.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DlcUpdateServiceTest {
    /**
     * Reduces a chain to package file names in order, so that both the packages chosen and their
     * order are asserted.
     */
    private static List<String> steps(List<DlcUpdatePackage> chain) {
        return chain.stream().map(p -> p.getPath().getFileName().toString()).toList();
    }

    @Test
    void importValidatesAndKeepsPackagesInTheUpdateFolder() throws Exception {
        Path game = TestGame.create();
        // A plain text file with a .zip name fails validation as an unreadable zip before any
        // manifest check runs.
        Path text = TestGame.write(game.resolve("download/notes.zip"), "not a zip");
        DlcUpdateService.ImportValidationResult invalid = DlcUpdateService.validateImportPackage(text);
        assertFalse(invalid.isValid());
        assertEquals("Not an update package: the file is not a readable zip.",
                DlcUpdateService.toImportValidationComponent(invalid).getString());
        // This file is a readable zip with no manifest.json, which is reported with a separate
        // message.
        Path bare = TestGame.zip(game.resolve("download/bare.zip"), "readme.txt", "hi");
        assertEquals("Not an update package: it has no manifest.json.",
                DlcUpdateService.toImportValidationComponent(DlcUpdateService.validateImportPackage(bare)).getString());

        Path valid  = TestGame.updatePackage(game.resolve("download"), "p1.zip", "1.0.0", "1.1.0", "");
        assertTrue(DlcUpdateService.validateImportPackage(valid).isValid());
        // Importing a valid package from outside puts a copy into dlc/update.
        assertTrue(DlcUpdateService.importUpdatePackage(valid));
        Path imported = game.resolve("dlc/update/p1.zip");
        assertTrue(Files.exists(imported));
        // Importing a file that already sits in the update folder still reports success, and the
        // file stays in place.
        assertTrue(DlcUpdateService.importUpdatePackage(imported));
        assertTrue(Files.exists(imported));
    }

    @Test
    void checkFindsTheHighestChainAndSkipIsHonouredOnlyByTheAutomaticCheck() throws Exception {
        Path game = TestGame.create();
        Path updates = game.resolve("dlc/update");
        // p2 and p3 both start at 1.1.0. The check must pick p2 because 1.10.0 is newer than 1.9.0
        // when parts are compared as numbers.
        TestGame.updatePackage(updates, "p1.zip", "1.0.0", "1.1.0", "");
        TestGame.updatePackage(updates, "p2.zip", "1.1.0", "1.10.0", "");
        TestGame.updatePackage(updates, "p3.zip", "1.1.0", "1.9.0", "");
        // Versions compare part by part as numbers, so 10 beats 9 even though "1.10" sorts before
        // "1.9" as text.
        assertTrue(DlcUpdateService.compareVersions("1.10", "1.9") > 0);
        // A leading "v" is ignored and missing parts count as zero, so "v1.2" equals "1.2.0".
        assertEquals(0, DlcUpdateService.compareVersions("v1.2", "1.2.0"));
        assertTrue(DlcUpdateService.compareVersions("1.2.0", "1.2.1") < 0);

        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates(true);
        assertEquals(List.of("p1.zip", "p2.zip"), steps(check.getUpdates()));
        assertEquals("1.0.0+1.0.0", check.getCurrent().getLabel());
        // Asking for 1.9.0 as the target routes the chain through p3 instead of the higher p2.
        List<DlcUpdatePackage> chain = DlcUpdateService.resolveUpdateChainTo("", "1.0.0", "", "1.9.0", true);
        assertEquals(List.of("p1.zip", "p3.zip"), steps(chain));
        // No package starts at 1.9.0, so no chain reaches 1.10.0 from there and the result is
        // empty.
        assertTrue(DlcUpdateService.resolveUpdateChainTo("1.0.0", "1.9.0", "", "1.10.0", true).isEmpty());
        // Each step gets a "### old -> new" heading with full labels, followed by its changelog in
        // the requested language; steps are separated by blank lines.
        assertEquals("### 1.0.0+1.0.0 -> 1.0.0+1.1.0\n\nZh 1.1.0\n\n### 1.0.0+1.1.0 -> 1.0.0+1.9.0\n\nZh 1.9.0",
                DlcUpdateService.buildChangelogText(chain, "zh_cn"));

        // Skipping records the span of this check. The automatic check (false) then stays quiet,
        // while the manual check (true) still reports the updates.
        DlcUpdateService.skipPromptForUpdate(check);
        assertFalse(DlcUpdateService.checkForUpdates(false).hasUpdates());
        assertTrue(DlcUpdateService.checkForUpdates(true).hasUpdates());
        // p4 stretches the chain to 1.11.0. That is a span the skip never covered, so the
        // automatic check reports again.
        TestGame.updatePackage(updates, "p4.zip", "1.10.0", "1.11.0", "");
        assertTrue(DlcUpdateService.checkForUpdates(false).hasUpdates(), "a longer chain is a new span");
    }

    @Test
    void applyMovesTheVersionOnAndRollbackPutsTheFilesBack() throws Exception {
        Path game = TestGame.create();
        Path updates = game.resolve("dlc/update");
        TestGame.write(game.resolve("config/old.cfg"), "old");
        // p1 expects config/a.cfg to exist and removes config/old.cfg. It adds files under config
        // and mods, plus one entry each under required/ and remote/.
        TestGame.updatePackage(updates, "p1.zip", "1.0.0", "1.1.0", ", expected: ['config/a.cfg'], remove: ['config/old.cfg']",
                "files/config/a.cfg", "new a", "files/mods/new.jar", "jar", "required/lib.json", "{}", "remote/far.json", "{}");
        // p2 expects mods/new.jar, which only p1 provides, so the check for that file has to take
        // the earlier steps in the chain into account.
        TestGame.updatePackage(updates, "p2.zip", "1.1.0", "1.2.0", ", expected: ['mods/new.jar']", "files/config/a.cfg", "newer a");

        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates(true);
        // config/a.cfg does not exist yet, so the apply stops as missing. Only that path is
        // listed, because mods/new.jar comes from p1.
        DlcUpdateService.UpdateApplyResult missing = DlcUpdateService.applyUpdates(check.getUpdates(), false);
        assertTrue(missing.isMissing());
        assertFalse(missing.isSuccess());
        assertEquals(List.of("config/a.cfg"), missing.getMissingPaths());

        TestGame.write(game.resolve("config/a.cfg"), "original a");
        List<String> progress = new ArrayList<>();
        // The listener gets a status text and the fraction of steps done: 0 of 2 gives 0.0, 1 of 2
        // gives 0.5, and the final report gives 1.0.
        DlcUpdateService.UpdateApplyResult applied = DlcUpdateService.applyUpdates(check.getUpdates(), false,
                (status, value) -> progress.add(status + " " + value));
        assertTrue(applied.isSuccess());
        assertEquals(List.of("Applying update 1 of 2... 0.0", "Applying update 2 of 2... 0.5", "Update applied. 1.0"), progress);
        // The required/ and remote/ entries in p1 set these two flags; the required file lands
        // under dlc/required.
        assertTrue(applied.hasRequiredAdd() && applied.hasRemoteAdd());
        assertFalse(applied.isHelperScheduled());
        assertEquals("newer a", TestGame.read(game.resolve("config/a.cfg")));
        assertFalse(Files.exists(game.resolve("config/old.cfg")));
        assertTrue(Files.exists(game.resolve("dlc/required/lib.json")));
        // After both steps the label is 1.0.0+1.2.0, and the history holds one entry per applied
        // package.
        DlcUpdateVersion version = DlcUpdateVersion.load(game.resolve("dlc"));
        assertEquals("1.0.0+1.2.0", version.getLabel());
        assertEquals(2, version.getHistory().size());
        assertEquals("To 1.2.0", version.getHistory().get(1).resolveChangelog("en_us"));

        // The same chain starts at 1.1.0 but the installed version is now 1.2.0, so the chain is
        // rejected with the mismatch message.
        DlcUpdateService.UpdateApplyResult mismatch = DlcUpdateService.applyUpdates(check.getUpdates(), true);
        assertFalse(mismatch.isSuccess());
        assertEquals("The updates do not start from the installed version.", DlcUpdateService.toFailureComponent(mismatch).getString());

        // Rolling back to the starting label undoes both packages. Overwritten files regain their
        // original content, the removed file returns, and every file the packages added is
        // deleted.
        assertTrue(DlcUpdateService.rollbackTo("1.0.0+1.0.0").isSuccess());
        assertEquals("original a", TestGame.read(game.resolve("config/a.cfg")));
        assertEquals("old", TestGame.read(game.resolve("config/old.cfg")));
        assertFalse(Files.exists(game.resolve("mods/new.jar")));
        assertFalse(Files.exists(game.resolve("dlc/required/lib.json")));
        version = DlcUpdateVersion.load(game.resolve("dlc"));
        assertEquals("1.0.0+1.0.0", version.getLabel());
        // The version remembers the label it rolled back from, and every history entry is now
        // marked rolled back.
        assertEquals("1.0.0+1.2.0", version.getRollbackFrom());
        assertTrue(version.getHistory().stream().allMatch(DlcUpdateMeta::isRolledBack));
        // Rolling back to the label already installed reports failure.
        assertFalse(DlcUpdateService.rollbackTo("1.0.0+1.0.0").isSuccess());

        // A folder now sits where mods/new.jar must be written, so that write cannot happen
        // directly.
        TestGame.write(game.resolve("mods/new.jar/in-use"), "blocks the write");
        DlcUpdateService.UpdateApplyResult deferred = DlcUpdateService.applyUpdates(
                DlcUpdateService.resolveUpdateChainTo("1.0.0", "1.0.0", "", "1.1.0", true), true);
        assertTrue(deferred.isSuccess() && deferred.isHelperScheduled());
        version = DlcUpdateVersion.load(game.resolve("dlc"));
        // The blocked write is handed to the helper and the apply still counts as a success. The
        // history keeps two entries, the first marked rolled back and the second not.
        assertEquals(List.of(true, false), version.getHistory().stream().map(DlcUpdateMeta::isRolledBack).toList());
    }
}
