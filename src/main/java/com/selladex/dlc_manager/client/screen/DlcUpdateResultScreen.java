/*
 * Shows the outcome of an update apply as a coloured, wrapped message, with buttons chosen by the
 * success flag given to the constructor. On success, one button calls
 * class_310.method_1551().method_1592(). The other refreshes the parent when it is a
 * DlcUpdateManagerScreen and then hands the parent to method_1507. On failure, a single back
 * button hands the parent back.
 */
package com.selladex.dlc_manager.client.screen;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * 更新结果界面
 */
public class DlcUpdateResultScreen extends class_437 {
    private final class_437 parent;
    private final boolean success;
    private final class_2561 message;

    public DlcUpdateResultScreen(class_437 parent, boolean success, class_2561 message) {
        super(class_2561.method_43471("dlc_manager.update.title"));
        this.parent = parent;
        this.success = success;
        this.message = message;
    }

    @Override
    protected void method_25426() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        int y = this.field_22790 - 40;
        if (success) {
            class_4185 restartNow = class_4185.method_46430(class_2561.method_43471("dlc_manager.restart_now"), button -> class_310.method_1551().method_1592())
                    .method_46434(this.field_22789 / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
                    .method_46431();
            // refreshData is called only when the parent is a DlcUpdateManagerScreen, and always
            // before that parent is handed back.
            class_4185 restartLater = class_4185.method_46430(class_2561.method_43471("dlc_manager.restart_later"), button -> {
                        if (parent instanceof DlcUpdateManagerScreen manager) {
                            manager.refreshData();
                        }
                        class_310.method_1551().method_1507(parent);
                    })
                    .method_46434(this.field_22789 / 2 + 6, y, buttonWidth, buttonHeight)
                    .method_46431();
            method_37063(restartNow);
            method_37063(restartLater);
        } else {
            class_4185 back = class_4185.method_46430(class_2561.method_43471("gui.back"), button -> class_310.method_1551().method_1507(parent))
                    .method_46434(this.field_22789 / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight)
                    .method_46431();
            method_37063(back);
        }
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.field_22789 / 2;
        int y = 40;
        int titleX = (this.field_22789 - this.field_22793.method_27525(this.method_25440())) / 2;
        guiGraphics.method_51439(this.field_22793, this.method_25440(), titleX, y, 0xFFFFFF, false);
        y += 20;
        // Green for success and red for failure. The message wraps to the width minus 40 at 10 px
        // per line, so a longer message pushes the restart hint further down.
        int color = success ? 0x9BE17A : 0xFF6B6B;
        for (class_5481 line : this.field_22793.method_1728(message, this.field_22789 - 40)) {
            guiGraphics.method_35719(this.field_22793, line, centerX, y, color);
            y += 10;
        }
        // The restart hint appears only on success, 14 px below the last message line.
        if (success) {
            y += 14;
            guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.update.restart"), centerX, y, 0xC8C8C8);
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }
}
