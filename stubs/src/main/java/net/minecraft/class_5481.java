// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

/** OrderedText: a line of styled code points. */
@FunctionalInterface
public interface class_5481 {
    class_5481 field_26385 = visitor -> true;

    boolean accept(class_5224 visitor);
}
