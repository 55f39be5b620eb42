/*
 * Manages a server's online players over RCON. It sends "list", takes the comma-separated names
 * after the first colon, and draws them as clickable rows in a scrollable panel. Clicking a row
 * sets selected, and updateButtonStates enables Op, Deop, Kick and Ban only while that index
 * points at a listed player. Each action sends its verb plus the name, and on success it requests
 * the list again, which also clears the selection. Background RCON results are handed back to the
 * client task queue before players, statusText or the buttons are touched.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.server.DlcRconClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcServerRconPlayersScreen extends class_437 {
    /**
     * ROW_HEIGHT sets the drawing pitch, the click-to-index conversion and the number of visible
     * rows.
     */
    private static final int ROW_HEIGHT = 18;

    private final class_437 parent;
    private final DlcServerEntry entry;
    private final int port;
    private final String password;
    private final List<String> players = new ArrayList<>();
    /**
     * -1 means nothing is selected. Every list parse resets it.
     */
    private int selected = -1;
    private int scroll;
    /**
     * Drawn at y=48 above the list when not blank. It holds the connect-failure text until the
     * next successful refresh clears it.
     */
    private String statusText = "";
    private class_4185 refreshButton;
    private class_4185 opButton;
    private class_4185 deopButton;
    private class_4185 kickButton;
    private class_4185 banButton;
    private class_4185 backButton;
    private int listLeft;
    private int listTop;
    private int listRight;
    private int listBottom;
    private boolean draggingScrollbar;

    public DlcServerRconPlayersScreen(class_437 parent, DlcServerEntry entry, int port, String password) {
        super(class_2561.method_43471("dlc_manager.server.rcon_players"));
        this.parent = parent;
        this.entry = entry;
        this.port = port;
        this.password = password == null ? "" : password;
    }

    @Override
    protected void method_25426() {
        int margin = 20;
        this.listLeft = margin;
        this.listRight = this.field_22789 - margin;
        this.listTop = 60;
        // The list fills the space from y=60 to 60 pixels above the bottom, the action buttons sit
        // in one row at y=32, and Back is at the bottom right.
        this.listBottom = this.field_22790 - 60;

        int buttonY = 32;
        this.refreshButton = class_4185.method_46430(
                class_2561.method_43471("dlc_manager.server.rcon_refresh"),
                btn -> refreshPlayers()
        ).method_46434(margin, buttonY, 80, 20).method_46431();

        // The offsets place Refresh at 20..100 and Op at 106..166, then Deop, Kick and Ban in
        // steps of 64 with 60-pixel widths, leaving 4 pixels between each.
        this.opButton = class_4185.method_46430(
                class_2561.method_43471("dlc_manager.server.rcon_op"),
                btn -> opSelected()
        ).method_46434(margin + 86, buttonY, 60, 20).method_46431();

        this.deopButton = class_4185.method_46430(
                class_2561.method_43471("dlc_manager.server.rcon_deop"),
                btn -> deopSelected()
        ).method_46434(margin + 150, buttonY, 60, 20).method_46431();

        this.kickButton = class_4185.method_46430(
                class_2561.method_43471("dlc_manager.server.rcon_kick"),
                btn -> kickSelected()
        ).method_46434(margin + 214, buttonY, 60, 20).method_46431();

        this.banButton = class_4185.method_46430(
                class_2561.method_43471("dlc_manager.server.rcon_ban"),
                btn -> banSelected()
        ).method_46434(margin + 278, buttonY, 60, 20).method_46431();

        this.backButton = class_4185.method_46430(
                class_2561.method_43471("gui.back"),
                btn -> class_310.method_1551().method_1507(this.parent)
        ).method_46434(this.field_22789 - margin - 80, this.field_22790 - 30, 80, 20).method_46431();

        this.method_37063(this.refreshButton);
        this.method_37063(this.opButton);
        this.method_37063(this.deopButton);
        this.method_37063(this.kickButton);
        this.method_37063(this.banButton);
        this.method_37063(this.backButton);

        // A list request goes out every time this setup runs. updateButtonStates then reflects the
        // current selection before the reply comes back and clears it.
        refreshPlayers();
        updateButtonStates();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, this.method_25440(), this.field_22789 / 2, 12, 0xFFFFFF);
        if (!this.statusText.isBlank()) {
            guiGraphics.method_51433(this.field_22793, this.statusText, this.listLeft, 48, 0xC8C8C8, false);
        }
        drawList(guiGraphics);
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    private void drawList(class_332 guiGraphics) {
        int height = this.listBottom - this.listTop;
        // If the window leaves no room for the list, nothing is drawn, not even the panel.
        if (height <= 0) {
            return;
        }
        guiGraphics.method_25294(this.listLeft, this.listTop, this.listRight, this.listBottom, 0x22000000);
        // Rows are counted without padding, although drawing starts 2 pixels below listTop.
        int maxVisible = Math.max(1, height / ROW_HEIGHT);
        int maxScroll = Math.max(0, this.players.size() - maxVisible);
        if (this.scroll > maxScroll) {
            this.scroll = maxScroll;
        }
        int rowY = this.listTop + 2;
        for (int i = 0; i < this.players.size(); i++) {
            // Rows outside the visible range are skipped without moving rowY, so the first visible
            // row always starts at the top.
            if (i < this.scroll || i >= this.scroll + maxVisible) {
                continue;
            }
            boolean isSelected = i == this.selected;
            // The selected row gets a translucent fill and a 1-pixel white outline, made of four
            // thin rectangles.
            if (isSelected) {
                int fill = 0x33222222;
                guiGraphics.method_25294(this.listLeft + 2, rowY - 1, this.listRight - 2, rowY + ROW_HEIGHT - 1, fill);
                guiGraphics.method_25294(this.listLeft + 2, rowY - 1, this.listRight - 2, rowY, 0xFFFFFFFF);
                guiGraphics.method_25294(this.listLeft + 2, rowY + ROW_HEIGHT - 2, this.listRight - 2, rowY + ROW_HEIGHT - 1, 0xFFFFFFFF);
                guiGraphics.method_25294(this.listLeft + 2, rowY - 1, this.listLeft + 3, rowY + ROW_HEIGHT - 1, 0xFFFFFFFF);
                guiGraphics.method_25294(this.listRight - 3, rowY - 1, this.listRight - 2, rowY + ROW_HEIGHT - 1, 0xFFFFFFFF);
            }
            guiGraphics.method_51433(this.field_22793, this.players.get(i), this.listLeft + 6, rowY + 4, 0xE6E6E6, false);
            rowY += ROW_HEIGHT;
        }
        drawScrollbar(guiGraphics, maxVisible, maxScroll);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The scrollbar, when drawn, is tested first, so a press on it never changes the selection.
        if (isOnScrollbar(mouseX, mouseY) && this.players.size() > Math.max(1, (this.listBottom - this.listTop) / ROW_HEIGHT)) {
            this.draggingScrollbar = true;
            // The overflow test above uses the same count as drawScrollbar, so presses only start
            // a drag when a thumb is actually shown.
            updateScrollFromMouse(mouseY);
            return true;
        }
        if (mouseX >= this.listLeft && mouseX <= this.listRight && mouseY >= this.listTop && mouseY <= this.listBottom) {
            // The row index is the pixel offset divided by 18, plus scroll. For example, 40 pixels
            // below listTop with scroll 3 gives 2+3=5. A click below the last row does not match
            // an index, falls through to super, and keeps the current selection.
            int index = (int) ((mouseY - this.listTop) / ROW_HEIGHT) + this.scroll;
            if (index >= 0 && index < this.players.size()) {
                this.selected = index;
                updateButtonStates();
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return handleMouseScrolled(mouseX, mouseY, delta);
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        return handleMouseScrolled(mouseX, mouseY, vertical);
    }

    /**
     * Returns false outside the list or when everything fits. A positive amount moves up one row,
     * and any other amount moves down one row.
     */
    private boolean handleMouseScrolled(double mouseX, double mouseY, double vertical) {
        if (mouseX < this.listLeft || mouseX > this.listRight || mouseY < this.listTop || mouseY > this.listBottom) {
            return false;
        }
        int height = this.listBottom - this.listTop;
        int maxVisible = Math.max(1, height / ROW_HEIGHT);
        int maxScroll = Math.max(0, this.players.size() - maxVisible);
        if (maxScroll <= 0) {
            return false;
        }
        this.scroll = Math.max(0, Math.min(maxScroll, this.scroll + (vertical > 0 ? -1 : 1)));
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.draggingScrollbar) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Any button release ends a drag.
        this.draggingScrollbar = false;
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * For example, with a list 120 high there are 6 visible rows, and 10 players give maxScroll 4.
     * The track is 118, so barHeight is 118*6/10=70 and maxTrack is 48, and scroll 2 puts the
     * thumb 24 pixels down.
     */
    private void drawScrollbar(class_332 guiGraphics, int maxVisible, int maxScroll) {
        int totalLines = this.players.size();
        if (totalLines <= maxVisible) {
            return;
        }
        int barWidth = 6;
        int barX = this.listRight - barWidth - 2;
        int trackTop = this.listTop + 1;
        int trackBottom = this.listBottom - 1;
        int trackHeight = trackBottom - trackTop;
        int barHeight = Math.max(20, (trackHeight * maxVisible) / Math.max(1, totalLines));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = trackTop + (maxTrack * this.scroll) / Math.max(1, maxScroll);
        guiGraphics.method_25294(barX, trackTop, barX + barWidth, trackBottom, 0xFF3B3B3B);
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B);
    }

    private boolean isOnScrollbar(double mouseX, double mouseY) {
        int barWidth = 8;
        int barX = this.listRight - barWidth - 2;
        return mouseX >= barX && mouseX <= barX + barWidth && mouseY >= this.listTop && mouseY <= this.listBottom;
    }

    /**
     * Does the reverse of drawScrollbar. Using the numbers above, a cursor 59 pixels below
     * trackTop gives a target of 59-35=24, so scroll becomes 24*4/48=2.
     */
    private void updateScrollFromMouse(double mouseY) {
        int height = this.listBottom - this.listTop;
        int maxVisible = Math.max(1, height / ROW_HEIGHT);
        int maxScroll = Math.max(0, this.players.size() - maxVisible);
        if (maxScroll <= 0) {
            this.scroll = 0;
            return;
        }
        int trackTop = this.listTop + 1;
        int trackBottom = this.listBottom - 1;
        int trackHeight = trackBottom - trackTop;
        int barHeight = Math.max(20, (trackHeight * maxVisible) / Math.max(1, this.players.size()));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int target = (int) (mouseY - trackTop - barHeight / 2.0);
        target = Math.max(0, Math.min(maxTrack, target));
        this.scroll = Math.max(0, Math.min(maxScroll, (target * maxScroll) / Math.max(1, maxTrack)));
    }

    private void refreshPlayers() {
        String host = this.entry == null ? "" : this.entry.host;
        // "list" uses a shorter 8000 timeout than the 15000 used for actions.
        CompletableFuture.supplyAsync(() -> DlcRconClient.execute(host, this.port, this.password, "list", 8000))
                .whenComplete((response, throwable) -> class_310.method_1551().execute(() -> {
                    // On failure, including an exception (which arrives as a null response), the
                    // status and a notification report it and the old player list stays as it was.
                    if (response == null) {
                        this.statusText = class_2561.method_43471("dlc_manager.server.rcon_connect_failed").getString();
                        DlcScreenCompat.addOrUpdatePeriodicNotification(class_310.method_1551().method_1566(),
                                class_2561.method_43471("dlc_manager.server.rcon_connect_failed"), class_2561.method_43473());
                    } else {
                        this.statusText = "";
                        updatePlayersFromList(response);
                    }
                    // Runs after both outcomes, because a successful parse has reset selected.
                    updateButtonStates();
                }));
    }

    private void updatePlayersFromList(String response) {
        // Players and the selection are cleared first, so a reply that cannot be parsed leaves an
        // empty list, not a stale one.
        this.players.clear();
        this.selected = -1;
        if (response == null) {
            return;
        }
        // Only the text after the first colon is used. For example, "header: Alex, ,Steve" gives
        // Alex and Steve, because empty pieces are dropped. A reply with no colon, or with nothing
        // after it, gives no players.
        int colon = response.indexOf(':');
        if (colon < 0 || colon + 1 >= response.length()) {
            return;
        }
        String list = response.substring(colon + 1).trim();
        if (list.isEmpty()) {
            return;
        }
        String[] parts = list.split(",");
        for (String part : parts) {
            String name = part.trim();
            if (!name.isEmpty()) {
                this.players.add(name);
            }
        }
    }

    /**
     * Returns early with no selection. Otherwise the name is appended to the verb exactly as
     * parsed.
     */
    private void kickSelected() {
        String player = getSelectedPlayer();
        if (player == null) {
            return;
        }
        runCommand("kick " + player, true);
    }

    private void banSelected() {
        String player = getSelectedPlayer();
        if (player == null) {
            return;
        }
        runCommand("ban " + player, true);
    }

    private void opSelected() {
        String player = getSelectedPlayer();
        if (player == null) {
            return;
        }
        runCommand("op " + player, true);
    }

    private void deopSelected() {
        String player = getSelectedPlayer();
        if (player == null) {
            return;
        }
        runCommand("deop " + player, true);
    }

    /**
     * A failed call only raises a notification, and a successful reply's text is discarded. With
     * refreshAfter, which every caller passes as true, success triggers a new "list", so the
     * selection ends up cleared.
     */
    private void runCommand(String command, boolean refreshAfter) {
        String host = this.entry == null ? "" : this.entry.host;
        CompletableFuture.supplyAsync(() -> DlcRconClient.execute(host, this.port, this.password, command, 15000))
                .whenComplete((response, throwable) -> class_310.method_1551().execute(() -> {
                    if (response == null) {
                        DlcScreenCompat.addOrUpdatePeriodicNotification(class_310.method_1551().method_1566(),
                                class_2561.method_43471("dlc_manager.server.rcon_exec_failed"), class_2561.method_43473());
                        return;
                    }
                    if (refreshAfter) {
                        refreshPlayers();
                    }
                }));
    }

    private String getSelectedPlayer() {
        // Returns null both for -1 and for an index left beyond the end of the list.
        if (this.selected < 0 || this.selected >= this.players.size()) {
            return null;
        }
        return this.players.get(this.selected);
    }

    private void updateButtonStates() {
        // Only the four action buttons are set, each to hasPlayer through field_22763. Refresh and
        // Back are left alone, and the null checks cover calls made before the buttons are built.
        boolean hasPlayer = getSelectedPlayer() != null;
        if (this.kickButton != null) {
            this.kickButton.field_22763 = hasPlayer;
        }
        if (this.banButton != null) {
            this.banButton.field_22763 = hasPlayer;
        }
        if (this.opButton != null) {
            this.opButton.field_22763 = hasPlayer;
        }
        if (this.deopButton != null) {
            this.deopButton.field_22763 = hasPlayer;
        }
    }
}
