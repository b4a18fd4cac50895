/*
 * A two-valued scramble state, FTA or SCRAMBLED; DvbScannedChannel records this as a boolean
 * instead.
 */
package com.galrezo.unifieddvbplayer;

public enum ScrambleType {
    FTA,
    SCRAMBLED
}
