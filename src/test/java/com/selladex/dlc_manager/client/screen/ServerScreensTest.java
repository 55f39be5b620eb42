/*
 * Runs the server-side screens against one dedicated test server, started once for the class and
 * closed after all tests. It covers the password prompt, the per-server DLC toggle screen, the
 * manager's server switching and tool buttons, and the server update manager with URL import and
 * pack releases. The entry helper builds every link entry for the shared port, changing only name
 * and host, so each test talks to the same server. The server and its game folder are static, so
 * files written or versions changed by one test stay for the tests after it.
 */
package com.selladex.dlc_manager.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.TestHttp;
import com.selladex.dlc_manager.TestReleases;
import com.selladex.dlc_manager.TestServer;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.client.server.DlcServerList;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.host.ClientInput;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_410;
import net.minecraft.class_437;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server screens against the host example's dedicated server. */
class ServerScreensTest {
    private static final class_310 CLIENT = class_310.method_1551();
    private static final class_437 PARENT = new class_437(class_2561.method_43470("Parent")) {
    };
    /**
     * Client game folder; the update test checks that no imported package is left here.
     */
    private static Path game;
    /**
     * Server game folder, read to check the files the server writes on apply or import.
     */
    private static Path serverGame;
    private static TestServer server;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.create();
        port = TestGame.freePort();
        // The second argument is the port the server reports as its RCON port (DlcServerLinkTest
        // reads 25575 back); a free port avoids a clash.
        serverGame = TestGame.serverGame(port, TestGame.freePort(), "");
        server = TestServer.start(serverGame);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Port and password come from linkEntry; name and host are set after it, so they show in row
     * labels and the host becomes the last selected key.
     */
    private static DlcServerEntry entry(String name, String host, String password) {
        DlcServerEntry entry = TestGame.linkEntry(port, password);
        entry.name = name;
        entry.host = host;
        return entry;
    }

    @Test
    void thePasswordScreenStaysOnAWrongPasswordAndConnectsWithTheRightOne() throws Exception {
        DlcServerEntry entry = entry("Main", "127.0.0.1", "");
        CLIENT.method_1507(new DlcServerPasswordScreen(PARENT, entry, true));
        // Field 1 is the password box; a wrong value must leave this screen open and report the
        // failure through method_1566.
        ClientInput.type(1, "wrong");
        ClientInput.click("Connect");
        TestGame.await(() -> CLIENT.method_1566().describe().contains("Could not connect to the server.: "));
        assertTrue(CLIENT.field_1755 instanceof DlcServerPasswordScreen);

        // After the right password the entry is saved with it, and its host becomes the last
        // selected key.
        ClientInput.type(1, "pw");
        ClientInput.click("Connect");
        TestGame.await(() -> CLIENT.field_1755 instanceof DlcServerMaLiLibScreen);
        DlcServerList.load();
        assertEquals("pw", DlcServerList.getEntries().get(0).password);
        assertEquals("127.0.0.1", DlcServerList.getLastSelectedKey());

        // The constructor with a fourth argument of true opens DlcServerManagerScreen, not
        // DlcServerMaLiLibScreen, once connected.
        CLIENT.method_1507(new DlcServerPasswordScreen(PARENT, entry, true, true));
        TestGame.await(() -> CLIENT.field_1755 instanceof DlcServerManagerScreen);
    }

    @Test
    void theServerDlcScreenTogglesAndAppliesOnTheServer() throws Exception {
        DlcServerEntry entry = entry("Main", "127.0.0.1", "pw");
        // Info is fetched directly so the test knows the item order behind the screen's toggles.
        DlcServerInfo info = DlcServerConnection.fetchServerInfo(entry, 5000);
        DlcServerMaLiLibScreen screen = new DlcServerMaLiLibScreen(PARENT, entry, info);
        CLIENT.method_1507(screen);
        assertTrue(ClientInput.render().contains("rival.jar"));
        // Hidden items get no toggle, so the index of a visible name is its toggle's index in
        // method_25396; the lookup relies on toggles being the first children, in item order.
        List<String> names = info.getItems().stream().filter(item -> !item.get("hidden").getAsBoolean())
                .map(item -> item.get("name").getAsString()).toList();

        ClientInput.click((class_339) screen.method_25396().get(names.indexOf("addon.jar")));
        // A trailing asterisk marks a staged change; enabling addon.jar also stages Core, its
        // dependency.
        TestGame.await(() -> ClientInput.render().contains("addon.jar *"));
        assertTrue(ClientInput.render().contains("Core *"), "the dependency comes along");
        ClientInput.render();
        // Children are read from field_1755 rather than screen, so the lookup uses whatever screen
        // is shown after the first toggle.
        ClientInput.click((class_339) CLIENT.field_1755.method_25396().get(names.indexOf("rival.jar")));
        // rival.jar conflicts with the staged addon.jar, so that toggle is refused and the message
        // names both.
        TestGame.await(() -> ClientInput.render().contains("Refused, conflicts: rival.jar / addon.jar"));
        ClientInput.click("Apply");
        // Apply writes the jar into the server's mods folder, and the status asks for a restart.
        TestGame.await(() -> Files.exists(serverGame.resolve("mods/addon.jar")));
        TestGame.await(() -> ClientInput.render().contains("Applied; the server must restart to finish."));
        ClientInput.click("Back");
        assertSame(PARENT, CLIENT.field_1755);
    }

    @Test
    void theManagerSwitchesServersAndOpensTheServerTools() throws Exception {
        DlcServerEntry main = entry("Main", "127.0.0.1", "pw");
        // Both entries are saved so the Servers tab lists them; Other uses localhost, so its row
        // label differs from Main's.
        DlcServerList.setEntries(List.of(main, entry("Other", "localhost", "pw")));
        DlcServerList.save();
        CLIENT.method_1507(new DlcServerManagerScreen(PARENT, main, DlcServerConnection.fetchServerInfo(main, 5000),
                DlcServerManagerScreen.Tab.SERVERS, true));
        // The current server's row has field_22763 false, so it cannot be picked again.
        assertFalse(ClientInput.widget("Main (127.0.0.1").field_22763, "the current server");
        ClientInput.click("Other (localhost");
        // Choosing another row reopens the manager for that entry, seen in the title.
        TestGame.await(() -> CLIENT.field_1755 instanceof DlcServerManagerScreen && ClientInput.title().equals("Manage Other"));

        ClientInput.click("Manage");
        // Each tool button must open a new screen; method_1507 puts the manager back before the
        // next button, so every click starts from it.
        for (String tool : List.of("Server Config", "Update Manager", "RCON Console", "Players", "DLC List")) {
            class_437 manager = CLIENT.field_1755;
            ClientInput.click(tool);
            assertFalse(CLIENT.field_1755 == manager, tool);
            CLIENT.method_1507(manager);
        }
    }

    @Test
    void theServerUpdateManagerImportsFromAUrlAppliesAndTakesPackReleases() throws Exception {
        DlcServerEntry entry = entry("Main", "127.0.0.1", "pw");
        try (TestHttp http = TestHttp.start()) {
            // Random text does not compress, so the package spans several slowly served chunks.
            String filler = new java.util.Random(1).ints(3000, 33, 127).collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
            // The package moves the DLC from 1.0.0 to 1.0.5 and carries hot.cfg and the filler
            // text.
            Path pkg = TestGame.updatePackage(game.resolve("build"), "hot.zip", "1.0.0", "1.0.5", "", "files/config/hot.cfg", "hot", "files/config/filler.txt", filler);
            http.file("/hot.zip", Files.readAllBytes(pkg), 200);
            CLIENT.method_1507(new DlcServerUpdateManagerScreen(PARENT, entry));
            // The pending list starts empty, before any import.
            TestGame.await(() -> ClientInput.render().contains("No updates available."));
            ClientInput.click("Import URL");
            // Escape on the URL screen before any download returns to the manager.
            ClientInput.key(ClientInput.KEY_ESCAPE);
            assertTrue(CLIENT.field_1755 instanceof DlcServerUpdateManagerScreen, "Escape goes back as Back does");
            ClientInput.click("Import URL");
            ClientInput.type(0, http.url("/hot.zip"));
            ClientInput.click("Download");
            // Escape while the download runs must leave the URL screen in place.
            ClientInput.key(ClientInput.KEY_ESCAPE);
            assertTrue(CLIENT.field_1755 instanceof DlcServerUpdateUrlScreen, "no leaving while the download runs");
            TestGame.await(() -> CLIENT.field_1755 instanceof DlcServerUpdateManagerScreen
                    && ClientInput.render().contains("- 1.0.0+1.0.0 -> 1.0.0+1.0.5"));
            // The package goes to the server only, not to the client's dlc/update folder.
            assertFalse(Files.exists(game.resolve("dlc/update/hot.zip")), "the client keeps no copy");
            ClientInput.click("Apply");
            // Applying changes the server's version label to 1.0.0+1.0.5 and writes config/hot.cfg
            // from the package.
            TestGame.await(() -> "1.0.0+1.0.5".equals(DlcUpdateVersion.load(serverGame.resolve("dlc")).getLabel()));
            assertEquals("hot", TestGame.read(serverGame.resolve("config/hot.cfg")));
        }

        // Points release checks at the local release server.
        TestGame.configure("{update: {updateGithubRepoUrl: '" + TestReleases.REPO + "'}}");
        // One package per side and step, named by side and target version.
        try (TestReleases releases = new TestReleases((side, from, to) ->
                TestGame.updatePackage(game.resolve("build"), side + to + ".zip", from, to, ""))) {
            // Sets the server back to 1.0.0+1.0.0, since the hot.zip apply above moved it to 1.0.5
            // and the release chain starts from 1.0.0.
            TestGame.write(serverGame.resolve("dlc/version.json"), "{base: '1.0.0', dlc: '1.0.0'}");
            CLIENT.method_1507(new DlcServerUpdateManagerScreen(PARENT, entry));
            // The test waits for Check releases to become active (field_22763) before clicking it.
            TestGame.await(() -> ClientInput.widget("Check releases").field_22763);
            ClientInput.click("Check releases");
            TestGame.await(() -> CLIENT.field_1755 instanceof DlcPackReleaseUpdateScreen);
            ClientInput.click("Download");
            TestGame.await(() -> CLIENT.field_1755 instanceof DlcServerUpdateManagerScreen);
            // The server stores the release download in its dlc/update folder, named Server_ plus
            // the target label.
            assertTrue(Files.exists(serverGame.resolve("dlc/update/Server_1.0.0+1.2.0.zip")));
            // The pending list then shows the last step, 1.1.0 to 1.2.0.
            TestGame.await(() -> ClientInput.render().contains("- 1.0.0+1.1.0 -> 1.0.0+1.2.0"));
        }
    }
}
