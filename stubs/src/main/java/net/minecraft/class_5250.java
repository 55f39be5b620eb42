// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/** MutableText: a literal or a translation, a style and appended siblings. */
public class class_5250 implements class_2561 {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    public class_5250 method_27693(String text) {
        return method_10852(class_2561.method_43470(text));
    }

    public class_5250 method_27692(class_124 formatting) {
        style = style.withFormatting(formatting);
        return this;
    }

    public class_5250 method_27696(class_2583 override) {
        style = override.withParent(style);
        return this;
    }

    @Override
    public void visitStyled(class_2583 parentStyle, BiConsumer<class_2583, String> sink) {
        class_2583 effective = style.withParent(parentStyle);
        String content = literal != null ? literal : LangTable.format(key, args);
        if (!content.isEmpty()) {
            sink.accept(effective, content);
        }
        for (class_2561 sibling : siblings) {
            sibling.visitStyled(effective, sink);
        }
    }

    @Override
    public String toString() {
        // Gives the plain text here, unlike Minecraft, whose MutableText.toString describes the
        // content, siblings and style.
        return getString();
    }
}
