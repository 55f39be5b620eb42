// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

/** ClickableWidget: a box with a message that takes left clicks while active and visible. */
public abstract class class_339 implements class_364, class_4068 {
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    protected int width;
    protected int height;
    private int x;
    private int y;
    private class_2561 message;
    private boolean focused;
    private boolean hovered;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22764) {
            hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
            method_48579(context, mouseX, mouseY, delta);
        }
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    protected void onClick(double mouseX, double mouseY) {
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0 && method_25405(mouseX, mouseY)) {
            // Only onClick runs here; the game's widget also plays its click sound before calling
            // onClick.
            onClick(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    public boolean isFocused() {
        return focused;
    }

    public boolean method_25367() {
        return hovered || focused;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public void method_46421(int x) {
        this.x = x;
    }

    public void method_46419(int y) {
        this.y = y;
    }

    public int method_25368() {
        return width;
    }

    public int method_25364() {
        return height;
    }
}
