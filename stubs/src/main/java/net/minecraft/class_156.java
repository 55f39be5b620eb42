// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Util: the operating system, which here records the URLs it is asked to open. */
public class class_156 {
    private class_156() {
    }

    public static class_158 method_668() {
        return class_158.HOST;
    }

    public enum class_158 {
        HOST;

        public final List<String> opened = new CopyOnWriteArrayList<>();

        public void method_670(String uri) {
            // Records the URI; the game opens it.
            opened.add(uri);
        }
    }
}
