/*
 * Turns each missing remote entry into a job named by its file name hint, fetched from its URL
 * into its root. After the downloads, or after Skip, it shows next.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/** The remote DLC whose files are not in their root yet; afterwards the next screen. */
public class DlcRemoteDownloadScreen extends DlcDownloadListScreen {
    private final class_437 next;

    public DlcRemoteDownloadScreen(class_437 next, List<DlcRemoteEntry> missing) {
        super(class_2561.method_43471("dlc_manager.download.remote_title"),
                missing.stream().map(entry -> new Job(entry.getFileNameHint(), entry.getUrl(), entry.getRoot())).toList());
        this.next = next;
    }

    @Override
    protected void finish() {
        class_310.method_1551().method_1507(next);
    }
}
