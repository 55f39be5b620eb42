// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

/** Text. */
public interface class_2561 extends class_5348 {
    static class_5250 method_43471(String key) {
        return new class_5250(null, key, new Object[0]);
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(null, key, args == null ? new Object[0] : args);
    }

    static class_5250 method_43470(String text) {
        return new class_5250(text == null ? "" : text, null, null);
    }

    static class_5250 method_43473() {
        return method_43470("");
    }

    /**
     * Nests this under empty text instead of copying it.
     */
    default class_5250 method_27661() {
        class_5250 copy = method_43470("");
        copy.method_10852(this);
        return copy;
    }

    default String getString() {
        StringBuilder out = new StringBuilder();
        visitStyled(class_2583.field_24360, (style, text) -> out.append(text));
        return out.toString();
    }
}
