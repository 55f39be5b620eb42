package com.selladex.dlc_manager.client.text;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

/**
 * Turns text with Minecraft's formatting codes, written with '&' or '§', into styled text. Colour
 * codes 0-9 and a-f start again from the base style with that colour, k-o add obfuscated, bold,
 * strike-through, underline or italic, and r goes back to the base style. Any other pair is kept as
 * written.
 */
public final class DlcTextFormatter {
    private static final String COLOR_CODES = "0123456789abcdef";
    /**
     * Indexed by the position of the code in COLOR_CODES, so both must keep the same order.
     */
    private static final int[] COLORS = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    private DlcTextFormatter() {
    }

    public static class_2561 parse(String raw) {
        return parse(raw, class_2583.field_24360);
    }

    public static class_2561 parse(String raw, class_2583 baseStyle) {
        class_5250 out = class_2561.method_43470("");
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        class_2583 base = baseStyle == null ? class_2583.field_24360 : baseStyle;
        class_2583 style = base;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // A marker as the last character has no code after it and is kept as text.
            if ((c == '&' || c == '§') && i + 1 < raw.length()) {
                // Codes ignore case: "&A" acts like "&a".
                class_2583 next = applyCode(Character.toLowerCase(raw.charAt(i + 1)), style, base);
                if (next != null) {
                    // The text gathered so far keeps the style that was in force before this code.
                    flush(out, run, style);
                    style = next;
                    // Skips the code character so it is not written out.
                    i++;
                    continue;
                }
            }
            run.append(c);
        }
        flush(out, run, style);
        return out;
    }

    /**
     * Splits on line breaks, parses each line and wraps it to maxWidth. Null or "" gives no lines;
     * an empty line in the middle stays as an empty line.
     */
    public static List<class_5481> splitMultiline(class_327 font, String text, int maxWidth) {
        List<class_5481> lines = new ArrayList<>();
        if (font == null || text == null || text.isEmpty()) {
            return lines;
        }
        // The -1 limit keeps trailing empty strings, so "a\n" gives two lines, the second empty;
        // "\r\n" splits like "\n".
        for (String line : text.split("\r?\n", -1)) {
            if (line.isEmpty()) {
                lines.add(class_5481.field_26385);
            } else {
                // A width below 1 is raised to 1.
                lines.addAll(font.method_1728(parse(line), Math.max(1, maxWidth)));
            }
        }
        return lines;
    }

    private static class_2583 applyCode(char code, class_2583 style, class_2583 base) {
        int color = COLOR_CODES.indexOf(code);
        if (color >= 0) {
            // A colour starts from the base, not the current style, so it drops bold, italic and
            // the other flags set before it.
            return base.method_36139(COLORS[color]);
        }
        return switch (code) {
            case 'k' -> style.method_36141(true);
            case 'l' -> style.method_10982(true);
            case 'm' -> style.method_36140(true);
            case 'n' -> style.method_30938(true);
            case 'o' -> style.method_10978(true);
            case 'r' -> base;
            // Unknown code: the caller keeps the marker and the character as plain text.
            default -> null;
        };
    }

    private static void flush(class_5250 out, StringBuilder run, class_2583 style) {
        // Empty runs add nothing, so back-to-back codes leave no empty segments.
        if (run.length() > 0) {
            out.method_10852(class_2561.method_43470(run.toString()).method_27696(style));
            run.setLength(0);
        }
    }
}
