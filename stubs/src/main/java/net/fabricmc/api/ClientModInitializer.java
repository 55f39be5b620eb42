// Stand-in for the Fabric Loader API so the mod builds and runs without the loader; not the loader's code.
package net.fabricmc.api;

/** The client entry point. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
