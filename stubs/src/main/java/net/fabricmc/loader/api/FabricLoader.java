// Stand-in for the Fabric Loader API so the mod builds and runs without the loader; not the loader's code.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * The loader: the game dir comes from the system property "gameDir" (default: the working directory), the config
 * dir is its "config" folder, and the mods are those whose fabric.mod.json is on the classpath or in a jar in mods/.
 * Entry points are created from the classpath's fabric.mod.json files.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("gameDir", ".")).toAbsolutePath().normalize();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    public boolean isModLoaded(String id) {
        return getModContainer(id).isPresent();
    }

    public Optional<ModContainer> getModContainer(String id) {
        return getAllMods().stream().filter(mod -> mod.getMetadata().getId().equals(id)).findFirst();
    }

    /** Instances of the classes that the classpath's fabric.mod.json files name under entrypoints.KEY. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        // Each call makes new instances by reflection, whereas Fabric Loader creates each entry
        // point once and returns the same object; only plain class names with a no-argument
        // constructor work here, not the loader's adapter objects or method and field references.
        List<T> entrypoints = new ArrayList<>();
        try {
            Enumeration<URL> urls = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    JsonObject points = json.getAsJsonObject("entrypoints");
                    if (points != null && points.has(key)) {
                        for (JsonElement name : points.getAsJsonArray(key)) {
                            entrypoints.add(type.cast(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()));
                        }
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException ex) {
            throw new IllegalStateException("Failed to create the " + key + " entry points", ex);
        }
        return entrypoints;
    }

    /**
     * The list is read again on each call and holds only mods with a fabric.mod.json, without the
     * loader's built-in entries such as minecraft and java, so isModLoaded("minecraft") is false
     * here.
     */
    public Collection<ModContainer> getAllMods() {
        List<ModContainer> mods = new ArrayList<>();
        try {
            Enumeration<URL> urls = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    mods.add(read(in));
                }
            }
            Path modsDir = getGameDir().resolve("mods");
            if (Files.isDirectory(modsDir)) {
                try (Stream<Path> jars = Files.list(modsDir)) {
                    for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                        readJar(jar, mods);
                    }
                }
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Failed to list mods", ex);
        }
        return mods;
    }

    private static void readJar(Path jar, List<ModContainer> mods) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json");
            if (entry != null) {
                try (InputStream in = zip.getInputStream(entry)) {
                    mods.add(read(in));
                }
            }
        } catch (IOException ignored) {
            // Not a readable jar: the loader skips it.
        }
    }

    private static ModContainer read(InputStream in) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        String id = json.get("id").getAsString();
        String version = json.has("version") ? json.get("version").getAsString() : "0";
        ModMetadata metadata = new ModMetadata() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Version getVersion() {
                return () -> version;
            }
        };
        return () -> metadata;
    }
}
