/*
 * Runs an RCON console: a typed command goes to DlcRconClient.execute on a background task, and
 * the reply comes back to the client task queue and is added to the lines buffer, which is drawn
 * as a scrolling text panel. The list bounds are set in method_25426, and every other method works
 * from them: drawing, word-wrapping, wheel scrolling and scrollbar dragging all work out
 * maxVisible and maxScroll the same way. appendLine is the one place rows are added, and it always
 * moves the view to the newest output. Pressing on the scrollbar sets draggingScrollbar, drags
 * then move the view, and any mouse release clears it.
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
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcServerRconConsoleScreen extends class_437 {
    private final class_437 parent;
    private final DlcServerEntry entry;
    private final int port;
    private final String password;
    /**
     * Holds rows after wrapping, so each entry is exactly one drawn line, and a long reply can
     * take several entries.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Index of the first visible row in lines; drawConsole and the scroll handlers keep it within
     * 0..maxScroll.
     */
    private int scroll;
    private class_342 commandField;
    private class_4185 sendButton;
    private class_4185 backButton;
    private int listLeft;
    private int listTop;
    private int listRight;
    private int listBottom;
    private boolean draggingScrollbar;

    public DlcServerRconConsoleScreen(class_437 parent, DlcServerEntry entry, int port, String password) {
        super(class_2561.method_43471("dlc_manager.server.rcon_console"));
        this.parent = parent;
        this.entry = entry;
        this.port = port;
        // A null password becomes an empty string, so the background call never gets null.
        this.password = password == null ? "" : password;
    }

    @Override
    protected void method_25426() {
        int margin = 20;
        this.listLeft = margin;
        this.listRight = this.field_22789 - margin;
        this.listTop = 50;
        int buttonY = this.field_22790 - 30;
        // The console panel runs from y=50 down to 10 pixels above the row holding the field and
        // buttons.
        this.listBottom = buttonY - 10;

        int backWidth = 80;
        int sendWidth = 60;
        int gap = 6;
        int backX = margin;
        int sendX = this.field_22789 - margin - sendWidth;
        int fieldX = backX + backWidth + gap;
        int fieldWidth = sendX - gap - fieldX;
        // If the gap between Back and Send is under 80 pixels, the field is widened and centred.
        // For example, with field_22789=200, sendX is 120 and fieldX is 106, which leaves 8. The
        // field then becomes max(80, 94)=94 wide at fieldX 53, and Back is placed gap pixels to
        // its left.
        if (fieldWidth < 80) {
            fieldWidth = Math.max(80, this.field_22789 - margin * 2 - sendWidth - gap);
            fieldX = this.field_22789 / 2 - fieldWidth / 2;
            backX = fieldX - backWidth - gap;
        }
        this.commandField = new class_342(this.field_22793, fieldX, buttonY, fieldWidth, 20, class_2561.method_43471("dlc_manager.server.rcon_command"));
        this.commandField.method_1880(256);

        this.sendButton = class_4185.method_46430(
                class_2561.method_43471("dlc_manager.server.rcon_send"),
                btn -> sendCommand()
        ).method_46434(sendX, buttonY, sendWidth, 20).method_46431();

        this.backButton = class_4185.method_46430(
                class_2561.method_43471("gui.back"),
                btn -> class_310.method_1551().method_1507(this.parent)
        ).method_46434(backX, buttonY, backWidth, 20).method_46431();

        this.method_37063(this.commandField);
        this.method_37063(this.sendButton);
        this.method_37063(this.backButton);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order is background, title, console text, then widgets, so the widgets sit on
        // top of the panel.
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, this.method_25440(), this.field_22789 / 2, 16, 0xFFFFFF);
        drawConsole(guiGraphics);
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    private void drawConsole(class_332 guiGraphics) {
        guiGraphics.method_25294(this.listLeft, this.listTop, this.listRight, this.listBottom, 0x22000000);
        // Row height is the font's field_2000 plus 1 pixel, and 4 pixels of padding come off the
        // panel height. With field_2000=9 and a panel 150 high, that gives (150-4)/10 = 14 rows,
        // and never fewer than 1.
        int lineHeight = this.field_22793.field_2000 + 1;
        int maxVisible = Math.max(1, (this.listBottom - this.listTop - 4) / lineHeight);
        int maxScroll = Math.max(0, this.lines.size() - maxVisible);
        // The clamp is needed because the panel can shrink after a re-layout, which would leave
        // scroll pointing past the last full page.
        if (this.scroll > maxScroll) {
            this.scroll = maxScroll;
        }
        int startY = this.listTop + 2;
        for (int i = 0; i < maxVisible && this.scroll + i < this.lines.size(); i++) {
            String line = this.lines.get(this.scroll + i);
            guiGraphics.method_51433(this.field_22793, line, this.listLeft + 4, startY + i * lineHeight, 0xC8C8C8, false);
        }
        drawScrollbar(guiGraphics, maxVisible, maxScroll);
    }

    /**
     * Both scroll signatures pass only the vertical amount to handleMouseScrolled.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return handleMouseScrolled(mouseX, mouseY, delta);
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        return handleMouseScrolled(mouseX, mouseY, vertical);
    }

    /**
     * Returns false outside the panel or when everything fits, so the event is not consumed. A
     * positive amount moves up one row, and any other amount, including 0, moves down one row.
     */
    private boolean handleMouseScrolled(double mouseX, double mouseY, double vertical) {
        if (mouseX < this.listLeft || mouseX > this.listRight || mouseY < this.listTop || mouseY > this.listBottom) {
            return false;
        }
        int lineHeight = this.field_22793.field_2000 + 1;
        int maxVisible = Math.max(1, (this.listBottom - this.listTop - 4) / lineHeight);
        int maxScroll = Math.max(0, this.lines.size() - maxVisible);
        if (maxScroll <= 0) {
            return false;
        }
        this.scroll = Math.max(0, Math.min(maxScroll, this.scroll + (vertical > 0 ? -1 : 1)));
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The hit test does not check whether a bar is drawn. With no overflow, a press here still
        // starts a drag, and updateScrollFromMouse simply holds scroll at 0.
        if (isOnScrollbar(mouseX, mouseY)) {
            this.draggingScrollbar = true;
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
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
     * The thumb height is the visible share of the track, at least 20 pixels, and its offset maps
     * scroll straight onto 0..maxTrack. For example, a track 148 high with 14 visible of 28 rows
     * gives barHeight 74 and maxTrack 74, and scroll 7 of 14 places the thumb 37 pixels down.
     */
    private void drawScrollbar(class_332 guiGraphics, int maxVisible, int maxScroll) {
        int totalLines = this.lines.size();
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

    /**
     * The hit area is 8 pixels wide, from listRight-10 to listRight-2, so it covers the drawn
     * 6-pixel bar plus 2 extra pixels on its left, and it spans the full panel height.
     */
    private boolean isOnScrollbar(double mouseX, double mouseY) {
        int barWidth = 8;
        int barX = this.listRight - barWidth - 2;
        return mouseX >= barX && mouseX <= barX + barWidth && mouseY >= this.listTop && mouseY <= this.listBottom;
    }

    /**
     * Does the reverse of drawScrollbar: it centres the thumb on the cursor, clamps it to the
     * track, then scales it to a row index. Using the numbers above, a cursor 74 pixels below
     * trackTop gives a target of 74-37=37, so scroll becomes 37*14/74=7.
     */
    private void updateScrollFromMouse(double mouseY) {
        int lineHeight = this.field_22793.field_2000 + 1;
        int maxVisible = Math.max(1, (this.listBottom - this.listTop - 4) / lineHeight);
        int maxScroll = Math.max(0, this.lines.size() - maxVisible);
        if (maxScroll <= 0) {
            this.scroll = 0;
            return;
        }
        int trackTop = this.listTop + 1;
        int trackBottom = this.listBottom - 1;
        int trackHeight = trackBottom - trackTop;
        int barHeight = Math.max(20, (trackHeight * maxVisible) / Math.max(1, this.lines.size()));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int target = (int) (mouseY - trackTop - barHeight / 2.0);
        target = Math.max(0, Math.min(maxTrack, target));
        this.scroll = Math.max(0, Math.min(maxScroll, (target * maxScroll) / Math.max(1, maxTrack)));
    }

    private void sendCommand() {
        if (this.commandField == null) {
            return;
        }
        // Input is trimmed, and blank input sends nothing.
        String command = this.commandField.method_1882().trim();
        if (command.isEmpty()) {
            return;
        }
        // The field is cleared and the command echoed before the request starts, so the "> " line
        // always comes before its reply.
        this.commandField.method_1852("");
        appendLine("> " + command);
        String host = this.entry == null ? "" : this.entry.host;
        // The RCON call runs on the common pool with a 15000 timeout. whenComplete then queues the
        // result on the client's task queue, so lines and scroll are only changed there.
        CompletableFuture.supplyAsync(() -> DlcRconClient.execute(host, this.port, this.password, command, 15000))
                .whenComplete((response, throwable) -> class_310.method_1551().execute(() -> {
                    // If the call threw, whenComplete passes a null response, so failures and
                    // exceptions both end up here as a notification, with nothing added to the
                    // console.
                    if (response == null) {
                        DlcScreenCompat.addOrUpdatePeriodicNotification(class_310.method_1551().method_1566(),
                                class_2561.method_43471("dlc_manager.server.rcon_exec_failed"), class_2561.method_43473());
                        return;
                    }
                    appendResponse(response);
                }));
    }

    /**
     * A blank reply still adds one row, the localised rcon_response text with an empty argument,
     * so every command shows an answer. Other replies are split on LF or CRLF.
     */
    private void appendResponse(String response) {
        if (response == null || response.isBlank()) {
            appendLine(class_2561.method_43469("dlc_manager.server.rcon_response", "").getString());
            return;
        }
        String[] parts = response.split("\\r?\\n");
        for (String part : parts) {
            appendLine(part);
        }
    }

    /**
     * Each added line moves scroll to maxScroll, so new output shows even if the user had scrolled
     * up.
     */
    private void appendLine(String line) {
        if (line == null) {
            return;
        }
        appendWrapped(line);
        int lineHeight = this.field_22793.field_2000 + 1;
        int maxVisible = Math.max(1, (this.listBottom - this.listTop - 4) / lineHeight);
        int maxScroll = Math.max(0, this.lines.size() - maxVisible);
        this.scroll = maxScroll;
    }

    /**
     * Wrap width is the panel width minus 12 pixels, never below 40. The loop greedily shrinks the
     * prefix one character at a time until it fits, and trims the remainder so that continuation
     * rows do not start with spaces.
     */
    private void appendWrapped(String line) {
        int maxWidth = Math.max(40, this.listRight - this.listLeft - 12);
        if (this.field_22793.method_1727(line) <= maxWidth) {
            this.lines.add(line);
            return;
        }
        String remaining = line;
        while (!remaining.isEmpty()) {
            int cut = remaining.length();
            while (cut > 0 && this.field_22793.method_1727(remaining.substring(0, cut)) > maxWidth) {
                cut--;
            }
            // If not even one character fits, the loop stops and the rest is added below as a
            // single row.
            if (cut <= 0) {
                break;
            }
            this.lines.add(remaining.substring(0, cut));
            remaining = remaining.substring(cut).trim();
        }
        if (remaining.length() > 0) {
            this.lines.add(remaining);
        }
    }
}
