/*
 * Asks for confirmation before using a URL: it shows a scaled header, a wrapped prompt, the URL
 * and an optional notice, centred vertically. The buttons open the link, copy it, or cancel, and
 * each returns to parent. buildLines computes the wrapped lines plus textTop and contentHeight.
 * method_25426 uses those to place the buttons, and render draws the lines in the same order.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.text.DlcTextFormatter;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class DlcRedirectConfirmScreen extends class_437 {

    private final class_437 parent;
    private final String url;
    private final String notice;
    private List<class_5481> promptLines = List.of();
    private List<class_5481> urlLines = List.of();
    private List<class_5481> noticeLines = List.of();
    private int textTop;
    private int contentHeight;

    public DlcRedirectConfirmScreen(class_437 parent, String url, String notice) {
        super(class_2561.method_43471("dlc_manager.redirect.title"));
        this.parent = parent;
        // Null url or notice become empty strings, so wrapping and both link buttons never receive
        // null.
        this.url = url == null ? "" : url;
        this.notice = notice == null ? "" : notice;
    }

    @Override
    protected void method_25426() {
        buildLines();
        int buttonHeight = 20;
        int gap = 8;

        int openWidth = Math.max(60, field_22793.method_27525(class_2561.method_43471("dlc_manager.redirect.open")) + 12);
        int copyWidth = Math.max(80, field_22793.method_27525(class_2561.method_43471("dlc_manager.redirect.copy")) + 12);
        int cancelWidth = Math.max(60, field_22793.method_27525(class_2561.method_43471("dlc_manager.confirm_no")) + 12);
        // All three buttons take the widest width; each is its label width plus 12, at least 60,
        // 80 and 60px.
        int buttonWidth = Math.max(openWidth, Math.max(copyWidth, cancelWidth));

        int totalWidth = buttonWidth * 3 + gap * 2;
        int startX = (field_22789 - totalWidth) / 2;
        // Buttons sit 8px under the text block, but never lower than 28px above the bottom edge.
        int y = Math.min(field_22790 - 28, textTop + contentHeight + 8);

        // Open passes url to method_670 and Copy passes it to method_1455; both then return to
        // parent.
        method_37063(
                class_4185.method_46430(
                        class_2561.method_43471("dlc_manager.redirect.open"),
                        button -> {
                            class_156.method_668().method_670(url);
                            class_310.method_1551().method_1507(parent);
                        }
                ).method_46434(startX, y, buttonWidth, buttonHeight).method_46431()
        );

        method_37063(
                class_4185.method_46430(
                        class_2561.method_43471("dlc_manager.redirect.copy"),
                        button -> {
                            class_310.method_1551().field_1774.method_1455(url);
                            class_310.method_1551().method_1507(parent);
                        }
                ).method_46434(startX + buttonWidth + gap, y, buttonWidth, buttonHeight).method_46431()
        );

        method_37063(
                class_4185.method_46430(
                        class_2561.method_43471("dlc_manager.confirm_no"),
                        button -> class_310.method_1551().method_1507(parent)
                ).method_46434(startX + (buttonWidth + gap) * 2, y, buttonWidth, buttonHeight).method_46431()
        );
    }

    /**
     * Wraps at 360px, or the screen width minus 40 if smaller. Example: line height 9, two prompt
     * lines, one URL line and no notice give 9 + 10 + 22 + 8 + 11 = 60; on a 240px screen textTop
     * = 180 / 2 - 14 = 76, never below 6.
     */
    private void buildLines() {
        int maxWidth = Math.min(360, field_22789 - 40);
        promptLines = field_22793.method_1728(class_2561.method_43471("dlc_manager.redirect.prompt"), maxWidth);
        urlLines = field_22793.method_1728(class_2561.method_43470(url), maxWidth);
        noticeLines = DlcTextFormatter.splitMultiline(field_22793, notice, maxWidth);

        int lh = field_22793.field_2000;
        int total = lh + 10 + promptLines.size() * (lh + 2) + 8 + urlLines.size() * (lh + 2);
        // The notice block and its 8px gap count only when there is notice text, matching render.
        if (!noticeLines.isEmpty()) {
            total += 8 + noticeLines.size() * (lh + 2);
        }
        contentHeight = total;
        textTop = Math.max(6, (field_22790 - total) / 2 - 14);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);

        int y = textTop;
        int centerX = field_22789 / 2;
        class_2561 header = class_2561.method_43471("dlc_manager.redirect.header").method_27692(class_124.field_1067);
        float titleScale = 1.1f;
        int titleHeight = Math.round(field_22793.field_2000 * titleScale);
        // The header is drawn under a pushed 1.1x scale, so its coordinates are divided by the
        // scale; popping restores normal size for later lines.
        guiGraphics.method_51448().method_22903();
        guiGraphics.method_51448().method_22905(titleScale, titleScale, 1.0f);
        // Example: centreX 200 and header width 100 give a scaled width of 110 and a left edge of
        // 145, which is stored as 145 / 1.1 ≈ 131.
        float titleX = (centerX - field_22793.method_27525(header) * titleScale / 2.0f) / titleScale;
        float titleY = y / titleScale;
        guiGraphics.method_51439(field_22793, header, (int) titleX, (int) titleY, 0xE6E6E6, false);
        guiGraphics.method_51448().method_22909();
        y += titleHeight + 10;

        for (class_5481 line : promptLines) {
            guiGraphics.method_35719(field_22793, line, centerX, y, 0xE6E6E6);
            y += field_22793.field_2000 + 2;
        }

        y += 8;
        for (class_5481 line : urlLines) {
            guiGraphics.method_35719(field_22793, line, centerX, y, 0xBFD7FF);
            y += field_22793.field_2000 + 2;
        }

        if (!noticeLines.isEmpty()) {
            y += 8;
            for (class_5481 line : noticeLines) {
                guiGraphics.method_35719(field_22793, line, centerX, y, 0xE6E6E6);
                y += field_22793.field_2000 + 2;
            }
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }
}
