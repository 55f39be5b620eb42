/*
 * Starts one hosted server with the DLC HTTP API and RCON turned on, each on a free port. Two
 * players join, and the static fields share the server with both tests. The first test goes
 * through the API routes: read-only state, staging enables and disables with their linked changes,
 * applying, and status codes for a bad token and a disabled API. The second drives the RCON
 * console and players screens through simulated input and waits for the server's player list and
 * op list to change.
 */
package com.selladex.dlc_manager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.client.screen.DlcServerRconConsoleScreen;
import com.selladex.dlc_manager.client.screen.DlcServerRconPlayersScreen;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.fabricmc.host.ClientInput;
import net.fabricmc.host.HostMain;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DlcServerApiTest {
    /**
     * The static fields are filled once by startServer and read by both tests.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static Path game;
    private static MinecraftServer server;
    private static int apiPort;
    private static int rconPort;

    @BeforeAll
    static void startServer() throws Exception {
        game = TestGame.create();
        TestGame.sampleDlcRoot(game);
        apiPort = TestGame.freePort();
        rconPort = TestGame.freePort();
        // Sets the API port and bearer token that call sends on every request.
        TestGame.configure("{api: {apiEnabled: true, apiPort: " + apiPort + ", apiToken: 'secret'}}");
        // RCON is turned on through server.properties before startup, using the port and password
        // that the screens connect with.
        TestGame.write(game.resolve("server.properties"), "enable-rcon=true\nrcon.port=" + rconPort + "\nrcon.password=pw\n");
        server = HostMain.startServer();
        // Two online players give the list command and the players screen something to show.
        server.join("Alex");
        server.join("Steve");
    }

    /**
     * Sends the token as a Bearer header. The request is a GET when body is null and a POST of the
     * body otherwise.
     */
    private static HttpResponse<String> call(String route, String token, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + apiPort + "/api/" + route))
                .header("Authorization", "Bearer " + token);
        request = body == null ? request.GET() : request.POST(HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject data(String route, String body) throws Exception {
        HttpResponse<String> response = call(route, "secret", body);
        // A non-200 response fails the test with the response body as the message. On success only
        // the "data" object of the reply is returned.
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonObject("data");
    }

    private static List<String> identifiers(JsonObject data, String key) {
        return data.getAsJsonArray(key).asList().stream().map(e -> e.getAsJsonObject().get("identifier").getAsString()).toList();
    }

    @Test
    void httpApiListsStagesAndAppliesOnTheServer() throws Exception {
        assertEquals("1.0.0+1.0.0", server.motd());
        assertEquals("server", data("ping", null).get("mode").getAsString());
        assertEquals("1.0.0+1.0.0", data("version", null).get("label").getAsString());
        // Six mod items from the sample folder are counted here, and nothing has been staged yet.
        assertEquals(6, data("state", null).getAsJsonObject("counts").get("mod").getAsInt());
        assertEquals(5, data("list", null).getAsJsonArray("groups").size());
        assertEquals(0, data("pending", null).get("count").getAsInt());

        // Enabling addon also stages its dependencies core and lib, which are reported as linked
        // changes.
        JsonObject enabled = data("enable", "{identifier: 'addon'}");
        assertEquals(List.of("addon"), identifiers(enabled, "changes"));
        assertEquals(Set.of("core", "lib"), Set.copyOf(identifiers(enabled, "linkedChanges")));
        // rival conflicts with the staged addon, so the request is refused with status 409 and a
        // conflict code.
        HttpResponse<String> conflict = call("enable", "secret", "{identifier: 'rival'}");
        assertEquals(409, conflict.statusCode());
        assertTrue(conflict.body().contains("conflicts_detected"));
        // The three staged changes wait until apply is called; until then nothing is written.
        assertEquals(3, data("pending", null).get("count").getAsInt());
        // The default apply mode reports that a restart is needed and writes the jar into mods.
        assertTrue(data("apply", "{}").get("requiresRestart").getAsBoolean());
        assertEquals("addon", TestGame.read(game.resolve("mods/addon.jar")));

        // Disabling core also stages addon, which depends on it.
        assertEquals(List.of("addon"), identifiers(data("disable", "{identifier: 'core'}"), "linkedChanges"));
        // The reload mode still removes both jars from mods.
        data("apply", "{mode: 'reload'}");
        assertFalse(Files.exists(game.resolve("mods/addon.jar")) || Files.exists(game.resolve("mods/core.jar")));

        // A wrong token is rejected with 401 before any route runs.
        assertEquals(401, call("ping", "wrong", null).statusCode());
        // With the API turned off, every route answers 503, for GET and POST requests alike.
        TestGame.configure("{api: {apiEnabled: false}}");
        for (String route : List.of("ping", "version", "state", "list", "pending")) {
            assertEquals(503, call(route, "secret", null).statusCode());
        }
        for (String route : List.of("enable", "disable", "apply")) {
            assertEquals(503, call(route, "secret", "{}").statusCode());
        }
        // Turns the API back on after the disabled-state checks.
        TestGame.configure("{api: {apiEnabled: true}}");
    }

    @Test
    void rconConsoleAndPlayersScreensActOnTheServer() throws Exception {
        class_310 client = class_310.method_1551();
        class_437 parent = new class_437(class_2561.method_43470("Parent")) {
        };
        DlcServerEntry entry = new DlcServerEntry();
        entry.host = "127.0.0.1";

        client.method_1507(new DlcServerRconConsoleScreen(parent, entry, rconPort, "pw"));
        // Types the command into input 0 and sends it; the console echoes it with a "> " prefix
        // above the server's reply.
        ClientInput.type(0, "list");
        ClientInput.click("Send");
        TestGame.await(() -> ClientInput.render().contains("There are 2 of a max of 20 players online: Alex, Steve"));
        assertTrue(ClientInput.render().contains("> list"));

        client.method_1507(new DlcServerRconPlayersScreen(parent, entry, rconPort, "pw"));
        TestGame.await(() -> ClientInput.render().contains("Steve"));
        // The first player row is clicked at y 60 + 5 and the second at 60 + 18 + 5, so Op goes to
        // the first player and Kick to the second.
        ClientInput.clickAt(40, 60 + 5);
        ClientInput.click("Op");
        TestGame.await(() -> server.ops().contains("Alex"));
        ClientInput.clickAt(40, 60 + 18 + 5);
        ClientInput.click("Kick");
        // The kick must show up both in the server's player list and, after a refresh, on the
        // screen.
        TestGame.await(() -> server.players().equals(List.of("Alex")));
        TestGame.await(() -> !ClientInput.render().contains("Steve"));

        // With a wrong password the screen shows a connection error.
        // client.method_1566().describe() must contain the same text followed by ": ".
        client.method_1507(new DlcServerRconPlayersScreen(parent, entry, rconPort, "wrong"));
        TestGame.await(() -> ClientInput.render().contains("Could not connect to RCON."));
        assertTrue(client.method_1566().describe().contains("Could not connect to RCON.: "));
        // Back returns to the parent screen, which the test reads from field_1755.
        ClientInput.click("Back");
        assertEquals(parent, client.field_1755);
    }
}
