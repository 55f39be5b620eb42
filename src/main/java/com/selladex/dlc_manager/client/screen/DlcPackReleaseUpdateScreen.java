/*
 * Shows a release-update prompt for a DLC pack: the base and DLC version change, a scrollable
 * changelog built from the check result's release steps, a warning when the newest release cannot
 * be reached, and buttons to download, open the modpack URL or skip. Pressing download starts a
 * background thread that calls the client or server download path of DlcPackReleaseUpdateService.
 * That thread writes volatile progress and status fields, which each draw reads, and it passes the
 * result to finishDownload through execute on class_310.method_1551(). Every draw calls
 * relayoutChangelog, which only rewraps the changelog when the language or the panel geometry
 * changes. Scroll state is shared by the wheel, click, drag and scrollbar-drawing code, and drag
 * math relies on the knob height computed by the last draw.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateClient;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class DlcPackReleaseUpdateScreen extends class_437 {
    private static final int TEXT_COLOR = 0xC8C8C8;
    private static final int LABEL_COLOR = 0xDCDCDC;
    private static final int VERSION_COLOR = 0x7FD0FF;
    private static final int SECTION_COLOR = 0x93D9FF;
    private static final int WARNING_COLOR = 0xD7B56D;
    /**
     * Added both here and in relayoutChangelog, so the title, version lines and changelog panel
     * move up together by 30 pixels.
     */
    private static final int CONTENT_Y_OFFSET = -30;
    private static final int PANEL_BG = 0xAA121519;
    private static final int PANEL_BORDER = 0xFF2A2F36;

    private final class_437 parent;
    private final DlcPackReleaseUpdateService.CheckResult checkResult;
    private final DlcServerEntry serverEntry;
    private final DlcPackReleaseUpdateService.Side side;
    private final boolean allowSkipThisUpdate;

    private class_4185 openButton;
    private class_4185 downloadButton;
    private class_4185 skipThisUpdateButton;
    private class_4185 skipButton;

    /**
     * Written by the download thread or by finishDownload and read on every draw, hence volatile.
     */
    private volatile boolean downloading;
    private volatile float progress;
    private volatile String statusText = "";
    private volatile String errorText = "";
    /**
     * Polled by the download service through cancelRequested::get; it is reset at the start of
     * each download so an earlier cancel does not carry over.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    /**
     * Built by rebuildChangelogLines and walked top to bottom by both drawing and click
     * hit-testing, which must advance by the same heights.
     */
    private final List<ChangelogLine> changelogLines = new ArrayList<>();
    private int changelogLeft;
    private int changelogRight;
    private int changelogTop;
    private int changelogBottom;
    private int changelogWidth;
    private int scrollOffset;
    private int maxScroll;
    private int visibleHeight;
    private int totalContentHeight;
    private int scrollbarX;
    private int scrollbarTop;
    private int scrollbarBottom;
    /**
     * Set only in drawScrollBar, so it stays 0 until the first draw that has overflow; drag math
     * reads this last drawn value.
     */
    private int scrollbarHeight;
    private boolean draggingScrollbar;
    private int dragStartY;
    private int dragStartScroll;
    /**
     * Language code used for the last rebuild; a change forces the changelog to be rewrapped in
     * the new language.
     */
    private String changelogLang = "";

    public DlcPackReleaseUpdateScreen(class_437 parent, DlcPackReleaseUpdateService.CheckResult checkResult) {
        this(parent, checkResult, null, false);
    }

    public DlcPackReleaseUpdateScreen(class_437 parent, DlcPackReleaseUpdateService.CheckResult checkResult,
            boolean allowSkipThisUpdate) {
        this(parent, checkResult, null, allowSkipThisUpdate);
    }

    public DlcPackReleaseUpdateScreen(class_437 parent, DlcPackReleaseUpdateService.CheckResult checkResult,
            DlcServerEntry serverEntry) {
        this(parent, checkResult, serverEntry, false);
    }

    /**
     * A null serverEntry selects the CLIENT side, and a non-null one selects SERVER; the other
     * constructors pass null and/or false.
     */
    public DlcPackReleaseUpdateScreen(class_437 parent, DlcPackReleaseUpdateService.CheckResult checkResult,
            DlcServerEntry serverEntry, boolean allowSkipThisUpdate) {
        super(class_2561.method_43471("dlc_manager.pack_update.title"));
        this.parent = parent;
        // A null check result becomes an empty one, so later field reads need no guard on the
        // result itself.
        this.checkResult = checkResult == null ? new DlcPackReleaseUpdateService.CheckResult() : checkResult;
        this.serverEntry = serverEntry;
        this.side = serverEntry == null ? DlcPackReleaseUpdateService.Side.CLIENT : DlcPackReleaseUpdateService.Side.SERVER;
        this.allowSkipThisUpdate = allowSkipThisUpdate;
    }

    @Override
    protected void method_25426() {
        // Forced so the changelog is rewrapped each time the buttons are rebuilt, even when the
        // geometry is unchanged.
        relayoutChangelog(true);

        // The skip-this-update button is offered only for the client side; server prompts never
        // show it.
        boolean showSkipThis = allowSkipThisUpdate && side == DlcPackReleaseUpdateService.Side.CLIENT;
        int w = showSkipThis ? 100 : 120;
        int h = 20;
        int gap = 6;
        int count = showSkipThis ? 4 : 3;
        // For four buttons, the total is 4*100+3*6 = 418 px; for three, it is 3*120+2*6 = 372 px.
        // The row is centred on startX and sits 40 px above the bottom.
        int totalW = w * count + gap * (count - 1);
        int startX = this.field_22789 / 2 - totalW / 2;
        int y = this.field_22790 - 40;
        // Slots from left to right: download (slot 0), open (slot 1), then skip-this-update and
        // skip, or just skip at slot 2.
        openButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack_update.open_modpack"), button -> openModpackUrl())
                .method_46434(startX + w + gap, y, w, h).method_46431();
        downloadButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack_update.download"), button -> onDownloadButton())
                .method_46434(startX, y, w, h).method_46431();
        int skipX = startX + (w + gap) * 2;
        if (showSkipThis) {
            skipThisUpdateButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.self_update.skip_this_update"), button -> skipThisUpdate())
                    .method_46434(skipX, y, w, h).method_46431();
            // Plain skip returns to the parent without recording anything, unlike skipThisUpdate.
            skipButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack_update.skip"),
                    button -> class_310.method_1551().method_1507(parent))
                    .method_46434(startX + (w + gap) * 3, y, w, h).method_46431();
        } else {
            skipThisUpdateButton = null;
            skipButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack_update.skip"),
                    button -> class_310.method_1551().method_1507(parent))
                    .method_46434(skipX, y, w, h).method_46431();
        }

        this.method_37063(openButton);
        this.method_37063(downloadButton);
        if (skipThisUpdateButton != null) {
            this.method_37063(skipThisUpdateButton);
        }
        this.method_37063(skipButton);
        // Sets the starting labels and enabled flags before the first draw.
        updateButtons();
    }

    /**
     * Asks the service to stop prompting for this check result on this side, then returns to the
     * parent screen.
     */
    private void skipThisUpdate() {
        DlcPackReleaseUpdateService.skipPromptForUpdate(checkResult, side);
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        // Run each frame so the button labels and enabled flags follow the downloading flag, which
        // finishDownload clears.
        updateButtons();
        relayoutChangelog(false);

        int centerX = this.field_22789 / 2;
        // For a height of 240, this gives 120 - 78 - 30 = 12 as the title row.
        int baseY = this.field_22790 / 2 - 78 + CONTENT_Y_OFFSET;

        guiGraphics.method_27534(this.field_22793, this.field_22785, centerX, baseY, 0xFFFFFF);

        int y = baseY + 20;
        // drawCenteredVersionLine returns y unchanged, so the caller adds the row spacing itself.
        y = drawCenteredVersionLine(guiGraphics, centerX, y, class_2561.method_43471("dlc_manager.pack_update.base").getString(),
                checkResult.currentBase, checkResult.targetBase);
        y += 14;
        y = drawCenteredVersionLine(guiGraphics, centerX, y, class_2561.method_43471("dlc_manager.pack_update.dlc").getString(),
                checkResult.currentDlc, checkResult.targetDlc);
        y += 16;

        // The header goes at y, but the panel sits at the fixed changelogTop, and the returned y
        // lies 8 px below the panel.
        y = renderChangelog(guiGraphics, y);

        // Only one status block is drawn, in this order of precedence: download progress, the last
        // error, the unreachable-latest warning, then the missing-asset notice.
        if (downloading) {
            guiGraphics.method_25300(this.field_22793, statusText == null ? "" : statusText, centerX, y, 0xE6E6E6);
            y += 14;
            drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, progress);
            // Clamped to 0..1 before rounding, so a progress of 0.456 shows "46%" and an overshoot
            // of 1.2 shows "100%".
            int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100f);
            guiGraphics.method_25300(this.field_22793, percent + "%", centerX, y + 12, TEXT_COLOR);
            y += 26;
        } else if (errorText != null && !errorText.isBlank()) {
            guiGraphics.method_25300(this.field_22793, errorText, centerX, y, 0xFF7777);
        } else if (checkResult.hasLatestGap()) {
            class_2561 warning = checkResult.canDownload()
                    ? class_2561.method_43469("dlc_manager.pack_update.latest_unreachable",
                            normalizeVersion(checkResult.downloadBase), normalizeVersion(checkResult.downloadDlc))
                    : class_2561.method_43471("dlc_manager.pack_update.latest_unreachable_no_download");
            guiGraphics.method_27534(this.field_22793, warning, centerX, y, WARNING_COLOR);
            y += 12;
            if (checkResult.canDownload()) {
                guiGraphics.method_27534(this.field_22793,
                        class_2561.method_43471("dlc_manager.pack_update.partial_download_hint"),
                        centerX, y, WARNING_COLOR);
            } else {
                guiGraphics.method_27534(this.field_22793,
                        class_2561.method_43471("dlc_manager.pack_update.asset_missing"),
                        centerX, y, WARNING_COLOR);
            }
        } else if (!checkResult.canDownload()) {
            guiGraphics.method_27534(this.field_22793,
                    class_2561.method_43471("dlc_manager.pack_update.asset_missing"),
                    centerX, y, WARNING_COLOR);
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws nothing and returns y unchanged when no changelog lines were built.
     */
    private int renderChangelog(class_332 guiGraphics, int y) {
        if (changelogLines.isEmpty()) {
            return y;
        }

        guiGraphics.method_51439(this.field_22793,
                class_2561.method_43471("dlc_manager.update.changelog_tooltip_title"),
                changelogLeft, y, 0xE6E6E6, false);
        y += 12;

        drawChangelogPanel(guiGraphics);
        return changelogBottom + 8;
    }

    private void drawChangelogPanel(class_332 guiGraphics) {
        // The background extends 6 px beyond the content rectangle, and the four following fills
        // draw 1-px borders on its edges.
        guiGraphics.method_25294(changelogLeft - 6, changelogTop - 6, changelogRight + 6, changelogBottom + 6, PANEL_BG);
        guiGraphics.method_25294(changelogLeft - 6, changelogTop - 6, changelogRight + 6, changelogTop - 5, PANEL_BORDER);
        guiGraphics.method_25294(changelogLeft - 6, changelogBottom + 5, changelogRight + 6, changelogBottom + 6, PANEL_BORDER);
        guiGraphics.method_25294(changelogLeft - 6, changelogTop - 6, changelogLeft - 5, changelogBottom + 6, PANEL_BORDER);
        guiGraphics.method_25294(changelogRight + 5, changelogTop - 6, changelogRight + 6, changelogBottom + 6, PANEL_BORDER);

        // The first line starts scrollOffset pixels above the panel top, and each line advances by
        // its own height; method_25402 walks the lines the same way.
        int textY = changelogTop - scrollOffset;
        // The matching method_44380 sits in the finally block, so the pair stays balanced even if
        // drawing a line throws.
        guiGraphics.method_44379(changelogLeft, changelogTop, changelogRight, changelogBottom);
        try {
            for (ChangelogLine line : changelogLines) {
                if (line.hr) {
                    int hrY = textY + line.height / 2;
                    // A rule is drawn only when its midline falls inside the panel.
                    if (hrY >= changelogTop && hrY <= changelogBottom - 1) {
                        guiGraphics.method_25294(changelogLeft, hrY, changelogRight, hrY + 1, 0xFF5A5A5A);
                    }
                    textY += line.height;
                    continue;
                }

                if (line.empty) {
                    textY += line.height;
                    continue;
                }

                // Skip lines that lie wholly outside the visible panel area; the scissor clips
                // those partly inside
                if (textY >= changelogBottom || textY + line.height < changelogTop) {
                    textY += line.height;
                    continue;
                }

                // Scaled headings are drawn inside a method_22903/method_22909 pair with a scale
                // applied, so the coordinates are divided by the scale. For example, left 40 at
                // scale 1.5 becomes 26, which lands at 39 px.
                if (line.scale > 1.0f) {
                    guiGraphics.method_51448().method_22903();
                    guiGraphics.method_51448().method_22905(line.scale, line.scale, 1.0f);
                    guiGraphics.method_51430(this.field_22793, line.sequence,
                            (int) (changelogLeft / line.scale),
                            (int) (textY / line.scale),
                            line.color, false);
                    guiGraphics.method_51448().method_22909();
                } else {
                    guiGraphics.method_51430(this.field_22793, line.sequence, changelogLeft, textY, line.color, false);
                }
                textY += line.height;
            }
        } finally {
            guiGraphics.method_44380();
        }

        // Drawing the bar also refreshes scrollbarHeight, which the drag handlers read.
        drawScrollBar(guiGraphics);
    }

    /**
     * Both this and method_25419 refuse while a download runs; method_25419 simply returns without
     * calling super.
     */
    @Override
    public boolean method_25422() {
        return !downloading;
    }

    @Override
    public void method_25419() {
        if (downloading) {
            return;
        }
        super.method_25419();
    }

    private void openModpackUrl() {
        // The URL is trimmed, and a null or blank URL does nothing.
        String url = checkResult.modpackUrl == null ? "" : checkResult.modpackUrl.trim();
        if (url.isBlank()) {
            return;
        }
        class_156.method_668().method_670(url);
    }

    /**
     * Null and blank both map to DEFAULT_VERSION, so missing versions print the same way and
     * compare equal in sameTransition.
     */
    private String normalizeVersion(String value) {
        if (value == null || value.isBlank()) {
            return DlcUpdateVersion.DEFAULT_VERSION;
        }
        return value;
    }

    /**
     * Measures the prefix plus a space and the version text, and centres both on centerX. The
     * prefix is drawn in LABEL_COLOR and the version right after it in VERSION_COLOR.
     */
    private int drawCenteredVersionLine(class_332 guiGraphics, int centerX, int y, String prefix, String current, String target) {
        String prefixText = prefix + " ";
        String versionText = formatVersionLineValue(current, target);
        int totalWidth = this.field_22793.method_1727(prefixText) + this.field_22793.method_1727(versionText);
        int x = centerX - totalWidth / 2;
        guiGraphics.method_51433(this.field_22793, prefixText, x, y, LABEL_COLOR, false);
        guiGraphics.method_51433(this.field_22793, versionText, x + this.field_22793.method_1727(prefixText), y, VERSION_COLOR, false);
        return y;
    }

    /**
     * "1.0" and "1.2" give "1.0 -> 1.2"; equal values, or null and blank, give a single version.
     */
    private String formatVersionLineValue(String current, String target) {
        String from = normalizeVersion(current);
        String to = normalizeVersion(target);
        if (!from.equals(to)) {
            return from + " -> " + to;
        }
        return from;
    }

    /**
     * Recomputes the panel rectangle from the screen size on every call. For a 320x240 screen,
     * this gives left 40, right 280, top 120 - 4 - 30 = 86, bottom max(146, 150) = 150 and wrap
     * width 220.
     */
    private void relayoutChangelog(boolean force) {
        String language = CrossPlatformRuntime.languageCode();
        int left = 40;
        int right = Math.max(left + 120, this.field_22789 - 40);
        int top = this.field_22790 / 2 - 4 + CONTENT_Y_OFFSET;
        int bottom = Math.max(top + 60, this.field_22790 - 60 + CONTENT_Y_OFFSET);
        int width = Math.max(120, (right - left) - 20);

        boolean changed = force
                || !language.equals(changelogLang)
                || left != changelogLeft
                || right != changelogRight
                || top != changelogTop
                || bottom != changelogBottom
                || width != changelogWidth;

        changelogLeft = left;
        changelogRight = right;
        changelogTop = top;
        changelogBottom = bottom;
        changelogWidth = width;
        // The bar spans the panel's last 4 px, inside the 20 px that the wrap width leaves free on
        // the right.
        scrollbarX = changelogRight - 4;
        scrollbarTop = changelogTop;
        scrollbarBottom = changelogBottom;
        // Kept at 10 or more; in the 320x240 example it is 64.
        visibleHeight = Math.max(10, changelogBottom - changelogTop);

        // Only the line list is costly; the geometry fields above are refreshed on every call
        // regardless.
        if (changed) {
            changelogLang = language;
            rebuildChangelogLines(language);
        }
    }

    private void rebuildChangelogLines(String language) {
        changelogLines.clear();
        // Default row height: the font's field_2000 plus 2 pixels; markdown lines may use their
        // own height.
        int lineStep = this.field_22793.field_2000 + 2;
        List<DlcPackReleaseUpdateService.ReleaseStep> downloadableSteps =
                checkResult.steps == null ? List.of() : checkResult.steps;
        appendChangelogSteps(downloadableSteps, language, lineStep);

        // Reachable steps come first. Steps beyond them get a blank separator (only when something
        // precedes), a wrapped warning in WARNING_COLOR, a blank line, and then their own entries.
        List<DlcPackReleaseUpdateService.ReleaseStep> unreachableSteps = resolveUnreachableSteps(downloadableSteps);
        if (!unreachableSteps.isEmpty()) {
            if (!changelogLines.isEmpty()) {
                changelogLines.add(ChangelogLine.empty(lineStep));
            }
            for (class_5481 line : this.field_22793.method_1728(
                    class_2561.method_43471("dlc_manager.pack_update.unreachable_changelog"), changelogWidth)) {
                changelogLines.add(ChangelogLine.text(line, WARNING_COLOR, 1.0f, lineStep));
            }
            changelogLines.add(ChangelogLine.empty(lineStep));
            appendChangelogSteps(unreachableSteps, language, lineStep);
        }

        totalContentHeight = 0;
        for (ChangelogLine line : changelogLines) {
            totalContentHeight += line.height;
        }
        // For example, 200 px of content in a 64 px view gives maxScroll 136; an existing offset
        // beyond a shrunken maximum is pulled back so the view stays in range after a rewrap.
        maxScroll = Math.max(0, totalContentHeight - visibleHeight);
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
        if (maxScroll <= 0) {
            scrollOffset = 0;
        }
    }

    /**
     * For each non-null step, adds a SECTION_COLOR header, such as "1.0+2.0 -> 1.1+2.1", wrapped
     * to changelogWidth.
     */
    private void appendChangelogSteps(List<DlcPackReleaseUpdateService.ReleaseStep> steps, String language, int lineStep) {
        if (steps == null || steps.isEmpty()) {
            return;
        }
        for (int stepIndex = 0; stepIndex < steps.size(); stepIndex++) {
            DlcPackReleaseUpdateService.ReleaseStep step = steps.get(stepIndex);
            if (step == null) {
                continue;
            }

            String transition = formatTransition(step);
            for (class_5481 line : this.field_22793.method_1728(class_2561.method_43470(transition), changelogWidth)) {
                changelogLines.add(ChangelogLine.text(line, SECTION_COLOR, 1.0f, lineStep));
            }
            // The body is requested with the current language code; a null or blank body adds only
            // the header.
            String body = step.resolveChangelog(language);
            if (body != null && !body.isBlank()) {
                for (class_5481 line : DlcMarkdownRenderer.wrapMarkdown(this.field_22793, body.trim(), changelogWidth)) {
                    // Rule lines become hr entries. Other lines take their scale and height from
                    // DlcMarkdownRenderer, so headings can be taller than lineStep.
                    if (DlcMarkdownRenderer.isHrLine(line)) {
                        changelogLines.add(ChangelogLine.hr(lineStep));
                        continue;
                    }
                    float scale = DlcMarkdownRenderer.getHeadingScale(this.field_22793, line, changelogWidth);
                    int height = DlcMarkdownRenderer.getLineHeight(this.field_22793, line, lineStep, changelogWidth);
                    changelogLines.add(ChangelogLine.text(line, TEXT_COLOR, scale, height));
                }
            }
            // A blank line separates steps, but none is added after the last index.
            if (stepIndex < steps.size() - 1) {
                changelogLines.add(ChangelogLine.empty(lineStep));
            }
        }
    }

    // Steps of the full chain that follow the common prefix with the downloadable chain
    private List<DlcPackReleaseUpdateService.ReleaseStep> resolveUnreachableSteps(
            List<DlcPackReleaseUpdateService.ReleaseStep> downloadableSteps) {
        // Example: full chain [A,B,C,D] with downloadable [A,B] returns [C,D]. If the downloadable
        // chain differs at index 1, everything from index 1 on is returned. Without a reported
        // gap, nothing is returned.
        List<DlcPackReleaseUpdateService.ReleaseStep> fullSteps =
                checkResult.fullSteps == null ? List.of() : checkResult.fullSteps;
        if (fullSteps.isEmpty() || !checkResult.hasLatestGap()) {
            return List.of();
        }

        int index = 0;
        while (index < fullSteps.size()
                && downloadableSteps != null
                && index < downloadableSteps.size()
                && sameTransition(fullSteps.get(index), downloadableSteps.get(index))) {
            index++;
        }
        // The downloadable chain covers every full step, so nothing is unreachable.
        if (index >= fullSteps.size()) {
            return List.of();
        }
        // subList is a view backed by fullSteps, not a copy.
        return fullSteps.subList(index, fullSteps.size());
    }

    /**
     * A null step never matches. Otherwise all four normalized versions must be equal, so a null
     * version and a blank one count as the same.
     */
    private boolean sameTransition(DlcPackReleaseUpdateService.ReleaseStep left, DlcPackReleaseUpdateService.ReleaseStep right) {
        if (left == null || right == null) {
            return false;
        }
        return normalizeVersion(left.oldBase).equals(normalizeVersion(right.oldBase))
                && normalizeVersion(left.oldDlc).equals(normalizeVersion(right.oldDlc))
                && normalizeVersion(left.newBase).equals(normalizeVersion(right.newBase))
                && normalizeVersion(left.newDlc).equals(normalizeVersion(right.newDlc));
    }

    private String formatTransition(DlcPackReleaseUpdateService.ReleaseStep step) {
        return normalizeVersion(step.oldBase) + "+" + normalizeVersion(step.oldDlc)
                + " -> " + normalizeVersion(step.newBase) + "+" + normalizeVersion(step.newDlc);
    }

    /**
     * Both scroll entry points share one handler; the four-argument form uses only the vertical
     * delta.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return handleMouseScrolled(delta);
    }

    public boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY) {
        return handleMouseScrolled(deltaY);
    }

    /**
     * Returns false when the content fits. Otherwise a positive delta scrolls up. For example, if
     * field_2000 were 9, a delta of 1.0 would subtract 11 px, clamped to 0..maxScroll.
     */
    private boolean handleMouseScrolled(double delta) {
        if (maxScroll <= 0) {
            return false;
        }
        int step = this.field_22793.field_2000 + 2;
        scrollOffset -= (int) Math.round(delta * step);
        if (scrollOffset < 0) {
            scrollOffset = 0;
        } else if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Left clicks inside the panel are hit-tested against the text line under the cursor,
        // walking lines with the same offsets as drawChangelogPanel and skipping rules and blanks.
        if (button == 0 && isOverChangelogContent(mouseX, mouseY)) {
            int textY = changelogTop - scrollOffset;
            for (ChangelogLine line : changelogLines) {
                if (line.hr || line.empty) {
                    textY += line.height;
                    continue;
                }
                if (mouseY >= textY && mouseY < textY + line.height) {
                    int relX = (int) mouseX - changelogLeft;
                    int maxWidth = Math.round(this.field_22793.method_30880(line.sequence) * line.scale);
                    if (relX >= 0 && relX <= maxWidth) {
                        // The x value is converted back to unscaled font units before the style
                        // lookup. A true result from method_25430 consumes the click.
                        int styleX = line.scale > 1.0f ? (int) (relX / line.scale) : relX;
                        class_2583 style = findStyleAt(line.sequence, styleX);
                        if (style != null && method_25430(style)) {
                            return true;
                        }
                    }
                    // Only the row under the cursor is checked; a miss there falls through to the
                    // scrollbar test and then super.
                    break;
                }
                textY += line.height;
            }
        }

        // A click on the bar first moves the knob so it is centred on the cursor, then records the
        // start point for method_25403.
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
            // Drag moves the offset in proportion to the track. For example, with maxScroll 136, a
            // 64 px bar and an 18 px knob, the track is 46, so a 23 px drag adds 68.
            int trackHeight = Math.max(1, scrollbarBottom - scrollbarTop - scrollbarHeight);
            int delta = (int) mouseY - dragStartY;
            int next = dragStartScroll + (int) Math.round(delta * ((double) maxScroll / trackHeight));
            scrollOffset = Math.max(0, Math.min(maxScroll, next));
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Releasing the left button ends the drag and consumes the event.
        if (draggingScrollbar && button == 0) {
            draggingScrollbar = false;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * The bounds are inclusive and match the panel's content rectangle, not its 6 px padding.
     */
    private boolean isOverChangelogContent(double mouseX, double mouseY) {
        return mouseX >= changelogLeft
                && mouseX <= changelogRight
                && mouseY >= changelogTop
                && mouseY <= changelogBottom;
    }

    /**
     * Returns null for a null sequence or a negative x. Otherwise it asks the font's
     * method_27527().method_30876 for the style at x.
     */
    private class_2583 findStyleAt(class_5481 sequence, int x) {
        if (sequence == null || x < 0) {
            return null;
        }
        return this.field_22793.method_27527().method_30876(sequence, x);
    }

    /**
     * The hit area runs from 2 px left of the 4-px bar to 2 px right of it, and exists only when
     * there is something to scroll.
     */
    private boolean isOverScrollbar(double mouseX, double mouseY) {
        return maxScroll > 0
                && mouseX >= scrollbarX - 2
                && mouseX <= scrollbarX + 6
                && mouseY >= scrollbarTop
                && mouseY <= scrollbarBottom;
    }

    private void updateScrollFromDrag(double mouseY) {
        if (maxScroll <= 0) {
            scrollOffset = 0;
            return;
        }
        int trackHeight = Math.max(1, scrollbarBottom - scrollbarTop - scrollbarHeight);
        // Centres the knob on the cursor and clamps its relative top to 0..track. For example,
        // with track 46, rel 23 maps to offset 68 of 136.
        int knobTop = (int) mouseY - scrollbarHeight / 2;
        int rel = Math.max(0, Math.min(trackHeight, knobTop - scrollbarTop));
        scrollOffset = (int) Math.round(rel * ((double) maxScroll / trackHeight));
    }

    private void drawScrollBar(class_332 guiGraphics) {
        if (maxScroll <= 0) {
            return;
        }
        // The knob height is proportional to the visible share, with a minimum of 18 px and never
        // more than the track. For example, 64 * 64/200 gives 20 px.
        int trackHeight = Math.max(1, scrollbarBottom - scrollbarTop);
        scrollbarHeight = Math.max(18, (int) (trackHeight * ((double) visibleHeight / Math.max(visibleHeight, totalContentHeight))));
        if (scrollbarHeight > trackHeight) {
            scrollbarHeight = trackHeight;
        }
        int travel = Math.max(1, trackHeight - scrollbarHeight);
        // The offset maps onto the knob's travel; offset 68 of 136 with travel 44 puts the knob 22
        // px below the top.
        int knobTop = scrollbarTop + (int) Math.round((double) scrollOffset / maxScroll * travel);

        guiGraphics.method_25294(scrollbarX, scrollbarTop, scrollbarX + 4, scrollbarBottom, 0x663A3F48);
        guiGraphics.method_25294(scrollbarX, knobTop, scrollbarX + 4, knobTop + scrollbarHeight, 0xFF8A95A8);
    }

    /**
     * One button both starts and cancels. Cancelling only raises the flag; the screen state
     * changes when the service returns and finishDownload runs.
     */
    private void onDownloadButton() {
        if (downloading) {
            cancelRequested.set(true);
            return;
        }
        startDownload();
    }

    private void startDownload() {
        // Does nothing when the check result offers no download, which is the same condition that
        // disables the button.
        if (!checkResult.canDownload()) {
            return;
        }
        downloading = true;
        progress = 0f;
        errorText = "";
        cancelRequested.set(false);
        statusText = class_2561.method_43471("dlc_manager.pack_update.downloading").getString();
        updateButtons();

        // The server path needs serverEntry, which is non-null on that side by construction. The
        // result is passed to execute on class_310.method_1551() rather than handled on this
        // thread.
        new Thread(() -> {
            DlcPackReleaseUpdateService.DownloadResult result = side == DlcPackReleaseUpdateService.Side.SERVER
                    ? DlcPackReleaseUpdateService.downloadServerPackages(checkResult, serverEntry, 600_000, this::onProgress, cancelRequested::get)
                    : DlcPackReleaseUpdateService.downloadClientPackages(checkResult, this::onProgress, cancelRequested::get);
            class_310.method_1551().execute(() -> finishDownload(result));
        }, "dlc-pack-release-download").start();
    }

    /**
     * Called with a zero-based step index, which is shown one-based; a null or blank file name is
     * shown as package.zip.
     */
    private void onProgress(int stepIndex, int stepCount, String fileName, long downloaded, long total, float overallProgress) {
        progress = overallProgress;
        String safeFile = fileName == null || fileName.isBlank() ? "package.zip" : fileName;
        statusText = class_2561.method_43469("dlc_manager.pack_update.downloading_file",
                stepIndex + 1, stepCount, safeFile).getString();
    }

    /**
     * Clears downloading before anything else, so the buttons come back even on failure. A null
     * result, a cancel and a failure each set errorText and keep the screen open.
     */
    private void finishDownload(DlcPackReleaseUpdateService.DownloadResult result) {
        downloading = false;
        updateButtons();
        if (result == null) {
            errorText = class_2561.method_43469("dlc_manager.pack_update.download_failed", "unknown").getString();
            return;
        }
        if (result.canceled) {
            statusText = "";
            errorText = class_2561.method_43471("dlc_manager.pack_update.canceled").getString();
            return;
        }
        if (!result.success) {
            String reason = result.message == null || result.message.isBlank() ? "failed" : result.message;
            errorText = class_2561.method_43469("dlc_manager.pack_update.download_failed", reason).getString();
            return;
        }
        // On success for a server, asks a DlcServerUpdateManagerScreen parent to refresh its data
        // before returning to it.
        if (side == DlcPackReleaseUpdateService.Side.SERVER) {
            if (parent instanceof DlcServerUpdateManagerScreen manager) {
                manager.refreshData();
            }
            class_310.method_1551().method_1507(parent);
            return;
        }

        // On success for the client, runs a forced update check: further updates open that prompt
        // over the parent, and otherwise a success notification is posted and the parent is shown.
        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates(true);
        if (check != null && check.hasUpdates()) {
            DlcUpdateClient.showPrompt(parent, check);
            return;
        }
        DlcScreenCompat.addOrUpdatePeriodicNotification(
                class_310.method_1551().method_1566(),
                class_2561.method_43471("dlc_manager.update.manager_title"),
                class_2561.method_43471("dlc_manager.pack_update.download_success")
        );
        class_310.method_1551().method_1507(parent);
    }

    private void updateButtons() {
        if (openButton != null) {
            boolean hasUrl = checkResult.modpackUrl != null && !checkResult.modpackUrl.isBlank();
            // Open is enabled only when the URL is not blank and no download is running.
            openButton.field_22763 = hasUrl && !downloading;
        }
        if (downloadButton != null) {
            if (downloading) {
                // While a download runs, this button stays enabled with the cancel label; skip and
                // skip-this-update are disabled.
                downloadButton.field_22763 = true;
                downloadButton.method_25355(class_2561.method_43471("dlc_manager.pack_update.cancel_download"));
            } else {
                // With a gap, the label says that only the reachable part is downloaded; in both
                // cases it is enabled by canDownload.
                if (checkResult.hasLatestGap()) {
                    downloadButton.method_25355(class_2561.method_43471("dlc_manager.pack_update.download_reachable"));
                } else {
                    downloadButton.method_25355(class_2561.method_43471("dlc_manager.pack_update.download"));
                }
                downloadButton.field_22763 = checkResult.canDownload();
            }
        }
        if (skipButton != null) {
            skipButton.field_22763 = !downloading;
        }
        if (skipThisUpdateButton != null) {
            skipThisUpdateButton.field_22763 = !downloading;
        }
    }

    /**
     * The fill is clamped to 0..width, so width 240 at 0.5 fills 120 px. A 1-px line is drawn just
     * above the bar and another just below it.
     */
    private void drawProgressBar(class_332 guiGraphics, int x, int y, int width, int height, float value) {
        float clamped = Math.max(0f, Math.min(1f, value));
        int filled = Math.max(0, Math.min(width, Math.round(width * clamped)));
        guiGraphics.method_25294(x, y, x + width, y + height, 0xFF2B2B2B);
        if (filled > 0) {
            guiGraphics.method_25294(x, y, x + filled, y + height, 0xFF4CAF50);
        }
        guiGraphics.method_25294(x, y - 1, x + width, y, 0xFF4A4A4A);
        guiGraphics.method_25294(x, y + height, x + width, y + height + 1, 0xFF1A1A1A);
    }

    /**
     * One immutable changelog row. Rules and blank rows carry class_5481.field_26385 and are used
     * only for their height; the drawing and hit-testing code skip their text.
     */
    private static final class ChangelogLine {
        private final class_5481 sequence;
        private final int color;
        private final float scale;
        private final int height;
        private final boolean hr;
        private final boolean empty;

        private ChangelogLine(class_5481 sequence, int color, float scale, int height, boolean hr, boolean empty) {
            this.sequence = sequence;
            this.color = color;
            this.scale = scale;
            this.height = height;
            this.hr = hr;
            this.empty = empty;
        }

        private static ChangelogLine text(class_5481 sequence, int color, float scale, int height) {
            return new ChangelogLine(sequence, color, scale, height, false, false);
        }

        private static ChangelogLine hr(int height) {
            return new ChangelogLine(class_5481.field_26385, TEXT_COLOR, 1.0f, height, true, false);
        }

        private static ChangelogLine empty(int height) {
            return new ChangelogLine(class_5481.field_26385, TEXT_COLOR, 1.0f, height, false, true);
        }
    }
}
