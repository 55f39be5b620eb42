/*
 * Shows the presets as a scrollable list of hand-drawn checkbox buttons with labels, and lets the
 * user switch presets on and off through DlcPresetRuntimeState. method_25426 reloads the presets,
 * adds the back button and one PresetToggleButton per preset, keyed by id in entryButtons. Each
 * render pass recomputes the list area from the description height and clamps scrollIndex. It then
 * hides buttons outside the visible window and moves the rest onto their rows. A click goes
 * through togglePreset, which may first open DlcAlarmConfirmScreen; applyPresetEnabledState then
 * tells a known parent screen to refresh. When the parent is a DlcServerMaLiLibScreen, checkbox
 * status and Escape are handed to it.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.preset.DlcPresetEntry;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.preset.DlcPresetStatus;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class DlcPresetManagerScreen extends class_437 {
    /**
     * Vertical pitch of one row; both render and handleMouseScrolled divide the list height by it
     * to get how many rows fit.
     */
    private static final int ROW_HEIGHT = 22;
    private static final int CHECKBOX_SIZE = 14;
    private static final int CHECKBOX_X = 24;
    private static final int LABEL_GAP = 8;

    private final class_437 parent;

    private List<DlcPresetEntry> presets = List.of();
    /**
     * Lets render find each entry's button by preset id; with duplicate ids only the last button
     * put stays reachable here, though every button was added to the screen.
     */
    private final Map<String, PresetToggleButton> entryButtons = new HashMap<>();
    private class_4185 backButton;
    /**
     * Index of the first visible preset; render clamps it to maxScroll and each wheel event moves
     * it by exactly one row.
     */
    private int scrollIndex;
    /**
     * Its line count moves the list's top edge, so getListTop and render both depend on it.
     */
    private List<String> descLines = List.of();

    public DlcPresetManagerScreen(class_437 parent) {
        super(class_2561.method_43471("dlc_manager.preset.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Presets must be loaded before buildEntryButtons runs, because it iterates the freshly
        // loaded list.
        reloadPresets();
        int w = 140;
        int h = 20;
        int x = field_22789 / 2 - w / 2;
        int y = field_22790 - 40;

        backButton = class_4185.method_46430(
                class_2561.method_43471("dlc_manager.back"),
                button -> handleBack()
        ).method_46434(x, y, w, h).method_46431();
        method_37063(backButton);

        // Buttons are created at y 0; render moves each one to its row every frame.
        buildEntryButtons();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);

        int centerX = field_22789 / 2;
        int y = 20;

        guiGraphics.method_27534(field_22793, method_25440(), centerX, y, 0xFFFFFF);
        y += 18;

        for (String line : descLines) {
            guiGraphics.method_25300(field_22793, line, centerX, y, 0xC8C8C8);
            y += field_22793.field_2000 + 2;
        }
        y += 10;

        // listTop works out to 20 + 18 + each description line's (font height + 2) + 10, the same
        // formula getListTop uses for scrolling, so both spacings must change together.
        int listTop = y;
        int listBottom = field_22790 - 70;
        // Example: height 240 and listTop 60 give listBottom 170 and (170 - 60) / 22 = 5 rows; 8
        // presets then give maxScroll 3. Math.max keeps at least one row on a very short window.
        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int totalLines = presets.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Clamping here covers a list that shrank or a window that grew since the last scroll.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }

        int rowY = listTop;
        String lang = class_310.method_1551().field_1690.field_1883;
        for (int i = 0; i < presets.size(); i++) {
            DlcPresetEntry entry = presets.get(i);
            PresetToggleButton button = entryButtons.get(entry.getId());

            // Rows outside [scrollIndex, scrollIndex + maxVisible) clear their button's
            // field_22764 flag, which isMouseOverButton also checks.
            boolean visible = i >= scrollIndex && i < scrollIndex + maxVisible;
            if (!visible) {
                if (button != null) {
                    button.field_22764 = false;
                }
                continue;
            }

            if (button != null) {
                button.field_22764 = true;
                // A 14px box 4px below the row top sits centred in the 22px row.
                button.method_46419(rowY + 4);
                button.method_46421(CHECKBOX_X);
                updateButtonState(button, entry);
            }

            boolean blocked = DlcPresetRuntimeState.isPresetBlocked(entry.getId());
            int color = blocked ? 0x888888 : 0xE6E6E6;
            // Centres the label vertically: with font height 9, (22 - 9) / 2 = 6px below the row
            // top.
            int labelY = rowY + (ROW_HEIGHT - field_22793.field_2000) / 2;
            guiGraphics.method_51439(field_22793, DlcTextFormatter.parse(entry.resolveDisplayName(lang)), CHECKBOX_X + CHECKBOX_SIZE + LABEL_GAP, labelY, color, false);

            // The tooltip appears when hovering the row band but not the checkbox itself.
            if (isMouseOverRow(mouseX, mouseY, rowY, ROW_HEIGHT) && !isMouseOverButton(button, mouseX, mouseY)) {
                renderTooltip(guiGraphics, entry, mouseX, mouseY, lang);
            }

            rowY += ROW_HEIGHT;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);

        // Widgets are drawn after the labels, so they appear on top of them.
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    // Three-argument scroll signature used by older game versions
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        return handleMouseScrolled(amount);
    }

    /**
     * Only the vertical amount is used; horizontal scrolling is ignored.
     */
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        return handleMouseScrolled(vertical);
    }

    /**
     * Repeats render's row-limit maths, using getListTop because no layout from the last frame is
     * stored. Positive amounts move up one row and negative ones down one, whatever the magnitude.
     * Returns false for a zero amount or a list that already fits.
     */
    private boolean handleMouseScrolled(double vertical) {
        if (vertical == 0) {
            return false;
        }
        int listTop = getListTop();
        int listBottom = field_22790 - 70;
        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int totalLines = presets.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll > 0) {
            int delta = vertical > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + delta));
            return true;
        }
        return false;
    }

    @Override
    public void method_25410(class_310 minecraft, int width, int height) {
        super.method_25410(minecraft, width, height);
        // Rebuilding goes back through method_25426, which also reloads presets; entryButtons is
        // cleared first so stale buttons are not kept.
        method_37067();
        entryButtons.clear();
        method_25426();
    }

    private void reloadPresets() {
        DlcPresetRuntimeState.reload();
        presets = DlcPresetRuntimeState.getPresets();
        // The translated description is split on newlines here, once per init, not every frame.
        descLines = splitLines(class_2561.method_43471("dlc_manager.preset.desc").getString());
    }

    private void buildEntryButtons() {
        entryButtons.clear();
        for (DlcPresetEntry entry : presets) {
            // Null entries get no button; render tolerates a missing button.
            if (entry == null) continue;
            PresetToggleButton button = new PresetToggleButton(
                    entry.getId(),
                    btn -> togglePreset(entry)
            );
            button.method_46421(CHECKBOX_X);
            button.method_46419(0);
            entryButtons.put(entry.getId(), button);
            method_37063(button);
        }
    }

    /**
     * Clicks on blocked presets do nothing. Enabling an alarm preset opens DlcAlarmConfirmScreen
     * with the localized tip, and only its confirm callback enables it. Disabling, or enabling a
     * non-alarm preset, applies at once.
     */
    private void togglePreset(DlcPresetEntry entry) {
        if (entry == null) return;
        if (DlcPresetRuntimeState.isPresetBlocked(entry.getId())) return;

        boolean enable = !DlcPresetRuntimeState.isPresetEnabled(entry.getId());
        if (enable && entry.isAlarm()) {
            String tip = entry.resolveTip(class_310.method_1551().field_1690.field_1883);
            class_310.method_1551().method_1507(new DlcAlarmConfirmScreen(
                    this,
                    tip,
                    () -> applyPresetEnabledState(entry, true)
            ));
            return;
        }

        applyPresetEnabledState(entry, enable);
    }

    /**
     * Writes the new state first, then asks the parent to refresh; parents of any other type get
     * no notice.
     */
    private void applyPresetEnabledState(DlcPresetEntry entry, boolean enable) {
        DlcPresetRuntimeState.setPresetEnabled(entry.getId(), enable);
        // Keep the parent screen in sync
        if (parent instanceof DlcMaLiLibScreen screen) {
            screen.refreshAfterStateChange();
        } else if (parent instanceof DlcServerMaLiLibScreen server) {
            server.refreshAfterPresetChange();
        }
    }

    /**
     * Runs every visible frame, so field_22763 follows blocks caused by other presets changing
     * while this screen is open.
     */
    private void updateButtonState(PresetToggleButton button, DlcPresetEntry entry) {
        boolean blocked = DlcPresetRuntimeState.isPresetBlocked(entry.getId());
        button.method_25355(class_2561.method_43473());
        button.field_22763 = !blocked;
    }

    /**
     * Wraps at most 260px, or the screen width minus 40 on narrow windows. Adds the tip lines, a
     * blank separator only when a tip is followed by conflicts, then one coloured conflict line
     * per blocker, each wrapped. When both parts are empty, nothing is drawn.
     */
    private void renderTooltip(class_332 guiGraphics, DlcPresetEntry entry, int mouseX, int mouseY, String lang) {
        if (entry == null) return;
        List<class_5481> lines = new ArrayList<>();
        int maxWidth = Math.min(260, field_22789 - 40);
        String tip = entry.resolveTip(lang);
        if (tip != null && !tip.isBlank()) {
            lines.addAll(DlcTextFormatter.splitMultiline(this.field_22793, tip, maxWidth));
        }
        var blockerNames = DlcPresetRuntimeState.getPresetBlockerNames(entry.getId(), lang);
        if (!blockerNames.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(class_5481.field_26385);
            }
            for (String name : blockerNames) {
                class_2561 line = class_2561.method_43469("dlc_manager.preset.conflict", name)
                        .method_27692(class_124.field_1079);
                lines.addAll(this.field_22793.method_1728(line, maxWidth));
            }
        }
        if (!lines.isEmpty()) {
            guiGraphics.method_51447(this.field_22793, lines, mouseX, mouseY);
        }
    }

    /**
     * Example: "a\n\nb" gives ["a", "b"]; blank text gives an empty list. Text with no newline
     * comes back as a single line.
     */
    private List<String> splitLines(String text) {
        if (text == null || text.isBlank()) return List.of();
        if (text.contains("\n")) {
            String[] parts = text.split("\\n");
            List<String> lines = new ArrayList<>();
            for (String part : parts) {
                if (!part.isEmpty()) lines.add(part);
            }
            if (!lines.isEmpty()) return lines;
        }
        return new ArrayList<>(List.of(text));
    }

    /**
     * Spans x 20 to width - 20 inclusive; the bottom edge is exclusive, so adjacent rows never
     * both match.
     */
    private boolean isMouseOverRow(int mouseX, int mouseY, int rowY, int height) {
        int left = 20;
        int right = field_22789 - 20;
        return mouseX >= left && mouseX <= right && mouseY >= rowY && mouseY < rowY + height;
    }

    private boolean isMouseOverButton(class_4185 button, int mouseX, int mouseY) {
        // A null or hidden button counts as not hovered, so it never suppresses a row tooltip.
        if (button == null || !button.field_22764) return false;
        int bx = button.method_46426();
        int by = button.method_46427();
        int bw = button.method_25368();
        int bh = button.method_25364();
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
    }

    /**
     * Mirrors render's layout: 20px top margin plus 18px title gives 38 before the description
     * lines.
     */
    private int getListTop() {
        int y = 38;
        y += descLines.size() * (field_22793.field_2000 + 2);
        y += 10;
        return y;
    }

    /**
     * The thumb height is the visible fraction of the track, at least 12px. Example: track 110
     * with 5 of 8 visible gives 550 / 8 = 68, leaving 42px of travel; scrollIndex 3 of maxScroll 3
     * puts the thumb at top + 42.
     */
    private void drawScrollBar(class_332 guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = field_22789 - 12;
        int barWidth = 4;
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int available = Math.max(1, (bottom - top) - barHeight);
        float progress = maxScroll == 0 ? 0f : (float) scrollIndex / maxScroll;
        int barY = top + Math.round(progress * available);
        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF22262C);
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF8A9099);
    }

    private void handleBack() {
        // The back button returns to parent directly, unlike Escape below, which may go through
        // the server screen.
        class_310.method_1551().method_1507(parent);
    }

    /** Escape under the server screen closes through that screen's Escape, which puts the client's presets back. */
    @Override
    public void method_25419() {
        if (parent instanceof DlcServerMaLiLibScreen server) {
            server.method_25419();
        } else {
            super.method_25419();
        }
    }


    /**
     * Blocked wins over enabled; both callers pass enabled true, so this returns either the
     * blocked or the enabled colour.
     */
    private static int checkColor(boolean enabled, boolean blocked) {
        if (blocked) {
            return 0xFF5E5E5E;
        }
        return enabled ? 0xFF7BFF4A : 0xFFE0E0E0;
    }

    private static int borderColor(boolean blocked, boolean hovered) {
        if (blocked) {
            return 0xFF3A3A3A;
        }
        return hovered ? 0xFFFFFFFF : 0xFF9A9A9A;
    }

    /**
     * A 14x14 box drawn by hand with an empty message; it stores no checked state and asks
     * resolvePresetStatus on every frame.
     */
    private class PresetToggleButton extends class_4185 {
        private final String presetId;

        private PresetToggleButton(String presetId, class_4185.class_4241 onPress) {
            super(0, 0, CHECKBOX_SIZE, CHECKBOX_SIZE, class_2561.method_43473(), onPress, field_40754);
            this.presetId = presetId;
        }

        @Override
        protected void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            DlcPresetStatus status = resolvePresetStatus(this.presetId);
            boolean blocked = DlcPresetRuntimeState.isPresetBlocked(this.presetId);
            boolean hovered = this.method_25367();

            int x0 = this.method_46426();
            int y0 = this.method_46427();
            int x1 = x0 + this.method_25368();
            int y1 = y0 + this.method_25364();

            int border = borderColor(blocked, hovered);
            // Fills the background, then draws a 1px border along each of the four edges.
            int bg = blocked ? 0xFF1C1C1C : (hovered ? 0xFF2A2A2A : 0xFF151515);
            guiGraphics.method_25294(x0, y0, x1, y1, bg);
            guiGraphics.method_25294(x0, y0, x1, y0 + 1, border);
            guiGraphics.method_25294(x0, y1 - 1, x1, y1, border);
            guiGraphics.method_25294(x0, y0, x0 + 1, y1, border);
            guiGraphics.method_25294(x1 - 1, y0, x1, y1, border);

            // ON draws a check mark from four 2x2 blocks in an 8x8 area, centred at (14 - 8) / 2 =
            // 3px in. PART draws a filled 6x6 square; any other status leaves the box empty.
            if (status == DlcPresetStatus.ON) {
                int check = checkColor(true, blocked);
                int size = 8;
                int cxStart = x0 + (this.method_25368() - size) / 2;
                int cyStart = y0 + (this.method_25364() - size) / 2;
                guiGraphics.method_25294(cxStart, cyStart + 4, cxStart + 2, cyStart + 6, check);
                guiGraphics.method_25294(cxStart + 2, cyStart + 6, cxStart + 4, cyStart + 8, check);
                guiGraphics.method_25294(cxStart + 4, cyStart + 4, cxStart + 6, cyStart + 6, check);
                guiGraphics.method_25294(cxStart + 6, cyStart + 2, cxStart + 8, cyStart + 4, check);
            } else if (status == DlcPresetStatus.PART) {
                int mark = checkColor(true, blocked);
                int size = 6;
                int cxStart = x0 + (this.method_25368() - size) / 2;
                int cyStart = y0 + (this.method_25364() - size) / 2;
                guiGraphics.method_25294(cxStart, cyStart, cxStart + size, cyStart + size, mark);
            }
        }
    }

    /**
     * Under a server parent the status comes from that screen, not from the local runtime state.
     */
    private DlcPresetStatus resolvePresetStatus(String presetId) {
        if (parent instanceof DlcServerMaLiLibScreen server) {
            return server.getPresetStatus(presetId);
        }
        return DlcPresetRuntimeState.getPresetStatus(presetId);
    }
}
