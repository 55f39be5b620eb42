/*
 * Asks for the port and password of one server entry, fetches its info and, on success, stores the
 * updated entry and opens a server screen. method_25426 builds the two fields and two buttons from
 * the entry and can start connecting at once when autoConnect is set and a password is stored.
 * startConnect writes the field values into the entry itself before fetching, so the passed-in
 * object changes even when the fetch fails. On success, saveEntry merges the entry into
 * DlcServerList, the info goes into DlcServerCache, and DlcServerManagerScreen or
 * DlcServerMaLiLibScreen opens with parent, not this screen, as its parent.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerCache;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.client.server.DlcServerList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcServerPasswordScreen extends class_437 {
    private final class_437 parent;
    private final DlcServerEntry entry;
    /**
     * When true, init connects straight away if the entry already carries a non-blank password.
     */
    private final boolean autoConnect;
    /**
     * When true, a successful fetch opens DlcServerManagerScreen on the SERVERS tab instead of
     * DlcServerMaLiLibScreen.
     */
    private final boolean openServerManagerOnSuccess;
    private class_342 portField;
    private class_342 passwordField;
    private class_4185 connectButton;
    private class_4185 backButton;
    /**
     * True while a fetch runs. It blocks a second startConnect and disables both buttons.
     */
    private boolean connecting;

    public DlcServerPasswordScreen(class_437 parent, DlcServerEntry entry, boolean autoConnect) {
        // This three-argument form leads to DlcServerMaLiLibScreen on success.
        this(parent, entry, autoConnect, false);
    }

    public DlcServerPasswordScreen(class_437 parent, DlcServerEntry entry, boolean autoConnect, boolean openServerManagerOnSuccess) {
        super(class_2561.method_43471("dlc_manager.server.password_title"));
        this.parent = parent;
        this.entry = entry;
        this.autoConnect = autoConnect;
        this.openServerManagerOnSuccess = openServerManagerOnSuccess;
    }

    protected void method_25426() {
        // Fields are at most 260 wide and keep a 20-pixel margin on each side on narrow windows.
        int fieldWidth = Math.min(260, this.field_22789 - 40);
        int fieldHeight = 18;
        int centerX = this.field_22789 / 2;
        int startY = this.field_22790 / 2 - 32;
        this.portField = new class_342(this.field_22793, centerX - fieldWidth / 2, startY, fieldWidth, fieldHeight, class_2561.method_43473());
        this.portField.method_1852(Integer.toString(this.entry.port));
        // The predicate accepts only all-digit strings, which includes the empty string; parsePort
        // falls back to entry.port for empty text.
        this.portField.method_1890(value -> value.chars().allMatch(Character::isDigit));
        this.method_37063(this.portField);
        this.passwordField = new class_342(this.field_22793, centerX - fieldWidth / 2, startY + 24, fieldWidth, fieldHeight, class_2561.method_43473());
        this.passwordField.method_1880(256);
        if (this.entry.password != null) {
            this.passwordField.method_1852(this.entry.password);
        }
        this.method_37063(this.passwordField);
        int buttonWidth = 90;
        int buttonHeight = 20;
        int buttonY = startY + 56;
        this.connectButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.connect"), btn -> this.startConnect()).method_46434(centerX - buttonWidth - 6, buttonY, buttonWidth, buttonHeight).method_46431();
        this.backButton = class_4185.method_46430(class_2561.method_43471("gui.back"), btn -> class_310.method_1551().method_1507(this.parent)).method_46434(centerX + 6, buttonY, buttonWidth, buttonHeight).method_46431();
        this.method_37063(this.connectButton);
        this.method_37063(this.backButton);
        this.updateButtonState();
        // Auto-connect needs a stored non-blank password; otherwise the user has to press connect.
        if (this.autoConnect && this.entry.password != null && !this.entry.password.isBlank()) {
            this.startConnect();
        }
    }

    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.field_22789 / 2;
        guiGraphics.method_27534(this.field_22793, this.method_25440(), centerX, this.field_22790 / 2 - 60, 0xFFFFFF);
        String address = this.entry.host == null ? "" : this.entry.host;
        guiGraphics.method_27534(this.field_22793, class_2561.method_43469("dlc_manager.server.address", address), centerX, this.field_22790 / 2 - 48, 0xC8C8C8);
        this.drawFieldLabel(guiGraphics, "dlc_manager.server.port", this.portField);
        this.drawFieldLabel(guiGraphics, "dlc_manager.server.password", this.passwordField);
        // Refreshing on every frame keeps both buttons in step with connecting.
        this.updateButtonState();
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    private void drawFieldLabel(class_332 guiGraphics, String key, class_342 field) {
        int labelWidth = this.field_22793.method_27525(class_2561.method_43471(key));
        // The label is right-aligned 8 pixels left of its field and clamped to x = 8 on narrow
        // windows.
        int x = field.method_46426() - labelWidth - 8;
        if (x < 8) {
            x = 8;
        }
        // The label is centred vertically: an 18-high field with field_2000 of 9 puts the text (18
        // - 9) / 2 = 4 pixels below the field top.
        int y = field.method_46427() + (field.method_25364() - this.field_22793.field_2000) / 2;
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471(key), x, y, 0xC8C8C8, false);
    }

    private void updateButtonState() {
        if (this.connectButton != null) {
            // Both buttons lock during a fetch, so the user cannot go back until it ends.
            this.connectButton.field_22763 = !this.connecting;
        }
        if (this.backButton != null) {
            this.backButton.field_22763 = !this.connecting;
        }
    }

    private void startConnect() {
        if (this.connecting) {
            return;
        }
        int port = this.parsePort();
        // Any value that is not positive stops here. That covers the -1 from a rejected port and a
        // fallback entry.port that is not positive.
        if (port <= 0) {
            return;
        }
        this.connecting = true;
        // The entry is changed before the fetch so fetchInfo sees the new port and trimmed
        // password. The new values stay in the object even if the fetch fails.
        this.entry.port = port;
        this.entry.password = this.passwordField.method_1882().trim();
        this.updateButtonState();
        CompletableFuture.supplyAsync(() -> this.fetchInfo(this.entry)).whenComplete((info, throwable) -> class_310.method_1551().execute(() -> {
            this.connecting = false;
            this.updateButtonState();
            if (info == null) {
                DlcScreenCompat.addOrUpdatePeriodicNotification(class_310.method_1551().method_1566(), class_2561.method_43471("dlc_manager.server.connect_failed"), class_2561.method_43473());
                return;
            }
            // Saving happens only after a successful fetch.
            this.saveEntry(this.entry);
            DlcServerCache.put(this.entry.getKey(), info);
            if (this.openServerManagerOnSuccess) {
                class_310.method_1551().method_1507(new DlcServerManagerScreen(this.parent, this.entry, info, DlcServerManagerScreen.Tab.SERVERS, true));
            } else {
                class_310.method_1551().method_1507(new DlcServerMaLiLibScreen(this.parent, this.entry, info));
            }
        }));
    }

    /**
     * Any exception becomes null, which startConnect reports as connect_failed.
     */
    private DlcServerInfo fetchInfo(DlcServerEntry entry) {
        try {
            return DlcServerConnection.fetchServerInfo(entry, 5000);
        } catch (Exception e) {
            return null;
        }
    }

    private void saveEntry(DlcServerEntry entry) {
        // Reloads first so the merge runs against the latest stored list and keeps entries saved
        // elsewhere.
        DlcServerList.load();
        List<DlcServerEntry> list = new ArrayList<>(DlcServerList.getEntries());
        boolean found = false;
        for (int i = 0; i < list.size(); ++i) {
            DlcServerEntry existing = list.get(i);
            // Matches by key and updates only the first match: password and port always, name only
            // when the new one is non-blank. Without a match, the entry itself is appended.
            if (existing == null || !entry.getKey().equals(existing.getKey())) continue;
            existing.password = entry.password;
            existing.port = entry.port;
            if (entry.name != null && !entry.name.isBlank()) {
                existing.name = entry.name;
            }
            found = true;
            break;
        }
        if (!found) {
            list.add(entry);
        }
        DlcServerList.setEntries(list);
        // This also makes the entry the one DlcServerListScreen preselects on its next init.
        DlcServerList.setLastSelectedKey(entry.getKey());
        DlcServerList.save();
    }

    private int parsePort() {
        // Falls back to entry.port when the field has not been built yet or is left empty.
        if (this.portField == null) {
            return this.entry.port;
        }
        String value = this.portField.method_1882().trim();
        if (value.isEmpty()) {
            return this.entry.port;
        }
        try {
            // Digit-only text can still exceed the int range; 99999999999 lands in the
            // NumberFormatException branch. 70000 parses but fails the 1 to 65535 check.
            int port = Integer.parseInt(value);
            if (port < 1 || port > 65535) {
                DlcScreenCompat.addOrUpdatePeriodicNotification(class_310.method_1551().method_1566(), class_2561.method_43471("dlc_manager.server.port_invalid"), class_2561.method_43473());
                return -1;
            }
            return port;
        } catch (NumberFormatException ex) {
            DlcScreenCompat.addOrUpdatePeriodicNotification(class_310.method_1551().method_1566(), class_2561.method_43471("dlc_manager.server.port_invalid"), class_2561.method_43473());
            return -1;
        }
    }
}
