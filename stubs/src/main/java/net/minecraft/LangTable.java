// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The en_us translations of every assets/NAMESPACE/lang/en_us.json on the classpath, as the game's Language holds them. */
final class LangTable {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    /**
     * Only these two namespaces' en_us.json files are read, whereas the game loads the language
     * file of every namespace its resources provide, so keys from any other namespace come back
     * untranslated.
     */
    private static final String[] NAMESPACES = {"minecraft", "dlc_manager"};
    private static Map<String, String> table;

    private LangTable() {
    }

    static synchronized String lookup(String key) {
        if (table == null) {
            table = new HashMap<>();
            for (String namespace : NAMESPACES) {
                load("assets/" + namespace + "/lang/en_us.json");
            }
        }
        return table.getOrDefault(key, key);
    }

    private static void load(String resource) {
        try {
            Enumeration<URL> urls = LangTable.class.getClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                        table.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Failed to read " + resource, ex);
        }
    }

    static String format(String key, Object[] args) {
        String pattern = lookup(key);
        Matcher matcher = ARG.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String replacement;
            if ("%".equals(matcher.group(2))) {
                replacement = "%";
            } else {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                Object arg = index >= 0 && index < args.length ? args[index] : null;
                replacement = arg instanceof class_2561 text ? text.getString() : String.valueOf(arg);
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
