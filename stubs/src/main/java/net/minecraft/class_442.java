// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft;

/** TitleScreen: what the client shows with no world and no other screen. */
public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Minecraft 1.21.1"));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // There are no menu buttons here, unlike the game's title screen.
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 4, 0xFFFFFF);
    }
}
