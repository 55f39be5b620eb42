// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

/** TextHandler. */
public class class_5225 {
    /** The style of the character under x, or null past the end of the line. */
    public class_2583 method_30876(class_5481 text, int x) {
        class_2583[] found = {null};
        int[] left = {0};
        text.accept((index, style, codePoint) -> {
            // Every code point has the same width here, unlike the game's per-glyph widths.
            left[0] += class_327.CHAR_WIDTH;
            if (x < left[0]) {
                found[0] = style;
                return false;
            }
            return true;
        });
        return x < 0 ? null : found[0];
    }
}
