/*
 * Form for adding or editing a server entry with name, host, port and password fields. It is
 * prefilled from the edited entry, or, for a new entry, with the configured default port. Save is
 * enabled only while the host is non-blank, and this is rechecked every frame in method_25394. Key
 * and character input are offered to each field in turn before the screen's own handling.
 * handleSave writes the trimmed values into the edited entry itself or into a new one, sets
 * useTcp, passes the entry to onSave and returns to parent.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcServerEditScreen extends class_437 {
    private final class_437 parent;
    /**
     * Null means a new entry is being created. Otherwise handleSave modifies this same object.
     */
    private final DlcServerEntry editing;
    private final Consumer<DlcServerEntry> onSave;

    private class_342 nameField;
    private class_342 hostField;
    private class_342 portField;
    private class_342 passwordField;
    private class_4185 saveButton;
    private class_4185 cancelButton;

    public DlcServerEditScreen(class_437 parent, DlcServerEntry editing, Consumer<DlcServerEntry> onSave) {
        super(class_2561.method_43471("dlc_manager.server.edit_title"));
        this.parent = parent;
        this.editing = editing;
        this.onSave = onSave;
    }

    @Override
    protected void method_25426() {
        // Width is capped at 260 but shrinks to leave 20 pixels on each side of a narrow window.
        // The fields sit 22 pixels apart starting 60 above centre, so the four span startY to
        // startY + 84.
        int fieldWidth = Math.min(260, this.field_22789 - 40);
        int fieldHeight = 18;
        int centerX = this.field_22789 / 2;
        int startY = this.field_22790 / 2 - 60;
        int gap = 22;

        nameField = new class_342(this.field_22793, centerX - fieldWidth / 2, startY, fieldWidth, fieldHeight, class_2561.method_43473());
        hostField = new class_342(this.field_22793, centerX - fieldWidth / 2, startY + gap, fieldWidth, fieldHeight, class_2561.method_43473());
        portField = new class_342(this.field_22793, centerX - fieldWidth / 2, startY + gap * 2, fieldWidth, fieldHeight, class_2561.method_43473());
        passwordField = new class_342(this.field_22793, centerX - fieldWidth / 2, startY + gap * 3, fieldWidth, fieldHeight, class_2561.method_43473());
        // Only host and password get the 256-character limit. Name and port keep the field's
        // default.
        hostField.method_1880(256);
        passwordField.method_1880(256);

        if (editing != null) {
            if (editing.name != null) {
                nameField.method_1852(editing.name);
            }
            if (editing.host != null) {
                hostField.method_1852(editing.host);
            }
            // A port of zero or less leaves the field empty, and saving then falls back to the
            // configured port.
            if (editing.port > 0) {
                portField.method_1852(String.valueOf(editing.port));
            }
            if (editing.password != null) {
                passwordField.method_1852(editing.password);
            }
        } else {
            portField.method_1852(String.valueOf(DlcPathConfig.getServerPort()));
        }

        method_37063(nameField);
        method_37063(hostField);
        method_37063(portField);
        method_37063(passwordField);

        int buttonWidth = 90;
        int buttonHeight = 20;
        // The buttons are 90 wide with a 12-pixel gap around centre: save ends 6 pixels left of
        // centre and cancel starts 6 pixels right.
        int buttonY = this.field_22790 / 2 + 40;
        saveButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.save"), btn -> handleSave())
                .method_46434(centerX - buttonWidth - 6, buttonY, buttonWidth, buttonHeight)
                .method_46431();
        cancelButton = class_4185.method_46430(class_2561.method_43471("gui.cancel"), btn -> class_310.method_1551().method_1507(parent))
                .method_46434(centerX + 6, buttonY, buttonWidth, buttonHeight)
                .method_46431();

        method_37063(saveButton);
        method_37063(cancelButton);
        updateSaveButtonState();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.field_22789 / 2;
        guiGraphics.method_27534(this.field_22793, this.method_25440(), centerX, this.field_22790 / 2 - 90, 0xFFFFFF);
        drawFieldLabel(guiGraphics, "dlc_manager.server.name", nameField);
        drawFieldLabel(guiGraphics, "dlc_manager.server.host", hostField);
        drawFieldLabel(guiGraphics, "dlc_manager.server.port", portField);
        drawFieldLabel(guiGraphics, "dlc_manager.server.password", passwordField);
        // Rechecking every frame makes the save button follow typing in the host field without a
        // change listener.
        updateSaveButtonState();
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Each field gets the key in order, and the first one to consume it ends the chain. Only
        // unconsumed keys reach the superclass.
        if (nameField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (hostField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (portField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (passwordField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        if (nameField.method_25400(codePoint, modifiers)) return true;
        if (hostField.method_25400(codePoint, modifiers)) return true;
        if (portField.method_25400(codePoint, modifiers)) return true;
        if (passwordField.method_25400(codePoint, modifiers)) return true;
        return super.method_25400(codePoint, modifiers);
    }

    private void drawFieldLabel(class_332 guiGraphics, String key, class_342 field) {
        int labelWidth = this.field_22793.method_27525(class_2561.method_43471(key));
        // The label sits 8 pixels left of its field, but is clamped to 8 pixels from the screen
        // edge, where it can then overlap the field.
        int x = field.method_46426() - labelWidth - 8;
        if (x < 8) {
            x = 8;
        }
        // This centres the text vertically. For an 18 pixel field and the 9 pixel font, the offset
        // is (18 - 9) / 2 = 4.
        int y = field.method_46427() + (field.method_25364() - this.field_22793.field_2000) / 2;
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471(key), x, y, 0xC8C8C8, false);
    }

    private void updateSaveButtonState() {
        if (saveButton != null) {
            // Whitespace-only host text counts as empty. The other fields do not affect saving.
            saveButton.field_22763 = hostField != null && !hostField.method_1882().isBlank();
        }
    }

    private void handleSave() {
        DlcServerEntry entry = editing == null ? new DlcServerEntry() : editing;
        entry.name = nameField.method_1882().trim();
        entry.host = hostField.method_1882().trim();
        entry.password = passwordField.method_1882().trim();
        entry.useTcp = true;

        // Empty or non-numeric text such as "abc" keeps the configured default. There is no range
        // check, so "70000" or "-1" is stored as typed.
        int port = DlcPathConfig.getServerPort();
        try {
            port = Integer.parseInt(portField.method_1882().trim());
        } catch (NumberFormatException ignored) {
        }
        entry.port = port;

        // With onSave null, an edited entry still changes because it is modified in place, while a
        // new entry is dropped.
        if (onSave != null) {
            onSave.accept(entry);
        }
        class_310.method_1551().method_1507(parent);
    }
}
