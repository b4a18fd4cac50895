/*
 * Player state codes as int constants, with a lookup that turns a code into a display name.
 * NoMedia through UnknownStatus are the distinct powers of two from 1 to 128.
 */
package com.galrezo.unifiedplayer;

public class PlayerState {

    public final static int NoMedia = 1;
    public final static int Playing = 2;
    public final static int Paused = 4;
    public final static int Stopped = 8;
    public final static int Loading = 16;
    public final static int ErrorState = 32;
    public final static int EndOfMedia = 64;
    public final static int UnknownStatus = 128;
    /**
     * Locked (352 = 256 + 64 + 32) and Parental (800 = 512 + 256 + 32) are multi-bit values, not
     * single flags.
     */
    public final static int Locked = 352;
    public final static int Parental = 800;

    /**
     * Matches the whole value exactly, so a combination such as 2 | 16 = 18 falls through to
     * "HaveNoIdea". ErrorState yields "Error" and UnknownStatus yields "Unknown".
     */
    public static String getState(int value){
        String stateString = "HaveNoIdea";
        switch(value){
            case 1:
                stateString = "NoMedia";
                break;
             case 2:
                stateString = "Playing";
                 break;
            case 4:
                stateString = "Paused";
                break;
            case 8:
                stateString = "Stopped";
                break;
            case 16:
                stateString = "Loading";
                break;
            case 32:
                stateString = "Error";
                break;
            case 64:
                stateString = "EndOfMedia";
                break;
            case 128:
                stateString = "Unknown";
                break;
            case 352:
                stateString = "Locked";
                break;
            case 800:
                stateString = "Parental";
                break;
        }
        return stateString;
    }
}
