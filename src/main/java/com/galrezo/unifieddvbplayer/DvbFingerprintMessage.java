package com.galrezo.unifieddvbplayer;

/**
 * Declares no members; DvbMessage holds it in its fingerprintMessage field.
 */
public class DvbFingerprintMessage {
}
