/*
 * Shows a server's base and DLC versions and its pending update packages, with buttons for Apply,
 * import from URL, a pack-release check and Back. Every call to the server goes through run. It
 * marks the screen busy, does the call on a pool thread and hands a non-null reply to a handler on
 * the client thread. refreshData fills state and the pending lines through show, and Apply
 * refreshes after it reports. updateButtons recomputes which buttons are usable whenever busy,
 * state or pending change. The release check runs on its own thread and opens a release screen
 * when it finds an update.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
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
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The server's DLC updates: its base and DLC versions and its pending update packages, which Apply
 * applies on the server. Packages come from a URL the server downloads, or from the pack releases
 * for the server side.
 */
public class DlcServerUpdateManagerScreen extends class_437 {
    private static final int TIMEOUT_MS = 8000;

    private final class_437 parent;
    private final DlcServerEntry entry;
    /**
     * The last update_state reply. It stays null until the first refresh succeeds, which keeps the
     * release check disabled and the version lines hidden.
     */
    private JsonObject state;
    /**
     * Display lines, one per pending package, rebuilt on every successful refresh.
     */
    private final List<String> pending = new ArrayList<>();
    private class_4185 applyButton;
    private class_4185 checkButton;
    /**
     * True while a server request or release check runs; it disables Apply and Check.
     */
    private boolean busy;
    private String statusText = "";

    public DlcServerUpdateManagerScreen(class_437 parent, DlcServerEntry entry) {
        super(class_2561.method_43471("dlc_manager.update.manager_title"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void method_25426() {
        int y = this.field_22790 - 30;
        // Four 110-wide buttons with 6-pixel gaps span 458 pixels, so starting 226 left of centre
        // places the row roughly centred.
        int x = this.field_22789 / 2 - 226;
        applyButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.apply"), button -> applyUpdates())
                .method_46434(x, y, 110, 20).method_46431();
        checkButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack_update.check_button"), button -> checkReleases())
                .method_46434(x + 116, y, 110, 20).method_46431();
        method_37063(applyButton);
        method_37063(class_4185.method_46430(class_2561.method_43471("dlc_manager.update.import_url"),
                        button -> class_310.method_1551().method_1507(new DlcServerUpdateUrlScreen(this, entry)))
                .method_46434(x + 232, y, 110, 20).method_46431());
        method_37063(checkButton);
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.back"), button -> class_310.method_1551().method_1507(parent))
                .method_46434(x + 348, y, 110, 20).method_46431());
        // Both calls read applyButton and checkButton, so they must come after the buttons are
        // made. Each rebuild of the screen also triggers a new refresh.
        updateButtons();
        refreshData();
    }

    private void updateButtons() {
        applyButton.field_22763 = !busy && !pending.isEmpty();
        String repo = DlcPathConfig.getUpdateGithubRepoUrl();
        // Checking needs the current versions from state and a configured release repository; a
        // null or blank repo setting keeps the button off.
        checkButton.field_22763 = !busy && state != null && repo != null && !repo.isBlank();
    }

    /** Reloads the server's versions and pending packages. */
    public void refreshData() {
        run(() -> DlcServerConnection.fetchUpdateState(entry, TIMEOUT_MS), this::show);
    }

    private void show(JsonObject data) {
        state = data;
        pending.clear();
        for (JsonElement element : data.getAsJsonArray("pending")) {
            JsonObject pkg = element.getAsJsonObject();
            // For example, a package with base 1.0, dlcOld 2.0 and dlcNew 2.1 but no baseNew reads
            // "- 1.0+2.0 -> 1.0+2.1". A missing new version falls back to the old one, and a
            // missing old one to DEFAULT_VERSION.
            String from = version(pkg, "base", "") + "+" + version(pkg, "dlcOld", "");
            String to = version(pkg, "baseNew", version(pkg, "base", "")) + "+" + version(pkg, "dlcNew", version(pkg, "dlcOld", ""));
            pending.add("- " + from + " -> " + to);
        }
        updateButtons();
    }

    /**
     * Returns the key's value, matched ignoring case, when it is non-blank. Otherwise it returns
     * the fallback when that is non-blank, else DlcUpdateVersion.DEFAULT_VERSION.
     */
    private static String version(JsonObject json, String key, String fallback) {
        String value = JsonCaseUtil.getStringIgnoreCase(json, key, "");
        return !value.isBlank() ? value : fallback.isBlank() ? DlcUpdateVersion.DEFAULT_VERSION : fallback;
    }

    private void applyUpdates() {
        run(() -> DlcServerConnection.applyServerUpdates(entry, TIMEOUT_MS), data -> {
            // The status is chosen in order. Success with a scheduled helper gives the
            // deferred-restart text and plain success the success text. A missing-files reply
            // lists missingPaths joined by commas, and anything else shows the server's message as
            // is.
            boolean success = JsonCaseUtil.getBooleanIgnoreCase(data, "success", false);
            class_2561 message = success ? class_2561.method_43471(JsonCaseUtil.getBooleanIgnoreCase(data, "helperScheduled", false)
                    ? "dlc_manager.update.deferred_restart" : "dlc_manager.update.success")
                    : JsonCaseUtil.getBooleanIgnoreCase(data, "missing", false)
                    ? class_2561.method_43469("dlc_manager.server.update_missing", String.join(", ",
                    data.getAsJsonArray("missingPaths").asList().stream().map(JsonElement::getAsString).toList()))
                    : class_2561.method_43470(JsonCaseUtil.getStringIgnoreCase(data, "message", ""));
            statusText = message.getString();
            // Refreshing after every outcome shows which packages are still pending; the nested
            // run sets busy and the buttons again.
            refreshData();
        });
    }

    private void checkReleases() {
        busy = true;
        updateButtons();
        // The versions are read on the client thread before the worker starts, so the worker never
        // reads state.
        String base = version(state, "base", "");
        String dlc = version(state, "dlc", "");
        new Thread(() -> {
            DlcPackReleaseUpdateService.CheckResult result = DlcPackReleaseUpdateService.checkForUpdates(
                    DlcPathConfig.getModpackUrl(), DlcPathConfig.getUpdateGithubRepoUrl(), base, dlc, DlcPackReleaseUpdateService.Side.SERVER);
            // Fields and screens are changed back on the client thread.
            class_310.method_1551().execute(() -> {
                busy = false;
                updateButtons();
                if (result.hasUpdate()) {
                    class_310.method_1551().method_1507(new DlcPackReleaseUpdateScreen(this, result, entry));
                } else {
                    // A non-blank error is shown as a failed check; otherwise the check simply
                    // found nothing newer.
                    statusText = result.error != null && !result.error.isBlank()
                            ? class_2561.method_43469("dlc_manager.pack_update.check_failed", result.error).getString()
                            : class_2561.method_43471("dlc_manager.pack_update.no_updates").getString();
                }
            });
        }, "dlc-server-pack-check").start();
    }

    @FunctionalInterface
    private interface Call {
        JsonObject run() throws Exception;
    }

    /**
     * Wraps one server call. busy is set and the buttons are updated at once, the call runs on the
     * common pool, and any exception becomes null. Back on the client thread busy is cleared. A
     * null result shows the request-failed status and updates the buttons; otherwise the handler
     * must bring the buttons up to date itself, as show does directly and applyUpdates does
     * through refreshData.
     */
    private void run(Call call, java.util.function.Consumer<JsonObject> handler) {
        busy = true;
        updateButtons();
        CompletableFuture.supplyAsync(() -> {
            try {
                return call.run();
            } catch (Exception ex) {
                return null;
            }
        }).thenAccept(data -> class_310.method_1551().execute(() -> {
            busy = false;
            if (data == null) {
                statusText = class_2561.method_43471("dlc_manager.server.request_failed").getString();
                updateButtons();
                return;
            }
            handler.accept(data);
        }));
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.field_22789 / 2;
        guiGraphics.method_27534(this.field_22793, this.method_25440(), centerX, 16, 0xFFFFFF);
        // Until the first refresh succeeds, only the title and the status line are drawn.
        if (state != null) {
            guiGraphics.method_27534(this.field_22793, class_2561.method_43469("dlc_manager.update.base", version(state, "base", "")), centerX, 36, 0xC8C8C8);
            guiGraphics.method_27534(this.field_22793, class_2561.method_43469("dlc_manager.update.current", version(state, "dlc", "")), centerX, 48, 0xC8C8C8);
            int y = 70;
            guiGraphics.method_27534(this.field_22793, class_2561.method_43471(pending.isEmpty() ? "dlc_manager.update.no_updates" : "dlc_manager.update.desc"),
                    centerX, y, 0xE6E6E6);
            for (String line : pending) {
                y += 12;
                guiGraphics.method_25300(this.field_22793, line, centerX, y, 0xE6E6E6);
            }
        }
        // The status stays until replaced and sits 50 pixels above the bottom, just over the
        // button row.
        guiGraphics.method_25300(this.field_22793, statusText, centerX, this.field_22790 - 50, 0xE6E6E6);
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }
}
