/*
 * Builds a chain of startup screens on a background thread and shows it on the client thread.
 * collectSteps gathers one screen factory per due check, in display order. start then wraps the
 * factories from last to first around the title screen, so each screen is built with the following
 * one as its next screen. A notice set to show once is marked never-show as soon as it is
 * collected. The chain is shown only if the player is still on the same title screen when the
 * checks finish.
 */
package com.selladex.dlc_manager.client;

import com.selladex.dlc_manager.client.screen.DlcNoticeScreen;
import com.selladex.dlc_manager.client.screen.DlcPackReleaseUpdateScreen;
import com.selladex.dlc_manager.client.screen.DlcSelfUpdateScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdateChangelogScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen;
import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateMeta;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.core.DlcNoticeConfig;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * What the client shows once, over the title screen, at start: the notice when it is due, the
 * changelog of an update applied before the restart, then the prompts for DLC updates, pack
 * releases and a newer build of the mod that the player has not skipped. Each leads to the next.
 */
final class DlcStartupFlow {
    private DlcStartupFlow() {
    }

    /** Runs the checks off the client thread, then shows the first screen over the title screen. */
    static void start(class_437 title) {
        // The checks load files and run the update checks, so they run on their own thread;
        // screens are built and set only inside execute on the client thread.
        new Thread(() -> {
            List<UnaryOperator<class_437>> steps = collectSteps();
            class_310.method_1551().execute(() -> {
                class_437 screen = title;
                // Folding from the last step backwards makes each screen wrap the one after it.
                // With steps [notice, changelog], the changelog screen is built over the title
                // first, then the notice screen over that. The notice therefore shows first, leads
                // to the changelog, then back to the title.
                for (int i = steps.size() - 1; i >= 0; i--) {
                    screen = steps.get(i).apply(screen);
                }
                // With no steps the screen is still the title, so nothing changes. If the player
                // has left the title screen meanwhile, the chain is dropped rather than replacing
                // what is open.
                if (screen != title && class_310.method_1551().field_1755 == title) {
                    class_310.method_1551().method_1507(screen);
                }
            });
        }, "dlc-startup").start();
    }

    private static List<UnaryOperator<class_437>> collectSteps() {
        List<UnaryOperator<class_437>> steps = new ArrayList<>();
        DlcNoticeConfig notice = DlcNoticeConfig.load(DlcPaths.dlcRoot());
        if (notice != null && !notice.isNeverShow()) {
            // A once-only notice is saved as never-show already here, so it does not come back at
            // later starts even if this chain is never shown.
            if (notice.getShowFrequency() == DlcNoticeConfig.ShowFrequency.ONCE) {
                notice.setNeverShow(true);
                notice.save();
            }
            steps.add(next -> new DlcNoticeScreen(next, notice));
        }
        DlcUpdateVersion version = DlcUpdateVersion.load(DlcPaths.dlcRoot());
        // With no version file there is no changelog, and further down no pack release check.
        String changelog = version == null ? "" : changelogSinceShown(version);
        if (!changelog.isBlank()) {
            // The callback records the current label as shown, so changelogSinceShown returns ""
            // for it at the next start.
            steps.add(next -> new DlcUpdateChangelogScreen(next, changelog, () -> {
                version.setChangelogShown(version.getLabel());
                try {
                    version.save();
                } catch (IOException ignored) {
                    // The changelog shows again at the next start.
                }
            }));
        }
        // Unlike the pack release and self-update checks, this one runs at every start without a
        // setting or version-file condition.
        DlcUpdateService.UpdateCheckResult updates = DlcUpdateService.checkForUpdates(false);
        if (updates.hasUpdates()) {
            steps.add(next -> new DlcUpdatePromptScreen(next, updates, true));
        }
        String repo = DlcPathConfig.getUpdateGithubRepoUrl();
        if (version != null && !repo.isBlank()) {
            DlcPackReleaseUpdateService.CheckResult release = DlcPackReleaseUpdateService.checkForUpdates(DlcPathConfig.getModpackUrl(),
                    repo, version.getBase(), version.getDlc(), DlcPackReleaseUpdateService.Side.CLIENT);
            // A release the player skipped for the client side is not prompted again.
            if (release.hasUpdate() && !DlcPackReleaseUpdateService.isPromptSkippedForUpdate(release, DlcPackReleaseUpdateService.Side.CLIENT)) {
                steps.add(next -> new DlcPackReleaseUpdateScreen(next, release, true));
            }
        }
        if (DlcPathConfig.isSelfUpdateAutoCheckOn()) {
            DlcSelfUpdateService.SelfUpdateResult self = DlcSelfUpdateService.checkForUpdate();
            if (self.hasUpdate && !DlcSelfUpdateService.isPromptSkippedForUpdate(self)) {
                steps.add(next -> new DlcSelfUpdateScreen(next, self, true));
            }
        }
        return steps;
    }

    /** The changelogs of the applied updates after the version whose changelog was shown last. */
    private static String changelogSinceShown(DlcUpdateVersion version) {
        // Nothing is new when the current label is the one last shown.
        if (version.getLabel().equals(version.getChangelogShown())) {
            return "";
        }
        // Rolled-back updates are left out, so their changelogs never show.
        List<DlcUpdateMeta> applied = version.getHistory().stream().filter(meta -> !meta.isRolledBack()).toList();
        int start = 0;
        // The loop keeps the last match, so start points just past the latest entry that reached
        // the shown label. With no match, start stays 0 and every applied update is included. For
        // example, to-labels [1.1, 1.2, 1.3] with 1.1 shown give start 1, which yields the entries
        // to 1.2 and 1.3.
        for (int i = 0; i < applied.size(); i++) {
            if (applied.get(i).toLabel().equals(version.getChangelogShown())) {
                start = i + 1;
            }
        }
        List<String> parts = new ArrayList<>();
        for (DlcUpdateMeta meta : applied.subList(start, applied.size())) {
            String text = meta.resolveChangelog(CrossPlatformRuntime.languageCode());
            if (!text.isBlank()) {
                // Each part gets a heading "### from -> to" followed by the trimmed text; updates
                // with a blank changelog in the language are skipped.
                parts.add("### " + meta.fromLabel() + " -> " + meta.toLabel() + "\n\n" + text.trim());
            }
        }
        return String.join("\n\n", parts);
    }
}
