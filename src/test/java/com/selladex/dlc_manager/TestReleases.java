/*
 * Runs two local servers for update tests: a TestHttp asset server holding the Client_ and Server_
 * packages that the caller's PackageMaker builds, and an HTTPS server answering a releases API for
 * two repositories with a fixed JSON list. The constructor fills the assets first, since the
 * release JSON embeds their URLs. It then builds the JSON, creates the HTTPS server, registers
 * both repositories and starts it. close stops the HTTPS server, then the asset server.
 */
package com.selladex.dlc_manager;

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

/**
 * A release server for the repository https://127.0.0.1/owner/pack (HTTPS on 443, as release APIs
 * are, with a certificate made for it that this JVM trusts) whose releases step the DLC from 1.0.0
 * to 1.1.0 and 1.2.0, each with a Client_ and a Server_ update package served over HTTP.
 */
public final class TestReleases implements AutoCloseable {
    public static final String REPO = "https://127.0.0.1/owner/pack";
    /** A repository with the same releases, whose packages lie on a closed port. */
    public static final String UNREACHABLE_REPO = "https://127.0.0.1/owner/gone";
    /**
     * Must be started before release() runs, because every asset link in the JSON is taken from
     * its URLs.
     */
    private final TestHttp assets;
    private final HttpsServer releases;

    /** packages: builds the update package for a step, from the side prefix and the two DLC versions. */
    public TestReleases(PackageMaker packages) throws Exception {
        assets = TestHttp.start();
        for (String side : new String[]{"Client_", "Server_"}) {
            // Each asset name carries the target DLC version, e.g. Client_1.0.0+1.1.0.zip, the
            // same name release() builds from its to argument.
            assets.file("/" + side + "1.0.0+1.1.0.zip", Files.readAllBytes(packages.make(side, "1.0.0", "1.1.0")), 0);
            assets.file("/" + side + "1.0.0+1.2.0.zip", Files.readAllBytes(packages.make(side, "1.1.0", "1.2.0")), 0);
        }
        // Newest release first: the 1.1.0 to 1.2.0 step comes before the 1.0.0 to 1.1.0 step.
        String json = "[\n  " + release("1.1.0", "1.2.0", "Second") + ",\n  " + release("1.0.0", "1.1.0", "First") + "\n]";
        releases = https();
        serve("pack", json);
        serve("gone", json.replace(assets.url(""), "http://127.0.0.1:" + TestGame.freePort()));
        releases.start();
    }

    private void serve(String repo, String json) {
        // The handler answers each request under this path with status 200 and the whole JSON,
        // whatever the method.
        releases.createContext("/api/v5/repos/owner/" + repo + "/releases", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @FunctionalInterface
    public interface PackageMaker {
        Path make(String side, String fromDlc, String toDlc) throws Exception;
    }

    /**
     * Builds one release object; e.g. release("1.0.0", "1.1.0", "First") gives tag
     * 1.0.0+1.0.0/1.0.0+1.1.0, body First, and assets Client_1.0.0+1.1.0.zip and
     * Server_1.0.0+1.1.0.zip with their asset server URLs.
     */
    private String release(String from, String to, String body) {
        String assetList = "";
        for (String side : new String[]{"Client_", "Server_"}) {
            String name = side + "1.0.0+" + to + ".zip";
            assetList += (assetList.isEmpty() ? "" : ", ") + "{\"name\": \"" + name + "\", \"browser_download_url\": \"" + assets.url("/" + name) + "\"}";
        }
        return "{\n    \"tag_name\": \"1.0.0+" + from + "/1.0.0+" + to + "\",\n    \"body\": \"" + body + "\",\n    \"assets\": [" + assetList + "]\n  }";
    }

    private static HttpsServer https() throws Exception {
        Path store = Files.createTempDirectory("tls").resolve("test.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=IP:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit")
                .redirectErrorStream(true).start();
        // Reads keytool's merged output to the end before waitFor, so the child cannot block on a
        // full pipe.
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        // The trust store holds only the certificate just generated.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("test", keys.getCertificate("test"));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // Sets the default for HttpsURLConnection across this JVM, so clients that fetch the
        // releases through it trust the generated certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return server;
    }

    @Override
    public void close() {
        releases.stop(0);
        assets.close();
    }
}
