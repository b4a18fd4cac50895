/*
 * Holds what the OTT players have in common: state, last URL and position, screen rectangle, audio
 * and subtitle track maps, and the listener they report to. It implements LanguageRules by reading
 * the override ids and asking the listener for the preference lists, so the automatic language
 * choice works the same way for each subclass. External subtitle assets arrive as JSON and get ids
 * from 1000 up. Each is downloaded to the cache and shown through the subclass's
 * setSubtitleByLocalPath. When the app is activated again, the view goes back behind the UI and
 * the last URL may be replayed.
 */
package com.galrezo.unifiedplayer;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The base of the OTT players (NativePlayer, ExoPlayer2) that GroupPlayer drives: the state both
 * keep, the listener they report to, and the language, subtitle and app-activation rules they share.
 */
public abstract class UnifiedPlayer implements LanguageRules {
    private static final String TAG = "[UnifiedPlayer]";

    public Context mContext = null;
    public long mID = 0;
    /**
     * volatile, so a state written on one thread is seen at once by a reader on another.
     */
    public volatile int mState = 1;
    public volatile int mExternState = PlayerState.UnknownStatus;
    /**
     * Only an active player replays its last URL in resumePlay.
     */
    public boolean isActive = false;
    protected boolean isAppActive = false;
    public boolean mInitInProgress = false;
    public PlayerListener playerListener = null;

    /**
     * The URL that resumePlay plays again; empty or null means there is nothing to resume.
     */
    public String mLastUrl = "";
    public long mLastPosition = 0;
    /**
     * These stay -1 until storeScreenSize accepts a rectangle.
     */
    public int mx = -1, my = -1, mw = -1, mh = -1;

    /* maps audio track index to language name; null means the tracks are not fetched yet */
    public Map<Integer, String> mAudioTracks = null;
    /**
     * -1 before any choice is made; setDefaultAudioTrack stores 255 to mark the default track.
     */
    public int mCurrAudioTrackIdx = -1;
    public boolean manualAudioSet = false;

    /* maps subtitle track index to language name */
    public Map<Integer, String> mSubtitleTracks = new HashMap<Integer, String>();
    /**
     * Holds an embedded track index or, for external subtitles, an asset id of 1000 or more.
     */
    public int currSubTrackIdx = -1;
    public boolean manualSubtitleSet = false;

    /* external subtitle assets by id (1000 and up), and the local files they were fetched to */
    public Map<Integer, VodAsset> mExternalAssets = new HashMap<>();
    /**
     * Maps asset id to cached file path and is filled only after a complete download. An asset is
     * therefore not fetched again once its download has finished.
     */
    public Map<Integer, String> mExternalAdded = new HashMap<>();

    /**
     * -2 means no override. For subtitles, -1 means switch them off. Any other value is a track
     * index that wins when that track is present.
     */
    public int subtitleOverrideId = -2;
    public int audioOverrideId = -2;

    /**
     * Read by setAppActivated when the app becomes active again.
     */
    protected boolean mResumePlayOnAppActivated = false;

    /** What a language callback reports when no track matched. */
    public enum noMatchType { AUDIO, SUBLANG }

    // listener for OTT player callbacks
    public interface PlayerListener {
        void onError(int error, String message);
        void onPositionUpdate(int position);
        void onDurationUpdate(int duration);
        void onStateChanged(int state);
        void onPlayerUuidChanged(String uuid);
        void onAudioLangChanged(String lang);
        void onSubLangChanged(String lang);
        void onRenderedFirstFrame();
        void onTtxExistsStatus(boolean status);
        /**
         * Supplies the ordered preference list that autoSetSubtitles walks; the next method does
         * the same for audio.
         */
        ArrayList<LanguageData> onSubtitleLanguageRequested();
        ArrayList<LanguageData> onAudioLanguageRequested();
        boolean onSubtitlesDisabled();
        void onExoPlayerInitialized(ExoPlayer exoPlayer);
        void onVideoRenditionChanged(String resolutionObj);
    }

    abstract public void init(long playerId, Context context, PlayerViewGroup playerGroup, String proxy);
    abstract public void createSurfaceView(String value);
    abstract public void play();
    abstract public void play(String url);
    abstract public void play(String url, String proxy);
    abstract public void play(String url, int position);
    abstract public void pause();
    abstract public void pause(int milliseconds);
    abstract public void stop();
    abstract public void seekTo(int position);
    abstract public void show();
    abstract public void hide();
    abstract public void sendViewToBack(boolean force);
    abstract public void setDataSource(String url);
    abstract public void setProxy(String proxy);
    abstract public void setState(int state);
    abstract public int getState();
    abstract public void setError(int code, String text);
    abstract public int getCurrentPosition();
    abstract public void setCurrentPosition();
    abstract public void setNotifyInterval(int interval);
    abstract public void setAutoPlay(boolean autoPlay);
    abstract public void setVolume(float volume);
    abstract public float getVolume();
    abstract public void mute(boolean muted);
    abstract public boolean isMuted();
    abstract public void setSizeAndPosition(int x, int y, int width, int height);
    abstract public void setCleanFrameMode(int mode);
    abstract public void setRendererIndex();
    abstract public void setForceBitrateQuality(String quality);
    abstract public void setMaxVideoBitrate(int bitrate);
    abstract public void setZenmetorSessionEnabled(boolean enabled);
    abstract public Map<Integer, String> getAudioLanguages();
    abstract public int getCurrentAudioLanguage();
    abstract public void setAudioLanguage(int index, boolean manuallySet);
    abstract public void setAudioLanguageByUid(String uid);
    abstract public Map<Integer, String> getSubtitleLanguages();
    abstract public int getCurrentSubtitleLanguage();
    abstract public void setSubtitleLanguage(int index, boolean manuallySet);
    /** Shows the external subtitle file fetched to localPath. */
    abstract public boolean setSubtitleByLocalPath(String localPath, VodAsset asset);

    public void activate() {isActive = true;}
    public void deactivate() {isActive = false;}
    public void setInitInProgress(boolean inProgress) {mInitInProgress = inProgress;}
    public void setPlayerListener(PlayerListener p) {playerListener = p;}

    public String getVMXChipID() { return ""; }
    public void selectExternalSubtitleTrack(VodAsset asset) {}
    public void showSubtitle() {}
    public void hideSubtitle() {}
    public void setResizeMode(boolean fit) {}

    // teletext and DVB subtitles: no OTT player here renders them
    public void openTeletext() { Log.d(TAG, "openTeletext: not supported"); }
    public void closeTeletext() { Log.d(TAG, "closeTeletext: not supported"); }
    public void openTeletextPage(int page) { Log.d(TAG, "openTeletextPage: not supported"); }
    public void openNextTeletextPage() { Log.d(TAG, "openNextTeletextPage: not supported"); }
    public void openPreviousTeletextPage() { Log.d(TAG, "openPreviousTeletextPage: not supported"); }
    public void openNextTeletextSubPage() { Log.d(TAG, "openNextTeletextSubPage: not supported"); }
    public void openPreviousTeletextSubPage() { Log.d(TAG, "openPreviousTeletextSubPage: not supported"); }
    public void closeSubtitle() { Log.d(TAG, "closeSubtitle: not supported"); }

    /**
     * Only records the index; the player is not switched to that track.
     */
    public void setSubTrack(int index) {
        currSubTrackIdx = index;
    }

    public void storeScreenSize(int x, int y, int width, int height) {
        // A y of -1 or a width of 1 is ignored and the earlier values are kept. For example, (0,
        // -1, 1920, 1080) changes nothing.
        if (y == -1 || width == 1)
            return;
        Log.d(TAG, "Storing size at " + x + ", " + y + ", " + width + ", " + height);
        mx = x;
        my = y;
        mw = width;
        mh = height;
    }

    protected void callListenerChanged(noMatchType type) {
        callListenerChanged(type, "");
    }

    /**
     * The one-argument form sends an empty string, which is how a failed or unmatched language is
     * reported.
     */
    protected void callListenerChanged(noMatchType type, String value) {
        if (playerListener == null)
            return;
        if (type == noMatchType.AUDIO)
            playerListener.onAudioLangChanged(value);
        else
            playerListener.onSubLangChanged(value);
    }

    /**
     * Takes the external assets of the item being played, as a JSON list of VodAsset; they are
     * offered among the subtitle languages with ids from 1000 up.
     */
    public boolean setVodAssets(String assets) {
        Log.d(TAG, "setVodAssets " + assets);
        try {
            // A parse failure throws before clear, so the previously stored assets stay in place.
            List<VodAsset> list = new Gson().fromJson(assets, new TypeToken<List<VodAsset>>(){}.getType());
            mExternalAssets.clear();
            for (int i = 0; i < list.size(); i++) {
                // Ids are 1000 plus the list position, so three assets get 1000, 1001 and 1002.
                mExternalAssets.put(1000 + i, list.get(i));
            }
            return true;
        } catch (Exception e) {
            Log.d(TAG, "setVodAssets error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Fetches the asset's subtitle file once, off the calling thread, and shows it through
     * setSubtitleByLocalPath.
     */
    public void setExternalSubtitles(final VodAsset asset) {
        // Each call starts its own thread, so the download and file writing never run on the
        // caller's thread.
        new Thread(() -> {
            try {
                String path = mExternalAdded.get(asset.id);
                if (path == null) {
                    // Asset 1001, for example, is saved as subtitles/1001.srt under the app's
                    // cache directory, replacing any file of that name.
                    File file = new File(mContext.getCacheDir(), "subtitles/" + asset.id + ".srt");
                    // Creates the subtitles folder on first use. Its result is not checked, so a
                    // failure shows up only when the file is opened.
                    file.getParentFile().mkdirs();
                    // try-with-resources closes both streams even when the copy fails part way.
                    try (InputStream in = new URL(asset.url).openStream(); OutputStream out = new FileOutputStream(file)) {
                        in.transferTo(out);
                    }
                    path = file.getPath();
                    // The path is recorded only after the whole file is written, so a failed
                    // download is tried again on the next call.
                    mExternalAdded.put(asset.id, path);
                }
                // The subtitle is shown first, then its id is recorded as current, then the
                // listener is told its language.
                setSubtitleByLocalPath(path, asset);
                setSubTrack(asset.id);
                if (playerListener != null)
                    playerListener.onSubLangChanged(asset.language);
            } catch (Exception e) {
                Log.e(TAG, "Error fetching subtitle " + asset.url + ": " + e.getMessage());
                // Any failure, from download to display, is reported as a subtitle change with an
                // empty language.
                callListenerChanged(noMatchType.SUBLANG);
            }
        }, "external-subtitles").start();
    }

    /**
     * Calls the listener directly, so setPlayerListener must have run before autoSetSubtitles or
     * autoSetAudio.
     */
    public ArrayList<LanguageData> getPreferredSubtitleList() {
        return playerListener.onSubtitleLanguageRequested();
    }

    public ArrayList<LanguageData> getPreferredAudioList() {
        return playerListener.onAudioLanguageRequested();
    }

    public int getSubtitleOverrideId() { return subtitleOverrideId; }
    public int getAudioOverrideId() { return audioOverrideId; }
    /**
     * 255 marks the default track; only the field changes and the player is not told.
     */
    public void setDefaultAudioTrack() { mCurrAudioTrackIdx = 255; }

    public void setLanguageOverrides(int subtitle, int audio) {
        Log.d(TAG, "setLanguageOverrides: subtitleId: " + subtitle + " audioId: " + audio);
        subtitleOverrideId = subtitle;
        audioOverrideId = audio;
    }

    /**
     * On the app's change from inactive to active the view goes back behind the UI and, when
     * asked for, the last URL plays again.
     */
    public void setAppActivated(boolean active) {
        Log.d(TAG, "setAppActivated: " + active);
        // Acts only on a change from inactive to active. A call with false followed by true
        // triggers it; a second true does nothing.
        if (active && !isAppActive) {
            // Passes false for force, asking for the ordinary move behind the UI.
            sendViewToBack(false);
            if (mResumePlayOnAppActivated)
                resumePlay();
        }
        // Stored after the check so the next call compares against this one.
        isAppActive = active;
    }

    public void setResumePlayOnAppActivated(boolean resume) {
        Log.d(TAG, "setResumePlayOnAppActivated " + resume);
        mResumePlayOnAppActivated = resume;
    }

    public void resumePlay() {
        Log.d(TAG, "resumePlay " + mLastUrl + ", active: " + isActive);
        // Nothing is replayed by an inactive player or when there is no last URL.
        if (!isActive || mLastUrl == null || mLastUrl.isEmpty())
            return;
        play(mLastUrl);
    }

    /**
     * The whole file as text in the given charset, or "" when it cannot be read.
     */
    public static String readFromFile(String path, String charset) {
        try {
            // Reads the whole file into memory. A missing file or an unknown charset name throws
            // and gives the empty string.
            return new String(Files.readAllBytes(new File(path).toPath()), Charset.forName(charset));
        } catch (Exception e) {
            Log.d(TAG, "readFromFile " + path + ": " + e.getMessage());
            return "";
        }
    }
}
