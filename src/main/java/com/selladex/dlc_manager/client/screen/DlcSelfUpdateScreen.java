/*
 * Lets the player check for, download or skip an update to this mod, showing the current and
 * latest versions and how each step is going. method_25426 lays out two or three buttons in a
 * centred row. When no result was passed in, it also starts a background check. startCheck and
 * startDownload each run their service call on a separate thread, then hand the outcome back
 * through the client's execute so the fields change on the client thread. The checking and
 * downloading flags, together with result, decide both what method_25394 draws and which buttons
 * updateButtons enables. A successful download replaces this screen with a restart confirmation.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcSelfUpdateScreen extends class_437 {
    private final class_437 parent;
    private final boolean showSkipThisUpdateButton;
    /**
     * Null until a check finishes, unless the constructor supplied it, and replaced by each
     * completed check.
     */
    private DlcSelfUpdateService.SelfUpdateResult result;
    private class_4185 downloadButton;
    private class_4185 skipThisUpdateButton;
    private class_4185 backButton;
    private boolean checking;
    private boolean downloading;
    /**
     * statusText is drawn only while downloading. errorText is drawn only while neither a check
     * nor a download is running.
     */
    private String statusText;
    private String errorText;

    public DlcSelfUpdateScreen(class_437 parent, DlcSelfUpdateService.SelfUpdateResult result) {
        // Omitting the flag hides the skip-this-update button.
        this(parent, result, false);
    }

    public DlcSelfUpdateScreen(class_437 parent, DlcSelfUpdateService.SelfUpdateResult result, boolean showSkipThisUpdateButton) {
        super(class_2561.method_43471("dlc_manager.self_update.title"));
        this.parent = parent;
        this.result = result;
        this.showSkipThisUpdateButton = showSkipThisUpdateButton;
    }

    @Override
    protected void method_25426() {
        // With the skip button shown, three 110-wide buttons and two 6-pixel gaps make a 342-pixel
        // row. Without it, two 140-wide buttons make 286 pixels. startX centres whichever row is
        // used.
        int buttonWidth = showSkipThisUpdateButton ? 110 : 140;
        int buttonHeight = 20;
        int gap = 6;
        int y = field_22790 - 40;
        int buttonCount = showSkipThisUpdateButton ? 3 : 2;
        int totalWidth = buttonWidth * buttonCount + gap * (buttonCount - 1);
        int startX = field_22789 / 2 - totalWidth / 2;
        downloadButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.self_update.download"), btn -> startDownload())
                .method_46434(startX, y, buttonWidth, buttonHeight)
                .method_46431();
        if (showSkipThisUpdateButton) {
            skipThisUpdateButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.self_update.skip_this_update"), btn -> skipThisUpdate())
                    .method_46434(startX + buttonWidth + gap, y, buttonWidth, buttonHeight)
                    .method_46431();
        } else {
            skipThisUpdateButton = null;
        }
        // The back button takes the last slot: x is startX + 2 * 116 with three buttons, or startX
        // + 146 with two.
        backButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.self_update.skip"), btn -> class_310.method_1551().method_1507(parent))
                .method_46434(startX + (buttonWidth + gap) * (buttonCount - 1), y, buttonWidth, buttonHeight)
                .method_46431();

        method_37063(downloadButton);
        if (skipThisUpdateButton != null) {
            method_37063(skipThisUpdateButton);
        }
        method_37063(backButton);
        // The buttons exist only from here on, so this call sets their initial enabled state from
        // the passed-in result.
        updateButtons();

        // A result passed in skips the network check. Opening with null always triggers a fresh
        // check.
        if (result == null) {
            startCheck();
        }
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        final int centerX = field_22789 / 2;
        int y = 30;
        guiGraphics.method_27534(field_22793, this.method_25440(), centerX, y, 0xFFFFFF);
        y += 18;
        // Each version line is drawn only when its text is non-blank, and y advances only for
        // drawn lines, so the status line moves up when one is missing. The latest version also
        // requires hasUpdate.
        if (result != null && result.currentVersion != null && !result.currentVersion.isBlank()) {
            guiGraphics.method_27534(field_22793,
                    class_2561.method_43469("dlc_manager.self_update.current", result.currentVersion),
                    centerX, y, 0xC8C8C8);
            y += 14;
        }
        if (result != null && result.latestVersion != null && !result.latestVersion.isBlank() && result.hasUpdate) {
            guiGraphics.method_27534(field_22793,
                    class_2561.method_43469("dlc_manager.self_update.latest", result.latestVersion),
                    centerX, y, 0xC8C8C8);
            y += 14;
        }

        // At most one status line is shown, in priority order: checking, download status, error,
        // then the "none" message when a result reports no update.
        if (checking) {
            guiGraphics.method_27534(field_22793, class_2561.method_43471("dlc_manager.self_update.checking"), centerX, y, 0xE6E6E6);
        } else if (downloading) {
            String status = statusText == null ? "" : statusText;
            guiGraphics.method_25300(field_22793, status, centerX, y, 0xE6E6E6);
        } else if (errorText != null && !errorText.isBlank()) {
            guiGraphics.method_25300(field_22793, errorText, centerX, y, 0xFF6B6B);
        } else if (result != null && !result.hasUpdate) {
            guiGraphics.method_27534(field_22793, class_2561.method_43471("dlc_manager.self_update.none"), centerX, y, 0xC8C8C8);
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    private void startCheck() {
        // Stops a second check from starting while one is already running.
        if (checking) {
            return;
        }
        checking = true;
        errorText = null;
        statusText = null;
        updateButtons();
        // The service call runs off the client thread. The flag, result and button updates are
        // posted back through execute so they are applied on the client thread.
        new Thread(() -> {
            DlcSelfUpdateService.SelfUpdateResult check = DlcSelfUpdateService.checkForUpdate();
            class_310.method_1551().execute(() -> {
                checking = false;
                result = check;
                updateButtons();
            });
        }, "dlc-self-update-check").start();
    }

    private void startDownload() {
        // Refuses while either task runs or when no update is available, the same condition that
        // enables the download button.
        if (downloading || checking || result == null || !result.hasUpdate) {
            return;
        }
        downloading = true;
        errorText = null;
        statusText = class_2561.method_43471("dlc_manager.self_update.downloading").getString();
        updateButtons();
        new Thread(() -> {
            DlcSelfUpdateService.DownloadResult download = DlcSelfUpdateService.downloadUpdate(result);
            class_310.method_1551().execute(() -> {
                downloading = false;
                // downloading is cleared before branching. On failure, the buttons become usable
                // again and the error line replaces the status text.
                if (download.success) {
                    showRestartPrompt();
                } else {
                    errorText = class_2561.method_43471("dlc_manager.self_update.failed").getString();
                }
                updateButtons();
            });
        }, "dlc-self-update-download").start();
    }

    private void showRestartPrompt() {
        // A true choice calls method_1592 on the client. A false choice returns to parent rather
        // than to this screen.
        class_310.method_1551().method_1507(new class_410(
                choice -> {
                    if (choice) {
                        class_310.method_1551().method_1592();
                    } else {
                        class_310.method_1551().method_1507(parent);
                    }
                },
                class_2561.method_43471("dlc_manager.self_update.title"),
                class_2561.method_43471("dlc_manager.self_update.restart"),
                class_2561.method_43471("dlc_manager.restart_now"),
                class_2561.method_43471("dlc_manager.restart_later")
        ));
    }

    private void skipThisUpdate() {
        // Records the skip only when there is an update. Either way the player goes back to
        // parent.
        if (result != null && result.hasUpdate) {
            DlcSelfUpdateService.skipPromptForUpdate(result);
        }
        class_310.method_1551().method_1507(parent);
    }

    private void updateButtons() {
        if (downloadButton != null) {
            // Download and skip-this-update need an idle screen and a result with an update. Back
            // needs only an idle screen, so the player cannot leave in the middle of a task.
            boolean enabled = !checking && !downloading && result != null && result.hasUpdate;
            downloadButton.field_22763 = enabled;
            downloadButton.field_22764 = true;
        }
        if (skipThisUpdateButton != null) {
            skipThisUpdateButton.field_22763 = !downloading && !checking && result != null && result.hasUpdate;
            skipThisUpdateButton.field_22764 = true;
        }
        if (backButton != null) {
            backButton.field_22763 = !downloading && !checking;
        }
    }
}
