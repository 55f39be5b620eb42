/*
 * Lets a screen remember its return position; remember calls this only on screens that implement
 * the interface and ignores all others.
 */
package com.selladex.dlc_manager.client.screen;

import net.minecraft.class_437;

public interface DlcReturnPositionHost {
    void rememberReturnPosition();

    static void remember(class_437 screen) {
        if (screen instanceof DlcReturnPositionHost host) {
            host.rememberReturnPosition();
        }
    }
}
