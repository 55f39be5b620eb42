package com.selladex.dlc_manager.client.download;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** File names for downloads. */
public final class DlcDownloadUtil {
    private DlcDownloadUtil() {
    }

    /** The last segment of the URL's path, decoded; null when there is none. */
    public static String extractFileNameFromUrl(String url) {
        try {
            // The raw path is cut at the last slash before decoding, so an encoded %2F stays part
            // of the name.
            String path = URI.create(url.trim()).getRawPath();
            // A path ending in a slash names a folder, not a file.
            if (path == null || path.isEmpty() || path.endsWith("/")) {
                return null;
            }
            return URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** The name without folders and without characters that file systems refuse; blank or "." gives "". */
    public static String sanitizeFileName(String name) {
        if (name == null) {
            return null;
        }
        // Both slash kinds are cut, so the name keeps no folder part from either system.
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        String clean = base.replaceAll("[:*?\"<>|\\p{Cntrl}]", "_").trim();
        // "." and ".." would name folders, so they give "".
        return clean.equals(".") || clean.equals("..") ? "" : clean;
    }
}
