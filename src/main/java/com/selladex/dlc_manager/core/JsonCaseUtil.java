package com.selladex.dlc_manager.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Gson helpers that match member names ignoring case. */
public final class JsonCaseUtil {
    private JsonCaseUtil() {
    }

    public static JsonElement getIgnoreCase(JsonObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        if (obj.has(key)) {
            return obj.get(key);
        }
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static JsonObject getObjectIgnoreCase(JsonObject obj, String key) {
        JsonElement value = getIgnoreCase(obj, key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    public static JsonArray getArrayIgnoreCase(JsonObject obj, String key) {
        JsonElement value = getIgnoreCase(obj, key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    public static String getStringIgnoreCase(JsonObject obj, String key, String def) {
        JsonElement value = getIgnoreCase(obj, key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : def;
    }

    public static boolean getBooleanIgnoreCase(JsonObject obj, String key, boolean def) {
        JsonElement value = getIgnoreCase(obj, key);
        if (value == null || !value.isJsonPrimitive()) {
            return def;
        }
        String text = value.getAsString().trim();
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(text.toLowerCase(Locale.ROOT));
        }
        return def;
    }

    public static long getLongIgnoreCase(JsonObject obj, String key, long def) {
        JsonElement value = getIgnoreCase(obj, key);
        try {
            return value != null && value.isJsonPrimitive() ? value.getAsLong() : def;
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /** The trimmed, non-blank strings of the array under key; an absent key gives an empty list. */
    public static List<String> getStringListIgnoreCase(JsonObject obj, String key) {
        List<String> values = new ArrayList<>();
        JsonArray array = getArrayIgnoreCase(obj, key);
        if (array != null) {
            for (JsonElement element : array) {
                if (element != null && element.isJsonPrimitive() && !element.getAsString().isBlank()) {
                    values.add(element.getAsString().trim());
                }
            }
        }
        return values;
    }

    /** A language map such as {"en_us": "Name"}, keyed by normalized language keys; a plain string counts for en_us. */
    public static Map<String, String> getLangMapIgnoreCase(JsonObject obj, String key) {
        Map<String, String> map = new LinkedHashMap<>();
        JsonElement value = getIgnoreCase(obj, key);
        if (value != null && value.isJsonPrimitive()) {
            map.put("en_us", value.getAsString());
        } else if (value != null && value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                String lang = normalizeLangKey(entry.getKey());
                if (lang != null && entry.getValue().isJsonPrimitive()) {
                    map.put(lang, entry.getValue().getAsString());
                }
            }
        }
        return map;
    }

    /** "en-US" gives "en_us"; null or blank gives null. */
    public static String normalizeLangKey(String key) {
        if (key == null || key.isBlank()) {
            return null;
        }
        return key.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    public static void removeIgnoreCase(JsonObject obj, String key) {
        if (obj == null || key == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        for (String name : obj.keySet()) {
            if (name.equalsIgnoreCase(key)) {
                names.add(name);
            }
        }
        names.forEach(obj::remove);
    }
}
