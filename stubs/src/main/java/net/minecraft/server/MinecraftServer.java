// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_2168;
import net.minecraft.class_2170;

/**
 * MinecraftServer: dedicated and running flags, the MOTD, the player list with its operators and
 * bans, and the command manager. A dedicated server reads server.properties in its game dir and,
 * with enable-rcon=true, answers RCON on rcon.port with rcon.password.
 */
public class MinecraftServer {
    private final boolean dedicated;
    private final Properties properties;
    private final class_2170 commandManager = new class_2170();
    private final List<String> players = new CopyOnWriteArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Set<String> banned = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;
    private String motd;
    private RconListener rcon;

    public MinecraftServer(boolean dedicated) {
        this(dedicated, new Properties());
    }

    private MinecraftServer(boolean dedicated, Properties properties) {
        this.dedicated = dedicated;
        this.properties = properties;
        this.motd = properties.getProperty("motd", "A Minecraft Server");
    }

    /** Starts a dedicated server on the game dir's server.properties. */
    public static MinecraftServer startDedicated(Path gameDir) throws IOException {
        Properties properties = new Properties();
        Path file = gameDir.resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        MinecraftServer server = new MinecraftServer(true, properties);
        // The listener starts even with an empty rcon.password, unlike the game, which then leaves
        // RCON off. Every login still fails.
        if (Boolean.parseBoolean(properties.getProperty("enable-rcon", "false"))) {
            server.rcon = new RconListener(server, Integer.parseInt(properties.getProperty("rcon.port", "25575")),
                    properties.getProperty("rcon.password", ""));
        }
        return server;
    }

    public class_2168 method_3739() {
        // Output goes to standard output here, while the game's server source writes it to the
        // server log.
        return new class_2168(this, line -> System.out.println("[Server] " + line));
    }

    public class_2170 method_3734() {
        return commandManager;
    }

    public void method_3834(String motd) {
        this.motd = motd;
    }

    public String motd() {
        return motd;
    }

    public boolean method_3806() {
        return running;
    }

    public boolean method_3816() {
        return dedicated;
    }

    public int maxPlayers() {
        return Integer.parseInt(properties.getProperty("max-players", "20"));
    }

    /** A player connects. */
    public void join(String name) {
        if (!banned.contains(name) && !players.contains(name)) {
            players.add(name);
        }
    }

    public List<String> players() {
        return players;
    }

    public Set<String> ops() {
        return ops;
    }

    public Set<String> banned() {
        return banned;
    }

    public void stop() {
        running = false;
        if (rcon != null) {
            rcon.close();
        }
    }
}
