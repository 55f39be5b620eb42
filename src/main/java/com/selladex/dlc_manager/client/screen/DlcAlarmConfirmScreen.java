/*
 * Shows a confirmation with a title, a fixed prompt and the given tip wrapped to fit, above two
 * buttons. The tip is wrapped once in method_25426 and drawn line by line in method_25394. Confirm
 * runs onConfirm and then goes back to parent, while Cancel and method_25419 go back without
 * running it.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.text.DlcTextFormatter;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Asks before turning on something marked as alarm: shows its tip; Confirm runs onConfirm, Cancel does not. */
public class DlcAlarmConfirmScreen extends class_437 {
    private final class_437 parent;
    private final String tip;
    private final Runnable onConfirm;
    private List<class_5481> lines = List.of();

    public DlcAlarmConfirmScreen(class_437 parent, String tip, Runnable onConfirm) {
        super(class_2561.method_43471("dlc_manager.alarm.title"));
        this.parent = parent;
        // A null tip becomes empty, so wrapping never gets null and the dialog then shows only the
        // title and the prompt.
        this.tip = tip == null ? "" : tip;
        this.onConfirm = onConfirm;
    }

    @Override
    protected void method_25426() {
        // The wrap width is field_22789 - 40 capped at 360: at 300 it is 260, and at 500 it is
        // 360.
        lines = DlcTextFormatter.splitMultiline(this.field_22793, tip, Math.min(360, this.field_22789 - 40));
        int y = this.field_22790 - 40;
        // onConfirm runs before parent is shown again. The two 120-wide buttons sit at centre -126
        // and centre +6, which leaves a 12-pixel gap between them.
        method_37063(class_4185.method_46430(class_2561.method_43471("dlc_manager.confirm_yes"), button -> {
            onConfirm.run();
            class_310.method_1551().method_1507(parent);
        }).method_46434(this.field_22789 / 2 - 126, y, 120, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("dlc_manager.confirm_no"),
                button -> class_310.method_1551().method_1507(parent)).method_46434(this.field_22789 / 2 + 6, y, 120, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, this.method_25440(), this.field_22789 / 2, 20, 0xFFAA00);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.alarm.prompt"), this.field_22789 / 2, 40, 0xE6E6E6);
        int y = 60;
        for (class_5481 line : lines) {
            guiGraphics.method_35719(this.field_22793, line, this.field_22789 / 2, y, 0xE6E6E6);
            y += this.field_22793.field_2000 + 2;
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(parent);
    }
}
