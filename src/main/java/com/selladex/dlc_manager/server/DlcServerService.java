package com.selladex.dlc_manager.server;

import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.core.DlcPathConfig;

/** The server side of the DLC link. */
public final class DlcServerService {
    private DlcServerService() {
    }

    /** The DLC root's base and DLC versions as "base+dlc"; "" without a DLC root. */
    public static String getServerVersionLabel() {
        DlcUpdateVersion version = DlcUpdateVersion.load(DlcPathConfig.getDlcRoot());
        return version == null ? "" : version.getLabel();
    }
}
