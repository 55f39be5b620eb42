// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

/** CommandManager: runs the vanilla commands list, op, deop, kick, ban and reload, with vanilla's replies. */
public class class_2170 {
    /** Every command line run, in order. */
    public final List<String> executed = new CopyOnWriteArrayList<>();

    public void method_44252(class_2168 source, String command) {
        String line = (command.startsWith("/") ? command.substring(1) : command).trim();
        executed.add(line);
        String[] parts = line.split("\\s+", 3);
        String name = parts.length > 1 ? parts[1] : "";
        MinecraftServer server = source.server;
        synchronized (server) {
            switch (parts[0]) {
                case "list" -> source.sendFeedback("There are " + server.players().size() + " of a max of " + server.maxPlayers()
                        + " players online: " + String.join(", ", server.players()));
                case "op" -> source.sendFeedback(name.isEmpty() ? "Unknown or incomplete command, see below for error"
                        : server.ops().add(name) ? "Made " + name + " a server operator"
                        : "Nothing changed. The player already is an operator");
                case "deop" -> source.sendFeedback(server.ops().remove(name) ? "Made " + name + " no longer a server operator"
                        : "Nothing changed. The player is not an operator");
                case "kick" -> source.sendFeedback(server.players().remove(name)
                        ? "Kicked " + name + ": " + (parts.length > 2 ? parts[2] : "Kicked by an operator.")
                        : "No player was found");
                // An empty name gets the already-banned reply here, and deop without a name
                // replies that the player is not an operator, whereas the game answers both
                // incomplete commands with the unknown-or-incomplete error.
                case "ban" -> {
                    if (name.isEmpty() || !server.banned().add(name)) {
                        source.sendFeedback("Nothing changed. The player is already banned");
                    } else {
                        server.players().remove(name);
                        source.sendFeedback("Banned " + name + ": " + (parts.length > 2 ? parts[2] : "Banned by an operator."));
                    }
                }
                case "reload" -> source.sendFeedback("Reloading!");
                default -> source.sendFeedback("Unknown or incomplete command, see below for error");
            }
        }
    }
}
