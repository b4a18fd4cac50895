/*
 * Starts the app. It builds the broadcast receivers, observers, upgrade helper and EPG store, then
 * sets up a player group that covers the whole screen. The DevBase handshake runs on its own
 * thread while onCreate continues. Lifecycle callbacks tell the app-state observer when the app is
 * in the foreground or background. Permission results are combined into one granted flag for the
 * permissions observer.
 */
package com.dialog.tv;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galrezo.groupplayer.GroupPlayer;
import com.galrezo.unifiedplayer.Channel;
import com.google.android.exoplayer2.ExoPlayer;
import com.npaw.exoplayer.ExoPlayerAdapter;

import java.util.ArrayList;

/**
 * The app's start: creates the Java components that the native UI layer would create and sets
 * them going, then plays the URL given as the launching intent's data.
 */
public class LauncherActivity extends Activity {
    private static final String TAG = "[launcher-java]";

    IntentReceiver mIntentReceiver;
    DevBaseReceiver mDevBaseReceiver;
    UniqObserver mUniqObserver;
    AppStateObserver mAppStateObserver;
    PermissionsObserver mPermissionsObserver;
    CytetorUpgrade mCytetorUpgrade;
    EPGCollector mEpgCollector;
    GroupPlayer mGroupPlayer;
    ExoPlayerAdapter mExoPlayerAdapter;
    GroupPlayerAdapter mDvbPlayerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIntentReceiver = new IntentReceiver(this);
        mDevBaseReceiver = new DevBaseReceiver(this);
        // start() waits for DevBase's reply broadcast, and that reply arrives through the main
        // looper. Waiting here would hold back the very reply it waits for and stall onCreate, so
        // it runs on a separate thread.
        new Thread(() -> Log.i(TAG, "DevBase answered " + mDevBaseReceiver.start()), "devbase").start();
        mUniqObserver = new UniqObserver(this);
        mAppStateObserver = new AppStateObserver(this);
        mPermissionsObserver = new PermissionsObserver(this);
        mCytetorUpgrade = new CytetorUpgrade(this);
        mEpgCollector = new EPGCollector(this);
        // Opening the database now creates or upgrades the EPG store at launch instead of at its
        // first use.
        mEpgCollector.getWritableDatabase();
        Log.i(TAG, "components created");

        mGroupPlayer = new GroupPlayer(PLAYER_ID, this, false);
        // The listener is set before initPlayers so that any event raised while the players are
        // being set up is received.
        mGroupPlayer.setPlayerGroupListener(new PlayerEvents());
        Uri url = getIntent().getData();
        // A launch without data passes an empty string rather than null.
        mGroupPlayer.initPlayers(url == null ? "" : url.toString());
        // The DVB analytics adapter is made only when the group turns out to be DVB after
        // initialisation.
        if (mGroupPlayer.isDVB()) {
            mDvbPlayerAdapter = new GroupPlayerAdapter(mGroupPlayer, BuildConfig.VERSION_NAME);
            mDvbPlayerAdapter.start();
        }
        DisplayMetrics screen = getResources().getDisplayMetrics();
        mGroupPlayer.setSizeAndPosition(0, 0, screen.widthPixels, screen.heightPixels);
        Log.i(TAG, "launch url: " + url);
        // Without a URL the players stay initialised but idle.
        if (url != null) {
            mGroupPlayer.play(url.toString());
        }
    }

    static final long PLAYER_ID = 100;

    /**
     * The player group's events, logged as the native layer would receive them; each new
     * ExoPlayer gets its analytics adapter.
     */
    class PlayerEvents implements GroupPlayer.GroupPlayerListener {
        @Override
        public void onExoPlayerInitialized(ExoPlayer exoPlayer) {
            // The previous adapter stops listening before the field is overwritten and its
            // reference is lost.
            if (mExoPlayerAdapter != null) {
                mExoPlayerAdapter.unregisterListeners();
            }
            mExoPlayerAdapter = new ExoPlayerAdapter(LauncherActivity.this, exoPlayer);
        }

        @Override
        public void onChannelListUpdate(ArrayList<Channel> channels) {
            Log.i(TAG, "player: channel list " + channels.size());
        }

        @Override
        public void onCheckTvListingsPermission() {
            Log.i(TAG, "player: check tv listings permission");
        }

        @Override
        public void onDurationUpdate(Object duration) {
            Log.i(TAG, "player: duration " + duration);
        }

        @Override
        public void onDvbMessage(String message) {
            Log.i(TAG, "player: dvb message " + message);
        }

        @Override
        public void onError(int errCode, String errMessage) {
            Log.i(TAG, "player: error " + errCode + " " + errMessage);
        }

        @Override
        public void onPositionUpdate(Object position) {
            Log.i(TAG, "player: position " + position);
        }

        @Override
        public void onSearchProgress(Object progress) {
            Log.i(TAG, "player: search progress " + progress);
        }

        @Override
        public void onStateChanged(Object state) {
            Log.i(TAG, "player: state " + state);
        }

        @Override
        public void onTtxExistsStatus(boolean status) {
            Log.i(TAG, "player: teletext " + status);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is reported after super.onResume, while the pause report comes before
        // super.onPause. The observer therefore hears of the foreground once it is reached, and of
        // the background before it begins.
        mAppStateObserver.sendAppStateChanged(true);
    }

    @Override
    protected void onPause() {
        mAppStateObserver.sendAppStateChanged(false);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as for a cancelled request, counts as not granted. Otherwise
        // every result must be granted, so GRANTED followed by DENIED gives false. The request
        // code and permission names are not looked at.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        mPermissionsObserver.sendPermissionGrantedResult(granted);
    }
}
