package com.selladex.dlc_manager.client.required;

import java.nio.file.Path;

/** A file the DLC needs from elsewhere: its name, where to download it, and the folder it belongs in. */
public class DlcRequiredEntry {
    private final String fileName;
    private final String url;
    /**
     * Already resolved against the game folder by DlcRequiredManager.
     */
    private final Path targetDir;

    public DlcRequiredEntry(String fileName, String url, Path targetDir) {
        this.fileName = fileName;
        this.url = url;
        this.targetDir = targetDir;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public Path getTargetDir() {
        return targetDir;
    }
}
