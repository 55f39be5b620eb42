// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

/** ServerCommandSource: who runs a command, and where its feedback goes. */
public class class_2168 {
    final MinecraftServer server;
    private final Consumer<String> output;

    public class_2168(MinecraftServer server, Consumer<String> output) {
        this.server = server;
        this.output = output;
    }

    void sendFeedback(String message) {
        output.accept(message);
    }
}
