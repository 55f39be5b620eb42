// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** TextRenderer: a fixed-width font, every character 6 pixels wide and 9 high. */
public class class_327 {
    /**
     * Every code point counts 6 pixels here, section-sign formatting codes included, while the
     * game's font gives each glyph its own advance and gives formatting codes no width, so widths
     * and wrap points here differ from the game's.
     */
    static final int CHAR_WIDTH = 6;

    public final int field_2000 = 9;

    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int method_27525(class_5348 text) {
        return method_1727(text == null ? "" : plain(text));
    }

    public int method_30880(class_5481 text) {
        int[] count = {0};
        text.accept((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    /** Splits at line breaks, then wraps each line at the last space that fits, or mid-word when none does. */
    public List<class_5481> method_1728(class_5348 text, int width) {
        List<Integer> codePoints = new ArrayList<>();
        List<class_2583> styles = new ArrayList<>();
        text.visitStyled(class_2583.field_24360, (style, run) -> run.codePoints().forEach(cp -> {
            codePoints.add(cp);
            styles.add(style);
        }));
        int perLine = Math.max(1, width / CHAR_WIDTH);
        List<class_5481> lines = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= codePoints.size(); i++) {
            if (i == codePoints.size() || codePoints.get(i) == '\n') {
                wrap(codePoints, styles, start, i, perLine, lines);
                start = i + 1;
            }
        }
        return lines;
    }

    private static void wrap(List<Integer> cps, List<class_2583> styles, int from, int to, int perLine, List<class_5481> out) {
        while (to - from > perLine) {
            int cut = from + perLine;
            int space = -1;
            for (int i = cut; i > from; i--) {
                if (cps.get(i) == ' ') {
                    space = i;
                    break;
                }
            }
            if (space > from) {
                out.add(line(cps, styles, from, space));
                from = space + 1;
            } else {
                out.add(line(cps, styles, from, cut));
                from = cut;
            }
        }
        out.add(line(cps, styles, from, to));
    }

    private static class_5481 line(List<Integer> cps, List<class_2583> styles, int from, int to) {
        List<Integer> lineCps = List.copyOf(cps.subList(from, to));
        List<class_2583> lineStyles = List.copyOf(styles.subList(from, to));
        return visitor -> {
            for (int i = 0; i < lineCps.size(); i++) {
                if (!visitor.accept(i, lineStyles.get(i), lineCps.get(i))) {
                    return false;
                }
            }
            return true;
        };
    }

    public class_5225 method_27527() {
        return new class_5225();
    }

    static String plain(class_5348 text) {
        StringBuilder out = new StringBuilder();
        text.visitStyled(class_2583.field_24360, (style, run) -> out.append(run));
        return out.toString();
    }

    static String plain(class_5481 text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
