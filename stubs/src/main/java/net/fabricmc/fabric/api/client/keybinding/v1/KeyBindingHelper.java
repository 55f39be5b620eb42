// Stand-in for Fabric API so the mod builds and runs without it; not Fabric API's code.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

/** Registers the mods' key bindings with the game's controls. */
public final class KeyBindingHelper {
    /** Every binding registered, in order. */
    public static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 binding) {
        // Duplicates are kept here, where Fabric API throws on a repeated translation key.
        REGISTERED.add(binding);
        return binding;
    }
}
