/*
 * Tests pack release updates against a local release server and a dedicated test server, both
 * started once per class. The release factory builds a package for each side and step, named by
 * side and target version, so the files on disk show what was fetched. A 1.0.0 install should see
 * two steps to 1.2.0 with a joined changelog, and skipping is tracked per side. Client packages go
 * to the local update folder and server packages to the server. An unreachable first repository is
 * passed over, and the server accepts an uploaded zip but rejects a file that is not one.
 */
package com.selladex.dlc_manager.client.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.TestReleases;
import com.selladex.dlc_manager.TestServer;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Pack releases from a release server on 127.0.0.1. */
class DlcPackReleaseUpdateServiceTest {
    private static final String REPO = TestReleases.REPO;
    private static Path game;
    private static Path serverGame;
    private static TestServer server;
    private static TestReleases releases;
    private static DlcServerEntry entry;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.create();
        int port = TestGame.freePort();
        serverGame = TestGame.serverGame(port, 25575, "");
        server = TestServer.start(serverGame);
        entry = TestGame.linkEntry(port, "pw");
        // Each package is built from its side, start and target version.
        releases = new TestReleases((side, from, to) -> TestGame.updatePackage(game.resolve("build"), side + to + ".zip", from, to, ""));
    }

    @AfterAll
    static void stop() throws Exception {
        releases.close();
        server.close();
    }

    @Test
    void releasesAreCheckedDownloadedForBothSidesAndSkipped() throws Exception {
        // The first argument is empty; the repository and the installed base and DLC versions,
        // both 1.0.0, drive the check.
        DlcPackReleaseUpdateService.CheckResult result = DlcPackReleaseUpdateService.checkForUpdates("", REPO, "1.0.0", "1.0.0",
                DlcPackReleaseUpdateService.Side.CLIENT);
        assertTrue(result.hasUpdate(), String.valueOf(result.error));
        assertEquals("1.2.0", result.targetDlc);
        // Two steps: 1.0.0 to 1.1.0, then 1.1.0 to 1.2.0.
        assertEquals(2, result.steps.size());
        // Each step adds its header and changelog, and steps are joined by a blank line.
        assertEquals("1.0.0 -> 1.1.0\nFirst\n\n1.1.0 -> 1.2.0\nSecond", result.resolveCombinedChangelog("en_us"));
        // A git@ style address for the same host and repository resolves to the same releases.
        assertEquals("1.2.0", DlcPackReleaseUpdateService.checkForUpdates("", "git@127.0.0.1:owner/pack.git", "1.0.0", "1.0.0",
                DlcPackReleaseUpdateService.Side.CLIENT).targetDlc);

        // Skipping for CLIENT does not skip the same update for SERVER.
        DlcPackReleaseUpdateService.skipPromptForUpdate(result, DlcPackReleaseUpdateService.Side.CLIENT);
        assertTrue(DlcPackReleaseUpdateService.isPromptSkippedForUpdate(result, DlcPackReleaseUpdateService.Side.CLIENT));
        assertFalse(DlcPackReleaseUpdateService.isPromptSkippedForUpdate(result, DlcPackReleaseUpdateService.Side.SERVER));

        DlcPackReleaseUpdateService.DownloadResult client = DlcPackReleaseUpdateService.downloadClientPackages(result, null, null);
        assertTrue(client.success, client.message);
        // The client file is named for the final target, Client_1.0.0+1.2.0.zip, yet the local
        // update check lists two updates.
        assertTrue(Files.exists(game.resolve("dlc/update/Client_1.0.0+1.2.0.zip")));
        assertEquals(2, DlcUpdateService.checkForUpdates(true).getUpdates().size());

        DlcPackReleaseUpdateService.CheckResult serverSide = DlcPackReleaseUpdateService.checkForUpdates("", REPO, "1.0.0", "1.0.0",
                DlcPackReleaseUpdateService.Side.SERVER);
        // A cancel check that returns true at once ends the download as canceled; the next call
        // passes none and succeeds.
        assertTrue(DlcPackReleaseUpdateService.downloadServerPackages(serverSide, entry, 600_000, null, () -> true).canceled);
        DlcPackReleaseUpdateService.DownloadResult onServer = DlcPackReleaseUpdateService.downloadServerPackages(serverSide, entry, 600_000, null, null);
        assertTrue(onServer.success, onServer.message);
        // The server gets one package per step.
        assertTrue(Files.exists(serverGame.resolve("dlc/update/Server_1.0.0+1.1.0.zip")));
        assertTrue(Files.exists(serverGame.resolve("dlc/update/Server_1.0.0+1.2.0.zip")));
    }

    @Test
    void theServerTriesTheNextRepositoryWhenTheFirstOnesPackagesCannotBeReached() throws Exception {
        // Repositories are given comma separated, with the unreachable one first, so the download
        // must fall back to the next one.
        DlcPackReleaseUpdateService.CheckResult serverSide = DlcPackReleaseUpdateService.checkForUpdates("",
                TestReleases.UNREACHABLE_REPO + "," + REPO, "1.0.0", "1.0.0", DlcPackReleaseUpdateService.Side.SERVER);
        DlcPackReleaseUpdateService.DownloadResult onServer = DlcPackReleaseUpdateService.downloadServerPackages(serverSide, entry, 600_000, null, null);
        assertTrue(onServer.success, onServer.message);
    }

    @Test
    void anUploadedPackageIsImportedByTheServer() throws Exception {
        Path zip = TestGame.updatePackage(game.resolve("upload"), "hotfix.zip", "1.0.0", "9.0.0", "");
        // The uploaded zip lands in the server's dlc/update folder and shows as a pending update
        // to 9.0.0.
        assertTrue(DlcServerConnection.importUpdatePackage(entry, 8000, zip));
        assertTrue(Files.exists(serverGame.resolve("dlc/update/hotfix.zip")));
        assertEquals("9.0.0", DlcServerConnection.fetchUpdateState(entry, 5000).getAsJsonArray("pending")
                .get(0).getAsJsonObject().get("dlcNew").getAsString());
        // A file that is not a zip returns false and leaves nothing on the server.
        assertFalse(DlcServerConnection.importUpdatePackage(entry, 8000, TestGame.write(game.resolve("upload/bad.zip"), "not a zip")));
        assertFalse(Files.exists(serverGame.resolve("dlc/update/bad.zip")));
    }
}
