// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

/** ResourcePackProfile: a pack the manager knows. */
public class class_3288 {
    final String id;

    class_3288(String id) {
        this.id = id;
    }
}
