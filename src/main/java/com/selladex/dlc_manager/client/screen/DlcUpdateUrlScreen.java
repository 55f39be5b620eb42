/*
 * Lets the user type or paste a URL to an update archive, downloads it into the update directory
 * on a background thread, then validates and imports it. After a successful import it checks for
 * updates and opens the prompt screen, or shows a toast and returns to the parent. The worker
 * thread and the download callback write the volatile status fields, and the render method reads
 * them every frame; button re-enabling and screen switches are posted back through execute. The
 * screen also holds a re-update path that resolves a version chain, asks for confirmation with a
 * changelog, applies the chain on another thread and routes the result to a missing-files,
 * failure, follow-up download or success screen. Closing is refused while a download or an apply
 * is running.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcUpdateUrlScreen extends class_437 {
    private final class_437 parent;

    private class_342 urlField;
    private class_4185 downloadButton;
    private class_4185 pasteButton;
    private class_4185 backButton;

    /**
     * These fields are written by the worker thread and the progress callback and read while
     * rendering, so they are volatile. The downloading flag also blocks a second start and blocks
     * closing.
     */
    private volatile boolean downloading;
    /**
     * Holds done divided by total, or 0 while the total is unknown. It is clamped to 0..1 only
     * when drawn.
     */
    private volatile float progress;
    private volatile String errorText;
    private volatile String statusText;
    private volatile long totalBytes;
    private volatile long downloadedBytes;
    /**
     * Keeps the typed URL across a rebuild of the widgets, because each rebuild creates a new text
     * field. It starts out empty.
     */
    private String urlValue = "";
    /**
     * Changed only through setApplyingUpdates. Together with downloading it decides whether the
     * screen may close.
     */
    private boolean applyingUpdates;

    public DlcUpdateUrlScreen(class_437 parent) {
        super(class_2561.method_43471("dlc_manager.update.import_url_title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Caps the field at 320 pixels and keeps at least 20 pixels of margin on each side of a
        // narrow window. For example, a width of 300 gives a 260-pixel field at x = 150 - 130 =
        // 20.
        int fieldWidth = Math.min(320, this.field_22789 - 40);
        int fieldHeight = 18;
        int fieldX = this.field_22789 / 2 - fieldWidth / 2;
        int fieldY = this.field_22790 / 2 - 20;

        this.urlField = new class_342(this.field_22793, fieldX, fieldY, fieldWidth, fieldHeight, class_2561.method_43473());
        // Removes the length cap so that long URLs with query strings are not cut short.
        this.urlField.method_1880(Integer.MAX_VALUE);
        this.urlField.method_25365(true);
        // Puts back the text saved before a rebuild. On first open this is the empty string.
        this.urlField.method_1852(urlValue);
        this.method_37063(urlField);

        int buttonWidth = 90;
        int buttonHeight = 20;
        int buttonY = fieldY + 30;
        // Places three 90-pixel buttons with 10-pixel gaps, centred on the middle one. For a width
        // of 400, left = 200 - 90 - 10 - 45 = 55, centre = 155 and right = 200 + 45 + 10 = 255, so
        // the buttons span 55–145, 155–245 and 255–345.
        int leftX = this.field_22789 / 2 - buttonWidth - 10 - buttonWidth / 2;
        int centerX = this.field_22789 / 2 - buttonWidth / 2;
        int rightX = this.field_22789 / 2 + buttonWidth / 2 + 10;

        this.downloadButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.url_download"), btn -> startDownload())
                .method_46434(leftX, buttonY, buttonWidth, buttonHeight)
                .method_46431();

        this.pasteButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.url_paste"), btn -> pasteClipboard())
                .method_46434(centerX, buttonY, buttonWidth, buttonHeight)
                .method_46431();

        // Back switches straight to the parent screen. It is disabled while a download or an apply
        // runs, so it cannot abandon that work.
        this.backButton = class_4185.method_46430(class_2561.method_43471("gui.back"), btn -> class_310.method_1551().method_1507(parent))
                .method_46434(rightX, buttonY, buttonWidth, buttonHeight)
                .method_46431();

        this.method_37063(downloadButton);
        this.method_37063(pasteButton);
        this.method_37063(backButton);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);

        int centerX = this.field_22789 / 2;
        int y = this.field_22790 / 2 - 80;

        guiGraphics.method_27534(this.field_22793, this.method_25440(), centerX, y, 0xFFFFFF);
        y += 18;

        guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.update.url_prompt"), centerX, y, 0xC8C8C8);

        // While a download runs, the status line, the bar and the percentage take the space below
        // the buttons. Otherwise any non-blank error is shown in that same spot.
        if (downloading) {
            int barY = this.field_22790 / 2 + 60;
            String status = statusText == null ? "" : statusText;
            guiGraphics.method_25300(this.field_22793, status, centerX, barY - 14, 0xE6E6E6);
            drawProgressBar(guiGraphics, centerX - 120, barY, 240, 8, progress);
            // The percentage is shown only once the total size is known, and the clamp keeps it
            // between 0 and 100. For example, a progress of 0.437 becomes 43.7, which rounds to
            // 44.
            int percent = totalBytes > 0 ? Math.round(Math.max(0.0f, Math.min(1.0f, progress)) * 100.0f) : 0;
            guiGraphics.method_25300(this.field_22793, percent + "%", centerX, barY + 10, 0xC8C8C8);
        } else if (errorText != null && !errorText.isBlank()) {
            guiGraphics.method_25300(this.field_22793, errorText, centerX, this.field_22790 / 2 + 60, 0xFF6B6B);
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys go to the URL field first, so text editing consumes them before the screen's
        // default handling sees them.
        if (urlField != null && urlField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        if (urlField != null && urlField.method_25400(codePoint, modifiers)) {
            return true;
        }
        return super.method_25400(codePoint, modifiers);
    }

    @Override
    public void method_25410(class_310 minecraft, int width, int height) {
        // Saves the field text before the superclass rebuilds the widgets, then writes it into the
        // newly created field afterwards. Without this, resizing the window would clear the URL.
        if (urlField != null) {
            urlValue = urlField.method_1882();
        }
        super.method_25410(minecraft, width, height);
        if (urlField != null) {
            urlField.method_1852(urlValue);
        }
    }

    private void pasteClipboard() {
        // The clipboard text is trimmed so that stray whitespace or a trailing newline does not
        // reach the URL check.
        String clipboard = class_310.method_1551().field_1774.method_1460();
        if (clipboard != null) {
            urlField.method_1852(clipboard.trim());
        }
    }

    private void startDownload() {
        // Ignores repeated clicks while a download is already running, so only one worker thread
        // starts.
        if (downloading) {
            return;
        }
        // The URL is trimmed before use. A blank URL only sets the inline error, and no thread is
        // started.
        String url = urlField.method_1882() == null ? "" : urlField.method_1882().trim();
        if (url.isBlank()) {
            errorText = class_2561.method_43471("dlc_manager.update.url_empty").getString();
            return;
        }

        // State is reset before the thread starts so that the first frame shows 0% and no old
        // error. All three buttons are disabled so the user can neither start again nor leave
        // mid-download.
        downloading = true;
        progress = 0.0f;
        downloadedBytes = 0L;
        totalBytes = 0L;
        errorText = null;
        statusText = class_2561.method_43471("dlc_manager.update.url_downloading").getString();
        downloadButton.field_22763 = false;
        pasteButton.field_22763 = false;
        backButton.field_22763 = false;

        // Download and import off the render thread; UI updates are posted back to the client thread.
        new Thread(() -> {
            // Declared outside the try block so that the catch block can delete a file that was
            // already written.
            Path downloaded = null;
            try {
                downloaded = downloadToUpdateDir(url);
                // A null path is turned into an exception so that it follows the shared failure
                // path in the catch block.
                if (downloaded == null) {
                    throw new IOException("download failed");
                }

                // The package is checked before it is imported. An invalid file is deleted and the
                // reason is shown both as a toast and as the inline error, with the buttons
                // re-enabled on the client thread.
                DlcUpdateService.ImportValidationResult validation = DlcUpdateService.validateImportPackage(downloaded);
                if (!validation.isValid()) {
                    Files.deleteIfExists(downloaded);
                    class_310.method_1551().execute(() -> {
                        class_2561 message = DlcUpdateService.toImportValidationComponent(validation);
                        showToast(class_2561.method_43471("dlc_manager.update.manager_title"), message);
                        errorText = message.getString();
                        downloading = false;
                        downloadButton.field_22763 = true;
                        pasteButton.field_22763 = true;
                        backButton.field_22763 = true;
                    });
                    return;
                }

                // A false result from the import is reported with the dlc_root_missing message,
                // both as a toast and inline.
                boolean imported = DlcUpdateService.importUpdatePackage(downloaded);
                if (!imported) {
                    class_310.method_1551().execute(() -> {
                        showToast(class_2561.method_43471("dlc_manager.update.manager_title"), class_2561.method_43471("dlc_manager.update.dlc_root_missing"));
                        errorText = class_2561.method_43471("dlc_manager.update.dlc_root_missing").getString();
                        downloading = false;
                        downloadButton.field_22763 = true;
                        pasteButton.field_22763 = true;
                        backButton.field_22763 = true;
                    });
                    return;
                }

                // On success the flag is cleared before promptImportedUpdate runs. That call
                // switches screens, so it runs inside execute rather than on the worker.
                class_310.method_1551().execute(() -> {
                    downloading = false;
                    promptImportedUpdate();
                });
            } catch (Exception ex) {
                // Any failure, including a missing update directory or a failed download, removes
                // the downloaded file. Errors during that delete are ignored so that the failure
                // message still reaches the screen.
                if (downloaded != null) {
                    try {
                        Files.deleteIfExists(downloaded);
                    } catch (IOException ignored) {
                    }
                }
                // Exceptions without a message fall back to "download failed", so the url_failed
                // text always has an argument.
                String msg = ex.getMessage() == null ? "download failed" : ex.getMessage();
                class_310.method_1551().execute(() -> {
                    errorText = class_2561.method_43469("dlc_manager.update.url_failed", msg).getString();
                    downloading = false;
                    downloadButton.field_22763 = true;
                    pasteButton.field_22763 = true;
                    backButton.field_22763 = true;
                });
            }
        }, "dlc-update-url-download").start();
    }

    private void promptImportedUpdate() {
        // Runs a fresh update check after the import. If updates exist, the prompt screen opens
        // with the parent as its return target; otherwise a toast reports that there are no
        // updates and the parent is restored.
        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates(true);
        if (check != null && check.hasUpdates()) {
            class_310.method_1551().method_1507(new DlcUpdatePromptScreen(parent, check));
            return;
        }
        showToast(class_2561.method_43471("dlc_manager.update.manager_title"), class_2561.method_43471("dlc_manager.update.no_updates"));
        class_310.method_1551().method_1507(parent);
    }

    private Path downloadToUpdateDir(String url) throws IOException {
        // A null update directory becomes an IOException, which the worker turns into the
        // url_failed message.
        Path updateDir = DlcUpdateService.getUpdateDir();
        if (updateDir == null) {
            throw new IOException("missing dlc root");
        }
        Files.createDirectories(updateDir);

        // The file name is chosen in order: the name suggested by the download service, then a
        // sanitized name taken from the URL, then "update.zip". ".zip" is appended when missing,
        // ignoring case, so "pack.ZIP" is kept while "pack" becomes "pack.zip".
        String fileName = DlcDownloadService.suggestFileName(url);
        if (fileName == null || fileName.isBlank()) {
            fileName = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(url));
        }
        if (fileName == null || fileName.isBlank()) {
            fileName = "update.zip";
        } else if (!fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            fileName = fileName + ".zip";
        }

        totalBytes = 0L;
        downloadedBytes = 0L;

        // The progress callback writes the volatile counters that the render method reads. For
        // example, 512 of 2048 bytes gives a progress of 0.25; a total of 0 keeps the progress at
        // 0.
        return DlcDownloadService.download(url, updateDir, fileName, (done, total) -> {
            downloadedBytes = done;
            totalBytes = total;
            progress = total > 0 ? (float) done / total : 0.0f;
        }, null);
    }

    private void confirmReupdate(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        // Resolves the package chain from the old to the new versions, builds its changelog text
        // in the current language code, and passes both on to the confirmation dialog.
        List<DlcUpdatePackage> chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true);
        String changelog = DlcUpdateService.buildChangelogText(chain, CrossPlatformRuntime.languageCode());
        confirmReupdateNow(baseOld, dlcOld, baseNew, dlcNew, changelog);
    }

    private void confirmReupdateNow(String baseOld, String dlcOld, String baseNew, String dlcNew, String changelog) {
        class_2561 title = class_2561.method_43471("dlc_manager.update.manager_title");
        class_2561 message = buildReupdateMessage(baseOld, dlcOld, baseNew, dlcNew, changelog);
        // Yes starts the re-update; no returns to the parent screen without changing anything.
        class_310.method_1551().method_1507(new class_410(accepted -> {
            if (accepted) {
                startReupdate(baseOld, dlcOld, baseNew, dlcNew);
            } else {
                class_310.method_1551().method_1507(parent);
            }
        }, title, message, class_2561.method_43471("dlc_manager.confirm_yes"), class_2561.method_43471("dlc_manager.confirm_no")));
    }

    private class_2561 buildReupdateMessage(String baseOld, String dlcOld, String baseNew, String dlcNew, String changelog) {
        String[] compact = compactTransition(baseOld, dlcOld, baseNew, dlcNew);
        class_2561 base = class_2561.method_43469("dlc_manager.update.confirm_reapply", compact[0], compact[1]);
        // A blank or null changelog gives just the confirmation line. Otherwise a blank line, the
        // changelog heading and the Markdown-rendered changelog are appended to it.
        if (changelog == null || changelog.isBlank()) {
            return base;
        }
        return class_2561.method_43473()
                .method_10852(base)
                .method_27693("\n\n")
                .method_10852(class_2561.method_43471("dlc_manager.update.changelog_tooltip_title"))
                .method_27693("\n")
                .method_10852(DlcMarkdownRenderer.renderMarkdownComponent(changelog));
    }

    private void startReupdate(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        // The chain is resolved again from the versions. A null or empty chain goes straight to a
        // failure result, and no thread is started.
        List<DlcUpdatePackage> chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true);
        if (chain == null || chain.isEmpty()) {
            class_310.method_1551().method_1507(new DlcUpdateResultScreen(parent, false, class_2561.method_43471("dlc_manager.update.failed")));
            return;
        }

        // Buttons are disabled and closing is blocked before the worker starts, so the result
        // handler still has this screen to replace.
        setApplyingUpdates(true);
        new Thread(() -> {
            // Applies the chain off the calling thread. The result is handed back to the client
            // thread through execute.
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(chain, false);
            class_310.method_1551().execute(() -> handleReupdateResult(result, null));
        }, "dlc-update-url-apply").start();
    }

    /**
     * Results are handled in this order: missing files, then other failures, then follow-up
     * downloads, then the success message. The success message says a restart is deferred when a
     * helper was scheduled.
     */
    private void handleReupdateResult(DlcUpdateService.UpdateApplyResult result, DlcUpdateService.UpdateCheckResult check) {
        setApplyingUpdates(false);
        if (result.isMissing()) {
            // Reuses the given check, or runs a new one when none was passed, which is the case
            // for startReupdate.
            DlcUpdateService.UpdateCheckResult missingCheck = check == null ? DlcUpdateService.checkForUpdates(true) : check;
            class_310.method_1551().method_1507(new DlcUpdateMissingScreen(parent, missingCheck, result.getMissingPaths()));
            return;
        }
        if (!result.isSuccess()) {
            class_2561 component = DlcUpdateService.toFailureComponent(result);
            class_310.method_1551().method_1507(new DlcUpdateResultScreen(parent, false, component));
            return;
        }
        if (tryShowPostUpdateDownloads(result)) {
            return;
        }
        class_2561 message = result != null && result.isHelperScheduled()
                ? class_2561.method_43471("dlc_manager.update.deferred_restart")
                : class_2561.method_43471("dlc_manager.update.success");
        class_310.method_1551().method_1507(new DlcUpdateResultScreen(parent, true, message));
    }

    /**
     * Sets the flag and switches the three buttons off or on together. The null checks cover calls
     * made before the buttons have been created.
     */
    private void setApplyingUpdates(boolean applying) {
        applyingUpdates = applying;
        if (downloadButton != null) {
            downloadButton.field_22763 = !applying;
        }
        if (pasteButton != null) {
            pasteButton.field_22763 = !applying;
        }
        if (backButton != null) {
            backButton.field_22763 = !applying;
        }
    }

    @Override
    public boolean method_25422() {
        // Reports false while a download or an apply is running, matching the guard in
        // method_25419.
        return !applyingUpdates && !downloading;
    }

    @Override
    public void method_25419() {
        // Closing is ignored while a download runs or updates are applied so the result handler
        // still has a live screen to replace.
        if (!applyingUpdates && !downloading) {
            super.method_25419();
        }
    }

    /**
     * Maps null or blank input to DEFAULT_VERSION and trims any other value, so comparisons ignore
     * surrounding spaces.
     */
    private static String normalizeVersion(String value) {
        return value == null || value.isBlank() ? DlcUpdateVersion.DEFAULT_VERSION : value.trim();
    }

    /**
     * Builds the two strings for the confirmation text. A blank new value falls back to the old
     * one. If only the DLC version changes, say 1.0/2.0 to 1.0/2.1, the result is ["2.0", "2.1"].
     * If both change, or neither does, the result is the full "base+dlc" pairs, such as "1.0+2.0"
     * and "1.1+2.1".
     */
    private static String[] compactTransition(String oldBase, String oldDlc, String newBase, String newDlc) {
        String sourceBase = normalizeVersion(oldBase);
        String sourceDlc = normalizeVersion(oldDlc);
        String targetBase = normalizeVersion(newBase == null || newBase.isBlank() ? sourceBase : newBase);
        String targetDlc = normalizeVersion(newDlc == null || newDlc.isBlank() ? sourceDlc : newDlc);

        boolean baseChanged = !sourceBase.equals(targetBase);
        boolean dlcChanged = !sourceDlc.equals(targetDlc);
        if (baseChanged && dlcChanged) {
            return new String[] { sourceBase + "+" + sourceDlc, targetBase + "+" + targetDlc };
        } else if (baseChanged) {
            return new String[] { sourceBase, targetBase };
        } else if (dlcChanged) {
            return new String[] { sourceDlc, targetDlc };
        }
        return new String[] { sourceBase + "+" + sourceDlc, targetBase + "+" + targetDlc };
    }

    /**
     * Returns true only when it has switched screens. Missing required entries are checked before
     * remote ones. The required-download screen receives the parent and the result, while the
     * remote-download screen receives a ready-made success screen to show afterwards.
     */
    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
        if (result.hasRequiredAdd()) {
            List<DlcRequiredEntry> missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
            if (!missing.isEmpty()) {
                class_310.method_1551().method_1507(new DlcRequiredDownloadScreen(parent, missing, result));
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
     * Uses the same deferred-restart or success choice as handleReupdateResult, so both paths end
     * on the same message.
     */
    private class_437 createSuccessResultScreen(DlcUpdateService.UpdateApplyResult result) {
        class_2561 message = result != null && result.isHelperScheduled()
                ? class_2561.method_43471("dlc_manager.update.deferred_restart")
                : class_2561.method_43471("dlc_manager.update.success");
        return new DlcUpdateResultScreen(parent, true, message);
    }

    /**
     * Sends the title and the description through DlcScreenCompat, which adds the notification or
     * updates it in place.
     */
    private void showToast(class_2561 title, class_2561 desc) {
        class_310 minecraft = class_310.method_1551();
        DlcScreenCompat.addOrUpdatePeriodicNotification(minecraft.method_1566(), title, desc);
    }

    /**
     * Draws the dark track at full width, then the green fill over it. The clamp keeps the fill
     * inside the track. For example, a width of 240 with a progress of 0.25 fills 60 pixels.
     */
    private void drawProgressBar(class_332 guiGraphics, int x, int y, int width, int height, float progress) {
        int filled = (int) (width * Math.max(0.0f, Math.min(1.0f, progress)));
        guiGraphics.method_25294(x, y, x + width, y + height, 0xFF2B2B2B);
        guiGraphics.method_25294(x, y, x + filled, y + height, 0xFF4CAF50);
    }
}
