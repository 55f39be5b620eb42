// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

/** Formatting: only the constants the mod names. */
public enum class_124 {
    field_1079(0xAA0000),
    field_1080(0xAAAAAA),
    field_1063(0x555555),
    field_1067(null);

    final Integer colorValue;

    class_124(Integer colorValue) {
        this.colorValue = colorValue;
    }
}
