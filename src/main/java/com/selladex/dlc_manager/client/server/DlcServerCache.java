/*
 * Keeps the latest server info per entry key in a concurrent map shared across threads. A put with
 * a null key or info is ignored, and a get with a null key returns null.
 */
package com.selladex.dlc_manager.client.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The last info fetched from each server, by entry key. */
public final class DlcServerCache {
    private static final Map<String, DlcServerInfo> INFOS = new ConcurrentHashMap<>();

    private DlcServerCache() {
    }

    public static void put(String key, DlcServerInfo info) {
        if (key != null && info != null) {
            INFOS.put(key, info);
        }
    }

    public static DlcServerInfo get(String key) {
        return key == null ? null : INFOS.get(key);
    }
}
