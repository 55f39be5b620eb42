/*
 * Shows the DLC list that a server reported in a DlcServerInfo and changes it through
 * DlcServerConnection. Each change goes through request, which runs the call and then a fresh info
 * fetch off the client thread. Back on the client thread it runs the reply handler, swaps in the
 * new info and rebuilds the rows. busy drops a second request and turns the toggles off meanwhile.
 * While the preset screen shows the server's statuses, clientPresets holds the client's own
 * enabled presets, and they are put back on the next setup or on leaving.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.preset.DlcPresetStatus;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.core.DlcTooltipLoader;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The connected server's DLC: each listed item with its name in the player's language and its
 * state. Toggling stages the change on the server through the DLC link (dependencies come along,
 * conflicts are refused, disabling cascades); Apply applies the staged changes there.
 */
public class DlcServerMaLiLibScreen extends class_437 {
    private static final int ROW_HEIGHT = 22;
    /**
     * Milliseconds allowed for each link call.
     */
    private static final int TIMEOUT_MS = 8000;

    private final class_437 parent;
    private final DlcServerEntry entry;
    /**
     * Replaced after each successful request, so the rows and the preset statuses follow the
     * server.
     */
    private DlcServerInfo info;
    private final List<JsonObject> rows = new ArrayList<>();
    private final List<class_4185> toggles = new ArrayList<>();
    private int scroll;
    private boolean busy;
    private String statusText = "";
    /**
     * Non-null only between openPresets and the next restore.
     */
    private Set<String> clientPresets;

    public DlcServerMaLiLibScreen(class_437 parent, DlcServerEntry entry, DlcServerInfo info) {
        super(class_2561.method_43469("dlc_manager.server.dlc_title", entry.getDisplayName()));
        this.parent = parent;
        this.entry = entry;
        this.info = info;
    }

    @Override
    protected void method_25426() {
        // Restoring at the start of each setup puts the client's presets back once this screen is
        // set up again after the preset screen.
        restoreClientPresets();
        rows.clear();
        toggles.clear();
        for (JsonObject item : info.getItems()) {
            if (!JsonCaseUtil.getBooleanIgnoreCase(item, "hidden", false)) {
                rows.add(item);
            }
        }
        for (JsonObject item : rows) {
            class_4185 toggle = class_4185.method_46430(class_2561.method_43473(), button -> toggle(item))
                    .method_46434(-10000, -10000, 50, 18).method_46431();
            toggles.add(toggle);
            method_37063(toggle);
        }
        // Four 96-wide buttons placed 100 apart run from centre -196 to centre +200.
        int y = this.field_22790 - 30;
        int x = this.field_22789 / 2 - 196;
        method_37063(class_4185.method_46430(class_2561.method_43471("dlc_manager.server.apply"), button -> apply())
                .method_46434(x, y, 96, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("dlc_manager.server.manage"),
                        button -> class_310.method_1551().method_1507(new DlcServerManagerScreen(this, entry, info, DlcServerManagerScreen.Tab.MANAGE, true)))
                .method_46434(x + 100, y, 96, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("dlc_manager.preset.title"), button -> openPresets())
                .method_46434(x + 200, y, 96, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.back"), button -> leave(parent))
                .method_46434(x + 300, y, 96, 20).method_46431());
    }

    private int visibleRows() {
        // Rows start at y 50 and 40 pixels are left for the buttons. At field_22790 240 this gives
        // 150 / 22 = 6 rows, and never fewer than 1.
        return Math.max(1, (this.field_22790 - 50 - 40) / ROW_HEIGHT);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, this.method_25440(), this.field_22789 / 2, 12, 0xFFFFFF);
        guiGraphics.method_25300(this.field_22793, info.getLabel() + (statusText.isEmpty() ? "" : "  " + statusText),
                this.field_22789 / 2, 28, 0xC8C8C8);
        // Clamped on each frame. With fewer rows than fit, the bound is negative and scroll
        // becomes 0.
        scroll = Math.max(0, Math.min(scroll, rows.size() - visibleRows()));
        String lang = CrossPlatformRuntime.languageCode();
        for (int i = 0; i < rows.size(); i++) {
            class_4185 toggle = toggles.get(i);
            int row = i - scroll;
            boolean shown = row >= 0 && row < visibleRows();
            toggle.field_22764 = shown;
            toggle.field_22763 = shown && !busy;
            if (!shown) {
                // Only x is moved away. y keeps its last value and is set again when the row
                // shows.
                toggle.method_46421(-10000);
                continue;
            }
            JsonObject item = rows.get(i);
            int y = 50 + row * ROW_HEIGHT;
            // Missing flags read as false, so an item without enabled shows as off, and toggling
            // it asks to turn it on.
            boolean enabled = JsonCaseUtil.getBooleanIgnoreCase(item, "enabled", false);
            boolean pending = JsonCaseUtil.getBooleanIgnoreCase(item, "pending", false);
            toggle.method_25355(class_2561.method_43471(enabled ? "options.on" : "options.off"));
            toggle.method_46421(this.field_22789 - 30 - 50);
            toggle.method_46419(y);
            // The name comes from displayNames in the player's language, then from name, then from
            // the empty string.
            String name = DlcTooltipLoader.resolveLang(JsonCaseUtil.getLangMapIgnoreCase(item, "displayNames"), lang,
                    JsonCaseUtil.getStringIgnoreCase(item, "name", ""));
            guiGraphics.method_51433(this.field_22793, name + (pending ? " *" : ""), 30, y + 5, enabled ? 0xE6E6E6 : 0x9A9A9A, false);
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        if (vertical == 0) {
            return false;
        }
        scroll = Math.max(0, Math.min(rows.size() - visibleRows(), scroll + (vertical > 0 ? -1 : 1)));
        return true;
    }

    private void toggle(JsonObject item) {
        // The target is the opposite of what the server last reported. The id is empty if the item
        // has none.
        boolean enable = !JsonCaseUtil.getBooleanIgnoreCase(item, "enabled", false);
        String id = JsonCaseUtil.getStringIgnoreCase(item, "id", "");
        request(() -> DlcServerConnection.setDlcEnabled(entry, TIMEOUT_MS, List.of(id), enable), reply -> {
            // Only a refusal sets the text; on success the refreshed list shows the change.
            if (!JsonCaseUtil.getBooleanIgnoreCase(reply, "ok", false)) {
                statusText = describeRefusal(reply);
            }
        });
    }

    private static String describeRefusal(JsonObject reply) {
        JsonObject error = JsonCaseUtil.getObjectIgnoreCase(reply, "error");
        List<String> pairs = new ArrayList<>();
        // A refusal with conflicts lists each left / right pair by name, and any other refusal
        // shows the error's message.
        if (error != null && error.has("conflicts")) {
            for (JsonElement conflict : error.getAsJsonArray("conflicts")) {
                pairs.add(conflict.getAsJsonObject().getAsJsonObject("left").get("name").getAsString() + " / "
                        + conflict.getAsJsonObject().getAsJsonObject("right").get("name").getAsString());
            }
            return class_2561.method_43469("dlc_manager.server.conflict", String.join(", ", pairs)).getString();
        }
        return JsonCaseUtil.getStringIgnoreCase(error, "message", "");
    }

    private void apply() {
        request(() -> DlcServerConnection.applyDlc(entry, TIMEOUT_MS, "restart"), reply -> {
            // A reply without data counts as a refusal. Otherwise the text says whether the server
            // needs a restart.
            JsonObject data = JsonCaseUtil.getObjectIgnoreCase(reply, "data");
            statusText = data == null ? describeRefusal(reply)
                    : class_2561.method_43471(JsonCaseUtil.getBooleanIgnoreCase(data, "requiresRestart", false)
                    ? "dlc_manager.server.applied_restart" : "dlc_manager.server.applied").getString();
        });
    }

    @Override
    public void method_25419() {
        // method_25419 passes null to leave, while Back passes parent.
        leave(null);
    }

    private void leave(class_437 screen) {
        // Presets are restored before switching, so the client's own set is not left replaced by
        // the server's.
        restoreClientPresets();
        class_310.method_1551().method_1507(screen);
    }

    /** Puts the client's own presets back, in memory and in the saved statuses, once the server's preset screen closes. */
    private void restoreClientPresets() {
        if (clientPresets != null) {
            DlcPresetRuntimeState.restoreEnabledPresets(clientPresets);
            DlcPresetRuntimeState.syncStatusFromRuntime();
            // Cleared so that a later call does nothing until openPresets saves the presets again.
            clientPresets = null;
        }
    }

    /** Opens the preset screen on the server's preset statuses, remembering the client's own first. */
    private void openPresets() {
        DlcPresetRuntimeState.reload();
        // Saved only when nothing is saved yet, so opening twice before a restore does not store
        // the server's set as the client's.
        if (clientPresets == null) {
            clientPresets = DlcPresetRuntimeState.getEnabledPresetIds();
        }
        DlcPresetRuntimeState.syncStatusFromExternal(info.getPresetStatuses());
        class_310.method_1551().method_1507(new DlcPresetManagerScreen(this));
    }

    /** Sends the presets now enabled in the preset screen to the server, and shows its new state. */
    public void refreshAfterPresetChange() {
        // The ids are copied here, on the client thread, before the async call starts.
        List<String> enabled = new ArrayList<>(DlcPresetRuntimeState.getEnabledPresetIds());
        // busy turns the toggles off until the reply is handled.
        busy = true;
        CompletableFuture.supplyAsync(() -> {
            try {
                return DlcServerConnection.setPresets(entry, TIMEOUT_MS, enabled);
            } catch (Exception ex) {
                // Any exception becomes null, which shows the request-failed text and keeps info
                // as it was.
                return null;
            }
        }).thenAccept(fresh -> class_310.method_1551().execute(() -> {
            busy = false;
            if (fresh == null) {
                statusText = class_2561.method_43471("dlc_manager.server.request_failed").getString();
            } else {
                info = fresh;
                // Server statuses are synced again only while the preset screen is using them.
                if (clientPresets != null) {
                    DlcPresetRuntimeState.syncStatusFromExternal(fresh.getPresetStatuses());
                }
            }
            // Rebuilt only while this screen is current, so a screen shown meanwhile is not
            // touched.
            if (class_310.method_1551().field_1755 == this) {
                method_25410(class_310.method_1551(), this.field_22789, this.field_22790);
            }
        }));
    }

    public DlcPresetStatus getPresetStatus(String id) {
        return info.getPresetStatus(id);
    }

    /**
     * Pairs the call's reply with the info fetched right after it, so the list shows the state
     * after the change.
     */
    private record Reply(JsonObject reply, DlcServerInfo info) {
    }

    /**
     * Lets link calls throw checked exceptions inside the async supplier.
     */
    @FunctionalInterface
    private interface Call {
        JsonObject run() throws Exception;
    }

    /** Runs a link call off the client thread, then the handler and a fresh list on it. */
    private void request(Call call, java.util.function.Consumer<JsonObject> handler) {
        // A request made while another is running is dropped, not queued.
        if (busy) {
            return;
        }
        busy = true;
        statusText = "";
        CompletableFuture.supplyAsync(() -> {
            try {
                JsonObject reply = call.run();
                // Info is fetched only after the call returns, and a failure in either one gives
                // null.
                return new Reply(reply, DlcServerConnection.fetchServerInfo(entry, TIMEOUT_MS));
            } catch (Exception ex) {
                return null;
            }
        }).thenAccept(result -> class_310.method_1551().execute(() -> {
            busy = false;
            // On failure the handler does not run and info stays as it was.
            if (result == null) {
                statusText = class_2561.method_43471("dlc_manager.server.request_failed").getString();
                return;
            }
            // The handler runs before info is replaced. method_25426 does not touch statusText, so
            // any text the handler sets is kept through the rebuild.
            handler.accept(result.reply());
            info = result.info();
            if (class_310.method_1551().field_1755 == this) {
                method_25410(class_310.method_1551(), this.field_22789, this.field_22790);
            }
        }));
    }
}
