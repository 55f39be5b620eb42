// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

/** Drawable. */
public interface class_4068 {
    void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
