// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

/** KeyBinding: a named key; each press is counted until the mod takes it. */
public class class_304 {
    private final String translationKey;
    private final int code;
    private final String category;
    private int timesPressed;

    public class_304(String translationKey, int code, String category) {
        this.translationKey = translationKey;
        this.code = code;
        this.category = category;
    }

    /** True once for each press not taken yet. */
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    public String translationKey() {
        return translationKey;
    }

    public void press() {
        timesPressed++;
    }
}
