/*
 * Holds one satellite's switching, LNB and positioning settings as plain ints, with its
 * transponders in trans. trans stays null until it is assigned, and each Transponder has its own
 * satId field.
 */
package com.galrezo.unifieddvbplayer;

import java.util.ArrayList;

//Satellite settings with its list of transponders
public class Satellite {
    public int id;
    public String name;

    public int switch22k;
    public int disqec10;
    public int disqec11;
    public int toneburst;
    public int lnbPower;
    public int lnbType;

    public int direction;
    public int angle;
    public int band;
    public int monitor;

    public ArrayList<Transponder> trans;

}
