/*
 * Checks three simple screens opened over a bare parent: the changelog, the redirect confirmation
 * and the single-button message. Each test sets the screen with method_1507 and works it through
 * ClientInput renders and clicks. Afterwards it expects the parent back in field_1755.
 */
package com.selladex.dlc_manager.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.host.ClientInput;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;

class PlainScreensTest {
    private final class_310 client = class_310.method_1551();
    /**
     * An empty anonymous subclass of class_437 serves as the screen to return to.
     */
    private final class_437 parent = new class_437(class_2561.method_43470("Parent")) {
    };

    @Test
    void changelogScreenShowsScrollsAndReturnsThroughOnDone() {
        StringBuilder changelog = new StringBuilder("# Version 2\n");
        // Forty bullet items make the changelog taller than one view, so change 40 starts out of
        // sight.
        for (int i = 1; i <= 40; i++) {
            changelog.append("\n- change ").append(i);
        }
        AtomicInteger done = new AtomicInteger();
        client.method_1507(new DlcUpdateChangelogScreen(parent, changelog.toString(), done::incrementAndGet));
        String shown = ClientInput.render();
        assertTrue(shown.contains("Changelog") && shown.contains("Version 2") && shown.contains("• change 1"), shown);
        assertFalse(shown.contains("• change 40"), shown);

        // Sixty scroll steps reach the end, where the heading has scrolled off.
        for (int i = 0; i < 60; i++) {
            ClientInput.scroll(100, 100, -1);
        }
        shown = ClientInput.render();
        assertTrue(shown.contains("• change 40") && !shown.contains("Version 2"), shown);

        ClientInput.click("OK");
        // OK ran the onDone callback once.
        assertEquals(1, done.get());
        assertSame(parent, client.field_1755);
    }

    @Test
    void redirectScreenOpensCopiesOrCancels() {
        String url = "https://example.org/pack";
        client.method_1507(new DlcRedirectConfirmScreen(parent, url, "&eRead this\nfirst"));
        String shown = ClientInput.render();
        // Both lines of the note show.
        assertTrue(shown.contains(url) && shown.contains("Read this") && shown.contains("first"), shown);
        ClientInput.click("Open");
        // Open records the URL as the last entry of the list held by class_156.method_668().
        assertEquals(url, class_156.method_668().opened.get(class_156.method_668().opened.size() - 1));
        assertSame(parent, client.field_1755);

        client.method_1507(new DlcRedirectConfirmScreen(parent, url, null));
        ClientInput.click("Copy link");
        assertEquals(url, client.field_1774.method_1460());
        assertSame(parent, client.field_1755);

        int opened = class_156.method_668().opened.size();
        // Empties the clipboard first, so the link copied above cannot satisfy the check after
        // Cancel.
        client.field_1774.method_1455("");
        client.method_1507(new DlcRedirectConfirmScreen(parent, url, null));
        ClientInput.click("Cancel");
        assertSame(parent, client.field_1755);
        // Cancel neither opens nor copies anything.
        assertEquals(opened, class_156.method_668().opened.size());
        assertEquals("", client.field_1774.method_1460());
    }

    @Test
    void singleButtonScreenWrapsItsMessageAndReturns() {
        String message = "The first sentence of a long message. The second sentence that has to go on another line.";
        client.method_1507(new DlcSingleButtonScreen(parent, class_2561.method_43470("Done"), class_2561.method_43470(message),
                class_2561.method_43471("gui.back")));
        String shown = ClientInput.render();
        assertTrue(shown.contains("Done") && shown.contains("The first sentence") && shown.contains("another line."), shown);
        // The message is too wide for one line, so the whole sentence never appears unbroken.
        assertFalse(shown.contains(message), shown);
        ClientInput.click("Back");
        assertSame(parent, client.field_1755);
    }
}
