/*
 * Finds, imports, applies and rolls back DLC update packages for the DLC root. checkForUpdates
 * follows packages from the installed version greedily, while resolveUpdateChainTo searches
 * breadth-first for the fewest steps; both build on listPackages and compare "base+dlc" labels.
 * applyUpdates checks that the chain is continuous and that its expected files exist before
 * touching anything. Then, for each package, it backs up every path it will overwrite or remove,
 * writes the files, and records created and replaced paths so rollbackTo can undo the steps newest
 * first. A skip record in DlcUpdateSkipStore silences an unrequested check for one exact from/to
 * span.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.client.helper.DlcFileOpsHelperClient;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.class_2561;

/**
 * DLC update packages: zips in {@code <dlcRoot>/update/}, each with a manifest.json (see
 * DlcUpdateManifest), the files it adds or replaces under "files/" (game-relative), and entries for
 * the root's "required/" and "remote/" folders. Applying moves the version file on and records the
 * step in its history with backups, so that it can be rolled back.
 */
public final class DlcUpdateService {
    /**
     * Looked up only at the root of the zip, under this exact name.
     */
    private static final String MANIFEST = "manifest.json";
    /**
     * Section key under which the skipped from/to span is written and read back.
     */
    private static final String SKIP_SECTION = "dlc_update";

    private DlcUpdateService() {
    }

    /** Progress of an apply: a status to show, and a fraction from 0 to 1 (negative: unknown). */
    @FunctionalInterface
    public interface ProgressListener {
        /**
         * applyUpdates reports i/n before step i+1 of n, and 1 after the last step succeeds.
         */
        void onProgress(String status, float progress);
    }

    public static Path getUpdateDir() {
        Path root = DlcPaths.dlcRoot();
        // Null when there is no DLC root, which listPackages and importUpdatePackage treat as
        // having no folder.
        return root == null ? null : root.resolve("update");
    }

    /** Orders dotted versions part by part, numbers numerically ("1.10" after "1.9"); a leading "v" is ignored. */
    public static int compareVersions(String a, String b) {
        // Splits on '.', '-', '+' and '_'. A part missing from the shorter version counts as "0",
        // so "1.0" equals "1".
        String[] left = strip(a).split("[.\\-+_]");
        String[] right = strip(b).split("[.\\-+_]");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            String x = i < left.length ? left[i] : "0";
            String y = i < right.length ? right[i] : "0";
            // Two digit-only parts compare as BigInteger, so long parts cannot overflow; otherwise
            // case-insensitive text order applies. Example: "1.0-beta" against "1.0" compares
            // "beta" with "0" as text, and 'b' sorts after '0', so the beta counts as newer.
            int result = x.matches("\\d+") && y.matches("\\d+")
                    ? new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y))
                    : x.compareToIgnoreCase(y);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static String strip(String version) {
        String value = version == null ? "" : version.trim();
        // Only one leading 'v' or 'V' is removed.
        return value.startsWith("v") || value.startsWith("V") ? value.substring(1) : value;
    }

    private static int compareLabels(String a, String b) {
        // The base part decides first and the DLC part breaks ties. Both labels need a '+', or
        // left[1] or right[1] is out of range.
        String[] left = a.split("\\+", 2);
        String[] right = b.split("\\+", 2);
        int base = compareVersions(left[0], right[0]);
        return base != 0 ? base : compareVersions(left[1], right[1]);
    }

    // ---- import

    public static ImportValidationResult validateImportPackage(Path zip) {
        if (zip == null || !Files.isRegularFile(zip)) {
            // Each reason is the suffix of a dlc_manager.update.invalid.* translation key used by
            // toImportValidationComponent.
            return new ImportValidationResult("not_found");
        }
        try {
            DlcUpdateManifest manifest = readManifest(zip);
            if (manifest == null) {
                return new ImportValidationResult("missing_manifest");
            }
            // A null reason is what isValid treats as valid.
            return new ImportValidationResult(manifest.getVersion() == null ? "missing_version" : null);
        } catch (IOException | RuntimeException ex) {
            // Any failure to open or parse, such as a bad zip or malformed JSON, is reported as
            // not_zip.
            return new ImportValidationResult("not_zip");
        }
    }

    public static class_2561 toImportValidationComponent(ImportValidationResult result) {
        // A null result, or a valid result with no reason, falls back to the not_found text.
        String reason = result == null || result.reason == null ? "not_found" : result.reason;
        return class_2561.method_43469("dlc_manager.update.import_invalid",
                class_2561.method_43471("dlc_manager.update.invalid." + reason));
    }

    /** Puts the package into the update folder; one already there stays as it is. False without a DLC root. */
    public static boolean importUpdatePackage(Path zip) {
        Path updateDir = getUpdateDir();
        if (updateDir == null || zip == null || !Files.isRegularFile(zip)) {
            return false;
        }
        try {
            Files.createDirectories(updateDir);
            Path target = updateDir.resolve(zip.getFileName().toString());
            // The copy is skipped when the picked file already is the one in the update folder; a
            // different file with the same name is overwritten.
            if (!Files.exists(target) || !Files.isSameFile(zip, target)) {
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    private static DlcUpdateManifest readManifest(Path zipPath) throws IOException {
        try (ZipFile zip = new ZipFile(zipPath.toFile())) {
            ZipEntry entry = zip.getEntry(MANIFEST);
            if (entry == null) {
                return null;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                // JSON that is not an object counts as no manifest; a syntax error propagates as a
                // runtime exception for the caller to catch.
                return json.isJsonObject() ? new DlcUpdateManifest(json.getAsJsonObject()) : null;
            }
        }
    }

    /** The valid packages of the update folder, by file name. */
    static List<DlcUpdatePackage> listPackages() {
        List<DlcUpdatePackage> packages = new ArrayList<>();
        Path updateDir = getUpdateDir();
        if (updateDir == null || !Files.isDirectory(updateDir)) {
            return packages;
        }
        try (Stream<Path> files = Files.list(updateDir)) {
            // Sorted by path, so packages are tried in the same order between runs; the .zip test
            // ignores case.
            for (Path file : files.filter(p -> p.toString().toLowerCase().endsWith(".zip")).sorted().toList()) {
                try {
                    DlcUpdateManifest manifest = readManifest(file);
                    // Packages without a version are dropped, so callers can read getVersion()
                    // without a null check.
                    if (manifest != null && manifest.getVersion() != null) {
                        packages.add(new DlcUpdatePackage(file, manifest));
                    }
                } catch (IOException | RuntimeException ignored) {
                    // A broken zip is not a package.
                }
            }
        } catch (IOException ignored) {
            // An unreadable folder holds no packages.
        }
        return packages;
    }

    // ---- check

    /**
     * The chain of packages from the current version, taking at each step the package that leads
     * highest. A check the player did not ask for (manual false) leaves out a span they skipped.
     */
    public static UpdateCheckResult checkForUpdates(boolean manual) {
        DlcUpdateVersion current = DlcUpdateVersion.load(DlcPaths.dlcRoot());
        if (current == null) {
            // When no version loads, the result has no updates and a null current.
            return new UpdateCheckResult(null, List.of());
        }
        List<DlcUpdatePackage> chain = new ArrayList<>();
        // Every label reached is remembered, so a package leading back to one is never taken; this
        // ends the loop even if packages form a cycle.
        Set<String> visited = new LinkedHashSet<>();
        String state = current.getLabel();
        visited.add(state);
        List<DlcUpdatePackage> packages = listPackages();
        while (true) {
            // Copied because the lambda below needs an effectively final variable.
            String from = state;
            // Example: from 1.0.0+1.0, packages to 1.0.0+1.1 and to 1.0.0+1.2 both match, and the
            // one to 1.0.0+1.2 wins. A package from 1.0.0+1.2 to 1.0.0+1.3 then extends the chain
            // to two steps.
            DlcUpdatePackage next = packages.stream()
                    .filter(p -> p.getManifest().getVersion().fromLabel().equals(from))
                    .filter(p -> !visited.contains(p.getManifest().getVersion().toLabel()))
                    .max(Comparator.comparing(p -> p.getManifest().getVersion().toLabel(), DlcUpdateService::compareLabels))
                    .orElse(null);
            if (next == null) {
                break;
            }
            chain.add(next);
            state = next.getManifest().getVersion().toLabel();
            visited.add(state);
        }
        UpdateCheckResult result = new UpdateCheckResult(current, chain);
        // The skip matches only the exact current label and chain end, so a new package that moves
        // the end brings the prompt back.
        if (!manual && result.hasUpdates() && isSkipped(result)) {
            return new UpdateCheckResult(current, List.of());
        }
        return result;
    }

    /**
     * The shortest chain of packages from one version to another; a blank old version is 1.0.0 and
     * a blank new one is unchanged. Without includeApplied, packages whose step the history holds as
     * applied are left out. Empty when there is no way.
     */
    public static List<DlcUpdatePackage> resolveUpdateChainTo(String baseOld, String dlcOld, String baseNew, String dlcNew,
                                                              boolean includeApplied) {
        String from = DlcUpdateVersion.label(baseOld, dlcOld);
        // Example: baseOld 1.0.0, dlcOld 1.2, a blank baseNew and dlcNew 1.4 give from
        // label(1.0.0, 1.2) and to label(1.0.0, 1.4).
        String to = DlcUpdateVersion.label(baseNew == null || baseNew.isBlank() ? baseOld : baseNew,
                dlcNew == null || dlcNew.isBlank() ? dlcOld : dlcNew);
        Set<String> applied = new LinkedHashSet<>();
        DlcUpdateVersion version = DlcUpdateVersion.load(DlcPaths.dlcRoot());
        if (!includeApplied && version != null) {
            for (DlcUpdateMeta meta : version.getHistory()) {
                if (!meta.isRolledBack()) {
                    applied.add(meta.fromLabel() + ">" + meta.toLabel());
                }
            }
        }
        // Breadth-first search over labels. cameBy holds, for each label, the package that first
        // reached it; seen.add fails for labels already reached, so the first and therefore
        // shortest route is kept.
        Map<String, DlcUpdatePackage> cameBy = new HashMap<>();
        ArrayDeque<String> queue = new ArrayDeque<>(List.of(from));
        Set<String> seen = new LinkedHashSet<>(List.of(from));
        List<DlcUpdatePackage> packages = listPackages();
        // Stops as soon as the target has been reached instead of exploring the whole graph.
        while (!queue.isEmpty() && !seen.contains(to)) {
            String state = queue.poll();
            for (DlcUpdatePackage pkg : packages) {
                DlcUpdateManifest.VersionInfo info = pkg.getManifest().getVersion();
                if (info.fromLabel().equals(state) && !applied.contains(state + ">" + info.toLabel()) && seen.add(info.toLabel())) {
                    cameBy.put(info.toLabel(), pkg);
                    queue.add(info.toLabel());
                }
            }
        }
        List<DlcUpdatePackage> chain = new ArrayList<>();
        // Walks back from the target to from. A target never reached is absent from cameBy, and a
        // from equal to the target stops at once; both give an empty chain.
        for (String state = to; cameBy.containsKey(state) && !state.equals(from); ) {
            DlcUpdatePackage pkg = cameBy.get(state);
            chain.add(pkg);
            state = pkg.getManifest().getVersion().fromLabel();
        }
        // Collected target-first, so it is reversed into apply order.
        Collections.reverse(chain);
        return chain;
    }

    /** The chain's changelogs in the language, each under a heading with its step. */
    public static String buildChangelogText(List<DlcUpdatePackage> chain, String lang) {
        List<String> parts = new ArrayList<>();
        for (DlcUpdatePackage pkg : chain == null ? List.<DlcUpdatePackage>of() : chain) {
            String text = pkg == null || pkg.getManifest() == null ? "" : pkg.getManifest().resolveChangelog(lang);
            if (!text.isBlank()) {
                DlcUpdateManifest.VersionInfo info = pkg.getManifest().getVersion();
                // Example: a step from 1.0.0+1.0 to 1.0.0+1.1 with text " Fixes " becomes a "###
                // 1.0.0+1.0 -> 1.0.0+1.1" heading, a blank line, then "Fixes". Steps are joined by
                // a blank line, and blank changelogs add nothing.
                String step = info == null ? "" : "### " + info.fromLabel() + " -> " + info.toLabel() + "\n\n";
                parts.add(step + text.trim());
            }
        }
        return String.join("\n\n", parts);
    }

    // ---- skip

    public static void skipPromptForUpdate(UpdateCheckResult result) {
        if (result == null || !result.hasUpdates()) {
            return;
        }
        JsonObject section = new JsonObject();
        section.addProperty("from", result.getCurrent().getLabel());
        section.addProperty("to", result.getTargetLabel());
        // skippedAt is stored, but isSkipped compares only from and to.
        section.addProperty("skippedAt", Instant.now().toString());
        try {
            DlcUpdateSkipStore.writeSection(SKIP_SECTION, section);
        } catch (IOException ignored) {
            // The prompt shows again next time.
        }
    }

    private static boolean isSkipped(UpdateCheckResult result) {
        JsonObject section = DlcUpdateSkipStore.readSection(SKIP_SECTION);
        return section != null
                && result.getCurrent().getLabel().equals(JsonCaseUtil.getStringIgnoreCase(section, "from", ""))
                && result.getTargetLabel().equals(JsonCaseUtil.getStringIgnoreCase(section, "to", ""));
    }

    // ---- apply

    public static UpdateApplyResult applyUpdates(List<DlcUpdatePackage> updates, boolean forceMissing) {
        return applyUpdates(updates, forceMissing, null);
    }

    /**
     * Applies the chain in order from the current version. Unless forced, files the chain expects
     * and does not bring itself must exist, else nothing is done and they are reported.
     */
    public static UpdateApplyResult applyUpdates(List<DlcUpdatePackage> updates, boolean forceMissing, ProgressListener progress) {
        Path root = DlcPaths.dlcRoot();
        if (root == null) {
            return UpdateApplyResult.failed("missing_dlc_root", null);
        }
        if (updates == null || updates.isEmpty()) {
            return UpdateApplyResult.failed("no_updates", null);
        }
        DlcUpdateVersion version = DlcUpdateVersion.load(root);
        // The chain is checked to be continuous before any file is touched. Example: with current
        // 1.0.0+1.0, a package from 1.0.0+1.0 to 1.0.0+1.1 followed by one from 1.0.0+1.2 fails as
        // version_mismatch at the second.
        String state = version.getLabel();
        for (DlcUpdatePackage pkg : updates) {
            if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null) {
                return UpdateApplyResult.failed("invalid_package", null);
            }
            if (!pkg.getManifest().getVersion().fromLabel().equals(state)) {
                return UpdateApplyResult.failed("version_mismatch", null);
            }
            state = pkg.getManifest().getVersion().toLabel();
        }
        Path gameDir = DlcPaths.gameDir().toAbsolutePath().normalize();
        UpdateApplyResult result = new UpdateApplyResult();
        try {
            if (!forceMissing) {
                // Holds paths under files/ from earlier packages in the chain; a package's own
                // files are added only after its expected list has been checked.
                Set<String> brought = new LinkedHashSet<>();
                for (DlcUpdatePackage pkg : updates) {
                    for (String expected : pkg.getManifest().getExpected()) {
                        // Backslashes become '/' so the path matches zip entry names.
                        String relative = expected.replace('\\', '/');
                        if (!brought.contains(relative) && !Files.exists(gameDir.resolve(relative))) {
                            result.missingPaths.add(relative);
                        }
                    }
                    try (ZipFile zip = new ZipFile(pkg.getPath().toFile())) {
                        // substring(6) drops the "files/" prefix, leaving the game-relative path.
                        zip.stream().filter(e -> e.getName().startsWith("files/")).forEach(e -> brought.add(e.getName().substring(6)));
                    }
                }
                if (!result.missingPaths.isEmpty()) {
                    // Returns before any write, with success still false; the caller can call
                    // again with forceMissing.
                    result.missing = true;
                    return result;
                }
            }
            // The version is saved after each package, so if a later one fails, the earlier steps
            // stay applied and recorded.
            for (int i = 0; i < updates.size(); i++) {
                if (progress != null) {
                    // Example: with three packages the fractions are 0, 1/3 and 2/3, then 1 after
                    // success.
                    progress.onProgress(class_2561.method_43469("dlc_manager.update.applying_step", i + 1, updates.size()).getString(),
                            (float) i / updates.size());
                }
                applyPackage(updates.get(i), version, root, gameDir, result);
                version.save();
            }
        } catch (IOException | RuntimeException ex) {
            // Any I/O or runtime error stops the chain and reports io with the exception message;
            // files the failing package already wrote stay in place.
            return UpdateApplyResult.failed("io", ex.getMessage());
        }
        if (progress != null) {
            progress.onProgress(class_2561.method_43471("dlc_manager.update.success").getString(), 1f);
        }
        result.success = true;
        return result;
    }

    private static void applyPackage(DlcUpdatePackage pkg, DlcUpdateVersion version, Path root, Path gameDir,
                                     UpdateApplyResult result) throws IOException {
        DlcUpdateManifest manifest = pkg.getManifest();
        // The time plus the history size names this step's backup folder; the meta stores it so
        // rollbackTo can find the files again.
        String id = System.currentTimeMillis() + "-" + version.getHistory().size();
        Path backupDir = root.resolve("update/backup").resolve(id);
        Files.createDirectories(backupDir);
        List<String> created = new ArrayList<>();
        List<String> replaced = new ArrayList<>();
        int staging = 0;
        try (ZipFile zip = new ZipFile(pkg.getPath().toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                Path target = null;
                // files/ entries go into the game folder without the prefix, and required/ and
                // remote/ entries go into the DLC root with it; other entries, such as
                // manifest.json, are not copied.
                if (name.startsWith("files/")) {
                    target = inside(gameDir, name.substring(6));
                } else if (name.startsWith("required/") || name.startsWith("remote/")) {
                    target = inside(root, name);
                    result.requiredAdd |= name.startsWith("required/");
                    result.remoteAdd |= name.startsWith("remote/");
                }
                // inside gives null for a path that leaves its base or is the base itself; such
                // entries are skipped like directories.
                if (target == null || entry.isDirectory()) {
                    continue;
                }
                // Backup comes first, so the copy holds the content from before this package wrote
                // anything.
                keepOriginal(target, gameDir, backupDir, created, replaced);
                // Written first to a staging file inside the fresh backup folder, so the target is
                // replaced only by a finished file; the counter keeps names unique within this
                // package.
                Path staged = backupDir.resolve("staged-" + staging++);
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, staged);
                }
                try {
                    Files.createDirectories(target.getParent());
                    Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException inUse) {
                    // When the move into place throws, it is handed to the helper; a refusal from
                    // the helper becomes an IOException that stops the apply.
                    handOver(DlcFileOpsHelperClient.scheduleMove(staged, target, true), result);
                }
            }
        }
        // Removals run after all files are written and are backed up the same way; a path that
        // does not exist is skipped.
        for (String relative : manifest.getRemove()) {
            Path target = inside(gameDir, relative);
            if (target != null && Files.exists(target)) {
                keepOriginal(target, gameDir, backupDir, created, replaced);
                try {
                    DlcFileOpsHelperClient.deleteRecursive(target);
                } catch (IOException inUse) {
                    handOver(DlcFileOpsHelperClient.scheduleDelete(target), result);
                }
            }
        }
        DlcUpdateManifest.VersionInfo info = manifest.getVersion();
        String[] to = info.toLabel().split("\\+", 2);
        // An earlier rolled-back record of this same step is dropped, so reapplying leaves one
        // record per step.
        version.getHistory().removeIf(meta -> meta.isRolledBack()
                && meta.fromLabel().equals(info.fromLabel()) && meta.toLabel().equals(info.toLabel()));
        String[] from = info.fromLabel().split("\\+", 2);
        version.getHistory().add(new DlcUpdateMeta(from[0], from[1], to[0], to[1], manifest.getChangelog(), id, created, replaced));
        version.setVersion(to[0], to[1]);
        // rollbackFrom is cleared only once no rolled-back step remains in the history.
        if (version.getHistory().stream().noneMatch(DlcUpdateMeta::isRolledBack)) {
            version.setRollbackFrom("");
        }
    }

    /** Records the target as created, or copies what is there to the next backup slot. */
    private static void keepOriginal(Path target, Path gameDir, Path backupDir, List<String> created, List<String> replaced)
            throws IOException {
        // A relative key with '/' separators, the same form kept in created and replaced; a path
        // met twice in one package is backed up only on its first visit.
        String relative = gameDir.relativize(target).toString().replace('\\', '/');
        if (created.contains(relative) || replaced.contains(relative)) {
            return;
        }
        if (Files.exists(target)) {
            // Example: with two paths already replaced, this one is copied to slot "2" and becomes
            // index 2, the index rollbackTo restores it from.
            copyRecursive(target, backupDir.resolve(String.valueOf(replaced.size())));
            replaced.add(relative);
        } else {
            created.add(relative);
        }
    }

    private static void handOver(DlcFileOpsHelperClient.FileOpResult scheduled, UpdateApplyResult result) throws IOException {
        if (!scheduled.ok()) {
            // A helper refusal becomes an IOException, which applyUpdates reports as io.
            throw new IOException(scheduled.message());
        }
        result.helperScheduled = true;
    }

    private static Path inside(Path base, String relative) {
        Path resolved = base.resolve(relative.replace('\\', '/')).normalize();
        // Example: "../../x" normalizes to a path outside the game folder, so the result is null.
        return resolved.startsWith(base.normalize()) && !resolved.equals(base.normalize()) ? resolved : null;
    }

    public static class_2561 toFailureComponent(UpdateApplyResult result) {
        String reason = result == null || result.failure == null ? "io" : result.failure;
        String detail = result == null || result.detail == null ? "" : result.detail;
        // The reason picks the dlc_manager.update.error.* key and the detail is passed as its
        // argument; a missing reason shows as io.
        return class_2561.method_43469("dlc_manager.update.error." + reason, detail);
    }

    // ---- rollback

    /**
     * Undoes the applied updates, newest first, back to the version target ("base+dlc"): files they
     * created are removed and those they replaced or removed are put back. The version moves to the
     * target and remembers, as rollback_from, the version rolled back from.
     */
    public static UpdateRollbackResult rollbackTo(String target) {
        Path root = DlcPaths.dlcRoot();
        DlcUpdateVersion version = DlcUpdateVersion.load(root);
        if (version == null || target == null || target.isBlank()) {
            return new UpdateRollbackResult(false);
        }
        // Only steps not yet rolled back take part.
        List<DlcUpdateMeta> active = version.getHistory().stream().filter(meta -> !meta.isRolledBack()).toList();
        int stop = -1;
        // Finds the newest active step that starts at the target. Example: with active DLC steps
        // 1.0 to 1.1, 1.1 to 1.2 and 1.2 to 1.3 and a target ending in +1.1, stop is 1, so the
        // last two steps are undone.
        for (int i = active.size() - 1; i >= 0 && stop < 0; i--) {
            if (active.get(i).fromLabel().equals(target.trim())) {
                stop = i;
            }
        }
        if (stop < 0) {
            return new UpdateRollbackResult(false);
        }
        Path gameDir = DlcPaths.gameDir().toAbsolutePath().normalize();
        try {
            // Newest first, so each step restores the files as they were just before it ran.
            for (int i = active.size() - 1; i >= stop; i--) {
                DlcUpdateMeta meta = active.get(i);
                Path backupDir = root.resolve("update/backup").resolve(meta.getBackup());
                for (String relative : meta.getCreated()) {
                    DlcFileOpsHelperClient.deleteRecursive(gameDir.resolve(relative).normalize());
                }
                for (int k = 0; k < meta.getReplaced().size(); k++) {
                    Path original = gameDir.resolve(meta.getReplaced().get(k)).normalize();
                    // Deleted before copying back, so a restored folder holds no files the update
                    // added inside it.
                    DlcFileOpsHelperClient.deleteRecursive(original);
                    copyRecursive(backupDir.resolve(String.valueOf(k)), original);
                }
                // The marks live in memory until the save below; an IOException skips the save,
                // though files already restored stay restored.
                meta.setRolledBack(true);
            }
            // Kept from the first rollback, so rolling back twice still remembers the newest
            // version rolled back from.
            if (version.getRollbackFrom().isBlank()) {
                version.setRollbackFrom(version.getLabel());
            }
            String[] parts = target.trim().split("\\+", 2);
            // A target without '+' sets an empty DLC version.
            version.setVersion(parts[0], parts.length > 1 ? parts[1] : "");
            version.save();
            return new UpdateRollbackResult(true);
        } catch (IOException ex) {
            return new UpdateRollbackResult(false);
        }
    }

    private static void copyRecursive(Path source, Path target) throws IOException {
        // The walk includes the source itself: a file source gives an empty relative path, so it
        // is copied directly onto the target.
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path each : walk.toList()) {
                Path to = target.resolve(source.relativize(each).toString());
                if (Files.isDirectory(each)) {
                    Files.createDirectories(to);
                } else {
                    Files.createDirectories(to.getParent());
                    Files.copy(each, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // ---- results

    public static class UpdateCheckResult {
        /**
         * Null only when no version could be loaded.
         */
        private final DlcUpdateVersion current;
        private final List<DlcUpdatePackage> updates;

        public UpdateCheckResult(DlcUpdateVersion current, List<DlcUpdatePackage> updates) {
            this.current = current;
            this.updates = updates;
        }

        public boolean hasUpdates() {
            return !updates.isEmpty();
        }

        public List<DlcUpdatePackage> getUpdates() {
            return updates;
        }

        public DlcUpdateVersion getCurrent() {
            return current;
        }

        /** The version the chain ends at, "base+dlc". */
        public String getTargetLabel() {
            return updates.isEmpty() ? current.getLabel() : updates.get(updates.size() - 1).getManifest().getVersion().toLabel();
        }
    }

    public static class UpdateApplyResult {
        private boolean success;
        private boolean missing;
        /**
         * Expected paths that are absent, filled only when the apply stops because of them.
         */
        private final List<String> missingPaths = new ArrayList<>();
        /**
         * True when at least one move or delete was handed to the helper instead of being done at
         * once.
         */
        private boolean helperScheduled;
        /**
         * Set, like remoteAdd, when a package held entries under required/ or remote/
         * respectively.
         */
        private boolean requiredAdd;
        private boolean remoteAdd;
        /**
         * Suffix of a dlc_manager.update.error.* key; null unless failed() built the result.
         */
        private String failure;
        private String detail;

        static UpdateApplyResult failed(String failure, String detail) {
            UpdateApplyResult result = new UpdateApplyResult();
            result.failure = failure;
            result.detail = detail;
            return result;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isMissing() {
            return missing;
        }

        public List<String> getMissingPaths() {
            return missingPaths;
        }

        public boolean isHelperScheduled() {
            return helperScheduled;
        }

        public boolean hasRequiredAdd() {
            return requiredAdd;
        }

        public boolean hasRemoteAdd() {
            return remoteAdd;
        }
    }

    public static class ImportValidationResult {
        /**
         * Null for a valid package, else the suffix of a dlc_manager.update.invalid.* key.
         */
        private final String reason;

        ImportValidationResult(String reason) {
            this.reason = reason;
        }

        public boolean isValid() {
            return reason == null;
        }
    }

    public static class UpdateRollbackResult {
        private final boolean success;

        UpdateRollbackResult(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
