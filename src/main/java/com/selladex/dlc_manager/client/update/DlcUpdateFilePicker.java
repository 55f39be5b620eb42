package com.selladex.dlc_manager.client.update;

import java.nio.file.Path;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/** The system's file dialog, through LWJGL's tinyfd, which the game ships. */
public final class DlcUpdateFilePicker {
    private DlcUpdateFilePicker() {
    }

    /** Asks for a .zip file; null when the player cancels. */
    public static Path pickUpdateZip(String title) {
        // The filter pattern lives on the stack frame, so the dialog must return before the try
        // block pops it.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filters = stack.mallocPointer(1);
            filters.put(stack.UTF8("*.zip"));
            filters.flip();
            String chosen = TinyFileDialogs.tinyfd_openFileDialog(title, "", filters, "Update package (*.zip)", false);
            return chosen == null ? null : Path.of(chosen);
        }
    }
}
