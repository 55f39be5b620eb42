/*
 * Walks one preset scenario through DlcPresetRuntimeState over a scanned sample DLC root. It loads
 * and names the presets, enables one and checks what that blocks, and applies with DlcApplier to
 * move a conflicting config file aside. It then persists the status, reloads, and disables the
 * preset to bring the file back. Item baselines and the item index are filled before the first
 * reload.
 */
package com.selladex.dlc_manager.client.preset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.core.ApplyMode;
import com.selladex.dlc_manager.core.DlcApplier;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcRuntimeState;
import com.selladex.dlc_manager.core.DlcScanner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DlcPresetRuntimeStateTest {
    @Test
    void presetsOverrideTheirItemsBlockOthersAndMoveConflictingPathsAside() throws Exception {
        Path game = TestGame.create();
        Path dlc = TestGame.sampleDlcRoot(game);
        // pvp enables addon and core, conflicts with the calm preset and with the file
        // config/arcade.toml, and is marked alarm.
        TestGame.write(dlc.resolve("preset/pvp.json"), "{DisplayName: {en_us: '&cPvP'}, tip: {en_us: 'Fight'},"
                + " enable: ['addon', 'core'], conflicts: ['preset:calm', 'config/arcade.toml'], alarm: true}");
        TestGame.write(dlc.resolve("preset/moods/calm.json"), "{enable: ['rival']}");
        TestGame.write(game.resolve("config/arcade.toml"), "arcade");
        List<DlcItem> items = new DlcScanner().scan().values().stream().flatMap(List::stream).toList();
        items.forEach(each -> DlcRuntimeState.ensureBaseline(each.getId(), each.isEnabled()));
        DlcRuntimeState.updateItemIndex(items);

        DlcPresetRuntimeState.reload();
        List<DlcPresetEntry> presets = DlcPresetRuntimeState.getPresets();
        // Preset ids are paths under preset without .json, ordered so that moods/calm comes before
        // pvp.
        assertEquals(List.of("moods/calm", "pvp"), presets.stream().map(DlcPresetEntry::getId).toList());
        // For fr_fr the en_us name comes back with its &c unchanged; calm, which has no
        // DisplayName, is named by the last segment of its id.
        assertEquals("&cPvP", presets.get(1).resolveDisplayName("fr_fr"));
        assertEquals("calm", presets.get(0).resolveDisplayName("en_us"));
        assertTrue(presets.get(1).isAlarm());

        assertTrue(DlcPresetRuntimeState.setPresetEnabled("pvp", true));
        assertTrue(DlcRuntimeState.getItemByIdentifier("addon").isEnabled());
        assertFalse(DlcRuntimeState.getItemByIdentifier("rival").isEnabled());
        assertTrue(DlcPresetRuntimeState.isPresetBlocked("moods/calm"));
        // A blocked preset refuses to turn on and returns false; its blockers are listed by
        // display name.
        assertFalse(DlcPresetRuntimeState.setPresetEnabled("moods/calm", true));
        assertEquals(List.of("&cPvP"), DlcPresetRuntimeState.getPresetBlockerNames("moods/calm", "en_us"));
        assertTrue(DlcPresetRuntimeState.isDlcBlocked("rival"));
        assertEquals(DlcPresetStatus.ON, DlcPresetRuntimeState.getPresetStatus("pvp"));

        // Applying moves config/arcade.toml under dlc/tmp/disabled and keeps its relative path.
        DlcApplier.apply(items, ApplyMode.RESTART_ONLY);
        assertFalse(Files.exists(game.resolve("config/arcade.toml")));
        assertEquals("arcade", TestGame.read(dlc.resolve("tmp/disabled/config/arcade.toml")));
        assertEquals("addon", TestGame.read(game.resolve("mods/addon.jar")));
        DlcPresetRuntimeState.syncStatusFromRuntime();
        // Sync stores both statuses and the moved path, and the following reload finds pvp enabled
        // from that store.
        assertEquals(Map.of("pvp", DlcPresetStatus.ON, "moods/calm", DlcPresetStatus.OFF), DlcPresetStateStore.loadPresetStatus());
        assertEquals(Set.of("config/arcade.toml"), DlcPresetStateStore.loadDisabledConflictPaths());

        DlcPresetRuntimeState.reload();
        assertTrue(DlcPresetRuntimeState.isPresetEnabled("pvp"));
        assertTrue(DlcPresetRuntimeState.setPresetEnabled("pvp", false));
        assertFalse(DlcPresetRuntimeState.isPresetBlocked("moods/calm"));
        // With pvp off, applying moves arcade.toml back and empties the recorded paths.
        DlcApplier.apply(items, ApplyMode.RESTART_ONLY);
        assertEquals("arcade", TestGame.read(game.resolve("config/arcade.toml")));
        assertEquals(Set.of(), DlcPresetStateStore.loadDisabledConflictPaths());
    }
}
