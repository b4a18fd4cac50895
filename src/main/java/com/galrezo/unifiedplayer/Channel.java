/*
 * Public, mutable record of one playable channel: identifiers and name, source URL, delivery type,
 * DRM scheme and URL, and preferred audio and subtitle languages. drmType starts as NONE and the
 * other fields take Java defaults.
 */
package com.galrezo.unifiedplayer;

public class Channel {

    public String id;
    public String uid;
    public String name;
    public String progNo;
    public String url;
    public int medType;
    public int autoSwitchGap;
    public enum chType
    {
        HLS,
        MCAST,
        DVB,
        MPEGTS_OTT,
        MPEGTS_FILE,
        MP4_FILE,
    }
    public chType type;
    public enum drmTypes
    {
        NONE,
        WIDEVINE_OTT,
        VERIMATRIX_OTT,
        VERIMATRIX_IPTV,
        VERIMATRIX_DVB
    }
    public drmTypes drmType = drmTypes.NONE;
    public String drmUrl;
    public String audioLang;
    public String subLang;
}
