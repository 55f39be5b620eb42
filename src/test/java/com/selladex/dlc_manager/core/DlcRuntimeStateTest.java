/*
 * Tests dependency and conflict logic over the runtime item index. The scanned enabled states are
 * recorded as baselines and then changed through overrides. Each query reads the current effective
 * state, so the order of setOverride and clearOverride calls shapes every later assertion.
 */
package com.selladex.dlc_manager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.TestGame;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DlcRuntimeStateTest {
    /**
     * Looks items up by identifier, which only works after updateItemIndex has indexed the scan.
     */
    private static DlcItem item(String identifier) {
        return DlcRuntimeState.getItemByIdentifier(identifier);
    }

    private static List<String> identifiers(java.util.Collection<DlcItem> items) {
        return items.stream().map(DlcItem::getIdentifier).toList();
    }

    @Test
    void dependenciesConflictsAndCascades() throws Exception {
        Path game = TestGame.create();
        TestGame.sampleDlcRoot(game);
        TestGame.write(game.resolve("dlc/other.jar"), "other");
        TestGame.write(game.resolve("dlc/info/other.jar.json"), "{identifier: 'other', dependencies: ['lib']}");
        List<DlcItem> items = new DlcScanner().scan().values().stream().flatMap(List::stream).toList();
        // Records each item's scanned enabled state as its baseline, which overrides are later
        // compared against.
        items.forEach(each -> DlcRuntimeState.ensureBaseline(each.getId(), each.isEnabled()));
        DlcRuntimeState.updateItemIndex(items);

        // addon depends on core and core depends on lib, so the missing dependencies are collected
        // transitively: core first, then lib.
        assertEquals(List.of("core", "lib"), identifiers(DlcRuntimeState.collectMissingDependencies(List.of(item("addon"))).getItemsToEnable()));

        // addon and rival conflict with each other, which yields one line for the pair rather than
        // one per side. core adds no line.
        List<DlcRuntimeState.ConflictLine> lines = DlcRuntimeState.collectConflicts(List.of(item("addon"), item("rival"), item("core"))).getLines();
        assertEquals(1, lines.size());
        assertEquals(Set.of("addon", "rival"), Set.of(lines.get(0).getLeftName(), lines.get(0).getRightName()));
        // The override enables rival, which now differs from its disabled baseline.
        DlcRuntimeState.setOverride(item("rival").getId(), true);
        assertTrue(item("rival").isEnabled());
        assertTrue(DlcRuntimeState.isBaselineDifferent(item("rival").getId(), true));
        // Even with only addon passed in, the enabled rival still produces a conflict line.
        assertEquals(1, DlcRuntimeState.collectConflicts(List.of(item("addon"))).getLines().size());
        DlcRuntimeState.clearOverride(item("rival").getId());
        assertFalse(item("rival").isEnabled());
        // Once the override is cleared, rival is disabled again and the conflict disappears.
        assertTrue(DlcRuntimeState.collectConflicts(List.of(item("addon"), item("core"))).getLines().isEmpty());

        for (String identifier : List.of("addon", "core", "lib")) {
            DlcRuntimeState.setOverride(item(identifier).getId(), true);
        }
        // Everything that depends on lib is collected recursively: core directly, then addon
        // through core.
        assertEquals(List.of("core", "addon"), identifiers(DlcRuntimeState.collectDependentsRecursive(item("lib"))));
        // lib is hidden and only core and addon need it, so disabling both also lists lib for
        // disabling.
        assertEquals(List.of("lib"), identifiers(DlcRuntimeState.collectHiddenDependenciesToDisable(List.of(item("core"), item("addon")))));

        // other also depends on lib and is now enabled, so lib is kept.
        DlcRuntimeState.setOverride(item("other").getId(), true);
        assertTrue(DlcRuntimeState.collectHiddenDependenciesToDisable(List.of(item("core"), item("addon"))).isEmpty(),
                "lib is still needed by other");
    }
}
