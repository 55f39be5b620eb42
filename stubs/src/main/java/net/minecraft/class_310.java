// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/** MinecraftClient: the current screen, a 480x270 scaled window, options, clipboard, toasts and the task queue. */
public class class_310 implements Executor {
    private static final class_310 INSTANCE = new class_310();

    public final class_315 field_1690 = new class_315();
    public final class_309 field_1774 = new class_309();
    public final class_327 field_1772 = new class_327();
    public class_437 field_1755;
    private final class_374 toasts = new class_374();
    private final class_3283 resourcePacks = new class_3283();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private int width = 480;
    private int height = 270;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    /** Shows the screen; null with no world shows the title screen, as the game does. */
    public void method_1507(class_437 screen) {
        if (screen == null) {
            screen = new class_442();
        }
        // The old screen gets no removal callback, which the game calls before switching.
        field_1755 = screen;
        if (screen != null) {
            screen.init(this, width, height);
        }
    }

    public class_3283 method_1520() {
        return resourcePacks;
    }

    public class_374 method_1566() {
        return toasts;
    }

    public void method_1592() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Queues the task for the client thread, which runs it in runTasks. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Resizes the window; the open screen lays itself out again, as on a window resize. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        if (field_1755 != null) {
            field_1755.method_25410(this, width, height);
        }
    }
}
