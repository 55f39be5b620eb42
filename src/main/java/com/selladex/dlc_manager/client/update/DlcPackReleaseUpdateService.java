/*
 * Finds and installs modpack updates that are published as releases on one or more Git hosting
 * repositories. checkForUpdates splits a comma-separated repo list and queries each host's
 * releases API in parallel. It parses release tags of the form old-state/new-state into
 * ReleaseStep transitions between (base, dlc) version pairs and merges them across repos. It then
 * picks the best chain from the current state twice: once over all releases and once over only
 * those with a matching zip asset. The resulting CheckResult drives downloadClientPackages or
 * downloadServerPackages, which walk its steps in order, try each step's asset URLs in turn and
 * clear the per-side skip marker that skipPromptForUpdate and isPromptSkippedForUpdate keep in
 * DlcUpdateSkipStore.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members and nested types; the one field that changes between calls is the
 * GitCode token cache.
 */
public final class DlcPackReleaseUpdateService {

    private static final Pattern SSH_REPO_PATTERN = Pattern.compile("^(?:ssh://)?git@([^:/\\s]+)[:/](\\S+)$", Pattern.CASE_INSENSITIVE);
    private static final String DEFAULT_VERSION = DlcUpdateVersion.DEFAULT_VERSION;
    /**
     * Asset names with this prefix serve both sides and are searched before the side-specific
     * names.
     */
    private static final String UNIVERSAL_PREFIX = "Universal_";
    /**
     * Tried in this order both when splitting a version pair and when building asset names. For
     * "1.0-rc+2" the "+" is tried before "-", so the result is base 1.0-rc and dlc 2.
     */
    private static final String[] VERSION_PAIR_DELIMITERS = {"+", "_", "@", "~", "-", " "};
    /**
     * Sent as per_page on every endpoint; a returned page shorter than this ends paging.
     */
    private static final int RELEASES_PER_PAGE = 100;
    /**
     * Caps paging at 10 pages, so at most 1000 releases are read per endpoint.
     */
    private static final int RELEASES_MAX_PAGES = 10;
    private static final int GITCODE_TOKEN_SHIFT = 5;
    private static final byte GITCODE_TOKEN_MASK = 0x33;
    private static final byte[] GITCODE_TOKEN_PART1 = new byte[]{};
    private static final int GITCODE_TOKEN_PART2_SEED = 109;

    /**
     * Filled on the first call of getGitCodeAccessToken and returned unchanged by later calls.
     */
    private static String GITCODE_TOKEN_CACHE = null;

    private DlcPackReleaseUpdateService() {
    }

    /**
     * Selects which side-specific asset names are searched after the Universal_ ones; SERVER also
     * selects the "server" skip-marker key, and every other side uses "client".
     */
    public enum Side {
        CLIENT("Client_"),
        SERVER("Server_");

        private final String assetPrefix;

        Side(String assetPrefix) {
            this.assetPrefix = assetPrefix;
        }

        public String assetPrefix() {
            return assetPrefix;
        }
    }

    @FunctionalInterface
    public interface ProgressListener {
        /**
         * overallProgress is clamped to 0..1 and combines the step index with the fraction of the
         * current file; notifyProgress computes it.
         */
        void onProgress(int stepIndex, int stepCount, String fileName, long downloaded, long total, float overallProgress);
    }

    @FunctionalInterface
    public interface CancelChecker {
        /**
         * Polled before each step and handed to the client downloader so a long transfer can stop
         * early.
         */
        boolean isCanceled();
    }

    /**
     * Output of checkForUpdates with three states: current, target (end of the chain over all
     * releases) and download (end of the chain whose steps all have assets). Target and download
     * start equal to current, so every predicate below is false until a chain moves them.
     */
    public static final class CheckResult {
        public String modpackUrl;
        public String repoUrl;
        public String currentBase;
        public String currentDlc;
        public String targetBase;
        public String targetDlc;
        public String downloadBase;
        public String downloadDlc;
        public List<ReleaseStep> fullSteps = List.of();
        public List<ReleaseStep> steps = List.of();
        public String error;

        /**
         * True when the newest reachable state, ignoring whether assets exist, is above the
         * current one.
         */
        public boolean hasUpdate() {
            return compareState(currentBase, currentDlc, targetBase, targetDlc) < 0;
        }

        /**
         * Requires the downloadable chain to advance past the current state and every step in it
         * to carry a non-blank asset URL; a null step also fails the check.
         */
        public boolean canDownload() {
            if (compareState(currentBase, currentDlc, downloadBase, downloadDlc) >= 0) {
                return false;
            }
            for (ReleaseStep step : steps) {
                if (step == null || step.assetUrl == null || step.assetUrl.isBlank()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Example: current 1.0|1, download 1.1|1, target 1.2|1 is partial, because the asset chain
         * stops one release short of the newest one.
         */
        public boolean hasPartialDownload() {
            return hasUpdate()
                    && compareState(currentBase, currentDlc, downloadBase, downloadDlc) < 0
                    && compareState(downloadBase, downloadDlc, targetBase, targetDlc) < 0;
        }

        /**
         * Unlike hasPartialDownload, this is also true when nothing is downloadable, that is, when
         * the download state still equals the current state.
         */
        public boolean hasLatestGap() {
            return hasUpdate()
                    && compareState(downloadBase, downloadDlc, targetBase, targetDlc) < 0;
        }

        /**
         * True when the asset chain ends exactly at the newest reachable state.
         */
        public boolean isLatestFullyDownloadable() {
            return hasUpdate()
                    && compareState(downloadBase, downloadDlc, targetBase, targetDlc) == 0;
        }

        /**
         * Joins each step's changelog in chain order under a header from formatCompactTransition.
         * Steps with blank text are left out, and blocks are separated by one blank line, e.g.
         * "1.0 -> 1.1" followed by that release's notes.
         */
        public String resolveCombinedChangelog(String lang) {
            if (steps == null || steps.isEmpty()) {
                return "";
            }
            StringBuilder out = new StringBuilder();
            for (ReleaseStep step : steps) {
                if (step == null) {
                    continue;
                }
                String value = step.resolveChangelog(lang);
                if (value != null && !value.isBlank()) {
                    if (!out.isEmpty()) {
                        out.append("\n\n");
                    }
                    out.append(formatCompactTransition(step.oldBase, step.oldDlc, step.newBase, step.newDlc))
                            .append("\n")
                            .append(value.trim());
                }
            }
            return out.toString();
        }
    }

    /**
     * Per-repository outcome. A set error means the query failed, and validRepo false means the
     * URL could not be parsed. Both maps are keyed by the stateKey of each step's old state.
     */
    private static final class RepoQueryResult {
        private final String error;
        private final boolean validRepo;
        private final Map<String, List<ReleaseStep>> fullTransitions;
        private final Map<String, List<ReleaseStep>> downloadableTransitions;

        private RepoQueryResult(String error,
                                boolean validRepo,
                                Map<String, List<ReleaseStep>> fullTransitions,
                                Map<String, List<ReleaseStep>> downloadableTransitions) {
            this.error = error;
            this.validRepo = validRepo;
            // Null maps become empty so callers never meet a null map.
            this.fullTransitions = fullTransitions == null ? Map.of() : fullTransitions;
            this.downloadableTransitions = downloadableTransitions == null ? Map.of() : downloadableTransitions;
        }
    }

    /**
     * One tagged release moving from (oldBase, oldDlc) to (newBase, newDlc). After merging,
     * assetCandidates may list the same transition from several repos, tried in list order during
     * download.
     */
    public static final class ReleaseStep {
        public String tag;
        public String oldBase;
        public String oldDlc;
        public String newBase;
        public String newDlc;
        public String assetName;
        public String assetUrl;
        /**
         * Defaults to the largest int, so a step without a real repo index loses repo-index ties
         * in isBetterChain.
         */
        public int repoIndex = Integer.MAX_VALUE;
        public String repoUrl = "";
        public List<AssetCandidate> assetCandidates = List.of();
        public String rawChangelog = "";
        public Map<String, String> changelog = Map.of();

        /**
         * A non-blank release body wins. Otherwise the localized map is looked up by the
         * normalized language key (en-US becomes en_us), then by the "" key, then its first value
         * in map iteration order.
         */
        public String resolveChangelog(String lang) {
            if (rawChangelog != null && !rawChangelog.isBlank()) {
                return rawChangelog;
            }
            if (changelog == null || changelog.isEmpty()) {
                return "";
            }
            String normalized = normalizeLangKey(lang);
            if (changelog.containsKey(normalized)) {
                return changelog.get(normalized);
            }
            if (changelog.containsKey("")) {
                return changelog.get("");
            }
            return changelog.values().stream().findFirst().orElse("");
        }
    }

    /**
     * All strings are normalized to trimmed non-null values, so appendAssetCandidates can compare
     * assetUrl without null checks.
     */
    private static final class AssetCandidate {
        private final int repoIndex;
        private final String repoUrl;
        private final String assetName;
        private final String assetUrl;

        private AssetCandidate(int repoIndex, String repoUrl, String assetName, String assetUrl) {
            this.repoIndex = repoIndex;
            this.repoUrl = normalizeString(repoUrl);
            this.assetName = normalizeString(assetName);
            this.assetUrl = normalizeString(assetUrl);
        }
    }

    /**
     * A failed result has success and canceled both false; only success results carry files, and
     * the server path passes an empty list.
     */
    public static final class DownloadResult {
        public boolean success;
        public boolean canceled;
        public String message;
        public List<Path> files = List.of();

        public static DownloadResult success(List<Path> files) {
            DownloadResult out = new DownloadResult();
            out.success = true;
            out.files = files == null ? List.of() : files;
            return out;
        }

        public static DownloadResult canceled() {
            DownloadResult out = new DownloadResult();
            out.canceled = true;
            out.message = "canceled";
            return out;
        }

        public static DownloadResult failed(String message) {
            DownloadResult out = new DownloadResult();
            out.message = message == null ? "failed" : message;
            return out;
        }
    }

    /**
     * Never throws for repository failures: errors reach CheckResult.error only when no repository
     * answered validly. With a null side or a blank repo string, the result comes back with all
     * states equal to current and no error set.
     */
    public static CheckResult checkForUpdates(
        String modpackUrl,
        String githubRepoUrl,
        String currentBase,
        String currentDlc,
        Side side
    ) {
        CheckResult out = new CheckResult();
        out.modpackUrl = normalizeString(modpackUrl);
        out.repoUrl = normalizeString(githubRepoUrl);
        out.currentBase = safeVersion(currentBase);
        out.currentDlc = safeVersion(currentDlc);
        out.targetBase = out.currentBase;
        out.targetDlc = out.currentDlc;
        out.downloadBase = out.currentBase;
        out.downloadDlc = out.currentDlc;
        if (side == null || out.repoUrl.isBlank()) {
            return out;
        }

        // A value like "github.com/a/b, gitee.com/a/b" yields two repos. List position becomes
        // repoIndex, which breaks chain ties in favour of earlier repos and orders asset
        // fallbacks.
        List<String> repoUrls = splitRepoUrls(out.repoUrl);
        if (repoUrls.isEmpty()) {
            return out;
        }

        List<CompletableFuture<RepoQueryResult>> tasks = new ArrayList<>();
        for (int i = 0; i < repoUrls.size(); i++) {
            final int repoIndex = i;
            final String repoUrl = repoUrls.get(i);
            // Each query runs on the common fork-join pool; querySingleRepo only reads the current
            // versions from out, and out is written only after all queries finish.
            tasks.add(CompletableFuture.supplyAsync(() -> querySingleRepo(out, repoUrl, repoIndex, side)));
        }
        // Waits for every query before merging, so merge order follows repoIndex rather than
        // completion order.
        CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new)).join();

        String lastError = null;
        boolean hasValidRepo = false;
        Map<String, List<ReleaseStep>> fullTransitions = new HashMap<>();
        Map<String, List<ReleaseStep>> downloadableTransitions = new HashMap<>();
        for (CompletableFuture<RepoQueryResult> task : tasks) {
            RepoQueryResult repoResult = task.join();
            // Null comes only from querySingleRepo's guard for a blank URL or a missing base
            // result.
            if (repoResult == null) {
                continue;
            }
            // A failed query is skipped even though it reports validRepo true. The last failing
            // repo in list order supplies the error shown when no repo succeeded.
            if (repoResult.error != null && !repoResult.error.isBlank()) {
                lastError = repoResult.error;
                continue;
            }
            if (!repoResult.validRepo) {
                continue;
            }
            hasValidRepo = true;
            // Full transitions accept any parsed release; the downloadable map is filtered again
            // here to steps with an asset URL.
            mergeTransitions(fullTransitions, repoResult.fullTransitions, false);
            mergeTransitions(downloadableTransitions, repoResult.downloadableTransitions, true);
        }
        if (!hasValidRepo) {
            out.error = lastError == null || lastError.isBlank()
                    ? "invalid_repo_url"
                    : lastError;
            return out;
        }

        // Both chains start from the same current state; the full chain may run further because it
        // does not need assets.
        List<ReleaseStep> fullChain = buildUpdateChain(out.currentBase, out.currentDlc, fullTransitions);
        List<ReleaseStep> downloadableChain = buildUpdateChain(out.currentBase, out.currentDlc, downloadableTransitions);
        out.fullSteps = fullChain;
        out.steps = downloadableChain;

        // The target and download states come from the last step of each chain, and stay at
        // current when a chain is empty.
        if (!fullChain.isEmpty()) {
            ReleaseStep last = fullChain.get(fullChain.size() - 1);
            out.targetBase = safeVersion(last.newBase);
            out.targetDlc = safeVersion(last.newDlc);
        }
        if (!downloadableChain.isEmpty()) {
            ReleaseStep latestDownloadable = downloadableChain.get(downloadableChain.size() - 1);
            out.downloadBase = safeVersion(latestDownloadable.newBase);
            out.downloadDlc = safeVersion(latestDownloadable.newDlc);
        }
        return out;
    }

    /**
     * Turns one repo's releases into transition maps. Drafts are dropped, as are releases whose
     * tag_name (or name, when tag_name is blank) does not parse. Each kept release becomes one
     * ReleaseStep placed in both maps, so the same object is shared between them and later merges
     * change it in both.
     */
    private static RepoQueryResult querySingleRepo(
        CheckResult base,
        String repoUrl,
        int repoIndex,
        Side side
    ) {
        if (base == null || repoUrl == null || repoUrl.isBlank()) {
            return null;
        }
        String normalizedRepoUrl = normalizeString(repoUrl);
        RepoCoordinates coordinates = parseRepoCoordinates(repoUrl);
        if (coordinates == null) {
            // An unparseable URL is the only case that reports validRepo false.
            return new RepoQueryResult("invalid_repo_url", false, Map.of(), Map.of());
        }

        JsonArray releases;
        try {
            // The current state is passed so paging can stop once releases fall below it.
            releases = fetchReleases(coordinates, safeVersion(base.currentBase), safeVersion(base.currentDlc));
        } catch (Exception ex) {
            return new RepoQueryResult(
                    ex.getMessage() == null ? "release_fetch_failed" : ex.getMessage(),
                    true,
                    Map.of(),
                    Map.of()
            );
        }
        // An empty release list is still a valid repo; it just adds no transitions.
        if (releases == null || releases.isEmpty()) {
            return new RepoQueryResult(null, true, Map.of(), Map.of());
        }

        Map<String, List<ReleaseStep>> fullTransitions = new HashMap<>();
        Map<String, List<ReleaseStep>> downloadableTransitions = new HashMap<>();
        for (JsonElement element : releases) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject release = element.getAsJsonObject();
            if (release.has("draft") && release.get("draft").isJsonPrimitive() && release.get("draft").getAsBoolean()) {
                continue;
            }
            String tag = getString(release, "tag_name");
            // Some hosts leave tag_name empty, so the release name is parsed instead.
            if (tag.isBlank()) {
                tag = getString(release, "name");
            }
            ParsedTag parsed = parseTag(tag);
            if (parsed == null) {
                continue;
            }
            ReleaseStep candidate = new ReleaseStep();
            candidate.tag = tag;
            candidate.oldBase = parsed.oldBase;
            candidate.oldDlc = parsed.oldDlc;
            candidate.newBase = parsed.newBase;
            candidate.newDlc = parsed.newDlc;
            candidate.repoIndex = repoIndex;
            candidate.repoUrl = normalizedRepoUrl;

            AssetChoice asset = resolvePreferredAsset(release, side, parsed.newBase, parsed.newDlc);
            candidate.assetName = asset.name;
            candidate.assetUrl = asset.url;
            // Only a found URL becomes an asset candidate. Otherwise the list stays empty and
            // addTransition drops the step from the downloadable map.
            if (candidate.assetUrl != null && !candidate.assetUrl.isBlank()) {
                // The list is mutable because mergeAssetCandidates later replaces it and the
                // download fallback iterates it.
                candidate.assetCandidates = new ArrayList<>(List.of(new AssetCandidate(
                        repoIndex,
                        normalizedRepoUrl,
                        candidate.assetName,
                        candidate.assetUrl
                )));
            } else {
                candidate.assetCandidates = new ArrayList<>();
            }
            candidate.rawChangelog = resolveReleaseChangelog(release);

            addTransition(fullTransitions, candidate, false);
            addTransition(downloadableTransitions, candidate, true);
        }
        return new RepoQueryResult(null, true, fullTransitions, downloadableTransitions);
    }

    /**
     * Re-adds every per-repo step through addTransition so that duplicates across repos collapse
     * into one step; requireAsset filters again for the downloadable map.
     */
    private static void mergeTransitions(
        Map<String, List<ReleaseStep>> merged,
        Map<String, List<ReleaseStep>> source,
        boolean requireAsset
    ) {
        if (merged == null || source == null || source.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<ReleaseStep>> entry : source.entrySet()) {
            List<ReleaseStep> candidates = entry.getValue();
            if (candidates == null || candidates.isEmpty()) {
                continue;
            }
            for (ReleaseStep candidate : candidates) {
                addTransition(merged, candidate, requireAsset);
            }
        }
    }

    /**
     * Buckets steps by their old state. A step with the same four versions as one already in the
     * bucket is not added. Instead, its asset candidates are appended to the existing step, and
     * when shouldReplace prefers it, its tag, URL and changelog overwrite the existing ones while
     * the merged candidate list is kept.
     */
    private static void addTransition(
        Map<String, List<ReleaseStep>> transitions,
        ReleaseStep candidate,
        boolean requireAsset
    ) {
        if (transitions == null || candidate == null) {
            return;
        }
        if (requireAsset && (candidate.assetUrl == null || candidate.assetUrl.isBlank())) {
            return;
        }
        String key = stateKey(candidate.oldBase, candidate.oldDlc);
        List<ReleaseStep> bucket = transitions.computeIfAbsent(key, ignored -> new ArrayList<>());
        for (ReleaseStep existing : bucket) {
            if (sameTransition(existing, candidate)) {
                mergeAssetCandidates(existing, candidate);
                // The existing object stays in the bucket even when replaced, so references held
                // elsewhere see the new metadata.
                if (shouldReplace(existing, candidate)) {
                    copyTransitionMetadata(existing, candidate);
                }
                return;
            }
        }
        bucket.add(candidate);
    }

    /**
     * Starts a depth-first search from the current state with that state already marked visited,
     * so no chain can return to it.
     */
    private static List<ReleaseStep> buildUpdateChain(
        String currentBase,
        String currentDlc,
        Map<String, List<ReleaseStep>> transitions
    ) {
        if (transitions == null || transitions.isEmpty()) {
            return List.of();
        }
        String currentKey = stateKey(currentBase, currentDlc);
        Set<String> visited = new HashSet<>();
        visited.add(currentKey);
        return buildBestUpdateChain(currentKey, transitions, visited);
    }

    /**
     * Explores every simple path out of currentKey and returns the best one by isBetterChain.
     * visited holds only the states on the current path: each is added before recursing and
     * removed after, so other branches may pass through it again. Example: edges A->B, B->C and
     * A->C give [A->B, B->C] and [A->C]; both end at C, so the longer one wins.
     */
    private static List<ReleaseStep> buildBestUpdateChain(
        String currentKey,
        Map<String, List<ReleaseStep>> transitions,
        Set<String> visited
    ) {
        List<ReleaseStep> edges = transitions.get(currentKey);
        if (edges == null || edges.isEmpty()) {
            return List.of();
        }

        List<ReleaseStep> best = List.of();
        for (ReleaseStep edge : edges) {
            if (edge == null) {
                continue;
            }
            String nextKey = stateKey(edge.newBase, edge.newDlc);
            // Self-loops and edges back into the current path are skipped, which keeps the
            // recursion finite.
            if (nextKey.equals(currentKey) || visited.contains(nextKey)) {
                continue;
            }
            visited.add(nextKey);
            List<ReleaseStep> tail = buildBestUpdateChain(nextKey, transitions, visited);
            visited.remove(nextKey);

            List<ReleaseStep> candidate = new ArrayList<>();
            candidate.add(edge);
            candidate.addAll(tail);
            if (isBetterChain(candidate, best)) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Ranks chains first by final state, then by number of steps, then step by step by each new
     * state (higher wins) and repo index (lower wins). Equal chains return false, so the first
     * chain found is kept.
     */
    private static boolean isBetterChain(List<ReleaseStep> candidate, List<ReleaseStep> currentBest) {
        if (candidate == null || candidate.isEmpty()) {
            return false;
        }
        if (currentBest == null || currentBest.isEmpty()) {
            return true;
        }
        ReleaseStep candidateLast = candidate.get(candidate.size() - 1);
        ReleaseStep bestLast = currentBest.get(currentBest.size() - 1);
        int cmp = compareState(candidateLast.newBase, candidateLast.newDlc, bestLast.newBase, bestLast.newDlc);
        if (cmp != 0) {
            return cmp > 0;
        }
        if (candidate.size() != currentBest.size()) {
            return candidate.size() > currentBest.size();
        }
        int len = Math.min(candidate.size(), currentBest.size());
        for (int i = 0; i < len; i++) {
            ReleaseStep a = candidate.get(i);
            ReleaseStep b = currentBest.get(i);
            int stateCmp = compareState(a.newBase, a.newDlc, b.newBase, b.newDlc);
            if (stateCmp != 0) {
                return stateCmp > 0;
            }
            int repoCmp = Integer.compare(a.repoIndex, b.repoIndex);
            if (repoCmp != 0) {
                return repoCmp < 0;
            }
        }
        return false;
    }

    /**
     * Splits on commas and drops blank pieces; order is kept because it becomes repoIndex.
     */
    private static List<String> splitRepoUrls(String rawRepoUrl) {
        if (rawRepoUrl == null || rawRepoUrl.isBlank()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (String part : rawRepoUrl.split(",")) {
            if (part == null) {
                continue;
            }
            String normalized = part.trim();
            if (!normalized.isBlank()) {
                out.add(normalized);
            }
        }
        return out;
    }

    /**
     * Records under the "pack_update" section, keyed "client" or "server", the exact span from the
     * current to the target state together with the repo string. A later skip on the same side
     * overwrites it. Store failures are swallowed so that skipping never interrupts the caller.
     */
    public static void skipPromptForUpdate(CheckResult result, Side side) {
        PromptSpan span = resolvePromptSpan(result, side);
        if (span == null) {
            return;
        }
        try {
            JsonObject root = DlcUpdateSkipStore.readSection("pack_update");
            if (root == null) {
                root = new JsonObject();
            }
            JsonObject scope = new JsonObject();
            scope.addProperty("repoUrl", span.repoUrl);
            scope.addProperty("fromBase", span.fromBase);
            scope.addProperty("fromDlc", span.fromDlc);
            scope.addProperty("toBase", span.toBase);
            scope.addProperty("toDlc", span.toDlc);
            // isPromptSkippedForUpdate does not read skippedAt.
            scope.addProperty("skippedAt", Instant.now().toString());
            root.add(span.sideKey, scope);
            DlcUpdateSkipStore.writeSection("pack_update", root);
        } catch (Exception ignored) {
        }
    }

    /**
     * Matches only when the repo string and all four versions equal the stored span, so a newer
     * target or a changed current version makes the prompt appear again.
     */
    public static boolean isPromptSkippedForUpdate(CheckResult result, Side side) {
        PromptSpan span = resolvePromptSpan(result, side);
        if (span == null) {
            return false;
        }
        JsonObject root = DlcUpdateSkipStore.readSection("pack_update");
        if (root == null || !root.has(span.sideKey) || !root.get(span.sideKey).isJsonObject()) {
            return false;
        }
        JsonObject scope = root.getAsJsonObject(span.sideKey);
        String repoUrl = normalizeString(getString(scope, "repoUrl"));
        String fromBase = safeVersion(getString(scope, "fromBase"));
        String fromDlc = safeVersion(getString(scope, "fromDlc"));
        String toBase = safeVersion(getString(scope, "toBase"));
        String toDlc = safeVersion(getString(scope, "toDlc"));
        return span.repoUrl.equals(repoUrl)
                && span.fromBase.equals(fromBase)
                && span.fromDlc.equals(fromDlc)
                && span.toBase.equals(toBase)
                && span.toDlc.equals(toDlc);
    }

    /**
     * Downloads and imports each step in chain order, importing each package right after its
     * download so the next step applies on top of it. The first download failure, import rejection
     * or cancellation ends the run, and steps already imported stay imported. The client skip
     * marker is cleared only after every step succeeded.
     */
    public static DownloadResult downloadClientPackages(
        CheckResult result,
        ProgressListener progressListener,
        CancelChecker cancelChecker
    ) {
        if (result == null || !result.hasUpdate()) {
            return DownloadResult.failed("no_update");
        }
        if (!result.canDownload()) {
            return DownloadResult.failed("missing_release_asset");
        }
        Path updateDir = DlcUpdateService.getUpdateDir();
        if (updateDir == null) {
            return DownloadResult.failed("missing_dlc_root");
        }

        List<Path> downloaded = new ArrayList<>();
        int stepCount = result.steps.size();
        for (int i = 0; i < stepCount; i++) {
            // Cancellation is checked before each step; within a step the downloader polls the
            // checker itself.
            if (cancelChecker != null && cancelChecker.isCanceled()) {
                return DownloadResult.canceled();
            }
            ReleaseStep step = result.steps.get(i);
            int stepIndex = i;
            try {
                Path outputFile = downloadClientStepWithFallback(
                        step,
                        updateDir,
                        stepIndex,
                        stepCount,
                        progressListener,
                        cancelChecker
                );
                downloaded.add(outputFile);
                if (!DlcUpdateService.importUpdatePackage(outputFile)) {
                    return DownloadResult.failed("import_failed");
                }
                // Reports the step as complete (1 of 1) after import, which moves overall progress
                // to the next step boundary.
                notifyProgress(progressListener, stepIndex, stepCount, step.assetName, 1L, 1L);
            } catch (DlcDownloadService.DownloadCanceledException ex) {
                return DownloadResult.canceled();
            } catch (Exception ex) {
                return DownloadResult.failed(ex.getMessage() == null ? "download_failed" : ex.getMessage());
            }
        }
        clearSkipPromptMarker(Side.CLIENT);
        return DownloadResult.success(downloaded);
    }

    /**
     * Checks only that a regular file named after each step's asset exists in the update
     * directory; contents and sizes are not checked, and a blank asset name counts as missing.
     */
    public static boolean hasDownloadedClientPackages(CheckResult result) {
        if (result == null || !result.hasUpdate() || result.steps == null || result.steps.isEmpty()) {
            return false;
        }
        Path updateDir = DlcUpdateService.getUpdateDir();
        if (updateDir == null) {
            return false;
        }
        for (ReleaseStep step : result.steps) {
            if (step == null) {
                return false;
            }
            String fileName = normalizeString(step.assetName);
            if (fileName.isBlank()) {
                return false;
            }
            Path outputFile = updateDir.resolve(fileName);
            if (!Files.isRegularFile(outputFile)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Server counterpart of downloadClientPackages: each step's asset URL goes to
     * DlcServerConnection.importUpdatePackageFromUrl, so no local files are kept and success
     * returns an empty list. A false return from the server import ends the run as
     * server_import_failed.
     */
    public static DownloadResult downloadServerPackages(
        CheckResult result,
        DlcServerEntry entry,
        int connectTimeoutMs,
        ProgressListener progressListener,
        CancelChecker cancelChecker
    ) {
        if (result == null || !result.hasUpdate()) {
            return DownloadResult.failed("no_update");
        }
        if (!result.canDownload()) {
            return DownloadResult.failed("missing_release_asset");
        }
        if (entry == null) {
            return DownloadResult.failed("missing_server_entry");
        }

        int stepCount = result.steps.size();
        for (int i = 0; i < stepCount; i++) {
            if (cancelChecker != null && cancelChecker.isCanceled()) {
                return DownloadResult.canceled();
            }
            ReleaseStep step = result.steps.get(i);
            final int stepIndex = i;
            try {
                boolean done = downloadServerStepWithFallback(
                        step,
                        entry,
                        connectTimeoutMs,
                        stepIndex,
                        stepCount,
                        progressListener,
                        cancelChecker
                );
                if (done) {
                    notifyProgress(progressListener, stepIndex, stepCount, step.assetName, 1L, 1L);
                } else {
                    return DownloadResult.failed("server_import_failed");
                }
            } catch (DlcDownloadService.DownloadCanceledException ex) {
                return DownloadResult.canceled();
            } catch (Exception ex) {
                return DownloadResult.failed(ex.getMessage() == null ? "download_failed" : ex.getMessage());
            }
        }
        clearSkipPromptMarker(Side.SERVER);
        return DownloadResult.success(List.of());
    }

    /**
     * Tries the step's asset candidates in list order. A timeout, refused connection or
     * interrupted I/O anywhere in the cause chain moves on to the next candidate, while any other
     * IOException or a cancellation is rethrown at once. If every candidate failed in a retryable
     * way, the last such error is thrown; with no candidates at all, a plain download_failed
     * IOException is thrown.
     */
    private static Path downloadClientStepWithFallback(
        ReleaseStep step,
        Path updateDir,
        int stepIndex,
        int stepCount,
        ProgressListener progressListener,
        CancelChecker cancelChecker
    ) throws IOException {
        IOException lastRetryable = null;
        for (AssetCandidate candidate : resolveAssetCandidates(step)) {
            try {
                return DlcDownloadService.download(
                        candidate.assetUrl,
                        updateDir,
                        candidate.assetName,
                        (downloaded, total) -> notifyProgress(
                                progressListener,
                                stepIndex,
                                stepCount,
                                candidate.assetName,
                                downloaded,
                                total
                        ),
                        () -> cancelChecker != null && cancelChecker.isCanceled()
                );
            } catch (DlcDownloadService.DownloadCanceledException ex) {
                throw ex;
            } catch (IOException ex) {
                lastRetryable = ex;
                if (!isRetryableDownloadFailure(ex)) {
                    throw ex;
                }
            }
        }
        throw lastRetryable == null ? new IOException("download_failed") : lastRetryable;
    }

    /**
     * Applies the same fallback rules as the client variant but to any Exception, and checks
     * cancellation before each candidate. With no candidates it returns false, which the caller
     * reports as server_import_failed.
     */
    private static boolean downloadServerStepWithFallback(
        ReleaseStep step,
        DlcServerEntry entry,
        int connectTimeoutMs,
        int stepIndex,
        int stepCount,
        ProgressListener progressListener,
        CancelChecker cancelChecker
    ) throws Exception {
        Exception lastRetryable = null;
        for (AssetCandidate candidate : resolveAssetCandidates(step)) {
            if (cancelChecker != null && cancelChecker.isCanceled()) {
                throw new DlcDownloadService.DownloadCanceledException("canceled");
            }
            try {
                // Sends 0 of 1 so the listener shows the file name before the server call, which
                // reports no byte progress here.
                notifyProgress(progressListener, stepIndex, stepCount, candidate.assetName, 0L, 1L);
                return DlcServerConnection.importUpdatePackageFromUrl(
                        entry,
                        connectTimeoutMs,
                        candidate.assetUrl,
                        candidate.assetName
                );
            } catch (Exception ex) {
                lastRetryable = ex;
                if (!isRetryableDownloadFailure(ex)) {
                    throw ex;
                }
            }
        }
        if (lastRetryable != null) {
            throw lastRetryable;
        }
        return false;
    }

    /**
     * Prefers the merged candidate list. A step built without one but with a URL gets a single
     * candidate made from its own fields.
     */
    private static List<AssetCandidate> resolveAssetCandidates(ReleaseStep step) {
        if (step == null) {
            return List.of();
        }
        if (step.assetCandidates != null && !step.assetCandidates.isEmpty()) {
            return step.assetCandidates;
        }
        if (step.assetUrl == null || step.assetUrl.isBlank()) {
            return List.of();
        }
        return List.of(new AssetCandidate(step.repoIndex, step.repoUrl, step.assetName, step.assetUrl));
    }

    /**
     * Follows getCause links, so a timeout wrapped in another exception still counts.
     * SocketTimeoutException is itself an InterruptedIOException.
     */
    private static boolean isRetryableDownloadFailure(Throwable error) {
        Throwable cursor = error;
        while (cursor != null) {
            if (cursor instanceof SocketTimeoutException
                    || cursor instanceof ConnectException
                    || cursor instanceof InterruptedIOException) {
                return true;
            }
            cursor = cursor.getCause();
        }
        return false;
    }

    /**
     * Example: step index 1 of 4 with 50 of 200 bytes gives stepProgress 0.25 and overall (1 +
     * 0.25) / 4 = 0.3125. An unknown total of 0 or less counts as no progress within the step, and
     * a zero stepCount sends nothing.
     */
    private static void notifyProgress(
        ProgressListener progressListener,
        int stepIndex,
        int stepCount,
        String fileName,
        long downloaded,
        long total
    ) {
        if (progressListener == null || stepCount <= 0) {
            return;
        }
        float stepProgress = total > 0L ? (float) downloaded / total : 0.0f;
        if (stepProgress < 0.0f) {
            stepProgress = 0.0f;
        }
        if (stepProgress > 1.0f) {
            stepProgress = 1.0f;
        }
        float overall = (stepIndex + stepProgress) / stepCount;
        if (overall < 0.0f) {
            overall = 0.0f;
        }
        if (overall > 1.0f) {
            overall = 1.0f;
        }
        progressListener.onProgress(stepIndex, stepCount, fileName, downloaded, total, overall);
    }

    /**
     * Prefers the candidate with the higher new base, then the higher new dlc, as ordered by
     * DlcUpdateService.compareVersions. On a tie it replaces only when the candidate has an asset
     * URL and the existing step does not, so otherwise the step added first keeps its metadata.
     */
    private static boolean shouldReplace(ReleaseStep existing, ReleaseStep candidate) {
        if (candidate == null) {
            return false;
        }
        if (existing == null) {
            return true;
        }
        int existingBaseCmp = DlcUpdateService.compareVersions(safeVersion(candidate.newBase), safeVersion(existing.newBase));
        if (existingBaseCmp != 0) {
            return existingBaseCmp > 0;
        }
        int existingDlcCmp = DlcUpdateService.compareVersions(safeVersion(candidate.newDlc), safeVersion(existing.newDlc));
        if (existingDlcCmp != 0) {
            return existingDlcCmp > 0;
        }
        boolean existingHasAsset = existing.assetUrl != null && !existing.assetUrl.isBlank();
        boolean candidateHasAsset = candidate.assetUrl != null && !candidate.assetUrl.isBlank();
        if (candidateHasAsset && !existingHasAsset) {
            return true;
        }
        return false;
    }

    /**
     * Copies every field from source but restores the target's own assetCandidates, which
     * mergeAssetCandidates has already combined.
     */
    private static void copyTransitionMetadata(ReleaseStep target, ReleaseStep source) {
        if (target == null || source == null) {
            return;
        }
        List<AssetCandidate> keepCandidates = target.assetCandidates;
        target.tag = source.tag;
        target.oldBase = source.oldBase;
        target.oldDlc = source.oldDlc;
        target.newBase = source.newBase;
        target.newDlc = source.newDlc;
        target.assetName = source.assetName;
        target.assetUrl = source.assetUrl;
        target.repoIndex = source.repoIndex;
        target.repoUrl = source.repoUrl;
        target.rawChangelog = source.rawChangelog;
        target.changelog = source.changelog;
        target.assetCandidates = keepCandidates;
    }

    /**
     * Compares the four versions as trimmed strings with defaults filled in, not by version order,
     * so "1.0" and "1.00" count as different transitions.
     */
    private static boolean sameTransition(ReleaseStep a, ReleaseStep b) {
        if (a == null || b == null) {
            return false;
        }
        return safeVersion(a.oldBase).equals(safeVersion(b.oldBase))
                && safeVersion(a.oldDlc).equals(safeVersion(b.oldDlc))
                && safeVersion(a.newBase).equals(safeVersion(b.newBase))
                && safeVersion(a.newDlc).equals(safeVersion(b.newDlc));
    }

    /**
     * The target's candidates come first, then the source's new ones, so fallback order follows
     * the order in which repos were merged.
     */
    private static void mergeAssetCandidates(ReleaseStep target, ReleaseStep source) {
        if (target == null || source == null) {
            return;
        }
        List<AssetCandidate> merged = new ArrayList<>();
        appendAssetCandidates(merged, target.assetCandidates);
        appendAssetCandidates(merged, source.assetCandidates);
        target.assetCandidates = merged;
    }

    /**
     * Skips entries without a URL and entries whose repoIndex and assetUrl are both already
     * present; the same URL from two different repos is kept twice.
     */
    private static void appendAssetCandidates(List<AssetCandidate> out, List<AssetCandidate> source) {
        if (out == null || source == null || source.isEmpty()) {
            return;
        }
        for (AssetCandidate candidate : source) {
            if (candidate == null || candidate.assetUrl == null || candidate.assetUrl.isBlank()) {
                continue;
            }
            boolean exists = false;
            for (AssetCandidate old : out) {
                if (old == null) {
                    continue;
                }
                if (old.repoIndex == candidate.repoIndex && old.assetUrl.equals(candidate.assetUrl)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                out.add(candidate);
            }
        }
    }

    /**
     * Universal_ names are searched before side-specific ones. When nothing matches, the first
     * side name (with the "+" delimiter) is returned with an empty URL, so the step keeps a file
     * name but counts as not downloadable.
     */
    private static AssetChoice resolvePreferredAsset(JsonObject release, Side side, String base, String dlc) {
        List<String> universalCandidates = buildAssetNameCandidates(UNIVERSAL_PREFIX, base, dlc);
        String sidePrefix = side == null ? "" : side.assetPrefix();
        List<String> sideCandidates = buildAssetNameCandidates(sidePrefix, base, dlc);

        for (String candidate : universalCandidates) {
            String url = findAssetUrl(release, candidate);
            if (!url.isBlank()) {
                return new AssetChoice(candidate, url);
            }
        }
        for (String candidate : sideCandidates) {
            String url = findAssetUrl(release, candidate);
            if (!url.isBlank()) {
                return new AssetChoice(candidate, url);
            }
        }
        String fallbackName = sideCandidates.isEmpty()
                ? (universalCandidates.isEmpty() ? "" : universalCandidates.get(0))
                : sideCandidates.get(0);
        return new AssetChoice(fallbackName, "");
    }

    private static List<String> buildAssetNameCandidates(String prefix, String base, String dlc) {
        String p = prefix == null ? "" : prefix;
        String b = safeVersion(base);
        String d = safeVersion(dlc);
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String delimiter : VERSION_PAIR_DELIMITERS) {
            names.add(p + b + delimiter + d + ".zip");
        }
        return new ArrayList<>(names);
    }

    private static int assetPriority(String assetName) {
        if (assetName == null || assetName.isBlank()) {
            return 0;
        }
        if (assetName.regionMatches(true, 0, UNIVERSAL_PREFIX, 0, UNIVERSAL_PREFIX.length())) {
            return 2;
        }
        return 1;
    }

    /**
     * Accepts two asset layouts: an array of objects with name, browser_download_url and url, or
     * an object whose links array holds name, direct_asset_url and url. In each layout the direct
     * download URL is preferred over the generic url field, and the first matching asset wins.
     */
    private static String findAssetUrl(JsonObject release, String assetName) {
        if (release == null || assetName == null || assetName.isBlank()) {
            return "";
        }
        if (!release.has("assets") || release.get("assets").isJsonNull()) {
            return "";
        }
        JsonElement assetsElement = release.get("assets");
        if (assetsElement.isJsonArray()) {
            JsonArray assets = assetsElement.getAsJsonArray();
            for (JsonElement asset : assets) {
                if (asset == null || !asset.isJsonObject()) {
                    continue;
                }
                JsonObject obj = asset.getAsJsonObject();
                String name = getString(obj, "name");
                String browserUrl = getString(obj, "browser_download_url");
                String altUrl = getString(obj, "url");
                if (assetMatchesExpected(name, browserUrl, altUrl, assetName)) {
                    if (!browserUrl.isBlank()) {
                        return browserUrl;
                    }
                    if (!altUrl.isBlank()) {
                        return altUrl;
                    }
                }
            }
            return "";
        }

        // Some hosts wrap release assets in an object with a "links" array
        if (assetsElement.isJsonObject()) {
            JsonObject assetsObj = assetsElement.getAsJsonObject();
            if (!assetsObj.has("links") || !assetsObj.get("links").isJsonArray()) {
                return "";
            }
            JsonArray links = assetsObj.getAsJsonArray("links");
            for (JsonElement link : links) {
                if (link == null || !link.isJsonObject()) {
                    continue;
                }
                JsonObject obj = link.getAsJsonObject();
                String name = getString(obj, "name");
                String directUrl = getString(obj, "direct_asset_url");
                String url = getString(obj, "url");
                if (assetMatchesExpected(name, directUrl, url, assetName)) {
                    if (!directUrl.isBlank()) {
                        return directUrl;
                    }
                    if (!url.isBlank()) {
                        return url;
                    }
                }
            }
            return "";
        }
        return "";
    }

    /**
     * Matches case-insensitively on the asset name first, then on the file name at the end of
     * either URL, so an asset with a differing name field still matches when its URL ends in the
     * expected file.
     */
    private static boolean assetMatchesExpected(String assetName, String directUrl, String url, String expectedName) {
        if (expectedName == null || expectedName.isBlank()) {
            return false;
        }
        if (assetName != null && assetName.equalsIgnoreCase(expectedName)) {
            return true;
        }

        String fromDirect = extractFileNameFromUrl(directUrl);
        if (!fromDirect.isBlank() && fromDirect.equalsIgnoreCase(expectedName)) {
            return true;
        }

        String fromUrl = extractFileNameFromUrl(url);
        return !fromUrl.isBlank() && fromUrl.equalsIgnoreCase(expectedName);
    }

    private static String extractFileNameFromUrl(String rawUrl) {
        if (rawUrl == null || rawUrl.isBlank()) {
            return "";
        }
        try {
            URI uri = URI.create(rawUrl.trim());
            String path = uri.getPath();
            if (path == null || path.isBlank()) {
                return "";
            }
            int slash = path.lastIndexOf('/');
            if (slash < 0 || slash + 1 >= path.length()) {
                return path.trim();
            }
            return path.substring(slash + 1).trim();
        } catch (Exception ignored) {
            String trimmed = rawUrl.trim();
            int slash = trimmed.lastIndexOf('/');
            if (slash < 0 || slash + 1 >= trimmed.length()) {
                return "";
            }
            return trimmed.substring(slash + 1).trim();
        }
    }

    /**
     * Expects old-state/new-state: "1.0+2/1.1+2" gives old (1.0, 2) and new (1.1, 2). Only the
     * first slash splits, so any later slash stays in the new state's text. Returns null when
     * either side is not a valid pair.
     */
    private static ParsedTag parseTag(String tag) {
        if (tag == null || tag.isBlank()) {
            return null;
        }
        String normalizedTag = tag.trim();
        String[] states = normalizedTag.split("/", 2);
        if (states.length != 2) {
            return null;
        }

        VersionPair oldPair = parseVersionPair(states[0]);
        VersionPair newPair = parseVersionPair(states[1]);
        if (oldPair == null || newPair == null) {
            return null;
        }

        ParsedTag out = new ParsedTag();
        out.oldBase = oldPair.base;
        out.oldDlc = oldPair.dlc;
        out.newBase = newPair.base;
        out.newDlc = newPair.dlc;
        return out;
    }

    /**
     * Splits one state such as "1.0+2" into base and dlc, returning null for blank input or when
     * no delimiter separates two non-blank parts.
     */
    private static VersionPair parseVersionPair(String state) {
        if (state == null) {
            return null;
        }
        String normalized = state.trim();
        if (normalized.isBlank()) {
            return null;
        }

        String[] parts = splitVersionPair(normalized);
        if (parts.length != 2) {
            return null;
        }
        String base = safeVersion(parts[0]);
        String dlc = safeVersion(parts[1]);
        if (base.isBlank() || dlc.isBlank()) {
            return null;
        }
        VersionPair out = new VersionPair();
        out.base = base;
        out.dlc = dlc;
        return out;
    }

    /**
     * Uses the first occurrence of each delimiter, tried in VERSION_PAIR_DELIMITERS order; a
     * delimiter at the very start or end is skipped and the next one tried. Example: "1.0_beta+2"
     * splits on "+" into 1.0_beta and 2, because "+" is tried before "_".
     */
    private static String[] splitVersionPair(String state) {
        if (state == null) {
            return new String[0];
        }

        for (String delimiter : VERSION_PAIR_DELIMITERS) {
            int idx = state.indexOf(delimiter);
            if (idx <= 0 || idx >= state.length() - 1) {
                continue;
            }
            String left = state.substring(0, idx).trim();
            String right = state.substring(idx + delimiter.length()).trim();
            if (!left.isBlank() && !right.isBlank()) {
                return new String[]{left, right};
            }
        }

        String[] parts = state.trim().split("");
        if (parts.length == 2) {
            String left = parts[0].trim();
            String right = parts[1].trim();
            if (!left.isBlank() && !right.isBlank()) {
                return new String[]{left, right};
            }
        }
        return new String[0];
    }

    /**
     * Tries each API endpoint in order and returns the first release list it gets; if all fail,
     * only the last endpoint's error is rethrown. Only generic hosts have more than one endpoint,
     * and an empty endpoint list ends in release_fetch_failed.
     */
    private static JsonArray fetchReleases(RepoCoordinates coordinates, String currentBase, String currentDlc) throws IOException {
        List<ApiEndpoint> endpoints = buildReleaseApiEndpoints(coordinates);
        IOException lastError = null;
        for (ApiEndpoint endpoint : endpoints) {
            try {
                return fetchReleasesFromEndpoint(endpoint, currentBase, currentDlc);
            } catch (IOException ex) {
                lastError = ex;
            }
        }
        if (lastError != null) {
            throw lastError;
        }
        throw new IOException("release_fetch_failed");
    }

    /**
     * Pages from 1 up to RELEASES_MAX_PAGES, appending kept releases. It stops on an empty page,
     * on a page shorter than RELEASES_PER_PAGE, or once appendReleasesUntilCurrentBoundary reports
     * that releases have dropped below the current state.
     */
    private static JsonArray fetchReleasesFromEndpoint(
        ApiEndpoint endpoint,
        String currentBase,
        String currentDlc
    ) throws IOException {
        JsonArray out = new JsonArray();
        String normalizedCurrentBase = safeVersion(currentBase);
        String normalizedCurrentDlc = safeVersion(currentDlc);
        for (int page = 1; page <= RELEASES_MAX_PAGES; page++) {
            JsonArray pageItems = fetchReleasePage(endpoint, page);
            if (pageItems == null || pageItems.isEmpty()) {
                break;
            }
            boolean reachedCurrentBoundary = appendReleasesUntilCurrentBoundary(
                    out,
                    pageItems,
                    normalizedCurrentBase,
                    normalizedCurrentDlc
            );
            // A short page means the host has no further pages, which saves one request.
            if (reachedCurrentBoundary || pageItems.size() < RELEASES_PER_PAGE) {
                break;
            }
        }
        return out;
    }

    /**
     * Reads the whole body as UTF-8 even on an error status, then throws for status 400 and above
     * with the status and URL in the message. A success body that does not form a recognizable
     * release list also throws.
     */
    private static JsonArray fetchReleasePage(ApiEndpoint endpoint, int page) throws IOException {
        String api = appendPageParameter(endpoint.url, page);
        HttpURLConnection connection = (HttpURLConnection) new URL(api).openConnection();
        // Timeouts in milliseconds: 5 s to connect and 20 s per read.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);
        // The GitHub REST API rejects requests that have no User-Agent header.
        connection.setRequestProperty("User-Agent", "DLC-Manager");
        if (endpoint.accept != null && !endpoint.accept.isBlank()) {
            connection.setRequestProperty("Accept", endpoint.accept);
        }
        // The auth header is sent only when both its name and its value are non-blank.
        if (endpoint.authHeaderName != null
                && endpoint.authHeaderValue != null
                && !endpoint.authHeaderName.isBlank()
                && !endpoint.authHeaderValue.isBlank()) {
            connection.setRequestProperty(endpoint.authHeaderName, endpoint.authHeaderValue);
        }
        connection.connect();
        try {
            int code = connection.getResponseCode();
            // getErrorStream may return null, which leaves the payload empty.
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String payload = "";
            if (stream != null) {
                try (InputStream in = stream; InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    char[] buffer = new char[2048];
                    StringBuilder builder = new StringBuilder();
                    int read;
                    while ((read = reader.read(buffer)) != -1) {
                        builder.append(buffer, 0, read);
                    }
                    payload = builder.toString();
                }
            }
            if (code >= 400) {
                throw new IOException("http " + code + " @ " + api);
            }
            JsonArray parsed = parseReleaseArray(payload, api);
            if (parsed == null) {
                throw new IOException("invalid_release_response @ " + api);
            }
            return parsed;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies a page into out, dropping releases whose old state is below the current state. Once a
     * kept release has been seen, earlier in out or on this page, the first older release returns
     * true and paging stops. Non-object entries and unparseable tags are copied through, and
     * querySingleRepo filters them later. Example with current 1.1|1: "1.2+1/1.3+1" is kept, then
     * "1.0+1/1.1+1" ends paging.
     */
    private static boolean appendReleasesUntilCurrentBoundary(
        JsonArray out,
        JsonArray pageItems,
        String currentBase,
        String currentDlc
    ) {
        if (out == null || pageItems == null || pageItems.isEmpty()) {
            return false;
        }
        boolean seenRelevant = hasRelevantRelease(out, currentBase, currentDlc);
        for (JsonElement element : pageItems) {
            if (element == null || !element.isJsonObject()) {
                out.add(element);
                continue;
            }
            JsonObject release = element.getAsJsonObject();
            String tag = getString(release, "tag_name");
            if (tag.isBlank()) {
                tag = getString(release, "name");
            }
            ParsedTag parsed = parseTag(tag);
            if (parsed == null) {
                out.add(release);
                continue;
            }
            int oldState = compareState(parsed.oldBase, parsed.oldDlc, currentBase, currentDlc);
            // Older releases seen before any relevant one are skipped without stopping, so paging
            // continues past them.
            if (oldState < 0) {
                if (seenRelevant) {
                    return true;
                }
                continue;
            }
            out.add(release);
            seenRelevant = true;
        }
        return false;
    }

    /**
     * Scans the releases already collected for any whose old state is at or above the current one.
     */
    private static boolean hasRelevantRelease(JsonArray releases, String currentBase, String currentDlc) {
        if (releases == null || releases.isEmpty()) {
            return false;
        }
        for (JsonElement element : releases) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject release = element.getAsJsonObject();
            String tag = getString(release, "tag_name");
            if (tag.isBlank()) {
                tag = getString(release, "name");
            }
            ParsedTag parsed = parseTag(tag);
            if (parsed == null) {
                continue;
            }
            if (compareState(parsed.oldBase, parsed.oldDlc, currentBase, currentDlc) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orders states by base version, then by dlc version, using DlcUpdateService.compareVersions
     * on values with defaults filled in.
     */
    private static int compareState(String baseA, String dlcA, String baseB, String dlcB) {
        int baseCmp = DlcUpdateService.compareVersions(safeVersion(baseA), safeVersion(baseB));
        if (baseCmp != 0) {
            return baseCmp;
        }
        return DlcUpdateService.compareVersions(safeVersion(dlcA), safeVersion(dlcB));
    }

    /**
     * Every endpoint URL already carries per_page, so this normally appends &page=N, e.g.
     * ...?per_page=100&page=2. Pages below 1 are raised to 1.
     */
    private static String appendPageParameter(String url, int page) {
        if (url == null || url.isBlank()) {
            return "";
        }
        String separator = url.contains("?") ? "&" : "?";
        return url + separator + "page=" + Math.max(page, 1);
    }

    /**
     * Parses leniently after stripping a prefix. A bare array is returned as is, an object is
     * searched for a wrapped array, and an empty or null payload gives an empty array, which ends
     * paging. Null means the JSON had another shape and makes the caller throw
     * invalid_release_response; a parse error becomes malformed_release_json.
     */
    private static JsonArray parseReleaseArray(String payload, String api) throws IOException {
        if (payload == null) {
            return new JsonArray();
        }
        String normalized = stripJsonPrefix(payload);
        if (normalized.isBlank()) {
            return new JsonArray();
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(normalized));
            reader.setLenient(true);
            JsonElement parsed = JsonParser.parseReader(reader);
            if (parsed == null || parsed.isJsonNull()) {
                return new JsonArray();
            }
            if (parsed.isJsonArray()) {
                return parsed.getAsJsonArray();
            }
            if (parsed.isJsonObject()) {
                JsonArray unwrapped = unwrapReleaseArray(parsed.getAsJsonObject());
                if (unwrapped != null) {
                    return unwrapped;
                }
                return null;
            }
            return null;
        } catch (Exception ex) {
            throw new IOException("malformed_release_json @ " + api, ex);
        }
    }

    /**
     * Removes a leading byte order mark and, when the text starts with )]}', drops everything up
     * to and including the first newline.
     */
    private static String stripJsonPrefix(String payload) {
        String out = payload;
        if (!out.isEmpty() && out.charAt(0) == '\uFEFF') {
            out = out.substring(1);
        }
        out = out.trim();
        if (out.startsWith(")]}'")) {
            int newline = out.indexOf('\n');
            if (newline >= 0 && newline + 1 < out.length()) {
                out = out.substring(newline + 1).trim();
            }
        }
        return out;
    }

    /**
     * Looks at data, list, items, releases and records in that order and follows nested objects,
     * so {"data":{"list":[...]}} yields the inner array. The first key holding an array wins.
     */
    private static JsonArray unwrapReleaseArray(JsonObject object) {
        if (object == null) {
            return null;
        }
        String[] keys = {"data", "list", "items", "releases", "records"};
        for (String key : keys) {
            if (!object.has(key) || object.get(key).isJsonNull()) {
                continue;
            }
            JsonElement candidate = object.get(key);
            if (candidate.isJsonArray()) {
                return candidate.getAsJsonArray();
            }
            if (candidate.isJsonObject()) {
                JsonArray nested = unwrapReleaseArray(candidate.getAsJsonObject());
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    private static RepoCoordinates parseRepoCoordinates(String rawRepoUrl) {
        if (rawRepoUrl == null || rawRepoUrl.isBlank()) {
            return null;
        }
        String normalized = rawRepoUrl.trim();
        Matcher sshMatcher = SSH_REPO_PATTERN.matcher(normalized);
        if (sshMatcher.matches()) {
            String host = normalizeHost(sshMatcher.group(1));
            Provider provider = detectProvider(host);
            RepoPath path = parseRepoPathSegments(sshMatcher.group(2), provider);
            if (host.isBlank() || path == null) {
                return null;
            }
            RepoCoordinates out = new RepoCoordinates();
            out.host = host;
            out.owner = path.owner;
            out.repo = path.repo;
            out.namespacePath = path.namespacePath;
            out.provider = provider;
            return out;
        }

        URI uri = parseRepoUri(normalized);
        // A URL with no host, such as one that failed to parse, makes the whole repo invalid.
        if (uri == null || uri.getHost() == null || uri.getHost().isBlank()) {
            return null;
        }
        String host = normalizeHost(uri.getHost());
        Provider provider = detectProvider(host);
        String rawPath = uri.getPath();
        if (rawPath == null || rawPath.isBlank()) {
            return null;
        }

        RepoPath path = parseRepoPathSegments(rawPath, provider);
        if (path == null) {
            return null;
        }
        RepoCoordinates out = new RepoCoordinates();
        out.host = host;
        out.owner = path.owner;
        out.repo = path.repo;
        out.namespacePath = path.namespacePath;
        out.provider = provider;
        return out;
    }

    private static URI parseRepoUri(String rawRepoUrl) {
        try {
            if (rawRepoUrl.startsWith("http://") || rawRepoUrl.startsWith("https://")) {
                return URI.create(rawRepoUrl);
            }
            return URI.create("https://" + rawRepoUrl);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String normalizeHost(String host) {
        if (host == null) {
            return "";
        }
        return host.trim().toLowerCase();
    }

    private static Provider detectProvider(String host) {
        if (host.endsWith("github.com")) {
            return Provider.GITHUB;
        }
        if (host.endsWith("gitcode.com")) {
            return Provider.GITCODE;
        }
        if (host.endsWith("gitee.com")) {
            return Provider.GITEE;
        }
        if (host.endsWith("gitlab.com") || host.contains("gitlab")) {
            return Provider.GITLAB;
        }
        return Provider.GENERIC;
    }

    /**
     * Builds the releases API URL for each provider. GitHub, GitCode and Gitee use owner/repo,
     * while GitLab uses the URL-encoded full namespace, so group/sub/proj becomes
     * group%2Fsub%2Fproj. Generic hosts get three URLs, tried in order by fetchReleases: a /api/v5
     * route on the host, an api. subdomain, then a GitLab-style /api/v4 route.
     */
    private static List<ApiEndpoint> buildReleaseApiEndpoints(RepoCoordinates coordinates) {
        if (coordinates == null || coordinates.owner == null || coordinates.repo == null) {
            return List.of();
        }

        String owner = coordinates.owner;
        String repo = coordinates.repo;
        String host = coordinates.host;
        // Falls back to owner/repo when no namespace path was parsed.
        String namespace = coordinates.namespacePath != null && !coordinates.namespacePath.isBlank()
                ? coordinates.namespacePath
                : owner + "/" + repo;
        String encodedNamespace = urlEncode(namespace);

        List<ApiEndpoint> endpoints = new ArrayList<>();
        switch (coordinates.provider) {
            case GITHUB:
                endpoints.add(new ApiEndpoint(
                        "https://api.github.com/repos/" + owner + "/" + repo + "/releases?per_page=" + RELEASES_PER_PAGE,
                        "application/vnd.github+json"
                ));
                break;
            case GITCODE:
                endpoints.add(new ApiEndpoint(
                        "https://api.gitcode.com/api/v5/repos/" + owner + "/" + repo + "/releases?per_page=" + RELEASES_PER_PAGE,
                        "application/json",
                        "PRIVATE-TOKEN",
                        getGitCodeAccessToken()
                ));
                break;
            case GITEE:
                endpoints.add(new ApiEndpoint(
                        "https://gitee.com/api/v5/repos/" + owner + "/" + repo + "/releases?per_page=" + RELEASES_PER_PAGE,
                        "application/json"
                ));
                break;
            case GITLAB:
                endpoints.add(new ApiEndpoint(
                        "https://" + host + "/api/v4/projects/" + encodedNamespace + "/releases?per_page=" + RELEASES_PER_PAGE,
                        "application/json"
                ));
                break;
            case GENERIC:
            default:
                endpoints.add(new ApiEndpoint(
                        "https://" + host + "/api/v5/repos/" + owner + "/" + repo + "/releases?per_page=" + RELEASES_PER_PAGE,
                        "application/json"
                ));
                endpoints.add(new ApiEndpoint(
                        "https://api." + host + "/repos/" + owner + "/" + repo + "/releases?per_page=" + RELEASES_PER_PAGE,
                        "application/json"
                ));
                endpoints.add(new ApiEndpoint(
                        "https://" + host + "/api/v4/projects/" + encodedNamespace + "/releases?per_page=" + RELEASES_PER_PAGE,
                        "application/json"
                ));
                break;
        }
        return endpoints;
    }

    /**
     * Drops empty segments and .git suffixes and needs at least two segments. GitHub, GitCode and
     * Gitee take the first two as owner and repo. GitLab and generic hosts allow nested groups:
     * the project is the path before a "-" segment, or else known trailing route words are trimmed
     * while more than two segments remain. Example: /group/sub/proj/-/releases gives owner group,
     * repo proj and namespace group/sub/proj.
     */
    private static RepoPath parseRepoPathSegments(String path, Provider provider) {
        if (path == null || path.isBlank()) {
            return null;
        }
        String[] rawSegments = path.split("/");
        List<String> segments = new ArrayList<>();
        for (String segment : rawSegments) {
            String normalized = normalizeRepoPart(segment);
            if (!normalized.isBlank()) {
                segments.add(normalized);
            }
        }
        if (segments.size() < 2) {
            return null;
        }

        List<String> namespaceSegments;
        if (provider == Provider.GITLAB || provider == Provider.GENERIC) {
            // GitLab-style routes separate the project path from sub-pages with a "-" segment
            int routeSeparatorIndex = segments.indexOf("-");
            // A "-" in the first two positions is ignored, since the project path must have at
            // least two segments.
            if (routeSeparatorIndex >= 2) {
                namespaceSegments = new ArrayList<>(segments.subList(0, routeSeparatorIndex));
            } else {
                namespaceSegments = new ArrayList<>(segments);
                // Example: /group/proj/releases loses "releases" and stops at two segments.
                while (namespaceSegments.size() > 2) {
                    String tail = namespaceSegments.get(namespaceSegments.size() - 1).toLowerCase();
                    if (!isKnownRepoRouteSegment(tail)) {
                        break;
                    }
                    namespaceSegments.remove(namespaceSegments.size() - 1);
                }
            }
        } else {
            namespaceSegments = new ArrayList<>(segments.subList(0, 2));
        }

        if (namespaceSegments.size() < 2) {
            return null;
        }
        RepoPath out = new RepoPath();
        out.owner = normalizeRepoPart(namespaceSegments.get(0));
        out.repo = normalizeRepoPart(namespaceSegments.get(namespaceSegments.size() - 1));
        out.namespacePath = String.join("/", namespaceSegments);
        if (out.owner.isBlank() || out.repo.isBlank() || out.namespacePath.isBlank()) {
            return null;
        }
        return out;
    }

    /**
     * Compared against a lowercased segment, so "Releases" also matches.
     */
    private static boolean isKnownRepoRouteSegment(String tail) {
        return "releases".equals(tail)
                || "tags".equals(tail)
                || "issues".equals(tail)
                || "merge_requests".equals(tail)
                || "wikis".equals(tail)
                || "blob".equals(tail)
                || "tree".equals(tail)
                || "raw".equals(tail)
                || "commit".equals(tail)
                || "commits".equals(tail)
                || "pipelines".equals(tail)
                || "activity".equals(tail);
    }

    /**
     * URLEncoder turns spaces into "+"; replacing them with %20 suits a URL path.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Trims the value and removes one trailing .git, so repo.git becomes repo.
     */
    private static String normalizeRepoPart(String value) {
        if (value == null) {
            return "";
        }
        String out = value.trim();
        if (out.endsWith(".git")) {
            out = out.substring(0, out.length() - 4);
        }
        return out;
    }

    /**
     * Null when there is no update, which makes skipping a no-op and isPromptSkippedForUpdate
     * return false.
     */
    private static PromptSpan resolvePromptSpan(CheckResult result, Side side) {
        if (result == null || !result.hasUpdate()) {
            return null;
        }
        PromptSpan span = new PromptSpan();
        span.sideKey = normalizeSideKey(side);
        span.repoUrl = normalizeString(result.repoUrl);
        span.fromBase = safeVersion(result.currentBase);
        span.fromDlc = safeVersion(result.currentDlc);
        span.toBase = safeVersion(result.targetBase);
        span.toDlc = safeVersion(result.targetDlc);
        return span;
    }

    private static String normalizeSideKey(Side side) {
        return side == Side.SERVER ? "server" : "client";
    }

    /**
     * Removes this side's marker and deletes the whole section once no side has a marker left.
     * Errors are swallowed, so a completed download still reports success.
     */
    private static void clearSkipPromptMarker(Side side) {
        try {
            JsonObject root = DlcUpdateSkipStore.readSection("pack_update");
            if (root == null) {
                return;
            }
            root.remove(normalizeSideKey(side));
            if (root.entrySet().isEmpty()) {
                DlcUpdateSkipStore.removeSection("pack_update");
            } else {
                DlcUpdateSkipStore.writeSection("pack_update", root);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps null or blank to DEFAULT_VERSION and trims the rest, so comparisons and map keys never
     * see null.
     */
    private static String safeVersion(String value) {
        if (value == null) {
            return DEFAULT_VERSION;
        }
        String normalized = value.trim();
        return normalized.isBlank() ? DEFAULT_VERSION : normalized;
    }

    /**
     * Examples: (1.0, 2 -> 1.1, 2) gives "1.0 -> 1.1"; (1.0, 2 -> 1.0, 3) gives "2 -> 3"; when
     * both parts change, or neither does, the full "1.0+2 -> 1.1+3" form is used.
     */
    private static String formatCompactTransition(String oldBase, String oldDlc, String newBase, String newDlc) {
        String fromBase = safeVersion(oldBase);
        String fromDlc = safeVersion(oldDlc);
        String toBase = safeVersion(newBase);
        String toDlc = safeVersion(newDlc);

        boolean baseChanged = !fromBase.equals(toBase);
        boolean dlcChanged = !fromDlc.equals(toDlc);
        if (baseChanged && dlcChanged) {
            return fromBase + "+" + fromDlc + " -> " + toBase + "+" + toDlc;
        }
        if (baseChanged) {
            return fromBase + " -> " + toBase;
        }
        if (dlcChanged) {
            return fromDlc + " -> " + toDlc;
        }
        return fromBase + "+" + fromDlc + " -> " + toBase + "+" + toDlc;
    }

    /**
     * Key for the transition maps; base 1.2 and dlc 3 give "1.2|3".
     */
    private static String stateKey(String base, String dlc) {
        return safeVersion(base) + "|" + safeVersion(dlc);
    }

    private static String normalizeString(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }

    /**
     * Lowercases the key and turns hyphens into underscores, so " pt-BR " becomes pt_br; blank or
     * null gives "".
     */
    private static String normalizeLangKey(String lang) {
        if (lang == null || lang.isBlank()) {
            return "";
        }
        return lang.trim().toLowerCase().replace('-', '_');
    }

    /**
     * Takes the first non-blank value of body, description, release_notes and notes, which covers
     * the field names used by different hosts.
     */
    private static String resolveReleaseChangelog(JsonObject release) {
        if (release == null) {
            return "";
        }
        String[] preferredFields = {"body", "description", "release_notes", "notes"};
        for (String key : preferredFields) {
            String value = getString(release, key);
            if (!value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Returns trimmed text, or "" when the key is missing, the value is JSON null, or the value
     * cannot be read as a string.
     */
    private static String getString(JsonObject object, String key) {
        if (object == null || key == null || key.isBlank() || !object.has(key) || object.get(key).isJsonNull()) {
            return "";
        }
        try {
            return object.get(key).getAsString().trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static final class ParsedTag {
        private String oldBase;
        private String oldDlc;
        private String newBase;
        private String newDlc;
    }

    private static final class VersionPair {
        private String base;
        private String dlc;
    }

    private static final class AssetChoice {
        private final String name;
        private final String url;

        private AssetChoice(String name, String url) {
            this.name = name == null ? "" : name;
            this.url = url == null ? "" : url;
        }
    }

    /**
     * The exact span written by skipPromptForUpdate and compared field by field by
     * isPromptSkippedForUpdate.
     */
    private static final class PromptSpan {
        private String sideKey;
        private String repoUrl;
        private String fromBase;
        private String fromDlc;
        private String toBase;
        private String toDlc;
    }

    /**
     * Parsed repository location; owner and repo feed most endpoint URLs, and namespacePath feeds
     * the GitLab-style ones.
     */
    private static final class RepoCoordinates {
        private String host;
        private String owner;
        private String repo;
        private String namespacePath;
        private Provider provider;
    }

    private enum Provider {
        GITHUB,
        GITCODE,
        GITEE,
        GITLAB,
        GENERIC
    }

    private static final class RepoPath {
        private String owner;
        private String repo;
        private String namespacePath;
    }

    /**
     * authHeaderName and authHeaderValue are null for every provider except GitCode.
     */
    private static final class ApiEndpoint {
        private final String url;
        private final String accept;
        private final String authHeaderName;
        private final String authHeaderValue;

        private ApiEndpoint(String url, String accept) {
            this(url, accept, null, null);
        }

        private ApiEndpoint(String url, String accept, String authHeaderName, String authHeaderValue) {
            this.url = url;
            this.accept = accept;
            this.authHeaderName = authHeaderName;
            this.authHeaderValue = authHeaderValue;
        }

    }

    // Reassembles the GitCode API token from its obfuscated parts and caches it
    private static String getGitCodeAccessToken() {
        if (GITCODE_TOKEN_CACHE != null) {
            return GITCODE_TOKEN_CACHE;
        }

        int length = GITCODE_TOKEN_PART1.length;
        byte[] shifted = new byte[length];
        byte[] decoded = new byte[length];
        byte[] part2 = generateGitCodeTokenPart2(length);

        // Each byte combines the stored part, the generated sequence, the mask and an index term
        // (i * 17 kept to one byte) by XOR.
        for (int i = 0; i < length; i++) {
            byte merged = (byte) (GITCODE_TOKEN_PART1[i] ^ part2[i]);
            decoded[i] = (byte) (merged ^ GITCODE_TOKEN_MASK ^ ((i * 17) & 0xFF));
        }

        // The combined bytes are then rotated: output position i takes input position (i +
        // GITCODE_TOKEN_SHIFT) modulo the length.
        for (int i = 0; i < length; i++) {
            shifted[i] = decoded[(i + GITCODE_TOKEN_SHIFT) % length];
        }

        GITCODE_TOKEN_CACHE = new String(shifted, StandardCharsets.UTF_8);
        return GITCODE_TOKEN_CACHE;
    }

    /**
     * Produces bytes by repeating seed = (seed * 73 + 41) mod 256 from GITCODE_TOKEN_PART2_SEED,
     * so the same length always gives the same sequence.
     */
    private static byte[] generateGitCodeTokenPart2(int length) {
        byte[] out = new byte[length];
        int seed = GITCODE_TOKEN_PART2_SEED;
        for (int i = 0; i < length; i++) {
            seed = ((seed * 73) + 41) & 0xFF;
            out[i] = (byte) seed;
        }
        return out;
    }
}
