/*
 * Copies DLC item sources into game folders, backs up what they would overwrite, and undoes this
 * when an item is turned off. It also moves preset conflict paths between the game directory and a
 * "disabled" folder so that they match a desired set. apply walks the items, compares each with
 * its stored DlcConfig state, and calls applyItem or removeItem. It then reconciles the preset
 * paths and saves the config. Every file operation first tries java.nio and on IOException hands
 * the work to DlcFileOpsHelperClient. A thread-local ApplyContext, set only while apply runs,
 * collects failure messages and records whether the helper was given work, which means a restart
 * is needed.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.client.helper.DlcFileOpsHelperClient;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.preset.DlcPresetStateStore;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class DlcApplier {
    /**
     * Text written into a missing-marker file; isMissingMarker compares a file's trimmed content
     * against it.
     */
    private static final String CONFIG_MISSING_MARKER = "__dlc_config_missing__";
    /**
     * requiresRestart is set when a MOD, TACZ_PACK or config-type item was toggled, a preset path
     * was moved, or the helper was given work; helperScheduled reports that last case on its own.
     */
    public record ApplyResult(List<String> messages, boolean requiresRestart, boolean hotReloaded, boolean helperScheduled) {}
    /**
     * Lets deeply nested file helpers add messages and flag helper work without passing the list
     * around; it is only set inside apply, so calls made elsewhere record nothing.
     */
    private static final ThreadLocal<ApplyContext> CURRENT_APPLY_CONTEXT = new ThreadLocal<>();

    /**
     * Items are handled in list order. DlcConfig.save runs after the finally block, so a runtime
     * exception from the loop skips saving and propagates to the caller.
     */
    public static ApplyResult apply(List<DlcItem> items, ApplyMode mode) {
        List<String> messages = new ArrayList<>();
        boolean changed = false;
        boolean hotReloaded = false;
        ApplyContext context = new ApplyContext(messages);
        // Set before any file work, so that recordApplyFailure and markHelperScheduled calls made
        // during this apply reach this context.
        CURRENT_APPLY_CONTEXT.set(context);

        try {
            for (DlcItem item : items) {
                // A null state, meaning the item was never recorded, counts as previously
                // disabled.
                DlcConfig.DlcState previous = DlcConfig.getState(item.getId());
                boolean wasEnabled = previous != null && previous.enabled;
                // Only a real toggle counts toward a restart; reapplying an already enabled MOD
                // does not. A RESOURCE_PACK that is turned on needs no restart unless it is a
                // config type.
                if (item.isEnabled() != wasEnabled) {
                    if (requiresRestartOnToggle(item)) {
                        changed = true;
                    }
                }
                if (item.isEnabled()) {
                    if (!wasEnabled) {
                        messages.add("Enabled " + item.getName());
                    }
                    // Items that stay enabled are copied again on every call. Passing wasEnabled
                    // suppresses new backups, so the first backup is not replaced by a copy of the
                    // DLC's own files.
                    List<Path> applied = applyItem(item, wasEnabled);
                    // When nothing was written, for example because the target could not be
                    // resolved or the first copy failed, the previous state is kept as it was. A
                    // newly enabled item then still reads as disabled and is retried next time.
                    if (!applied.isEmpty()) {
                        DlcConfig.DlcState state = new DlcConfig.DlcState();
                        state.enabled = true;
                        // Stored as game-relative strings where possible; resolveStoredPath turns
                        // them back into paths against the game directory.
                        state.appliedTargets = applied.stream()
                                .map(DlcApplier::toGameRelativePath)
                                .toList();
                        DlcConfig.setState(item.getId(), state);
                    }
                } else {
                    if (wasEnabled) {
                        messages.add("Disabled " + item.getName());
                        // Removal works from the targets recorded in the previous state, not from
                        // the item's current settings.
                        RemovalResult removal = removeItem(item, previous);
                        messages.addAll(removal.messages());
                    }
                    // The item is recorded as disabled even when removal reported failures, so a
                    // later apply does not try the removal again.
                    DlcConfig.DlcState state = new DlcConfig.DlcState();
                    state.enabled = false;
                    state.appliedTargets = List.of();
                    DlcConfig.setState(item.getId(), state);
                }
            }
            // Runs inside the try block so that failures and helper work during reconciliation
            // reach the same context.
            PresetConflictPathResult presetPathResult = applyPresetConflictPaths();
            if (!presetPathResult.messages().isEmpty()) {
                messages.addAll(presetPathResult.messages());
            }
            if (presetPathResult.changed()) {
                changed = true;
            }
        } finally {
            // Cleared in finally so that a reused thread never sees a stale context from an
            // earlier call.
            CURRENT_APPLY_CONTEXT.remove();
        }

        // Operations deferred to the helper only take effect after a restart
        changed = changed || context.helperScheduled;
        DlcConfig.save();
        return new ApplyResult(messages, changed, hotReloaded, context.helperScheduled);
    }

    /**
     * When the preset function is off, desired is empty, so every currently disabled path is
     * restored. Example: current {a,b} and desired {b,c} restores a and disables c, and saves
     * {b,c} if both succeed. If restoring a fails, a stays in the saved set and is tried again on
     * the next call.
     */
    private static PresetConflictPathResult applyPresetConflictPaths() {
        Set<String> desired = DlcPathConfig.isPresetFuncOn()
                ? new LinkedHashSet<>(DlcPresetRuntimeState.getDesiredDisabledRelativePaths())
                : new LinkedHashSet<>();
        Set<String> current = new LinkedHashSet<>(DlcPresetStateStore.loadDisabledConflictPaths());
        if (desired.equals(current)) {
            return new PresetConflictPathResult(List.of(), false);
        }

        List<String> messages = new ArrayList<>();
        boolean changed = false;

        Set<String> toRestore = new LinkedHashSet<>(current);
        toRestore.removeAll(desired);
        // Starts as the current set and changes only on success, so the saved set keeps matching
        // what is on disk.
        Set<String> applied = new LinkedHashSet<>(current);
        for (String relative : toRestore) {
            if (restorePresetConflictPath(relative, messages)) {
                applied.remove(relative);
                changed = true;
            }
        }

        Set<String> toDisable = new LinkedHashSet<>(desired);
        toDisable.removeAll(current);
        for (String relative : toDisable) {
            if (disablePresetConflictPath(relative, messages)) {
                applied.add(relative);
                changed = true;
            }
        }

        // Saved even when every move failed; in that case applied still equals current.
        DlcPresetStateStore.saveDisabledConflictPaths(applied);
        return new PresetConflictPathResult(messages, changed);
    }

    /**
     * Returns false with no message when the target is unresolved, outside the game directory or
     * absent. The path is then not saved, so it is tried again while it remains desired.
     */
    private static boolean disablePresetConflictPath(String relative, List<String> messages) {
        Path target = resolvePresetConflictTarget(relative);
        Path backup = resolvePresetConflictBackup(relative);
        if (target == null || backup == null) {
            return false;
        }
        if (!Files.exists(target)) {
            return false;
        }
        try {
            // Any stale backup is removed first, so the move lands on a free spot instead of
            // clashing with an older copy.
            deleteRecursiveIfExists(backup);
            if (backup.getParent() != null) {
                Files.createDirectories(backup.getParent());
            }
            // When the move is handed to the helper, it happens later, but the path is still
            // reported as disabled.
            moveWithHelperFallback(target, backup, true);
            // Removes parent folders left empty in the game directory by the move, stopping at the
            // game directory itself.
            cleanupEmptyParents(target.getParent(), DlcPaths.gameDir());
            cleanupEmptyParents(backup.getParent(), DlcTmpPaths.resolve(DlcPaths.dlcRoot(), "disabled"));
            return true;
        } catch (IOException exception) {
            // Helper failures carry the helper's own message, which is shown as it stands.
            String message = exception.getMessage();
            if (message != null && !message.isBlank()) {
                messages.add(message);
            } else {
                messages.add("Failed to disable preset conflict path: " + relative);
            }
            recordApplyFailure(exception);
            return false;
        }
    }

    /**
     * Clears whatever now sits at the target so the backup can be moved back. Parent folders of
     * the target are created but never cleaned up.
     */
    private static boolean restorePresetConflictPath(String relative, List<String> messages) {
        Path target = resolvePresetConflictTarget(relative);
        Path backup = resolvePresetConflictBackup(relative);
        if (target == null || backup == null) {
            return false;
        }
        if (!Files.exists(backup)) {
            return false;
        }
        try {
            deleteRecursiveIfExists(target);
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            moveWithHelperFallback(backup, target, true);
            cleanupEmptyParents(backup.getParent(), DlcTmpPaths.resolve(DlcPaths.dlcRoot(), "disabled"));
            return true;
        } catch (IOException exception) {
            String message = exception.getMessage();
            if (message != null && !message.isBlank()) {
                messages.add(message);
            } else {
                messages.add("Failed to restore preset conflict path: " + relative);
            }
            recordApplyFailure(exception);
            return false;
        }
    }

    /**
     * Returns null for blank input, an unknown game directory, or a path that resolves outside it.
     * For example, "config/foo.toml" maps to that file under the game directory and is accepted.
     */
    private static Path resolvePresetConflictTarget(String relative) {
        if (relative == null || relative.isBlank()) {
            return null;
        }
        Path gameDir = DlcPaths.gameDir();
        if (gameDir == null) {
            return null;
        }
        Path target = DlcPaths.resolveAgainstGameDir(relative);
        if (target == null) {
            return null;
        }
        // Only paths inside the game directory may be moved away
        Path normalizedGameDir = gameDir.toAbsolutePath().normalize();
        if (!target.startsWith(normalizedGameDir)) {
            return null;
        }
        return target;
    }

    /**
     * The backup mirrors the relative layout under the disabled folder of the DLC root, so
     * "config/foo.toml" maps to config/foo.toml inside that folder.
     */
    private static Path resolvePresetConflictBackup(String relative) {
        if (relative == null || relative.isBlank()) {
            return null;
        }
        Path dlcRoot = DlcPaths.dlcRoot();
        if (dlcRoot == null) {
            return null;
        }
        Path disabledRoot = DlcTmpPaths.resolve(dlcRoot, "disabled");
        if (disabledRoot == null) {
            return null;
        }
        return disabledRoot.resolve(relative).normalize();
    }

    /**
     * Walks upward from start and deletes each empty directory. It stops at the first
     * non-directory or non-empty directory, at any IO error, at the filesystem root, or on
     * reaching stop, which is never deleted. Example: if game/config/a/b is empty, b and a are
     * removed, then config if it is now empty.
     */
    private static void cleanupEmptyParents(Path start, Path stopExclusive) {
        if (start == null) {
            return;
        }
        Path stop = stopExclusive == null ? null : stopExclusive.toAbsolutePath().normalize();
        Path current = start.toAbsolutePath().normalize();
        while (current != null && !current.equals(stop)) {
            try {
                if (!Files.isDirectory(current) || !isDirectoryEmpty(current)) {
                    return;
                }
                Files.deleteIfExists(current);
            } catch (IOException ignored) {
                return;
            }
            current = current.getParent();
        }
    }

    /**
     * findAny stops at the first entry instead of listing the whole folder; the stream is closed
     * by the try block.
     */
    private static boolean isDirectoryEmpty(Path path) throws IOException {
        try (Stream<Path> stream = Files.list(path)) {
            return stream.findAny().isEmpty();
        }
    }

    private static boolean requiresRestartOnToggle(DlcItem item) {
        return item.getType() == DlcType.MOD
                || item.getType() == DlcType.TACZ_PACK
                || DlcConfigDlcSupport.isConfigType(item);
    }

    /**
     * Returns the paths actually written. On IOException it records the message and returns
     * whatever was added before the failure. UNKNOWN items use their raw applied target; other
     * types copy their single source into fixed roots.
     */
    private static List<Path> applyItem(DlcItem item, boolean wasEnabled) {
        List<Path> applied = new ArrayList<>();
        try {
            if (item.getType() == DlcType.UNKNOWN) {
                Path target = DlcPaths.resolveAppliedTarget(item.getAppliedTargetRaw());
                if (target == null) {
                    return applied;
                }
                List<Path> sources = item.getSourcePaths();
                if (sources.isEmpty()) {
                    return applied;
                }
                // Decides whether each source goes inside the target under its own file name, or
                // whether the single source replaces the target itself.
                boolean dirTarget = DlcPaths.isAppliedTargetDirectory(item.getAppliedTargetRaw(), target, sources.get(0));
                // Example: two sources with a file target gives an empty list; nothing is copied
                // and no message is added.
                if (!dirTarget && sources.size() > 1) {
                    return applied;
                }
                if (DlcConfigDlcSupport.isConfigType(item)) {
                    // Config items return backup or marker paths instead of target paths. Disable
                    // relies on these to restore the original files, so they go into applied as
                    // they are made and are kept when a later copy fails.
                    return applyConfigItem(item, sources, target, dirTarget, wasEnabled, applied);
                }
                if (dirTarget) {
                    Files.createDirectories(target);
                    for (Path source : sources) {
                        if (source == null) continue;
                        Path targetChild = target.resolve(source.getFileName().toString());
                        // A backup is taken only on the first enable and only when something
                        // already occupies the spot.
                        if (!wasEnabled && Files.exists(targetChild)) {
                            backupExisting(targetChild);
                        }
                        copyRecursive(source, targetChild);
                        applied.add(targetChild);
                    }
                } else {
                    Path parent = target.getParent();
                    if (parent != null) {
                        Files.createDirectories(parent);
                    }
                    Path source = sources.get(0);
                    if (!wasEnabled && Files.exists(target)) {
                        backupExisting(target);
                    }
                    copyRecursive(source, target);
                    applied.add(target);
                }
                return applied;
            }

            // Resource and data packs may have several configured roots, and the pack is copied
            // into each of them.
            List<Path> targetDirs;
            switch (item.getType()) {
                case MOD -> targetDirs = List.of(DlcPaths.modsDir());
                case RESOURCE_PACK -> targetDirs = DlcPathConfig.getResourcepackRoots();
                case DATA_PACK -> targetDirs = DlcPathConfig.getDatapackRoots();
                case TACZ_PACK -> targetDirs = List.of(DlcPaths.taczDir());
                // Types with no branch get no roots, so the list stays empty and the stored state
                // is left unchanged.
                default -> targetDirs = List.of();
            }

            for (Path targetDir : targetDirs) {
                Files.createDirectories(targetDir);
                Path targetFile = targetDir.resolve(item.getSourcePath().getFileName().toString());
                if (!wasEnabled && Files.exists(targetFile)) {
                    backupExisting(targetFile);
                }
                copyRecursive(item.getSourcePath(), targetFile);
                applied.add(targetFile);
            }
        } catch (IOException exception) {
            recordApplyFailure(exception);
        }
        return applied;
    }

    /**
     * statePaths is the caller's applied list. Each backup or marker path is added before its
     * copy, so a failed copy still leaves the entry for its target. Null sources are skipped here
     * and in resolveConfigTargets alike, which keeps index i in the same order on both sides, as
     * restoreConfigItem requires.
     */
    private static List<Path> applyConfigItem(DlcItem item, List<Path> sources, Path targetRoot, boolean dirTarget, boolean wasEnabled, List<Path> statePaths) throws IOException {
        if (dirTarget) {
            Files.createDirectories(targetRoot);
            for (Path source : sources) {
                if (source == null) continue;
                Path targetChild = targetRoot.resolve(source.getFileName().toString());
                // A fresh backup is taken only on the first enable; on a reapply the existing
                // backup or marker path is looked up instead.
                Path statePath = backupConfigTarget(targetChild, !wasEnabled);
                statePaths.add(statePath);
                copyRecursive(source, targetChild);
            }
        } else {
            Path parent = targetRoot.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Path source = sources.get(0);
            Path statePath = backupConfigTarget(targetRoot, !wasEnabled);
            statePaths.add(statePath);
            copyRecursive(source, targetRoot);
        }
        return statePaths;
    }

    // Returns the backup copy, or a marker file when the target did not exist before
    private static Path backupConfigTarget(Path target, boolean shouldCreate) throws IOException {
        Path backupPath = DlcConfigDlcSupport.backupPathForTarget(target);
        Path missingMarker = DlcConfigDlcSupport.missingMarkerPath(backupPath);
        if (shouldCreate) {
            // Both are cleared, so exactly one of backup or marker exists after this call.
            deleteRecursiveIfExists(backupPath);
            deleteRecursiveIfExists(missingMarker);
            Files.createDirectories(DlcConfigDlcSupport.backupRoot());
            if (Files.exists(target)) {
                copyRecursive(target, backupPath);
                return backupPath;
            }
            Files.writeString(missingMarker, CONFIG_MISSING_MARKER);
            return missingMarker;
        }
        if (Files.exists(missingMarker)) {
            return missingMarker;
        }
        return backupPath;
    }

    /**
     * A null previous state or null target list removes nothing and returns no messages. Config
     * items are restored from backups; other items have each stored target deleted.
     */
    private static RemovalResult removeItem(DlcItem item, DlcConfig.DlcState previous) {
        List<String> messages = new ArrayList<>();
        if (previous == null || previous.appliedTargets == null) {
            return new RemovalResult(messages);
        }
        if (DlcConfigDlcSupport.isConfigType(item)) {
            restoreConfigItem(item, previous, messages);
            return new RemovalResult(messages);
        }
        List<String> failedPaths = new ArrayList<>();
        for (String targetPath : previous.appliedTargets) {
            Path target = resolveStoredPath(targetPath);
            try {
                deleteRecursive(target);
            } catch (IOException exception) {
                String message = exception.getMessage();
                // Messages that begin with "Failed to " are shown as they are. Other failures are
                // gathered into one line, for example "Failed to remove some files for X:
                // mods/a.jar, mods/b.jar".
                if (message != null && message.startsWith("Failed to ")) {
                    messages.add(message);
                } else if (target != null) {
                    failedPaths.add(toGameRelativePath(target));
                }
            }
        }
        if (!failedPaths.isEmpty()) {
            messages.add("Failed to remove some files for " + item.getName()
                    + ": " + String.join(", ", failedPaths));
        }
        return new RemovalResult(messages);
    }

    /**
     * Restores each config target from its backup, or deletes it when the marker shows it did not
     * exist before, then removes the backup and marker. When a stored state path is blank, the
     * path is derived again from the target. Targets past the stored paths were not written (a
     * copy before them failed) and are left as they are.
     */
    private static void restoreConfigItem(DlcItem item, DlcConfig.DlcState previous, List<String> messages) {
        // Targets are recomputed from the item's current settings and paired with stored state
        // paths by index.
        List<Path> targets = resolveConfigTargets(item);
        List<String> statePaths = previous.appliedTargets == null ? List.of() : previous.appliedTargets;
        for (int i = 0; i < targets.size() && i < statePaths.size(); i++) {
            Path target = targets.get(i);
            Path fallbackBackup = DlcConfigDlcSupport.backupPathForTarget(target);
            Path fallbackMissing = DlcConfigDlcSupport.missingMarkerPath(fallbackBackup);
            Path statePath = resolveStoredPath(statePaths.get(i));
            // resolveStoredPath returns an empty path for blank input, which is caught here.
            if (statePath.toString().isBlank()) {
                statePath = Files.exists(fallbackMissing) ? fallbackMissing : fallbackBackup;
            }
            Path backupPath = statePath;
            Path missingMarker = statePath;
            // An existing ".missing" file is taken as the marker, and the fallback backup is also
            // cleaned up. A path equal to the fallback backup is paired with the fallback marker.
            // Any other path gets its own derived marker.
            if (Files.exists(statePath) && statePath.getFileName() != null
                    && statePath.getFileName().toString().endsWith(".missing")) {
                backupPath = fallbackBackup;
            } else if (statePath.equals(fallbackBackup)) {
                missingMarker = fallbackMissing;
            } else {
                missingMarker = DlcConfigDlcSupport.missingMarkerPath(statePath);
            }
            try {
                // The target is cleared first, so files the DLC added to a folder go too.
                deleteRecursiveIfExists(target);
                // Copies back only when neither path is a marker and the backup exists. Otherwise
                // the target stays deleted, which is how a file that was absent before the DLC is
                // removed again.
                if (!isMissingMarker(statePath) && !isMissingMarker(missingMarker) && Files.exists(backupPath)) {
                    copyRecursive(backupPath, target);
                }
                // Both are removed so the next first enable takes a fresh backup.
                deleteRecursiveIfExists(backupPath);
                deleteRecursiveIfExists(missingMarker);
            } catch (IOException exception) {
                String message = exception.getMessage();
                if (message != null && message.startsWith("Failed to ")) {
                    messages.add(message);
                } else if (target != null) {
                    messages.add("Failed to restore: " + toGameRelativePath(target));
                }
            }
        }
    }

    /**
     * True for a regular file named with ".missing" or whose trimmed content equals the marker
     * text. Directories and unreadable files are never markers, so a backed-up folder is always
     * restored.
     */
    private static boolean isMissingMarker(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return false;
        }
        String name = path.getFileName() == null ? "" : path.getFileName().toString();
        if (name.endsWith(".missing")) {
            return true;
        }
        try {
            return CONFIG_MISSING_MARKER.equals(Files.readString(path).trim());
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Resolves targets the same way as applyItem's UNKNOWN branch, including the file-target check
     * for several sources and the skipping of null sources, so the order matches the stored state
     * paths.
     */
    private static List<Path> resolveConfigTargets(DlcItem item) {
        List<Path> targets = new ArrayList<>();
        if (item == null) {
            return targets;
        }
        Path targetRoot = DlcPaths.resolveAppliedTarget(item.getAppliedTargetRaw());
        if (targetRoot == null) {
            return targets;
        }
        List<Path> sources = item.getSourcePaths();
        if (sources.isEmpty()) {
            return targets;
        }
        boolean dirTarget = DlcPaths.isAppliedTargetDirectory(item.getAppliedTargetRaw(), targetRoot, sources.get(0));
        if (!dirTarget && sources.size() > 1) {
            return targets;
        }
        if (dirTarget) {
            for (Path source : sources) {
                if (source == null) continue;
                targets.add(targetRoot.resolve(source.getFileName().toString()));
            }
        } else {
            targets.add(targetRoot);
        }
        return targets;
    }

    private record RemovalResult(List<String> messages) {}
    private record PresetConflictPathResult(List<String> messages, boolean changed) {}

    /**
     * messages is the same list that apply returns; helperScheduled is set through
     * markHelperScheduled.
     */
    private static final class ApplyContext {
        private final List<String> messages;
        private boolean helperScheduled;

        private ApplyContext(List<String> messages) {
            this.messages = messages;
        }
    }

    /**
     * A directory source is mirrored file by file, each copy going through the helper fallback.
     * Files already in the target that are absent from the source are left in place.
     */
    private static void copyRecursive(Path source, Path target) throws IOException {
        if (Files.isDirectory(source)) {
            Files.walkFileTree(source, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    Path relative = source.relativize(dir);
                    Path targetDir = target.resolve(relative);
                    Files.createDirectories(targetDir);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path relative = source.relativize(file);
                    copyWithHelperFallback(file, target.resolve(relative));
                    return FileVisitResult.CONTINUE;
                }
            });
        } else {
            copyWithHelperFallback(source, target);
        }
    }

    /**
     * Uses the backup folder of the first configured DLC root, or else the game directory's. Names
     * get a millisecond suffix, as name.<millis>.bak, so separate backups of one file differ.
     */
    private static void backupExisting(Path target) throws IOException {
        if (target == null || !Files.exists(target)) {
            return;
        }
        Path backupRoot = null;
        if (!DlcPathConfig.getDlcRoots().isEmpty()) {
            backupRoot = DlcTmpPaths.resolve(DlcPathConfig.getDlcRoots().get(0), "backup");
        }
        if (backupRoot == null) {
            backupRoot = DlcTmpPaths.resolve(DlcPaths.gameDir(), "backup");
        }
        // A failed backup is thrown, so the caller does not overwrite the original.
        Files.createDirectories(backupRoot);
        String name = target.getFileName().toString() + "." + System.currentTimeMillis() + ".bak";
        Path backupTarget = backupRoot.resolve(name);
        copyRecursive(target, backupTarget);
    }

    private static void deleteRecursiveIfExists(Path path) throws IOException {
        if (path == null || !Files.exists(path)) {
            return;
        }
        deleteRecursive(path);
    }

    /**
     * Files are deleted as they are visited and each directory after its contents, so a directory
     * is empty by then. When a file deletion was handed to the helper, the file is still there, so
     * the parent's delete fails and is handed over as well.
     */
    private static void deleteRecursive(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                deleteWithHelperFallback(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                deleteWithHelperFallback(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    // Falls back to the external helper when the file is locked and cannot be copied directly
    private static void copyWithHelperFallback(Path source, Path target) throws IOException {
        // Skips null paths. When cancelPendingDelete returns true and the target is present, the
        // existing target is kept and nothing is copied.
        if (source == null || target == null) {
            return;
        }
        if (DlcFileOpsHelperClient.cancelPendingDelete(target) && Files.exists(target)) {
            return;
        }
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        try {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            // A failed copy is queued with the helper, replacing any existing file. On success a
            // restart is flagged; otherwise the helper's message is thrown, with the original
            // exception as its cause.
            DlcFileOpsHelperClient.FileOpResult result = DlcFileOpsHelperClient.scheduleCopy(source, target, true);
            if (result.ok()) {
                markHelperScheduled();
                return;
            }
            throw new IOException(result.message(), exception);
        }
    }

    /**
     * Behaves like copyWithHelperFallback, except that a failed move is queued as a helper move
     * with the same replace setting.
     */
    private static void moveWithHelperFallback(Path source, Path target, boolean replaceExisting) throws IOException {
        if (source == null || target == null) {
            return;
        }
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        try {
            if (replaceExisting) {
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.move(source, target);
            }
        } catch (IOException exception) {
            DlcFileOpsHelperClient.FileOpResult result = DlcFileOpsHelperClient.scheduleMove(source, target, replaceExisting);
            if (result.ok()) {
                markHelperScheduled();
                return;
            }
            throw new IOException(result.message(), exception);
        }
    }

    /**
     * A failed delete, such as a locked file or a non-empty directory, is queued with the helper,
     * which flags a restart.
     */
    private static void deleteWithHelperFallback(Path path) throws IOException {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException exception) {
            DlcFileOpsHelperClient.FileOpResult result = DlcFileOpsHelperClient.scheduleDelete(path);
            if (result.ok()) {
                markHelperScheduled();
                return;
            }
            throw new IOException(result.message(), exception);
        }
    }

    /**
     * Skips null or blank messages and messages already in the list; outside apply there is no
     * context and nothing is recorded.
     */
    private static void recordApplyFailure(IOException exception) {
        if (exception == null) {
            return;
        }
        String message = exception.getMessage();
        if (message == null || message.isBlank()) {
            return;
        }
        ApplyContext context = CURRENT_APPLY_CONTEXT.get();
        if (context != null && !context.messages.contains(message)) {
            context.messages.add(message);
        }
    }

    private static void markHelperScheduled() {
        ApplyContext context = CURRENT_APPLY_CONTEXT.get();
        if (context != null) {
            context.helperScheduled = true;
        }
    }

    /**
     * Real paths are compared first so that symlinked folders still match. toRealPath throws for a
     * missing path, in which case a lexical comparison follows. Example: with game directory /g,
     * /g/mods/a.jar gives "mods/a.jar", while /other/x is returned as the absolute string.
     */
    private static String toGameRelativePath(Path path) {
        if (path == null) {
            return "";
        }
        Path gameDir = DlcPaths.gameDir().toAbsolutePath().normalize();
        Path normalizedPath = path.toAbsolutePath().normalize();
        try {
            Path gameReal = gameDir.toRealPath();
            Path pathReal = normalizedPath.toRealPath();
            if (pathReal.startsWith(gameReal)) {
                return gameReal.relativize(pathReal).toString();
            }
        } catch (Exception ignored) {
        }
        try {
            if (normalizedPath.startsWith(gameDir)) {
                return gameDir.relativize(normalizedPath).toString();
            }
        } catch (Exception ignored) {
        }
        return normalizedPath.toString();
    }

    /**
     * Reverses toGameRelativePath: relative strings resolve against the game directory, and
     * absolute ones are only normalized.
     */
    private static Path resolveStoredPath(String value) {
        if (value == null || value.isBlank()) {
            return Path.of("");
        }
        Path stored = Path.of(value);
        if (stored.isAbsolute()) {
            return stored.normalize();
        }
        return DlcPaths.gameDir().resolve(stored).normalize();
    }
}
