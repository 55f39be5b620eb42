/*
 * Checks how DlcTextFormatter turns & and § codes into styled text and how it splits multi-line
 * text into wrapped lines. The runs helper flattens parsed text into one "text|style" string per
 * styled run, so whole style sequences compare in one assertion.
 */
package com.selladex.dlc_manager.client.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_327;

import org.junit.jupiter.api.Test;

class DlcTextFormatterTest {
    private static List<String> runs(class_2561 text) {
        List<String> runs = new ArrayList<>();
        text.visitStyled(class_2583.field_24360, (style, run) -> runs.add(run + "|" + style));
        return runs;
    }

    @Test
    void codesStackOnTheBaseStyleAndColourOrResetStartAgain() {
        // Every expected run starts from this base, so codes stack on it rather than replace it.
        class_2583 base = class_2583.field_24360.method_10975("tag");
        class_2583 bold = base.method_10982(true);
        // &l adds one effect and o, n, m and k add more on top; &6 starts again from base with one
        // colour, &r returns to base, and &x plus a trailing § stay as literal text.
        assertEquals(List.of(
                "a|" + base,
                "b|" + bold,
                "c|" + bold.method_10978(true).method_30938(true).method_36140(true).method_36141(true),
                "d|" + base.method_36139(0xFFAA00),
                "e|" + base,
                "f&x§|" + base.method_36139(0x000000)
        ), runs(DlcTextFormatter.parse("a&lb§o&n&m&kc&6d&re§0f&x§", base)));
        assertEquals("plain", DlcTextFormatter.parse("plain").getString());
        assertEquals("", DlcTextFormatter.parse(null).getString());
    }

    @Test
    void splitMultilineSplitsParsesAndWraps() {
        class_327 font = new class_327();
        assertTrue(DlcTextFormatter.splitMultiline(font, "", 60).isEmpty());
        assertTrue(DlcTextFormatter.splitMultiline(font, null, 60).isEmpty());
        List<String> lines = new ArrayList<>();
        // \r\n and \n each end a line, so the blank middle line stays; at width 66 the last line
        // wraps after longer, and &l applies only to the first line.
        DlcTextFormatter.splitMultiline(font, "&lfirst line\r\n\nlong longer words", 66).forEach(line -> {
            StringBuilder out = new StringBuilder();
            line.accept((i, style, cp) -> {
                // A code point gets * when its style equals the empty style with
                // method_10982(true), which is what &l produces.
                out.appendCodePoint(cp).append(style.equals(class_2583.field_24360.method_10982(true)) ? "*" : "");
                return true;
            });
            lines.add(out.toString());
        });
        assertEquals(List.of("f*i*r*s*t* *l*i*n*e*", "", "long longer", "words"), lines);
    }
}
