/*
 * Builds the client DLC screen from a fresh scan of the DLC roots. Each item's scanned state is
 * recorded as its baseline, and any staged override is laid over it before the rows are drawn.
 * buildWidgets rebuilds the toggles, the link buttons and the bottom bar together, and
 * method_25394 moves the row buttons into place on each frame from the scroll offset. Toggling
 * goes through setEnabled, which stages overrides in DlcRuntimeState. apply writes them through
 * DlcApplier and makes the result the new baseline. Scroll survives a trip to a child screen
 * through savedScroll.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.ApplyMode;
import com.selladex.dlc_manager.core.DlcApplier;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcRuntimeState;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.core.DlcTooltipLoader;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * The main DLC screen: the items of the DLC roots with their names in the player's language and
 * their state. Turning one on pulls in its dependencies and is refused on a conflict; turning one
 * off also turns off what depends on it. Changes are staged until Apply writes them to disk.
 */
public class DlcMaLiLibScreen extends class_437 implements DlcReturnPositionHost {
    /**
     * Row pitch in pixels. The list starts at LIST_TOP, and visibleRows leaves 56 pixels at the
     * bottom for the status line and the buttons.
     */
    private static final int ROW_HEIGHT = 22;
    private static final int LIST_TOP = 40;

    private final class_437 parent;
    private final List<DlcItem> items = new ArrayList<>();
    /**
     * rows, toggles and links share indices: entry i of each belongs to the same non-hidden item.
     */
    private final List<DlcItem> rows = new ArrayList<>();
    private final List<class_4185> toggles = new ArrayList<>();
    private final List<class_4185> links = new ArrayList<>();
    private int scroll;
    /**
     * -1 means nothing is saved. method_25426 reads it once and resets it.
     */
    private int savedScroll = -1;
    private String statusText = "";

    public DlcMaLiLibScreen(class_437 parent) {
        super(class_2561.method_43471("dlc_manager.main.title"));
        this.parent = parent;
    }

    @Override
    public void rememberReturnPosition() {
        savedScroll = scroll;
    }

    @Override
    protected void method_25426() {
        scroll = Math.max(0, savedScroll);
        savedScroll = -1;
        loadItems();
        buildWidgets();
    }

    /** Scans the roots and lays the staged changes over the items, as the API does. */
    private void loadItems() {
        items.clear();
        new DlcScanner().scan().values().forEach(items::addAll);
        for (DlcItem item : items) {
            // The baseline gets the scanned state before any override is laid on, so the pending
            // marks compare against what the scan found.
            DlcRuntimeState.ensureBaseline(item.getId(), item.isEnabled());
            Boolean override = DlcRuntimeState.getOverride(item.getId());
            if (override != null) {
                item.setEnabled(override);
            }
        }
        // The index is refreshed after the overrides, so it is built from the staged states.
        DlcRuntimeState.updateItemIndex(items);
        if (DlcPathConfig.isPresetFuncOn()) {
            DlcPresetRuntimeState.reload();
        }
    }

    private void buildWidgets() {
        method_37067();
        rows.clear();
        toggles.clear();
        links.clear();
        for (DlcItem item : items) {
            if (!item.isHidden()) {
                rows.add(item);
            }
        }
        for (DlcItem item : rows) {
            // Buttons start far off at -10000, and method_25394 places them on each frame, since
            // their row depends on scroll.
            class_4185 toggle = class_4185.method_46430(class_2561.method_43473(), button -> toggle(item))
                    .method_46434(-10000, -10000, 50, 18).method_46431();
            toggles.add(toggle);
            method_37063(toggle);
            String url = item.getRedirectUrl();
            class_4185 link = url == null || url.isBlank() ? null : class_4185.method_46430(class_2561.method_43471("dlc_manager.main.link"),
                    button -> open(new DlcRedirectConfirmScreen(this, url, tipOf(item)))).method_46434(-10000, -10000, 40, 18).method_46431();
            // null is kept for items without a URL, so links stays aligned with rows.
            links.add(link);
            if (link != null) {
                method_37063(link);
            }
        }
        List<String> keys = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        keys.add("dlc_manager.main.apply");
        actions.add(this::apply);
        if (DlcPathConfig.isEnableAllButtonShown()) {
            keys.add("dlc_manager.main.enable_all");
            actions.add(this::enableAll);
        }
        if (DlcPathConfig.isPresetFuncOn()) {
            keys.add("dlc_manager.preset.title");
            actions.add(() -> open(new DlcPresetManagerScreen(this)));
        }
        if (DlcPathConfig.isUpdateManagerOn()) {
            keys.add("dlc_manager.main.updates");
            actions.add(() -> open(new DlcUpdateManagerScreen(this)));
        }
        keys.add("dlc_manager.server.list_title");
        actions.add(() -> open(new DlcServerListScreen(this)));
        keys.add("gui.back");
        actions.add(() -> class_310.method_1551().method_1507(parent));
        // The buttons share the width evenly, capped at 76, with 4-pixel gaps. At field_22789 427
        // with six keys, (427 - 20) / 6 - 4 = 63, and x = (427 - 6 * 67 + 4) / 2 = 14 centres the
        // bar.
        int width = Math.min(76, (this.field_22789 - 20) / keys.size() - 4);
        int x = (this.field_22789 - keys.size() * (width + 4) + 4) / 2;
        for (int i = 0; i < keys.size(); i++) {
            Runnable action = actions.get(i);
            method_37063(class_4185.method_46430(class_2561.method_43471(keys.get(i)), button -> action.run())
                    .method_46434(x, this.field_22790 - 28, width, 20).method_46431());
            x += width + 4;
        }
    }

    private void open(class_437 screen) {
        // Scroll is remembered before switching, so coming back can restore the same position.
        DlcReturnPositionHost.remember(this);
        class_310.method_1551().method_1507(screen);
    }

    private static String tipOf(DlcItem item) {
        return DlcTooltipLoader.resolveLang(item.getTooltips(), CrossPlatformRuntime.languageCode(), "");
    }

    private int visibleRows() {
        // At field_22790 240 this gives (240 - 40 - 56) / 22 = 6 rows. It is never fewer than 1.
        return Math.max(1, (this.field_22790 - LIST_TOP - 56) / ROW_HEIGHT);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, this.method_25440(), this.field_22789 / 2, 14, 0xFFFFFF);
        // Clamped on each frame because the row count or the height may have changed. With fewer
        // rows than fit, the upper bound is negative and scroll becomes 0.
        scroll = Math.max(0, Math.min(scroll, rows.size() - visibleRows()));
        String lang = CrossPlatformRuntime.languageCode();
        List<class_5481> tooltip = null;
        for (int i = 0; i < rows.size(); i++) {
            DlcItem item = rows.get(i);
            int row = i - scroll;
            boolean shown = row >= 0 && row < visibleRows();
            int y = LIST_TOP + row * ROW_HEIGHT;
            // Only an item that is off can show as blocked, so an enabled item can always be
            // turned off.
            boolean blocked = !item.isEnabled() && DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier());
            place(toggles.get(i), shown, this.field_22789 - 80, y);
            toggles.get(i).field_22763 = shown && !blocked;
            toggles.get(i).method_25355(class_2561.method_43471(item.isEnabled() ? "options.on" : "options.off"));
            if (links.get(i) != null) {
                place(links.get(i), shown, this.field_22789 - 124, y);
            }
            if (!shown) {
                continue;
            }
            // The * mark shows a staged state that differs from the baseline.
            boolean pending = DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled());
            guiGraphics.method_51439(this.field_22793, DlcTextFormatter.parse(item.resolveDisplayName(lang) + (pending ? " *" : "")),
                    30, y + 5, blocked ? 0x808080 : item.isEnabled() ? 0xE6E6E6 : 0xA0A0A0, false);
            // The hover area runs from x 30 up to the link column, so hovering over the buttons
            // shows no item tooltip.
            if (mouseY >= y && mouseY < y + ROW_HEIGHT && mouseX >= 30 && mouseX < this.field_22789 - 124) {
                tooltip = tooltipOf(item, blocked, lang);
            }
        }
        guiGraphics.method_25300(this.field_22793, statusText, this.field_22789 / 2, this.field_22790 - 44, 0xFFAA55);
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
        // Drawn after the widgets so that it lies on top of them.
        if (tooltip != null && !tooltip.isEmpty()) {
            guiGraphics.method_51447(this.field_22793, tooltip, mouseX, mouseY);
        }
    }

    private static void place(class_4185 button, boolean shown, int x, int y) {
        button.field_22764 = shown;
        // Hidden buttons are moved to -10000 as well as flagged, which matches where buildWidgets
        // first put them.
        button.method_46421(shown ? x : -10000);
        button.method_46419(shown ? y : -10000);
    }

    private List<class_5481> tooltipOf(DlcItem item, boolean blocked, String lang) {
        List<class_5481> lines = new ArrayList<>(DlcTextFormatter.splitMultiline(this.field_22793, tipOf(item), 220));
        if (blocked) {
            // For a blocked item, the blocker names in the player's language are added below the
            // tip, wrapped at the same 220.
            lines.addAll(this.field_22793.method_1728(class_2561.method_43469("dlc_manager.main.blocked",
                    String.join(", ", DlcPresetRuntimeState.getDlcBlockerNames(item.getIdentifier(), lang))), 220));
        }
        return lines;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        if (vertical == 0) {
            return false;
        }
        // Wheel up moves one row up, within the same bounds that method_25394 uses.
        scroll = Math.max(0, Math.min(rows.size() - visibleRows(), scroll + (vertical > 0 ? -1 : 1)));
        return true;
    }

    private void toggle(DlcItem item) {
        statusText = "";
        // Only turning an alarm item on asks first, and the confirm screen stages it later through
        // setEnabled. Turning an item off needs no confirmation.
        if (!item.isEnabled() && item.isAlarm()) {
            open(new DlcAlarmConfirmScreen(this, tipOf(item), () -> setEnabled(item, true)));
            return;
        }
        setEnabled(item, !item.isEnabled());
    }

    /** Stages the change: on, with the missing dependencies unless that makes a conflict; off, with the dependents. */
    private boolean setEnabled(DlcItem item, boolean enable) {
        // The API rebuilds the index from its own scan; the rules and the staged states must reach this screen's items.
        DlcRuntimeState.updateItemIndex(items);
        // changed starts with the item itself and then gains either its missing dependencies or
        // its dependents. Every one of them receives the same target state.
        List<DlcItem> changed = new ArrayList<>(List.of(item));
        if (enable) {
            changed.addAll(DlcRuntimeState.collectMissingDependencies(List.of(item)).getItemsToEnable());
            // Conflicts are checked over the item plus its pulled-in dependencies. Any conflict
            // refuses the whole change, stages nothing and names each pair in statusText.
            List<DlcRuntimeState.ConflictLine> conflicts = DlcRuntimeState.collectConflicts(changed).getLines();
            if (!conflicts.isEmpty()) {
                List<String> pairs = new ArrayList<>();
                for (DlcRuntimeState.ConflictLine line : conflicts) {
                    pairs.add(displayName(line.getLeftName()) + " / " + displayName(line.getRightName()));
                }
                statusText = class_2561.method_43469("dlc_manager.main.conflict", String.join(", ", pairs)).getString();
                return false;
            }
        } else {
            List<DlcItem> dependents = DlcRuntimeState.collectDependentsRecursive(item);
            changed.addAll(dependents);
            // Hidden dependencies reached through the dependents are collected too, because hidden
            // items have no row of their own.
            changed.addAll(DlcRuntimeState.collectHiddenDependenciesToDisable(dependents));
        }
        for (DlcItem each : changed) {
            Boolean baseline = DlcRuntimeState.getBaselineEnabled(each.getId());
            // An item set back to its baseline loses its override instead, so its pending mark
            // disappears. For example, turning on and then off an item whose baseline is off
            // leaves no override.
            if (baseline != null && baseline == enable) {
                DlcRuntimeState.clearOverride(each.getId());
            } else {
                DlcRuntimeState.setOverride(each.getId(), enable);
            }
        }
        return true;
    }

    private static String displayName(String identifier) {
        DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
        // Unknown identifiers are shown as they are.
        return item == null ? identifier : item.resolveDisplayName(CrossPlatformRuntime.languageCode());
    }

    private void enableAll() {
        statusText = "";
        for (DlcItem item : rows) {
            // Alarm items are skipped because they need a confirmation, and items that are off and
            // blocked by a preset are left alone. Each item goes through setEnabled, so after
            // several conflicts statusText holds only the last refusal.
            if (!item.isEnabled() && item.isAllowEnableByAll() && !item.isAlarm()
                    && !DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier())) {
                setEnabled(item, true);
            }
        }
    }

    private void apply() {
        // Writes every item with RESTART_ONLY. It then makes each current state the baseline and
        // drops its override, so no row stays marked as pending.
        DlcApplier.ApplyResult result = DlcApplier.apply(items, ApplyMode.RESTART_ONLY);
        for (DlcItem item : items) {
            DlcRuntimeState.updateBaseline(item.getId(), item.isEnabled());
            DlcRuntimeState.clearOverride(item.getId());
        }
        if (DlcPathConfig.isPresetFuncOn()) {
            DlcPresetRuntimeState.syncStatusFromRuntime();
        }
        List<String> lines = new ArrayList<>(result.messages());
        // An empty message list still gives the result screen one line.
        if (lines.isEmpty()) {
            lines.add(class_2561.method_43471("dlc_manager.main.nothing").getString());
        }
        if (result.requiresRestart()) {
            lines.add(class_2561.method_43471("dlc_manager.main.restart").getString());
        }
        open(new DlcSingleButtonScreen(this, class_2561.method_43471("dlc_manager.main.applied_title"),
                class_2561.method_43470(String.join("\n", lines)), class_2561.method_43471("gui.back")));
    }

    /** Reads the items and their staged states again and lays the rows out, as after a preset change. */
    public void refreshAfterStateChange() {
        loadItems();
        buildWidgets();
    }
}
