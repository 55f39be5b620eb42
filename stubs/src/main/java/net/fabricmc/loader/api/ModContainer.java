// Stand-in for the Fabric Loader API so the mod builds and runs without the loader; not the loader's code.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** A loaded mod. */
public interface ModContainer {
    ModMetadata getMetadata();
}
