package com.selladex.dlc_manager.platform;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * What the mod needs from the loader and the game: folders, the game language and the loaded
 * mods.
 */
public final class CrossPlatformRuntime {
    private CrossPlatformRuntime() {
    }

    public static Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    public static Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    public static boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    /** The version of a loaded mod as its fabric.mod.json gives it; "" when it is not loaded. */
    public static String modVersion(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("");
    }

    /** The game's language code, such as "en_us"; a dedicated server, which has no client, gives "en_us". */
    public static String languageCode() {
        try {
            String language = class_310.method_1551().field_1690.field_1883;
            return language == null || language.isBlank() ? "en_us" : language;
        } catch (Throwable noClient) {
            return "en_us";
        }
    }
}
