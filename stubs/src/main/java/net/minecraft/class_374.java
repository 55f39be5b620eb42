// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** ToastManager: the toasts shown, as title and description. */
public class class_374 {
    final List<Object[]> shown = new ArrayList<>();

    public List<String> describe() {
        List<String> out = new ArrayList<>();
        for (Object[] toast : shown) {
            out.add(((class_2561) toast[1]).getString() + ": " + ((class_2561) toast[2]).getString());
        }
        return out;
    }
}
