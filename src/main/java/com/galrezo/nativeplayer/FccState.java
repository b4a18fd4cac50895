/*
 * Connection and playback states, from not connected through playing, stopped or error.
 */
package com.galrezo.nativeplayer;

public enum FccState {
    NOTCONNECTED,
    CONNECTING,
    INIT,
    INITIALIZED,
    CONNECTED,
    JOIN,
    PLAYING,
    STOP,
    STOPPED,
    ERROR
}
