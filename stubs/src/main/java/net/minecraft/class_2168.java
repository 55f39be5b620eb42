// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

/** ServerCommandSource: the server console as a command source. */
public class class_2168 {
    final MinecraftServer server;

    public class_2168(MinecraftServer server) {
        this.server = server;
    }
}
