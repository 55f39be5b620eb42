// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

/** GameOptions: only the language. */
public class class_315 {
    public String field_1883 = "en_us";
}
