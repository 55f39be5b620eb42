// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

/** Keyboard: the clipboard, kept in memory. */
public class class_309 {
    private String clipboard = "";

    public String method_1460() {
        return clipboard;
    }

    public void method_1455(String text) {
        clipboard = text == null ? "" : text;
    }
}
