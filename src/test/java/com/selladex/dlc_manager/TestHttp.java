package com.selladex.dlc_manager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** An HTTP server on 127.0.0.1 for a test: files, redirects, a slow file and 404 for the rest. */
public final class TestHttp implements AutoCloseable {
    private final HttpServer server;

    private TestHttp() throws IOException {
        // Port 0 picks a free port; url() reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a slow, paused download run while other requests are served.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public static TestHttp start() throws IOException {
        return new TestHttp();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public TestHttp file(String path, String content) {
        return file(path, content.getBytes(StandardCharsets.UTF_8), 0);
    }

    /** Serves the bytes, pausing between 1 KiB chunks when pauseMs is above 0. */
    public TestHttp file(String path, byte[] content, long pauseMs) {
        // HttpServer throws if a path already has a context, so each path can be served only once
        // per server.
        server.createContext(path, exchange -> {
            // A length of 0 means chunked to HttpServer, so an empty body is sent chunked with no
            // data.
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // 2500 bytes go out as 1024, 1024 and 452, with a pause after each chunk.
                for (int i = 0; i < content.length; i += 1024) {
                    out.write(content, i, Math.min(1024, content.length - i));
                    out.flush();
                    if (pauseMs > 0) {
                        Thread.sleep(pauseMs);
                    }
                }
            } catch (InterruptedException | IOException ignored) {
                // The client went away.
            }
        });
        return this;
    }

    public TestHttp redirect(String path, String to) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Location", to);
            // -1 sends the redirect without a body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
