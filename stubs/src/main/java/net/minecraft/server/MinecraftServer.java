// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft.server;

import net.minecraft.class_2168;
import net.minecraft.class_2170;

/** MinecraftServer: dedicated and running flags, the MOTD and the command manager. */
public class MinecraftServer {
    private final boolean dedicated;
    private final class_2170 commandManager = new class_2170();
    private volatile boolean running = true;
    private String motd = "";

    public MinecraftServer(boolean dedicated) {
        this.dedicated = dedicated;
    }

    public class_2168 method_3739() {
        return new class_2168(this);
    }

    public class_2170 method_3734() {
        return commandManager;
    }

    public void method_3834(String motd) {
        this.motd = motd;
    }

    public String motd() {
        return motd;
    }

    public boolean method_3806() {
        return running;
    }

    public void stop() {
        running = false;
    }

    public boolean method_3816() {
        return dedicated;
    }
}
