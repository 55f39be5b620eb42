// Stand-in for the Fabric Loader API so the mod builds and runs without the loader; not the loader's code.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** What fabric.mod.json says of a mod. */
public interface ModMetadata {
    String getId();

    Version getVersion();
}
