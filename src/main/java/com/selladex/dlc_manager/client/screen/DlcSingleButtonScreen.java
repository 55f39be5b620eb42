/*
 * Shows a title, a message wrapped to the screen width, and one button that returns to the parent
 * screen. init wraps the message and render draws the stored lines; if no font exists at init,
 * lines stays null and only the title and button appear.
 */
package com.selladex.dlc_manager.client.screen;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class DlcSingleButtonScreen extends class_437 {
    private final class_437 parent;
    private final class_2561 message;
    private final class_2561 buttonLabel;
    private List<class_5481> lines;

    public DlcSingleButtonScreen(class_437 parent, class_2561 title, class_2561 message, class_2561 buttonLabel) {
        super(title);
        this.parent = parent;
        this.message = message;
        this.buttonLabel = buttonLabel;
    }

    @Override
    protected void method_25426() {
        int buttonWidth = 140;
        int buttonHeight = 20;
        int x = (this.field_22789 - buttonWidth) / 2;
        // The button sits 40 pixels above the bottom, horizontally centred by (width - 140) / 2.
        int y = this.field_22790 - 40;
        this.method_37063(class_4185.method_46430(this.buttonLabel, button -> this.field_22787.method_1507(this.parent))
            .method_46434(x, y, buttonWidth, buttonHeight)
            .method_46431());

        if (this.field_22793 != null) {
            // Wrapped 40 pixels narrower than the screen and rebuilt on every init, so a resize
            // rewraps it to the new width.
            this.lines = this.field_22793.method_1728(this.message, this.field_22789 - 40);
        }
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 20, 0xFFFFFF);

        if (this.lines != null) {
            int y = 50;
            for (class_5481 line : this.lines) {
                guiGraphics.method_35719(this.field_22793, line, this.field_22789 / 2, y, 0xFFFFFF);
                // Lines start at y 50, below the title at 20, and advance by font height plus 2.
                y += this.field_22793.field_2000 + 2;
            }
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }
}
