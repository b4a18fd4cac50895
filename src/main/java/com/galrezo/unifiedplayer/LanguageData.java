/*
 * Public record pairing one language identifier with its list of keywords.
 */
package com.galrezo.unifiedplayer;

import java.util.ArrayList;

public class LanguageData {

    public String languageUid;
    public ArrayList<String> keywords;
}
