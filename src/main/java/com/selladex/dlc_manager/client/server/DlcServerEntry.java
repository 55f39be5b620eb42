package com.selladex.dlc_manager.client.server;

import java.util.Locale;

/** A saved server: its name, host, DLC link port and password. */
public class DlcServerEntry {
    public String name;
    public String host;
    public int port;
    public String password;
    public boolean useTcp = true;

    /** The entry's identity: its host, trimmed and in lower case. */
    public String getKey() {
        // Spacing and letter case do not tell two entries apart; a null host gives the empty key.
        return host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
    }

    public String getDisplayName() {
        return name != null && !name.isBlank() ? name : getKey();
    }
}
