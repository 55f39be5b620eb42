/*
 * Exposes DLC management as JSON results with HTTP-style status codes: ping, version info, scan
 * counts, full and pending listings, enabling or disabling by id or identifier, and applying
 * pending changes. Each public operation except the listener setter first calls ensureEnabled, and
 * only proceeds when the API setting is on or the thread is inside forLink. Item data comes from a
 * fresh DlcScanner scan. scanDlcItemsForApi records baselines, overlays stored overrides and
 * refreshes the DlcRuntimeState index, so listing, toggling and applying see the same flags.
 * setDlcEnabled stores overrides relative to the baseline, and applyDlc passes every item to
 * DlcApplier, then makes the current flags the new baseline.
 */
package com.selladex.dlc_manager.server;

import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.core.ApplyMode;
import com.selladex.dlc_manager.core.DlcApplier;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcRuntimeState;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.core.DlcType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

public final class DlcApiService {
    /**
     * Per-thread flag, false by default, that is true only while forLink runs an entry. Because it
     * is thread-local, requests on other threads still get the API-enabled check.
     */
    private static final ThreadLocal<Boolean> FOR_LINK = ThreadLocal.withInitial(() -> false);

    private DlcApiService() {
    }

    public static void setClientStateChangedListener(Runnable listener) {
        DlcServerApi.setClientStateChangedListener(listener);
    }

    public static ApiResult ping() {
        ApiResult disabled = ensureEnabled();
        if (disabled != null) {
            return disabled;
        }

        JsonObject data = new JsonObject();
        MinecraftServer server = DlcServerApi.currentServer();
        data.addProperty("service", "dlc-api");
        data.addProperty("running", true);
        data.addProperty("httpRunning", DlcServerApi.isRunning());
        // Reports "server" only when a server exists and method_3816 returns true; with no server,
        // mode is "client".
        data.addProperty("mode", server != null && server.method_3816() ? "server" : "client");
        return ok(data);
    }

    public static ApiResult version() {
        ApiResult disabled = ensureEnabled();
        if (disabled != null) {
            return disabled;
        }

        Path dlcRoot = DlcPathConfig.getDlcRoot();
        DlcUpdateVersion version = DlcUpdateVersion.load(dlcRoot);
        JsonObject data = new JsonObject();
        // A missing version file gives "" for every field, but label is always taken from
        // DlcServerService.
        data.addProperty("base", version == null ? "" : version.getBase());
        data.addProperty("dlc", version == null ? "" : version.getDlc());
        data.addProperty("rollback_from", version == null ? "" : blank(version.getRollbackFrom()));
        data.addProperty("changelog_shown", version == null ? "" : blank(version.getChangelogShown()));
        data.addProperty("label", DlcServerService.getServerVersionLabel());
        return ok(data);
    }

    public static ApiResult state() {
        ApiResult disabled = ensureEnabled();
        if (disabled != null) {
            return disabled;
        }

        MinecraftServer server = DlcServerApi.currentServer();
        // Uses a raw scan rather than scanDlcItemsForApi, so enabledItems counts scanned flags
        // without overrides and no baselines are recorded. Every DlcType gets a key in counts, 0
        // when absent. For example, types holding 3 and 0 items with 2 enabled give totalItems 3
        // and enabledItems 2.
        Map<DlcType, List<DlcItem>> grouped = new DlcScanner().scan();
        int total = 0;
        int enabled = 0;
        JsonObject counts = new JsonObject();
        for (DlcType type : DlcType.values()) {
            List<DlcItem> items = grouped.getOrDefault(type, List.of());
            // getOrDefault still returns null when a type is explicitly mapped to null, hence this
            // guard.
            int count = items == null ? 0 : items.size();
            counts.addProperty(type.name().toLowerCase(Locale.ROOT), count);
            total += count;
            if (items == null) {
                continue;
            }
            for (DlcItem item : items) {
                if (item != null && item.isEnabled()) {
                    enabled++;
                }
            }
        }

        JsonObject data = new JsonObject();
        // True only with a non-null server whose method_3806 returns true.
        data.addProperty("serverRunning", server != null && server.method_3806());
        data.addProperty("dedicatedServer", server != null && server.method_3816());
        data.addProperty("totalItems", total);
        data.addProperty("enabledItems", enabled);
        data.add("counts", counts);
        return ok(data);
    }

    public static ApiResult listDlc() {
        ApiResult disabled = ensureEnabled();
        if (disabled != null) {
            return disabled;
        }

        // One group is emitted per DlcType in enum order, even when it has no items, and item
        // flags here already carry any override.
        Map<DlcType, List<DlcItem>> grouped = scanDlcItemsForApi();
        JsonObject data = new JsonObject();
        JsonArray groups = new JsonArray();
        for (DlcType type : DlcType.values()) {
            JsonObject group = new JsonObject();
            group.addProperty("type", type.name().toLowerCase(Locale.ROOT));
            JsonArray items = new JsonArray();
            for (DlcItem item : grouped.getOrDefault(type, List.of())) {
                if (item == null) {
                    continue;
                }
                JsonObject json = new JsonObject();
                json.addProperty("id", blank(item.getId()));
                json.addProperty("identifier", blank(item.getIdentifier()));
                json.addProperty("name", blank(item.getName()));
                json.addProperty("type", item.getType().name().toLowerCase(Locale.ROOT));
                json.addProperty("enabled", item.isEnabled());
                // A missing baseline (null) is reported as false.
                json.addProperty("baselineEnabled", Boolean.TRUE.equals(DlcRuntimeState.getBaselineEnabled(item.getId())));
                // Pending means DlcRuntimeState reports the current, possibly overridden, flag as
                // different from the recorded baseline.
                json.addProperty("pending", DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled()));
                json.addProperty("hidden", item.isHidden());
                json.addProperty("configType", item.isConfigType());
                json.addProperty("alarm", item.isAlarm());
                json.addProperty("allowEnableByAll", item.isAllowEnableByAll());
                json.addProperty("appliedTarget", blank(item.getAppliedTargetRaw()));
                json.addProperty("sourcePath", item.getSourcePath() == null ? "" : item.getSourcePath().toString());
                json.add("sourcePaths", toStringArray(item.getSourcePaths()));
                json.add("displayNames", toJsonObject(item.getDisplayNames()));
                json.add("tips", toJsonObject(item.getTooltips()));
                json.add("dependencies", toStringArray(item.getDependencies()));
                json.add("conflicts", toStringArray(item.getConflicts()));
                items.add(json);
            }
            group.add("items", items);
            groups.add(group);
        }
        data.add("groups", groups);
        return ok(data);
    }

    public static ApiResult listPendingDlc() {
        ApiResult disabled = ensureEnabled();
        if (disabled != null) {
            return disabled;
        }

        Map<DlcType, List<DlcItem>> grouped = scanDlcItemsForApi();
        JsonArray items = new JsonArray();
        for (DlcType type : DlcType.values()) {
            for (DlcItem item : grouped.getOrDefault(type, List.of())) {
                // Items without an id are skipped because baseline comparison is keyed by id.
                if (item == null || item.getId() == null || item.getId().isBlank()) {
                    continue;
                }
                if (!DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled())) {
                    continue;
                }
                JsonObject json = new JsonObject();
                json.addProperty("id", blank(item.getId()));
                json.addProperty("identifier", blank(item.getIdentifier()));
                // Unlike listDlc, the name is the resolved display name, falling back to name and
                // then identifier.
                json.addProperty("name", resolveApiDisplayName(item));
                json.addProperty("type", item.getType().name().toLowerCase(Locale.ROOT));
                json.addProperty("enabled", item.isEnabled());
                json.addProperty("baselineEnabled", Boolean.TRUE.equals(DlcRuntimeState.getBaselineEnabled(item.getId())));
                json.addProperty("pending", true);
                items.add(json);
            }
        }

        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("count", items.size());
        return ok(data);
    }

    public static ApiResult setDlcEnabled(JsonObject request, boolean enabled) {
        ApiResult disabled = ensureEnabled();
        if (disabled != null) {
            return disabled;
        }

        Map<DlcType, List<DlcItem>> grouped = scanDlcItemsForApi();
        // itemById keeps the last item seen for a repeated id. itemsByIdentifier keeps every item
        // sharing an identifier, in scan order, so ambiguity can be detected; blank identifiers
        // are not indexed.
        Map<String, DlcItem> itemById = new LinkedHashMap<>();
        Map<String, List<DlcItem>> itemsByIdentifier = new LinkedHashMap<>();
        for (List<DlcItem> group : grouped.values()) {
            if (group == null) {
                continue;
            }
            for (DlcItem item : group) {
                if (item == null) {
                    continue;
                }
                itemById.put(item.getId(), item);
                String identifier = blank(item.getIdentifier());
                if (!identifier.isBlank()) {
                    itemsByIdentifier.computeIfAbsent(identifier, ignored -> new ArrayList<>()).add(item);
                }
            }
        }

        JsonArray changed = new JsonArray();
        JsonArray unknownIds = new JsonArray();
        JsonArray unknownIdentifiers = new JsonArray();
        List<String> ids = new ArrayList<>();
        List<String> identifiers = new ArrayList<>();
        // A null request yields no values. The single "id" and "identifier" fields come before the
        // "ids" and "identifiers" array entries, and duplicates are allowed here because
        // requestedItems removes them later.
        String singleId = request == null ? "" : blank(getString(request, "id"));
        if (!singleId.isBlank()) {
            ids.add(singleId);
        }
        String singleIdentifier = request == null ? "" : blank(getString(request, "identifier"));
        if (!singleIdentifier.isBlank()) {
            identifiers.add(singleIdentifier);
        }
        ids.addAll(readStringArray(request, "ids"));
        identifiers.addAll(readStringArray(request, "identifiers"));
        // Only a request naming nothing at all is rejected here. A request whose names are all
        // unknown still succeeds with empty changes and filled unknown lists.
        if (ids.isEmpty() && identifiers.isEmpty()) {
            return error(400, "ids_empty", "No DLC id or identifier was provided.");
        }

        // Ambiguity is checked before any state changes. Any identifier matching more than one
        // item aborts with 409 and lists all matching ids and names. For example, "x" shared by
        // items a and b gives {identifier:"x", ids:["a","b"], names:[...]}.
        JsonArray ambiguousIdentifiers = new JsonArray();
        for (String identifier : identifiers) {
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            List<DlcItem> matches = itemsByIdentifier.get(identifier);
            if (matches == null || matches.size() <= 1) {
                continue;
            }
            JsonObject ambiguous = new JsonObject();
            ambiguous.addProperty("identifier", identifier);
            JsonArray matchedIds = new JsonArray();
            JsonArray matchedNames = new JsonArray();
            for (DlcItem match : matches) {
                if (match == null) {
                    continue;
                }
                matchedIds.add(blank(match.getId()));
                matchedNames.add(blank(match.getName()));
            }
            ambiguous.add("ids", matchedIds);
            ambiguous.add("names", matchedNames);
            ambiguousIdentifiers.add(ambiguous);
        }
        if (ambiguousIdentifiers.size() > 0) {
            JsonObject root = new JsonObject();
            root.addProperty("ok", false);
            JsonObject error = new JsonObject();
            error.addProperty("code", "ambiguous_identifier");
            error.addProperty("message", "One or more identifiers matched multiple DLC entries.");
            error.add("ambiguousIdentifiers", ambiguousIdentifiers);
            root.add("error", error);
            return new ApiResult(409, root);
        }

        // Items are keyed by id and kept in request order. putIfAbsent ensures an item named both
        // by id and by identifier is changed and reported once.
        LinkedHashMap<String, DlcItem> requestedItems = new LinkedHashMap<>();
        for (String id : ids) {
            if (id == null || id.isBlank()) {
                continue;
            }
            DlcItem item = itemById.get(id);
            if (item == null) {
                unknownIds.add(id);
                continue;
            }
            requestedItems.putIfAbsent(id, item);
        }
        for (String identifier : identifiers) {
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            List<DlcItem> matches = itemsByIdentifier.get(identifier);
            if (matches == null || matches.isEmpty()) {
                unknownIdentifiers.add(identifier);
                continue;
            }
            // The ambiguity check has already returned for multi-match identifiers, so this list
            // holds exactly one item.
            DlcItem item = matches.get(0);
            requestedItems.putIfAbsent(item.getId(), item);
        }

        JsonArray linkedChanges = new JsonArray();
        // On enable, missing dependencies join the plan. Conflicts are checked over requested
        // items plus those dependencies, and any conflict returns 409 before a single override is
        // written.
        if (enabled) {
            DlcRuntimeState.DependencyBatchResult dependencyResult = DlcRuntimeState.collectMissingDependencies(requestedItems.values());
            LinkedHashMap<String, DlcItem> plannedItems = new LinkedHashMap<>(requestedItems);
            for (DlcItem item : dependencyResult.getItemsToEnable()) {
                if (item != null) {
                    plannedItems.putIfAbsent(item.getId(), item);
                }
            }
            DlcRuntimeState.ConflictBatchResult conflictResult = DlcRuntimeState.collectConflicts(plannedItems.values());
            if (!conflictResult.getLines().isEmpty()) {
                JsonObject root = new JsonObject();
                root.addProperty("ok", false);
                JsonObject error = new JsonObject();
                error.addProperty("code", "conflicts_detected");
                error.addProperty("message", "One or more DLC conflicts prevent enabling the requested items.");
                JsonArray conflicts = new JsonArray();
                for (DlcRuntimeState.ConflictLine line : conflictResult.getLines()) {
                    JsonObject conflict = new JsonObject();
                    // Conflict lines carry names that are looked up by identifier. When the lookup
                    // gives null, toConflictItemJson reports the raw name as identifier and name,
                    // with an empty id.
                    DlcItem left = DlcRuntimeState.getItemByIdentifier(line.getLeftName());
                    DlcItem right = DlcRuntimeState.getItemByIdentifier(line.getRightName());
                    conflict.add("left", toConflictItemJson(left, line.getLeftName()));
                    conflict.add("right", toConflictItemJson(right, line.getRightName()));
                    conflicts.add(conflict);
                }
                error.add("conflicts", conflicts);
                // Copies are added so the error body does not share arrays with the success
                // response path.
                error.add("unknownIds", unknownIds.deepCopy());
                error.add("unknownIdentifiers", unknownIdentifiers.deepCopy());
                root.add("error", error);
                return new ApiResult(409, root);
            }
            // Requested items are reported in "changes" with linked false. Added dependencies that
            // were not also requested go to "linkedChanges" with linked true.
            for (DlcItem item : requestedItems.values()) {
                applyOverrideState(item, true);
                changed.add(toChangeJson(item, true, false));
            }
            for (DlcItem item : dependencyResult.getItemsToEnable()) {
                if (item == null || requestedItems.containsKey(item.getId())) {
                    continue;
                }
                applyOverrideState(item, true);
                linkedChanges.add(toChangeJson(item, true, true));
            }
        } else {
            // On disable, every item that depends on a requested item, found recursively, is
            // disabled too.
            LinkedHashMap<String, DlcItem> linkedToDisable = new LinkedHashMap<>();
            for (DlcItem item : requestedItems.values()) {
                for (DlcItem dependent : DlcRuntimeState.collectDependentsRecursive(item)) {
                    if (dependent != null) {
                        linkedToDisable.putIfAbsent(dependent.getId(), dependent);
                    }
                }
            }
            // Only the collected dependents are passed here, not the requested items themselves;
            // the hidden dependencies returned join the linked set.
            Set<DlcItem> hiddenDependencies = DlcRuntimeState.collectHiddenDependenciesToDisable(linkedToDisable.values());
            for (DlcItem item : hiddenDependencies) {
                if (item != null) {
                    linkedToDisable.putIfAbsent(item.getId(), item);
                }
            }
            for (DlcItem item : requestedItems.values()) {
                applyOverrideState(item, false);
                changed.add(toChangeJson(item, false, false));
            }
            for (DlcItem item : linkedToDisable.values()) {
                if (item == null || requestedItems.containsKey(item.getId())) {
                    continue;
                }
                applyOverrideState(item, false);
                linkedChanges.add(toChangeJson(item, false, true));
            }
        }

        JsonObject data = new JsonObject();
        data.addProperty("enabled", enabled);
        data.add("changes", changed);
        data.add("linkedChanges", linkedChanges);
        data.add("unknownIds", unknownIds);
        data.add("unknownIdentifiers", unknownIdentifiers);
        // Listeners are notified only on this success path; every error return above leaves state
        // untouched and skips the notification.
        DlcServerApi.notifyClientStateChanged();
        return ok(data);
    }

    public static ApiResult applyDlc(JsonObject request) {
        ApiResult disabled = ensureEnabled();
        if (disabled != null) {
            return disabled;
        }

        // A null request or missing mode gives "" and so selects restart. The value is lowercased,
        // so "RELOAD" also selects hot reload.
        String normalizedMode = blank(getString(request, "mode")).toLowerCase(Locale.ROOT);
        ApplyMode applyMode;
        String responseMode;
        if (normalizedMode.isBlank() || "restart".equals(normalizedMode)) {
            applyMode = ApplyMode.RESTART_ONLY;
            responseMode = "restart";
        } else if ("reload".equals(normalizedMode)) {
            applyMode = ApplyMode.TRY_HOT_RELOAD;
            responseMode = "reload";
        } else {
            return error(400, "invalid_mode", "mode must be either 'restart' or 'reload'.");
        }

        Map<DlcType, List<DlcItem>> grouped = scanDlcItemsForApi();
        List<DlcItem> items = new ArrayList<>();
        for (List<DlcItem> group : grouped.values()) {
            if (group == null) {
                continue;
            }
            items.addAll(group);
        }

        // Counts and lists items whose overridden flag differs from the baseline, recording the
        // flag they will be applied with.
        JsonArray appliedChanges = new JsonArray();
        int changedCount = 0;
        for (DlcItem item : items) {
            if (item == null || item.getId() == null) {
                continue;
            }
            if (!DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled())) {
                continue;
            }
            changedCount++;
            JsonObject applied = new JsonObject();
            applied.addProperty("id", item.getId());
            applied.addProperty("enabled", item.isEnabled());
            appliedChanges.add(applied);
        }
        // With nothing pending, the request fails before DlcApplier is called, so no baseline
        // changes.
        if (changedCount == 0) {
            return error(400, "changes_empty", "No pending DLC changes were provided.");
        }

        // The full item list is passed, not just the changed items, with each flag already set
        // from its override.
        DlcApplier.ApplyResult result = DlcApplier.apply(items, applyMode);
        for (DlcItem item : items) {
            if (item == null || item.getId() == null) {
                continue;
            }
            // Each item's current flag becomes its new baseline and its override is dropped,
            // whatever the apply result reports.
            DlcRuntimeState.updateBaseline(item.getId(), item.isEnabled());
            DlcRuntimeState.clearOverride(item.getId());
        }
        DlcServerApi.notifyClientStateChanged();

        JsonObject data = new JsonObject();
        data.addProperty("mode", responseMode);
        data.addProperty("changedCount", changedCount);
        data.addProperty("requiresRestart", result.requiresRestart());
        data.addProperty("hotReloaded", result.hotReloaded());
        data.add("appliedChanges", appliedChanges);
        data.add("messages", toStringArray(result.messages()));
        return ok(data);
    }

    /**
     * Every API path that toggles or applies goes through this method, so baselines and overrides
     * are applied the same way each time.
     */
    private static Map<DlcType, List<DlcItem>> scanDlcItemsForApi() {
        Map<DlcType, List<DlcItem>> grouped = new DlcScanner().scan();
        List<DlcItem> allItems = new ArrayList<>();
        for (List<DlcItem> group : grouped.values()) {
            if (group == null) {
                continue;
            }
            for (DlcItem item : group) {
                if (item == null) {
                    continue;
                }
                allItems.add(item);
                // Called with the scanned flag, before the override replaces it on the item.
                DlcRuntimeState.ensureBaseline(item.getId(), item.isEnabled());
                Boolean override = DlcRuntimeState.getOverride(item.getId());
                if (override != null) {
                    // The scanned item is changed in place, so the returned map carries overridden
                    // flags to callers.
                    item.setEnabled(override);
                }
            }
        }
        // The index is rebuilt from this scan before callers use lookups such as
        // getItemByIdentifier.
        DlcRuntimeState.updateItemIndex(allItems);
        return grouped;
    }

    /**
     * Items with a null or blank id are ignored.
     */
    private static void applyOverrideState(DlcItem item, boolean enabled) {
        if (item == null || item.getId() == null || item.getId().isBlank()) {
            return;
        }
        Boolean baseline = DlcRuntimeState.getBaselineEnabled(item.getId());
        // Returning to the baseline clears the override, so the item is no longer pending.
        // Otherwise an override is stored, including when no baseline exists. For example, with
        // baseline true, disabling stores false, and enabling again clears it.
        if (baseline != null && baseline == enabled) {
            DlcRuntimeState.clearOverride(item.getId());
        } else {
            DlcRuntimeState.setOverride(item.getId(), enabled);
        }
    }

    /**
     * pending is computed against the target flag passed in, not the item's current flag.
     */
    private static JsonObject toChangeJson(DlcItem item, boolean enabled, boolean linked) {
        JsonObject entry = new JsonObject();
        // A null item still yields an entry, holding only enabled and linked.
        if (item == null) {
            entry.addProperty("enabled", enabled);
            entry.addProperty("linked", linked);
            return entry;
        }
        entry.addProperty("id", blank(item.getId()));
        entry.addProperty("identifier", blank(item.getIdentifier()));
        entry.addProperty("name", resolveApiDisplayName(item));
        entry.addProperty("enabled", enabled);
        entry.addProperty("pending", DlcRuntimeState.isBaselineDifferent(item.getId(), enabled));
        entry.addProperty("linked", linked);
        return entry;
    }

    private static JsonObject toConflictItemJson(DlcItem item, String fallbackIdentifier) {
        JsonObject json = new JsonObject();
        json.addProperty("id", item == null ? "" : blank(item.getId()));
        json.addProperty("identifier", item == null ? blank(fallbackIdentifier) : blank(item.getIdentifier()));
        json.addProperty("name", item == null ? blank(fallbackIdentifier) : resolveApiDisplayName(item));
        return json;
    }

    /**
     * Resolution order is the en_us display name, then the first non-blank display name in map
     * iteration order, then name, then identifier. For example, {"de_de":"X"} with no en_us gives
     * "X".
     */
    private static String resolveApiDisplayName(DlcItem item) {
        if (item == null) {
            return "";
        }
        Map<String, String> displayNames = item.getDisplayNames();
        if (displayNames != null && !displayNames.isEmpty()) {
            String english = blank(displayNames.get("en_us"));
            if (!english.isBlank()) {
                return english;
            }
            for (String value : displayNames.values()) {
                if (value != null && !value.isBlank()) {
                    return value;
                }
            }
        }
        String name = blank(item.getName());
        return name.isBlank() ? blank(item.getIdentifier()) : name;
    }

    /**
     * A missing or non-array key gives an empty list, and non-primitive elements such as objects
     * or JSON nulls are skipped.
     */
    private static List<String> readStringArray(JsonObject obj, String key) {
        if (obj == null || !obj.has(key) || !obj.get(key).isJsonArray()) {
            return List.of();
        }
        List<String> values = new ArrayList<>();
        obj.getAsJsonArray(key).forEach(element -> {
            if (element == null || !element.isJsonPrimitive()) {
                return;
            }
            // Numeric primitives come back as text, so ["a", 1, ""] gives ["a", "1"], with the
            // blank entry dropped.
            String value = blank(element.getAsString());
            if (!value.isBlank()) {
                values.add(value);
            }
        });
        return values;
    }

    /**
     * A null object, a missing key or a JSON null gives "".
     */
    private static String getString(JsonObject obj, String key) {
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) {
            return "";
        }
        try {
            return blank(obj.get(key).getAsString());
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Null elements become "", and all other elements become their toString text.
     */
    private static JsonArray toStringArray(List<?> values) {
        JsonArray array = new JsonArray();
        if (values == null) {
            return array;
        }
        for (Object value : values) {
            array.add(value == null ? "" : value.toString());
        }
        return array;
    }

    /**
     * Entries with a null key are skipped, and null values become "".
     */
    private static JsonObject toJsonObject(Map<String, String> values) {
        JsonObject object = new JsonObject();
        if (values == null) {
            return object;
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            object.addProperty(entry.getKey(), blank(entry.getValue()));
        }
        return object;
    }

    /**
     * Success envelope with status 200; null data becomes an empty object so "data" is always
     * present.
     */
    private static ApiResult ok(JsonObject data) {
        JsonObject root = new JsonObject();
        root.addProperty("ok", true);
        root.add("data", data == null ? new JsonObject() : data);
        return new ApiResult(200, root);
    }

    /**
     * Runs an entry for the DLC link, which has its own password and answers whether or not the
     * HTTP API is on.
     */
    static ApiResult forLink(java.util.function.Supplier<ApiResult> entry) {
        // The flag is removed in finally, so it does not stay set on the thread when the entry
        // returns or throws.
        FOR_LINK.set(true);
        try {
            return entry.get();
        } finally {
            FOR_LINK.remove();
        }
    }

    /**
     * Returns null to mean the call may proceed. Otherwise it returns the 503 result the caller
     * must hand back unchanged.
     */
    private static ApiResult ensureEnabled() {
        if (FOR_LINK.get() || DlcPathConfig.isApiEnabled()) {
            return null;
        }
        return error(503, "api_disabled", "API is disabled.");
    }

    private static ApiResult error(int status, String code, String message) {
        JsonObject root = new JsonObject();
        root.addProperty("ok", false);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        root.add("error", error);
        return new ApiResult(status, root);
    }

    /**
     * Maps null to "" so JSON string fields and isBlank checks never see null.
     */
    private static String blank(String value) {
        return value == null ? "" : value;
    }

    /**
     * Status plus the full JSON envelope built by ok or error.
     */
    public record ApiResult(int status, JsonObject body) {
        public boolean ok() {
            // Success needs a 2xx status and a body whose "ok" member is true.
            return status >= 200 && status < 300 && body != null && body.has("ok") && body.get("ok").getAsBoolean();
        }

        /**
         * data and error return a new empty object when the member is missing or not an object, so
         * callers need no null checks.
         */
        public JsonObject data() {
            if (body == null || !body.has("data") || !body.get("data").isJsonObject()) {
                return new JsonObject();
            }
            return body.getAsJsonObject("data");
        }

        public JsonObject error() {
            if (body == null || !body.has("error") || !body.get("error").isJsonObject()) {
                return new JsonObject();
            }
            return body.getAsJsonObject("error");
        }
    }
}
