/*
 * Abstract base for a DVB player backend. Subclasses supply playback, scanning, EPG, timeshift,
 * subtitle and audio operations, while this class keeps the shared state: screen geometry,
 * activity flags, the last played program and the language track maps. Events arrive through the
 * native callback declarations and go out to the PlayerListener given to setPlayerListener.
 * Resuming needs several steps in place first: activate() must have set isActive,
 * setResumePlayOnAppActivated(true) must have been called, and then setAppActivated(true) routes
 * through resumePlay() into play(mLastUrl). The preferred language lists are fetched from the
 * listener, so a listener must be set before they are asked for.
 */
package com.galrezo.unifieddvbplayer;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.galrezo.unifiedplayer.Channel;
import com.galrezo.unifiedplayer.LanguageData;
import com.galrezo.unifiedplayer.LanguageRules;
import com.galrezo.unifiedplayer.PlayerState;
import com.galrezo.unifiedplayer.PlayerViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class UnifiedDvbPlayer implements LanguageRules {
    private final static String TAG = "[UnifiedDvbPlayer]";
    /**
     * A single static instance that getSatInfoList returns by default, so every player that does
     * not override it hands out the same list object.
     */
    public static final List<String> emptyListString = new ArrayList<String>();

    /**
     * Screen geometry written only by storeScreenSize. Each value stays -1 until a call passes its
     * filter.
     */
    public int mx=-1, my=-1, mw=-1, mh=-1;

    public PlayerListener playerListener = null;
    public Context mContext = null;

    abstract public void setSizeAndPosition(int x, int y, int width, int height);
    abstract public void stop();
    abstract public void sendViewToBack();
    abstract public void play(int programNo);
    abstract public void play(String url);
    abstract public int getCurrentProgramId();
    abstract public void backForward();
    abstract public void fastForward();
    abstract public String getEpgPath();
    abstract public void setInfo(String info);

    abstract public void deleteAllPrograms();
    abstract public void epgRecollect();
    abstract public Map<Integer, String> getProgramList();
    abstract public String getChannelList();
    /**
     * Optional hooks. The base bodies do nothing, so calling one on a subclass that does not
     * override it has no effect.
     */
    public void setEpgNotifyChannels(String json){};
    public void setAllDvbChannelIds(String json){};

    abstract public void setPanelDisplay(String message);
    abstract public void testOSD(int type);

    abstract public void setEpgCollect(boolean enable);
    public void setTranslations(String json){};
    abstract public boolean deleteProgram(String programKey);
    abstract public boolean deleteProgram(int programId);
    public void setProxy(String proxyURL){};
    abstract public void tunerConnect(int tunerId, int mode);
    abstract public String getEpgForDay(int day, String channelId);
    abstract public String getSignalStatus(boolean full);
    public void startDvbsSearch(int[] satellites, int scantype, int totalSatellites) {};
    public void startPredefinedDvbsSearch(int satellitePosition, int channelMediaId) {};

    abstract public void setPATEnabled(boolean enabled);
    abstract public void setNITEnabled(boolean enabled);
    abstract public void startDvbtSearch(int frequency, int streams);
    abstract public void startDvbtSearch(int frequency, int streams, int constelationID, int codeRate, int valueCase);

    abstract public void startDvbcNitSearch(int modulation, int symbolRate, String countries);
    abstract public void startDvbcSearch(int netmode, int frequencyValue, int symbolrate, String modulations);

    abstract public boolean deleteDvbChannelsByIds(String channelIds);

    abstract public String readFromFile(String path, String name);
    abstract public void writeToFile(String path, String data);

    // DVBS Satellites
    public boolean addSatellite(String name, int type, float position, int LNB){ return false; }
    public boolean deleteSatellite(int id){ return false; }
    public boolean editSatellite(int id, String name, int type, float position, int LNB){ return false; }

    // DVBS Transponders
    public boolean addTransponder(int satId, int frequency, int symbolRate, int polarization){ return false; }
    public boolean deleteTransponder(int satId, int id){ return false; }
    public boolean editTransponder(int satId, int id, int frequency, int symbolRate, int polarization){ return false; }


    // dvb antenna settings
    public boolean setAntennaConfig(int config, int lnbLO, int lnbswitchLO1, int lnbswitchLO2, int lnbRotor, int lnbPos, int swicthLNB, int tone) {return false;}
    abstract public boolean setDvbtRegion(int regionid);

    /**
     * The isActive flag set here is what resumePlay checks. setAppActivated never changes it.
     */
    public void activate() {isActive = true;}
    public void deactivate() {isActive = false;}
    public boolean isActive() {return isActive;}
    public boolean isActive = false;

    public void setPlayerListener(PlayerListener p) {playerListener = p;}

    /*
     *
     * Internal shared Unified DVB player stuff
     *
     */
    public void storeScreenSize(int x, int y, int width, int height) {
        // Rejects a call when y is -1 or width is 1. For example, storeScreenSize(0, -1, 1920,
        // 1080) leaves mx, my, mw and mh unchanged, while storeScreenSize(0, 0, 1920, 1080) stores
        // all four.
        if (y == -1 || width == 1)
            return;
        Log.d(TAG, "Storing size at " + x + ", " + y + ", " + width + ", " + height);
        mx = x;
        my = y;
        mw = width;
        mh = height;
    }

    public Integer getProgNrFromUrl(String programUrl) {
        Integer programId = -1;
        try {
            // hardcoded format of dvb://<prog_number>
            String progNrStr = programUrl.replace("dvb://", "");
            programId = Integer.valueOf(progNrStr);
        } catch (Exception e) {
            Log.d(TAG, "Error in url conversion: " + e.getMessage());
            e.printStackTrace();
        }
        return programId;
    }

    public void setAppActivated(boolean active) {
        Log.d(TAG, "setAppActivated: " + active);

        // Work is done only on the app's inactive-to-active change (isAppActive): the view is sent
        // back and playback may resume. isActive itself is not changed here, only isAppActive.
        if (active && isAppActive != active) {
            sendViewToBack();
            if (mResumePlayOnAppActivated) {
                Log.d(TAG, "dbg resumePlayOnAppActivated: true");
                resumePlay();
            } else
                Log.d(TAG, "dbg DO NOT resumePlayOnAppActivated");
        }
        // Stored after the check, so a second setAppActivated(true) does nothing. A call with
        // false re-arms the next true call to send the view back and resume.
        isAppActive = active;
    }

    /**
     * Starts false, so the first setAppActivated(true) counts as an inactive-to-active change.
     */
    protected boolean isAppActive = false;

    public int getState() {
        return mState;
    }

    public void show() {}
    public void hide(){}
    abstract public void showSubtitle();
    abstract public void hideSubtitle();

    /**
     * Declared volatile so that a write made on one thread is visible to getState and other
     * readers on another thread.
     */
    public volatile int mState = 1;
    public volatile int mExternState = PlayerState.UnknownStatus;
    abstract public void setState(int s);

    /**
     * Replays the last program only while the player is active. The -1 check below gates only the
     * log message, so play is still called with -1 when nothing has been played.
     */
    public void resumePlay() {
        Log.d(TAG, "in resumePlay, active: " + isActive);

        if(!isActive)
            return;

        // lastUrl = -1 indicates that Play hasn't been used yet
        if(mLastUrl != -1)
            Log.d(TAG, "resumePlay " + mLastUrl);

        // mLastUrl is an int, so this call resolves to the play(int programNo) overload, not
        // play(String).
        play(mLastUrl);
    }

    public void setResumePlayOnAppActivated(boolean resume) {
        Log.d(TAG, "setResumePlayOnAppActivated " + resume);
        mResumePlayOnAppActivated = resume;
    }

    /**
     * Read by setAppActivated to decide whether to call resumePlay. It defaults to false, so no
     * resume happens until it is enabled.
     */
    protected boolean mResumePlayOnAppActivated = false;
    /**
     * Program number replayed by resumePlay. Nothing in this class writes it after this
     * initializer, so it stays -1 until a subclass assigns it.
     */
    protected int mLastUrl = -1;

    // listener for DVB player callbacks
    public interface PlayerListener {
        void onStateChanged(int state);
        void onPositionUpdate(int position);
        void onDurationUpdate(int duration);
        void onChannelDeletionFinished();
        void onSearch(boolean searching);
        void onSearchProgress(int progress);
        void onChannelListUpdate(ArrayList<Channel> channelList);
        void onCAEvent(String jsonData);
        void onStartScanFinished();
        void onStopScanFinished();
        void onTimeShiftStatus(int status);
        void onIrdetoErrorShow(String text);
        void onIrdetoErrorHide();
        void onSubLangChanged(String languages);
        void onAudioLangChanged(Map<Integer, String> languages);
        void onSupported(boolean isSupported);

        ArrayList<LanguageData> onSubtitleLanguageRequested();
        ArrayList<LanguageData> onAudioLanguageRequested();

        void onDvbMessage(DvbMessage msg);
        void onEpgChannelDataCollected(int progress, String message);
        void onEpgChannelCollected(String channelName, String message, int programNr, int transponder);
        void onNITScan(int messageId);
        void onScanFrequencyChanged(int frequency);
        void onProgramAdded(String channelName, int programNr, int transponder);
        void onSearchTrigger(int frequency, int programNr, int wscan_id, int tscan_id);
        void onOsmMessage(int message_type, String message, long errorType, String errorCode);
        void onMmiMessage(int messageID, String json);
        void onRescanEvent();
        void onRebootEvent();

        void onDvbChannelListChanged(long appID);
        void onChipIdChanged(String chipId);
    };

    // native callbacks
    public native void     onOsmMessageNative(int messageID, String platform, long errorType, long handle);
    public native void     onCAEventNative(String jsonData, long handle);
    public native void     onMmiMessageNative(int messageID, String mmiData, long handle);
    public native void     onSearchProgressNative(int trigger, int progress, long handle);
    public native void     onSearchTriggerNative(int frequency, int scanID, int tunerID, int programNumber, long handle);
    public native void     onProgramAddedNative(String channelName, int programNumber, int tunerId, long handle);
    public native void     onSearchNative(boolean searching, long handle);
    public native void     onNITScanNative(int messageId, long handle);
    public native void     onDvbChannelListChangedNative(long handle);
    public native void     onStateChangedNative(int state, long handle);
    public native void     onTimeShiftStatusNative(int status, long handle);
    public native void     onScanFrequencyChangedNative(int frequency, long handle);
    public native void     onChipIdChangedNative(String chipId, long handle);

    public native void     onRescanEventNative(long handle);
    public native void     onEpgChannelDataCollectedNative(int progress, String message, long handle);
    public native void    onEpgChannelCollectedNative(String channelName, String message, int programNr, int transponder, long handle);
    public native void    onEpgCollected(long handle);
    public native void     onSupportedNative(boolean isSupported, long handle);

    /*
     * An event that the player might be interested in.
     */
    abstract public void onEvent(int eventId, Object eventData);
    abstract public void onDisconnected(ComponentName componentName);

    // only supported in DVBS
    public List<String> getSatInfoList() {
        return emptyListString;
    }

    abstract public List<String> getDvbtRegions();

    // subtitle and audio tracks
    abstract public Map<Integer, String> getSubtitleLanguages();
    abstract public int getCurrentSubtitleLanguage();
    abstract public void setSubtitleLanguage(int mIndex, boolean doStore);

    abstract public Map<Integer, String> getAudioLanguages();
    abstract public int getCurrentAudioLanguage();
    abstract public void setAudioLanguage(int audId, boolean doStore);
    abstract public void setAudioLanguageByUid(String audId);


    /**
     * Returns -1 unless a subclass overrides it with its own result.
     */
    public int deleteAll() { return -1; }
    abstract public int getCurrentProgramType();
    abstract public void setAutoTimeFromDvb(boolean enabled);
    abstract public String getDvbtFrequencyRange(int regionID);
    abstract public boolean isTimeShiftStarted();
    abstract public void startTimeShift();
    abstract public void stopTimeShift();
    abstract public void stopSearch();
    abstract public int getFrequency();
    abstract public String getCAInfo();
    abstract public String getChipId();
    abstract public void init(long handle, Context ctx, PlayerViewGroup fl);

    // language code aliases
    public final String [] czeLA = {"cze","cs","ces"};
    public final String [] sloLA = {"slo","sk","slk"};
    public final String [] hunLA = {"hun", "hu"};
    public final String [] engLA = {"eng", "en"};

    /**
     * Null until something assigns it. Any code that reads it must handle the null case.
     */
    public String [] prefLA = null;

    /* maps subtitle track index to language name */
    public Map<Integer, String> mSubtitleTracks = new HashMap<Integer, String>();
    /**
     * The value -1 means no subtitle track is selected yet.
     */
    public int mCurrSubTrackIdx = -1;
    /**
     * The manual flags can record that a user picked a track, which a subclass may use to keep
     * automatic language rules from overriding that choice.
     */
    public boolean manualSubtitleSet = false;

    /*
     * Audio map and index
     */
    public Map<Integer, String> mAudioTracks = new HashMap<Integer, String>();
    /**
     * Starts at -1 like the subtitle index. setDefaultAudioTrack sets it to 255 instead.
     */
    protected int mCurrAudioTrackIdx = -1;
    public boolean manualAudioSet = false;

    /**
     * Forwards directly to the listener, so setPlayerListener must have been given a non-null
     * listener beforehand. Otherwise this call throws NullPointerException.
     */
    public ArrayList<LanguageData> getPreferredSubtitleList() {
        Log.d(TAG, "getPreferredSubtitleList");
        return playerListener.onSubtitleLanguageRequested();
    }

    public ArrayList<LanguageData> getPreferredAudioList() {
        Log.d(TAG, "getPreferredAudioList");
        return playerListener.onAudioLanguageRequested();
    }

    /**
     * Both override IDs start at -2, a value different from the -1 used for unselected track
     * indexes. They change only through setLanguageOverrides.
     */
    public int subtitleOverrideId = -2;
    public int audioOverrideId = -2;

    public int getSubtitleOverrideId() { return subtitleOverrideId; }
    public int getAudioOverrideId() { return audioOverrideId; }
    public void setDefaultAudioTrack() { mCurrAudioTrackIdx = 255; }

    /**
     * Stores both IDs as given, with no range check. getSubtitleOverrideId and getAudioOverrideId
     * return them unchanged.
     */
    public void setLanguageOverrides(int subtitle, int audio) {
        Log.d(TAG, "setLanguageOverrides: subtitleId: " +subtitle +" audioId: " + audio);
        subtitleOverrideId = subtitle;
        audioOverrideId = audio;
    }

}
