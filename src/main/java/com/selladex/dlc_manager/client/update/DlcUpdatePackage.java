package com.selladex.dlc_manager.client.update;

import java.nio.file.Path;

/** An update package in the update folder and its manifest. */
public class DlcUpdatePackage {
    private final Path path;
    private final DlcUpdateManifest manifest;

    /**
     * Nothing here checks that manifest is the one read from path.
     */
    public DlcUpdatePackage(Path path, DlcUpdateManifest manifest) {
        this.path = path;
        this.manifest = manifest;
    }

    public Path getPath() {
        return path;
    }

    public DlcUpdateManifest getManifest() {
        return manifest;
    }
}
