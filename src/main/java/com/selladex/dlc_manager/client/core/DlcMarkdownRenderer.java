/*
 * Turns Markdown text into styled class_2561 components and answers layout questions about the
 * wrapped lines that come out. renderMarkdown parses with a CommonMark parser that also knows
 * strikethrough, walks top-level blocks through appendBlock and appendListItem, and builds inline
 * runs with renderInline, which passes a class_2583 style down the tree so nested emphasis, links
 * and code combine. Headings and thematic breaks carry a marker string in their style, and
 * isHrLine, getHeadingScale and getLineHeight read that marker back from each class_5481 line, so
 * they only give non-default answers for lines that came from this renderer.
 */
package com.selladex.dlc_manager.client.core;

import com.selladex.dlc_manager.client.text.DlcTextFormatter;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

import org.commonmark.ext.gfm.strikethrough.Strikethrough;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;

public final class DlcMarkdownRenderer {
    /**
     * Followed by the heading level, e.g. "__dlc_heading__:2" for a level-two heading;
     * extractHeadingLevel parses the part after this prefix.
     */
    private static final String HEADING_MARKER = "__dlc_heading__:";
    private static final String HR_MARKER = "__dlc_hr__";
    private static final Parser MARKDOWN_PARSER = Parser.builder()
            .extensions(List.of(StrikethroughExtension.create()))
            .build();

    private DlcMarkdownRenderer() {
    }

    /**
     * Null font or null/blank text gives an empty list; otherwise the whole text becomes one
     * component, and the width is clamped to at least 1 so a zero or negative width never reaches
     * method_1728.
     */
    public static List<class_5481> wrapMarkdown(class_327 font, String text, int maxWidth) {
        if (font == null || text == null || text.isBlank()) {
            return List.of();
        }
        class_2561 markdown = renderMarkdownComponent(text);
        return font.method_1728(markdown, Math.max(1, maxWidth));
    }

    public static class_2561 renderMarkdownComponent(String text) {
        if (text == null || text.isBlank()) {
            return class_2561.method_43473();
        }
        return renderMarkdown(text);
    }

    public static boolean isHrLine(class_5481 line) {
        if (line == null) {
            return false;
        }
        // One-element array because the lambda can only capture effectively final locals;
        // returning false stops the visit at the first marked character.
        final boolean[] match = {false};
        line.accept((index, style, codePoint) -> {
            if (style != null && HR_MARKER.equals(style.method_10955())) {
                match[0] = true;
                return false;
            }
            return true;
        });
        return match[0];
    }

    public static float getHeadingScale(class_327 font, class_5481 line, int markdownWidth) {
        if (font == null || line == null) {
            return 1f;
        }
        int level = extractHeadingLevel(line);
        if (level <= 0) {
            return 1f;
        }
        float desired = headingScaleForLevel(level);
        int width = font.method_30880(line);
        if (width <= 0 || markdownWidth <= 0) {
            return desired;
        }
        float maxScale = (float) markdownWidth / width;
        return Math.min(desired, maxScale);
    }

    /**
     * Adds the heading's extra scale to the base step, rounded: lineStep 9 at scale 1.25 adds
     * round(2.25) = 2 for 11, while an ordinary line keeps 9.
     */
    public static int getLineHeight(class_327 font, class_5481 line, int lineStep, int markdownWidth) {
        float scale = getHeadingScale(font, line, markdownWidth);
        return lineStep + Math.round(lineStep * (scale - 1f));
    }

    private static class_2561 renderMarkdown(String text) {
        Node document = MARKDOWN_PARSER.parse(text);
        class_5250 out = class_2561.method_43470("");
        boolean first = true;
        Node node = document.getFirstChild();
        while (node != null) {
            // Top-level blocks are joined by one newline, with none before the first or after the
            // last.
            if (!first) {
                out.method_10852(class_2561.method_43470("\n"));
            }
            appendBlock(out, node);
            first = false;
            node = node.getNext();
        }
        return out;
    }

    private static void appendBlock(class_5250 out, Node node) {
        if (node instanceof Paragraph) {
            out.method_10852(renderInlineChildren(node, class_2583.field_24360));
            return;
        }
        if (node instanceof Heading heading) {
            // Heading text gets method_10982(true) and the marker plus its level, which
            // getHeadingScale reads after wrapping.
            class_2583 headingStyle = class_2583.field_24360
                    .method_10982(true)
                    .method_10975(HEADING_MARKER + heading.getLevel());
            out.method_10852(renderInlineChildren(heading, headingStyle));
            return;
        }
        if (node instanceof BlockQuote) {
            // The prefix carries its own class_124.field_1080 formatting; the quote's paragraphs
            // are rendered back to back with no newline between them.
            out.method_10852(class_2561.method_43470("> ").method_27692(class_124.field_1080));
            out.method_10852(renderInlineChildren(node, class_2583.field_24360));
            return;
        }
        if (node instanceof ThematicBreak) {
            // Only the style matters here: isHrLine finds the line by HR_MARKER, not by this
            // space.
            out.method_10852(class_2561.method_43470(" ").method_27696(
                    class_2583.field_24360
                            .method_10975(HR_MARKER)
                            .method_10977(class_124.field_1063)
            ));
            return;
        }
        if (node instanceof BulletList) {
            boolean first = true;
            Node item = node.getFirstChild();
            while (item != null) {
                if (item instanceof ListItem) {
                    if (!first) {
                        out.method_10852(class_2561.method_43470("\n"));
                    }
                    out.method_10852(class_2561.method_43470("• "));
                    appendListItem(out, item);
                    first = false;
                }
                item = item.getNext();
            }
            return;
        }
        if (node instanceof OrderedList ordered) {
            // Numbering starts at the list's own start number, so a list written from 3 shows "3.
            // ", "4. " and so on.
            int index = ordered.getStartNumber();
            boolean first = true;
            Node item = node.getFirstChild();
            while (item != null) {
                if (item instanceof ListItem) {
                    if (!first) {
                        out.method_10852(class_2561.method_43470("\n"));
                    }
                    out.method_10852(class_2561.method_43470(index + ". "));
                    appendListItem(out, item);
                    index += 1;
                    first = false;
                }
                item = item.getNext();
            }
            return;
        }
        out.method_10852(renderInlineChildren(node, class_2583.field_24360));
    }

    /**
     * Paragraphs stay on the bullet's line; any further child block starts on a new line, and a
     * nested list recurses through appendBlock with no added indentation.
     */
    private static void appendListItem(class_5250 out, Node item) {
        boolean first = true;
        Node child = item.getFirstChild();
        while (child != null) {
            if (!first) {
                out.method_10852(class_2561.method_43470("\n"));
            }
            if (child instanceof Paragraph) {
                out.method_10852(renderInlineChildren(child, class_2583.field_24360));
            } else {
                appendBlock(out, child);
            }
            first = false;
            child = child.getNext();
        }
    }

    private static class_5250 renderInlineChildren(Node parent, class_2583 style) {
        class_5250 result = class_2561.method_43470("");
        Node child = parent.getFirstChild();
        while (child != null) {
            result.method_10852(renderInline(child, style));
            child = child.getNext();
        }
        return result;
    }

    /**
     * Style accumulates on the way down, so strong text inside emphasis carries both
     * method_10978(true) and method_10982(true); unlisted node kinds pass the current style on to
     * their children.
     */
    private static class_2561 renderInline(Node node, class_2583 style) {
        if (node instanceof Text text) {
            return renderTextWithFormatting(text.getLiteral(), style);
        }
        if (node instanceof Emphasis) {
            return renderInlineChildren(node, style.method_10978(true));
        }
        if (node instanceof StrongEmphasis) {
            return renderInlineChildren(node, style.method_10982(true));
        }
        if (node instanceof Strikethrough) {
            return renderInlineChildren(node, style.method_36140(true));
        }
        if (node instanceof Link link) {
            // The click event is built from the raw destination, which is not checked here.
            class_2583 linkStyle = style.method_30938(true)
                    .method_36139(0x4EA1FF)
                    .method_10958(new class_2558(class_2558.class_2559.field_11749, link.getDestination()));
            return renderInlineChildren(link, linkStyle);
        }
        if (node instanceof Code code) {
            // Clears the flag Emphasis sets through method_10978, and the literal is emitted as is
            // without going through DlcTextFormatter.
            class_2583 codeStyle = style.method_10977(class_124.field_1080).method_10978(false);
            return class_2561.method_43470(code.getLiteral()).method_27696(codeStyle);
        }
        // Soft breaks become real newlines too, so source line breaks inside a paragraph are kept
        // rather than joined.
        if (node instanceof SoftLineBreak || node instanceof HardLineBreak) {
            return class_2561.method_43470("\n").method_27696(style);
        }
        return renderInlineChildren(node, style);
    }

    /**
     * Parts between "++" markers toggle method_30938(true) before going to DlcTextFormatter.parse:
     * "a++b++c" gives "a" and "c" in the base style and "b" toggled, and an unpaired "a++b" leaves
     * "b" toggled to the end.
     */
    private static class_2561 renderTextWithFormatting(String raw, class_2583 style) {
        if (raw == null || raw.isEmpty()) {
            return class_2561.method_43473();
        }
        String marker = "++";
        int index = raw.indexOf(marker);
        if (index < 0) {
            return DlcTextFormatter.parse(raw, style);
        }
        class_5250 result = class_2561.method_43470("");
        int pos = 0;
        boolean underline = false;
        while (index >= 0) {
            String chunk = raw.substring(pos, index);
            // Empty chunks, as between adjacent markers in "++++", are skipped but still flip the
            // flag.
            if (!chunk.isEmpty()) {
                result.method_10852(DlcTextFormatter.parse(chunk, underline ? style.method_30938(true) : style));
            }
            underline = !underline;
            pos = index + marker.length();
            index = raw.indexOf(marker, pos);
        }
        String tail = raw.substring(pos);
        if (!tail.isEmpty()) {
            result.method_10852(DlcTextFormatter.parse(tail, underline ? style.method_30938(true) : style));
        }
        return result;
    }

    /**
     * Returns 0 when no character carries the marker; only the first marked character is read, and
     * a suffix that is not a number counts as level 1.
     */
    private static int extractHeadingLevel(class_5481 line) {
        final int[] level = {0};
        line.accept((index, style, codePoint) -> {
            if (style == null) {
                return true;
            }
            String marker = style.method_10955();
            if (marker == null || !marker.startsWith(HEADING_MARKER)) {
                return true;
            }
            String raw = marker.substring(HEADING_MARKER.length());
            try {
                level[0] = Integer.parseInt(raw);
            } catch (NumberFormatException ignored) {
                level[0] = 1;
            }
            return false;
        });
        return level[0];
    }

    private static float headingScaleForLevel(int level) {
        return switch (level) {
            case 1 -> 1.25f;
            case 2 -> 1.15f;
            case 3 -> 1.08f;
            // Levels 4 and beyond stay at normal size though still bold.
            default -> 1.0f;
        };
    }
}
