package com.selladex.dlc_manager.core;

/** The kinds of DLC item, each with its own target folder. */
public enum DlcType {
    MOD,
    RESOURCE_PACK,
    DATA_PACK,
    TACZ_PACK,
    UNKNOWN
}
