package com.selladex.dlc_manager.server;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.preset.DlcPresetEntry;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The server side of the DLC link, on the "server.serverPort" setting: one request per connection,
 * a JSON line with the "server.serverPassword" setting, an "action" and its fields (an upload
 * gives "size" and the raw bytes follow), answered by one JSON line, {"ok":true,"data":...} or
 * {"ok":false,"error":...}.
 */
public final class DlcServerService {
    private static final Object LOCK = new Object();
    private static ServerSocket socket;

    private DlcServerService() {
    }

    /** The DLC root's base and DLC versions as "base+dlc"; "" without a DLC root. */
    public static String getServerVersionLabel() {
        DlcUpdateVersion version = DlcUpdateVersion.load(DlcPathConfig.getDlcRoot());
        return version == null ? "" : version.getLabel();
    }

    public static synchronized void start() throws IOException {
        if (socket != null) {
            return;
        }
        ServerSocket listener = new ServerSocket(DlcPathConfig.getServerPort());
        socket = listener;
        Thread thread = new Thread(() -> accept(listener), "dlc-link");
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
            socket = null;
        }
    }

    private static void accept(ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                Thread thread = new Thread(() -> serve(client), "dlc-link-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private static void serve(Socket client) {
        try (client; InputStream in = new BufferedInputStream(client.getInputStream()); OutputStream out = client.getOutputStream()) {
            JsonObject reply;
            try {
                JsonObject request = JsonParser.parseString(readLine(in)).getAsJsonObject();
                String password = DlcPathConfig.getServerPassword();
                if (password.isBlank() || !password.equals(JsonCaseUtil.getStringIgnoreCase(request, "password", ""))) {
                    reply = DlcServerApi.error("unauthorized", "Wrong password.");
                } else {
                    synchronized (LOCK) {
                        reply = handle(request, in);
                    }
                }
            } catch (IOException | RuntimeException ex) {
                // A download that could not reach its source keeps that kind, so that the client can try another source.
                String code = ex instanceof ConnectException ? "connect_refused" : ex instanceof SocketTimeoutException ? "timed_out" : "failed";
                reply = DlcServerApi.error(code, String.valueOf(ex.getMessage()));
            }
            out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException gone) {
            // The client went away.
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static JsonObject handle(JsonObject request, InputStream in) throws IOException {
        String action = JsonCaseUtil.getStringIgnoreCase(request, "action", "");
        return switch (action) {
            case "info" -> ok(info());
            case "enable", "disable" -> DlcApiService.forLink(() -> DlcApiService.setDlcEnabled(request, action.equals("enable"))).body();
            case "apply" -> apply(request);
            case "presets" -> ok(setPresets(JsonCaseUtil.getStringListIgnoreCase(request, "enabled")));
            case "config_get" -> ok(configForScreen());
            case "config_save" -> {
                DlcPathConfig.update(configFromScreen(JsonCaseUtil.getObjectIgnoreCase(request, "config")));
                yield ok(new JsonObject());
            }
            case "update_state" -> ok(updateState());
            case "update_apply" -> applyUpdates();
            case "import_upload" -> importUpload(request, in);
            case "import_url" -> importFromUrl(request);
            default -> DlcServerApi.error("unknown_action", "Unknown action: " + action);
        };
    }

    /** The version, the DLC list as the API lists it, the preset statuses and the RCON settings. */
    private static JsonObject info() {
        JsonObject data = DlcApiService.forLink(DlcApiService::listDlc).data();
        DlcUpdateVersion version = DlcUpdateVersion.load(DlcPathConfig.getDlcRoot());
        data.addProperty("label", getServerVersionLabel());
        data.addProperty("base", version == null ? "" : version.getBase());
        data.addProperty("dlc", version == null ? "" : version.getDlc());
        DlcPresetRuntimeState.reload();
        JsonObject presets = new JsonObject();
        for (DlcPresetEntry preset : DlcPresetRuntimeState.getPresets()) {
            presets.addProperty(preset.getId(), DlcPresetRuntimeState.getPresetStatus(preset.getId()).toConfigValue());
        }
        data.add("presets", presets);
        Properties properties = new Properties();
        Path file = DlcPaths.gameDir().resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (IOException ignored) {
                // No RCON settings.
            }
        }
        data.addProperty("rconPort", Integer.parseInt(properties.getProperty("rcon.port", "25575").trim()));
        data.addProperty("rconPassword", properties.getProperty("rcon.password", ""));
        return data;
    }

    /** Applies the staged changes; with mode reload and no restart needed, the server reloads its data packs. */
    private static JsonObject apply(JsonObject request) {
        DlcApiService.ApiResult result = DlcApiService.forLink(() -> DlcApiService.applyDlc(request));
        if (result.ok() && "reload".equals(result.data().get("mode").getAsString())
                && !result.data().get("requiresRestart").getAsBoolean()) {
            result.data().addProperty("reloaded", DlcServerCompat.executeCommand(DlcServerApi.currentServer(), "reload"));
        }
        return result.body();
    }

    /** Turns the listed presets on and the others off, and keeps their statuses. */
    private static JsonObject setPresets(List<String> enabled) {
        DlcApiService.forLink(DlcApiService::listDlc);
        DlcPresetRuntimeState.reload();
        Set<String> wanted = new HashSet<>(enabled);
        for (boolean on : new boolean[]{false, true}) {
            for (DlcPresetEntry preset : DlcPresetRuntimeState.getPresets()) {
                if (wanted.contains(preset.getId()) == on) {
                    DlcPresetRuntimeState.setPresetEnabled(preset.getId(), on);
                }
            }
        }
        DlcPresetRuntimeState.syncStatusFromRuntime();
        return info();
    }

    /** The settings as the server config screen shows them: sizes in MB and times in seconds. */
    private static JsonObject configForScreen() {
        JsonObject root = DlcPathConfig.copy();
        JsonObject downloads = root.getAsJsonObject("downloads");
        downloads.addProperty("minSegmentMB", DlcPathConfig.getMinSegmentBytes() / (1024 * 1024));
        downloads.addProperty("connectTimeoutSeconds", DlcPathConfig.getConnectTimeoutMs() / 1000);
        downloads.addProperty("taskTimeoutSeconds", DlcPathConfig.getTaskTimeoutMs() / 1000);
        downloads.remove("minSegmentBytes");
        downloads.remove("connectTimeoutMs");
        downloads.remove("taskTimeoutMs");
        root.remove("update");
        return root;
    }

    /** The screen's settings in the stored units: bytes and ms. */
    private static JsonObject configFromScreen(JsonObject config) {
        JsonObject sections = config == null ? new JsonObject() : config.deepCopy();
        JsonObject downloads = JsonCaseUtil.getObjectIgnoreCase(sections, "downloads");
        if (downloads != null) {
            long mb = JsonCaseUtil.getLongIgnoreCase(downloads, "minSegmentMB", -1);
            long connect = JsonCaseUtil.getLongIgnoreCase(downloads, "connectTimeoutSeconds", -1);
            long task = JsonCaseUtil.getLongIgnoreCase(downloads, "taskTimeoutSeconds", -1);
            if (mb >= 0) {
                downloads.addProperty("minSegmentBytes", mb * 1024 * 1024);
            }
            if (connect >= 0) {
                downloads.addProperty("connectTimeoutMs", connect * 1000);
            }
            if (task >= 0) {
                downloads.addProperty("taskTimeoutMs", task * 1000);
            }
        }
        return sections;
    }

    /** The version and the pending update packages of the server's DLC root. */
    private static JsonObject updateState() {
        DlcUpdateVersion version = DlcUpdateVersion.load(DlcPathConfig.getDlcRoot());
        JsonObject data = new JsonObject();
        data.addProperty("base", version == null ? "" : version.getBase());
        data.addProperty("dlc", version == null ? "" : version.getDlc());
        data.addProperty("rollbackFrom", version == null ? "" : version.getRollbackFrom());
        JsonArray pending = new JsonArray();
        for (DlcUpdatePackage pkg : DlcUpdateService.checkForUpdates(true).getUpdates()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("file", pkg.getPath().getFileName().toString());
            entry.addProperty("base", pkg.getManifest().getVersion().getBase());
            entry.addProperty("dlcOld", pkg.getManifest().getVersion().getDlcOld());
            entry.addProperty("baseNew", pkg.getManifest().getVersion().getBaseNew());
            entry.addProperty("dlcNew", pkg.getManifest().getVersion().getDlcNew());
            entry.addProperty("changelog", pkg.getManifest().resolveChangelog("en_us"));
            pending.add(entry);
        }
        data.add("pending", pending);
        return data;
    }

    private static JsonObject applyUpdates() {
        DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(DlcUpdateService.checkForUpdates(true).getUpdates(), false);
        JsonObject data = new JsonObject();
        data.addProperty("success", result.isSuccess());
        data.addProperty("missing", result.isMissing());
        JsonArray missing = new JsonArray();
        result.getMissingPaths().forEach(missing::add);
        data.add("missingPaths", missing);
        data.addProperty("helperScheduled", result.isHelperScheduled());
        data.addProperty("message", result.isSuccess() ? "" : DlcUpdateService.toFailureComponent(result).getString());
        data.addProperty("label", getServerVersionLabel());
        return ok(data);
    }

    private static JsonObject importUpload(JsonObject request, InputStream in) throws IOException {
        long size = JsonCaseUtil.getLongIgnoreCase(request, "size", -1);
        Path updateDir = DlcUpdateService.getUpdateDir();
        String name = DlcDownloadUtil.sanitizeFileName(JsonCaseUtil.getStringIgnoreCase(request, "fileName", ""));
        if (size < 0 || updateDir == null || name == null || name.isBlank()) {
            return DlcServerApi.error("import_failed", "A file name, its size and a DLC root are needed.");
        }
        Files.createDirectories(updateDir);
        Path target = updateDir.resolve(name);
        byte[] bytes = in.readNBytes((int) size);
        if (bytes.length != size) {
            return DlcServerApi.error("import_failed", "The upload ended early.");
        }
        Files.write(target, bytes);
        return validateAndImport(target);
    }

    private static JsonObject importFromUrl(JsonObject request) throws IOException {
        Path updateDir = DlcUpdateService.getUpdateDir();
        String url = JsonCaseUtil.getStringIgnoreCase(request, "url", "");
        String name = DlcDownloadUtil.sanitizeFileName(JsonCaseUtil.getStringIgnoreCase(request, "fileName", ""));
        if (name == null || name.isBlank()) {
            name = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(url));
        }
        if (updateDir == null || url.isBlank() || name == null || name.isBlank()) {
            return DlcServerApi.error("import_failed", "A URL, a file name and a DLC root are needed.");
        }
        return validateAndImport(DlcDownloadService.download(url, updateDir, name, null, null));
    }

    private static JsonObject validateAndImport(Path file) throws IOException {
        DlcUpdateService.ImportValidationResult validation = DlcUpdateService.validateImportPackage(file);
        if (!validation.isValid()) {
            Files.deleteIfExists(file);
            return DlcServerApi.error("invalid_package", DlcUpdateService.toImportValidationComponent(validation).getString());
        }
        if (!DlcUpdateService.importUpdatePackage(file)) {
            return DlcServerApi.error("import_failed", "The package could not be imported.");
        }
        return ok(updateState());
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject root = new JsonObject();
        root.addProperty("ok", true);
        root.add("data", data);
        return root;
    }
}
