/*
 * Exercises DlcDownloadService against a local TestHttp server, covering redirects, progress
 * callbacks, cancellation, HTTP errors and the file name helpers. It then checks which required
 * and remote entries the managers report as missing from a prepared game dir.
 */
package com.selladex.dlc_manager.client.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.TestHttp;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DlcDownloadServiceTest {
    @Test
    void downloadsFollowRedirectsReportProgressAndStopOnCancelOr404() throws Exception {
        Path game = TestGame.create();
        // 50,000 bytes of a repeating 0 to 255 pattern, so a shifted or truncated copy fails the
        // comparison.
        byte[] content = new byte[50_000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        try (TestHttp http = TestHttp.start().file("/files/pack.zip", content, 0).redirect("/latest", "/files/pack.zip")
                .file("/slow.zip", content, 20)) {
            List<long[]> progress = new ArrayList<>();
            // The last two arguments are a progress callback taking bytes done and total, and a
            // cancel check; null is passed for either elsewhere.
            Path saved = DlcDownloadService.download(http.url("/latest"), game.resolve("downloads"), "got.zip",
                    (done, total) -> progress.add(new long[]{done, total}), null);
            assertEquals(game.resolve("downloads/got.zip"), saved);
            assertArrayEquals(content, Files.readAllBytes(saved));
            // The final progress report has done equal to total: 50,000 of 50,000.
            assertArrayEquals(new long[]{50_000, 50_000}, progress.get(progress.size() - 1));
            // The suggested name comes from where the redirect leads, not from the /latest path.
            assertEquals("pack.zip", DlcDownloadService.suggestFileName(http.url("/latest")));

            // A cancel check that always answers true aborts with DownloadCanceledException and
            // leaves neither the target nor its .part file.
            assertThrows(DlcDownloadService.DownloadCanceledException.class, () -> DlcDownloadService.download(
                    http.url("/slow.zip"), game.resolve("downloads"), "slow.zip", null, () -> true));
            assertTrue(Files.notExists(game.resolve("downloads/slow.zip")) && Files.notExists(game.resolve("downloads/slow.zip.part")));

            IOException missing = assertThrows(IOException.class, () -> DlcDownloadService.download(
                    http.url("/nothing.zip"), game.resolve("downloads"), "nothing.zip", null, null));
            // A 404 surfaces as an IOException whose message names the status and the URL.
            assertEquals("HTTP 404 for " + http.url("/nothing.zip"), missing.getMessage());
        }
        // Directory parts are dropped and the colon becomes an underscore; the URL helper decodes
        // %20 and drops the query.
        assertEquals("a_b.zip", DlcDownloadUtil.sanitizeFileName("../dir/a:b.zip"));
        assertEquals("my pack.zip", DlcDownloadUtil.extractFileNameFromUrl("https://host/x/my%20pack.zip?raw=1"));
    }

    @Test
    void missingRequiredAndRemoteFilesAreListedAndPresentOnesAreNot() throws Exception {
        Path game = TestGame.create();
        // A required entry names a file, a URL and a target dir relative to the game dir; only
        // whether the file is on disk decides what is listed.
        TestGame.write(game.resolve("dlc/required/a.json"), "{file: 'a.jar', url: 'http://127.0.0.1:1/a.jar', target: 'mods'}");
        TestGame.write(game.resolve("dlc/required/b.json"), "{file: 'b.cfg', url: 'http://127.0.0.1:1/b.cfg', target: 'config/x'}");
        TestGame.write(game.resolve("config/x/b.cfg"), "present");
        TestGame.write(game.resolve("dlc/remote/c.json"), "{file: 'c.jar', url: 'http://127.0.0.1:1/c.jar'}");
        TestGame.write(game.resolve("dlc/remote/d.json"), "{file: 'd.jar', url: 'http://127.0.0.1:1/d.jar'}");
        // d.jar lying directly in dlc counts as present for the remote entry d.
        TestGame.write(game.resolve("dlc/d.jar"), "present");

        List<DlcRequiredEntry> required = DlcRequiredManager.collectMissingDownloadsForPrompt();
        assertEquals(List.of("a.jar"), required.stream().map(DlcRequiredEntry::getFileName).toList());
        assertEquals(game.resolve("mods"), required.get(0).getTargetDir());
        List<DlcRemoteEntry> remote = DlcRemoteManager.collectMissing();
        assertEquals(List.of("c.jar"), remote.stream().map(DlcRemoteEntry::getFileNameHint).toList());
        assertEquals("http://127.0.0.1:1/c.jar", remote.get(0).getUrl());
    }
}
