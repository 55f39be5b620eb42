// Part of the host example that plays Fabric Loader and the game for the mod; not the game's or the loader's code.
package net.fabricmc.host;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;

/** The player's input on the current screen: clicks by label, typing, keys, scrolling, and what the screen shows. */
public final class ClientInput {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_BACKSPACE = 259;

    private ClientInput() {
    }

    public static class_437 screen() {
        return class_310.method_1551().field_1755;
    }

    /** The visible widget whose label is the text, or whose label contains it when no label is equal. */
    public static class_339 widget(String label) {
        class_339 partial = null;
        for (class_364 child : screen().method_25396()) {
            if (child instanceof class_339 widget && widget.field_22764 && widget.method_25369() != null) {
                String text = widget.method_25369().getString();
                if (text.equals(label)) {
                    return widget;
                }
                if (partial == null && text.contains(label)) {
                    partial = widget;
                }
            }
        }
        if (partial == null) {
            throw new IllegalArgumentException("No widget labelled '" + label + "' on " + screen().getClass().getSimpleName());
        }
        return partial;
    }

    /** Clicks the labelled widget after a frame is drawn, as the game draws one between inputs. */
    public static void click(String label) {
        render();
        click(widget(label));
    }

    /** Clicks the middle of the widget, as a left mouse click on the screen. */
    public static void click(class_339 widget) {
        clickAt(widget.method_46426() + widget.method_25368() / 2, widget.method_46427() + widget.method_25364() / 2);
    }

    public static void clickAt(double x, double y) {
        class_437 screen = screen();
        screen.method_25402(x, y, 0);
        screen.method_25406(x, y, 0);
        class_310.method_1551().runTasks();
    }

    /** Types into the n-th text field (from 0, in the order the screen added them), replacing its text. */
    public static void type(int field, String text) {
        int index = 0;
        for (class_364 child : screen().method_25396()) {
            if (child instanceof class_342 box && index++ == field) {
                clickAt(box.method_46426() + 1, box.method_46427() + 1);
                while (!box.method_1882().isEmpty() && box.method_25404(KEY_BACKSPACE, 0, 0)) {
                    // Erases the old text one character at a time.
                }
                for (char c : text.toCharArray()) {
                    screen().method_25400(c, 0);
                }
                return;
            }
        }
        throw new IllegalArgumentException("No text field " + field);
    }

    public static void key(int keyCode) {
        screen().method_25404(keyCode, 0, 0);
        class_310.method_1551().runTasks();
    }

    public static void scroll(double x, double y, double amount) {
        screen().method_25401(x, y, 0, amount);
    }

    /** Draws the current screen and returns every string it drew, top to bottom. */
    public static String render() {
        return render(false);
    }

    /** The same, with the x where each string starts when withX is set. */
    public static String render(boolean withX) {
        class_332 context = new class_332();
        // The mouse sits at -1,-1, so nothing draws as hovered, whereas the game passes the cursor
        // position.
        screen().method_25394(context, -1, -1, 0f);
        return context.dump(withX);
    }

    public static String title() {
        class_2561 title = screen().method_25440();
        return title == null ? "" : title.getString();
    }
}
