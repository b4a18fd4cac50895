/*
 * Player error codes as int constants, each a distinct power of two.
 */
package com.galrezo.unifiedplayer;

public class PlayerError {

    public final static int NoError = 1;
    public final static int ResourceError = 2;
    public final static int NetworkError = 4;
    public final static int UnknownError = 8;
}
