// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** CommandManager: runs a command line for a source. */
public class class_2170 {
    final List<String> executed = new CopyOnWriteArrayList<>();

    public void method_44252(class_2168 source, String command) {
        executed.add(command.startsWith("/") ? command.substring(1) : command);
    }
}
