/*
 * Lets the client edit one server's DLC-manager configuration. Init builds rows of labelled
 * toggles and inputs, fills them from the local DlcPathConfig, then fetches the server's JSON
 * config in the background and overwrites whatever sections and keys the reply holds. Toggle state
 * lives in boolean fields that the row buttons flip, while text state lives in the input widgets
 * themselves. Save reads both back into a JSON object with the sections server, api, ui, paths and
 * downloads, parses and clamps numbers, and sends it on a background task. Both network calls
 * report their outcome through a notification posted on the client's executor.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Holds every row widget in a field so that applyConfig and saveConfig, which run after init, can
 * read and write them. Init rebuilds all of them, so the fields always point at the newest set.
 */
public class DlcServerConfigScreen extends class_437 {
    /**
     * Screen the Back button returns to.
     */
    private final class_437 parent;
    /**
     * Server target passed to both fetchServerConfig and saveServerConfig.
     */
    private final DlcServerEntry entry;
    /**
     * Pairs a label's text with its row y. Render draws it 6 below that y, which places it about
     * midway down the 20-high widget beside it.
     */
    private static class LabelEntry {
        private final class_2561 label;
        private final int y;

        private LabelEntry(class_2561 label, int y) {
            this.label = label;
            this.y = y;
        }
    }
    /**
     * Cleared at the start of every init, so a resize does not draw each label twice.
     */
    private final List<LabelEntry> labels = new ArrayList<>();

    /**
     * Working copies of the six toggles. The row buttons flip them, applyConfig replaces them from
     * the reply, and saveConfig writes them to the JSON. Nothing here writes them back to
     * DlcPathConfig.
     */
    private boolean serverSupport;
    private boolean apiEnabled;
    private boolean uiEnableAll;
    private boolean uiUpdateManagerOn;
    private boolean uiSelfUpdateAutoCheckOn;
    private boolean uiPresetFuncOn;

    private class_342 serverPortField;
    private class_342 serverPasswordField;
    private class_342 apiPortField;
    private class_342 apiTokenField;

    private class_342 dlcRootField;
    private class_342 taczRootField;
    private class_342 resourcepackRootField;
    private class_342 datapackRootField;

    /**
     * Numeric inputs, parsed by parseInt on save. Min segment is in whole megabytes and both
     * timeouts are in whole seconds, not the byte and millisecond values DlcPathConfig returns.
     */
    private class_342 maxConcurrentField;
    private class_342 maxSegmentsField;
    private class_342 minSegmentField;
    private class_342 maxRetryField;
    private class_342 connectTimeoutField;
    private class_342 taskTimeoutField;

    private class_4185 serverSupportButton;
    private class_4185 apiEnabledButton;
    private class_4185 uiEnableAllButton;
    private class_4185 uiUpdateManagerButton;
    private class_4185 uiSelfUpdateButton;
    private class_4185 uiPresetButton;
    private class_4185 selfUpdateCheckButton;
    private class_4185 saveButton;
    private class_4185 backButton;

    /**
     * Computed in init and read by render, so after each resize the labels line up with the new
     * widget column.
     */
    private int labelX;
    private int fieldX;
    /**
     * True while a fetch is outstanding, so an init that runs again on resize does not start a
     * second one. The pending reply is applied to whatever widgets exist when it arrives.
     */
    private boolean loading;

    /**
     * The title comes from the dlc_manager.server.config_title translation key.
     */
    public DlcServerConfigScreen(class_437 parent, DlcServerEntry entry) {
        super(class_2561.method_43471("dlc_manager.server.config_title"));
        this.parent = parent;
        this.entry = entry;
    }

    /**
     * Lays out a centred two-column grid: a 160-wide label column, a gap of 6, then a 220-wide
     * widget column, 386 in total. For a window 854 wide, leftMargin is 427 - 193 = 234, so labels
     * start at 234 and widgets at 400.
     */
    @Override
    protected void method_25426() {
        labels.clear();

        final int fieldWidth = 220;
        final int labelWidth = 160;
        final int rowHeight = 22;
        final int leftMargin = (this.field_22789 / 2) - (labelWidth + 6 + fieldWidth) / 2;
        labelX = leftMargin;
        fieldX = leftMargin + labelWidth + 6;

        // Rows start at y 40 and step 22, and each group ends with an extra 6. The five groups
        // therefore begin at 40, 112, 184, 278 and 372, and the last row, taskTimeout, sits at 482
        // with its widget ending at 502.
        int y = 40;

        // Re-read from local config on every init, including a resize, so the toggles show local
        // values until a server reply is applied.
        serverSupport = DlcPathConfig.isServerSupportOnServer();
        apiEnabled = DlcPathConfig.isApiEnabled();
        uiEnableAll = DlcPathConfig.isEnableAllButtonShown();
        uiUpdateManagerOn = DlcPathConfig.isUpdateManagerOn();
        uiSelfUpdateAutoCheckOn = DlcPathConfig.isSelfUpdateAutoCheckOn();
        uiPresetFuncOn = DlcPathConfig.isPresetFuncOn();

        int buttonHeight = 20;
        // The bottom row sits 36 above the window's lower edge. Because the rows end at y 502, any
        // window shorter than 538 puts rows under these buttons.
        int buttonBaseY = this.field_22790 - 36;
        int spacing = 6;
        int saveWidth = 100;
        int backWidth = 100;
        // The self-update button widens to fit its translated text plus 12, and is never narrower
        // than 110. With text 90 wide it stays at 110, so the row is 110+6+100+6+100 = 322 wide
        // and starts at 427 - 161 = 266 on an 854-wide window.
        int checkWidth = Math.max(110, this.field_22793.method_27525(class_2561.method_43471("dlc_manager.self_update.button")) + 12);
        int totalWidth = checkWidth + spacing + saveWidth + spacing + backWidth;
        int startX = (this.field_22789 / 2) - (totalWidth / 2);
        // Opens the self-update screen with this screen as its parent.
        selfUpdateCheckButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.self_update.button"),
                        btn -> class_310.method_1551().method_1507(new DlcSelfUpdateScreen(this, null)))
                .method_46434(startX, buttonBaseY, checkWidth, buttonHeight)
                .method_46431();
        saveButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.config.save"), btn -> saveConfig())
                .method_46434(startX + checkWidth + spacing, buttonBaseY, saveWidth, buttonHeight)
                .method_46431();
        // Placed from Save's own x rather than from startX, so it always sits 6 to the right of
        // Save, whatever width the check button took.
        backButton = class_4185.method_46430(class_2561.method_43471("gui.back"), btn -> class_310.method_1551().method_1507(parent))
                .method_46434(saveButton.method_46426() + saveWidth + spacing, buttonBaseY, backWidth, buttonHeight)
                .method_46431();

        // Added before the rows, which reach past them on a short window, so that they take their clicks.
        method_37063(selfUpdateCheckButton);
        method_37063(saveButton);
        method_37063(backButton);

        addLabel("dlc_manager.config.ui.serverSupport", y);
        // Each toggle row shows "label: on/off". A click flips its boolean and then rebuilds the
        // text from the new value. saveConfig reads the boolean, not the text.
        serverSupportButton = class_4185.method_46430(toggleLabel("dlc_manager.config.ui.serverSupport", serverSupport),
                        btn -> {
                            serverSupport = !serverSupport;
                            btn.method_25355(toggleLabel("dlc_manager.config.ui.serverSupport", serverSupport));
                        })
                .method_46434(fieldX, y, fieldWidth, 20)
                .method_46431();
        method_37063(serverSupportButton);
        y += rowHeight;

        addLabel("dlc_manager.config.ui.serverPort", y);
        serverPortField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.ui.serverPort"));
        serverPortField.method_1880(8);
        method_37063(serverPortField);
        y += rowHeight;

        addLabel("dlc_manager.config.ui.serverPassword", y);
        serverPasswordField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.ui.serverPassword"));
        serverPasswordField.method_1880(256);
        method_37063(serverPasswordField);
        // The extra 6 separates the server group from the api group. The same step also ends the
        // api, ui and paths groups.
        y += rowHeight + 6;

        addLabel("dlc_manager.config.ui.apiEnabled", y);
        apiEnabledButton = class_4185.method_46430(toggleLabel("dlc_manager.config.ui.apiEnabled", apiEnabled),
                        btn -> {
                            apiEnabled = !apiEnabled;
                            btn.method_25355(toggleLabel("dlc_manager.config.ui.apiEnabled", apiEnabled));
                        })
                .method_46434(fieldX, y, fieldWidth, 20)
                .method_46431();
        method_37063(apiEnabledButton);
        y += rowHeight;

        addLabel("dlc_manager.config.ui.apiPort", y);
        apiPortField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.ui.apiPort"));
        apiPortField.method_1880(8);
        method_37063(apiPortField);
        y += rowHeight;

        addLabel("dlc_manager.config.ui.apiToken", y);
        apiTokenField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.ui.apiToken"));
        apiTokenField.method_1880(256);
        method_37063(apiTokenField);
        y += rowHeight + 6;

        addLabel("dlc_manager.config.ui.isEnableAllButtonShown", y);
        uiEnableAllButton = class_4185.method_46430(toggleLabel("dlc_manager.config.ui.isEnableAllButtonShown", uiEnableAll),
                        btn -> {
                            uiEnableAll = !uiEnableAll;
                            btn.method_25355(toggleLabel("dlc_manager.config.ui.isEnableAllButtonShown", uiEnableAll));
                        })
                .method_46434(fieldX, y, fieldWidth, 20)
                .method_46431();
        method_37063(uiEnableAllButton);
        y += rowHeight;

        addLabel("dlc_manager.config.ui.isUpdateManagerOn", y);
        uiUpdateManagerButton = class_4185.method_46430(toggleLabel("dlc_manager.config.ui.isUpdateManagerOn", uiUpdateManagerOn),
                        btn -> {
                            uiUpdateManagerOn = !uiUpdateManagerOn;
                            btn.method_25355(toggleLabel("dlc_manager.config.ui.isUpdateManagerOn", uiUpdateManagerOn));
                        })
                .method_46434(fieldX, y, fieldWidth, 20)
                .method_46431();
        method_37063(uiUpdateManagerButton);
        y += rowHeight;

        addLabel("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", y);
        uiSelfUpdateButton = class_4185.method_46430(toggleLabel("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn),
                        btn -> {
                            uiSelfUpdateAutoCheckOn = !uiSelfUpdateAutoCheckOn;
                            btn.method_25355(toggleLabel("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn));
                        })
                .method_46434(fieldX, y, fieldWidth, 20)
                .method_46431();
        method_37063(uiSelfUpdateButton);
        y += rowHeight;

        addLabel("dlc_manager.config.ui.isPresetFuncOn", y);
        uiPresetButton = class_4185.method_46430(toggleLabel("dlc_manager.config.ui.isPresetFuncOn", uiPresetFuncOn),
                        btn -> {
                            uiPresetFuncOn = !uiPresetFuncOn;
                            btn.method_25355(toggleLabel("dlc_manager.config.ui.isPresetFuncOn", uiPresetFuncOn));
                        })
                .method_46434(fieldX, y, fieldWidth, 20)
                .method_46431();
        method_37063(uiPresetButton);
        y += rowHeight + 6;

        addLabel("dlc_manager.config.dlc_root", y);
        dlcRootField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.dlc_root"));
        dlcRootField.method_1880(256);
        method_37063(dlcRootField);
        y += rowHeight;

        addLabel("dlc_manager.config.tacz_root", y);
        taczRootField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.tacz_root"));
        taczRootField.method_1880(256);
        method_37063(taczRootField);
        y += rowHeight;

        addLabel("dlc_manager.config.resourcepack_root", y);
        resourcepackRootField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.resourcepack_root"));
        resourcepackRootField.method_1880(256);
        method_37063(resourcepackRootField);
        y += rowHeight;

        addLabel("dlc_manager.config.datapack_root", y);
        datapackRootField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.datapack_root"));
        datapackRootField.method_1880(256);
        method_37063(datapackRootField);
        y += rowHeight + 6;

        addLabel("dlc_manager.config.download.max_concurrent", y);
        maxConcurrentField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.download.max_concurrent"));
        maxConcurrentField.method_1880(8);
        method_37063(maxConcurrentField);
        y += rowHeight;

        addLabel("dlc_manager.config.download.max_segments", y);
        maxSegmentsField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.download.max_segments"));
        maxSegmentsField.method_1880(8);
        method_37063(maxSegmentsField);
        y += rowHeight;

        addLabel("dlc_manager.config.download.min_segment_bytes", y);
        minSegmentField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.download.min_segment_bytes"));
        minSegmentField.method_1880(8);
        method_37063(minSegmentField);
        y += rowHeight;

        addLabel("dlc_manager.config.download.max_retry", y);
        maxRetryField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.download.max_retry"));
        maxRetryField.method_1880(8);
        method_37063(maxRetryField);
        y += rowHeight;

        addLabel("dlc_manager.config.download.connect_timeout", y);
        connectTimeoutField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.download.connect_timeout"));
        connectTimeoutField.method_1880(8);
        method_37063(connectTimeoutField);
        y += rowHeight;

        addLabel("dlc_manager.config.download.task_timeout", y);
        taskTimeoutField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.download.task_timeout"));
        taskTimeoutField.method_1880(8);
        method_37063(taskTimeoutField);

        // Starts the fetch. Its reply is applied later, through the client's executor, once the
        // network call returns.
        loadConfig();
        // Fills every field from local DlcPathConfig until the server answers; any field the
        // server reply lacks keeps this value.
        populateFromDefaults();
    }

    /**
     * Paints the background first, then the title centred at y 16 in white, then the labels in
     * grey without shadow, and finally the widgets, which paint over anything beneath them.
     */
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, this.method_25440(), this.field_22789 / 2, 16, 0xFFFFFF);
        // Labels are not widgets, so they are drawn here from the list built in init, at the
        // shared labelX.
        for (LabelEntry entry : labels) {
            guiGraphics.method_51439(this.field_22793, entry.label, labelX, entry.y + 6, 0xC8C8C8, false);
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Records a label for render. Init calls it once per row, just before adding that row's
     * widget.
     */
    private void addLabel(String key, int y) {
        labels.add(new LabelEntry(class_2561.method_43471(key), y));
    }

    /**
     * Joins three parts: the translated key, a literal ": ", then the standard options.on or
     * options.off key. For serverSupport set to true, it reads as the serverSupport label, a
     * colon, and the "on" text.
     */
    private class_2561 toggleLabel(String key, boolean value) {
        return class_2561.method_43471(key).method_27661()
                .method_10852(class_2561.method_43470(": "))
                .method_10852(class_2561.method_43471(value ? "options.on" : "options.off"));
    }

    /**
     * Fills the inputs from local config, so the screen shows values before the reply arrives and
     * any key the reply omits keeps a local value. It leaves the toggles alone apart from the api
     * toggle's text, which init already built from the same value.
     */
    private void populateFromDefaults() {
        serverPortField.method_1852(Integer.toString(DlcPathConfig.getServerPort()));
        serverPasswordField.method_1852(DlcPathConfig.getServerPassword());
        apiEnabledButton.method_25355(toggleLabel("dlc_manager.config.ui.apiEnabled", apiEnabled));
        apiPortField.method_1852(Integer.toString(DlcPathConfig.getApiPort()));
        apiTokenField.method_1852(DlcPathConfig.getApiToken());
        dlcRootField.method_1852(DlcPathConfig.getDlcRootRaw());
        taczRootField.method_1852(DlcPathConfig.getTaczRootRaw());
        resourcepackRootField.method_1852(DlcPathConfig.getResourcepackRootRaw());
        datapackRootField.method_1852(DlcPathConfig.getDatapackRootRaw());
        maxConcurrentField.method_1852(Integer.toString(DlcPathConfig.getMaxConcurrentDownloads()));
        maxSegmentsField.method_1852(Integer.toString(DlcPathConfig.getMaxSegmentsPerFile()));
        // Min segment is shown in whole megabytes and the timeouts in whole seconds, through the
        // converters at the end of the class.
        minSegmentField.method_1852(Integer.toString(getDefaultMinSegmentMb()));
        maxRetryField.method_1852(Integer.toString(DlcPathConfig.getMaxRetryCount()));
        connectTimeoutField.method_1852(Integer.toString(getDefaultConnectTimeoutSeconds()));
        taskTimeoutField.method_1852(Integer.toString(getDefaultTaskTimeoutSeconds()));
    }

    private void loadConfig() {
        if (loading) {
            return;
        }
        loading = true;
        // The network call runs off the client thread. whenComplete hands the result back through
        // the client's executor, so widgets only change on the client thread.
        CompletableFuture.supplyAsync(this::fetchConfig)
                .whenComplete((config, throwable) -> class_310.method_1551().execute(() -> {
                    // Cleared on both success and failure, so a later init can fetch again; a null
                    // config (timeout, error or bad reply) is reported and turns Save off, so the
                    // local defaults left in the fields cannot overwrite the server's config.
                    loading = false;
                    if (config != null) {
                        applyConfig(config);
                    } else {
                        saveButton.field_22763 = false;
                        DlcScreenCompat.addOrUpdatePeriodicNotification(class_310.method_1551().method_1566(),
                                class_2561.method_43471("dlc_manager.server.request_failed"), class_2561.method_43473());
                    }
                }));
    }

    /**
     * Any exception from the connection becomes null, which the callback treats as a failed fetch,
     * just as it treats a null reply.
     */
    private JsonObject fetchConfig() {
        try {
            return DlcServerConnection.fetchServerConfig(entry, 8000);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Looks up each section case-insensitively, and each section is optional: a missing one leaves
     * its rows as they are. Inside a section, a missing or unreadable key falls back to the local
     * config value, with two exceptions. Toggles keep their current value, and serverPassword
     * becomes empty.
     */
    private void applyConfig(JsonObject root) {
        JsonObject server = JsonCaseUtil.getObjectIgnoreCase(root, "server");
        if (server != null) {
            // The boolean changes first and the button text is rebuilt afterwards, because
            // toggleLabel reads the new value and the buttons do not follow the fields on their
            // own.
            serverSupport = getBoolean(server, "serverSupport", serverSupport);
            serverPortField.method_1852(Integer.toString(getInt(server, "serverPort", DlcPathConfig.getServerPort())));
            serverPasswordField.method_1852(getString(server, "serverPassword", ""));
            serverSupportButton.method_25355(toggleLabel("dlc_manager.config.ui.serverSupport", serverSupport));
        }

        JsonObject api = JsonCaseUtil.getObjectIgnoreCase(root, "api");
        if (api != null) {
            apiEnabled = getBoolean(api, "apiEnabled", apiEnabled);
            apiPortField.method_1852(Integer.toString(getInt(api, "apiPort", DlcPathConfig.getApiPort())));
            apiTokenField.method_1852(getString(api, "apiToken", DlcPathConfig.getApiToken()));
            apiEnabledButton.method_25355(toggleLabel("dlc_manager.config.ui.apiEnabled", apiEnabled));
        }

        JsonObject ui = JsonCaseUtil.getObjectIgnoreCase(root, "ui");
        if (ui != null) {
            uiEnableAll = getBoolean(ui, "isEnableAllButtonShown", uiEnableAll);
            uiUpdateManagerOn = getBoolean(ui, "isUpdateManagerOn", uiUpdateManagerOn);
            uiSelfUpdateAutoCheckOn = getBoolean(ui, "isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn);
            uiPresetFuncOn = getBoolean(ui, "isPresetFuncOn", uiPresetFuncOn);

            uiEnableAllButton.method_25355(toggleLabel("dlc_manager.config.ui.isEnableAllButtonShown", uiEnableAll));
            uiUpdateManagerButton.method_25355(toggleLabel("dlc_manager.config.ui.isUpdateManagerOn", uiUpdateManagerOn));
            uiSelfUpdateButton.method_25355(toggleLabel("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn));
            uiPresetButton.method_25355(toggleLabel("dlc_manager.config.ui.isPresetFuncOn", uiPresetFuncOn));
        }

        JsonObject paths = JsonCaseUtil.getObjectIgnoreCase(root, "paths");
        if (paths != null) {
            dlcRootField.method_1852(getString(paths, "dlcRoot", DlcPathConfig.getDlcRootRaw()));
            taczRootField.method_1852(getString(paths, "taczRoot", DlcPathConfig.getTaczRootRaw()));
            resourcepackRootField.method_1852(getString(paths, "resourcepackRoot", DlcPathConfig.getResourcepackRootRaw()));
            datapackRootField.method_1852(getString(paths, "datapackRoot", DlcPathConfig.getDatapackRootRaw()));
        }

        JsonObject downloads = JsonCaseUtil.getObjectIgnoreCase(root, "downloads");
        if (downloads != null) {
            maxConcurrentField.method_1852(Integer.toString(getInt(downloads, "maxConcurrentDownloads", DlcPathConfig.getMaxConcurrentDownloads())));
            maxSegmentsField.method_1852(Integer.toString(getInt(downloads, "maxSegmentsPerFile", DlcPathConfig.getMaxSegmentsPerFile())));
            // The reply's minSegmentMB is read as megabytes, the same unit the field shows.
            minSegmentField.method_1852(Integer.toString(getInt(downloads, "minSegmentMB", getDefaultMinSegmentMb())));
            maxRetryField.method_1852(Integer.toString(getInt(downloads, "maxRetryCount", DlcPathConfig.getMaxRetryCount())));
            connectTimeoutField.method_1852(Integer.toString(getInt(downloads, "connectTimeoutSeconds", getDefaultConnectTimeoutSeconds())));
            taskTimeoutField.method_1852(Integer.toString(getInt(downloads, "taskTimeoutSeconds", getDefaultTaskTimeoutSeconds())));
        }
    }

    /**
     * Builds a fresh JSON object on each click, with every section and key present, under the same
     * names applyConfig reads. Numbers that fail to parse fall back to local values, and only the
     * two ports are clamped.
     */
    private void saveConfig() {
        JsonObject root = new JsonObject();
        JsonObject server = new JsonObject();
        server.addProperty("serverSupport", serverSupport);
        // For the server port, " 25565 " parses to 25565, "70000" is clamped to 65535, "0" is
        // raised to 1, and "abc" takes the local server port. The API port below allows 0 at the
        // low end.
        server.addProperty("serverPort", clampInt(parseInt(serverPortField.method_1882(), DlcPathConfig.getServerPort()), 1, 65535));
        server.addProperty("serverPassword", serverPasswordField.method_1882());
        root.add("server", server);

        JsonObject api = new JsonObject();
        api.addProperty("apiEnabled", apiEnabled);
        api.addProperty("apiPort", clampInt(parseInt(apiPortField.method_1882(), DlcPathConfig.getApiPort()), 0, 65535));
        api.addProperty("apiToken", apiTokenField.method_1882());
        root.add("api", api);

        JsonObject ui = new JsonObject();
        ui.addProperty("isEnableAllButtonShown", uiEnableAll);
        ui.addProperty("isUpdateManagerOn", uiUpdateManagerOn);
        ui.addProperty("isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn);
        ui.addProperty("isPresetFuncOn", uiPresetFuncOn);
        root.add("ui", ui);

        JsonObject paths = new JsonObject();
        // The paths, password and token are sent exactly as typed, without trimming.
        paths.addProperty("dlcRoot", dlcRootField.method_1882());
        paths.addProperty("taczRoot", taczRootField.method_1882());
        paths.addProperty("resourcepackRoot", resourcepackRootField.method_1882());
        paths.addProperty("datapackRoot", datapackRootField.method_1882());
        root.add("paths", paths);

        JsonObject downloads = new JsonObject();
        // The download numbers are parsed but not range-checked, so a zero or negative value is
        // sent as typed.
        downloads.addProperty("maxConcurrentDownloads", parseInt(maxConcurrentField.method_1882(), DlcPathConfig.getMaxConcurrentDownloads()));
        downloads.addProperty("maxSegmentsPerFile", parseInt(maxSegmentsField.method_1882(), DlcPathConfig.getMaxSegmentsPerFile()));
        downloads.addProperty("minSegmentMB", parseInt(minSegmentField.method_1882(), getDefaultMinSegmentMb()));
        downloads.addProperty("maxRetryCount", parseInt(maxRetryField.method_1882(), DlcPathConfig.getMaxRetryCount()));
        downloads.addProperty("connectTimeoutSeconds", parseInt(connectTimeoutField.method_1882(), getDefaultConnectTimeoutSeconds()));
        downloads.addProperty("taskTimeoutSeconds", parseInt(taskTimeoutField.method_1882(), getDefaultTaskTimeoutSeconds()));
        root.add("downloads", downloads);

        // Sent on a background task. The outcome only posts a notification, and the fields keep
        // what was typed either way.
        CompletableFuture.supplyAsync(() -> submitConfig(root))
                .whenComplete((ok, throwable) -> class_310.method_1551().execute(() -> {
                    // A null result means the task ended with a throwable instead of a value. It
                    // is reported as a failure, the same as false.
                    if (ok != null && ok.booleanValue()) {
                        DlcScreenCompat.addOrUpdatePeriodicNotification(
                                class_310.method_1551().method_1566(),
                                class_2561.method_43471("dlc_manager.server.config_save_success"),
                                class_2561.method_43473());
                    } else {
                        DlcScreenCompat.addOrUpdatePeriodicNotification(
                                class_310.method_1551().method_1566(),
                                class_2561.method_43471("dlc_manager.server.config_save_failed"),
                                class_2561.method_43473());
                    }
                }));
    }

    /**
     * Exceptions become false, so the callback normally receives true or false.
     */
    private boolean submitConfig(JsonObject root) {
        try {
            return DlcServerConnection.saveServerConfig(entry, 8000, root);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Trims before parsing, so surrounding spaces are allowed. Null, empty or non-integer text,
     * such as "12.5" or a number beyond int range, returns the fallback.
     */
    private static int parseInt(String text, int fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Inclusive at both ends and assumes min <= max, which both callers meet. For example,
     * clampInt(70000, 1, 65535) gives 65535.
     */
    private static int clampInt(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * JSON null, objects and arrays are not primitives, so they take the fallback. A number or a
     * numeric string such as "12" gives 12. A non-numeric string throws inside Gson and also takes
     * the fallback.
     */
    private static int getInt(JsonObject obj, String key, int fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Only non-primitives and the exception path use the fallback. Gson reads a non-boolean
     * primitive by parsing its text, so "TRUE" in any case gives true, while a number such as 1
     * gives false.
     */
    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Numbers and booleans come back as their text, so 123 gives "123".
     */
    private static String getString(JsonObject obj, String key, String fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsString();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Converts the local byte value to whole megabytes, never below 1.
     */
    private static int getDefaultMinSegmentMb() {
        return toMb(DlcPathConfig.getMinSegmentBytes());
    }

    /**
     * Divides the local value by 1000 with integer division, never going below 1: 30000 gives 30,
     * 1500 gives 1, and 800 gives 0, which is raised to 1.
     */
    private static int getDefaultConnectTimeoutSeconds() {
        return Math.max(1, DlcPathConfig.getConnectTimeoutMs() / 1000);
    }

    private static int getDefaultTaskTimeoutSeconds() {
        return Math.max(1, DlcPathConfig.getTaskTimeoutMs() / 1000);
    }

    /**
     * Divides by 1048576 and floors the result. 5 MiB plus one byte gives 5, while 512 KiB gives 0
     * and is raised to 1, as is any negative input. A result beyond int range is capped at
     * Integer.MAX_VALUE.
     */
    private static int toMb(long bytes) {
        long mb = bytes / (1024L * 1024L);
        if (mb > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.max(1L, mb);
    }
}
