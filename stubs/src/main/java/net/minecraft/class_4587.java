// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

/** MatrixStack: only the scale part of the pose. */
public class class_4587 {
    private final Deque<float[]> stack = new ArrayDeque<>();
    private float scaleX = 1f;
    private float scaleY = 1f;

    public void method_22903() {
        stack.push(new float[]{scaleX, scaleY});
    }

    /**
     * The z factor is ignored here, while the game scales z as well.
     */
    public void method_22905(float x, float y, float z) {
        scaleX *= x;
        scaleY *= y;
    }

    public void method_22909() {
        float[] top = stack.pop();
        scaleX = top[0];
        scaleY = top[1];
    }

    int x(float value) {
        return Math.round(value * scaleX);
    }

    int y(float value) {
        return Math.round(value * scaleY);
    }

    float scale() {
        return scaleY;
    }
}
