/*
 * Wraps two MinecraftServer calls in null-checked static helpers, each returning whether the call
 * was made.
 */
package com.selladex.dlc_manager.server;

import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.server.MinecraftServer;

public final class DlcServerCompat {
    private DlcServerCompat() {
    }

    /**
     * False means nothing ran, because of a null server or a null or blank command. True only
     * means the command was passed on, not that it succeeded.
     */
    public static boolean executeCommand(MinecraftServer server, String command) {
        if (server == null || command == null || command.isBlank()) {
            return false;
        }
        class_2168 source = server.method_3739();
        server.method_3734().method_44252(source, command);
        return true;
    }

    public static boolean setStatusDescription(MinecraftServer server, class_2561 description) {
        if (server == null || description == null) {
            return false;
        }
        // Only the plain text of the description is passed on.
        server.method_3834(description.getString());
        return true;
    }
}
