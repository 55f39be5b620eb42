/*
 * Tests the client's link to a dedicated test server, started once per class with a known RCON
 * port and custom download settings, and the remote config screen built on that link. The first
 * test lists items, then stages enabling and disabling with dependencies and conflicts. It applies
 * with restart and with reload, checks the files the server writes, and checks that a wrong
 * password fails. The other two open DlcServerConfigScreen, wait for the loaded values to reach
 * its text fields, edit fields by index and check the saved config file. All share one server, so
 * later tests see earlier saves.
 */
package com.selladex.dlc_manager.client.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.TestServer;
import com.selladex.dlc_manager.client.screen.DlcServerConfigScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.host.ClientInput;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_437;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DlcServerLinkTest {
    private static Path serverGame;
    private static TestServer server;
    private static DlcServerEntry entry;

    @BeforeAll
    static void start() throws Exception {
        TestGame.create();
        int port = TestGame.freePort();
        // minSegmentBytes 2097152 is 2 × 1048576 and connectTimeoutMs 15000 is 15 s, so the config
        // screen shows 2 and 15.
        serverGame = TestGame.serverGame(port, 25575, ", downloads: {minSegmentBytes: 2097152, connectTimeoutMs: 15000}");
        server = TestServer.start(serverGame);
        entry = TestGame.linkEntry(port, "pw");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Maps an item's identifier to the id the server expects; orElseThrow fails the test if no
     * item matches.
     */
    private static String idOf(DlcServerInfo info, String identifier) {
        return info.getItems().stream().filter(item -> item.get("identifier").getAsString().equals(identifier))
                .findFirst().orElseThrow().get("id").getAsString();
    }

    @Test
    void theLinkListsStagesAndAppliesOnTheServerAndRefusesAWrongPassword() throws Exception {
        DlcServerInfo info = DlcServerConnection.fetchServerInfo(entry, 5000);
        // A fresh server reports base and DLC both at 1.0.0.
        assertEquals("1.0.0+1.0.0", info.getLabel());
        assertEquals(25575, info.getRconPort());
        assertEquals("rpw", info.getRconPassword());
        assertTrue(info.getItems().stream().anyMatch(item -> item.get("identifier").getAsString().equals("addon")));

        JsonObject enabled = DlcServerConnection.setDlcEnabled(entry, 5000, List.of(idOf(info, "addon")), true);
        // Enabling addon stages two linked changes, because core comes along as its dependency.
        assertEquals(2, enabled.getAsJsonObject("data").getAsJsonArray("linkedChanges").size());
        JsonObject refused = DlcServerConnection.setDlcEnabled(entry, 5000, List.of(idOf(info, "rival")), true);
        // rival conflicts with the staged addon, so the server answers with an error object rather
        // than the call throwing.
        assertEquals("conflicts_detected", refused.getAsJsonObject("error").get("code").getAsString());
        // Restart mode writes addon.jar into the server's mods folder.
        assertTrue(DlcServerConnection.applyDlc(entry, 5000, "restart").get("ok").getAsBoolean());
        assertEquals("addon", TestGame.read(serverGame.resolve("mods/addon.jar")));
        assertTrue(DlcServerConnection.fetchServerInfo(entry, 5000).getItems().stream()
                .anyMatch(item -> item.get("identifier").getAsString().equals("addon") && item.get("enabled").getAsBoolean()));

        // rules.zip goes to datapacks, which reload mode applies with no restart.
        DlcServerConnection.setDlcEnabled(entry, 5000, List.of(idOf(info, "rules.zip")), true);
        JsonObject reloaded = DlcServerConnection.applyDlc(entry, 5000, "reload").getAsJsonObject("data");
        assertFalse(reloaded.get("requiresRestart").getAsBoolean());
        assertTrue(reloaded.get("reloaded").getAsBoolean());
        // The server's log confirms the reload ran.
        TestGame.await(() -> server.output().contains("[Server] Reloading!"));
        assertTrue(Files.exists(serverGame.resolve("datapacks/rules.zip")));

        // Disabling core also removes addon, which depends on it, so neither jar is left after
        // apply.
        DlcServerConnection.setDlcEnabled(entry, 5000, List.of(idOf(info, "core")), false);
        DlcServerConnection.applyDlc(entry, 5000, "restart");
        assertFalse(Files.exists(serverGame.resolve("mods/addon.jar")) || Files.exists(serverGame.resolve("mods/core.jar")));

        // Same port, wrong password: the fetch throws IOException with that message.
        DlcServerEntry wrong = TestGame.linkEntry(entry.port, "nope");
        assertEquals("Wrong password.", assertThrows(IOException.class, () -> DlcServerConnection.fetchServerInfo(wrong, 5000)).getMessage());
    }

    @Test
    void theConfigScreenShowsTheServerSettingsAndSavesTheEditedOnes() throws Exception {
        class_310 client = class_310.method_1551();
        // A taller window lets every config field fit; it is set back to 480 by 270 at the end.
        client.resize(640, 600);
        class_437 parent = new class_437(class_2561.method_43470("Parent")) {
        };
        client.method_1507(new DlcServerConfigScreen(parent, entry));
        // Text field 10 is the min segment size; waiting for 2 shows the server's values have
        // loaded.
        class_342 minSegment = (class_342) client.field_1755.method_25396().stream().filter(c -> c instanceof class_342).toList().get(10);
        TestGame.await(() -> minSegment.method_1882().equals("2"));
        assertTrue(ClientInput.render().contains("15"));

        // Field 4 is dlcRoot, 10 the min segment in MB and 13 the task timeout in seconds.
        ClientInput.type(4, "dlc;extra");
        ClientInput.type(10, "3");
        ClientInput.type(13, "90");
        // The label reads OFF, so this click turns the API on, saved as true.
        ClientInput.click("API: OFF");
        ClientInput.click("Save");
        TestGame.await(() -> client.method_1566().describe().contains("Server config saved.: "));
        JsonObject saved = JsonParser.parseString(TestGame.read(serverGame.resolve("config/dlc_manager/config.json"))).getAsJsonObject();
        assertEquals("dlc;extra", saved.getAsJsonObject("paths").get("dlcRoot").getAsString());
        // 3 MB is saved as 3 × 1048576 bytes, and 90 s as 90000 ms.
        assertEquals(3 * 1048576, saved.getAsJsonObject("downloads").get("minSegmentBytes").getAsInt());
        assertEquals(90000, saved.getAsJsonObject("downloads").get("taskTimeoutMs").getAsInt());
        assertTrue(saved.getAsJsonObject("api").get("apiEnabled").getAsBoolean());
        // Fields left alone, such as the server password, keep their values.
        assertEquals("pw", saved.getAsJsonObject("server").get("serverPassword").getAsString());
        // dlcRoot goes back to dlc so later tests start from the original root.
        ClientInput.type(4, "dlc");
        ClientInput.click("Save");
        TestGame.await(() -> TestGame.read(serverGame.resolve("config/dlc_manager/config.json")).contains("\"dlcRoot\": \"dlc\""));
        client.resize(480, 270);
    }

    @Test
    void theConfigScreensBottomButtonsTakeTheirClicksInTheGameWindowAndItsLabelsNameTheUnitsItTakes() throws Exception {
        // Runs at the default window size, so Save and the toggles near the bottom are clicked
        // inside the game window.
        class_310 client = class_310.method_1551();
        client.method_1507(new DlcServerConfigScreen(new class_437(class_2561.method_43470("Parent")) {
        }, entry));
        // Field 12 is the connect timeout, 15000 ms shown as 15.
        class_342 connectTimeout = (class_342) client.field_1755.method_25396().stream().filter(c -> c instanceof class_342).toList().get(12);
        TestGame.await(() -> connectTimeout.method_1882().equals("15"));
        String shown = ClientInput.render();
        assertTrue(shown.contains("Min segment size (MB)") && shown.contains("Connect timeout (s)") && shown.contains("Task timeout (s)"), shown);

        // Field 2 is the API port.
        ClientInput.type(2, "25599");
        // The label reads ON, so the click turns the button off, saved as false.
        ClientInput.click("Enable all button: ON");
        ClientInput.click("Save");
        TestGame.await(() -> TestGame.read(serverGame.resolve("config/dlc_manager/config.json")).contains("25599"));
        JsonObject saved = JsonParser.parseString(TestGame.read(serverGame.resolve("config/dlc_manager/config.json"))).getAsJsonObject();
        assertEquals(25599, saved.getAsJsonObject("api").get("apiPort").getAsInt());
        assertFalse(saved.getAsJsonObject("ui").get("isEnableAllButtonShown").getAsBoolean());
        // The auto-check toggle is not touched and stays true.
        assertTrue(saved.getAsJsonObject("ui").get("isSelfUpdateAutoCheckOn").getAsBoolean());
    }
}
