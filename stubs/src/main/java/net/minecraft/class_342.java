// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

import java.util.function.Predicate;

/** TextFieldWidget: a one-line editor; typing and backspace work while it has focus. */
public class class_342 extends class_339 {
    private static final int KEY_BACKSPACE = 259;

    private final class_327 font;
    private String text = "";
    private int maxLength = 32;
    private Predicate<String> predicate = value -> true;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void method_1852(String value) {
        if (predicate.test(value)) {
            text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        }
    }

    public String method_1882() {
        return text;
    }

    public void method_1880(int length) {
        maxLength = length;
        if (text.length() > length) {
            text = text.substring(0, length);
        }
    }

    public void method_1890(Predicate<String> value) {
        predicate = value;
    }

    private boolean editable() {
        return field_22764 && field_22763 && isFocused();
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!editable() || chr < ' ' || chr == 127) {
            return false;
        }
        // Typing appends at the end; the game inserts at the cursor.
        String typed = String.valueOf(chr);
        if (text.length() + typed.length() <= maxLength && predicate.test(text + typed)) {
            text = text + typed;
        }
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Only backspace is handled, dropping the last character; the game's field also handles
        // arrows, delete, home, end, select-all, copy and paste.
        if (!editable() || keyCode != KEY_BACKSPACE) {
            return false;
        }
        if (!text.isEmpty() && predicate.test(text.substring(0, text.length() - 1))) {
            text = text.substring(0, text.length() - 1);
        }
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(method_46426(), method_46427(), method_46426() + width, method_46427() + height, 0xFF000000);
        context.method_51433(font, text, method_46426() + 4, method_46427() + (height - 8) / 2, 0xE0E0E0, true);
    }
}
