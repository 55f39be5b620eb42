// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;

/**
 * ResourcePackManager: the packs are "vanilla" and "file/NAME" for each entry of resourcepacks/; the
 * enabled ones are those the resourcePacks line of options.txt lists.
 */
public class class_3283 {
    public Collection<String> method_29206() {
        List<String> ids = new ArrayList<>(List.of("vanilla"));
        Path dir = FabricLoader.getInstance().getGameDir().resolve("resourcepacks");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> packs = Files.list(dir)) {
                // Every entry counts here; the game skips entries that are not valid packs and
                // adds other built-in packs.
                packs.map(pack -> "file/" + pack.getFileName()).sorted().forEach(ids::add);
            } catch (IOException ignored) {
                // An unreadable folder lists no packs.
            }
        }
        return ids;
    }

    public Collection<String> method_29210() {
        List<String> enabled = new ArrayList<>();
        Path options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
        try {
            for (String line : Files.exists(options) ? Files.readAllLines(options) : List.<String>of()) {
                if (line.startsWith("resourcePacks:")) {
                    JsonArray ids = JsonParser.parseString(line.substring("resourcePacks:".length())).getAsJsonArray();
                    ids.forEach(id -> enabled.add(id.getAsString()));
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Unreadable options: no pack is enabled.
        }
        return enabled;
    }

    public class_3288 method_14449(String id) {
        return method_29206().contains(id) ? new class_3288(id) : null;
    }
}
