/*
 * Tests DlcApplier.apply against a sample DLC folder. Enabling an item copies it to each of its
 * targets and backs up any file it overwrites; disabling it restores the backup or deletes what it
 * added. The tests cover single files, whole config folders, pack-only changes that need no
 * restart, and a partly failed copy. A blocked copy is queued for the file-ops helper, which runs
 * it on its next pass. Each apply call receives the full wanted enabled set through scanWith.
 */
package com.selladex.dlc_manager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.client.helper.DlcFileOpsHelperClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DlcApplierTest {
    /**
     * Scans afresh and marks exactly the named items enabled and all others disabled, so each
     * apply call states the complete wanted state.
     */
    private static List<DlcItem> scanWith(Set<String> enabledNames) {
        List<DlcItem> items = new DlcScanner().scan().values().stream().flatMap(List::stream).toList();
        items.forEach(item -> item.setEnabled(enabledNames.contains(item.getName())));
        return items;
    }

    @Test
    void enablingCopiesToEachTargetAndDisablingPutsBackWhatWasThere() throws Exception {
        Path game = TestGame.create();
        TestGame.sampleDlcRoot(game);
        TestGame.installMod(game, "tacz");
        // A config file that already exists at the target has to be backed up when options.cfg
        // overwrites it.
        TestGame.write(game.resolve("config/options.cfg"), "old options");

        Set<String> all = Set.of("core.jar", "look", "rules.zip", "guns.zip", "options.cfg", "extra.cfg", "shaders.zip");
        // Enabling every item sends each one to its own folder. That includes the TACZ pack under
        // tacz, which only counts once the mod is installed, and the extra shaders.txt source that
        // travels with shaders.zip.
        DlcApplier.ApplyResult result = DlcApplier.apply(scanWith(all), ApplyMode.RESTART_ONLY);
        assertTrue(result.requiresRestart());
        assertTrue(result.messages().contains("Enabled core.jar"), result.messages().toString());
        assertEquals("core", TestGame.read(game.resolve("mods/core.jar")));
        assertEquals("look", TestGame.read(game.resolve("resourcepacks/look/assets/a.txt")));
        assertTrue(Files.exists(game.resolve("datapacks/rules.zip")));
        assertEquals("guns", TestGame.read(game.resolve("tacz/guns.zip")));
        assertEquals("new options", TestGame.read(game.resolve("config/options.cfg")));
        assertEquals("extra", TestGame.read(game.resolve("config/extra/extra.cfg")));
        assertEquals("settings", TestGame.read(game.resolve("shaderpacks/shaders.txt")));
        assertTrue(Files.exists(game.resolve("shaderpacks/shaders.zip")));
        // Only the overwritten target gets a backup; the test checks it here and checks later that
        // it is gone after a disable.
        assertTrue(DlcConfigDlcSupport.hasBackupForTarget(game.resolve("config/options.cfg")));

        // The enabled flag and the list of applied targets are persisted per item id. A fresh scan
        // therefore reports these items as enabled again.
        DlcConfig.load();
        assertTrue(DlcConfig.getState("mod:dlc|core.jar").enabled);
        assertEquals(List.of("mods/core.jar"), DlcConfig.getState("mod:dlc|core.jar").appliedTargets);
        List<DlcItem> rescanned = new DlcScanner().scan().values().stream().flatMap(List::stream).toList();
        assertTrue(rescanned.stream().filter(item -> all.contains(item.getName())).allMatch(DlcItem::isEnabled));
        // scan(true) is also expected to mark the UNKNOWN-type items as enabled.
        assertTrue(new DlcScanner().scan(true).get(DlcType.UNKNOWN).stream().allMatch(DlcItem::isEnabled));

        // Dropping look, options, extra and shaders undoes each copy. The options file gets its
        // old content back, added files and folders are removed, and the backup is discarded.
        result = DlcApplier.apply(scanWith(Set.of("core.jar", "guns.zip", "rules.zip")), ApplyMode.RESTART_ONLY);
        assertTrue(result.requiresRestart());
        assertEquals("old options", TestGame.read(game.resolve("config/options.cfg")));
        assertFalse(Files.exists(game.resolve("config/extra/extra.cfg")));
        assertFalse(Files.exists(game.resolve("resourcepacks/look")));
        assertFalse(Files.exists(game.resolve("shaderpacks/shaders.txt")));
        assertFalse(DlcConfigDlcSupport.hasBackupForTarget(game.resolve("config/options.cfg")));

        // This call only swaps which packs are on (rules.zip off, look on) and leaves the jar and
        // TACZ items as they were, so no restart is asked for.
        result = DlcApplier.apply(scanWith(Set.of("core.jar", "guns.zip", "look")), ApplyMode.RESTART_ONLY);
        assertFalse(result.requiresRestart(), "packs alone need no restart");
        assertFalse(Files.exists(game.resolve("datapacks/rules.zip")));
    }

    @Test
    void disablingAConfigFolderRestoresItExactlyAndAFailedCopyStillRestoresWhatWasWritten() throws Exception {
        Path game = TestGame.create();
        Path dlc = game.resolve("dlc");
        TestGame.write(dlc.resolve("main.cfg"), "dlc main");
        TestGame.write(dlc.resolve("more/x.cfg"), "dlc x");
        TestGame.write(dlc.resolve("more/y.cfg"), "dlc y");
        TestGame.write(dlc.resolve("last.cfg"), "dlc last");
        // The info file maps the item to the folder config/set/ and lists its parts. Those are two
        // files plus the subfolder "more", which is copied as a whole.
        TestGame.write(dlc.resolve("info/main.cfg.json"),
                "{applied_target: 'config/set/', config_type: true, files: ['main.cfg', 'more', 'last.cfg']}");
        Path set = game.resolve("config/set");
        TestGame.write(set.resolve("main.cfg"), "orig main");
        TestGame.write(set.resolve("more/x.cfg"), "orig x");
        TestGame.write(set.resolve("last.cfg"), "orig last");

        // more/y.cfg has no original, so the DLC adds it. The disable below must delete it while
        // putting x.cfg back.
        DlcApplier.apply(scanWith(Set.of("main.cfg")), ApplyMode.RESTART_ONLY);
        assertEquals("dlc y", TestGame.read(set.resolve("more/y.cfg")));
        DlcApplier.apply(scanWith(Set.of()), ApplyMode.RESTART_ONLY);
        assertEquals("orig x", TestGame.read(set.resolve("more/x.cfg")));
        assertFalse(Files.exists(set.resolve("more/y.cfg")), "a file the DLC added to the folder is gone");

        // y.cfg is now a folder, so its copy fails, and the helper cannot queue it either.
        TestGame.write(set.resolve("more/y.cfg/inner"), "keep");
        Files.createDirectories(DlcFileOpsHelperClient.getQueuePath());
        // The copy of main.cfg succeeds, then the copy of more/y.cfg fails, so last.cfg keeps its
        // original content.
        DlcApplier.ApplyResult result = DlcApplier.apply(scanWith(Set.of("main.cfg")), ApplyMode.RESTART_ONLY);
        assertTrue(result.messages().stream().anyMatch(message -> message.startsWith("Failed to copy")), result.messages().toString());
        assertEquals("dlc main", TestGame.read(set.resolve("main.cfg")));
        assertEquals("orig last", TestGame.read(set.resolve("last.cfg")));
        // Disabling after the partial failure restores main.cfg, leaves x.cfg and the blocking
        // folder alone, and leaves last.cfg untouched.
        DlcApplier.apply(scanWith(Set.of()), ApplyMode.RESTART_ONLY);
        assertEquals("orig main", TestGame.read(set.resolve("main.cfg")));
        assertEquals("orig x", TestGame.read(set.resolve("more/x.cfg")));
        assertEquals("keep", TestGame.read(set.resolve("more/y.cfg/inner")));
        assertEquals("orig last", TestGame.read(set.resolve("last.cfg")));
    }

    @Test
    void anOperationThatFailsIsQueuedAndRunsAtTheNextStart() throws Exception {
        Path game = TestGame.create();
        TestGame.sampleDlcRoot(game);
        // A folder at the jar's target path makes the direct copy fail.
        TestGame.write(game.resolve("mods/core.jar/in-use"), "blocks the copy");

        // The failed copy is queued for the helper instead of being dropped, and the apply asks
        // for a restart.
        DlcApplier.ApplyResult result = DlcApplier.apply(scanWith(Set.of("core.jar")), ApplyMode.RESTART_ONLY);
        assertTrue(result.helperScheduled());
        assertTrue(result.requiresRestart());
        assertTrue(Files.isDirectory(game.resolve("mods/core.jar")));

        // The queued copy runs once and the jar is written. A second run finds the queue empty.
        assertEquals(1, DlcFileOpsHelperClient.runPendingOperations());
        assertEquals("core", TestGame.read(game.resolve("mods/core.jar")));
        assertEquals(0, DlcFileOpsHelperClient.runPendingOperations());

        // Cancelling a queued delete removes it from the queue, so the next run does nothing and
        // the file stays.
        DlcFileOpsHelperClient.scheduleDelete(game.resolve("mods/core.jar"));
        assertTrue(DlcFileOpsHelperClient.cancelPendingDelete(game.resolve("mods/core.jar")));
        assertEquals(0, DlcFileOpsHelperClient.runPendingOperations());
        assertTrue(Files.exists(game.resolve("mods/core.jar")));
    }
}
