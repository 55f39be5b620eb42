/*
 * Walks the client update manager through a full cycle: import by URL, the changelog prompt,
 * confirmation, a missing-file warning that is forced past, required and remote downloads, the
 * result screen, then rollback and reapply. A second test puts a two-step chain in dlc/update and
 * checks that acting on a later row moves the installed version through each step to that row's
 * target. awaitScreen polls until the shown screen is an instance of the given class, because each
 * action finishes later than the click.
 */
package com.selladex.dlc_manager.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.TestHttp;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.host.ClientInput;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_410;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;

/** The client's update manager, from importing a package by URL to rollback and reapply. */
class UpdateScreensTest {
    private static final class_310 CLIENT = class_310.method_1551();

    private static void awaitScreen(Class<?> type) throws Exception {
        TestGame.await(() -> type.isInstance(CLIENT.field_1755));
    }

    @Test
    void importPromptApplyForceDownloadsRollbackAndReapply() throws Exception {
        Path game = TestGame.create();
        class_437 parent = new class_437(class_2561.method_43470("Parent")) {
        };
        try (TestHttp http = TestHttp.start()) {
            // The package lists config/a.cfg as expected but absent, so applying stops at the
            // missing-files screen; it also carries one required file with target mods and one
            // remote file with no target.
            Path pkg = TestGame.updatePackage(game.resolve("build"), "p1.zip", "1.0.0", "1.1.0", ", expected: ['config/a.cfg']",
                    "files/config/b.cfg", "b", "required/lib.json", "{file: 'lib.jar', url: '" + http.url("/lib.jar") + "', target: 'mods'}",
                    "remote/far.json", "{file: 'far.jar', url: '" + http.url("/far.jar") + "'}");
            // lib.jar and far.jar are served as short text so their contents can be read back
            // after download.
            http.file("/p1.zip", Files.readAllBytes(pkg), 0).file("/lib.jar", "lib").file("/far.jar", "far");

            DlcUpdateManagerScreen manager = new DlcUpdateManagerScreen(parent);
            CLIENT.method_1507(manager);
            assertTrue(ClientInput.render().contains("Current version: 1.0.0"));
            ClientInput.click("Import URL");
            ClientInput.type(0, http.url("/p1.zip"));
            ClientInput.click("Download");
            awaitScreen(DlcUpdatePromptScreen.class);
            assertTrue(ClientInput.render().contains("To 1.1.0"), "the changelog");

            ClientInput.click("Apply");
            awaitScreen(class_410.class);
            ClientInput.click("Confirm");
            // config/a.cfg is missing, so Force is needed to go on.
            awaitScreen(DlcUpdateMissingScreen.class);
            assertTrue(ClientInput.render().contains("- config/a.cfg"));
            ClientInput.click("Force");
            awaitScreen(DlcRequiredDownloadScreen.class);
            // The required file is listed unticked before its download.
            assertTrue(ClientInput.render().contains("[ ] lib.jar"));
            ClientInput.click("Download");
            awaitScreen(DlcRemoteDownloadScreen.class);
            assertEquals("lib", TestGame.read(game.resolve("mods/lib.jar")));
            ClientInput.click("Download");
            awaitScreen(DlcUpdateResultScreen.class);
            // The remote file, with no target, lands under dlc, while the required one went to
            // mods.
            assertEquals("far", TestGame.read(game.resolve("dlc/far.jar")));
            assertTrue(ClientInput.render().contains("Update applied."));
            ClientInput.click("Restart later");
            assertEquals(manager, CLIENT.field_1755);
            // The label joins the base and DLC versions with +.
            assertEquals("1.0.0+1.1.0", DlcUpdateVersion.load(game.resolve("dlc")).getLabel());
            assertEquals("b", TestGame.read(game.resolve("config/b.cfg")));

            // The applied step now shows as a history row.
            assertTrue(ClientInput.render().contains("DLC 1.0.0 -> 1.1.0"));
            ClientInput.click("Roll back");
            ClientInput.click("Confirm");
            awaitScreen(DlcUpdateResultScreen.class);
            assertTrue(ClientInput.render().contains("Rolled back."));
            ClientInput.click("Restart later");
            // Rolling back removes the file the update added.
            assertFalse(Files.exists(game.resolve("config/b.cfg")));
            assertTrue(ClientInput.render().contains("DLC 1.0.0 -> 1.1.0 (rolled back)"));

            // With a.cfg present, the reapply meets no missing file and goes straight to the
            // result.
            TestGame.write(game.resolve("config/a.cfg"), "present now");
            ClientInput.click("Reapply");
            ClientInput.click("Confirm");
            awaitScreen(DlcUpdateResultScreen.class);
            assertTrue(ClientInput.render().contains("Update applied."));
            assertEquals("1.0.0+1.1.0", DlcUpdateVersion.load(game.resolve("dlc")).getLabel());
            assertEquals("b", TestGame.read(game.resolve("config/b.cfg")));
        }
    }

    /** Apply or Reapply on a later row brings the installed version to that row's target through the chain. */
    @Test
    void aLaterRowAppliesAndReappliesFromTheInstalledVersion() throws Exception {
        Path game = TestGame.create();
        // Two chained packages, 1.0.0 to 1.1.0 and then 1.1.0 to 1.2.0; neither is applied yet.
        TestGame.updatePackage(game.resolve("dlc/update"), "p1.zip", "1.0.0", "1.1.0", "", "files/config/one.cfg", "one");
        TestGame.updatePackage(game.resolve("dlc/update"), "p2.zip", "1.1.0", "1.2.0", "", "files/config/two.cfg", "two");
        CLIENT.method_1507(new DlcUpdateManagerScreen(null));
        // Each step holds a row label, the value passed with it to clickRow and the DLC version
        // expected after. The 1.2.0 row from 1.0.0 applies both steps, the 1.1.0 row from 1.2.0
        // rolls back to 1.0.0, and the rolled-back 1.2.0 row reapplies to 1.2.0.
        for (String[] step : new String[][]{{"DLC 1.0.0 -> 1.2.0", "416", "1.2.0"}, {"DLC 1.0.0 -> 1.1.0", "431", "1.0.0"},
                {"DLC 1.0.0 -> 1.2.0 (rolled back)", "416", "1.2.0"}}) {
            TestGame.clickRow(step[0], Integer.parseInt(step[1]));
            ClientInput.click("Confirm");
            assertFalse(CLIENT.field_1755 instanceof class_410, "the dialog gives way at once, so it cannot start a second worker");
            awaitScreen(DlcUpdateResultScreen.class);
            ClientInput.click("Restart later");
            assertEquals("1.0.0+" + step[2], DlcUpdateVersion.load(game.resolve("dlc")).getLabel(), step[0]);
        }
        // The second step's file is back after the final reapply.
        assertEquals("two", TestGame.read(game.resolve("config/two.cfg")));
    }
}
