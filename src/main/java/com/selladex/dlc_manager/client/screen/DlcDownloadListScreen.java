/*
 * Lists download jobs with a mark for each file already in its folder, fetches them one at a time
 * on a worker thread when Start is pressed, and then calls the subclass's finish(); Skip calls
 * finish() at once. The downloading flag is shared by the UI and the worker's posted updates.
 * While it is set, both buttons are off and method_25419 does nothing. It is cleared just before
 * finish() after the last job. A failing job stops the rest, shows its error and turns both
 * buttons on again.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.download.DlcDownloadService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Lists files to download, downloads them one after another with progress, and then goes on
 * through finish(); Skip goes on without them.
 */
abstract class DlcDownloadListScreen extends class_437 {
    /** One file: its name, where it comes from and the folder it goes in. */
    record Job(String fileName, String url, Path dir) {
    }

    /**
     * Downloads follow the order of this list.
     */
    private final List<Job> jobs;
    private class_4185 downloadButton;
    private class_4185 skipButton;
    private boolean downloading;
    private String statusText = "";
    private String errorText = "";

    DlcDownloadListScreen(class_2561 title, List<Job> jobs) {
        super(title);
        this.jobs = jobs;
    }

    /** Shows what comes after the downloads. */
    protected abstract void finish();

    @Override
    protected void method_25426() {
        int y = this.field_22790 - 40;
        downloadButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.download.start"), button -> startDownloads())
                .method_46434(this.field_22789 / 2 - 126, y, 120, 20).method_46431();
        skipButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.download.skip"), button -> finish())
                .method_46434(this.field_22789 / 2 + 6, y, 120, 20).method_46431();
        method_37063(downloadButton);
        method_37063(skipButton);
        // Setup can run again while a download is going, so the new buttons take their enabled
        // state from the flag instead of starting enabled.
        downloadButton.field_22763 = !downloading;
        skipButton.field_22763 = !downloading;
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.field_22789 / 2;
        guiGraphics.method_27534(this.field_22793, this.method_25440(), centerX, 20, 0xFFFFFF);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.download.desc"), centerX, 40, 0xC8C8C8);
        int y = 58;
        for (Job job : jobs) {
            // Checked on every frame, so a mark turns to [x] as soon as the file exists, including
            // files left by an earlier run.
            boolean present = Files.exists(job.dir().resolve(job.fileName()));
            guiGraphics.method_51433(this.field_22793, (present ? "[x] " : "[ ] ") + job.fileName(), 30, y, 0xE6E6E6, false);
            y += 12;
        }
        guiGraphics.method_25300(this.field_22793, statusText, centerX, this.field_22790 - 70, 0xE6E6E6);
        guiGraphics.method_25300(this.field_22793, errorText, centerX, this.field_22790 - 58, 0xFF6B6B);
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    private void startDownloads() {
        // A second press while the worker runs does nothing, so this screen never starts a second
        // worker.
        if (downloading) {
            return;
        }
        downloading = true;
        errorText = "";
        downloadButton.field_22763 = false;
        skipButton.field_22763 = false;
        new Thread(() -> {
            for (Job job : jobs) {
                try {
                    // Progress is posted through class_310.method_1551().execute, so statusText is
                    // only written there. With total 2048 and done 512 it shows 25, and a total of
                    // 0 or less shows ?.
                    DlcDownloadService.download(job.url(), job.dir(), job.fileName(), (done, total) -> class_310.method_1551().execute(() ->
                            statusText = class_2561.method_43469("dlc_manager.download.progress", job.fileName(),
                                    total > 0 ? String.valueOf(done * 100 / total) : "?").getString()), null);
                } catch (Exception ex) {
                    // Jobs already finished stay on disk and the rest are not tried. The buttons
                    // are read from the fields when this runs, so they are the current ones even
                    // after setup rebuilt them.
                    class_310.method_1551().execute(() -> {
                        downloading = false;
                        statusText = "";
                        errorText = class_2561.method_43469("dlc_manager.download.failed", job.fileName(), String.valueOf(ex.getMessage())).getString();
                        downloadButton.field_22763 = true;
                        skipButton.field_22763 = true;
                    });
                    return;
                }
            }
            // Reached only when every job returned without throwing.
            class_310.method_1551().execute(() -> {
                downloading = false;
                finish();
            });
        }, "dlc-downloads").start();
    }

    @Override
    public boolean method_25422() {
        return !downloading;
    }

    @Override
    public void method_25419() {
        if (!downloading) {
            finish();
        }
    }
}
