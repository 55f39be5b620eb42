/*
 * Builds the admin hub for one saved server: two tab buttons, then either one button per saved
 * server or five buttons that open the server's management screens, plus a back button to the
 * parent. Switching tabs sets tab and rebuilds the widgets at the current size, so method_25426
 * lays out whichever tab is selected. When the info was not just fetched, the first build starts a
 * background fetch. On success it swaps the new info in on the client thread and caches it under
 * the entry's key.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerCache;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.client.server.DlcServerList;

import java.util.function.Supplier;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The admin hub for the connected server. The SERVERS tab lists the saved servers and switches to
 * one; the MANAGE tab opens the server's DLC list, its settings, its updates, and its RCON console
 * and players.
 */
public class DlcServerManagerScreen extends class_437 {
    public enum Tab {
        SERVERS,
        MANAGE
    }

    private final class_437 parent;
    private final DlcServerEntry entry;
    private DlcServerInfo info;
    private Tab tab;
    /**
     * Set to true before the first background fetch starts, so later rebuilds such as tab switches
     * do not fetch again.
     */
    private boolean infoFresh;

    /** infoFresh: the info was just fetched; otherwise it is fetched again when the screen opens. */
    public DlcServerManagerScreen(class_437 parent, DlcServerEntry entry, DlcServerInfo info, Tab tab, boolean infoFresh) {
        super(class_2561.method_43469("dlc_manager.server.manager_title", entry.getDisplayName()));
        this.parent = parent;
        this.entry = entry;
        this.info = info;
        this.tab = tab;
        this.infoFresh = infoFresh;
    }

    @Override
    protected void method_25426() {
        int centerX = this.field_22789 / 2;
        method_37063(tabButton(Tab.SERVERS, "dlc_manager.server.tab.servers", centerX - 102));
        method_37063(tabButton(Tab.MANAGE, "dlc_manager.server.tab.manage", centerX + 2));
        int y = 64;
        if (tab == Tab.SERVERS) {
            DlcServerList.load();
            for (DlcServerEntry saved : DlcServerList.getEntries()) {
                // For example, an entry shown as Survival with key k and port 25565 gets the label
                // "Survival (k:25565)".
                String label = saved.getDisplayName() + " (" + saved.getKey() + ":" + saved.port + ")";
                class_4185 button = class_4185.method_46430(class_2561.method_43470(label), btn -> class_310.method_1551()
                        .method_1507(new DlcServerPasswordScreen(this, saved, true, true))).method_46434(centerX - 120, y, 240, 20).method_46431();
                // The button for the server this hub already manages is disabled; entries are
                // matched by key, not by object.
                button.field_22763 = !saved.getKey().equals(entry.getKey());
                method_37063(button);
                // Rows step 24 pixels, a 20-pixel button plus a 4-pixel gap, starting at 64 below
                // the title and tabs.
                y += 24;
            }
        } else {
            // Each action adds a button and returns the next row's y. The screens come from
            // suppliers that run only on click, so they read the info field at click time,
            // including info from a fetch that finished after the build.
            y = action("dlc_manager.server.open_dlc", () -> new DlcServerMaLiLibScreen(this, entry, info), y);
            y = action("dlc_manager.server.config_title", () -> new DlcServerConfigScreen(this, entry), y);
            y = action("dlc_manager.update.manager_title", () -> new DlcServerUpdateManagerScreen(this, entry), y);
            y = action("dlc_manager.server.rcon_console",
                    () -> new DlcServerRconConsoleScreen(this, entry, info.getRconPort(), info.getRconPassword()), y);
            // The y returned for the last row is not needed.
            action("dlc_manager.server.rcon_players",
                    () -> new DlcServerRconPlayersScreen(this, entry, info.getRconPort(), info.getRconPassword()), y);
        }
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.back"), btn -> class_310.method_1551().method_1507(parent))
                .method_46434(centerX - 60, this.field_22790 - 30, 120, 20).method_46431());
        if (!infoFresh) {
            infoFresh = true;
            CompletableFuture.supplyAsync(() -> {
                try {
                    // Uses a 5000 ms timeout. Any failure becomes null, so an unreachable server
                    // or a refused request leaves the old info in place.
                    return DlcServerConnection.fetchServerInfo(entry, 5000);
                } catch (Exception ex) {
                    return null;
                }
            }).thenAccept(fresh -> class_310.method_1551().execute(() -> {
                if (fresh != null) {
                    info = fresh;
                    DlcServerCache.put(entry.getKey(), fresh);
                }
            }));
        }
    }

    private class_4185 tabButton(Tab target, String key, int x) {
        class_4185 button = class_4185.method_46430(class_2561.method_43471(key), btn -> {
            // Rebuilding at the current size re-runs the layout, so the new tab's buttons replace
            // the old ones.
            tab = target;
            method_25410(class_310.method_1551(), this.field_22789, this.field_22790);
        }).method_46434(x, 36, 100, 20).method_46431();
        // The tab already selected is disabled, which marks it as the current one.
        button.field_22763 = tab != target;
        return button;
    }

    private int action(String key, Supplier<class_437> screen, int y) {
        method_37063(class_4185.method_46430(class_2561.method_43471(key), btn -> class_310.method_1551().method_1507(screen.get()))
                .method_46434(this.field_22789 / 2 - 100, y, 200, 20).method_46431());
        return y + 24;
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, this.method_25440(), this.field_22789 / 2, 12, 0xFFFFFF);
        // The info's label is drawn each frame, so it changes as soon as a fresh fetch replaces
        // info.
        guiGraphics.method_25300(this.field_22793, info.getLabel(), this.field_22789 / 2, 24, 0xC8C8C8);
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }
}
