/*
 * Shows the packages of an update check result, asks the user to confirm applying them, runs the
 * apply on a background thread, and then moves to a missing-files, failure, follow-up download or
 * result screen. Two flags fixed in the constructor decide which buttons method_25426 builds. When
 * any package manifest is hidden, forceUpdate leaves only the apply button. allowSkipThisUpdate
 * adds a skip button between apply and cancel. Rendering and scroll handling each rebuild the
 * wrapped update lines and must share the same list geometry so they agree on maxScroll. Once
 * startApply sets applying, the buttons stay disabled and closing is ignored, while worker
 * progress reaches statusText and progress through tasks posted with execute.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.update.DlcUpdateManifest;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * 更新确认界面
 */
public class DlcUpdatePromptScreen extends class_437 {
    private final class_437 parent;
    private final DlcUpdateService.UpdateCheckResult result;
    /**
     * Derived once from the result. When true, only the apply button exists and method_25422
     * returns false.
     */
    private final boolean forceUpdate;
    private final boolean allowSkipThisUpdate;

    private class_4185 applyButton;
    private class_4185 skipThisUpdateButton;
    private class_4185 cancelButton;
    /**
     * Index of the first wrapped update line drawn. It is clamped to 0..maxScroll by both
     * drawUpdateList and handleMouseScrolled.
     */
    private int scrollIndex;
    /**
     * Set true only by startApply and never cleared in this class. The screen is left through
     * handleApplyResult instead.
     */
    private boolean applying;
    private String statusText;
    /**
     * A negative value means the worker has not reported progress yet, which hides the bar.
     * Otherwise it is treated as a fraction and clamped to 0..1 when drawn.
     */
    private float progress = -1f;

    public DlcUpdatePromptScreen(class_437 parent, DlcUpdateService.UpdateCheckResult result) {
        // Defaults to no skip button.
        this(parent, result, false);
    }

    public DlcUpdatePromptScreen(class_437 parent, DlcUpdateService.UpdateCheckResult result, boolean allowSkipThisUpdate) {
        super(class_2561.method_43471("dlc_manager.update.title"));
        this.parent = parent;
        this.result = result;
        this.forceUpdate = hasHiddenUpdates(result);
        this.allowSkipThisUpdate = allowSkipThisUpdate;
    }

    @Override
    protected void method_25426() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        // The button row sits 40 px above the bottom edge, under the update list, which stops 70
        // px above it.
        int y = this.field_22790 - 40;
        if (this.forceUpdate) {
            this.applyButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.apply"), button -> confirmApply())
                    .method_46434(this.field_22789 / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight)
                    .method_46431();
            method_37063(this.applyButton);
            // Set to null so the null checks in method_25394 and startApply skip buttons that this
            // mode does not build.
            this.skipThisUpdateButton = null;
            this.cancelButton = null;
        } else if (this.allowSkipThisUpdate) {
            int spacing = 6;
            int skipButtonWidth = 108;
            // With three buttons, the row is 120 + 108 + 120 + 2 * 6 = 360 px wide. On a 400 px
            // wide screen that puts apply at x 20, skip at 146 and cancel at 260.
            int totalWidth = buttonWidth + skipButtonWidth + buttonWidth + spacing * 2;
            int startX = this.field_22789 / 2 - totalWidth / 2;
            this.applyButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.apply"), button -> confirmApply())
                    .method_46434(startX, y, buttonWidth, buttonHeight)
                    .method_46431();
            this.skipThisUpdateButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.self_update.skip_this_update"), button -> skipThisUpdate())
                    .method_46434(startX + buttonWidth + spacing, y, skipButtonWidth, buttonHeight)
                    .method_46431();
            this.cancelButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.cancel"), button -> class_310.method_1551().method_1507(parent))
                    .method_46434(startX + buttonWidth + spacing + skipButtonWidth + spacing, y, buttonWidth, buttonHeight)
                    .method_46431();
            method_37063(this.applyButton);
            method_37063(this.skipThisUpdateButton);
            method_37063(this.cancelButton);
        } else {
            // Apply ends 6 px left of centre and cancel starts 6 px right of it, leaving a 12 px
            // gap.
            this.applyButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.apply"), button -> confirmApply())
                    .method_46434(this.field_22789 / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
                    .method_46431();
            this.cancelButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.cancel"), button -> class_310.method_1551().method_1507(parent))
                    .method_46434(this.field_22789 / 2 + 6, y, buttonWidth, buttonHeight)
                    .method_46431();
            this.skipThisUpdateButton = null;
            method_37063(this.applyButton);
            method_37063(this.cancelButton);
        }
    }

    /**
     * The skip is recorded only when the result actually has updates, but the parent is handed
     * back in every case.
     */
    private void skipThisUpdate() {
        if (this.result != null && this.result.hasUpdates()) {
            DlcUpdateService.skipPromptForUpdate(this.result);
        }
        class_310.method_1551().method_1507(this.parent);
    }

    /**
     * Opens a class_410 yes/no prompt. Both answers hand this same screen back to method_1507, so
     * its state is kept, and only a yes answer then calls startApply, with forceMissing false.
     */
    private void confirmApply() {
        class_2561 title = class_2561.method_43471("dlc_manager.update.title");
        class_2561 message = class_2561.method_43471("dlc_manager.update.confirm_apply");
        class_310.method_1551().method_1507(new class_410(confirmed -> {
            if (confirmed) {
                class_310.method_1551().method_1507(this);
                startApply(false);
            } else {
                class_310.method_1551().method_1507(this);
            }
        }, title, message, class_2561.method_43471("dlc_manager.confirm_yes"), class_2561.method_43471("dlc_manager.confirm_no")));
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        // Active flags are reset from applying on every frame, so the buttons stay disabled for as
        // long as the worker runs.
        if (this.applyButton != null) {
            this.applyButton.field_22763 = !this.applying;
        }
        if (this.cancelButton != null) {
            this.cancelButton.field_22763 = !this.applying;
        }
        if (this.skipThisUpdateButton != null) {
            this.skipThisUpdateButton.field_22763 = !this.applying;
        }
        int centerX = this.field_22789 / 2;
        int y = 20;
        int titleX = (this.field_22789 - this.field_22793.method_27525(this.method_25440())) / 2;
        guiGraphics.method_51439(this.field_22793, this.method_25440(), titleX, y, 0xFFFFFF, false);
        y += 16;
        // A null current version still prints a pair, because formatVersionPair turns the empty
        // strings into the default version.
        String currentVersion = result.getCurrent() == null
                ? formatVersionPair("", "")
                : formatVersionPair(result.getCurrent().getBase(), result.getCurrent().getDlc());
        guiGraphics.method_27534(this.field_22793, class_2561.method_43469("dlc_manager.update.current_full", currentVersion), centerX, y, 0xC8C8C8);
        y += 14;
        // The list's starting y must match listTop in handleMouseScrolled. It is 20 + 16 + 14 + 12
        // = 62, whether or not an apply is running, until a progress value arrives; after that the
        // bar and percent add 24 px, giving 86.
        if (this.applying) {
            String text = this.statusText == null ? "" : this.statusText;
            guiGraphics.method_25300(this.field_22793, text, centerX, y, 0xE6E6E6);
            y += 12;
            // Example: progress 0.456 fills 109 of the 240 px and shows 46%.
            if (this.progress >= 0f) {
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, this.progress);
                int percent = Math.round(Math.max(0f, Math.min(1f, this.progress)) * 100f);
                guiGraphics.method_25300(this.field_22793, percent + "%", centerX, y + 12, 0xC8C8C8);
                y += 24;
            }
        } else {
            guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.update.desc"), centerX, y, 0xE6E6E6);
            y += 12;
        }
        drawUpdateList(guiGraphics, y);
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Runs every frame. Lines are 12 px tall and run from startY down to 70 px above the bottom.
     * For example, height 300 and startY 62 give (230 - 62) / 12 = 14 visible lines, so 20 lines
     * give a maxScroll of 6. The clamp below pulls scrollIndex back when the list shrinks or the
     * window gets smaller.
     */
    private void drawUpdateList(class_332 guiGraphics, int startY) {
        List<class_5481> lines = buildUpdateLines();
        int listTop = startY;
        int listBottom = this.field_22790 - 70;
        int lineHeight = 12;
        // Keeps at least one line visible even when the window is too short for the list.
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = lines.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (this.scrollIndex > maxScroll) {
            this.scrollIndex = maxScroll;
        }
        int y = listTop;
        for (int i = this.scrollIndex; i < Math.min(totalLines, this.scrollIndex + maxVisible); i++) {
            guiGraphics.method_51430(this.field_22793, lines.get(i), 24, y, 0xE6E6E6, false);
            y += lineHeight;
        }
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
    }

    /**
     * For each package it adds a "- " summary line, then a heading and the markdown-rendered
     * changelog when the manifest has a non-blank changelog for the current language code, and
     * then an empty line as a separator. Each piece is wrapped to the screen width minus 56, but
     * never narrower than 120 px.
     */
    private List<class_5481> buildUpdateLines() {
        List<class_5481> lines = new ArrayList<>();
        List<DlcUpdatePackage> updates = this.result == null ? List.of() : this.result.getUpdates();
        if (updates == null || updates.isEmpty()) {
            return lines;
        }
        String lang = CrossPlatformRuntime.languageCode();
        int maxWidth = Math.max(120, this.field_22789 - 56);
        for (DlcUpdatePackage pkg : updates) {
            String updateLine = "- " + formatUpdateLine(pkg);
            lines.addAll(this.field_22793.method_1728(class_2561.method_43470(updateLine), maxWidth));
            String changelog = "";
            // A null package or manifest gets no changelog, and formatUpdateLine returns "" for
            // it, so only "- " is shown.
            if (pkg != null && pkg.getManifest() != null) {
                changelog = pkg.getManifest().resolveChangelog(lang);
            }
            if (changelog != null && !changelog.isBlank()) {
                lines.addAll(this.field_22793.method_1728(class_2561.method_43471("dlc_manager.update.changelog_tooltip_title"), maxWidth));
                lines.addAll(DlcMarkdownRenderer.wrapMarkdown(this.field_22793, changelog, maxWidth));
            }
            lines.add(class_5481.field_26385);
        }
        return lines;
    }

    /**
     * A blank new base or new DLC version falls back to the old one, so a side that did not change
     * does not look changed. For example, base 1.2 with DLC 3 going to 4 and no new base gives "3
     * -> 4". When nothing differs, the single "base+dlc" pair is shown without an arrow.
     */
    private String formatUpdateLine(DlcUpdatePackage pkg) {
        if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null) {
            return "";
        }
        DlcUpdateManifest.VersionInfo version = pkg.getManifest().getVersion();
        String oldBase = normalizeVersion(version.getBase());
        String oldDlc = normalizeVersion(version.getDlcOld());
        String newBase = normalizeVersion(version.getBaseNew());
        String newDlc = normalizeVersion(version.getDlcNew());
        if (newBase == null || newBase.isBlank()) {
            newBase = oldBase;
        }
        if (newDlc == null || newDlc.isBlank()) {
            newDlc = oldDlc;
        }
        String[] compact = compactTransition(oldBase, oldDlc, newBase, newDlc);
        String from = compact[0];
        String to = compact[1];
        if (from.equals(to)) {
            return from;
        }
        return from + " -> " + to;
    }

    private String formatVersionPair(String base, String dlc) {
        return normalizeVersion(base) + "+" + normalizeVersion(dlc);
    }

    /**
     * Both parts changed gives full "base+dlc" pairs. Exactly one part changed gives just that
     * part's old and new values. No change gives two equal pairs, which formatUpdateLine collapses
     * to one.
     */
    private String[] compactTransition(String oldBase, String oldDlc, String newBase, String newDlc) {
        String sourceBase = normalizeVersion(oldBase);
        String sourceDlc = normalizeVersion(oldDlc);
        String targetBase = normalizeVersion(newBase);
        String targetDlc = normalizeVersion(newDlc);
        boolean baseChanged = !sourceBase.equals(targetBase);
        boolean dlcChanged = !sourceDlc.equals(targetDlc);
        if (baseChanged && dlcChanged) {
            return new String[]{formatVersionPair(sourceBase, sourceDlc), formatVersionPair(targetBase, targetDlc)};
        }
        if (baseChanged) {
            return new String[]{sourceBase, targetBase};
        }
        if (dlcChanged) {
            return new String[]{sourceDlc, targetDlc};
        }
        return new String[]{formatVersionPair(sourceBase, sourceDlc), formatVersionPair(targetBase, targetDlc)};
    }

    /**
     * Null and blank both map to DlcUpdateVersion.DEFAULT_VERSION, so the comparisons above treat
     * a missing value and an empty one alike.
     */
    private String normalizeVersion(String value) {
        return value == null || value.isBlank() ? DlcUpdateVersion.DEFAULT_VERSION : value.trim();
    }

    /**
     * Nothing is drawn when everything fits. The thumb height is proportional to the visible
     * share, with a minimum of 12 px. Example: a 168 px track with 14 of 20 lines visible gives a
     * 117 px thumb and 51 px of travel, so scrollIndex 3 of maxScroll 6 puts the thumb 25 px down.
     */
    private void drawScrollBar(class_332 guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.field_22789 - 12;
        int barWidth = 4;
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = bottom - top;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = top + (int) ((float) this.scrollIndex / maxScroll * maxTrack);
        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

    // Scroll handler for game versions with a single scroll delta
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Uses the same handler as method_25401, passing its only delta as the vertical one.
        return handleMouseScrolled(delta);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double xDelta, double yDelta) {
        // Only the vertical delta scrolls; the horizontal one is ignored.
        return handleMouseScrolled(yDelta);
    }

    /**
     * Each event moves exactly one line whatever its size. A positive delta moves up, while zero
     * or a negative delta moves down, and the index is clamped to 0..maxScroll.
     */
    private boolean handleMouseScrolled(double deltaY) {
        // 62 matches the list top of the non-applying layout (20 + 16 + 14 + 12), 24px more while
        // the progress bar is shown. The remaining geometry must match drawUpdateList so that both
        // compute the same maxScroll.
        int listTop = 62 + (this.applying && this.progress >= 0f ? 24 : 0);
        int listBottom = this.field_22790 - 70;
        int lineHeight = 12;
        int totalLines = buildUpdateLines().size();
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // When nothing can scroll, it returns false so the event counts as unhandled.
        if (maxScroll <= 0) {
            return false;
        }
        int step = deltaY > 0 ? -1 : 1;
        this.scrollIndex = Math.max(0, Math.min(maxScroll, this.scrollIndex + step));
        return true;
    }

    @Override
    public boolean method_25422() {
        // Returns false during a forced update and while an apply is running.
        return !this.forceUpdate && !this.applying;
    }

    @Override
    public void method_25419() {
        // The call is ignored while applying.
        if (!this.applying) {
            super.method_25419();
        }
    }

    /**
     * Returns true at the first non-null package whose manifest is hidden. A null result, a null
     * list, null packages and null manifests all count as not hidden.
     */
    private boolean hasHiddenUpdates(DlcUpdateService.UpdateCheckResult result) {
        if (result == null || result.getUpdates() == null) {
            return false;
        }
        for (DlcUpdatePackage pkg : result.getUpdates()) {
            if (pkg == null || pkg.getManifest() == null) {
                continue;
            }
            if (pkg.getManifest().isHidden()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The applying check ensures that confirming again cannot start a second worker thread.
     */
    private void startApply(boolean forceMissing) {
        if (this.applying) {
            return;
        }
        this.applying = true;
        this.statusText = class_2561.method_43471("dlc_manager.update.applying").getString();
        // -1 hides the bar until the worker reports its first value.
        this.progress = -1f;
        if (this.applyButton != null) {
            this.applyButton.field_22763 = false;
        }
        if (this.cancelButton != null) {
            this.cancelButton.field_22763 = false;
        }
        if (this.skipThisUpdateButton != null) {
            this.skipThisUpdateButton.field_22763 = false;
        }
        // applyUpdates runs on a thread named "dlc-update-apply". Its status callback and its
        // final result are both posted through execute instead of being written from the worker.
        // The local result shadows the field, which is why the updates are read through
        // this.result.
        new Thread(() -> {
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(this.result.getUpdates(), forceMissing, (status, value) -> class_310.method_1551().execute(() -> {
                this.statusText = status;
                this.progress = value;
            }));
            class_310.method_1551().execute(() -> handleApplyResult(result));
        }, "dlc-update-apply").start();
    }

    /**
     * Draws the dark track at full width, then the green fill over width * clamped px.
     */
    private void drawProgressBar(class_332 guiGraphics, int x, int y, int width, int height, float value) {
        float clamped = Math.max(0f, Math.min(1f, value));
        int filled = (int) (width * clamped);
        guiGraphics.method_25294(x, y, x + width, y + height, 0xFF2B2B2B);
        guiGraphics.method_25294(x, y, x + filled, y + height, 0xFF4CAF50);
    }

    /**
     * The checks run in order: missing paths first, then failure, then any follow-up download
     * prompt. Only when none of these applies does the success screen appear, with a message that
     * depends on whether a helper restart was scheduled.
     */
    private void handleApplyResult(DlcUpdateService.UpdateApplyResult result) {
        if (result.isMissing()) {
            class_310.method_1551().method_1507(new DlcUpdateMissingScreen(this.parent, this.result, result.getMissingPaths()));
            return;
        }
        if (!result.isSuccess()) {
            class_2561 component = DlcUpdateService.toFailureComponent(result);
            class_310.method_1551().method_1507(new DlcUpdateResultScreen(this.parent, false, component));
            return;
        }
        if (tryShowPostUpdateDownloads(result)) {
            return;
        }
        class_2561 message = result != null && result.isHelperScheduled()
                ? class_2561.method_43471("dlc_manager.update.deferred_restart")
                : class_2561.method_43471("dlc_manager.update.success");
        class_310.method_1551().method_1507(new DlcUpdateResultScreen(this.parent, true, message));
    }

    /**
     * Required downloads are checked first. Their screen gets this screen's parent and the apply
     * result. The remote download screen instead gets a ready-made success result screen as its
     * parent. Each step fires only when the result flags an add and the manager still reports
     * missing entries.
     */
    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
        if (result.hasRequiredAdd()) {
            List<DlcRequiredEntry> missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
            if (!missing.isEmpty()) {
                class_310.method_1551().method_1507(new DlcRequiredDownloadScreen(this.parent, missing, result));
                return true;
            }
        }
        if (result.hasRemoteAdd()) {
            List<DlcRemoteEntry> missing = DlcRemoteManager.collectMissing();
            if (!missing.isEmpty()) {
                class_310.method_1551().method_1507(new DlcRemoteDownloadScreen(createSuccessResultScreen(result), missing));
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the message the same way as the end of handleApplyResult, so the two must be changed
     * together.
     */
    private class_437 createSuccessResultScreen(DlcUpdateService.UpdateApplyResult result) {
        class_2561 message = result != null && result.isHelperScheduled()
                ? class_2561.method_43471("dlc_manager.update.deferred_restart")
                : class_2561.method_43471("dlc_manager.update.success");
        return new DlcUpdateResultScreen(this.parent, true, message);
    }
}
