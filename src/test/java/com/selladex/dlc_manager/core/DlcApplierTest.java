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
        TestGame.write(game.resolve("config/options.cfg"), "old options");

        Set<String> all = Set.of("core.jar", "look", "rules.zip", "guns.zip", "options.cfg", "extra.cfg", "shaders.zip");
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
        assertTrue(DlcConfigDlcSupport.hasBackupForTarget(game.resolve("config/options.cfg")));

        DlcConfig.load();
        assertTrue(DlcConfig.getState("mod:dlc|core.jar").enabled);
        assertEquals(List.of("mods/core.jar"), DlcConfig.getState("mod:dlc|core.jar").appliedTargets);
        List<DlcItem> rescanned = new DlcScanner().scan().values().stream().flatMap(List::stream).toList();
        assertTrue(rescanned.stream().filter(item -> all.contains(item.getName())).allMatch(DlcItem::isEnabled));
        assertTrue(new DlcScanner().scan(true).get(DlcType.UNKNOWN).stream().allMatch(DlcItem::isEnabled));

        result = DlcApplier.apply(scanWith(Set.of("core.jar", "guns.zip", "rules.zip")), ApplyMode.RESTART_ONLY);
        assertTrue(result.requiresRestart());
        assertEquals("old options", TestGame.read(game.resolve("config/options.cfg")));
        assertFalse(Files.exists(game.resolve("config/extra/extra.cfg")));
        assertFalse(Files.exists(game.resolve("resourcepacks/look")));
        assertFalse(Files.exists(game.resolve("shaderpacks/shaders.txt")));
        assertFalse(DlcConfigDlcSupport.hasBackupForTarget(game.resolve("config/options.cfg")));

        result = DlcApplier.apply(scanWith(Set.of("core.jar", "guns.zip", "look")), ApplyMode.RESTART_ONLY);
        assertFalse(result.requiresRestart(), "packs alone need no restart");
        assertFalse(Files.exists(game.resolve("datapacks/rules.zip")));
    }

    @Test
    void anOperationThatFailsIsQueuedAndRunsAtTheNextStart() throws Exception {
        Path game = TestGame.create();
        TestGame.sampleDlcRoot(game);
        TestGame.write(game.resolve("mods/core.jar/in-use"), "blocks the copy");

        DlcApplier.ApplyResult result = DlcApplier.apply(scanWith(Set.of("core.jar")), ApplyMode.RESTART_ONLY);
        assertTrue(result.helperScheduled());
        assertTrue(result.requiresRestart());
        assertTrue(Files.isDirectory(game.resolve("mods/core.jar")));

        assertEquals(1, DlcFileOpsHelperClient.runPendingOperations());
        assertEquals("core", TestGame.read(game.resolve("mods/core.jar")));
        assertEquals(0, DlcFileOpsHelperClient.runPendingOperations());

        DlcFileOpsHelperClient.scheduleDelete(game.resolve("mods/core.jar"));
        assertTrue(DlcFileOpsHelperClient.cancelPendingDelete(game.resolve("mods/core.jar")));
        assertEquals(0, DlcFileOpsHelperClient.runPendingOperations());
        assertTrue(Files.exists(game.resolve("mods/core.jar")));
    }
}
