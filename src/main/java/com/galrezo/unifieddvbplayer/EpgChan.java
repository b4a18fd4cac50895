/*
 * Pairs an EPG channel's numeric id and index with its uid and dvbUid strings.
 */
package com.galrezo.unifieddvbplayer;

public class EpgChan {
    public long id;
    public int idx;
    public String uid;
    public String dvbUid;
}
