// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

import java.util.function.Supplier;

/** ButtonWidget: a click runs its press action. */
public class class_4185 extends class_339 {
    protected static final class_7841 field_40754 = Supplier::get;

    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narration) {
        super(x, y, width, height, message);
        // The narration argument is dropped; the game's button keeps it to build what the narrator
        // reads.
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        onPress.onPress(this);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // A flat grey fill is drawn where the game draws its textured button sprite.
        context.method_25294(method_46426(), method_46427(), method_46426() + width, method_46427() + height, 0xFF404040);
        int color = field_22763 ? 0xFFFFFF : 0xA0A0A0;
        context.method_27534(class_310.method_1551().field_1772, method_25369(), method_46426() + width / 2, method_46427() + (height - 8) / 2, color);
    }

    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    @FunctionalInterface
    public interface class_7841 {
        class_5250 createNarrationMessage(Supplier<class_5250> textSupplier);
    }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress, field_40754);
        }
    }
}
