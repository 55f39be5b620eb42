// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Screen: keeps its children, draws them, and routes mouse and key events to them. */
public abstract class class_437 implements class_364, class_4068 {
    private static final int KEY_ESCAPE = 256;

    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** What the game's setScreen and resize do: set the client, font and size, clear the children and init. */
    final void init(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25426();
    }

    protected void method_25426() {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_364 child : children) {
            if (child instanceof class_4068 drawable) {
                drawable.method_25394(context, mouseX, mouseY, delta);
            }
        }
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xFF202020);
    }

    public void method_25393() {
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25422() {
        return true;
    }

    public void method_25410(class_310 client, int width, int height) {
        init(client, width, height);
    }

    /** Follows a text's click event; an OPEN_URL link goes to the operating system. */
    public boolean method_25430(class_2583 style) {
        if (style == null || style.clickEvent == null) {
            return false;
        }
        if (style.clickEvent.action() == class_2558.class_2559.field_11749) {
            // Here the URL goes straight to the system opener; the game checks its scheme first
            // and, with chat link prompts on, asks in a confirm screen, and it also handles the
            // other click actions, which do nothing here though true is still returned.
            class_156.method_668().method_670(style.clickEvent.value());
        }
        return true;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    protected <T extends class_364 & class_4068> T method_37063(T child) {
        children.add(child);
        return child;
    }

    protected void method_37067() {
        children.clear();
        focused = null;
    }

    public final List<? extends class_364> method_25396() {
        return children;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                if (focused != child) {
                    if (focused != null) {
                        focused.method_25365(false);
                    }
                    focused = child;
                    child.method_25365(true);
                }
                dragging = button == 0;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        dragging = false;
        return focused != null && focused.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return dragging && focused != null && focused.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25405(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == KEY_ESCAPE && method_25422()) {
            method_25419();
            return true;
        }
        // Tab and arrow keys only reach the focused child here; the game's screen also uses them
        // to move focus between children.
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }
}
