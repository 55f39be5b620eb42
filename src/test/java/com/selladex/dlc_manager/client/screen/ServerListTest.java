/*
 * Drives the server list screen end to end against a locally started test server. Two entries are
 * added through the form, reloaded and checked. The second is renamed, then deleted through a
 * confirmation dialog. The first is selected, given a password and connected. The fill helper
 * types into the form's fields by index, so the order name, host, port, password must match the
 * form. The final Back clicks check that each screen returns to the one that opened it.
 */
package com.selladex.dlc_manager.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.TestServer;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerList;

import java.util.List;

import net.fabricmc.host.ClientInput;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_410;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;

class ServerListTest {
    /**
     * Screens are opened with method_1507 on this client, and the one shown is read back from
     * field_1755.
     */
    private static final class_310 CLIENT = class_310.method_1551();

    /**
     * Expects an add or edit form to be open already; it ends with Save, which closes the form.
     */
    private static void fill(String name, String host, String port, String password) {
        ClientInput.type(0, name);
        ClientInput.type(1, host);
        ClientInput.type(2, port);
        ClientInput.type(3, password);
        ClientInput.click("Save");
    }

    @Test
    void serversAreAddedEditedSelectedDeletedAndConnected() throws Exception {
        TestGame.create();
        int port = TestGame.freePort();
        class_437 parent = new class_437(class_2561.method_43470("Parent")) {
        };
        try (TestServer server = TestServer.start(TestGame.serverGame(port, 25575, ""))) {
            CLIENT.method_1507(new DlcServerListScreen(parent));
            ClientInput.click("Add Server");
            // A 40-character password checks that the saved entry keeps the full text.
            String longPassword = "p".repeat(40);
            fill("First", "127.0.0.1", String.valueOf(port), longPassword);
            ClientInput.click("Add Server");
            fill("Second", "second.example", "25580", "x");
            // Reloading before reading checks the stored entries rather than only what the screen
            // holds.
            DlcServerList.load();
            assertEquals(List.of("First", "Second"), DlcServerList.getEntries().stream().map(DlcServerEntry::getDisplayName).toList());
            assertEquals(longPassword, DlcServerList.getEntries().get(0).password);

            TestGame.clickRow("Second", 60);
            ClientInput.click("Edit");
            ClientInput.type(0, "Renamed");
            ClientInput.click("Save");
            assertTrue(ClientInput.render().contains("Renamed"));
            ClientInput.click("Delete");
            // Delete first opens a class_410 confirmation, and the row goes only after Yes.
            assertTrue(CLIENT.field_1755 instanceof class_410);
            ClientInput.click("Yes");
            assertFalse(ClientInput.render().contains("Renamed"));

            TestGame.clickRow("First", 60);
            // Selecting a row records its host as the last selected key.
            assertEquals("127.0.0.1", DlcServerList.getLastSelectedKey());
            ClientInput.click("Edit");
            // Field 3 is the password; pw is the password the test server's link entries use, so
            // Connect can reach DlcServerMaLiLibScreen.
            ClientInput.type(3, "pw");
            ClientInput.click("Save");
            ClientInput.click("Connect");
            TestGame.await(() -> CLIENT.field_1755 instanceof DlcServerMaLiLibScreen);
            ClientInput.click("Back");
            assertTrue(CLIENT.field_1755 instanceof DlcServerListScreen);
            ClientInput.click("Back");
            assertSame(parent, CLIENT.field_1755);
        }
    }
}
