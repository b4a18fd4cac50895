/*
 * Holds one transponder's frequency, polarity, symbol rate, id and satId.
 */
package com.galrezo.unifieddvbplayer;

public class Transponder {
    public int frequency;
    public int polarity;
    public int id;
    public int symbolRate;
    public int satId;
}
