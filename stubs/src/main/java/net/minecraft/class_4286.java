// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

/** CheckboxWidget: a click toggles it. */
public class class_4286 extends class_339 {
    private final class_327 font;
    private boolean checked;

    private class_4286(int x, int y, int width, class_2561 message, class_327 font, boolean checked) {
        super(x, y, width, 17, message);
        this.font = font;
        this.checked = checked;
    }

    public static class_8929 method_54787(class_2561 message, class_327 font) {
        return new class_8929(message, font);
    }

    public boolean method_20372() {
        return checked;
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        checked = !checked;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // The state shows as a "[x] " or "[ ] " prefix on the label text, where the game draws a
        // checkbox sprite beside the label.
        context.method_51433(font, (checked ? "[x] " : "[ ] ") + method_25369().getString(), method_46426(), method_46427() + 4, 0xE0E0E0, true);
    }

    public static class class_8929 {
        private final class_2561 message;
        private final class_327 font;
        private int x;
        private int y;
        private int maxWidth = Integer.MAX_VALUE;
        private boolean checked;

        class_8929(class_2561 message, class_327 font) {
            this.message = message;
            this.font = font;
        }

        public class_8929 method_54789(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public class_8929 method_61131(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public class_8929 method_54794(boolean checked) {
            this.checked = checked;
            return this;
        }

        public class_4286 method_54788() {
            int width = Math.min(maxWidth, 21 + font.method_27525(message));
            return new class_4286(x, y, width, message, font, checked);
        }
    }
}
