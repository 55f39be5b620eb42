package com.selladex.dlc_manager.client;

import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen;
import com.selladex.dlc_manager.server.DlcApiService;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_442;

/**
 * The client entry point: a key (K by default) opens the DLC screen, the startup flow runs once
 * when the title screen first shows, and changes made through the HTTP API refresh an open DLC
 * screen.
 */
public class DlcManagerClient implements ClientModInitializer {
    /**
     * The binding's default key code, the K named above.
     */
    private static final int KEY_K = 75;
    private boolean startupDone;

    @Override
    public void onInitializeClient() {
        class_304 open = KeyBindingHelper.registerKeyBinding(new class_304("key.dlc_manager.open", KEY_K, "key.categories.dlc_manager"));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (open.method_1436()) {
                client.method_1507(new DlcMaLiLibScreen(client.field_1755));
            }
            // startupDone limits the flow to the first time the title screen shows, so later
            // returns to it do not run it again.
            if (!startupDone && client.field_1755 instanceof class_442 title) {
                startupDone = true;
                DlcStartupFlow.start(title);
            }
        });
        // The refresh is posted through execute rather than run where the listener is called, and
        // the screen is checked only then, since it may have closed meanwhile.
        DlcApiService.setClientStateChangedListener(() -> class_310.method_1551().execute(() -> {
            if (class_310.method_1551().field_1755 instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        }));
    }
}
