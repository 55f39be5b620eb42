/*
 * Checks that DlcMarkdownRenderer turns one Markdown sample into styled text and into wrapped
 * lines. It also checks what the renderer reports for each wrapped line: heading scale, line
 * height and whether the line is a horizontal rule.
 */
package com.selladex.dlc_manager.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_5481;

import org.junit.jupiter.api.Test;

class DlcMarkdownRendererTest {
    private final class_327 font = new class_327();

    /**
     * Maps each styled run's text to its style in visit order; a text that occurs twice keeps only
     * its last style.
     */
    private static Map<String, class_2583> runs(class_2561 text) {
        Map<String, class_2583> runs = new LinkedHashMap<>();
        text.visitStyled(class_2583.field_24360, (style, run) -> runs.put(run, style));
        return runs;
    }

    /**
     * Flattens a wrapped line to its code points and drops the styles.
     */
    private static String plain(class_5481 line) {
        StringBuilder out = new StringBuilder();
        line.accept((i, style, cp) -> {
            out.appendCodePoint(cp);
            return true;
        });
        return out.toString();
    }

    @Test
    void rendersMarkdownIntoStyledWrappedLines() {
        String markdown = "# Title\n\n- *it* **bold** ~~gone~~\n- [site](https://example.org) a++under++b &cred\n\n---\n\n3. third";
        class_2561 text = DlcMarkdownRenderer.renderMarkdownComponent(markdown);
        // Blank lines between blocks vanish, the rule becomes a single-space line, and the ordered
        // item keeps its number 3.
        assertEquals("Title\n• it bold gone\n• site aunderb red\n \n3. third", text.getString());

        Map<String, class_2583> runs = runs(text);
        class_2583 empty = class_2583.field_24360;
        // Besides bold, the heading style carries the string __dlc_heading__:1.
        assertEquals(empty.method_10982(true).method_10975("__dlc_heading__:1"), runs.get("Title"));
        assertEquals(empty.method_10978(true), runs.get("it"));
        assertEquals(empty.method_10982(true), runs.get("bold"));
        assertEquals(empty.method_36140(true), runs.get("gone"));
        assertEquals(empty.method_30938(true).method_36139(0x4EA1FF)
                .method_10958(new class_2558(class_2558.class_2559.field_11749, "https://example.org")), runs.get("site"));
        assertEquals(empty.method_30938(true), runs.get("under"));
        assertEquals(empty.method_36139(0xFF5555), runs.get("red"));

        // At width 60, "• it bold gone" breaks into "• it bold" and "gone", and the rule lands at
        // index 6.
        List<class_5481> lines = DlcMarkdownRenderer.wrapMarkdown(font, markdown, 60);
        List<String> plain = new ArrayList<>();
        lines.forEach(line -> plain.add(plain(line)));
        assertEquals(List.of("Title", "• it bold", "gone", "• site", "aunderb", "red", " ", "3. third"), plain);

        // The heading scales by 1.25 at width 60 but not at width 30; its height from a base of 9
        // is 9 × 1.25 = 11.25, reported as 11.
        assertEquals(1.25f, DlcMarkdownRenderer.getHeadingScale(font, lines.get(0), 60));
        assertEquals(11, DlcMarkdownRenderer.getLineHeight(font, lines.get(0), 9, 60));
        assertEquals(1.0f, DlcMarkdownRenderer.getHeadingScale(font, lines.get(0), 30));
        assertEquals(1f, DlcMarkdownRenderer.getHeadingScale(font, lines.get(1), 60));
        assertTrue(DlcMarkdownRenderer.isHrLine(lines.get(6)));
        assertFalse(DlcMarkdownRenderer.isHrLine(lines.get(4)));
        // Input that is only whitespace yields no lines.
        assertTrue(DlcMarkdownRenderer.wrapMarkdown(font, "  ", 60).isEmpty());
    }
}
