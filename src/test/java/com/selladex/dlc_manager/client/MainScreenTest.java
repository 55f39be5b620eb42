/*
 * Drives the client through HostMain against one game dir that is prepared once for all tests: the
 * sample DLC root plus an alarm item, two presets and the local API. Tests open the DLC screen
 * with its key and act through ClientInput clicks, scrolls and renders. They then check the screen
 * in CLIENT.field_1755, the rendered text and the files under the game dir. Because the client and
 * game dir are shared, each test opens the main screen itself, and later tests see toggles that
 * earlier ones left.
 */
package com.selladex.dlc_manager.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.TestServer;
import com.selladex.dlc_manager.client.preset.DlcPresetStateStore;
import com.selladex.dlc_manager.client.preset.DlcPresetStatus;
import com.selladex.dlc_manager.client.screen.DlcAlarmConfirmScreen;
import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen;
import com.selladex.dlc_manager.client.screen.DlcPresetManagerScreen;
import com.selladex.dlc_manager.client.screen.DlcServerMaLiLibScreen;
import com.selladex.dlc_manager.client.screen.DlcSingleButtonScreen;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.host.ClientInput;
import net.fabricmc.host.HostMain;
import net.minecraft.class_310;
import net.minecraft.class_442;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The main DLC screen and the presets, from the client entry point. */
class MainScreenTest {
    private static final class_310 CLIENT = class_310.method_1551();
    /**
     * pvp enables addon and conflicts with the calm preset; calm enables rival. The server game in
     * the preset test gets copies of the same two files.
     */
    private static final String PVP = "{DisplayName: {en_us: 'PvP'}, enable: ['addon'], conflicts: ['preset:calm']}";
    private static final String CALM = "{enable: ['rival']}";
    private static Path game;
    private static int apiPort;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.create();
        Path dlc = TestGame.sampleDlcRoot(game);
        TestGame.write(dlc.resolve("danger.jar"), "danger");
        // alarm: true makes toggling danger.jar go through a confirm screen that shows this tip.
        TestGame.write(dlc.resolve("info/danger.jar.json"), "{identifier: 'danger', alarm: true, tip: {en_us: 'Risky stuff'}}");
        TestGame.write(dlc.resolve("preset/pvp.json"), PVP);
        TestGame.write(dlc.resolve("preset/calm.json"), CALM);
        apiPort = TestGame.freePort();
        // The API test reads back the port and bearer token set here.
        TestGame.configure("{api: {apiEnabled: true, apiPort: " + apiPort + ", apiToken: 'token'}}");
        HostMain.startClient();
        HostMain.tick();
    }

    private static void openMainScreen() {
        HostMain.pressKey("key.dlc_manager.open");
        HostMain.tick();
        assertTrue(CLIENT.field_1755 instanceof DlcMaLiLibScreen);
    }

    private static void toggle(String row) {
        // The x is measured back from field_22789 of the open screen, not fixed.
        TestGame.clickRow(row, CLIENT.field_1755.field_22789 - 55);
    }

    @Test
    void theKeyOpensTheListWhereTogglesFollowTheRulesAndApplyWritesFiles() throws Exception {
        openMainScreen();
        String shown = ClientInput.render();
        assertTrue(shown.contains("Core") && shown.contains("addon.jar"), shown);
        // Ten scroll steps down bring the lower rows, such as look, into view; the ten steps up
        // afterwards restore the list for the row clicks that follow.
        for (int i = 0; i < 10; i++) {
            ClientInput.scroll(100, 100, -1);
        }
        assertTrue(ClientInput.render().contains("look"));
        // lib.jar is not listed even at the bottom of the list.
        assertFalse(ClientInput.render().contains("lib.jar"), "hidden");
        for (int i = 0; i < 10; i++) {
            ClientInput.scroll(100, 100, 1);
        }

        // A trailing " *" marks a row whose toggle differs from what was applied; enabling addon
        // also marks Core.
        toggle("addon.jar");
        assertTrue(ClientInput.render().contains("Core *"), "the dependency comes along");
        // rival conflicts with the now pending addon, so its toggle is refused and the message
        // names both jars.
        toggle("rival.jar");
        assertTrue(ClientInput.render().contains("Refused, conflicts: rival.jar / addon.jar"));

        toggle("danger.jar");
        assertTrue(CLIENT.field_1755 instanceof DlcAlarmConfirmScreen);
        assertTrue(ClientInput.render().contains("Risky stuff"));
        // Cancel leaves the alarm item off; only Confirm on a second toggle takes it.
        ClientInput.click("Cancel");
        assertFalse(ClientInput.render().contains("danger.jar *"));
        toggle("danger.jar");
        ClientInput.click("Confirm");
        assertTrue(ClientInput.render().contains("danger.jar *"));

        ClientInput.click("Apply");
        assertTrue(CLIENT.field_1755 instanceof DlcSingleButtonScreen);
        assertTrue(ClientInput.render().contains("Enabled addon.jar"));
        ClientInput.click("Back");
        // Apply wrote every enabled jar into mods, including lib, which the list never shows.
        for (String jar : new String[]{"addon", "core", "lib", "danger"}) {
            assertTrue(Files.exists(game.resolve("mods/" + jar + ".jar")), jar);
        }

        // Turning Core off also turns off addon, which depends on it; the next two toggles restore
        // both.
        toggle("Core");
        assertTrue(ClientInput.render().contains("addon.jar *"), "disabling cascades to the dependent");
        toggle("Core");
        toggle("addon.jar");

        // Enable All skips rival because it conflicts with the enabled addon.
        ClientInput.click("Enable All");
        shown = ClientInput.render();
        assertTrue(shown.contains("typed.zip *") && shown.contains("Far *") && shown.contains("both.zip *"), shown);
        assertFalse(shown.contains("rival.jar *"), "rival conflicts with addon");
    }

    @Test
    void aToggleStillTakesAfterTheApiHasReadTheItems() throws Exception {
        openMainScreen();
        HttpResponse<String> list = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + apiPort + "/api/list"))
                .header("Authorization", "Bearer token").build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(list.body().contains("both.zip"), list.body());
        // Reads the current mark instead of assuming one, since earlier tests in the shared client
        // may have left both.zip toggled.
        boolean pending = ClientInput.render().contains("both.zip *");
        toggle("both.zip");
        // The toggle must still flip the mark after the API request has read the item list; the
        // second toggle puts it back.
        assertEquals(!pending, ClientInput.render().contains("both.zip *"));
        toggle("both.zip");
    }

    @Test
    void presetsToggleTheirItemsBlockOthersAndReachTheServer() throws Exception {
        openMainScreen();
        ClientInput.click("Presets");
        assertTrue(CLIENT.field_1755 instanceof DlcPresetManagerScreen);
        ClientInput.render();
        TestGame.clickRow("PvP", 31);
        assertEquals(DlcPresetStatus.ON, com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState.getPresetStatus("pvp"));
        // pvp lists preset:calm among its conflicts, so calm is blocked while pvp is on.
        assertTrue(com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState.isPresetBlocked("calm"));
        ClientInput.click("Back");
        assertTrue(ClientInput.render().contains("addon.jar"));
        // calm is off, so rival, which only calm enables, has no mark.
        assertFalse(ClientInput.render().contains("rival.jar *"));

        int port = TestGame.freePort();
        // A separate server game with its own copies of the presets, so preset state there starts
        // apart from the client's.
        Path serverGame = TestGame.serverGame(port, 25575, "");
        TestGame.write(serverGame.resolve("dlc/preset/pvp.json"), PVP);
        TestGame.write(serverGame.resolve("dlc/preset/calm.json"), CALM);
        try (TestServer server = TestServer.start(serverGame)) {
            DlcServerEntry entry = TestGame.linkEntry(port, "pw");
            CLIENT.method_1507(new DlcServerMaLiLibScreen(null, entry, DlcServerConnection.fetchServerInfo(entry, 5000)));
            ClientInput.click("Presets");
            ClientInput.render();
            TestGame.clickRow("calm", 31);
            // Polls the server until it reports calm as not OFF; pvp, which is ON in the client,
            // is OFF on the server.
            TestGame.await(() -> DlcServerConnection.fetchServerInfo(entry, 5000).getPresetStatus("calm") != DlcPresetStatus.OFF);
            assertEquals(DlcPresetStatus.OFF, DlcServerConnection.fetchServerInfo(entry, 5000).getPresetStatus("pvp"));
            ClientInput.click("Back");
            assertTrue(CLIENT.field_1755 instanceof DlcServerMaLiLibScreen);
            // The server screen marks rival, which calm enables on the server.
            TestGame.await(() -> ClientInput.render().contains("rival.jar *"));
            ClientInput.click("Back");
            CLIENT.method_1507(new DlcServerMaLiLibScreen(null, entry, DlcServerConnection.fetchServerInfo(entry, 5000)));
            ClientInput.click("Presets");
            ClientInput.key(ClientInput.KEY_ESCAPE);
            // Escape from the server's preset screen goes straight to class_442 instead of back to
            // the server screen.
            assertTrue(CLIENT.field_1755 instanceof class_442, "Escape still closes every screen");
            CLIENT.method_1507(new DlcServerMaLiLibScreen(null, entry, DlcServerConnection.fetchServerInfo(entry, 5000)));
            ClientInput.click("Presets");
            ClientInput.render();
            // Toggles calm back off on the server, after which rival loses its mark.
            TestGame.clickRow("calm", 31);
            ClientInput.click("Back");
            TestGame.await(() -> !ClientInput.render().contains("rival.jar *"));
            ClientInput.click("Manage");
            ClientInput.key(ClientInput.KEY_ESCAPE);
            assertTrue(CLIENT.field_1755 instanceof class_442);
        }
        // After the server stops, the client still stores calm as OFF or absent and still has pvp
        // ON, which shows that the server's preset toggles did not reach the client state.
        assertEquals(DlcPresetStatus.OFF, DlcPresetStateStore.loadPresetStatus().getOrDefault("calm", DlcPresetStatus.OFF));
        openMainScreen();
        assertEquals(DlcPresetStatus.ON, com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState.getPresetStatus("pvp"));
        assertFalse(ClientInput.render().contains("rival.jar *"), "the server's preset stays off the client");
    }
}
