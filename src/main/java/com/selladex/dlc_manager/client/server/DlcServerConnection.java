package com.selladex.dlc_manager.client.server;

import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The client side of the DLC link: each call opens a connection to the entry's host and port,
 * sends one JSON line with the entry's password and an action, and reads the one-line reply.
 */
public final class DlcServerConnection {
    private DlcServerConnection() {
    }

    /**
     * fields is changed in place, so action and password are added to the caller's object. An
     * upload is announced by fileName and size in the JSON line, and its raw bytes follow right
     * after the newline.
     */
    private static JsonObject request(DlcServerEntry entry, int timeoutMs, String action, JsonObject fields, Path upload)
            throws IOException {
        JsonObject request = fields == null ? new JsonObject() : fields;
        request.addProperty("action", action);
        request.addProperty("password", entry.password == null ? "" : entry.password);
        if (upload != null) {
            request.addProperty("fileName", upload.getFileName().toString());
            request.addProperty("size", Files.size(upload));
        }
        try (Socket socket = new Socket()) {
            // A null host becomes an empty string, and a null password is sent as empty. timeoutMs
            // bounds the connect and then each read, not the whole exchange.
            socket.connect(new InetSocketAddress(entry.host == null ? "" : entry.host.trim(), entry.port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            OutputStream out = socket.getOutputStream();
            out.write((request + "\n").getBytes(StandardCharsets.UTF_8));
            if (upload != null) {
                Files.copy(upload, out);
            }
            out.flush();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            // Bytes are collected up to the first newline or end of stream and decoded once. This
            // way multi-byte UTF-8 characters are never split.
            while ((b = in.read()) != -1 && b != '\n') {
                line.write(b);
            }
            return JsonParser.parseString(line.toString(StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException badReply) {
            throw new IOException("The server sent no valid reply", badReply);
        }
    }

    /** The reply's data; an error reply throws with the server's message. */
    private static JsonObject data(JsonObject reply) throws IOException {
        // A missing ok counts as false. The server's error message is used when present.
        if (!JsonCaseUtil.getBooleanIgnoreCase(reply, "ok", false)) {
            JsonObject error = JsonCaseUtil.getObjectIgnoreCase(reply, "error");
            throw new IOException(JsonCaseUtil.getStringIgnoreCase(error, "message", "The server refused the request."));
        }
        JsonObject data = JsonCaseUtil.getObjectIgnoreCase(reply, "data");
        // A missing data object gives an empty one, so callers never get null.
        return data == null ? new JsonObject() : data;
    }

    /** The server's info; a wrong password or an unreachable server throws. */
    public static DlcServerInfo fetchServerInfo(DlcServerEntry entry, int timeoutMs) throws IOException {
        return new DlcServerInfo(data(request(entry, timeoutMs, "info", null, null)));
    }

    /** The server's settings, by section, as the server config screen shows them. */
    public static JsonObject fetchServerConfig(DlcServerEntry entry, int timeoutMs) throws IOException {
        return data(request(entry, timeoutMs, "config_get", null, null));
    }

    public static boolean saveServerConfig(DlcServerEntry entry, int timeoutMs, JsonObject root) throws IOException {
        JsonObject fields = new JsonObject();
        fields.add("config", root);
        // Returns the ok flag instead of throwing on a refusal, unlike the calls that go through
        // data.
        return JsonCaseUtil.getBooleanIgnoreCase(request(entry, timeoutMs, "config_save", fields, null), "ok", false);
    }

    /** Stages turning items on or off on the server; the reply is the API's, with conflicts on a refusal. */
    public static JsonObject setDlcEnabled(DlcServerEntry entry, int timeoutMs, List<String> ids, boolean enabled) throws IOException {
        JsonObject fields = new JsonObject();
        JsonArray array = new JsonArray();
        ids.forEach(array::add);
        fields.add("ids", array);
        // The raw reply is returned, not unwrapped by data. A refusal therefore does not throw,
        // and its conflicts reach the caller.
        return request(entry, timeoutMs, enabled ? "enable" : "disable", fields, null);
    }

    /** Applies the staged changes on the server; mode is "restart" or "reload". */
    public static JsonObject applyDlc(DlcServerEntry entry, int timeoutMs, String mode) throws IOException {
        JsonObject fields = new JsonObject();
        fields.addProperty("mode", mode);
        return request(entry, timeoutMs, "apply", fields, null);
    }

    /** Turns the listed presets on and the others off on the server, and gives its new info. */
    public static DlcServerInfo setPresets(DlcServerEntry entry, int timeoutMs, List<String> enabledIds) throws IOException {
        JsonObject fields = new JsonObject();
        JsonArray array = new JsonArray();
        enabledIds.forEach(array::add);
        fields.add("enabled", array);
        return new DlcServerInfo(data(request(entry, timeoutMs, "presets", fields, null)));
    }

    /** The server's base and DLC versions and its pending update packages. */
    public static JsonObject fetchUpdateState(DlcServerEntry entry, int timeoutMs) throws IOException {
        return data(request(entry, timeoutMs, "update_state", null, null));
    }

    /** Applies the server's pending update packages; the data tells success, missing files and the new label. */
    public static JsonObject applyServerUpdates(DlcServerEntry entry, int timeoutMs) throws IOException {
        return data(request(entry, timeoutMs, "update_apply", null, null));
    }

    /** Uploads an update package; true when the server imported it. */
    public static boolean importUpdatePackage(DlcServerEntry entry, int timeoutMs, Path zip) throws IOException {
        return JsonCaseUtil.getBooleanIgnoreCase(request(entry, timeoutMs, "import_upload", null, zip), "ok", false);
    }

    /** Has the server download an update package and import it; a failed download throws with its message, as a connection failure when it could not reach the URL. */
    public static boolean importUpdatePackageFromUrl(DlcServerEntry entry, int timeoutMs, String url, String fileName)
            throws IOException {
        JsonObject fields = new JsonObject();
        fields.addProperty("url", url);
        fields.addProperty("fileName", fileName);
        JsonObject reply = request(entry, timeoutMs, "import_url", fields, null);
        JsonObject error = JsonCaseUtil.getObjectIgnoreCase(reply, "error");
        // The error code picks the exception. connect_refused and timed_out become their java.net
        // types so callers can tell them apart. An unknown or missing code returns the ok flag.
        String message = JsonCaseUtil.getStringIgnoreCase(error, "message", "download_failed");
        switch (JsonCaseUtil.getStringIgnoreCase(error, "code", "")) {
            case "connect_refused" -> throw new ConnectException(message);
            case "timed_out" -> throw new SocketTimeoutException(message);
            case "failed" -> throw new IOException(message);
            default -> {
            }
        }
        return JsonCaseUtil.getBooleanIgnoreCase(reply, "ok", false);
    }
}
