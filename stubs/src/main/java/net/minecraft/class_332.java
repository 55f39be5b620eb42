// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** DrawContext: records what a screen draws, so that its content can be printed and checked. */
public class class_332 {
    /** A string drawn at (x, y) in screen coordinates, with the scale it was drawn under. */
    public record Drawn(String text, int x, int y, int color, float scale) {
    }

    public final List<Drawn> strings = new ArrayList<>();
    public final List<int[]> fills = new ArrayList<>();
    public final List<int[]> scissors = new ArrayList<>();
    private final class_4587 matrices = new class_4587();

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        fills.add(new int[]{matrices.x(x1), matrices.y(y1), matrices.x(x2), matrices.y(y2), color});
    }

    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        method_25300(font, class_327.plain(text), centerX, y, color);
    }

    public void method_35719(class_327 font, class_5481 text, int centerX, int y, int color) {
        method_25300(font, class_327.plain(text), centerX, y, color);
    }

    public void method_25300(class_327 font, String text, int centerX, int y, int color) {
        method_51433(font, text, centerX - font.method_1727(text) / 2, y, color, true);
    }

    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, class_327.plain(text), x, y, color, shadow);
    }

    public int method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, class_327.plain(text), x, y, color, shadow);
    }

    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        int[] clip = scissors.isEmpty() ? null : scissors.get(scissors.size() - 1);
        if (clip != null && (matrices.y(y) < clip[1] || matrices.y(y) >= clip[3])) {
            return x + font.method_1727(text);
        }
        strings.add(new Drawn(text, matrices.x(x), matrices.y(y), color, matrices.scale()));
        return x + font.method_1727(text);
    }

    public void method_51447(class_327 font, List<? extends class_5481> lines, int x, int y) {
        // Lines sit 10 apart; the game also keeps tooltips on screen and adds 2 pixels under the
        // first line.
        int lineY = y - 12;
        for (class_5481 line : lines) {
            method_51430(font, line, x + 12, lineY, 0xFFFFFF, true);
            lineY += 10;
        }
    }

    public class_4587 method_51448() {
        return matrices;
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        // Pushed as given; the game intersects it with the enclosing area.
        scissors.add(new int[]{x1, y1, x2, y2});
    }

    public void method_44380() {
        if (!scissors.isEmpty()) {
            scissors.remove(scissors.size() - 1);
        }
    }

    /** Every string drawn so far, top to bottom, in drawing order within a row, as "y: text". */
    public String dump() {
        return dump(false);
    }

    /** The same, as "x,y: text" when withX is set. */
    public String dump(boolean withX) {
        StringBuilder out = new StringBuilder();
        strings.stream().filter(d -> !d.text().isBlank()).sorted((a, b) -> Integer.compare(a.y(), b.y()))
                .forEach(d -> out.append(withX ? d.x() + "," : "").append(d.y()).append(": ").append(d.text()).append('\n'));
        return out.toString();
    }
}
