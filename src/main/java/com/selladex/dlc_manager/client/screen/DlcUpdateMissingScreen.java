/*
 * Warns that some paths are missing, lists them with a scrollbar, and offers Force or Cancel.
 * Force sets applying, disables both buttons and Escape, and runs DlcUpdateService.applyUpdates
 * with the checked updates on a background thread. handleResult then runs on the client thread and
 * chooses the next screen: a failure result, a required-download prompt, a remote-download prompt,
 * or a success or restart message. applying is never cleared, so once Force is pressed this screen
 * only leaves when handleResult switches screens.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.update.DlcUpdateService;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcUpdateMissingScreen extends class_437 {
    private final class_437 parent;
    private final DlcUpdateService.UpdateCheckResult updateResult;
    private final List<String> missingPaths;
    private class_4185 forceButton;
    private class_4185 cancelButton;
    private int scrollIndex;
    private boolean applying;

    public DlcUpdateMissingScreen(class_437 parent, DlcUpdateService.UpdateCheckResult updateResult, List<String> missingPaths) {
        super(class_2561.method_43471("dlc_manager.update.missing_title"));
        this.parent = parent;
        this.updateResult = updateResult;
        // A null list becomes empty so the drawing and scrolling code never needs a null check.
        this.missingPaths = missingPaths == null ? List.of() : missingPaths;
    }

    @Override
    protected void method_25426() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        int y = this.field_22790 - 40;
        this.forceButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.force"), button -> startApply())
            .method_46434(this.field_22789 / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
            .method_46431();
        this.cancelButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.cancel"), button -> class_310.method_1551().method_1507(this.parent))
            .method_46434(this.field_22789 / 2 + 6, y, buttonWidth, buttonHeight)
            .method_46431();
        this.method_37063(this.forceButton);
        this.method_37063(this.cancelButton);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.field_22789 / 2;
        int y = 20;
        int titleX = (this.field_22789 - this.field_22793.method_27525(this.method_25440())) / 2;
        guiGraphics.method_51439(this.field_22793, this.method_25440(), titleX, y, 0xFFFFFF, false);
        y += 16;
        guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.update.missing_desc"), centerX, y, 0xE6E6E6);
        y += 12;
        drawMissingList(guiGraphics, y);
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    private void drawMissingList(class_332 guiGraphics, int startY) {
        int listTop = startY;
        // The list ends 70 pixels above the bottom, clear of the buttons at height - 40.
        int listBottom = this.field_22790 - 70;
        int lineHeight = 12;
        int totalLines = missingPaths.size();
        // At height 240 the list spans 48 to 170, so 122 / 12 gives 10 visible lines; 25 paths
        // give a maxScroll of 15.
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Clamps again after a resize shrinks the list, so the view does not run past the end.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        int y = listTop;
        for (int i = scrollIndex; i < Math.min(totalLines, scrollIndex + maxVisible); i++) {
            String path = missingPaths.get(i);
            guiGraphics.method_51433(this.field_22793, "- " + path, 24, y, 0xE6E6E6, false);
            y += lineHeight;
        }
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
    }

    private void drawScrollBar(class_332 guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.field_22789 - 12;
        int barWidth = 4;
        // The thumb height is proportional but at least 12; 10 of 25 lines on a 122-pixel track
        // gives 48, and scrollIndex 15 of 15 puts it at 48 + 74 = 122, ending exactly at the
        // bottom.
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = (bottom - top);
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = top + (int) ((float) scrollIndex / maxScroll * maxTrack);
        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return handleMouseScrolled(delta);
    }

    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        return handleMouseScrolled(scrollY);
    }

    private boolean handleMouseScrolled(double delta) {
        // Uses the same geometry as render (title at 20, plus 16, plus 12), so both must change
        // together.
        int listTop = 20 + 16 + 12;
        int listBottom = this.field_22790 - 70;
        int lineHeight = 12;
        int totalLines = missingPaths.size();
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Reports the event as not handled when every path already fits.
        if (maxScroll <= 0) {
            return false;
        }
        int step = delta > 0 ? -1 : 1;
        // Clamps at both ends and moves one line per notch; a positive delta scrolls up.
        scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
        return true;
    }

    @Override
    public boolean method_25422() {
        return !applying;
    }

    @Override
    public void method_25419() {
        if (!applying) {
            // Escape is ignored once applying has started.
            super.method_25419();
        }
    }

    private void startApply() {
        if (applying) {
            return;
        }
        applying = true;
        if (forceButton != null) {
            forceButton.field_22763 = false;
        }
        if (cancelButton != null) {
            cancelButton.field_22763 = false;
        }
        new Thread(() -> {
            // Applies the updates off the client thread; the result is posted back with execute so
            // handleResult and its screen changes run on the client thread.
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(updateResult.getUpdates(), true);
            class_310.method_1551().execute(() -> handleResult(result));
        }, "dlc-update-force").start();
    }

    private void handleResult(DlcUpdateService.UpdateApplyResult result) {
        if (!result.isSuccess()) {
            class_2561 component = DlcUpdateService.toFailureComponent(result);
            // On failure the result screen returns to the parent, not to this screen.
            class_310.method_1551().method_1507(new DlcUpdateResultScreen(this.parent, false, component));
            return;
        }
        if (tryShowPostUpdateDownloads(result)) {
            return;
        }
        // A scheduled helper shows the deferred-restart message instead of plain success.
        class_2561 message = result != null && result.isHelperScheduled()
            ? class_2561.method_43471("dlc_manager.update.deferred_restart")
            : class_2561.method_43471("dlc_manager.update.success");
        class_310.method_1551().method_1507(new DlcUpdateResultScreen(this.parent, true, message));
    }

    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
        // Required downloads are checked before remote ones, and only the first non-empty set is
        // prompted.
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
                // The remote prompt gets a success result screen as its next screen, so the
                // success message follows the downloads.
                class_310.method_1551().method_1507(new DlcRemoteDownloadScreen(createSuccessResultScreen(result), missing));
                return true;
            }
        }
        return false;
    }

    private class_437 createSuccessResultScreen(DlcUpdateService.UpdateApplyResult result) {
        class_2561 message = result != null && result.isHelperScheduled()
            ? class_2561.method_43471("dlc_manager.update.deferred_restart")
            : class_2561.method_43471("dlc_manager.update.success");
        return new DlcUpdateResultScreen(this.parent, true, message);
    }
}
