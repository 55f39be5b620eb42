/*
 * Tests DlcScanner against a sample DLC folder. Items are grouped by DlcType, each id is built
 * from type, folder and relative path, and metadata is read from the info files. TACZ packs are
 * only recognised once the tacz mod is installed, so the test scans a second time after installing
 * it.
 */
package com.selladex.dlc_manager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.TestGame;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DlcScannerTest {
    private static Map<String, DlcItem> byName(Map<DlcType, List<DlcItem>> scan) {
        // Collectors.toMap throws on a duplicate key, so this also checks that no two scanned
        // items share a name.
        return scan.values().stream().flatMap(List::stream).collect(Collectors.toMap(DlcItem::getName, item -> item));
    }

    private static List<String> names(Map<DlcType, List<DlcItem>> scan, DlcType type) {
        // The names are sorted so that the assertions do not depend on scan order.
        return scan.get(type).stream().map(DlcItem::getName).sorted().toList();
    }

    @Test
    void scanFindsEachKindOfItemWithItsMetadata() throws Exception {
        Path game = TestGame.create();
        Path dlc = TestGame.sampleDlcRoot(game);

        Map<DlcType, List<DlcItem>> scan = new DlcScanner().scan();
        // typed.zip is listed as a mod even though it is a zip file.
        assertEquals(List.of("addon.jar", "core.jar", "far.jar", "lib.jar", "rival.jar", "typed.zip"), names(scan, DlcType.MOD));
        assertEquals(List.of("both.zip", "look"), names(scan, DlcType.RESOURCE_PACK));
        assertEquals(List.of("rules.zip"), names(scan, DlcType.DATA_PACK));
        assertEquals(List.of("extra.cfg", "options.cfg", "shaders.zip"), names(scan, DlcType.UNKNOWN));
        assertTrue(scan.get(DlcType.TACZ_PACK).isEmpty());

        Map<String, DlcItem> items = byName(scan);
        DlcItem core = items.get("core.jar");
        // The id has the form "type:folder|relative path", for example "mod:dlc|core.jar" here and
        // "resource_pack:dlc|packs/look" further down.
        assertEquals("mod:dlc|core.jar", core.getId());
        assertEquals("core", core.getIdentifier());
        assertEquals(Map.of("en_us", "Core", "zh_cn", "Kern"), core.getDisplayNames());
        assertEquals("The core", core.getTooltips().get("en_us"));
        assertEquals(List.of("lib"), core.getDependencies());
        assertEquals(List.of("rival"), items.get("addon.jar").getConflicts());
        assertFalse(core.isEnabled());
        assertTrue(items.get("lib.jar").isHidden());
        assertEquals("resource_pack:dlc|packs/look", items.get("look").getId());
        // look has no display names of its own, so the folder name is used under en_us.
        assertEquals(Map.of("en_us", "look"), items.get("look").getDisplayNames());
        assertEquals("Far", items.get("far.jar").getDisplayNames().get("en_us"));
        assertEquals("far", items.get("far.jar").getIdentifier());

        DlcItem options = items.get("options.cfg");
        assertTrue(options.isConfigType());
        assertEquals("config/options.cfg", options.getAppliedTargetRaw());
        // shaders.zip carries a second source file, which is listed after the item's own file.
        assertEquals(List.of(dlc.resolve("shaders.zip"), dlc.resolve("shaders.txt")), items.get("shaders.zip").getSourcePaths());
        assertEquals(List.of(dlc.resolve("core.jar")), core.getSourcePaths());
        // Neither of these files may appear as an item at all.
        assertNull(items.get("orphan.cfg"));
        assertNull(items.get("secret.jar"));

        // Before this install the TACZ group is empty; afterwards the packs found in dlc/tacz are
        // listed.
        TestGame.installMod(game, "tacz");
        scan = new DlcScanner().scan();
        assertEquals(List.of("ammo", "guns.zip"), names(scan, DlcType.TACZ_PACK));
        assertEquals("tacz_pack:dlc/tacz|guns.zip", byName(scan).get("guns.zip").getId());
    }
}
