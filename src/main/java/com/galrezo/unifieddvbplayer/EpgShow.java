/*
 * Holds one EPG show's title and description, with start, end and duration as longs.
 */
package com.galrezo.unifieddvbplayer;

public class EpgShow {
    public String title;
    public long startTime;
    public long endTime;
    public long duration;
    public String description;
}
