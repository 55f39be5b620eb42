/*
 * Covers the mod's self-update from check to rollback. With no update URL set, the check reports
 * nothing. Once a URL points at a local JSON manifest, the screen shows both versions, downloads
 * the new jar beside the old one and records the step in history. A screen built from a fresh
 * check then skips the prompt for that update. Finally, rollbackToPrevious removes the new jar,
 * marks the step rolled back and refuses a second rollback.
 */
package com.selladex.dlc_manager.client.selfupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.TestHttp;
import com.selladex.dlc_manager.client.helper.DlcFileOpsHelperClient;
import com.selladex.dlc_manager.client.screen.DlcSelfUpdateScreen;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.host.ClientInput;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_410;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;

class DlcSelfUpdateServiceTest {
    private final class_310 client = class_310.method_1551();
    private final class_437 parent = new class_437(class_2561.method_43470("Parent")) {
    };

    @Test
    void selfUpdateChecksDownloadsSkipsAndRollsBack() throws Exception {
        Path game = TestGame.create();
        Path mods = game.resolve("mods");
        // An installed jar whose fabric.mod.json gives version 1.0.0, shown as the current
        // version.
        TestGame.zip(mods.resolve("dlc_manager-1.0.0.jar"), "fabric.mod.json", "{\"id\": \"dlc_manager\", \"version\": \"1.0.0\"}");
        try (TestHttp http = TestHttp.start()) {
            // The manifest names version 1.1.0, the jar's URL and a changelog.
            http.file("/dlc_manager-1.1.0.jar", "new jar").file("/latest.json",
                    "{\"version\": \"1.1.0\", \"url\": \"" + http.url("/dlc_manager-1.1.0.jar") + "\", \"changelog\": \"Faster\"}");
            assertFalse(DlcSelfUpdateService.checkForUpdate().hasUpdate, "no URL set: no update");
            // Setting selfUpdateUrl makes later checks read the manifest above.
            DlcPathConfig.update(JsonParser.parseString("{update: {selfUpdateUrl: '" + http.url("/latest.json") + "'}}").getAsJsonObject());

            client.method_1507(new DlcSelfUpdateScreen(parent, null));
            TestGame.await(() -> ClientInput.render().contains("Latest version: 1.1.0"));
            assertTrue(ClientInput.render().contains("Current version: 1.0.0"));
            ClientInput.click("Download");
            TestGame.await(() -> client.field_1755 instanceof class_410);
            assertTrue(ClientInput.render().contains("The update is ready."));
            ClientInput.click("Restart later");
            assertSame(parent, client.field_1755);
            assertEquals("new jar", TestGame.read(mods.resolve("dlc_manager-1.1.0.jar")));
            assertTrue(Files.exists(mods.resolve("dlc_manager-1.0.0.jar")), "removed only at the next start");
            // The first history step records the version updated to.
            assertEquals("1.1.0", DlcSelfUpdateService.loadHistory().steps.get(0).toVersion);

            DlcSelfUpdateService.SelfUpdateResult result = DlcSelfUpdateService.checkForUpdate();
            // Built from a check result with true, the screen offers Skip this update, which
            // returns to the parent.
            client.method_1507(new DlcSelfUpdateScreen(parent, result, true));
            ClientInput.click("Skip this update");
            assertSame(parent, client.field_1755);
            assertTrue(DlcSelfUpdateService.isPromptSkippedForUpdate(result));
        }

        // Rollback deletes the new jar at once; after runPendingOperations, which must return 0,
        // the old jar is still present.
        assertTrue(DlcSelfUpdateService.rollbackToPrevious());
        assertFalse(Files.exists(mods.resolve("dlc_manager-1.1.0.jar")));
        assertEquals(0, DlcFileOpsHelperClient.runPendingOperations());
        assertTrue(Files.exists(mods.resolve("dlc_manager-1.0.0.jar")));
        assertTrue(DlcSelfUpdateService.loadHistory().steps.get(0).rolledBack);
        // With the only step already rolled back, a second call returns false.
        assertFalse(DlcSelfUpdateService.rollbackToPrevious());
    }
}
