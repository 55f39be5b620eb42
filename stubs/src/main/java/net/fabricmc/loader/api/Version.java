// Stand-in for the Fabric Loader API so the mod builds and runs without the loader; not the loader's code.
package net.fabricmc.loader.api;

/** A mod's version. */
public interface Version {
    String getFriendlyString();
}
