// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

/** ConfirmScreen: a message with a yes and a no button; the answer goes to the callback. */
public class class_410 extends class_437 {
    private final BooleanConsumer callback;
    private final class_2561 message;
    private final class_2561 yes;
    private final class_2561 no;

    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message) {
        this(callback, title, message, class_2561.method_43471("gui.yes"), class_2561.method_43471("gui.no"));
    }

    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message, class_2561 yes, class_2561 no) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yes = yes;
        this.no = no;
    }

    @Override
    protected void method_25426() {
        int y = field_22790 / 6 + 96 + field_22793.method_1728(message, field_22789 - 50).size() * 9;
        method_37063(class_4185.method_46430(yes, button -> callback.accept(true)).method_46434(field_22789 / 2 - 155, y, 150, 20).method_46431());
        method_37063(class_4185.method_46430(no, button -> callback.accept(false)).method_46434(field_22789 / 2 + 5, y, 150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 70, 0xFFFFFF);
        int y = 90;
        for (class_5481 line : field_22793.method_1728(message, field_22789 - 50)) {
            context.method_35719(field_22793, line, field_22789 / 2, y, 0xFFFFFF);
            y += 9;
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            callback.accept(false);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
