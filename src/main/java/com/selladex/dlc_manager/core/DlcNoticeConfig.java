package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

/**
 * The notice in a DLC root's notice.json: "frequency" ("once" shows it at one start only,
 * "always" at every start until the player ticks never-show), "title", "subhead" ({"enabled",
 * "text"}), "contents" (Markdown) and "contentUrl" (where newer contents may be read), each text as
 * a string or per language, and "neverShow".
 */
public class DlcNoticeConfig {
    public enum ShowFrequency {
        ONCE,
        ALWAYS
    }

    /** A text per language. */
    public static class LocalizedText {
        private final Map<String, String> texts;

        LocalizedText(Map<String, String> texts) {
            this.texts = texts;
        }

        /** The text in the language, else in en_us, else any; "" when there is none. */
        public String resolve(String lang) {
            return DlcTooltipLoader.resolveLang(texts, lang, "");
        }
    }

    public static class Subhead {
        public boolean enabled;
        public LocalizedText text;
    }

    private final Path file;
    private final JsonObject json;
    private final Subhead subhead = new Subhead();

    private DlcNoticeConfig(Path file, JsonObject json) {
        this.file = file;
        this.json = json;
        // The subhead is read once here; later changes to json do not reach it.
        JsonObject sub = JsonCaseUtil.getObjectIgnoreCase(json, "subhead");
        subhead.enabled = JsonCaseUtil.getBooleanIgnoreCase(sub, "enabled", false);
        subhead.text = new LocalizedText(JsonCaseUtil.getLangMapIgnoreCase(sub, "text"));
    }

    /** The notice of the DLC root, or null when it has none. */
    public static DlcNoticeConfig load(Path dlcRoot) {
        Path file = dlcRoot == null ? null : JsonFormatUtil.resolveConfigPath(dlcRoot, "notice");
        JsonObject json = file == null ? null : JsonConfigIO.read(file, JsonConfigIO.Layout.GENERIC);
        return json == null ? null : new DlcNoticeConfig(file, json);
    }

    public ShowFrequency getShowFrequency() {
        // Only "once", in any case and with surrounding spaces, gives ONCE. A missing, blank or
        // unknown value means ALWAYS.
        String value = JsonCaseUtil.getStringIgnoreCase(json, "frequency", "always").trim().toUpperCase(Locale.ROOT);
        return value.equals("ONCE") ? ShowFrequency.ONCE : ShowFrequency.ALWAYS;
    }

    public LocalizedText getTitle() {
        // Built anew on each call, so it reflects json as it is now.
        return new LocalizedText(JsonCaseUtil.getLangMapIgnoreCase(json, "title"));
    }

    public Subhead getSubhead() {
        return subhead;
    }

    public LocalizedText getContents() {
        return new LocalizedText(JsonCaseUtil.getLangMapIgnoreCase(json, "contents"));
    }

    public String getContentUrl(String lang) {
        return DlcTooltipLoader.resolveLang(JsonCaseUtil.getLangMapIgnoreCase(json, "contentUrl"), lang, "");
    }

    /** Reads the contents from the language's URL; null when that fails. It blocks. */
    public String resolveContents(String lang) {
        String url = getContentUrl(lang);
        if (url.isBlank()) {
            return null;
        }
        try {
            // A fresh temporary folder per call keeps concurrent reads from writing the same
            // notice.md.
            Path dir = Files.createTempDirectory("dlc-notice");
            Path body = DlcDownloadService.download(url, dir, "notice.md", null, null);
            String text = Files.readString(body);
            // The file goes before its folder, because Files.delete fails on a folder that is not
            // empty.
            Files.delete(body);
            Files.delete(dir);
            return text;
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    public boolean isNeverShow() {
        return JsonCaseUtil.getBooleanIgnoreCase(json, "neverShow", false);
    }

    public void setNeverShow(boolean neverShow) {
        // Removing first drops a key spelled in another case, such as "NeverShow", so it cannot
        // sit beside the new one.
        JsonCaseUtil.removeIgnoreCase(json, "neverShow");
        json.addProperty("neverShow", neverShow);
    }

    public void save() {
        // Writes the whole object back, so the keys this class does not read are kept as they were
        // read.
        JsonConfigIO.write(file, json, JsonConfigIO.Layout.GENERIC);
    }
}
