/*
 * Stores start, end and day as strings and duration as an int, whereas EpgShow holds start, end
 * and duration as longs.
 */
package com.galrezo.unifieddvbplayer;

//EPG show as read from JSON
public class EpgShowJson {
    public int id;
    public int channel_index;
    public String start;
    public String end;
    public int show_index;
    public int duration;
    public String title;
    public String description;
    public String day;
    public String uid;
    public boolean isOtt;

}
