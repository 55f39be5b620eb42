package com.selladex.dlc_manager.client.preset;

import java.util.Locale;

/** A preset's status: off, on, or on with some of its items missing or disabled (PART). */
public enum DlcPresetStatus {
    OFF,
    ON,
    PART;

    public boolean isEnabled() {
        // PART counts as enabled, like ON.
        return this != OFF;
    }

    public String toConfigValue() {
        // Stored in lowercase, for example "part", and fromString reads it back in any case.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Reads a stored value ignoring case; anything unknown is OFF. */
    public static DlcPresetStatus fromString(String raw) {
        if (raw != null) {
            for (DlcPresetStatus status : values()) {
                // Leading and trailing spaces in the stored value are ignored.
                if (status.name().equalsIgnoreCase(raw.trim())) {
                    return status;
                }
            }
        }
        return OFF;
    }
}
