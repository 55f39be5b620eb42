// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

import java.util.function.BiConsumer;

/** StringVisitable: hands each run of text to the sink with its effective style. */
public interface class_5348 {
    void visitStyled(class_2583 parentStyle, BiConsumer<class_2583, String> sink);
}
