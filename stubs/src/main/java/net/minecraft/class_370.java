// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

/** SystemToast. */
public class class_370 {
    private class_370() {
    }

    /** Shows a toast of the type, or updates the one of that type already shown. */
    public static void method_1990(class_374 manager, class_9037 type, class_2561 title, class_2561 description) {
        manager.shown.removeIf(toast -> toast[0] == type);
        // The toast never expires here, while the game hides it after a few seconds.
        manager.shown.add(new Object[]{type, title, description});
    }

    public static class class_9037 {
        public static final class_9037 field_47588 = new class_9037();
    }
}
