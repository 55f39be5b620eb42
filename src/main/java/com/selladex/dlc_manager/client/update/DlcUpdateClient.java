/*
 * Builds the update prompt screen from a parent screen and an update check result, and passes it
 * to the game client instance to be shown.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen;

import net.minecraft.class_310;
import net.minecraft.class_437;

/** Opens the DLC update prompt on the client. */
public final class DlcUpdateClient {
    private DlcUpdateClient() {
    }

    public static void showPrompt(class_437 parent, DlcUpdateService.UpdateCheckResult check) {
        class_310.method_1551().method_1507(new DlcUpdatePromptScreen(parent, check));
    }
}
