/*
 * Checks which screens the client shows at startup across repeated starts on one game dir, where
 * each start depends on choices remembered from earlier ones. A local TestHttp server supplies the
 * notice's remote text. A pending update package brings up the update prompt after the notice.
 */
package com.selladex.dlc_manager.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.TestHttp;
import com.selladex.dlc_manager.client.screen.DlcNoticeScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen;

import java.nio.file.Path;

import net.fabricmc.host.ClientInput;
import net.fabricmc.host.HostMain;
import net.minecraft.class_310;
import net.minecraft.class_442;

import org.junit.jupiter.api.Test;

/** What the client shows at start, over several starts of the client entry point. */
class StartupTest {
    private static final class_310 CLIENT = class_310.method_1551();

    /** Starts the client and gives its startup flow time to show what it shows. */
    private static void start() throws Exception {
        HostMain.startClient();
        // Ticks every 20 ms for at most 1.5 s and stops as soon as a screen other than class_442
        // opens; a start that shows nothing therefore waits the full 1.5 s.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end && CLIENT.field_1755 instanceof class_442) {
            HostMain.tick();
            Thread.sleep(20);
        }
    }

    @Test
    void theNoticeAndThePendingUpdateShowAsTheirSettingsSay() throws Exception {
        Path game = TestGame.create();
        try (TestHttp http = TestHttp.start().file("/news.md", "# Fresh news")) {
            TestGame.write(game.resolve("dlc/notice.json"), "{frequency: 'always', title: {en_us: 'News'}, contents: 'Bundled text',"
                    + " contentUrl: {en_us: '" + http.url("/news.md") + "'}}");
            // This 1.0.0 to 1.1.0 package in dlc/update is what makes the update prompt follow the
            // notice.
            TestGame.updatePackage(game.resolve("dlc/update"), "p1.zip", "1.0.0", "1.1.0", "");

            start();
            assertTrue(CLIENT.field_1755 instanceof DlcNoticeScreen);
            // Waits until the text fetched from contentUrl appears on the notice.
            TestGame.await(() -> ClientInput.render().contains("Fresh news"));
            assertTrue(ClientInput.render().contains("News"));
            ClientInput.click("Don't show again");
            ClientInput.click("Got it");
            assertTrue(CLIENT.field_1755 instanceof DlcUpdatePromptScreen);
            ClientInput.click("Skip this update");
            assertTrue(CLIENT.field_1755 instanceof class_442);

            start();
            assertTrue(CLIENT.field_1755 instanceof class_442, "never-show and the skipped update are remembered");

            // The rewritten notice shows again although the earlier one was dismissed with Don't
            // show again; frequency once limits it to a single start.
            TestGame.write(game.resolve("dlc/notice.json"), "{frequency: 'once', title: 'Once', contents: 'Only now'}");
            start();
            assertTrue(CLIENT.field_1755 instanceof DlcNoticeScreen);
            assertTrue(ClientInput.render().contains("Only now"));
            ClientInput.click("Got it");
            start();
            assertTrue(CLIENT.field_1755 instanceof class_442, "a once notice shows at one start only");
        }
    }
}
