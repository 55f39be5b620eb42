// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

/** ClickEvent. */
public record class_2558(class_2559 action, String value) {
    public enum class_2559 {
        field_11749
    }
}
