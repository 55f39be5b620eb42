/*
 * Offers the required files reported by an applied update and then shows the update's result. If
 * the update added remote DLC that is still missing, a remote download screen comes first.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.update.DlcUpdateService;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * The files an applied update says the DLC needs; afterwards the update's outcome, by way of the
 * remote DLC it added when there are any.
 */
public class DlcRequiredDownloadScreen extends DlcDownloadListScreen {
    private final class_437 parent;
    private final DlcUpdateService.UpdateApplyResult result;

    public DlcRequiredDownloadScreen(class_437 parent, List<DlcRequiredEntry> missing, DlcUpdateService.UpdateApplyResult result) {
        super(class_2561.method_43471("dlc_manager.download.required_title"),
                missing.stream().map(entry -> new Job(entry.getFileName(), entry.getUrl(), entry.getTargetDir())).toList());
        this.parent = parent;
        this.result = result;
    }

    @Override
    protected void finish() {
        // When a helper is scheduled the message is the deferred-restart one, and a null result
        // counts as plain success.
        class_2561 message = result != null && result.isHelperScheduled()
                ? class_2561.method_43471("dlc_manager.update.deferred_restart")
                : class_2561.method_43471("dlc_manager.update.success");
        class_437 outcome = new DlcUpdateResultScreen(parent, true, message);
        // Remote entries are collected only when the result says remote DLC was added. If none are
        // missing, the outcome screen comes at once; otherwise it becomes the remote screen's
        // next.
        List<DlcRemoteEntry> remote = result != null && result.hasRemoteAdd() ? DlcRemoteManager.collectMissing() : List.of();
        class_310.method_1551().method_1507(remote.isEmpty() ? outcome : new DlcRemoteDownloadScreen(outcome, remote));
    }
}
