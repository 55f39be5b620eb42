/*
 * Shows a changelog rendered as markdown in a scrolling list with one button. Clicking the button,
 * pressing it or pressing Escape all call finish, which runs onDone and returns to the parent
 * unless onDone has already switched screens. rebuildLines wraps the text to the current width and
 * resets scrolling on init and resize. drawLines clamps scrollIndex every frame, so the scroll
 * handler only keeps it above zero. Horizontal rules and scaled headings are detected and measured
 * by DlcMarkdownRenderer.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class DlcUpdateChangelogScreen extends class_437 {
    private final class_437 parent;
    private final String changelog;
    private final Runnable onDone;
    private class_4185 okButton;
    private List<class_5481> lines = List.of();
    private int scrollIndex;

    public DlcUpdateChangelogScreen(class_437 parent, String changelog, Runnable onDone) {
        super(class_2561.method_43471("dlc_manager.update.changelog_title"));
        this.parent = parent;
        // A null changelog becomes empty so wrapMarkdown always gets a string.
        this.changelog = changelog == null ? "" : changelog;
        this.onDone = onDone;
    }

    @Override
    protected void method_25426() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        int y = this.field_22790 - 40;
        this.okButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.changelog_button"), button -> finish())
            .method_46434(this.field_22789 / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight)
            .method_46431();
        this.method_37063(this.okButton);
        rebuildLines();
    }

    @Override
    public void method_25410(class_310 minecraft, int width, int height) {
        super.method_25410(minecraft, width, height);
        rebuildLines();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        int y = 20;
        int titleX = (this.field_22789 - this.field_22793.method_27525(this.method_25440())) / 2;
        guiGraphics.method_51439(this.field_22793, this.method_25440(), titleX, y, 0xFFFFFF, false);
        y += 18;
        drawLines(guiGraphics, y);
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    private void drawLines(class_332 guiGraphics, int startY) {
        int listTop = startY;
        // The list ends 60 pixels above the bottom, leaving room for the button at height - 40.
        int listBottom = this.field_22790 - 60;
        int lineHeight = this.field_22793.field_2000 + 2;
        int maxWidth = Math.max(40, this.field_22789 - 48);
        // Counts visible lines at the base line height; with a 9-pixel font at height 240, (180 -
        // 38) / 11 gives 12 lines.
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = lines.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // The upper scroll bound is enforced here because handleMouseScrolled only stops at zero.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        int y = listTop;
        for (int i = scrollIndex; i < Math.min(totalLines, scrollIndex + maxVisible); i++) {
            class_5481 line = lines.get(i);
            if (DlcMarkdownRenderer.isHrLine(line)) {
                // A rule becomes a 1-pixel line across the screen with 24-pixel margins, in the
                // middle of its line slot.
                int hrY = y + lineHeight / 2;
                guiGraphics.method_25294(24, hrY, this.field_22789 - 24, hrY + 1, 0xFF5A5A5A);
                y += lineHeight;
                continue;
            }
            float scale = DlcMarkdownRenderer.getHeadingScale(this.field_22793, line, maxWidth);
            int drawHeight = DlcMarkdownRenderer.getLineHeight(this.field_22793, line, lineHeight, maxWidth);
            // Larger headings are drawn in a scaled pose with coordinates divided by the scale so
            // they land at x 24 and the current y on screen; at scale 1.5 and y 60, it draws at
            // (16, 40). The push and pop keep the scale from reaching later lines.
            if (scale > 1.0F) {
                guiGraphics.method_51448().method_22903();
                guiGraphics.method_51448().method_22905(scale, scale, 1.0F);
                guiGraphics.method_51430(this.field_22793, line, (int) (24.0F / scale), (int) (y / scale), 0xE6E6E6, false);
                guiGraphics.method_51448().method_22909();
            } else {
                guiGraphics.method_51430(this.field_22793, line, 24, y, 0xE6E6E6, false);
            }
            // Advances by the measured height, since a scaled heading can be taller than one base
            // line.
            y += drawHeight;
        }
    }

    private void rebuildLines() {
        int maxWidth = Math.max(40, this.field_22789 - 48);
        this.lines = DlcMarkdownRenderer.wrapMarkdown(this.field_22793, this.changelog, maxWidth);
        // Any rewrap sends the view back to the first line.
        this.scrollIndex = 0;
    }

    private void finish() {
        if (this.onDone != null) {
            this.onDone.run();
            // onDone may open its own screen, so the parent is only restored if this screen is
            // still showing.
            if (class_310.method_1551().field_1755 == this) {
                class_310.method_1551().method_1507(this.parent);
            }
        } else {
            class_310.method_1551().method_1507(this.parent);
        }
    }

    @Override
    public void method_25419() {
        finish();
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // A left click on OK calls finish directly; other buttons go to the OK button and then to
        // the default handling.
        if (button == 0 && this.okButton != null && this.okButton.method_25405(mouseX, mouseY)) {
            finish();
            return true;
        }
        if (this.okButton != null && this.okButton.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Two entry points cover the three- and four-argument scroll signatures, and both pass on the
     * vertical delta.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return handleMouseScrolled(delta);
    }

    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        return handleMouseScrolled(scrollY);
    }

    private boolean handleMouseScrolled(double delta) {
        if (delta == 0) {
            return false;
        }
        // Moves one line per notch whatever the delta's size; a positive delta scrolls toward the
        // top.
        int step = delta > 0 ? -1 : 1;
        this.scrollIndex = Math.max(0, this.scrollIndex + step);
        return true;
    }
}
