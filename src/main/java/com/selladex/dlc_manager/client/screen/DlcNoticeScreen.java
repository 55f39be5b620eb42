/*
 * Shows a modal notice panel with a title, an optional right-aligned subhead and a scrollable
 * markdown body, all taken from DlcNoticeConfig for the client's current language. layoutText
 * recomputes panel geometry, wrapped lines and scroll limits on init, on every render and when
 * contents change. The tick handler watches for a language change and polls a background
 * CompletableFuture that may fetch remote contents, swapping them in once it is done. Drawing and
 * the mouse handlers share the scroll state and use the same per-line heights. Closing stores the
 * never-show checkbox, when present, before returning to the parent screen.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.DlcNoticeConfig;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class DlcNoticeScreen extends class_437 {
  private final class_437 parent;
  private final DlcNoticeConfig config;
  private class_4286 neverShowBox;
  private class_4185 readButton;

  /**
   * The wrapped lines start empty so that render and click handlers can iterate over them before
   * layoutText has run.
   */
  private List<class_5481> bodyLines = List.of();
  private List<class_5481> subheadLines = List.of();
  private class_5481 subheadLine;
  private String titleText = "";
  private String subheadText = "";
  private boolean subheadEnabled = false;

  private int panelLeft;
  private int panelTop;
  private int panelWidth;
  private int panelHeight;
  /**
   * The body's scroll position in pixels, clamped to 0..maxScroll by layoutText, the wheel handler
   * and the drag handlers.
   */
  private int scrollOffset;
  private int maxScroll;
  private int contentTop;
  private int contentBottom;
  private int visibleHeight;
  private int totalContentHeight;
  /**
   * The font line height plus 2 px: the base height of a body line and the distance scrolled per
   * wheel notch.
   */
  private int lineStep;
  /**
   * The width the body was wrapped to, passed back to the renderer so heading scale and line
   * height are measured against the same width.
   */
  private int markdownWidth;

  private int scrollbarX;
  private int scrollbarTop;
  private int scrollbarBottom;
  /**
   * Set only in drawScrollBar, so the drag math uses the knob height from the last frame, which is
   * 0 before the first draw.
   */
  private int scrollbarHeight;
  private boolean draggingScrollbar;
  /**
   * A drag moves relative to the mouse Y and offset recorded when the drag started.
   */
  private int dragStartY;
  private int dragStartScroll;
  /**
   * Starts empty, so the first layout with a non-empty language code starts a resolve.
   */
  private String contentLang = "";
  private String resolvedContents = "";
  /**
   * True while contentFuture runs; the tick handler clears both once the future finishes.
   */
  private boolean loadingRemoteContent;
  private CompletableFuture<String> contentFuture;

  public DlcNoticeScreen(class_437 parent, DlcNoticeConfig config) {
    super(class_2561.method_43471("dlc_manager.notice_title"));
    this.parent = parent;
    this.config = config;
  }

  protected void method_25426() {
    // Must run first, because the widget positions below read the panel bounds it computes.
    layoutText();

    boolean showNeverBox = config.getShowFrequency() != DlcNoticeConfig.ShowFrequency.ONCE;
    // This equals contentBottom from layoutText (panel bottom - 26 - 8), so the clipped body ends
    // exactly where the widgets begin.
    int checkboxY = panelTop + panelHeight - 34;
    int checkboxX = panelLeft + 14;
    if (showNeverBox) {
      neverShowBox = DlcScreenCompat.createCheckbox(this.field_22793, checkboxX, checkboxY, 56, 20,
          class_2561.method_43471("dlc_manager.notice.never_show"), config.isNeverShow());

      method_37063(neverShowBox);
    } else {
      neverShowBox = null;
    }

    int buttonWidth = 80;
    int buttonX = panelLeft + panelWidth - buttonWidth - 14;
    // The button goes through method_25419, so the checkbox is saved the same way as on any other
    // close.
    readButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.notice.read"),
            btn -> method_25419())
        .method_46434(buttonX, checkboxY, buttonWidth, 18)
        .method_46431();

    method_37063(readButton);
  }

  @Override
  public void method_25393() {
    super.method_25393();
    String lang = class_310.method_1551().field_1690.field_1883;
    // A language change restarts resolution and relayouts. The old future is not cancelled, but
    // its result is dropped because contentFuture is replaced, and the return skips polling this
    // tick.
    if (!Objects.equals(lang, contentLang)) {
      beginContentResolve(lang);
      layoutText();
      return;
    }
    if (loadingRemoteContent && contentFuture != null && contentFuture.isDone()) {
      String fallback = config.getContents().resolve(contentLang);
      try {
        // getNow cannot block here because isDone was checked. A future that failed makes getNow
        // throw, and the catch then falls back to the config contents.
        String loaded = contentFuture.getNow(fallback);
        resolvedContents = (loaded == null || loaded.isBlank()) ? fallback : loaded;
      } catch (Exception ignored) {
        resolvedContents = fallback;
      }
      loadingRemoteContent = false;
      contentFuture = null;
      layoutText();
    }
  }

  public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
    DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
    // Layout runs every frame, so resizes and content swaps show at once and scrollOffset stays
    // clamped.
    layoutText();
    int panelRight = panelLeft + panelWidth;
    int panelBottom = panelTop + panelHeight;
    // A translucent dark fill, then border strips: 2 px on the top and left, 1 px on the bottom
    // and right.
    guiGraphics.method_25294(panelLeft, panelTop, panelRight, panelBottom, 0xCC101215);
    guiGraphics.method_25294(panelLeft, panelTop, panelRight, panelTop + 2, 0xFF2A2F36);
    guiGraphics.method_25294(panelLeft, panelBottom - 1, panelRight, panelBottom, 0xFF2A2F36);
    guiGraphics.method_25294(panelLeft, panelTop, panelLeft + 2, panelBottom, 0xFF2A2F36);
    guiGraphics.method_25294(panelRight - 1, panelTop, panelRight, panelBottom, 0xFF2A2F36);

    int titleY = panelTop + 10;
    guiGraphics.method_27534(this.field_22793, DlcTextFormatter.parse(titleText), this.field_22789 / 2, titleY, 0xFFFFFF);

    if (subheadEnabled && !subheadLines.isEmpty()) {
      int subheadY = titleY + 12;
      for (class_5481 line : subheadLines) {
        int subheadWidth = this.field_22793.method_30880(line);
        // Each line is right-aligned 14 px inside the panel edge but clamped to the left padding.
        // For panelLeft 20, panelWidth 400 and a 100 px line, x = 306.
        int subheadX = panelLeft + panelWidth - 14 - subheadWidth;
        int minX = panelLeft + 14;
        if (subheadX < minX) {
          subheadX = minX;
        }
        guiGraphics.method_51430(this.field_22793, line, subheadX, subheadY, 0xBFC7D5, false);
        subheadY += lineStep;
      }
    }

    int textX = panelLeft + 14;
    // The first body line starts scrollOffset pixels above contentTop.
    int textY = contentTop - scrollOffset;
    guiGraphics.method_44379(panelLeft + 2, contentTop, panelLeft + panelWidth - 2, contentBottom);
    try {
      for (class_5481 line : bodyLines) {
        // A rule line draws a 1 px line through the middle of its step, only when that y lies
        // inside the content area, and always advances by lineStep.
        if (DlcMarkdownRenderer.isHrLine(line)) {
          int y = textY + lineStep / 2;
          if (y >= contentTop && y <= contentBottom - 1) {
            int x2 = panelLeft + panelWidth - 14;
            guiGraphics.method_25294(textX, y, x2, y + 1, 0xFF5A5A5A);
          }
          textY += lineStep;
          continue;
        }

        float scale = DlcMarkdownRenderer.getHeadingScale(this.field_22793, line, markdownWidth);
        int drawHeight = DlcMarkdownRenderer.getLineHeight(this.field_22793, line, lineStep, markdownWidth);
        // Only lines that fit fully inside the content area are drawn. With contentBottom 200 and
        // drawHeight 11, the top must be at most 190.
        if (textY >= contentTop && textY <= contentBottom - drawHeight + 1) {
          if (scale > 1.0F) {
            guiGraphics.method_51448().method_22903();
            guiGraphics.method_51448().method_22905(scale, scale, 1.0F);
            // The coordinates are divided by the scale so the scaled matrix puts the heading at
            // textX,textY; push and pop restore the matrix afterward.
            guiGraphics.method_51430(this.field_22793, line, (int) (textX / scale), (int) (textY / scale),
                0xFFFFFF, false);
            guiGraphics.method_51448().method_22909();
          } else {
            guiGraphics.method_51430(this.field_22793, line, textX, textY, 0xE6E6E6, false);
          }
        }
        // The advance is drawHeight, matching countHeadingExtra and the click hit-test.
        textY += drawHeight;
      }
    } finally {
      // The finally block pairs method_44380 with method_44379 even if drawing throws.
      guiGraphics.method_44380();
    }
    drawScrollBar(guiGraphics);

    DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
  }

  private void layoutText() {
    int minDim = Math.min(this.field_22789, this.field_22790);
    // The margin is 3% of the smaller screen side, clamped to 12..20. For 854x480: 480 * 0.03 =
    // 14.4, giving 14.
    int margin = Math.max(12, Math.min(20, (int) (minDim * 0.03f)));
    // The width never drops below 260, so on very narrow screens panelLeft turns negative.
    panelWidth = Math.max(260, this.field_22789 - margin * 2);
    panelLeft = (this.field_22789 - panelWidth) / 2;
    panelTop = margin;
    int contentWidth = panelWidth - 28;

    String lang = class_310.method_1551().field_1690.field_1883;
    // Also resolving here lets a render that comes before the next tick pick up a new language.
    if (!Objects.equals(lang, contentLang)) {
      beginContentResolve(lang);
    }
    titleText = config.getTitle().resolve(lang);
    subheadText = config.getSubhead().text.resolve(lang);
    subheadEnabled = config.getSubhead().enabled;
    String contents = resolvedContents;
    // Until something is resolved, this shows the loading text while a fetch runs, otherwise the
    // bundled contents.
    if (contents == null || contents.isBlank()) {
      contents = loadingRemoteContent
          ? class_2561.method_43471("dlc_manager.notice.loading").getString()
          : config.getContents().resolve(lang);
    }

    subheadLines = subheadEnabled && !subheadText.isBlank()
        ? wrapMultiline(subheadText, Math.max(40, contentWidth))
        : List.of();
    subheadLine = subheadLines.isEmpty() ? null : subheadLines.get(0);
    bodyLines = wrapMarkdown(contents, contentWidth);

    lineStep = this.field_22793.field_2000 + 2;
    int bodyHeight = bodyLines.size() * lineStep;
    int headingExtra = countHeadingExtra();
    panelHeight = Math.max(160, this.field_22790 - margin * 2);

    int titleY = panelTop + 10;
    int subheadHeight = 0;
    if (subheadEnabled && !subheadLines.isEmpty()) {
      subheadHeight = subheadLines.size() * lineStep;
    }
    // The title sits at +10, the subhead 18 px below it, then a 4 px gap. With panelTop 14 and no
    // subhead, contentTop = 46.
    contentTop = titleY + 18 + subheadHeight + 4;
    int checkboxY = panelTop + panelHeight - 26;
    contentBottom = checkboxY - 8;

    scrollbarTop = contentTop;
    scrollbarBottom = contentBottom;
    scrollbarX = panelLeft + panelWidth - 10;

    // visibleHeight is at least 10. maxScroll is 0 when the content fits, and the clamp keeps an
    // old offset valid after the content shrinks.
    visibleHeight = Math.max(10, contentBottom - contentTop);
    totalContentHeight = bodyHeight + headingExtra;
    maxScroll = Math.max(0, totalContentHeight - visibleHeight);
    if (scrollOffset > maxScroll) {
      scrollOffset = maxScroll;
    }
  }

  private void beginContentResolve(String lang) {
    this.contentLang = lang == null ? "" : lang;
    String fallback = config.getContents().resolve(contentLang);
    // Without a URL the bundled contents are used at once and no future is started.
    String url = config.getContentUrl(contentLang);
    if (url == null || url.isBlank()) {
      resolvedContents = fallback;
      loadingRemoteContent = false;
      contentFuture = null;
      return;
    }
    // A loading placeholder stays until the tick handler collects the future.
    resolvedContents = class_2561.method_43471("dlc_manager.notice.loading").getString();
    loadingRemoteContent = true;
    String langKey = contentLang;
    // Runs on the common pool. The lambda captures a local copy of the language, not the field,
    // because the field can change on the client thread meanwhile.
    contentFuture = CompletableFuture.supplyAsync(() -> {
      String remote = config.resolveContents(langKey);
      return (remote == null || remote.isBlank()) ? fallback : remote;
    });
  }

  private List<class_5481> wrapMultiline(String text, int maxWidth) {
    return DlcTextFormatter.splitMultiline(this.field_22793, text, maxWidth);
  }

  private List<class_5481> wrapMarkdown(String text, int maxWidth) {
    if (text == null || text.isBlank()) {
      return List.of();
    }
    // markdownWidth is updated only for non-blank text; otherwise the previous width is kept.
    markdownWidth = maxWidth;
    return DlcMarkdownRenderer.wrapMarkdown(this.field_22793, text, maxWidth);
  }

  /**
   * Sums the height each line needs beyond lineStep, so totalContentHeight covers scaled headings.
   */
  private int countHeadingExtra() {
    int extra = 0;
    for (class_5481 line : bodyLines) {
      int drawHeight = DlcMarkdownRenderer.getLineHeight(this.field_22793, line, lineStep, markdownWidth);
      if (drawHeight > lineStep) {
        extra += drawHeight - lineStep;
      }
    }
    return extra;
  }

  @Override
  public void method_25419() {
    // The checkbox exists only when the frequency isn't ONCE, so only then is the config written.
    if (neverShowBox != null) {
      config.setNeverShow(neverShowBox.method_20372());
      config.save();
    }
    this.field_22787.method_1507(parent);
  }

  /**
   * The three-argument overload and the four-argument one (which uses the vertical delta) both
   * funnel into handleMouseScrolled.
   */
  public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
    return handleMouseScrolled(mouseX, mouseY, delta);
  }

  public boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY) {
    return handleMouseScrolled(mouseX, mouseY, deltaY);
  }

  private boolean handleMouseScrolled(double mouseX, double mouseY, double delta) {
    if (maxScroll <= 0) {
      return false;
    }
    // A positive delta scrolls up by one lineStep per notch. With delta 1 and lineStep 11, the
    // offset drops by 11; a delta of 0.5 truncates to 5.
    scrollOffset -= (int) (delta * lineStep);
    if (scrollOffset < 0) {
      scrollOffset = 0;
    } else if (scrollOffset > maxScroll) {
      scrollOffset = maxScroll;
    }
    return true;
  }

  @Override
  public boolean method_25402(double mouseX, double mouseY, int button) {
    // Walks the lines with the same heights as render to find the one under the cursor, then looks
    // for a clickable style there.
    if (button == 0 && isOverContent(mouseX, mouseY)) {
      int textX = panelLeft + 14;
      int textY = contentTop - scrollOffset;
      for (class_5481 line : bodyLines) {
        float scale = DlcMarkdownRenderer.getHeadingScale(this.field_22793, line, markdownWidth);
        int lineHeight = DlcMarkdownRenderer.getLineHeight(this.field_22793, line, lineStep, markdownWidth);
        if (mouseY >= textY && mouseY < textY + lineHeight) {
          int relX = (int) mouseX - textX;
          int maxWidth = Math.round(this.field_22793.method_30880(line) * scale);
          if (relX >= 0 && relX <= maxWidth) {
            // Heading widths are scaled, so relX is mapped back to unscaled font pixels before the
            // style lookup.
            int styleX = scale > 1.0F ? (int) (relX / scale) : relX;
            class_2583 style = findStyleAt(line, styleX);
            if (style != null && method_25430(style)) {
              return true;
            }
          }
          // Only the line under the cursor is checked; a click with no handled style falls through
          // to the scrollbar and super checks.
          break;
        }
        textY += lineHeight;
      }
    }
    // A scrollbar click first centres the knob on the cursor, then records the drag start.
    if (button == 0 && isOverScrollbar(mouseX, mouseY)) {
      updateScrollFromDrag(mouseY);
      draggingScrollbar = true;
      dragStartY = (int) mouseY;
      dragStartScroll = scrollOffset;
      return true;
    }
    return super.method_25402(mouseX, mouseY, button);
  }

  @Override
  public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
    if (draggingScrollbar && button == 0) {
      int trackHeight = Math.max(1, scrollbarBottom - scrollbarTop - scrollbarHeight);
      int delta = (int) mouseY - dragStartY;
      // Each mouse pixel moves maxScroll / travel of scroll. With maxScroll 300 and travel 150,
      // one pixel scrolls 2.
      int next = dragStartScroll + (int) Math.round(delta * ((double) maxScroll / trackHeight));
      scrollOffset = Math.max(0, Math.min(maxScroll, next));
      return true;
    }
    return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
  }

  @Override
  public boolean method_25406(double mouseX, double mouseY, int button) {
    if (draggingScrollbar && button == 0) {
      draggingScrollbar = false;
      return true;
    }
    return super.method_25406(mouseX, mouseY, button);
  }

  /**
   * The bounds exclude the 14 px padding, so they never overlap the scrollbar hit area, which
   * starts 12 px from the right edge.
   */
  private boolean isOverContent(double mouseX, double mouseY) {
    return mouseX >= panelLeft + 14 && mouseX <= panelLeft + panelWidth - 14
        && mouseY >= contentTop && mouseY <= contentBottom;
  }

  /**
   * Sums the width of each code point and returns the style of the first one whose right edge
   * passes x, or null past the end. The single-element arrays let the lambda update state.
   */
  private class_2583 findStyleAt(class_5481 sequence, int x) {
    int[] width = new int[1];
    class_2583[] result = new class_2583[1];
    sequence.accept((index, style, codePoint) -> {
      if (result[0] != null) {
        return false;
      }
      String text = new String(Character.toChars(codePoint));
      int w = this.field_22793.method_1727(text);
      if (width[0] + w > x) {
        result[0] = style;
        return false;
      }
      width[0] += w;
      return true;
    });
    return result[0];
  }

  private boolean isOverScrollbar(double mouseX, double mouseY) {
    // The hit area extends 2 px beyond each side of the 4 px bar.
    return maxScroll > 0
        && mouseX >= scrollbarX - 2 && mouseX <= scrollbarX + 6
        && mouseY >= scrollbarTop && mouseY <= scrollbarBottom;
  }

  private void updateScrollFromDrag(double mouseY) {
    if (maxScroll <= 0) {
      scrollOffset = 0;
      return;
    }
    int trackHeight = Math.max(1, scrollbarBottom - scrollbarTop - scrollbarHeight);
    // The knob is centred on the cursor, clamped to the track, then mapped to an offset. With
    // travel 150 and maxScroll 300, rel 75 gives 150.
    int knobTop = (int) mouseY - scrollbarHeight / 2;
    int rel = Math.max(0, Math.min(trackHeight, knobTop - scrollbarTop));
    scrollOffset = (int) Math.round(rel * ((double) maxScroll / trackHeight));
  }

  private void drawScrollBar(class_332 guiGraphics) {
    if (maxScroll <= 0) {
      return;
    }
    int trackHeight = Math.max(1, scrollbarBottom - scrollbarTop);
    // The knob is proportional to the visible share, at least 18 px and at most the track. A 200
    // px track showing 200 of 500 px gives 80.
    scrollbarHeight = Math.max(18, (int) (trackHeight * ((double) visibleHeight / totalContentHeight)));
    if (scrollbarHeight > trackHeight) {
      scrollbarHeight = trackHeight;
    }
    int travel = Math.max(1, trackHeight - scrollbarHeight);
    int knobTop = scrollbarTop + (int) Math.round((double) scrollOffset / maxScroll * travel);
    guiGraphics.method_25294(scrollbarX, scrollbarTop, scrollbarX + 4, scrollbarBottom, 0x663A3F48);
    guiGraphics.method_25294(scrollbarX, knobTop, scrollbarX + 4, knobTop + scrollbarHeight, 0xFF8A95A8);
  }
}
