/*
 * Lets the player type or paste a URL, downloads a zip from it on a background thread into the
 * update directory, validates it, and passes it to the server entry through
 * DlcServerConnection.importUpdatePackage before deleting the local file. Volatile fields carry
 * progress, status and error text from that thread to render, which reads them every frame. Button
 * states and the final outcome are posted back with execute so they change on the client thread.
 * While downloading is set, all three buttons are disabled and Escape does nothing, so the screen
 * stays until the thread posts its result. On success, a parent DlcServerUpdateManagerScreen is
 * asked to refresh before it is shown again.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.update.DlcUpdateService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcServerUpdateUrlScreen extends class_437 {
    private final class_437 parent;
    private final DlcServerEntry entry;
    private class_342 urlField;
    private class_4185 downloadButton;
    private class_4185 pasteButton;
    private class_4185 backButton;
    /**
     * Guard shared by startDownload, render and the Escape handling; it is set on the client
     * thread and cleared only inside tasks the download thread posts back.
     */
    private volatile boolean downloading;
    /**
     * Written by the download progress callback and read by render on the client thread, hence
     * volatile; it holds done/total, or 0 while the total is unknown.
     */
    private volatile float progress;
    private volatile String errorText;
    private volatile String statusText;
    private volatile long totalBytes;
    private volatile long downloadedBytes;
    /**
     * Keeps the typed URL across resizes, because init builds a new text field each time.
     */
    private String urlValue = "";

    public DlcServerUpdateUrlScreen(class_437 parent, DlcServerEntry entry) {
        super(class_2561.method_43471("dlc_manager.update.import_url_title"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void method_25426() {
        // Caps the field at 320 pixels but keeps at least 20 pixels of margin on each side; at
        // width 300 the field is 260 wide.
        int fieldWidth = Math.min(320, this.field_22789 - 40);
        int fieldHeight = 18;
        int fieldX = this.field_22789 / 2 - fieldWidth / 2;
        int fieldY = this.field_22790 / 2 - 20;
        this.urlField = new class_342(this.field_22793, fieldX, fieldY, fieldWidth, fieldHeight, class_2561.method_43473());
        // Raises the length limit so long URLs with query strings are not cut off by the field's
        // default limit.
        this.urlField.method_1880(Integer.MAX_VALUE);
        this.urlField.method_25365(true);
        this.urlField.method_1852(this.urlValue);
        this.method_37063(this.urlField);

        int buttonWidth = 90;
        int buttonHeight = 20;
        int buttonY = fieldY + 30;
        // Centres three 90-pixel buttons with 10-pixel gaps; at width 400, left is 55, centre 155
        // and right 255, so each gap is exactly 10.
        int leftX = this.field_22789 / 2 - buttonWidth - 10 - buttonWidth / 2;
        int centerX = this.field_22789 / 2 - buttonWidth / 2;
        int rightX = this.field_22789 / 2 + buttonWidth / 2 + 10;

        this.downloadButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.url_download"), btn -> startDownload())
            .method_46434(leftX, buttonY, buttonWidth, buttonHeight)
            .method_46431();
        this.pasteButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.url_paste"), btn -> pasteClipboard())
            .method_46434(centerX, buttonY, buttonWidth, buttonHeight)
            .method_46431();
        this.backButton = class_4185.method_46430(class_2561.method_43471("gui.back"), btn -> class_310.method_1551().method_1507(parent))
            .method_46434(rightX, buttonY, buttonWidth, buttonHeight)
            .method_46431();
        this.method_37063(this.downloadButton);
        this.method_37063(this.pasteButton);
        this.method_37063(this.backButton);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.field_22789 / 2;
        int y = this.field_22790 / 2 - 80;
        guiGraphics.method_27534(this.field_22793, this.method_25440(), centerX, y, 0xFFFFFF);
        y += 18;
        guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.update.url_prompt"), centerX, y, 0xC8C8C8);

        // Progress output replaces the error line while a download runs, so an error only shows
        // once the screen is idle again.
        if (this.downloading) {
            int barY = this.field_22790 / 2 + 60;
            String status = this.statusText == null ? "" : this.statusText;
            guiGraphics.method_25300(this.field_22793, status, centerX, barY - 14, 0xE6E6E6);
            drawProgressBar(guiGraphics, centerX - 120, barY, 240, 8, this.progress);
            // Shows 0% until a total size is known; otherwise the clamped ratio is rounded, so
            // 0.456 becomes 46%.
            int percent = this.totalBytes > 0 ? Math.round(Math.max(0.0F, Math.min(1.0F, this.progress)) * 100.0F) : 0;
            guiGraphics.method_25300(this.field_22793, percent + "%", centerX, barY + 10, 0xC8C8C8);
        } else if (this.errorText != null && !this.errorText.isBlank()) {
            guiGraphics.method_25300(this.field_22793, this.errorText, centerX, this.field_22790 / 2 + 60, 0xFF6B6B);
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys go to the URL field first, and the screen only handles those the field does not
        // consume.
        if (this.urlField != null && this.urlField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        if (this.urlField != null && this.urlField.method_25400(codePoint, modifiers)) {
            return true;
        }
        return super.method_25400(codePoint, modifiers);
    }

    @Override
    public void method_25410(class_310 minecraft, int width, int height) {
        // Saves the text before super rebuilds the widgets through init, then restores it into the
        // new field.
        if (this.urlField != null) {
            this.urlValue = this.urlField.method_1882();
        }
        super.method_25410(minecraft, width, height);
        if (this.urlField != null) {
            this.urlField.method_1852(this.urlValue);
        }
    }

    @Override
    public boolean method_25422() {
        // Escape cannot close the screen while a download runs.
        return !this.downloading;
    }

    @Override
    public void method_25419() {
        // Escape goes back to the parent as Back does, and, like Back, not while a download runs.
        if (!this.downloading) {
            class_310.method_1551().method_1507(this.parent);
        }
    }

    private void pasteClipboard() {
        // Pasting replaces the whole field with the trimmed clipboard text.
        String clipboard = class_310.method_1551().field_1774.method_1460();
        if (clipboard != null) {
            this.urlField.method_1852(clipboard.trim());
        }
    }

    private void startDownload() {
        // Stops a second click from starting a second download thread.
        if (this.downloading) {
            return;
        }
        String url = this.urlField.method_1882() == null ? "" : this.urlField.method_1882().trim();
        // A blank URL only sets an error and never starts the thread.
        if (url.isBlank()) {
            this.errorText = class_2561.method_43471("dlc_manager.update.url_empty").getString();
            return;
        }
        // Resets progress state before the thread starts so render does not show numbers from an
        // earlier attempt.
        this.downloading = true;
        this.progress = 0.0F;
        this.downloadedBytes = 0L;
        this.totalBytes = 0L;
        this.errorText = null;
        this.statusText = class_2561.method_43471("dlc_manager.update.url_downloading").getString();
        this.downloadButton.field_22763 = false;
        this.pasteButton.field_22763 = false;
        this.backButton.field_22763 = false;

        // Network and file work run off the client thread so rendering keeps going; every UI
        // change goes back through execute.
        new Thread(() -> {
            Path downloaded = null;
            try {
                downloaded = downloadToUpdateDir(url);
                // A null result is turned into an exception so the catch block handles cleanup and
                // reporting.
                if (downloaded == null) {
                    throw new IOException("download failed");
                }
                // An invalid package is deleted and its validation message is shown without ever
                // being sent to the server.
                DlcUpdateService.ImportValidationResult validation = DlcUpdateService.validateImportPackage(downloaded);
                if (!validation.isValid()) {
                    Files.deleteIfExists(downloaded);
                    class_310.method_1551().execute(() -> {
                        this.errorText = DlcUpdateService.toImportValidationComponent(validation).getString();
                        this.downloading = false;
                        this.downloadButton.field_22763 = true;
                        this.pasteButton.field_22763 = true;
                        this.backButton.field_22763 = true;
                    });
                    return;
                }
                boolean imported = DlcServerConnection.importUpdatePackage(entry, 8000, downloaded);
                // The package is the server's: the client keeps no copy of it, taken or not.
                Files.deleteIfExists(downloaded);
                class_310.method_1551().execute(() -> {
                    this.downloading = false;
                    this.downloadButton.field_22763 = true;
                    this.pasteButton.field_22763 = true;
                    this.backButton.field_22763 = true;
                    if (!imported) {
                        this.errorText = class_2561.method_43471("dlc_manager.update.failed").getString();
                        return;
                    }
                    // Lets the manager screen reload its data before it is displayed again.
                    if (this.parent instanceof DlcServerUpdateManagerScreen manager) {
                        manager.refreshData();
                    }
                    class_310.method_1551().method_1507(this.parent);
                });
            } catch (Exception ex) {
                // Cleanup runs for any failure, including one thrown by the import; delete errors
                // are ignored so the failure message is still posted.
                if (downloaded != null) {
                    try {
                        Files.deleteIfExists(downloaded);
                    } catch (IOException ignored) {
                    }
                }
                // Exceptions without a message still produce readable text for the translated
                // error.
                String msg = ex.getMessage() == null ? "download failed" : ex.getMessage();
                class_310.method_1551().execute(() -> {
                    this.errorText = class_2561.method_43469("dlc_manager.update.url_failed", msg).getString();
                    this.downloading = false;
                    this.downloadButton.field_22763 = true;
                    this.pasteButton.field_22763 = true;
                    this.backButton.field_22763 = true;
                });
            }
        }, "dlc-server-update-url-download").start();
    }

    /**
     * Picks a file name from the service's suggestion, then from the sanitized URL name, then
     * "update.zip", and appends ".zip" when missing: "pack" becomes "pack.zip", while "Pack.ZIP"
     * is kept.
     */
    private Path downloadToUpdateDir(String url) throws IOException {
        Path updateDir = DlcUpdateService.getUpdateDir();
        if (updateDir == null) {
            throw new IOException("missing dlc root");
        }
        Files.createDirectories(updateDir);

        String fileName = DlcDownloadService.suggestFileName(url);
        if (fileName == null || fileName.isBlank()) {
            fileName = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(url));
        }
        if (fileName == null || fileName.isBlank()) {
            fileName = "update.zip";
        } else if (!fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            fileName = fileName + ".zip";
        }

        this.totalBytes = 0L;
        this.downloadedBytes = 0L;
        return DlcDownloadService.download(url, updateDir, fileName, (done, total) -> {
            this.downloadedBytes = done;
            this.totalBytes = total;
            // For example, 512 of 2048 bytes gives 0.25.
            this.progress = total > 0 ? (float) done / total : 0.0F;
        }, null);
    }

    private void drawProgressBar(class_332 guiGraphics, int x, int y, int width, int height, float progress) {
        // Clamps the ratio so the fill never leaves the track; 0.25 on a 240-pixel bar fills 60
        // pixels green over the dark track.
        int filled = (int) (width * Math.max(0.0F, Math.min(1.0F, progress)));
        guiGraphics.method_25294(x, y, x + width, y + height, 0xFF2B2B2B);
        guiGraphics.method_25294(x, y, x + filled, y + height, 0xFF4CAF50);
    }
}
