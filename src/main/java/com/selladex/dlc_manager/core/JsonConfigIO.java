package com.selladex.dlc_manager.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Reads the mod's JSON files leniently and writes them pretty-printed. */
public final class JsonConfigIO {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public enum Layout {
        GENERIC
    }

    private JsonConfigIO() {
    }

    /** The file's object, or null when it is missing, not a file, unreadable or not an object. */
    public static JsonObject read(Path path, Layout layout) {
        if (path == null || !Files.isRegularFile(path)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonReader json = new JsonReader(reader);
            json.setLenient(true);
            JsonElement element = JsonParser.parseReader(json);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    public static boolean write(Path path, JsonObject root, Layout layout) {
        try {
            Files.writeString(path, GSON.toJson(root) + "\n", StandardCharsets.UTF_8);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
}
