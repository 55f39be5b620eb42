package com.selladex.dlc_manager;

import com.selladex.dlc_manager.client.helper.DlcFileOpsHelperClient;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.server.DlcServerApi;
import com.selladex.dlc_manager.server.DlcServerCompat;
import com.selladex.dlc_manager.server.DlcServerService;

import java.io.IOException;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_2561;

/**
 * The main entry point, on both sides: loads the settings, carries out the file operations left
 * for this start, starts the HTTP API when it is on, and follows the server's start and stop; a
 * dedicated server shows its DLC version as its MOTD and, with server support on, opens the DLC
 * link.
 */
public class DlcManagerMod implements ModInitializer {
    @Override
    public void onInitialize() {
        // Settings load first, since the pending operations, the API switch and both ports below
        // read them.
        DlcPathConfig.load();
        // Queued file operations run here, at start, before anything else in the mod opens those
        // files.
        DlcFileOpsHelperClient.runPendingOperations();
        if (DlcPathConfig.isApiEnabled()) {
            try {
                DlcServerApi.start();
            } catch (IOException ex) {
                // A failed API start is only logged, and the game goes on without the API.
                System.err.println("[dlc_manager] The HTTP API could not start on port " + DlcPathConfig.getApiPort() + ": " + ex.getMessage());
            }
        }
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            DlcServerApi.setCurrentServer(server);
            // The MOTD and the DLC link are set up only when server.method_3816() holds.
            if (server.method_3816()) {
                DlcServerCompat.setStatusDescription(server, class_2561.method_43470(DlcServerService.getServerVersionLabel()));
                if (DlcPathConfig.isServerSupportOnServer()) {
                    try {
                        DlcServerService.start();
                    } catch (IOException ex) {
                        System.err.println("[dlc_manager] The DLC link could not start on port " + DlcPathConfig.getServerPort() + ": " + ex.getMessage());
                    }
                }
            }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // The API's server is cleared on every stop, and stop is called on the DLC link
            // whether or not it was started.
            DlcServerApi.setCurrentServer(null);
            DlcServerService.stop();
            // The API starts once at initialization, not per server start, so it keeps running
            // after a stop unless server.method_3816() holds.
            if (server.method_3816()) {
                DlcServerApi.stop();
            }
        });
    }
}
