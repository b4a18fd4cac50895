/*
 * Pairs a lookup key with its translated text.
 */
package com.galrezo.unifieddvbplayer;

public class Translation {
    public String key;
    public String translation;
}
