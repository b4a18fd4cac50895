package com.galrezo.unifiedplayer;

import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

/**
 * The automatic audio and subtitle choice shared by the OTT players (UnifiedPlayer) and the DVB
 * player (UnifiedDvbPlayer): an override wins, then the preference list in its order, else the
 * default.
 */
public interface LanguageRules {
    String TAG = "[LanguageRules]";

    ArrayList<LanguageData> getPreferredSubtitleList();
    ArrayList<LanguageData> getPreferredAudioList();
    Map<Integer, String> getSubtitleLanguages();
    Map<Integer, String> getAudioLanguages();
    void setSubtitleLanguage(int index, boolean doStore);
    void setAudioLanguage(int index, boolean doStore);
    /** -2 is the "no override" marker for both subtitle and audio. */
    int getSubtitleOverrideId();
    /**
     * For audio, -2 also means no override. Here -1 disables nothing and only matches a track with
     * that index.
     */
    int getAudioOverrideId();
    /** Makes the default audio track the current one, without telling the player. */
    void setDefaultAudioTrack();

    /**
     * Outcomes in order: no tracks turns subtitles off; an override of -1 turns them off; an
     * override matching a track index picks that track. Otherwise the preference list decides, and
     * with no preferences or no match subtitles go off.
     */
    default void autoSetSubtitles() {
        ArrayList<LanguageData> subtitlePriorityList = getPreferredSubtitleList();
        Map<Integer, String> availableLanguages = getSubtitleLanguages();
        int subtitleOverrideId = getSubtitleOverrideId();

        Log.d(TAG, "autoSetSubtitles size " + subtitlePriorityList.size() + " override: " + subtitleOverrideId);

        // With no tracks, subtitles are turned off before any override is checked, so an override
        // cannot apply to an empty track list. setSubtitleLanguage is always called with doStore
        // false from here, so auto-selection is not stored as a user choice.
        if(availableLanguages.size() == 0) {
            setSubtitleLanguage(-1, false);
            Log.d(TAG, "autoSetSubtitles: no available subtitle tracks, disabling subtitles");
            return;
        }

        // first, check if an override matches
        if(subtitleOverrideId != -2) {
            if(subtitleOverrideId == -1) {
                // disable subs
                Log.d(TAG, "autoSetSubtitles: found language OVERRIDE match: -1, disabling subtitles");
                setSubtitleLanguage(-1, false);
                return;
            }
            // An override id that names no current track is ignored, and the preference list is
            // used instead.
            for (Map.Entry<Integer, String> language : availableLanguages.entrySet()) {
                String s = language.getValue();
                int mTrackIndex = language.getKey();
                if (mTrackIndex == subtitleOverrideId) {
                    Log.d(TAG, "autoSetSubtitles: found language OVERRIDE match: " + s + " with language: " + s);
                    setSubtitleLanguage(mTrackIndex, false);
                    return;
                }
            }
        }

        if(subtitlePriorityList.size() == 0) {
            Log.d(TAG, "autoSetSubtitles: no preferred languages available, disabling subtitles");
            setSubtitleLanguage(-1, false);
            return;
        }

        // The preference list is walked in order and the first language with any matching track
        // wins, so list order sets priority. Within one language, the track picked depends on
        // HashMap iteration order, not on track index.
        for(LanguageData languageData : subtitlePriorityList) {
            for (Map.Entry<Integer, String> language : availableLanguages.entrySet()) {
                String s = language.getValue();
                int mTrackIndex = language.getKey();

                // check if the track language is among the keywords
                if (s != null && languageData.keywords.contains(s)) {
                    Log.d(TAG, "autoSetSubtitles: found language match: " + s + " with language: " +languageData.languageUid + ", contains keywords: " + languageData.keywords + ", track "+mTrackIndex);
                    setSubtitleLanguage(mTrackIndex, false);
                    return;
                }
            }
        }

        // no language match, disable subtitles
        Log.d(TAG, "autoSetSubtitles: no available subtitle tracks, disabling subtitles");
        setSubtitleLanguage(-1, false);
    }

    /**
     * Same order as autoSetSubtitles, but every fallback keeps the default track instead of
     * turning audio off, and no override value disables audio.
     */
    default void autoSetAudio() {

        Log.d(TAG, "autoSetAudio");

        ArrayList<LanguageData> audioPriorityList = getPreferredAudioList();
        Map<Integer, String> availableLanguages = getAudioLanguages();
        int audioOverrideId = getAudioOverrideId();
        Log.d(TAG, "autoSetAudio size " + availableLanguages.size() + "override: "+audioOverrideId);

        // default
        if(availableLanguages.size() == 0) {
            Log.d(TAG, "autoSetAudio: no available audio tracks, setting default");
            // The default is stored as the current audio index without calling setAudioLanguage,
            // so the player is not told; the same is done for every "default" outcome below.
            setDefaultAudioTrack();
            return;
        }

        // check for override
        if(audioOverrideId != -2) {
            for (Map.Entry<Integer, String> language : availableLanguages.entrySet()) {
                String s = language.getValue();
                int mTrackIndex = language.getKey();

                if(mTrackIndex == audioOverrideId) {
                    Log.d(TAG, "autoSetAudio: found language OVERRIDE match: " + s + " with language: " +s);
                    setAudioLanguage(mTrackIndex, false);
                    return;
                }
            }
        }

        if(audioPriorityList.size()==0) {
            Log.d(TAG, "autoSetAudio: no preferred languages available, setting default");
            setDefaultAudioTrack();
            return;
        }

        // Preference order sets priority here too; within one language, the first entry in map
        // iteration order wins.
        for(LanguageData languageData : audioPriorityList) {
            for (Map.Entry<Integer, String> language : availableLanguages.entrySet()) {
                String s = language.getValue();
                int mTrackIndex = language.getKey();

                // check if the track language is among the keywords
                if (languageData.keywords.contains(s)) {
                    Log.d(TAG, "autoSetAudio found language match: " + s + " with language: " + languageData.languageUid + ", contains keywords: "+ languageData.keywords + ", track "+mTrackIndex);
                    setAudioLanguage(mTrackIndex, false);
                    return;
                }
            }
        }

        // no language match, use the default track
        Log.d(TAG, "autoSetAudio: no preferred track matches, setting default");
        setDefaultAudioTrack();
    }
}
