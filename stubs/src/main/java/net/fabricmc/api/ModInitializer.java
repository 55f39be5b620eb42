// Stand-in for the Fabric Loader API so the mod builds and runs without the loader; not the loader's code.
package net.fabricmc.api;

/** The main entry point, called on both sides. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
