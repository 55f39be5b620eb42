/*
 * Shows the saved server entries as a scrollable, selectable list with delete, edit, add, connect
 * and back buttons. method_25426 reloads DlcServerList into a local copy, restores the last
 * selected key and lays out the buttons. The render, click and scroll handlers share the same list
 * bounds (top 50, bottom at height minus 70) and ROW_HEIGHT, so their row math must stay in step.
 * Add, edit and delete change the local copy and then write the whole list back through
 * DlcServerList.setEntries and save. Connecting fetches server info through
 * CompletableFuture.supplyAsync, then uses execute to clear the connecting flag, cache the info
 * and open DlcServerMaLiLibScreen.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerCache;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.client.server.DlcServerList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcServerListScreen extends class_437 {
	private static final int ROW_HEIGHT = 22;
	private final class_437 parent;
	/**
	 * Working copy of the saved entries. method_25426 replaces the initial List.of() with a
	 * mutable ArrayList, so add, set and remove depend on it having run.
	 */
	private List<DlcServerEntry> servers = List.of();
	/**
	 * Index of the first visible row. It is clamped to maxScroll both while rendering and while
	 * scrolling.
	 */
	private int scrollIndex = 0;
	/**
	 * -1 means nothing is selected. getSelectedEntry treats any index outside servers the same
	 * way.
	 */
	private int selectedIndex = -1;
	/**
	 * The row and time of the previous left click, used to detect a double click. Both are reset
	 * to -1 and 0 after a double click fires.
	 */
	private int lastClickIndex = -1;
	private long lastClickTime = 0L;
	private class_4185 addButton;
	private class_4185 connectButton;
	private class_4185 deleteButton;
	private class_4185 editButton;
	private class_4185 backButton;
	/**
	 * True while a fetch is in flight. It blocks a second connect, disables the connect button and
	 * shows the connecting line.
	 */
	private volatile boolean connecting = false;

	public DlcServerListScreen(class_437 parent) {
		super(class_2561.method_43471("dlc_manager.server.list_title"));
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		// The list is reloaded from storage on every init, including the one triggered by
		// method_25410.
		DlcServerList.load();
		this.servers = new ArrayList<>(DlcServerList.getEntries());
		String lastKey = DlcServerList.getLastSelectedKey();
		// The selection is restored by key rather than by index. Null entries are skipped, and
		// with no match selectedIndex keeps its earlier value.
		if (lastKey != null) {
			for (int i = 0; i < this.servers.size(); ++i) {
				DlcServerEntry entry = this.servers.get(i);
				if (entry == null || !lastKey.equals(entry.getKey())) continue;
				this.selectedIndex = i;
				break;
			}
		}
		int buttonWidth = 110;
		int buttonHeight = 20;
		int centerX = this.field_22789 / 2;
		int row1Y = this.field_22790 - 52;
		int row2Y = this.field_22790 - 28;
		int gap = 6;
		// Worked layout for a width of 400: row1Total is 110*3 + 6*2 = 342, so row1X = 200 - 171 =
		// 29 and the three buttons start at 29, 145 and 261. Row two is 226 wide and starts at 87.
		int row1Total = buttonWidth * 3 + gap * 2;
		int row2Total = buttonWidth * 2 + gap;
		int row1X = centerX - row1Total / 2;
		int row2X = centerX - row2Total / 2;
		this.deleteButton = class_4185.method_46430(class_2561.method_43471("selectServer.delete"), btn -> this.deleteSelected()).method_46434(row1X, row1Y, buttonWidth, buttonHeight).method_46431();
		this.editButton = class_4185.method_46430(class_2561.method_43471("selectServer.edit"), btn -> this.editSelected()).method_46434(row1X + buttonWidth + gap, row1Y, buttonWidth, buttonHeight).method_46431();
		this.addButton = class_4185.method_46430(class_2561.method_43471("selectServer.add"), btn -> this.openAdd()).method_46434(row1X + (buttonWidth + gap) * 2, row1Y, buttonWidth, buttonHeight).method_46431();
		this.connectButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.connect"), btn -> this.connectSelected()).method_46434(row2X, row2Y, buttonWidth, buttonHeight).method_46431();
		// Goes back to parent, or to a new DlcMaLiLibScreen when parent is null.
		this.backButton = class_4185.method_46430(class_2561.method_43471("gui.back"), btn -> {
			if (this.parent != null) {
				class_310.method_1551().method_1507(this.parent);
			} else {
				class_310.method_1551().method_1507(new DlcMaLiLibScreen(null));
			}
		}).method_46434(row2X + buttonWidth + gap, row2Y, buttonWidth, buttonHeight).method_46431();
		this.method_37063(this.deleteButton);
		this.method_37063(this.editButton);
		this.method_37063(this.addButton);
		this.method_37063(this.connectButton);
		this.method_37063(this.backButton);
		// This call must come after the buttons exist; before that, the null checks in
		// updateButtonStates skip them.
		this.updateButtonStates();
	}

	public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
		DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
		int centerX = this.field_22789 / 2;
		guiGraphics.method_27534(this.field_22793, this.method_25440(), centerX, 20, 0xFFFFFF);
		int listTop = 50;
		int listBottom = this.field_22790 - 70;
		// With a height of 240 the list spans 50 to 170, so maxVisible is 120 / 22 = 5 rows.
		// Math.max keeps at least one row on tiny windows.
		int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
		int totalLines = this.servers.size();
		int maxScroll = Math.max(0, totalLines - maxVisible);
		// The scroll is also clamped here because the list can shrink after a delete or a resize
		// without any scroll event.
		if (this.scrollIndex > maxScroll) {
			this.scrollIndex = maxScroll;
		}
		int rowY = listTop;
		// Every entry is visited but only the visible window is drawn. rowY advances only for
		// drawn rows, so the first visible entry lands at listTop.
		for (int i = 0; i < this.servers.size(); ++i) {
			DlcServerEntry entry = this.servers.get(i);
			boolean visible = i >= this.scrollIndex && i < this.scrollIndex + maxVisible;
			if (!visible) continue;
			boolean selected = i == this.selectedIndex;
			if (selected) {
				int left = 28;
				int right = this.field_22789 - 28;
				int top = rowY + 2;
				int bottom = rowY + ROW_HEIGHT;
				// A translucent fill plus four 1-pixel edges form the selection box. It is inset
				// 28 pixels from each side and starts 2 pixels below the row top.
				guiGraphics.method_25294(left, top, right, bottom, 0x33222222);
				guiGraphics.method_25294(left, top, right, top + 1, 0xFFFFFFFF);
				guiGraphics.method_25294(left, bottom - 1, right, bottom, 0xFFFFFFFF);
				guiGraphics.method_25294(left, top, left + 1, bottom, 0xFFFFFFFF);
				guiGraphics.method_25294(right - 1, top, right, bottom, 0xFFFFFFFF);
			}
			// Null entries still take a row and are drawn with empty text.
			String label = entry == null ? "" : entry.getDisplayName();
			String host = entry == null ? "" : entry.getKey();
			guiGraphics.method_51433(this.field_22793, label, 36, rowY + 4, 0xE6E6E6, false);
			guiGraphics.method_51433(this.field_22793, host, 36, rowY + 13, 0x9A9A9A, false);
			rowY += ROW_HEIGHT;
		}
		this.drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
		if (this.connecting) {
			guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.server.connecting"), centerX, listBottom + 4, 0xC8C8C8);
		}
		DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
	}

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int listTop = 50;
        int listBottom = this.field_22790 - 70;
        if (mouseY >= listTop && mouseY <= listBottom) {
            // Maps the pointer to a row. With scrollIndex 3 and mouseY 100, (100 - 50) / 22 = 2,
            // so the index is 5.
            int index = (int) ((mouseY - listTop) / ROW_HEIGHT) + this.scrollIndex;
            // Clicks past the last entry or below the last whole visible row fall through to the
            // widgets.
            if (index < 0 || index >= this.servers.size() || index >= this.scrollIndex + Math.max(1, (listBottom - listTop) / ROW_HEIGHT)) {
                return super.method_25402(mouseX, mouseY, button);
            }
            this.selectedIndex = index;
            String key = this.servers.get(index).getKey();
            // Every click on a row immediately persists that row as the last selection.
            DlcServerList.setLastSelectedKey(key);
            DlcServerList.save();
            this.updateButtonStates();
            // Only button 0 takes part in double-click detection; other buttons still select the
            // row.
            if (button == 0) {
                // A second left click on the same row within 250 ms connects to it.
                long now = System.currentTimeMillis();
                if (this.lastClickIndex == index && now - this.lastClickTime < 250L) {
                    this.connectSelected();
                    // Resets the tracker so that a third quick click starts a new pair instead of
                    // connecting again.
                    this.lastClickIndex = -1;
                    this.lastClickTime = 0L;
                    return true;
                }
                this.lastClickIndex = index;
                this.lastClickTime = now;
            }
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        return this.handleMouseScrolled(mouseX, mouseY, amount);
    }

    /**
     * Only the vertical amount is used; horizontal scrolling is ignored.
     */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return this.handleMouseScrolled(mouseX, mouseY, verticalAmount);
    }

    private boolean handleMouseScrolled(double mouseX, double mouseY, double amount) {
        int listTop = 50;
        int listBottom = this.field_22790 - 70;
        // Returning false, whether outside the list or when every entry fits, leaves the event
        // unhandled here.
        if (mouseY < listTop || mouseY > listBottom) {
            return false;
        }
        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int maxScroll = Math.max(0, this.servers.size() - maxVisible);
        if (maxScroll <= 0) {
            return false;
        }
        // Each event moves exactly one row whatever its magnitude: a positive amount scrolls up,
        // zero or negative scrolls down. With 8 entries and 5 visible, scrollIndex stays within 0
        // to 3.
        int scroll = amount > 0.0 ? -1 : 1;
        this.scrollIndex = Math.max(0, Math.min(maxScroll, this.scrollIndex + scroll));
        return true;
    }

    @Override
    public void method_25410(class_310 minecraft, int width, int height) {
        // Rerunning method_25426 recomputes the button positions for the new size, reloads the
        // list and reapplies the saved selection.
        super.method_25410(minecraft, width, height);
        this.method_37067();
        this.method_25426();
    }

	private void openAdd() {
		// Passes null as the entry, unlike editSelected. The callback appends the result, saves
		// the whole list and selects the new last row.
		class_310.method_1551().method_1507(new DlcServerEditScreen(this, null, entry -> {
			this.servers.add(entry);
			DlcServerList.setEntries(this.servers);
			DlcServerList.save();
			this.selectedIndex = this.servers.size() - 1;
			this.updateButtonStates();
		}));
	}

	private void editSelected() {
		DlcServerEntry entry = this.getSelectedEntry();
		if (entry == null) {
			return;
		}
		class_310.method_1551().method_1507(new DlcServerEditScreen(this, entry, updated -> {
			// The bounds are checked again because the index is read when the callback runs, not
			// when editing began. The result replaces the entry at the selected position.
			if (this.selectedIndex >= 0 && this.selectedIndex < this.servers.size()) {
				this.servers.set(this.selectedIndex, updated);
				DlcServerList.setEntries(this.servers);
				DlcServerList.save();
			}
			this.updateButtonStates();
		}));
	}

	private void deleteSelected() {
		DlcServerEntry entry = this.getSelectedEntry();
		if (entry == null) {
			return;
		}
		class_2561 title = class_2561.method_43471("selectServer.deleteQuestion");
		class_2561 message = class_2561.method_43469("selectServer.deleteWarning", entry.getDisplayName());
		class_310.method_1551().method_1507(new class_410(result -> {
			// Acts only on a true result. Removing the last row moves the selection to the new
			// last row, or to -1 when the list becomes empty.
			if (result && this.selectedIndex >= 0 && this.selectedIndex < this.servers.size()) {
				this.servers.remove(this.selectedIndex);
				if (this.selectedIndex >= this.servers.size()) {
					this.selectedIndex = this.servers.size() - 1;
				}
				DlcServerList.setEntries(this.servers);
				DlcServerList.save();
			}
			this.updateButtonStates();
			// Either answer returns to this list.
			class_310.method_1551().method_1507(this);
		}, title, message));
	}

	private void connectSelected() {
		if (this.connecting) {
			return;
		}
		final DlcServerEntry entry = this.getSelectedEntry();
		if (entry == null) {
			// With nothing selected, only a notification is shown.
			DlcScreenCompat.addOrUpdatePeriodicNotification(class_310.method_1551().method_1566(), class_2561.method_43471("dlc_manager.server.select_required"), class_2561.method_43473());
			return;
		}
		// The flag is set before the async fetch, so repeated clicks, including double clicks,
		// return early at the check above.
		this.connecting = true;
		this.updateButtonStates();
		// fetchInfo turns any exception into null, so throwable is never inspected. The callback
		// goes through execute before touching screen state.
		CompletableFuture.supplyAsync(() -> this.fetchInfo(entry)).whenComplete((info, throwable) -> class_310.method_1551().execute(() -> {
			this.connecting = false;
			this.updateButtonStates();
			if (info == null) {
				DlcScreenCompat.addOrUpdatePeriodicNotification(class_310.method_1551().method_1566(), class_2561.method_43471("dlc_manager.server.connect_failed"), class_2561.method_43473());
				return;
			}
			// The info is cached under the entry key before the screen check, so it is stored even
			// if the player has already left.
			DlcServerCache.put(entry.getKey(), info);
			// The server screen opens only while the player is still on this list.
			if (class_310.method_1551().field_1755 == this) {
				class_310.method_1551().method_1507(new DlcServerMaLiLibScreen(this, entry, info));
			}
		}));
	}

	private DlcServerInfo fetchInfo(DlcServerEntry entry) {
		try {
			// Any exception yields null, which connectSelected reports as connect_failed.
			return DlcServerConnection.fetchServerInfo(entry, 5000);
		} catch (Exception e) {
			return null;
		}
	}

	private void updateButtonStates() {
		// Delete and edit only need a selection, while connect also stays off during a fetch. Add
		// and back are never disabled here.
		boolean hasSelection = this.getSelectedEntry() != null;
		if (this.deleteButton != null) {
			this.deleteButton.field_22763 = hasSelection;
		}
		if (this.editButton != null) {
			this.editButton.field_22763 = hasSelection;
		}
		if (this.connectButton != null) {
			this.connectButton.field_22763 = hasSelection && !this.connecting;
		}
	}

	private DlcServerEntry getSelectedEntry() {
		if (this.selectedIndex >= 0 && this.selectedIndex < this.servers.size()) {
			return this.servers.get(this.selectedIndex);
		}
		return null;
	}

	private void drawScrollBar(class_332 guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
		// Nothing is drawn when every entry fits, which also guarantees maxScroll is above zero in
		// the division below.
		if (totalLines <= maxVisible) {
			return;
		}
		int barX = this.field_22789 - 20;
		int barWidth = 6;
		// The thumb size is proportional to the visible share, with a minimum of 20. A 120-pixel
		// track showing 5 of 12 rows gives 50; at scrollIndex 7 of maxScroll 7 the thumb sits at
		// top + 70.
		int barHeight = Math.max(20, (bottom - top) * maxVisible / Math.max(1, totalLines));
		int trackHeight = bottom - top;
		int barY = top + (trackHeight - barHeight) * this.scrollIndex / Math.max(1, maxScroll);
		guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF3B3B3B);
		guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B);
	}
}
