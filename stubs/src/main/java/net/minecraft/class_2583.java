// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

import java.util.Objects;

/** Style: immutable; each with* returns a new instance. A null field means "not set" and is taken from the parent. */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null, null);

    /**
     * Unlike the game's Style, there is no hover event or font, so text styled with them cannot be
     * built here.
     */
    final Integer color;
    final Boolean bold;
    final Boolean italic;
    final Boolean underlined;
    final Boolean strikethrough;
    final Boolean obfuscated;
    final class_2558 clickEvent;
    final String insertion;

    private class_2583(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                       Boolean obfuscated, class_2558 clickEvent, String insertion) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.insertion = insertion;
    }

    public String method_10955() {
        return insertion;
    }

    public class_2583 method_10975(String value) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, value);
    }

    public class_2583 method_10958(class_2558 value) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, value, insertion);
    }

    public class_2583 method_10977(class_124 value) {
        return withColor(value == null ? null : value.colorValue);
    }

    public class_2583 method_36139(int rgb) {
        return withColor(rgb);
    }

    private class_2583 withColor(Integer rgb) {
        return new class_2583(rgb, bold, italic, underlined, strikethrough, obfuscated, clickEvent, insertion);
    }

    public class_2583 method_10982(Boolean value) {
        return new class_2583(color, value, italic, underlined, strikethrough, obfuscated, clickEvent, insertion);
    }

    public class_2583 method_10978(Boolean value) {
        return new class_2583(color, bold, value, underlined, strikethrough, obfuscated, clickEvent, insertion);
    }

    public class_2583 method_30938(Boolean value) {
        return new class_2583(color, bold, italic, value, strikethrough, obfuscated, clickEvent, insertion);
    }

    public class_2583 method_36140(Boolean value) {
        return new class_2583(color, bold, italic, underlined, value, obfuscated, clickEvent, insertion);
    }

    public class_2583 method_36141(Boolean value) {
        return new class_2583(color, bold, italic, underlined, strikethrough, value, clickEvent, insertion);
    }

    /** The fields this style leaves unset are taken from the parent. */
    class_2583 withParent(class_2583 parent) {
        if (parent == null || parent == field_24360) {
            return this;
        }
        return new class_2583(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent, insertion != null ? insertion : parent.insertion);
    }

    class_2583 withFormatting(class_124 formatting) {
        // Every formatting without a colour is applied as bold here, whereas the game's Style sets
        // the matching flag, such as italic or underline, or clears the style for reset.
        return formatting.colorValue != null ? method_10977(formatting) : method_10982(true);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2583 s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(insertion, s.insertion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, insertion);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + ", clickEvent=" + clickEvent
                + ", insertion=" + insertion + "}";
    }
}
