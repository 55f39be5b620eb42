/*
 * Static helpers shared by the screens: a background with a dark overlay, toast updates, a
 * checkbox builder, widget drawing with a reflective fallback, and reflective mouse scroll calls.
 * RENDERABLES_FIELD is looked up once when the class loads. Both reflective paths turn failures
 * into IllegalStateException.
 */
package com.selladex.dlc_manager.client.screen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_370;
import net.minecraft.class_374;
import net.minecraft.class_4068;
import net.minecraft.class_4286;
import net.minecraft.class_437;

public final class DlcScreenCompat {
    /**
     * Null when class_437 declares no field named "renderables"; renderWidgets then draws only the
     * children.
     */
    private static final Field RENDERABLES_FIELD = findField(class_437.class, "renderables");

    private DlcScreenCompat() {
    }

    public static void renderBackground(class_437 screen, class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        screen.method_25420(guiGraphics, mouseX, mouseY, partialTick);
    }

    public static void renderModalBackground(class_437 screen, class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(screen, guiGraphics, mouseX, mouseY, partialTick);
        // After the normal background, covers the whole screen with a semi-opaque dark fill.
        guiGraphics.method_25294(0, 0, screen.field_22789, screen.field_22790, 0xC0101010);
    }

    /**
     * toasts is typed Object; any value that is not a class_374, null included, throws instead of
     * being ignored.
     */
    public static void addOrUpdatePeriodicNotification(Object toasts, class_2561 title, class_2561 description) {
        if (toasts instanceof class_374 toastComponent) {
            class_370.method_1990(
                    toastComponent,
                    class_370.class_9037.field_47588,
                    title,
                    description
            );
            return;
        }

        throw new IllegalStateException("Failed to resolve ToastComponent for periodic notification");
    }

    public static class_4286 createCheckbox(
            class_327 font,
            int x,
            int y,
            int width,
            int height,
            class_2561 message,
            boolean selected
    ) {
        return class_4286.method_54787(message, font)
                .method_54789(x, y)
                .method_61131(width)
                .method_54794(selected)
                .method_54788();
    }

    /**
     * Draws every child that is a class_4068. Only when none were found does it read the
     * renderables field reflectively and draw those.
     */
    public static void renderWidgets(class_437 screen, class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        boolean renderedAny = false;
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_4068 renderable) {
                renderable.method_25394(guiGraphics, mouseX, mouseY, partialTick);
                renderedAny = true;
            }
        }

        if (renderedAny || RENDERABLES_FIELD == null) {
            return;
        }

        try {
            Object value = RENDERABLES_FIELD.get(screen);
            // A null or non-iterable field value is skipped silently.
            if (!(value instanceof Iterable<?> iterable)) {
                return;
            }

            for (Object candidate : iterable) {
                if (candidate instanceof class_4068 renderable) {
                    renderable.method_25394(guiGraphics, mouseX, mouseY, partialTick);
                }
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Failed to render compatible widgets", ex);
        }
    }

    /**
     * Looks up methodName with (int, int, double, double) parameters on the target's class or its
     * superclasses. It throws if none exists, and a result that is not a Boolean counts as false.
     */
    public static boolean invokeCompatibleMouseScroll(Object target, String methodName, int mouseX, int mouseY, double deltaX, double deltaY) {
        Method method = findDeclaredMethod(target.getClass(), methodName, int.class, int.class, double.class, double.class);
        if (method == null) {
            throw new IllegalStateException("Failed to resolve compatible mouse scroll handler: " + methodName);
        }

        try {
            Object value = method.invoke(target, mouseX, mouseY, deltaX, deltaY);
            return value instanceof Boolean result && result;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Failed to invoke compatible mouse scroll handler", ex);
        }
    }

    /**
     * Walks from owner up through each superclass and returns the first declared match, made
     * accessible. Interfaces are not searched, and null comes back once the chain runs out.
     */
    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?>... parameterTypes) {
        Class<?> current = owner;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (ReflectiveOperationException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Checks only owner itself, not its superclasses; any lookup failure yields null.
     */
    private static Field findField(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
