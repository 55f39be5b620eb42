package com.selladex.dlc_manager.core;

/** How an apply is meant to take effect. */
public enum ApplyMode {
    /**
     * Takes effect only after a restart, with no reload tried.
     */
    RESTART_ONLY,
    TRY_HOT_RELOAD
}
