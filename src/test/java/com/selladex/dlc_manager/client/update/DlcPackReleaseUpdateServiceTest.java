package com.selladex.dlc_manager.client.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.TestHttp;
import com.selladex.dlc_manager.TestServer;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Pack releases from a release server on 127.0.0.1 (HTTPS on 443, as release APIs are), assets over HTTP. */
class DlcPackReleaseUpdateServiceTest {
    private static final String REPO = "https://127.0.0.1/owner/pack";
    private static Path game;
    private static Path serverGame;
    private static TestServer server;
    private static TestHttp assets;
    private static HttpsServer releases;
    private static DlcServerEntry entry;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.create();
        int port = TestGame.freePort();
        serverGame = TestGame.serverGame(port, 25575, "");
        server = TestServer.start(serverGame);
        entry = new DlcServerEntry();
        entry.host = "127.0.0.1";
        entry.port = port;
        entry.password = "pw";

        assets = TestHttp.start();
        for (String side : new String[]{"Client_", "Server_"}) {
            assets.file("/" + side + "1.0.0+1.1.0.zip", Files.readAllBytes(DlcUpdateServiceTest.pkg(game.resolve("build"), side + "a.zip", "1.0.0", "1.1.0", "")), 0);
            assets.file("/" + side + "1.0.0+1.2.0.zip", Files.readAllBytes(DlcUpdateServiceTest.pkg(game.resolve("build"), side + "b.zip", "1.1.0", "1.2.0", "")), 0);
        }
        String json = "[\n  " + release("1.1.0", "1.2.0", "Second") + ",\n  " + release("1.0.0", "1.1.0", "First") + "\n]";
        releases = https();
        releases.createContext("/api/v5/repos/owner/pack/releases", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        releases.start();
    }

    private static String release(String from, String to, String body) {
        String assetList = "";
        for (String side : new String[]{"Client_", "Server_"}) {
            String name = side + "1.0.0+" + to + ".zip";
            assetList += (assetList.isEmpty() ? "" : ", ") + "{\"name\": \"" + name + "\", \"browser_download_url\": \"" + assets.url("/" + name) + "\"}";
        }
        return "{\n    \"tag_name\": \"1.0.0+" + from + "/1.0.0+" + to + "\",\n    \"body\": \"" + body + "\",\n    \"assets\": [" + assetList + "]\n  }";
    }

    /** An HTTPS server on 127.0.0.1:443 with a certificate made for it, which this JVM trusts. */
    private static HttpsServer https() throws Exception {
        Path store = Files.createTempDirectory("tls").resolve("test.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=IP:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("test", keys.getCertificate("test"));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return server;
    }

    @AfterAll
    static void stop() throws Exception {
        releases.stop(0);
        assets.close();
        server.close();
    }

    @Test
    void releasesAreCheckedDownloadedForBothSidesAndSkipped() throws Exception {
        DlcPackReleaseUpdateService.CheckResult result = DlcPackReleaseUpdateService.checkForUpdates("", REPO, "1.0.0", "1.0.0",
                DlcPackReleaseUpdateService.Side.CLIENT);
        assertTrue(result.hasUpdate(), String.valueOf(result.error));
        assertEquals("1.2.0", result.targetDlc);
        assertEquals(2, result.steps.size());
        assertEquals("1.0.0 -> 1.1.0\nFirst\n\n1.1.0 -> 1.2.0\nSecond", result.resolveCombinedChangelog("en_us"));
        assertEquals("1.2.0", DlcPackReleaseUpdateService.checkForUpdates("", "git@127.0.0.1:owner/pack.git", "1.0.0", "1.0.0",
                DlcPackReleaseUpdateService.Side.CLIENT).targetDlc);

        DlcPackReleaseUpdateService.skipPromptForUpdate(result, DlcPackReleaseUpdateService.Side.CLIENT);
        assertTrue(DlcPackReleaseUpdateService.isPromptSkippedForUpdate(result, DlcPackReleaseUpdateService.Side.CLIENT));
        assertFalse(DlcPackReleaseUpdateService.isPromptSkippedForUpdate(result, DlcPackReleaseUpdateService.Side.SERVER));

        DlcPackReleaseUpdateService.DownloadResult client = DlcPackReleaseUpdateService.downloadClientPackages(result, null, null);
        assertTrue(client.success, client.message);
        assertTrue(Files.exists(game.resolve("dlc/update/Client_1.0.0+1.2.0.zip")));
        assertEquals(2, DlcUpdateService.checkForUpdates(true).getUpdates().size());

        DlcPackReleaseUpdateService.CheckResult serverSide = DlcPackReleaseUpdateService.checkForUpdates("", REPO, "1.0.0", "1.0.0",
                DlcPackReleaseUpdateService.Side.SERVER);
        assertTrue(DlcPackReleaseUpdateService.downloadServerPackages(serverSide, entry, 600_000, null, () -> true).canceled);
        DlcPackReleaseUpdateService.DownloadResult onServer = DlcPackReleaseUpdateService.downloadServerPackages(serverSide, entry, 600_000, null, null);
        assertTrue(onServer.success, onServer.message);
        assertTrue(Files.exists(serverGame.resolve("dlc/update/Server_1.0.0+1.1.0.zip")));
        assertTrue(Files.exists(serverGame.resolve("dlc/update/Server_1.0.0+1.2.0.zip")));
    }

    @Test
    void anUploadedPackageIsImportedByTheServer() throws Exception {
        Path zip = DlcUpdateServiceTest.pkg(game.resolve("upload"), "hotfix.zip", "1.0.0", "9.0.0", "");
        assertTrue(DlcServerConnection.importUpdatePackage(entry, 8000, zip));
        assertTrue(Files.exists(serverGame.resolve("dlc/update/hotfix.zip")));
        assertEquals("9.0.0", DlcServerConnection.fetchUpdateState(entry, 5000).getAsJsonArray("pending")
                .get(0).getAsJsonObject().get("dlcNew").getAsString());
        assertFalse(DlcServerConnection.importUpdatePackage(entry, 8000, TestGame.write(game.resolve("upload/bad.zip"), "not a zip")));
        assertFalse(Files.exists(serverGame.resolve("dlc/update/bad.zip")));
    }
}
