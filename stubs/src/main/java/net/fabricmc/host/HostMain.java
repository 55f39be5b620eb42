// Part of the host example that plays Fabric Loader and the game for the mod; not the game's or the loader's code.
package net.fabricmc.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

/**
 * The host example: {@code server GAME_DIR} starts a dedicated server the way Fabric Loader and the
 * game do (the mods' main entry points, then the server, then SERVER_STARTED) and takes console
 * commands from standard input: any server command, "join NAME" for a player who connects, and
 * "stop".
 */
public final class HostMain {
    private HostMain() {
    }

    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : "";
        Path gameDir = Path.of(args.length > 1 ? args[1] : ".").toAbsolutePath().normalize();
        Files.createDirectories(gameDir);
        System.setProperty("gameDir", gameDir.toString());
        if (mode.equals("server")) {
            runServerConsole(startServer());
        } else {
            System.err.println("Usage: HostMain server GAME_DIR");
            System.exit(2);
        }
    }

    public static MinecraftServer startServer() throws IOException {
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        MinecraftServer server = MinecraftServer.startDedicated(FabricLoader.getInstance().getGameDir());
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        System.out.println("[Server] Done! MOTD: " + server.motd());
        return server;
    }

    public static void stopServer(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        server.stop();
    }

    private static void runServerConsole(MinecraftServer server) throws IOException, InterruptedException {
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.method_3806() && (line = console.readLine()) != null) {
            if (line.trim().equals("stop")) {
                stopServer(server);
            } else if (line.startsWith("join ")) {
                server.join(line.substring(5).trim());
            } else if (!line.isBlank()) {
                server.method_3734().method_44252(server.method_3739(), line);
            }
        }
        while (server.method_3806()) {
            Thread.sleep(500);
        }
        System.exit(0);
    }
}
