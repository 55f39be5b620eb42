// Part of the host example that plays Fabric Loader and the game for the mod; not the game's or the loader's code.
package net.fabricmc.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.server.MinecraftServer;

/**
 * The host example: {@code server GAME_DIR} starts a dedicated server the way Fabric Loader and the
 * game do (the mods' main entry points, then the server, then SERVER_STARTED) and takes console
 * commands from standard input: any server command, "join NAME" for a player who connects, and
 * "stop". {@code client GAME_DIR} starts a client and takes the player's input (see runClient).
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
        } else if (mode.equals("client")) {
            runClient();
        } else {
            System.err.println("Usage: HostMain server|client GAME_DIR");
            System.exit(2);
        }
    }

    public static MinecraftServer startServer() throws IOException {
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        MinecraftServer server = MinecraftServer.startDedicated(FabricLoader.getInstance().getGameDir());
        // SERVER_STARTING is never fired here, whereas under Fabric API it comes before the server
        // starts.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        System.out.println("[Server] Done! MOTD: " + server.motd());
        return server;
    }

    public static void stopServer(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        server.stop();
    }

    /** What the loader and the game do at a client's start: the main and client entry points, then the title screen. */
    public static void startClient() {
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        class_310.method_1551().method_1507(null);
    }

    /** One client tick: the queued tasks, the end-of-tick event, and the screen's own tick. */
    public static void tick() {
        class_310 client = class_310.method_1551();
        client.runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        if (client.field_1755 != null) {
            // Here the screen ticks after END_CLIENT_TICK. In the game the screen's tick runs
            // inside the client tick, before that event.
            client.field_1755.method_25393();
        }
    }

    /** Presses the key bound to the translation key, as the player does. */
    public static void pressKey(String translationKey) {
        for (class_304 binding : KeyBindingHelper.REGISTERED) {
            if (binding.translationKey().equals(translationKey)) {
                binding.press();
                return;
            }
        }
        throw new IllegalArgumentException("No key binding " + translationKey);
    }

    /**
     * The client: ticks 20 times a second and takes the player's input as lines: "key KEY" presses
     * a key binding, "click LABEL" clicks a button, "clickat X Y" clicks at a point of the screen,
     * "type N TEXT" types into the N-th text field, "scroll AMOUNT" turns the wheel, "esc", "print"
     * shows the screen (each string at "x,y"), the toasts and the links the OS was asked to open,
     * "wait MS", and "quit". The end of the input quits too.
     */
    private static void runClient() throws IOException, InterruptedException {
        startClient();
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = lines.readLine()) != null) {
                    input.add(line);
                }
            } catch (IOException ignored) {
                // No more input.
            }
            input.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        class_310 client = class_310.method_1551();
        long waitUntil = 0;
        while (client.isRunning()) {
            tick();
            String line = System.currentTimeMillis() < waitUntil ? null : input.poll();
            if (line != null) {
                try {
                    waitUntil = runClientCommand(line.trim());
                } catch (RuntimeException ex) {
                    System.out.println("! " + ex.getMessage());
                }
            }
            // The sleep adds to the tick's own time, so ticks come a little under 20 a second,
            // whereas the game keeps a fixed rate.
            Thread.sleep(50);
        }
        System.exit(0);
    }

    private static long runClientCommand(String line) {
        String[] parts = line.split(" ", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "key" -> pressKey(rest);
            case "click" -> ClientInput.click(rest);
            case "clickat" -> {
                ClientInput.render();
                ClientInput.clickAt(Double.parseDouble(rest.split(" ")[0]), Double.parseDouble(rest.split(" ")[1]));
            }
            case "type" -> ClientInput.type(Integer.parseInt(rest.split(" ", 2)[0]), rest.contains(" ") ? rest.split(" ", 2)[1] : "");
            case "scroll" -> ClientInput.scroll(ClientInput.screen().field_22789 / 2.0, ClientInput.screen().field_22790 / 2.0, Double.parseDouble(rest));
            case "esc" -> ClientInput.key(ClientInput.KEY_ESCAPE);
            case "print" -> {
                System.out.println("== " + ClientInput.screen().getClass().getSimpleName() + ": " + ClientInput.title());
                System.out.print(ClientInput.render(true));
                class_310.method_1551().method_1566().describe().forEach(toast -> System.out.println("toast: " + toast));
                class_156.method_668().opened.forEach(url -> System.out.println("opened: " + url));
            }
            case "wait" -> {
                return System.currentTimeMillis() + Long.parseLong(rest);
            }
            case "quit" -> class_310.method_1551().method_1592();
            default -> System.out.println("! unknown command: " + line);
        }
        return 0;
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
