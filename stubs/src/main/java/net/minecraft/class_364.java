// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

/** Element: input handlers, each ignoring the event unless overridden. */
public interface class_364 {
    default boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    default boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    default boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean method_25400(char chr, int modifiers) {
        return false;
    }

    default boolean method_25405(double mouseX, double mouseY) {
        return false;
    }

    /**
     * Does nothing by default here, whereas the game's Element leaves setFocused to each
     * implementation.
     */
    default void method_25365(boolean focused) {
    }
}
