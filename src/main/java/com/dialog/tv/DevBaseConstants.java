package com.dialog.tv;

public interface DevBaseConstants {
    /**
     * Negative sentinels for DevBase replies. _DEVB_UNKNOWN means no reply yet and must differ
     * from every real result.
     */
    int _DEVB_UNKNOWN = -999;
    int _DEVB_TOFRONT = -990;
    int _DEVB_NOTTOFRONT = -980;

    int _DEVB_FATAL_ERROR = -1;
    int _DEVB_FAIL = 0;
    int _DEVB_OK = 1;

    // To DEVBASE - to send command to put DEVBase to front.
    String DEVB_INTENT_ACTION = "com.galrezo.uniqtv.devbase";

    // Amikos action
    String FULAN_FAKESTANDBY_INTENT_ACTION = "fulan.intent.action.fakestandby";
    String FULAN_FAKESTANDBY_UP_INTENT_ACTION = "fulan.intent.action.fakestandby.up";

    /**
     * Sent to native code on Amiko devices in place of a DevBase result.
     */
    int _AMIKO_FAKESTANDBY = 2;
    int _AMIKO_FAKESTANDBY_UP = 3;
    int _AMIKO_PRG_LIST_CHG = 4;
}
