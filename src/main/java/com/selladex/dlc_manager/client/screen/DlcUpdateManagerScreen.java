/*
 * Shows the update history of the installed DLC content and of the manager itself as a scrollable
 * list of rows, each with an optional action button. Below the list are buttons to import an
 * update zip, open a URL import screen, check a release repository for pack updates and go back.
 * refreshData loads a snapshot from the DLC root and has DlcUpdateRowPlanner turn it into rows. It
 * copies each row's fields into parallel lists that share one index, then rebuilds all widgets. A
 * row button opens a yes/no dialog; a yes runs the update, reapply or rollback on a background
 * thread, and the result is handed back to the client thread, which shows a result, missing-file
 * or download screen.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateFilePicker;
import com.selladex.dlc_manager.client.update.DlcUpdateMeta;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateRowPlanner;
import com.selladex.dlc_manager.client.update.DlcUpdateRuntime;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class DlcUpdateManagerScreen extends class_437 {
  /**
   * Screen that the back button reopens.
   */
  private final class_437 parent;
  private class_4185 importButton;
  private class_4185 urlButton;
  private class_4185 backButton;
  private class_4185 packUpdateButton;
  /**
   * Index of the first row drawn; drawHistoryList and handleMouseScrolled keep it between 0 and
   * maxScroll.
   */
  private int scrollIndex;
  /**
   * Index-aligned with every row list below: entry i of history, rollbackTargets, rowActions,
   * rowTypes and the two display lists describes the same row. drawHistoryList and the click
   * handler both cope with a null entry.
   */
  private List<DlcUpdateMeta> history = List.of();
  /**
   * One button per history row in the same order, including rows whose action is NONE, which keep
   * a hidden button. The list object is kept and refilled by buildWidgets, so the click handler
   * can find a row by the button's position.
   */
  private List<class_4185> rollbackButtons = new ArrayList<>();
  /**
   * Version string a rollback row passes to its confirm dialog; a null or blank target makes that
   * row's button do nothing.
   */
  private List<String> rollbackTargets = List.of();
  private List<DlcUpdateRowPlanner.Action> rowActions = List.of();
  private List<DlcUpdateRowPlanner.Type> rowTypes = List.of();
  private List<String> rowDisplayOld = List.of();
  private List<String> rowDisplayNew = List.of();
  /**
   * The three strings come from the client snapshot and are shown in the header; rollbackFrom is
   * drawn only while rolledBackMode is true.
   */
  private String currentVersion;
  private String baseVersion;
  private String rollbackFrom;
  private boolean rolledBackMode;
  private DlcUpdateService.UpdateCheckResult updateCheck;
  /**
   * When true, an extra description line is drawn and the list moves down 12 pixels;
   * handleMouseScrolled must add the same 12 to stay in step.
   */
  private boolean hasVisibleUpdates;
  /**
   * True from the start of a background task until its result is handled on the client thread; it
   * blocks closing and keeps row buttons inactive.
   */
  private boolean applyingUpdates;

  public DlcUpdateManagerScreen(class_437 parent) {
    super(class_2561.method_43471("dlc_manager.update.manager_title"));
    this.parent = parent;
  }

  @Override
  protected void method_25426() {
    // Every time this screen is shown again, including when a confirm dialog returns here, the
    // data is reloaded and all widgets are rebuilt.
    refreshData();
  }

  public void refreshData() {
    DlcUpdateRuntime.ClientUpdateSnapshot snapshot = DlcUpdateRuntime.loadClientSnapshot(DlcPaths.dlcRoot());
    this.currentVersion = snapshot.currentVersion;
    this.baseVersion = snapshot.baseVersion;
    this.rollbackFrom = snapshot.rollbackFrom;
    this.rolledBackMode = snapshot.rolledBackMode;
    this.updateCheck = snapshot.updateCheck;
    // Reset first so that a stale flag never survives a reload, even though the plan value
    // overwrites it below.
    this.hasVisibleUpdates = false;

    DlcSelfUpdateService.SelfUpdateHistory selfHistory = DlcSelfUpdateService.loadHistory();
    DlcUpdateRowPlanner.PlanResult plan = DlcUpdateRowPlanner.planClientRows(
      snapshot.history,
      selfHistory,
      snapshot.updateCheck,
      snapshot.rolledBackMode,
      snapshot.baseVersion,
      snapshot.currentVersion);
    // Each list is sized to the row count and filled in plan order, so index i in every list
    // refers to plan.rows entry i.
    List<DlcUpdateMeta> rows = new ArrayList<>(plan.rows.size());
    List<String> targets = new ArrayList<>(plan.rows.size());
    List<DlcUpdateRowPlanner.Action> actions = new ArrayList<>(plan.rows.size());
    List<DlcUpdateRowPlanner.Type> types = new ArrayList<>(plan.rows.size());
    List<String> displayOld = new ArrayList<>(plan.rows.size());
    List<String> displayNew = new ArrayList<>(plan.rows.size());
    for (DlcUpdateRowPlanner.UpdateRow row : plan.rows) {
      rows.add(row.meta);
      targets.add(row.rollbackTarget);
      actions.add(row.action);
      types.add(row.type);
      displayOld.add(row.displayOldVersion);
      displayNew.add(row.displayNewVersion);
    }
    // The fields are replaced only after every list is complete; buildWidgets has to run after
    // this because it reads history and rowActions.
    hasVisibleUpdates = plan.hasVisibleUpdates;
    history = rows;
    rollbackTargets = targets;
    rowActions = actions;
    rowTypes = types;
    rowDisplayOld = displayOld;
    rowDisplayNew = displayNew;
    buildWidgets();
  }

  /**
   * Clears every widget, then adds the four bottom buttons in a centred row and one hidden row
   * button per history entry.
   */
  private void buildWidgets() {
    method_37067();
    int baseButtonWidth = 120;
    int buttonHeight = 20;
    int bottomY = this.field_22790 - 40;
    int gap = 10;
    int total = this.field_22789 - 40;
    // Width of four buttons with three 10-pixel gaps inside the screen less 40 pixels of margin.
    // For example, at screen width 480: total 440, dynamicWidth (440 - 30) / 4 = 102.
    int dynamicWidth = (total - (gap * 3)) / 4;
    // The computed width is used only when it lies strictly between 80 and 120; otherwise 120 is
    // used. With 102 the buttons are 102 wide, while a screen 854 wide gives 196 and falls back to
    // 120.
    int buttonWidth = (dynamicWidth > 80 && dynamicWidth < baseButtonWidth) ? dynamicWidth : baseButtonWidth;
    int contentWidth = (buttonWidth * 4) + (gap * 3);
    // Centres the row with a left margin of at least 20 pixels. At width 854 the content is 510
    // wide, giving startX 172; at width 300 the content is still 510 wide and startX clamps to 20,
    // so the row runs past the right edge.
    int startX = Math.max(20, (this.field_22789 - contentWidth) / 2);
    this.importButton = class_4185.method_46430(
      class_2561.method_43471("dlc_manager.update.import"),
      button -> importUpdate()
    ).method_46434(startX, bottomY, buttonWidth, buttonHeight).method_46431();
    int secondX = startX + buttonWidth + gap;
    this.urlButton = class_4185.method_46430(
      class_2561.method_43471("dlc_manager.update.import_url"),
      button -> class_310.method_1551().method_1507(new DlcUpdateUrlScreen(this))
    ).method_46434(secondX, bottomY, buttonWidth, buttonHeight).method_46431();
    int packUpdateX = secondX + buttonWidth + gap;
    this.packUpdateButton = class_4185.method_46430(
      class_2561.method_43471("dlc_manager.pack_update.check_button"),
      button -> checkPackUpdate()
    ).method_46434(packUpdateX, bottomY, buttonWidth, buttonHeight).method_46431();
    // Active only when a repository URL is configured. checkPackUpdate disables it for the length
    // of its own check and turns it back on when the check ends.
    this.packUpdateButton.field_22763 = hasPackUpdateRepoConfigured();
    int backX = packUpdateX + buttonWidth + gap;
    this.backButton = class_4185.method_46430(
      class_2561.method_43471("gui.back"),
      button -> class_310.method_1551().method_1507(parent)
    ).method_46434(backX, bottomY, buttonWidth, buttonHeight).method_46431();
    method_37063(this.importButton);
    method_37063(this.urlButton);
    method_37063(this.packUpdateButton);
    method_37063(this.backButton);

    // The old row buttons were already removed from the screen by method_37067 above, so the list
    // only needs emptying before it is refilled.
    rollbackButtons.clear();
    for (int i = 0; i < history.size(); i++) {
      // When rowActions is shorter than history, the row counts as NONE, which gets the rollback
      // label but stays hidden when drawn.
      DlcUpdateRowPlanner.Action action = (i < rowActions.size()) ? rowActions.get(i) : DlcUpdateRowPlanner.Action.NONE;
      class_2561 label;
      switch (action) {
        case UPDATE:
          label = class_2561.method_43471("dlc_manager.update.apply");
          break;
        case REUPDATE:
          label = class_2561.method_43471("dlc_manager.update.reapply");
          break;
        case MANAGER_ROLLBACK:
        case ROLLBACK:
        default:
          label = class_2561.method_43471("dlc_manager.update.rollback");
          break;
      }
      // Update and reapply buttons are 80 pixels wide and all others 50; drawHistoryList uses the
      // same rule to right-align each button.
      int btnWidth = (action == DlcUpdateRowPlanner.Action.REUPDATE || action == DlcUpdateRowPlanner.Action.UPDATE) ? 80 : 50;
      class_4185 button = class_4185.method_46430(label, btn -> {
        // The row is found from the clicked button's position in rollbackButtons, which matches
        // history order. The handler reads the row lists at click time, so it always acts on the
        // latest refresh.
        int idx = rollbackButtons.indexOf(btn);
        if (idx >= 0 && idx < rowActions.size()) {
          DlcUpdateRowPlanner.Action chosenAction = rowActions.get(idx);
          // Both rollback actions need a non-blank target version, while update and reapply take
          // the old and new version pairs from the row's meta.
          if (chosenAction == DlcUpdateRowPlanner.Action.MANAGER_ROLLBACK) {
            String target = rollbackTargets.get(idx);
            if (target != null && !target.isBlank()) {
              confirmManagerRollback(target);
            }
            return;
          }
          if (chosenAction == DlcUpdateRowPlanner.Action.ROLLBACK) {
            String target = rollbackTargets.get(idx);
            if (target != null && !target.isBlank()) {
              confirmRollback(target);
            }
            return;
          }
          if (chosenAction == DlcUpdateRowPlanner.Action.REUPDATE) {
            DlcUpdateMeta meta = (idx < history.size()) ? history.get(idx) : null;
            if (meta != null) {
              confirmReupdate(meta.getBaseOld(), meta.getDlcOld(), meta.getBaseNew(), meta.getDlcNew());
            }
            return;
          }
          if (chosenAction == DlcUpdateRowPlanner.Action.UPDATE) {
            DlcUpdateMeta meta = (idx < history.size()) ? history.get(idx) : null;
            if (meta != null) {
              confirmApply(meta.getBaseOld(), meta.getDlcOld(), meta.getBaseNew(), meta.getDlcNew());
            }
          }
        }
      }).method_46434(-10000, -10000, btnWidth, 16).method_46431();
      button.field_22764 = false;
      method_37063(button);
      rollbackButtons.add(button);
    }
  }

  @Override
  public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
    DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
    int centerX = this.field_22789 / 2;
    // The header advances y by 16, 14 and 14 from 20, plus 12 for each optional line below. This
    // gives a list top of 64 when neither optional line shows, and handleMouseScrolled rebuilds
    // the same sum.
    int y = 20;
    guiGraphics.method_27534(this.field_22793, this.method_25440(), centerX, y, 0xFFFFFF);
    y += 16;
    guiGraphics.method_27534(
      this.field_22793,
      class_2561.method_43469("dlc_manager.update.base", baseVersion),
      centerX,
      y,
      0xC8C8C8);
    y += 14;
    guiGraphics.method_27534(
      this.field_22793,
      class_2561.method_43469("dlc_manager.update.current", currentVersion),
      centerX,
      y,
      0xC8C8C8);
    y += 14;

    if (rolledBackMode) {
      // Blank versions show as the default version, so the pair always has text on both sides of
      // the "+".
      String currentPair = normalizeVersion(baseVersion) + "+" + normalizeVersion(currentVersion);
      guiGraphics.method_27534(
        this.field_22793,
        class_2561.method_43469("dlc_manager.update.rollback_info", rollbackFrom, currentPair),
        centerX,
        y,
        0xE6E6E6);
      y += 12;
    }

    if (hasVisibleUpdates) {
      guiGraphics.method_27534(
        this.field_22793,
        class_2561.method_43471("dlc_manager.update.desc"),
        centerX,
        y,
        0xE6E6E6);
      y += 12;
    }

    drawHistoryList(guiGraphics, y, mouseX, mouseY);

    // Widgets are drawn after the list, so row buttons appear at the positions drawHistoryList
    // just gave them in this frame.
    DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
  }

  private void drawHistoryList(class_332 guiGraphics, int startY, int mouseX, int mouseY) {
    int listTop = startY;
    int listBottom = this.field_22790 - 60;
    int lineHeight = 20;
    int totalLines = history.size();
    // At least one row is always counted as visible. For example, with screen height 240 and list
    // top 64: listBottom 180, visibleLines 116 / 20 = 5; with 8 rows, maxScroll is 3.
    int visibleLines = Math.max(1, (listBottom - listTop) / lineHeight);
    int maxScroll = Math.max(0, totalLines - visibleLines);
    // Pulls the index back when the list shrank after a refresh or the screen got taller.
    if (scrollIndex > maxScroll) {
      scrollIndex = maxScroll;
    }

    int y = listTop;
    int end = Math.min(totalLines, scrollIndex + visibleLines);
    for (int i = scrollIndex; i < end; i++) {
      DlcUpdateMeta meta = history.get(i);
      String base = meta == null ? null : meta.getBaseOld();
      String dlc = meta == null ? null : meta.getDlcOld();
      String newBase = meta == null ? null : meta.getBaseNew();
      String newDlc = meta == null ? null : meta.getDlcNew();
      // A blank new version means that half did not change, so the old value is used and the label
      // compares equal on that side.
      if (newBase == null || newBase.isBlank()) {
        newBase = base;
      }
      if (newDlc == null || newDlc.isBlank()) {
        newDlc = dlc;
      }
      // The planner's display text is preferred; only when it is missing are the normalized base
      // and DLC versions joined with "+".
      String oldVersion = (i < rowDisplayOld.size()) ? rowDisplayOld.get(i) : (normalizeVersion(base) + "+" + normalizeVersion(dlc));
      String newVersion = (i < rowDisplayNew.size()) ? rowDisplayNew.get(i) : (normalizeVersion(newBase) + "+" + normalizeVersion(newDlc));
      String text = formatUpdateRowLabel(base, dlc, newBase, newDlc, oldVersion, newVersion);
      DlcUpdateRowPlanner.Type type = (i < rowTypes.size()) ? rowTypes.get(i) : DlcUpdateRowPlanner.Type.UPDATE;
      // Manager rows lose a leading DLC prefix, if present, and always gain the manager prefix, so
      // a single-DLC change reads as a manager change.
      if (type == DlcUpdateRowPlanner.Type.MANAGER) {
        String dlcPrefix = class_2561.method_43471("dlc_manager.update.dlc_prefix").getString();
        if (text.startsWith(dlcPrefix)) {
          text = text.substring(dlcPrefix.length());
        }
        text = class_2561.method_43471("dlc_manager.update.manager_prefix").getString() + text;
      }
      // Rows that offer a reapply get the rolled-back marker appended after their label.
      if (i < rowActions.size() && rowActions.get(i) == DlcUpdateRowPlanner.Action.REUPDATE) {
        text += " " + class_2561.method_43471("dlc_manager.update.rolled_back").getString();
      }
      guiGraphics.method_51433(this.field_22793, text, 24, y + 6, 0xE6E6E6, false);

      int buttonWidth = (i < rowActions.size()
        && (rowActions.get(i) == DlcUpdateRowPlanner.Action.REUPDATE || rowActions.get(i) == DlcUpdateRowPlanner.Action.UPDATE)) ? 80 : 50;
      int buttonHeight = 16;
      // The button's right edge sits 24 pixels from the screen edge, and it is placed 2 pixels
      // below the row top so the 16-pixel button centres in the 20-pixel row.
      int buttonX = this.field_22789 - 24 - buttonWidth;
      int buttonY = y + 2;
      if (i >= 0 && i < rollbackButtons.size()) {
        class_4185 button = rollbackButtons.get(i);
        DlcUpdateRowPlanner.Action action = (i < rowActions.size()) ? rowActions.get(i) : DlcUpdateRowPlanner.Action.NONE;
        // A NONE row's button is hidden and parked off-screen. For other rows, active also
        // requires no running task and is set again on every frame, so it overrides what
        // setApplyingUpdates set.
        boolean visible = action != DlcUpdateRowPlanner.Action.NONE;
        button.field_22764 = visible;
        button.field_22763 = visible && !applyingUpdates;
        if (visible) {
          button.method_46421(buttonX);
          button.method_46419(buttonY);
        } else {
          button.method_46421(-10000);
          button.method_46419(-10000);
        }
      }
      y += lineHeight;
    }
    // Buttons of rows scrolled out of view are hidden and parked off-screen so they can neither be
    // seen nor clicked.
    for (int i = 0; i < rollbackButtons.size(); i++) {
      if (i < scrollIndex || i >= end) {
        class_4185 button = rollbackButtons.get(i);
        button.field_22764 = false;
        button.method_46421(-10000);
        button.method_46419(-10000);
      }
    }
    renderChangelogTooltip(guiGraphics, listTop, listBottom, lineHeight, totalLines, visibleLines, maxScroll, mouseX, mouseY, history);
    drawScrollBar(guiGraphics, listTop, listBottom, totalLines, visibleLines, maxScroll);
  }

  /**
   * Labels a row by the half that changed. Old 1.0/2.0 to new 1.0/2.1 gives the DLC prefix plus
   * "2.0 -> 2.1"; when both halves or neither half changed, the two given display strings are
   * joined with " -> ".
   */
  private String formatUpdateRowLabel(
    String oldBase,
    String oldDlc,
    String newBase,
    String newDlc,
    String baseOldText,
    String baseNewText
  ) {
    boolean baseChanged = !normalizeVersion(oldBase).equals(normalizeVersion(newBase));
    boolean dlcChanged = !normalizeVersion(oldDlc).equals(normalizeVersion(newDlc));
    if (baseChanged && !dlcChanged) {
      return class_2561.method_43471("dlc_manager.update.base_prefix").getString()
        + normalizeVersion(oldBase) + " -> " + normalizeVersion(newBase);
    }
    if (!baseChanged && dlcChanged) {
      return class_2561.method_43471("dlc_manager.update.dlc_prefix").getString()
        + normalizeVersion(oldDlc) + " -> " + normalizeVersion(newDlc);
    }
    return baseOldText + " -> " + baseNewText;
  }

  private void renderChangelogTooltip(
    class_332 guiGraphics,
    int listTop,
    int listBottom,
    int lineHeight,
    int totalLines,
    int visibleLines,
    int maxScroll,
    int mouseX,
    int mouseY,
    List<DlcUpdateMeta> rows
  ) {
    if (rows == null || rows.isEmpty()) {
      return;
    }
    if (mouseY < listTop || mouseY > listBottom) {
      return;
    }
    // For example, mouseY 107 with listTop 64 and 20-pixel rows gives localRow 2; with scrollIndex
    // 3 that is row 5.
    int localRow = Math.max(0, (mouseY - listTop) / lineHeight);
    int index = scrollIndex + localRow;
    // Skips rows past the end of the list or below the visible window; a mouse exactly at
    // listBottom can map one row past the window and is dropped here.
    if (index < scrollIndex || index >= rows.size() || index >= scrollIndex + visibleLines) {
      return;
    }
    DlcUpdateMeta meta = rows.get(index);
    // The changelog is chosen for the current language code; a null meta or a blank changelog
    // shows no tooltip.
    String changelog = meta == null ? "" : meta.resolveChangelog(CrossPlatformRuntime.languageCode());
    if (changelog == null || changelog.isBlank()) {
      return;
    }
    // Wrap width is the screen width less 60 pixels, but never below 120; the title and the
    // markdown body are wrapped to the same width.
    int maxWidth = Math.max(120, this.field_22789 - 60);
    List<class_5481> lines = new ArrayList<>();
    lines.addAll(this.field_22793.method_1728(class_2561.method_43471("dlc_manager.update.changelog_tooltip_title"), maxWidth));
    lines.addAll(DlcMarkdownRenderer.wrapMarkdown(this.field_22793, changelog, maxWidth));
    guiGraphics.method_51447(this.field_22793, lines, mouseX, mouseY);
  }

  /**
   * Both scroll forms route to handleMouseScrolled, which ignores the mouse position and any
   * horizontal scrolling.
   */
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
    return handleMouseScrolled(scrollY);
  }

  @Override
  public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
    return handleMouseScrolled(scrollY);
  }

  /**
   * Moves one row per scroll event whatever its size. Returns false, leaving the event unconsumed,
   * when every row already fits.
   */
  private boolean handleMouseScrolled(double scrollY) {
    // Same header layout as method_25394: title, base and current version lines, optional info lines
    int listTop = 20 + 16 + 14 + 14 + (rolledBackMode ? 12 : 0) + (hasVisibleUpdates ? 12 : 0);
    int listBottom = this.field_22790 - 60;
    int lineHeight = 20;
    int totalLines = history.size();
    int visibleLines = Math.max(1, (listBottom - listTop) / lineHeight);
    int maxScroll = Math.max(0, totalLines - visibleLines);
    if (maxScroll <= 0) {
      return false;
    }
    // A positive scrollY (wheel up) moves toward the first row, and the result is clamped to
    // 0..maxScroll.
    int step = scrollY > 0 ? -1 : 1;
    scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
    return true;
  }

  @Override
  public boolean method_25402(double mouseX, double mouseY, int button) {
    return super.method_25402(mouseX, mouseY, button);
  }

  private void startRollback(String target) {
    if (target == null || target.isBlank()) {
      return;
    }
    // Blocks closing and every button, the rows included, while the rollback thread runs.
    setApplyingUpdates(true);
    new Thread(() -> {
      // Runs on the worker thread; everything that touches widgets or screens is posted back to
      // the client thread through execute.
      DlcUpdateService.UpdateRollbackResult result = DlcUpdateService.rollbackTo(target);
      class_310.method_1551().execute(() -> {
        // Unlocks the buttons and closing before the result screen is opened.
        setApplyingUpdates(false);
        if (!result.isSuccess()) {
          class_310.method_1551().method_1507(new DlcUpdateResultScreen(
            this,
            false,
            class_2561.method_43471("dlc_manager.update.rollback_failed")));
          return;
        }
        class_310.method_1551().method_1507(new DlcUpdateResultScreen(
          this,
          true,
          class_2561.method_43471("dlc_manager.update.rollback_success")));
      });
    }, "dlc-update-rollback").start();
  }

  /**
   * The target only decides whether anything starts: DlcSelfUpdateService.rollbackToPrevious takes
   * no argument, so the version shown in the dialog is not passed on.
   */
  private void startManagerRollback(String target) {
    if (target == null || target.isBlank()) {
      return;
    }
    setApplyingUpdates(true);
    new Thread(() -> {
      boolean ok = DlcSelfUpdateService.rollbackToPrevious();
      class_310.method_1551().execute(() -> {
        setApplyingUpdates(false);
        if (!ok) {
          class_310.method_1551().method_1507(new DlcUpdateResultScreen(
            this,
            false,
            class_2561.method_43471("dlc_manager.update.rollback_failed")));
          return;
        }
        class_310.method_1551().method_1507(new DlcUpdateResultScreen(
          this,
          true,
          class_2561.method_43471("dlc_manager.update.rollback_success")));
      });
    }, "dlc-selfupdate-rollback").start();
  }

  /**
   * The update chain is resolved on the calling thread before anything is locked. A null or empty
   * chain shows the failure screen and starts no thread.
   */
  private void startReupdate(String oldBase, String oldDlc, String targetBase, String targetDlc) {
    List<DlcUpdatePackage> updates = DlcUpdateService.resolveUpdateChainTo(oldBase, oldDlc, targetBase, targetDlc, true);
    if (updates == null || updates.isEmpty()) {
      class_310.method_1551().method_1507(new DlcUpdateResultScreen(
        this,
        false,
        class_2561.method_43471("dlc_manager.update.failed")));
      return;
    }
    setApplyingUpdates(true);
    new Thread(() -> {
      DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(updates, false);
      // The result is handled on the client thread; no check hint is passed, so a missing-file
      // result triggers a fresh update check.
      class_310.method_1551().execute(() -> handleReupdateResult(result, null));
    }, "dlc-update-reapply").start();
  }

  /**
   * Same flow as startReupdate, differing only in the worker thread's name; both report through
   * handleReupdateResult.
   */
  private void startApply(String oldBase, String oldDlc, String targetBase, String targetDlc) {
    List<DlcUpdatePackage> updates = DlcUpdateService.resolveUpdateChainTo(oldBase, oldDlc, targetBase, targetDlc, true);
    if (updates == null || updates.isEmpty()) {
      class_310.method_1551().method_1507(new DlcUpdateResultScreen(
        this,
        false,
        class_2561.method_43471("dlc_manager.update.failed")));
      return;
    }
    setApplyingUpdates(true);
    new Thread(() -> {
      DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(updates, false);
      class_310.method_1551().execute(() -> handleReupdateResult(result, null));
    }, "dlc-update-apply").start();
  }

  private void confirmRollback(String targetVersion) {
    class_2561 title = class_2561.method_43471("dlc_manager.update.manager_title");
    // The target version fills the confirm message, so the user sees which version the rollback
    // leads to.
    class_2561 message = class_2561.method_43469("dlc_manager.update.confirm_rollback", targetVersion);
    class_310.method_1551().method_1507(new class_410(
      result -> {
        // Either answer returns to this screen, which runs init and refreshData again; a yes does
        // so before its worker starts, so that the dialog cannot start a second one.
        class_310.method_1551().method_1507(this);
        if (result) {
          startRollback(targetVersion);
        }
      },
      title,
      message,
      class_2561.method_43471("dlc_manager.confirm_yes"),
      class_2561.method_43471("dlc_manager.confirm_no")
    ));
  }

  private void confirmManagerRollback(String targetVersion) {
    class_2561 title = class_2561.method_43471("dlc_manager.update.manager_title");
    // Uses the same title and message as the DLC rollback dialog; only the task started on a yes
    // differs.
    class_2561 message = class_2561.method_43469("dlc_manager.update.confirm_rollback", targetVersion);
    class_310.method_1551().method_1507(new class_410(
      result -> {
        class_310.method_1551().method_1507(this);
        if (result) {
          startManagerRollback(targetVersion);
        }
      },
      title,
      message,
      class_2561.method_43471("dlc_manager.confirm_yes"),
      class_2561.method_43471("dlc_manager.confirm_no")
    ));
  }

  /**
   * The chain is resolved here only to build the changelog text for the dialog; startReupdate
   * resolves it again after a yes.
   */
  private void confirmReupdate(String oldBase, String oldDlc, String targetBase, String targetDlc) {
    String changelog = DlcUpdateService.buildChangelogText(
      DlcUpdateService.resolveUpdateChainTo(oldBase, oldDlc, targetBase, targetDlc, true),
      CrossPlatformRuntime.languageCode());
    confirmReupdateNow(oldBase, oldDlc, targetBase, targetDlc, changelog);
  }

  private void confirmApply(String oldBase, String oldDlc, String targetBase, String targetDlc) {
    class_2561 title = class_2561.method_43471("dlc_manager.update.manager_title");
    // Unlike the reapply dialog, this confirmation carries no changelog or version text.
    class_2561 message = class_2561.method_43471("dlc_manager.update.confirm_apply");
    class_310.method_1551().method_1507(new class_410(
      result -> {
        class_310.method_1551().method_1507(this);
        if (result) {
          startApply(oldBase, oldDlc, targetBase, targetDlc);
        }
      },
      title,
      message,
      class_2561.method_43471("dlc_manager.confirm_yes"),
      class_2561.method_43471("dlc_manager.confirm_no")
    ));
  }

  private void confirmReupdateNow(
    String oldBase,
    String oldDlc,
    String targetBase,
    String targetDlc,
    String changelog
  ) {
    class_2561 title = class_2561.method_43471("dlc_manager.update.manager_title");
    class_2561 message = buildReupdateMessage(oldBase, oldDlc, targetBase, targetDlc, changelog);
    class_310.method_1551().method_1507(new class_410(
      result -> {
        class_310.method_1551().method_1507(this);
        if (result) {
          startReupdate(oldBase, oldDlc, targetBase, targetDlc);
        }
      },
      title,
      message,
      class_2561.method_43471("dlc_manager.confirm_yes"),
      class_2561.method_43471("dlc_manager.confirm_no")
    ));
  }

  private class_2561 buildReupdateMessage(
    String oldBase,
    String oldDlc,
    String targetBase,
    String targetDlc,
    String changelog
  ) {
    // compactTransition picks the strings for the message: only the half that changed, or full
    // base+DLC pairs.
    String[] compact = compactTransition(oldBase, oldDlc, targetBase, targetDlc);
    class_2561 base = class_2561.method_43469("dlc_manager.update.confirm_reapply", compact[0], compact[1]);
    // A non-blank changelog is added after a blank line, under the changelog title, rendered from
    // markdown; otherwise the message is the plain reapply text.
    if (changelog != null && !changelog.isBlank()) {
      return class_2561.method_43473()
        .method_10852(base)
        .method_27693("\n\n")
        .method_10852(class_2561.method_43471("dlc_manager.update.changelog_tooltip_title"))
        .method_27693("\n")
        .method_10852(DlcMarkdownRenderer.renderMarkdownComponent(changelog));
    }
    return base;
  }

  /**
   * Runs on the client thread after a worker finishes. The order of checks is missing files first,
   * then failure, then follow-up downloads, then success.
   */
  private void handleReupdateResult(DlcUpdateService.UpdateApplyResult result, DlcUpdateService.UpdateCheckResult checkHint) {
    setApplyingUpdates(false);
    if (result.isMissing()) {
      // Both callers in this class pass null, so this runs a new update check on the client thread
      // before opening the missing-file screen.
      DlcUpdateService.UpdateCheckResult check = checkHint == null
        ? DlcUpdateService.checkForUpdates(true)
        : checkHint;
      class_310.method_1551().method_1507(new DlcUpdateMissingScreen(
        this,
        check,
        result.getMissingPaths()));
      return;
    }
    if (!result.isSuccess()) {
      class_2561 message = DlcUpdateService.toFailureComponent(result);
      class_310.method_1551().method_1507(new DlcUpdateResultScreen(this, false, message));
      return;
    }
    if (tryShowPostUpdateDownloads(result)) {
      return;
    }
    // A scheduled helper means the changes finish after a restart, so the deferred-restart message
    // replaces the plain success message.
    class_2561 message = result == null || !result.isHelperScheduled()
      ? class_2561.method_43471("dlc_manager.update.success")
      : class_2561.method_43471("dlc_manager.update.deferred_restart");
    class_310.method_1551().method_1507(new DlcUpdateResultScreen(this, true, message));
  }

  /**
   * Required downloads are checked before remote ones; once the required screen is opened, the
   * remote list is not checked here. The remote screen is given a success result screen to
   * continue to.
   */
  private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
    if (result == null || !result.isSuccess()) {
      return false;
    }
    if (result.hasRequiredAdd()) {
      List<DlcRequiredEntry> missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
      if (!missing.isEmpty()) {
        class_310.method_1551().method_1507(new DlcRequiredDownloadScreen(this, missing, result));
        return true;
      }
    }
    if (result.hasRemoteAdd()) {
      List<DlcRemoteEntry> missing = DlcRemoteManager.collectMissing();
      if (!missing.isEmpty()) {
        class_310.method_1551().method_1507(new DlcRemoteDownloadScreen(
          createSuccessResultScreen(result),
          missing));
        return true;
      }
    }
    return false;
  }

  /**
   * Picks the same success or deferred-restart message as handleReupdateResult, for use as the
   * screen shown after remote downloads.
   */
  private class_437 createSuccessResultScreen(DlcUpdateService.UpdateApplyResult result) {
    class_2561 message = result == null || !result.isHelperScheduled()
      ? class_2561.method_43471("dlc_manager.update.success")
      : class_2561.method_43471("dlc_manager.update.deferred_restart");
    return new DlcUpdateResultScreen(this, true, message);
  }

  private static String normalizeVersion(String value) {
    // Null or blank becomes DlcUpdateVersion.DEFAULT_VERSION; anything else is trimmed, so " 1.2 "
    // becomes "1.2".
    return (value == null || value.isBlank()) ? DlcUpdateVersion.DEFAULT_VERSION : value.trim();
  }

  /**
   * Returns the from and to strings for a transition. Old 1.0/2.0 to new 1.1/2.0 gives {"1.0",
   * "1.1"}, while 1.0/2.0 to 1.1/2.1 gives {"1.0+2.0", "1.1+2.1"}.
   */
  private static String[] compactTransition(
    String oldBase,
    String oldDlc,
    String newBase,
    String newDlc
  ) {
    String fromBase = normalizeVersion(oldBase);
    String fromDlc = normalizeVersion(oldDlc);
    // A blank target means that half stays the same, so it copies the normalized old value.
    String toBase = normalizeVersion((newBase == null || newBase.isBlank()) ? fromBase : newBase);
    String toDlc = normalizeVersion((newDlc == null || newDlc.isBlank()) ? fromDlc : newDlc);
    boolean baseChanged = !fromBase.equals(toBase);
    boolean dlcChanged = !fromDlc.equals(toDlc);
    if (baseChanged && dlcChanged) {
      return new String[] { fromBase + "+" + fromDlc, toBase + "+" + toDlc };
    }
    if (baseChanged) {
      return new String[] { fromBase, toBase };
    }
    if (dlcChanged) {
      return new String[] { fromDlc, toDlc };
    }
    // When nothing changed, both sides are full pairs, so the message still names a version.
    return new String[] { fromBase + "+" + fromDlc, toBase + "+" + toDlc };
  }

  /**
   * Sets the flag and toggles the import, URL, back and row buttons. The pack update button is
   * left to checkPackUpdate, and drawHistoryList re-derives the state of visible row buttons on
   * every frame.
   */
  private void setApplyingUpdates(boolean applying) {
    applyingUpdates = applying;
    if (importButton != null) {
      importButton.field_22763 = !applying;
    }
    if (urlButton != null) {
      urlButton.field_22763 = !applying;
    }
    if (backButton != null) {
      backButton.field_22763 = !applying;
    }
    for (class_4185 button : rollbackButtons) {
      button.field_22763 = !applying;
    }
  }

  @Override
  public boolean method_25422() {
    // Escape does not close the screen while a task runs.
    return !applyingUpdates;
  }

  @Override
  public void method_25419() {
    // Closing is ignored while a task runs; otherwise the screen closes as usual.
    if (!applyingUpdates) {
      super.method_25419();
    }
  }

  /**
   * The file picker runs on the client thread; a cancelled pick returns null and nothing happens.
   */
  private void importUpdate() {
    Path source = DlcUpdateFilePicker.pickUpdateZip("Import Update");
    if (source == null) {
      return;
    }
    DlcUpdateService.ImportValidationResult validation = DlcUpdateService.validateImportPackage(source);
    // An invalid package shows a notification built from the validation result; a failed import
    // shows the DLC-root message; only a successful import goes on to the update prompt.
    if (!validation.isValid()) {
      showToast(
        class_2561.method_43471("dlc_manager.update.manager_title"),
        DlcUpdateService.toImportValidationComponent(validation));
      return;
    }
    if (!DlcUpdateService.importUpdatePackage(source)) {
      showToast(
        class_2561.method_43471("dlc_manager.update.manager_title"),
        class_2561.method_43471("dlc_manager.update.dlc_root_missing"));
      return;
    }
    promptImportedUpdate();
  }

  /**
   * With no pending updates the screen reloads so the list reflects the imported package;
   * otherwise the prompt screen opens with this screen as its parent.
   */
  private void promptImportedUpdate() {
    DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates(true);
    if (check == null || !check.hasUpdates()) {
      showToast(
        class_2561.method_43471("dlc_manager.update.manager_title"),
        class_2561.method_43471("dlc_manager.update.no_updates"));
      refreshData();
      return;
    }
    class_310.method_1551().method_1507(new DlcUpdatePromptScreen(this, check));
  }

  private void checkPackUpdate() {
    String repoUrl = DlcPathConfig.getUpdateGithubRepoUrl();
    // The button is inactive without a repository URL, but the URL is read again here and the
    // method stops if it is blank.
    if (repoUrl == null || repoUrl.isBlank()) {
      return;
    }
    if (packUpdateButton != null) {
      packUpdateButton.field_22763 = false;
    }
    // Blank versions are sent as the default version, so the check always receives two non-blank
    // strings.
    String base = baseVersion == null || baseVersion.isBlank() ? DlcUpdateVersion.DEFAULT_VERSION : baseVersion;
    String dlc = currentVersion == null || currentVersion.isBlank() ? DlcUpdateVersion.DEFAULT_VERSION : currentVersion;
    new Thread(() -> {
      DlcPackReleaseUpdateService.CheckResult result = null;
      try {
        result = DlcPackReleaseUpdateService.checkForUpdates(
          DlcPathConfig.getModpackUrl(),
          repoUrl,
          base,
          dlc,
          DlcPackReleaseUpdateService.Side.CLIENT);
      } catch (Exception ex) {
        // A check that throws is reported as a failure, not as "no updates".
        result = new DlcPackReleaseUpdateService.CheckResult();
        result.error = ex.toString();
      }
      final DlcPackReleaseUpdateService.CheckResult finalResult = result;
      // Back on the client thread the button is re-enabled first. A found update opens the release
      // screen; otherwise an error message, or else "no updates", is shown as a notification.
      class_310.method_1551().execute(() -> {
        if (packUpdateButton != null) {
          packUpdateButton.field_22763 = true;
        }
        if (finalResult != null && finalResult.hasUpdate()) {
          class_310.method_1551().method_1507(new DlcPackReleaseUpdateScreen(this, finalResult));
          return;
        }
        if (finalResult != null && finalResult.error != null && !finalResult.error.isBlank()) {
          showToast(
            class_2561.method_43471("dlc_manager.update.manager_title"),
            class_2561.method_43469("dlc_manager.pack_update.check_failed", finalResult.error));
          return;
        }
        showToast(
          class_2561.method_43471("dlc_manager.update.manager_title"),
          class_2561.method_43471("dlc_manager.pack_update.no_updates"));
      });
    }, "dlc-pack-update-check-manual").start();
  }

  private boolean hasPackUpdateRepoConfigured() {
    String repoUrl = DlcPathConfig.getUpdateGithubRepoUrl();
    // Same blank test as checkPackUpdate, so the button's state matches whether a check would run.
    return repoUrl != null && !repoUrl.isBlank();
  }

  private void showToast(class_2561 title, class_2561 desc) {
    class_310 minecraft = class_310.method_1551();
    // Notifications go through DlcScreenCompat with the client's toast manager, which either adds
    // a new one or updates the one already shown.
    DlcScreenCompat.addOrUpdatePeriodicNotification(minecraft.method_1566(), title, desc);
  }

  private void drawScrollBar(class_332 guiGraphics, int listTop, int listBottom, int totalLines, int visibleLines, int maxScroll) {
    // No bar is drawn when every row fits.
    if (maxScroll <= 0 || totalLines <= visibleLines) {
      return;
    }
    int barLeft = this.field_22789 - 12;
    int barRight = barLeft + 4;
    int barHeight = listBottom - listTop;
    // Knob height is proportional to the visible share but at least 12 pixels. With a 116-pixel
    // bar, 5 of 8 rows visible gives 580 / 8 = 72, leaving a travel of 44.
    int knobHeight = Math.max(12, (barHeight * visibleLines) / totalLines);
    int maxTravel = Math.max(1, barHeight - knobHeight);
    // Float division spreads the knob over its travel: scrollIndex 3 of maxScroll 3 gives offset
    // 44, putting the knob at the bottom of the bar.
    int knobOffset = (int) ((scrollIndex / (float) maxScroll) * maxTravel);
    int knobTop = listTop + knobOffset;
    guiGraphics.method_25294(barLeft, listTop, barRight, listBottom, 0xFF2B2B2B);
    guiGraphics.method_25294(barLeft, knobTop, barRight, knobTop + knobHeight, 0xFF6B6B6B);
  }
}
