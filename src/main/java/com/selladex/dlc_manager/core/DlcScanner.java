/*
 * Builds a per-type list of DlcItem entries from the configured DLC roots, plus the TACZ roots
 * when the tacz mod is loaded. scan walks each existing root once. It prunes reserved subtrees and
 * TACZ roots, turns pack-like directories, jars and zips into items, and lists other files only
 * when metadata names them. Every candidate passes through addItem, which merges remote metadata
 * for the root with tooltip data loaded from the first DLC root. It then settles the item's type,
 * id, visibility and enabled flag and appends it to the shared grouped map. The enabled flag comes
 * either from saved DlcConfig state or, on request, from checking the install locations on disk.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteLoader;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.class_310;
import net.minecraft.class_3283;

/**
 * Holds no fields, so every scan call builds fresh maps, loaders and lookups and reflects the file
 * system at the moment of the call.
 */
public class DlcScanner {
    /**
     * The default scan takes each item's enabled flag from saved DlcConfig state and leaves
     * applied targets unfilled.
     */
    public Map<DlcType, List<DlcItem>> scan() {
        return scan(false);
    }

    /**
     * With detectInstalledState true, each item's enabled flag is read from the game directories
     * and applied targets, and enabled items also get the concrete paths found there.
     */
    public Map<DlcType, List<DlcItem>> scan(boolean detectInstalledState) {
        // Every DlcType gets an empty list up front, so callers see all keys and addItem's
        // grouped.get(effectiveType) never returns null.
        Map<DlcType, List<DlcItem>> grouped = new EnumMap<>(DlcType.class);
        for (DlcType type : DlcType.values()) {
            grouped.put(type, new ArrayList<>());
        }

        List<Path> roots = DlcPathConfig.getDlcRoots();
        List<Path> taczRoots = DlcPathConfig.getTaczDlcRoots();
        DlcTooltipLoader tooltipLoader = new DlcTooltipLoader();

        // The first configured root acts as the main one: its info directory is pruned in every
        // root walk, and its tooltips apply to files found under any root. With no roots, the info
        // dir is null, which the isUnder helpers treat as never matching, and the tooltips are
        // empty.
        Path mainDlcRoot = DlcPathConfig.getDlcRoots().isEmpty() ? null :
                DlcPathConfig.getDlcRoots().get(0);
        Path mainInfoDir = mainDlcRoot == null ? null : mainDlcRoot.resolve("info");
        Map<String, DlcTooltipLoader.TooltipData> tooltips = mainDlcRoot == null ? Map.of() :
                tooltipLoader.loadTooltips(mainDlcRoot);

        // A root that appears twice in the list, as an equal Path value, is walked only once;
        // equality is textual, so two spellings of one folder are both walked.
        Set<Path> seen = new HashSet<>();
        for (Path root : roots) {
            if (!Files.exists(root)) {
                continue;
            }
            if (seen.contains(root)) {
                continue;
            }
            seen.add(root);
            scanRoot(grouped, root, taczRoots, tooltips, tooltipLoader, mainInfoDir, detectInstalledState);
        }

        // TACZ roots are pruned from the ordinary walks, so their contents are listed only by this
        // second pass.
        if (CrossPlatformRuntime.isModLoaded("tacz")) {
            scanTaczRoots(grouped, tooltipLoader, detectInstalledState);
        }

        return grouped;
    }

    /**
     * Walks one root depth-first; infoDir is the main root's info directory, while the local
     * reserved directories all sit directly under this root. Walk errors end the walk quietly,
     * keeping whatever items were added up to that point.
     */
    private void scanRoot(Map<DlcType, List<DlcItem>> grouped, Path root, List<Path> taczRoots,
                           Map<String, DlcTooltipLoader.TooltipData> tooltips,
                           DlcTooltipLoader tooltipLoader,
                           Path infoDir, boolean detectInstalledState) {
        Path localInfoDir = root.resolve("info");
        Path localRequiredDir = root.resolve("required");
        Path localRemoteDir = root.resolve("remote");
        Path localPresetDir = root.resolve("preset");
        Path localUpdateDir = root.resolve("update");
        Path localTmpDir = DlcTmpPaths.root(root);
        Path localLegacyTmpDir = DlcTmpPaths.legacyRoot(root);
        // Maps each file listed by a multi-file UNKNOWN tooltip entry to that entry's primary
        // name, so the walk can leave member files out as separate items.
        Map<String, String> groupedOwners = buildGroupedOwners(tooltips);
        // Remote metadata is built per root from that root's own remote entries, unlike the
        // tooltips, which come from the main root only.
        RemoteMetadataLookup remoteMetadata = buildRemoteMetadata(root);

        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // The root itself is never classified; without this, a root holding
                    // pack.mcmeta and assets would become a single item and its whole subtree
                    // would be skipped.
                    if (root.equals(dir)) {
                        return FileVisitResult.CONTINUE;
                    }
                    // Reserved subtrees are pruned before classification, so nothing inside them
                    // can become an item, even a pack-shaped folder.
                    if (isUnderInfoDir(dir, infoDir) || isUnderInfoDir(dir, localInfoDir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    if (isUnderRequiredDir(dir, localRequiredDir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    if (isUnderRemoteDir(dir, localRemoteDir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    if (isUnderPresetDir(dir, localPresetDir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    // The update directory and both current and legacy temp directories share the
                    // same prefix test.
                    if (isUnderUpdateDir(dir, localUpdateDir) || isUnderUpdateDir(dir, localTmpDir) || isUnderUpdateDir(dir, localLegacyTmpDir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    if (isUnderTaczRoot(dir, taczRoots)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    // A directory with pack.mcmeta plus assets or data becomes one item, and its
                    // subtree is skipped so the jars or zips inside it are not listed again.
                    DlcType type = classifyDirectory(dir);
                    if (type != null) {
                        addItem(grouped, root, dir, type, tooltips, remoteMetadata, tooltipLoader, infoDir, detectInstalledState);
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // Files inside pruned directories are never visited, but these checks still
                    // catch a plain file whose own path equals a reserved path, such as a file
                    // named remote directly in the root.
                    if (isUnderInfoDir(file, infoDir) || isUnderInfoDir(file, localInfoDir)) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (isUnderRequiredDir(file, localRequiredDir)) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (isUnderRemoteDir(file, localRemoteDir)) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (isUnderPresetDir(file, localPresetDir)) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (isUnderUpdateDir(file, localUpdateDir) || isUnderUpdateDir(file, localTmpDir) || isUnderUpdateDir(file, localLegacyTmpDir)) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (isUnderTaczRoot(file, taczRoots)) {
                        return FileVisitResult.CONTINUE;
                    }
                    String name = file.getFileName().toString();
                    // Forward slashes make the key match groupedOwners, which normalizes the same
                    // way; root/sub/a.cfg gives "sub/a.cfg" on any platform.
                    String relative = root.relativize(file).toString().replace('\\', '/');
                    String owner = groupedOwners.get(relative);
                    // Example: an entry "pack.cfg" listing "extra/a.txt" maps "extra/a.txt" to
                    // "pack.cfg", so that file is skipped, while a root-level pack.cfg maps to
                    // itself and goes on.
                    if (owner != null && !owner.equals(name)) {
                        return FileVisitResult.CONTINUE;
                    }
                    // Every jar starts as a mod here; addItem may still change the type from
                    // metadata.
                    if (name.endsWith(".jar")) {
                        addItem(grouped, root, file, DlcType.MOD, tooltips, remoteMetadata, tooltipLoader, infoDir, detectInstalledState);
                        return FileVisitResult.CONTINUE;
                    }
                    if (name.endsWith(".zip")) {
                        // A zip that does not look like a pack falls back to UNKNOWN, which
                        // addItem drops unless metadata gives it an applied target.
                        DlcType type = classifyZip(file);
                        addItem(grouped, root, file, type != null ? type : DlcType.UNKNOWN, tooltips, remoteMetadata, tooltipLoader, infoDir, detectInstalledState);
                        return FileVisitResult.CONTINUE;
                    }
                    // Any other file is listed only when tooltips or remote metadata know its bare
                    // name, and it starts as UNKNOWN.
                    if ((tooltips != null && tooltips.containsKey(name)) || remoteMetadata.contains(name)) {
                        addItem(grouped, root, file, DlcType.UNKNOWN, tooltips, remoteMetadata, tooltipLoader, infoDir, detectInstalledState);
                        return FileVisitResult.CONTINUE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                // An entry that cannot be read is passed over, so the rest of the root is still
                // listed.
                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {
        }
    }

    /**
     * Path.startsWith compares whole name elements after normalize, so root/tacz2 does not count
     * as under root/tacz. A relative path never matches an absolute root.
     */
    private boolean isUnderTaczRoot(Path path, List<Path> taczRoots) {
        Path normalized = path.normalize();
        for (Path taczRoot : taczRoots) {
            Path root = taczRoot.normalize();
            if (normalized.startsWith(root)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The isUnder helpers share one rule: a null directory never matches, matching is element-wise
     * after normalize, and the directory counts as under itself.
     */
    private boolean isUnderInfoDir(Path path, Path infoDir) {
        if (infoDir == null) {
            return false;
        }
        Path normalized = path.normalize();
        Path normalizedInfo = infoDir.normalize();
        return normalized.startsWith(normalizedInfo);
    }

    private boolean isUnderRequiredDir(Path path, Path requiredDir) {
        if (requiredDir == null) {
            return false;
        }
        Path normalized = path.normalize();
        Path normalizedRequired = requiredDir.normalize();
        return normalized.startsWith(normalizedRequired);
    }

    /**
     * Also used for the temp and legacy temp directories, not only the update directory.
     */
    private boolean isUnderUpdateDir(Path path, Path updateDir) {
        if (updateDir == null) {
            return false;
        }
        Path normalized = path.normalize();
        Path normalizedUpdate = updateDir.normalize();
        return normalized.startsWith(normalizedUpdate);
    }

    private boolean isUnderRemoteDir(Path path, Path remoteDir) {
        if (remoteDir == null) {
            return false;
        }
        Path normalized = path.normalize();
        Path normalizedRemote = remoteDir.normalize();
        return normalized.startsWith(normalizedRemote);
    }

    private boolean isUnderPresetDir(Path path, Path presetDir) {
        if (presetDir == null) {
            return false;
        }
        Path normalized = path.normalize();
        Path normalizedPreset = presetDir.normalize();
        return normalized.startsWith(normalizedPreset);
    }

    /**
     * Builds at most one DlcItem for a scanned path. Remote metadata for the bare file name wins
     * over tooltip data, and same-named files in different subfolders share the same metadata.
     */
    private void addItem(Map<DlcType, List<DlcItem>> grouped, Path root, Path source,
                         DlcType detectedType,
                         Map<String, DlcTooltipLoader.TooltipData> tooltips,
                         RemoteMetadataLookup remoteMetadata,
                         DlcTooltipLoader tooltipLoader,
                         Path infoDir,
                         boolean detectInstalledState) {
        String relative = root.relativize(source).toString().replace('\\', '/');
        String rootId = toGameRelativePath(root).replace('\\', '/');
        String name = source.getFileName().toString();
        DlcTooltipLoader.TooltipData tooltipData = remoteMetadata.get(name);
        if (tooltipData == null && tooltips != null) {
            tooltipData = tooltips.get(name);
        }
        List<String> fileNames = tooltipData != null ? tooltipData.getFileNames() : List.of();
        // For a multi-file entry, the scanned name is placed first if absent; name "a.zip" with
        // fileNames ["b.cfg","c.cfg"] gives ["a.zip","b.cfg","c.cfg"].
        if (!fileNames.isEmpty() && fileNames.stream().noneMatch(name::equals)) {
            List<String> merged = new ArrayList<>(fileNames);
            merged.add(0, name);
            fileNames = merged;
        }
        DlcType effectiveType = detectedType;
        // A metadata type replaces the detected one only when it is flagged valid and is non-null.
        if (tooltipData != null && tooltipData.isTypeValid() && tooltipData.getType() != null) {
            effectiveType = tooltipData.getType();
        }
        // 仅真实 TACZ 管理的文件才视为 tacz_pack；忽略其它类型 override
        if ((detectedType == DlcType.TACZ_PACK) != (effectiveType == DlcType.TACZ_PACK)) {
            // Example: a zip detected as RESOURCE_PACK whose metadata says TACZ_PACK stays
            // RESOURCE_PACK, while a RESOURCE_PACK retyped to DATA_PACK keeps DATA_PACK.
            effectiveType = detectedType;
        }
        // Example: type MOD, root "dlc" and relative "sub/x.jar" give "mod:dlc|sub/x.jar". This id
        // keys DlcConfig state, so moving a file or its root changes it.
        String id = effectiveType.name().toLowerCase() + ":" + rootId + "|" + relative;
        String identifier = tooltipData != null ? tooltipData.getIdentifier() : null;
        if (identifier == null || identifier.isBlank()) {
            identifier = name;
        }
        String appliedTargetRaw = tooltipData != null ? tooltipData.getAppliedTargetRaw() : null;
        boolean configType = tooltipData != null && tooltipData.isConfigType();
        // Unknown dlc without applied_target is not valid
        if (effectiveType == DlcType.UNKNOWN && (appliedTargetRaw == null || appliedTargetRaw.isBlank())) {
            return;
        }

        // The enabled flag is computed before the visibility filter, so its file checks run even
        // for entries that are then dropped.
        boolean enabled = detectInstalledState
                ? isEnabledInTargets(name, fileNames, effectiveType, appliedTargetRaw, source, configType)
                : isEnabledInState(id);
        Map<String, String> tips = tooltipData != null ? tooltipData.getTips() : null;
        // Without metadata an item is listed. An entry with inList false is still added when
        // hidden is true, and is dropped only when both are false.
        boolean inList = tooltipData == null || tooltipData.isInList();
        boolean hidden = tooltipData != null && tooltipData.isHidden();
        Map<String, String> displayNames = tooltipData != null ? tooltipData.getDisplayName() : null;
        if (displayNames == null || displayNames.isEmpty()) {
            // The bare file name under "en_us" serves as the display name when metadata gives
            // none.
            displayNames = Map.of("en_us", name);
        }
        if (!inList && !hidden) {
            return;
        }
        List<String> dependencies = tooltipData != null ? tooltipData.getDependencies() : List.of();
        List<String> conflicts = tooltipData != null ? tooltipData.getConflicts() : List.of();
        boolean alarm = tooltipData != null && tooltipData.isAlarm();
        boolean allowEnableByAll = tooltipData == null || tooltipData.isAllowEnableByAll();
        List<Path> sources = new ArrayList<>();
        // Only UNKNOWN multi-file entries get per-file sources, and each is resolved against the
        // root, not the scanned file's folder; blank names are skipped.
        if (!fileNames.isEmpty() && effectiveType == DlcType.UNKNOWN) {
            for (String entry : fileNames) {
                if (entry == null || entry.isBlank()) {
                    continue;
                }
                Path resolved = root.resolve(entry.replace('\\', '/'));
                sources.add(resolved);
            }
        }
        // The constructor with a sources list is used only when at least one listed name resolved.
        DlcItem item = sources.isEmpty()
                ? new DlcItem(id, identifier, name, effectiveType, source, appliedTargetRaw, enabled, tips, displayNames, dependencies, conflicts, allowEnableByAll, hidden, configType, alarm)
                : new DlcItem(id, identifier, name, effectiveType, source, sources, appliedTargetRaw, enabled, tips, displayNames, dependencies, conflicts, allowEnableByAll, hidden, configType, alarm);
        if (tooltipData != null) {
            item.setRedirectUrl(tooltipData.getRedirectUrl());
        }
        // Applied targets are looked up only in detection mode and only for enabled items, so the
        // detection work runs once the enabled check has passed.
        if (detectInstalledState && enabled) {
            item.getAppliedTargets().addAll(detectAppliedTargets(name, fileNames, effectiveType, appliedTargetRaw, source, configType));
        }
        // The key is always present because scan prefilled a list for every DlcType.
        grouped.get(effectiveType).add(item);
    }

    /**
     * For UNKNOWN items the applied target decides. A directory target needs every listed file
     * under it, while a file target allows a single listed file; ["a.cfg","b.cfg"] against a file
     * target gives false. Config types check for a backup instead of the live file.
     */
    private boolean isEnabledInTargets(String fileName, List<String> fileNames, DlcType type,
                                       String appliedTargetRaw, Path source, boolean configType) {
        if (type == DlcType.UNKNOWN) {
            Path target = DlcPaths.resolveAppliedTarget(appliedTargetRaw);
            if (target == null) {
                return false;
            }
            boolean dirTarget = DlcPaths.isAppliedTargetDirectory(appliedTargetRaw, target, source);
            if (fileNames != null && !fileNames.isEmpty()) {
                if (!dirTarget && fileNames.size() > 1) {
                    return false;
                }
                for (String entry : fileNames) {
                    if (entry == null || entry.isBlank()) {
                        continue;
                    }
                    String normalized = entry.replace('\\', '/');
                    Path check = dirTarget ? target.resolve(normalized) : target;
                    if (configType) {
                        if (!DlcConfigDlcSupport.hasBackupForTarget(check)) {
                            return false;
                        }
                    } else if (!Files.exists(check)) {
                        return false;
                    }
                    // A file target is checked once, against the first non-blank name.
                    if (!dirTarget) {
                        break;
                    }
                }
                return true;
            }
            // With no file list, a directory target is checked for the scanned name inside it, and
            // a file target is checked itself.
            if (dirTarget) {
                Path check = target.resolve(fileName);
                return configType ? DlcConfigDlcSupport.hasBackupForTarget(check) : Files.exists(check);
            }
            return configType ? DlcConfigDlcSupport.hasBackupForTarget(target) : Files.exists(target);
        }
        List<Path> targetDirs;
        // Each known type maps to install directories, and the file must exist in every one of
        // them.
        switch (type) {
            case MOD -> targetDirs = List.of(DlcPaths.modsDir());
            case RESOURCE_PACK -> targetDirs = DlcPathConfig.getResourcepackRoots();
            case DATA_PACK -> targetDirs = DlcPathConfig.getDatapackRoots();
            case TACZ_PACK -> targetDirs = List.of(DlcPaths.taczDir());
            default -> targetDirs = List.of();
        }
        // Resource packs return here by their selection in the pack repository, before any
        // directory check.
        if (type == DlcType.RESOURCE_PACK) {
            return isResourcePackSelected(fileName);
        }
        // No directories to check, as for types without a case above, means not enabled.
        if (targetDirs.isEmpty()) {
            return false;
        }
        for (Path dir : targetDirs) {
            if (!Files.exists(dir.resolve(fileName))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A missing saved state counts as disabled.
     */
    private boolean isEnabledInState(String id) {
        DlcConfig.DlcState state = DlcConfig.getState(id);
        return state != null && state.enabled;
    }

    /**
     * Follows the same rules as isEnabledInTargets but returns the matching paths; any missing
     * piece yields an empty list, never a partial one. Config types record the marker or backup
     * path found rather than the target. Resource packs are found here by file presence in every
     * resourcepack root.
     */
    private List<Path> detectAppliedTargets(String fileName, List<String> fileNames, DlcType type,
                                            String appliedTargetRaw, Path source, boolean configType) {
        if (type == DlcType.UNKNOWN) {
            Path target = DlcPaths.resolveAppliedTarget(appliedTargetRaw);
            if (target == null) {
                return List.of();
            }
            boolean dirTarget = DlcPaths.isAppliedTargetDirectory(appliedTargetRaw, target, source);
            if (fileNames != null && !fileNames.isEmpty()) {
                List<Path> result = new ArrayList<>();
                if (!dirTarget && fileNames.size() > 1) {
                    return List.of();
                }
                for (String entry : fileNames) {
                    if (entry == null || entry.isBlank()) {
                        continue;
                    }
                    String normalized = entry.replace('\\', '/');
                    Path check = dirTarget ? target.resolve(normalized) : target;
                    if (configType) {
                        Path stored = detectConfigStatePath(check);
                        if (stored == null) {
                            return List.of();
                        }
                        result.add(stored);
                    } else {
                        if (!Files.exists(check)) {
                            return List.of();
                        }
                        result.add(check);
                    }
                    if (!dirTarget) {
                        break;
                    }
                }
                return result;
            }
            // With no file list, one path is checked: the scanned name inside a directory target,
            // or the target itself.
            Path check = dirTarget ? target.resolve(fileName) : target;
            if (configType) {
                Path stored = detectConfigStatePath(check);
                return stored == null ? List.of() : List.of(stored);
            }
            return Files.exists(check) ? List.of(check) : List.of();
        }
        List<Path> targetDirs;
        switch (type) {
            case MOD -> targetDirs = List.of(DlcPaths.modsDir());
            case RESOURCE_PACK -> targetDirs = DlcPathConfig.getResourcepackRoots();
            case DATA_PACK -> targetDirs = DlcPathConfig.getDatapackRoots();
            case TACZ_PACK -> targetDirs = List.of(DlcPaths.taczDir());
            default -> targetDirs = List.of();
        }
        if (targetDirs.isEmpty()) {
            return List.of();
        }
        List<Path> result = new ArrayList<>();
        for (Path dir : targetDirs) {
            Path check = dir.resolve(fileName);
            if (!Files.exists(check)) {
                return List.of();
            }
            result.add(check);
        }
        return result;
    }

    /**
     * A missing-file marker wins over the backup when both exist; neither present gives null,
     * which callers treat as not applied.
     */
    private Path detectConfigStatePath(Path target) {
        Path backup = DlcConfigDlcSupport.backupPathForTarget(target);
        Path marker = DlcConfigDlcSupport.missingMarkerPath(backup);
        if (Files.exists(marker)) {
            return marker;
        }
        if (Files.exists(backup)) {
            return backup;
        }
        return null;
    }

    /**
     * Any failure during the lookup, including errors, counts as not selected.
     */
    private boolean isResourcePackSelected(String fileName) {
        try {
            class_310 minecraft = class_310.method_1551();
            class_3283 repo = minecraft.method_1520();
            String packId = resolvePackId(repo, fileName);
            if (packId == null) {
                return false;
            }
            // Selection means the resolved id is in the collection returned by method_29210.
            return repo.method_29210().contains(packId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * For "x.zip" it tries "file/x.zip", "file/x", "vanilla/x.zip" and "vanilla/x" in that order,
     * taking the first for which method_14449 is non-null. Otherwise it takes the first id from
     * method_29206 ending in "/x.zip" or "/x", in that stream's order.
     */
    private String resolvePackId(class_3283 repo, String fileName) {
        if (repo == null) {
            return null;
        }
        String stripped = stripArchiveExtension(fileName);
        String[] candidates = new String[]{
                "file/" + fileName,
                "file/" + stripped,
                "vanilla/" + fileName,
                "vanilla/" + stripped
        };
        for (String candidate : candidates) {
            if (repo.method_14449(candidate) != null) {
                return candidate;
            }
        }
        return repo.method_29206().stream()
                .filter(id -> id.endsWith("/" + fileName) || id.endsWith("/" + stripped))
                .findFirst()
                .orElse(null);
    }

    /**
     * The extension test ignores case but the cut keeps the original case, so "Pack.ZIP" gives
     * "Pack"; other names come back unchanged.
     */
    private String stripArchiveExtension(String fileName) {
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".zip") || lower.endsWith(".jar")) {
            return fileName.substring(0, fileName.length() - 4);
        }
        return fileName;
    }

    /**
     * Only entries whose raw type is UNKNOWN and that list files take part, and each primary maps
     * to itself. A file listed by two entries keeps whichever entry the map iterates last.
     */
    private Map<String, String> buildGroupedOwners(Map<String, DlcTooltipLoader.TooltipData> tooltips) {
        Map<String, String> owners = new HashMap<>();
        if (tooltips == null || tooltips.isEmpty()) {
            return owners;
        }
        for (Map.Entry<String, DlcTooltipLoader.TooltipData> entry : tooltips.entrySet()) {
            String primary = entry.getKey();
            if (primary == null || primary.isBlank()) {
                continue;
            }
            DlcTooltipLoader.TooltipData data = entry.getValue();
            if (data == null || data.getType() != DlcType.UNKNOWN) {
                continue;
            }
            List<String> fileNames = data.getFileNames();
            if (fileNames == null || fileNames.isEmpty()) {
                continue;
            }
            owners.put(primary, primary);
            for (String name : fileNames) {
                if (name == null || name.isBlank()) {
                    continue;
                }
                owners.put(name.replace('\\', '/'), primary);
            }
        }
        return owners;
    }

    /**
     * Needs pack.mcmeta and at least one of assets or data; assets only gives RESOURCE_PACK, data
     * only gives DATA_PACK, both gives RESOURCE_PACK, and anything else gives null.
     */
    private DlcType classifyDirectory(Path dir) {
        Path packMeta = dir.resolve("pack.mcmeta");
        boolean hasPack = Files.exists(packMeta);
        boolean hasAssets = Files.exists(dir.resolve("assets"));
        boolean hasData = Files.exists(dir.resolve("data"));
        if (!hasPack || (!hasAssets && !hasData)) {
            return null;
        }
        if (hasAssets && !hasData) {
            return DlcType.RESOURCE_PACK;
        }
        if (hasData && !hasAssets) {
            return DlcType.DATA_PACK;
        }
        return DlcType.RESOURCE_PACK;
    }

    /**
     * Applies the directory rules to archive entries; pack.mcmeta must sit at the archive root,
     * and an unreadable archive gives null, which the caller turns into UNKNOWN.
     */
    private DlcType classifyZip(Path zipPath) {
        try (ZipFile zipFile = new ZipFile(zipPath.toFile())) {
            boolean hasPack = zipFile.getEntry("pack.mcmeta") != null;
            boolean hasAssets = hasZipPrefix(zipFile, "assets/");
            boolean hasData = hasZipPrefix(zipFile, "data/");
            if (!hasPack || (!hasAssets && !hasData)) {
                return null;
            }
            if (hasAssets && !hasData) {
                return DlcType.RESOURCE_PACK;
            }
            if (hasData && !hasAssets) {
                return DlcType.DATA_PACK;
            }
            return DlcType.RESOURCE_PACK;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Reads every entry name until one matches; since names are archive-relative, "assets/"
     * matches only a top-level folder.
     */
    private boolean hasZipPrefix(ZipFile zipFile, String prefix) {
        return zipFile.stream().map(ZipEntry::getName).anyMatch(name -> name.startsWith(prefix));
    }

    /**
     * Lists only the direct children of each TACZ root, turning each directory and each .zip into
     * a TACZ_PACK item. Empty tooltips and remote metadata are passed, so no item is retyped,
     * hidden or dropped by metadata.
     */
    private void scanTaczRoots(Map<DlcType, List<DlcItem>> grouped, DlcTooltipLoader tooltipLoader, boolean detectInstalledState) {
        Path mainDlcRoot = DlcPathConfig.getDlcRoots().isEmpty() ? null :
                DlcPathConfig.getDlcRoots().get(0);
        Path mainInfoDir = mainDlcRoot == null ? null : mainDlcRoot.resolve("info");
        Map<String, DlcTooltipLoader.TooltipData> tooltips = mainDlcRoot == null ? Map.of() :
                tooltipLoader.loadTooltips(mainDlcRoot);
        for (Path root : DlcPathConfig.getTaczDlcRoots()) {
            // Missing or non-directory roots are skipped, and a listing error drops only that
            // root.
            if (!Files.exists(root) || !Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> stream = Files.list(root)) {
                stream.forEach(path -> {
                    String name = path.getFileName().toString();
                    if (Files.isDirectory(path)) {
                        addItem(grouped, root, path, DlcType.TACZ_PACK, Map.of(),
                                RemoteMetadataLookup.empty(), tooltipLoader, mainInfoDir, detectInstalledState);
                    } else if (name.endsWith(".zip")) {
                        addItem(grouped, root, path, DlcType.TACZ_PACK, Map.of(),
                                RemoteMetadataLookup.empty(), tooltipLoader, mainInfoDir, detectInstalledState);
                    }
                });
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Turns this root's remote entries into tooltip data keyed by file name hint, with MOD as the
     * default type and the file name as the fallback identifier. A name hinted by two or more
     * entries is dropped for good; entries A, B and C all naming "x.jar" mean A is stored, B
     * removes it, and C is ignored.
     */
    private RemoteMetadataLookup buildRemoteMetadata(Path root) {
        if (root == null || !Files.isDirectory(root)) {
            return RemoteMetadataLookup.empty();
        }
        List<DlcRemoteEntry> entries = DlcRemoteLoader.load(root);
        if (entries.isEmpty()) {
            return RemoteMetadataLookup.empty();
        }
        Map<String, DlcTooltipLoader.TooltipData> byFileName = new HashMap<>();
        Set<String> ambiguousFileNames = new HashSet<>();
        for (DlcRemoteEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            String fileName = entry.getFileNameHint();
            if (fileName == null || fileName.isBlank()) {
                continue;
            }
            String identifier = entry.getDlcIdentifier();
            if (identifier == null || identifier.isBlank()) {
                identifier = fileName;
            }
            DlcType type = entry.getType() == null ? DlcType.MOD : entry.getType();
            DlcTooltipLoader.TooltipData data = new DlcTooltipLoader.TooltipData(
                    identifier,
                    entry.getTips(),
                    entry.getDisplayNames(),
                    type,
                    true,
                    true,
                    entry.isConfigType(),
                    entry.isInList(),
                    entry.isHidden(),
                    entry.isAllowEnableByAll(),
                    entry.getResolvedDependencyNames(),
                    entry.getConflictNames(),
                    entry.getAppliedTargetRaw(),
                    entry.getRedirectUrl(),
                    List.of(),
                    entry.isAlarm()
            );
            if (ambiguousFileNames.contains(fileName)) {
                continue;
            }
            DlcTooltipLoader.TooltipData existing = byFileName.get(fileName);
            if (existing == null) {
                byFileName.put(fileName, data);
            } else {
                byFileName.remove(fileName);
                ambiguousFileNames.add(fileName);
            }
        }
        return new RemoteMetadataLookup(byFileName);
    }

    /**
     * A read-only lookup by bare file name, where null or blank names never match.
     */
    private static final class RemoteMetadataLookup {
        private final Map<String, DlcTooltipLoader.TooltipData> byFileName;

        private RemoteMetadataLookup(Map<String, DlcTooltipLoader.TooltipData> byFileName) {
            this.byFileName = byFileName == null ? Map.of() : byFileName;
        }

        private static RemoteMetadataLookup empty() {
            return new RemoteMetadataLookup(Map.of());
        }

        private DlcTooltipLoader.TooltipData get(String fileName) {
            if (fileName == null || fileName.isBlank()) {
                return null;
            }
            return byFileName.get(fileName);
        }

        private boolean contains(String fileName) {
            return get(fileName) != null;
        }
    }

    /**
     * Prefers real paths, resolving links, so a root reached through a link still becomes
     * game-relative; "game/dlc" gives "dlc". If the real-path step fails, for instance on a
     * missing path, a lexical prefix test follows, and a root outside the game directory yields
     * its absolute path, which then appears in item ids.
     */
    private String toGameRelativePath(Path path) {
        if (path == null) {
            return "";
        }
        Path gameDir = DlcPaths.gameDir().toAbsolutePath().normalize();
        Path normalized = path.toAbsolutePath().normalize();
        try {
            Path gameReal = gameDir.toRealPath();
            Path pathReal = normalized.toRealPath();
            if (pathReal.startsWith(gameReal)) {
                return gameReal.relativize(pathReal).toString();
            }
        } catch (Exception ignored) {
        }
        try {
            if (normalized.startsWith(gameDir)) {
                return gameDir.relativize(normalized).toString();
            }
        } catch (Exception ignored) {
        }
        return normalized.toString();
    }
}
