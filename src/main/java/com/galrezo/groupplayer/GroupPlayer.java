package com.galrezo.groupplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galrezo.unifieddvbplayer.DvbMessage;
import com.galrezo.unifieddvbplayer.UnifiedDvbPlayer;
import com.galrezo.unifiedplayer.Channel;
import com.galrezo.unifiedplayer.LanguageData;
import com.galrezo.unifiedplayer.PlayerState;
import com.galrezo.unifiedplayer.PlayerViewGroup;
import com.galrezo.unifiedplayer.SystemProperties;
import com.galrezo.unifiedplayer.UnifiedPlayer;
import com.galrezo.unifiedplayer.cState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class GroupPlayer{

	/**
	 * Created by a runnable posted to the UI thread in initPlayerViewGroup, so it stays null until
	 * that runnable has run; setCurrPlayer, setSizeAndPosition and the restacking calls all
	 * dereference it.
	 */
	public PlayerViewGroup mPlayerGroup = null;
	private static final String TAG = "UniqGroupPlayer";

	/**
	 * Written only by setState, which drops repeated values so the native side sees each change
	 * once; volatile so a read on another thread sees the latest write.
	 */
	private volatile int mState = PlayerState.UnknownStatus;

	/**
	 * The last rectangle the caller asked for, by default a 1920x1080 area at the origin; it is
	 * applied again whenever a player is activated or the DVB side takes over.
	 */
	private int x=0, y=0;
	private int width = 1920, height = 1080;
	private int position=0;
	private int duration=0;

	public GroupPlayerListener playerGroupListener = null;
	public NpawPlayerListener nPawPlayerListener = null;

	/**
	 * Name of the OTT player held in currPlayer; it stays null until the first successful
	 * setCurrPlayer, which is why getAudioLanguages checks it for null.
	 */
	private String currPlayerName;
	/**
	 * Overwritten by every doesPlayerExists call with the name that was looked up, found or not.
	 */
	private String playerName;

	private UnifiedPlayer currPlayer = null;

	/**
	 * True while the OTT side is selected; only deactivateOttPlayer and deactivateDvbPlayer change
	 * it, and both are reached only through toggleDVBOTTPlayer.
	 */
	private boolean isOttPlayer = true;
	private int currPlayerIdx = 0;

	/**
	 * Passed as the last argument of every native callback so the native side can tell which group
	 * raised it; the no-argument constructor keeps this default.
	 */
	private long mID = 100;

	/**
	 * OTT players keyed by the name given to addPlayer. DVB players are held in dvbPlayer and are
	 * never put here. After the HremotePlayer fallback, one instance sits under two keys.
	 */
	Hashtable<String, UnifiedPlayer> players = new Hashtable<>();

	// Dvb stuff
	private UnifiedDvbPlayer dvbPlayer = null;
	/**
	 * Set again by playMain and play(String, int) when they have to activate the chosen player, so
	 * a change of player keeps the last proxy.
	 */
	private String lastProxy = "";

	/**
	 * When false, events with no Java listener are dropped instead of going to native methods, and
	 * DVB players get the init code that is 100 higher than the native one.
	 */
	private boolean mNativeSupported=false;
	/**
	 * Set only when the DVB player calls onSupported while native support is on, and never
	 * cleared; isDVBReady reports it.
	 */
	private boolean mIsDVBInitialized=false;

    /**
     * Handed by reference to every player that asks through its listener, so a refill by
     * setSubtitlePreferences or setAudioPreferences is seen by all players.
     */
    private ArrayList<LanguageData> subtitlePreferences = new ArrayList<>();
	private ArrayList<LanguageData> audioPreferences = new ArrayList<>();

	private Context mContext;
	/**
	 * Filled from the device model by detectDVBDevices, which isDVB calls; empty means no DVB
	 * hardware, and setSizeAndPosition and several getters branch on it.
	 */
	public String dvbPlayerName="";
    /**
     * Main-looper handler that posts the delayed second half of the relayout nudge in
     * activateOttPlayer.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

	public static final String _AMIKO_FAKESTANDBY_UP = "3";
	public static final String _AMIKO_PRG_LIST_CHG = "4";

	/**
	 * Non-empty only when the system property names one of the two OTT players
	 * getDefaultProperties accepts; otherwise getDefaultPlayer picks by device model.
	 */
	private String mDefaultPlayer="";
    /**
     * OTT players read this through onSubtitlesDisabled; hideSubtitle sets it and showSubtitle
     * clears it before either passes the call on.
     */
    private boolean mSubtitlesDisabled=false;

	/**
	 * Leaves mContext null until addContext and never creates mPlayerGroup, so methods that move
	 * views need the three-argument constructor.
	 */
	public GroupPlayer() {

	}

	/**
	 * Walks the entries in a linear scan for an exact key match and, as a side effect, stores the
	 * name in playerName even when no match is found.
	 */
	public boolean doesPlayerExists(String p){
        playerName = p;
        for (Map.Entry<String, UnifiedPlayer> obj : players.entrySet())
            if (obj.getKey().equals(p))
                return true;

        return false;
    }

	/**
	 * Loads the named class by reflection, registers listeners and initialises the player against
	 * the shared view group, then leaves it inactive and behind other views. An OTT player is made
	 * current for a moment during setup and then deactivated, so the caller must pick the current
	 * player afterwards. Returns false for an unknown name or for any exception. A name already in
	 * players returns true at once; DVB names are never stored there, so each call replaces
	 * dvbPlayer with a new instance.
	 */
	public boolean addPlayer(String player){

		Log.d(TAG, "addPlayer: "+player);
        if(doesPlayerExists(player)) {
            Log.d(TAG, "Player already added:"+player);
            return true;
        }
		try {
			switch (player) {
				case "NativePlayer": {
					UnifiedPlayer p = (UnifiedPlayer) Class.forName("com.galrezo.nativeplayer.NativePlayer").newInstance();
                    // Marks the player as initialising for the whole setup sequence; the mark is
                    // cleared only after deactivate returns.
                    p.setInitInProgress(true);
					// Stored before setCurrPlayer runs so that the lookup inside it finds this
					// instance.
					players.put(player, p);
					// Listeners are attached before init, so any event raised during
					// initialisation already has a route.
					setPlayerListeners(p);
					p.init(1, mContext, mPlayerGroup, "");
					Log.d(TAG, "---------------> added player " + player + ", " + p + ", context " + mContext);
					// Going through setCurrPlayer deactivates the previous current player and
					// applies the cached rectangle to the view group; the new player is then
					// deactivated again right away.
					setCurrPlayer(player);
					p.sendViewToBack(true);
					p.deactivate();
                    p.setInitInProgress(false);
					break;
				}


				case "ExoPlayer2": {
					UnifiedPlayer p = (UnifiedPlayer) Class.forName("com.galrezo.exoplayer2.ExoPlayer2").newInstance();
                    p.setInitInProgress(true);
					players.put(player, p);
					setPlayerListeners(p);
					// ExoPlayer2 gets init code 2, while the other three OTT players get 1.
					p.init(2, mContext, mPlayerGroup, "");
					Log.d(TAG, "---------------> added player " + player + ", " + p + ", context " + mContext);
					setCurrPlayer(player);
					p.sendViewToBack(true);
					p.deactivate();
                    p.setInitInProgress(false);
					break;
				}

				case "MediaPlayerExtended": {
					UnifiedPlayer p = (UnifiedPlayer) Class.forName("com.galrezo.mediaplayerextended.MediaPlayerExtended").newInstance();
                    p.setInitInProgress(true);
					players.put(player, p);
					setPlayerListeners(p);
					p.init(1, mContext, mPlayerGroup, "");
					Log.d(TAG, "---------------> added player " + player + ", " + p + ", context " + mContext);
					setCurrPlayer(player);
					p.sendViewToBack(true);
					p.deactivate();
                    p.setInitInProgress(false);
					break;
				}

				case "HremotePlayer": {
					UnifiedPlayer p = (UnifiedPlayer) Class.forName("com.galrezo.hremoteplayer.HremotePlayer").newInstance();
                    p.setInitInProgress(true);
					players.put(player, p);
					setPlayerListeners(p);
					p.init(1, mContext, mPlayerGroup, "");
					Log.d(TAG, "---------------> added player " + player + ", " + p + ", context " + mContext);
					setCurrPlayer(player);
					p.sendViewToBack(true);
					p.deactivate();
                    p.setInitInProgress(false);
					break;
				}

				case "SeiTifPlayer": {
					// DVB players bypass the players table and setCurrPlayer; this instance lives
					// only in dvbPlayer and replaces any earlier one.
					dvbPlayer = (UnifiedDvbPlayer) Class.forName("com.galrezo.seitifplayer.SeiTifPlayer").newInstance();
					setDvbListeners(dvbPlayer);
					// The init code depends on native support, and each non-native code is the
					// native one plus 100; for example 6 becomes 106.
					if (mNativeSupported)
						dvbPlayer.init(6, mContext, mPlayerGroup);
					else
						dvbPlayer.init(106, mContext, mPlayerGroup);

					dvbPlayer.deactivate();
					break;
				}

				case "SdmcVmxDvbPlayer": {
					dvbPlayer = (UnifiedDvbPlayer) Class.forName("com.galrezo.sdmcvmxdvbplayer.SdmcVmxDvbPlayer").newInstance();
					setDvbListeners(dvbPlayer);
					if (mNativeSupported)
						dvbPlayer.init(7, mContext, mPlayerGroup);
					else
						dvbPlayer.init(107, mContext, mPlayerGroup);

					dvbPlayer.deactivate();
					break;
				}

				case "SdmcIrdDvbPlayer": {
					// Uses the same pair of init codes as the case above.
					dvbPlayer = (UnifiedDvbPlayer) Class.forName("com.galrezo.sdmcirddvbplayer.SdmcIrdDvbPlayer").newInstance();
					setDvbListeners(dvbPlayer);
					if (mNativeSupported)
						dvbPlayer.init(7, mContext, mPlayerGroup);
					else
						dvbPlayer.init(107, mContext, mPlayerGroup);

					dvbPlayer.deactivate();
					break;
				}

				case "AmikoDvbPlayer": {
					dvbPlayer = (UnifiedDvbPlayer) Class.forName("com.galrezo.amikodvbplayer.AmikoDvbPlayer").newInstance();
					setDvbListeners(dvbPlayer);
					if (mNativeSupported)
						dvbPlayer.init(8, mContext, mPlayerGroup);
					else
						dvbPlayer.init(108, mContext, mPlayerGroup);

					dvbPlayer.deactivate();
					break;
				}

				// Any other name, an empty one included, is rejected without creating a player.
				default: {
					Log.d(TAG, "No such player: "+player);
					return false;
				}
			}

			return true;
		}catch (Exception e){
			// When HremotePlayer cannot be loaded, NativePlayer is added in its place and also stored
			// under the HremotePlayer name, but this call still returns false.
			if(player.equals("HremotePlayer")){
				Log.d(TAG, "HremotePlayer not build in, adding regular NativePlayer: "+e.getMessage());
				addPlayer("NativePlayer");
				players.put(player, players.get("NativePlayer"));
			}else {
				Log.e(TAG, "Error initializing player: "+e.getMessage());
				e.printStackTrace();
			}

			return false;
		}

	}

	/**
	 * Reads the persisted default-player property and keeps it only when it is NativePlayer or
	 * ExoPlayer2; any other value leaves mDefaultPlayer empty.
	 */
	private void getDefaultProperties() {
		SystemProperties sp = new SystemProperties();
		String defPlayer = sp.read("persist.uniqtv.player");
		mDefaultPlayer="";
		switch (defPlayer){
			case "NativePlayer":
			case "ExoPlayer2":  mDefaultPlayer = defPlayer; break;
		}
		Log.d(TAG, "default player: " + mDefaultPlayer);
	}


	/**
	 * A configured default wins; without one, a single listed model gets NativePlayer and every
	 * other model gets ExoPlayer2.
	 */
	private String getDefaultPlayer(){
		if(!mDefaultPlayer.equals("")){
			return mDefaultPlayer;
		}

		switch (Build.MODEL) {
			case "AOSP on SN6B5FA_ME003_B":
				return "NativePlayer";
			default:
				return "ExoPlayer2";
		}
	}

	/**
	 * A single listed model uses HremotePlayer as its native player, and every other model uses
	 * NativePlayer.
	 */
	private String getNativePlayer(){
		switch (Build.MODEL) {
			case "A131":
				return "HremotePlayer";
			default:
				return "NativePlayer";
		}
	}

	/**
	 * Properties are read before the view group is set up because getDefaultPlayer depends on
	 * them. When called off the UI thread, the view group is only posted for creation, so it may
	 * still be null when the constructor returns.
	 */
	public GroupPlayer(long playerID, Context context, boolean nativeSupported) {
        Log.d(TAG, "constructor, NativeSupported: " + nativeSupported);
		mNativeSupported = nativeSupported;
		mID = playerID;
		mContext = context;
        getDefaultProperties();
		initPlayerViewGroup();
	}

	/**
	 * Makes another OTT player current. The old player is deactivated only once the new name has
	 * been found; the new player is then activated and the cached rectangle is applied to the view
	 * group. Exceptions are logged and swallowed.
	 */
	public void setCurrPlayer(String newPlayer){
        if(newPlayer == currPlayerName)
            return;

        Log.d(TAG, "setCurrPlayer: "+newPlayer);

		try {
			Log.d(TAG, "Number of players: "+players.size());

			// An unknown name keeps the current player as it was.
			UnifiedPlayer newCurrPlayer = (UnifiedPlayer) players.get(newPlayer);

			if(newCurrPlayer == null){
				Log.d(TAG, "There is no player to switch to ");
				return;
			}

			// currPlayer is null only before the first switch.
			if (currPlayer != null)currPlayer.deactivate();

			currPlayer = newCurrPlayer;
			currPlayer.activate();
			// Applies the rectangle most recently stored by setSizeAndPosition to the shared view
			// group.
			mPlayerGroup.setSizeAndPosition(x, y, width, height);
			currPlayerName = newPlayer;

			Log.d(TAG, "---------------------------> setting currPlayer " + currPlayer);

		} catch (Exception e) {
			Log.d(TAG, "player set issue: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Builds one anonymous listener per OTT player. It updates shared fields and sends each event
	 * to the Java listener if one is set, or else to the matching native method when native
	 * support is on. All players share the same preference lists and the same subtitle flag.
	 */
	private void setPlayerListeners(UnifiedPlayer player){
		player.setPlayerListener(new UnifiedPlayer.PlayerListener() {
			@Override
			public void onError(int i, String s) {
                Log.d(TAG, "onError " + i + " extra: " + s);
                onLocalError(i, s);
			}

			@Override
			public void onPositionUpdate(int p) {
				// Stored before forwarding, whichever sink receives the update.
				position = p;

				if (playerGroupListener != null){
					playerGroupListener.onPositionUpdate(p);
				}else {
					if (mNativeSupported) {
						onPositionUpdateNative(p, mID);
					}
				}
			}

			@Override
			public void onDurationUpdate(int p) {
				Log.d(TAG, "received duration update " + p);
				if (playerGroupListener != null){
					playerGroupListener.onDurationUpdate(p);
				}else {
					if (mNativeSupported) {
						Log.d(TAG, "received duration update, sending native  " + p);
						onDurationChangedNative(p, mID);
					}
				}
			}

			@Override
			public void onStateChanged(int s){

                // Checks the group's current player, not necessarily the player that raised the
                // event; when ExoPlayer2 is current and reports Stopped, its view is hidden.
                if(currPlayerName.equals("ExoPlayer2") && s == PlayerState.Stopped) {
                    Log.d(TAG, "Hide on state change");
                    currPlayer.hide();
                }

				if (playerGroupListener != null){
					playerGroupListener.onStateChanged(s);
				}else {
					Log.d(TAG, "ott after state: " + s);
					onStateChangedOttNative(s, mID);
				}
			}

			@Override
            public void onPlayerUuidChanged(String s) {
                if (playerGroupListener == null && mNativeSupported)
                    onPlayerUuidChangedNative(s, mID);
            }

            // Language change events from OTT players are only logged and go nowhere else.
            @Override
			public void onAudioLangChanged(String lang) {
				Log.d(TAG, "onAudioLangChanged OTT lang: "+lang);
			}

			@Override
			public void onSubLangChanged(String lang) {
				Log.d(TAG, "onSubLangChanged OTT lang: "+lang);
			}

			// Goes straight to the view group, whatever listener is set.
			@Override
			public void onRenderedFirstFrame() {
				mPlayerGroup.onRenderedFirstFrame();
			}

			@Override
			public void onTtxExistsStatus(boolean status) {
				Log.d(TAG, "onTtxExistsStatus "+status);
				if (playerGroupListener != null){
					playerGroupListener.onTtxExistsStatus(status);
				}else {
					if (mNativeSupported) {
						onTtxExistsStatusNative(status, mID);
					}
				}
			}

			// Returns the live list, so the player sees the latest preferences set on the group.
			@Override
			public ArrayList<LanguageData> onSubtitleLanguageRequested() {
				Log.d(TAG, "onSubtitleLanguageRequested");
				return subtitlePreferences;
			}

			@Override
			public ArrayList<LanguageData> onAudioLanguageRequested() {
				Log.d(TAG, "onAudioLanguageRequested");
				return audioPreferences;
			}

			@Override
			public boolean onSubtitlesDisabled() {
				return mSubtitlesDisabled;
			}

			@Override
			public void onExoPlayerInitialized(ExoPlayer exoPlayer) {
				if (playerGroupListener != null)
					playerGroupListener.onExoPlayerInitialized(exoPlayer);
				else if(mNativeSupported)
					onExoPlayerInitializedNative(exoPlayer, mID);
			}

			// Only the native side receives rendition changes; a Java listener gets none.
			@Override
			public void onVideoRenditionChanged(String resolutionObj) {
				if(mNativeSupported)
					onVideoRenditionChangedNative(resolutionObj, mID);
			}
		});
	}

	/**
	 * The single route for errors: the Java listener comes first, then native when supported, and
	 * otherwise the error is dropped. The OTT listener uses it, and so does playMain for its own
	 * failures: code 2 for an empty URL or DVB without a player, and 8 for a failed continued
	 * play.
	 */
	private void onLocalError(int errCode, String errMessage) {
        if (playerGroupListener != null)
            playerGroupListener.onError(errCode, errMessage);
        else if (mNativeSupported)
            onErrorNative(errCode, errMessage, mID);
    }

    /**
     * Routes DVB events the same way as the OTT listener, with two differences. Position, duration
     * and channel-list updates go only to the Java listener. Scan, EPG, CA and similar events go
     * only to native methods. Like the OTT listener, it hands out the shared preference lists.
     */
    private void setDvbListeners(UnifiedDvbPlayer player){
		player.setPlayerListener(new UnifiedDvbPlayer.PlayerListener() {

		@Override
		public void onPositionUpdate(int p) {
			position = p;
			if (playerGroupListener != null){
				playerGroupListener.onPositionUpdate(p);
			}
		}

		@Override
		public void onDurationUpdate(int p) {
			duration = p;
			if (playerGroupListener != null){
				playerGroupListener.onDurationUpdate(p);
			}
		}

		@Override
		public void onSearchProgress(int p) {
			if (playerGroupListener != null){
				playerGroupListener.onSearchProgress(p);
			}else {
				if (mNativeSupported) {
					onSearchProgressNative(p, mID);
				}
			}
		}

		@Override
		public void onChannelListUpdate(ArrayList<Channel> cl){
			Log.d(TAG, "onChannelListUpdate received");
			if (playerGroupListener != null){
				playerGroupListener.onChannelListUpdate(cl);
			}
		}

		@Override
		public void onStateChanged(int s) {
			// The extra state listener hears every DVB state change before the main routing,
			// whichever sink then gets it.
			if (nPawPlayerListener != null)
			    nPawPlayerListener.onStateChanged(s);

			if (playerGroupListener != null){
				playerGroupListener.onStateChanged(s);
			}else {
				if (mNativeSupported) {
					onStateChangedNative(s, mID);
					Log.d(TAG, "dvb after state: " + s);
				}
			}
		}

		@Override
		public void onDvbMessage(DvbMessage msg) {
			try {
				// Serialises the whole message to JSON with Gson; if anything throws, a set Java
				// listener still gets an empty string, so it is called exactly once either way.
				Gson gson = new Gson();
				String json = gson.toJson(msg);

				if (playerGroupListener != null){
					playerGroupListener.onDvbMessage(json);
				}
			}catch (Exception e){
				Log.d(TAG, "Error on dvbMessage "+e.getMessage());
				if (playerGroupListener != null){
					playerGroupListener.onDvbMessage("");
				}
			}

			}

			@Override
			public void onDvbChannelListChanged(long appID) {
				if (mNativeSupported)
					onDvbChannelListChangedNative(mID);
			}

			@Override
			public void onStopScanFinished() {
				if (mNativeSupported)
					onStopScanFinishedNative(mID);
			}

			@Override
			public void onStartScanFinished() {
				if (mNativeSupported)
					onStartScanFinishedNative(mID);
			}

			@Override
			public void onChannelDeletionFinished() {
				if (mNativeSupported)
					onChannelDeletionFinishedNative(mID);
			}

			@Override
			public void onIrdetoErrorShow(String errMsg) {
				if (mNativeSupported)
					onIrdetoErrorShowNative(errMsg, mID);
			}

			@Override
			public void onIrdetoErrorHide() {
				if (mNativeSupported)
					onIrdetoErrorHideNative(mID);
			}

			@Override
			public void onNITScan(int status) {
				if (mNativeSupported)
					onNITScanNative(status, mID);
			}

			@Override
			public void onOsmMessage(int source_type, String source_name, long time, String html) {
				// Here native takes priority, the reverse of the other events; the Java listener
				// receives only the source name, not the HTML.
				if (mNativeSupported) {
					Log.d(TAG, "onOsmMessage: "+source_type+" "+source_name+" "+time+" "+html);
					onOsmMessageNative(source_type, source_name, time, html, mID);
				}else if (playerGroupListener != null) {
					playerGroupListener.onDvbMessage(source_name);
				}
			}

			@Override
			public void onRebootEvent() {
				Log.d(TAG, "onRebootEvent");
				if (mNativeSupported)
					onRebootEventNative(mID);
			}

			@Override
			public void onSupported(boolean isEnabled) {
				// Readiness is recorded only with native support, whatever isEnabled says; for one
				// DVB player type it also calls this listener's own onDvbChannelListChanged, which
				// reaches the native channel-list callback.
				if (mNativeSupported) {
					mIsDVBInitialized=true;
					if(dvbPlayerName.equals("AmikoDvbPlayer"))
						onDvbChannelListChanged(mID);
				}

			}

			@Override
			public void onProgramAdded(String name, int type, int found) {
				if (mNativeSupported)
					onProgramAddedNative(name, type, found, mID);
			}

			@Override
			public void onScanFrequencyChanged(int progress) {
				if (mNativeSupported)
					onScanFrequencyChangedNative(progress, mID);
			}

			@Override
			public void onEpgChannelCollected(String channelId, String serviceName, int programCount, int channelCount) {
				if (mNativeSupported)
					onEpgChannelCollectedNative(channelId, serviceName, programCount, channelCount, mID);
			}

			@Override
			public void onEpgChannelDataCollected(int channelCount, String serviceName) {
				Log.d(TAG, "onEpgChannelDataCollected "+channelCount+" "+serviceName);
				if (mNativeSupported)
					onEpgChannelDataCollectedNative(channelCount, serviceName, mID);
			}

			@Override
			public void onMmiMessage(int type, String message) {
				if (mNativeSupported)
					onMmiMessageNative(type, message, mID);
			}

			@Override
			public void onChipIdChanged(String chipId) {
				if (mNativeSupported)
					onChipIdChangedNative(chipId, mID);
			}

			// Language change events from the DVB player are ignored.
			@Override
			public void onAudioLangChanged(Map<Integer, String> aLangs) {

			}

			@Override
			public void onSubLangChanged(String sLangs) {

			}

			@Override
			public void onSearchTrigger(int symbolRate, int frequency, int modulation, int standard) {
			    if (mNativeSupported)
                    onSearchTriggerNative(symbolRate, frequency, modulation, standard, mID);
            }

            @Override
            public void onRescanEvent() {
                if (mNativeSupported)
                    onRescanEventNative(mID);
            }

            @Override
            public void onSearch(boolean searching) {
                if (mNativeSupported)
                    onSearchNative(searching, mID);
            }

			@Override
			public void onCAEvent(String message) {
				if (mNativeSupported)
					onCAEventNative(message, mID);
			}

			@Override
			public void onTimeShiftStatus(int status) {
				if (mNativeSupported)
					onTimeShiftStatusNative(status, mID);
			}

            @Override
            public ArrayList<LanguageData> onSubtitleLanguageRequested() {
                Log.d(TAG, "onSubtitleLanguageRequested");
                return subtitlePreferences;
            }

            @Override
            public ArrayList<LanguageData> onAudioLanguageRequested() {
                Log.d(TAG, "onAudioLanguageRequested");
                return audioPreferences;
            }

		});
		
	}

	public void setPlayerGroupListener(GroupPlayerListener listener) {
		this.playerGroupListener = listener;
	}

	public void setNpawPlayerListener(NpawPlayerListener listener) {
		this.nPawPlayerListener = listener;
	}

	/**
	 * Adds the model's native player and ExoPlayer2, plus the detected DVB player if there is one,
	 * then selects the default. Each addPlayer makes its player current and then deactivates it,
	 * so the final setCurrPlayer decides which player is left current. The view group must already
	 * exist, because addPlayer passes it to init.
	 */
	public void initPlayers(String URL){
		Log.d(TAG, "initPlayers");
		Log.d(TAG, "-------------- build model "+Build.MODEL);

		// initial player init

		addPlayer(getNativePlayer());
		addPlayer("ExoPlayer2");

        // isDVB fills dvbPlayerName as a side effect, so it must run before that name is read on
        // the next line.
        if(isDVB())
            addPlayer(dvbPlayerName);

        setCurrPlayer(getDefaultPlayer());	
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPlayerGroup.repositionQtLayout(getMainLayout());
			}
		});
	}

	/**
	 * Finds the activity's content frame and wraps it in the shared player view group, then
	 * restacks the layout. The null check skips the post once a group exists; mContext must be an
	 * Activity.
	 */
	private void initPlayerViewGroup(){
		Log.d(TAG, "initPlayerViewGroup");
		if(mPlayerGroup==null){
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {

					FrameLayout mainLayout =
							((Activity)mContext)
									.getWindow()
									.getDecorView()
									.getRootView()
									.findViewById(android.R.id.content);

					mPlayerGroup = PlayerViewGroup.getPlayerViewGroup(mainLayout, mContext);
					mPlayerGroup.repositionQtLayout(getMainLayout());
				}
			});
		}
	}

	/**
	 * Caches the rectangle so later activations can apply it again, then resizes the view group
	 * and, on a DVB device, the DVB player too. Any dvbPlayerName outside the five cases resizes
	 * nothing, though the values are still cached.
	 */
	public void setSizeAndPosition(final int xx, final int yy,final int ww, final int hh) {
		Log.d(TAG, "setSizeAndPosition "+xx + " "+ yy + " "+ww + " "+hh);

		x=xx;
		y=yy;
		width=ww;
		height=hh;

		switch (dvbPlayerName){
			case "":{
				mPlayerGroup.setSizeAndPosition(xx, yy, ww, hh);
				break;
			}

			case "SeiTifPlayer":
			case "SdmcVmxDvbPlayer":
			case "SdmcIrdDvbPlayer":
			case "AmikoDvbPlayer": {
				mPlayerGroup.setSizeAndPosition(xx, yy, ww, hh);
				if (dvbPlayer != null) {
					dvbPlayer.setSizeAndPosition(xx, yy, ww, hh);
				}
				break;
			}
		}
	}

	/**
	 * Leaves currPlayer and its name unchanged, so switching back resumes the same OTT player.
	 */
	private void deactivateOttPlayer(){
		isOttPlayer = false;
		currPlayer.deactivate();
	}

	/**
	 * Applies the cached rectangle directly to the DVB player once it is active.
	 */
	private void activateDvbPlayer(){
			dvbPlayer.activate();
			dvbPlayer.setSizeAndPosition(x, y, width, height);
	}

	/**
	 * For one DVB player type the view group is shown again first; the flag goes back to OTT only
	 * after deactivate returns.
	 */
	private void deactivateDvbPlayer(){
		if(dvbPlayerName.equals("AmikoDvbPlayer"))
		    mPlayerGroup.show();

		dvbPlayer.deactivate();
			isOttPlayer = true;
	}

	private void activateOttPlayer(){
            try {
                currPlayer.activate();

				// nudge the position and restore it shortly after to force a relayout
				setSizeAndPosition(x+1, y+1, width, height);
				// Posted to the main looper with a 1 ms delay, so the second call runs on a later
				// pass of the message loop than the first.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// Reads x and y after the first call has stored x+1 and y+1, so
						// subtracting one gives the original values back; for example 10,20 goes
						// to 11,21 and then back to 10,20.
						setSizeAndPosition(x-1, y-1, width, height);
					}
				}, 1);

            } catch (Exception e) {
                Log.d(TAG, "Error activating player " + e.getMessage());
                e.printStackTrace();
            }
	}

	/**
	 * Switches between the OTT and DVB sides. Going to DVB deactivates the current OTT player,
	 * activates the DVB player and tells native code. Going back deactivates DVB and runs the
	 * relayout nudge on the same OTT player. With no DVB player it returns at once, so isOttPlayer
	 * stays true.
	 */
	public void toggleDVBOTTPlayer(){
        Log.d(TAG, "toggleDVBOTTPlayer");
        if(dvbPlayer == null)
            return;

		try {
			if (isOttPlayer) {
				deactivateOttPlayer();
				activateDvbPlayer();

				if (mNativeSupported) {
					onDvbPlayerActivatedNative(mID);
				}
			} else {
				deactivateDvbPlayer();
				activateOttPlayer();
			}
		}catch(Exception e){
            Log.d(TAG, "Error at "+e.getMessage());
			e.printStackTrace();
		}
		
	}

    /**
     * Resumes the current OTT player through playMain's continued branch, which clears the flag
     * and returns before the URL is examined.
     */
    public void play() {
		continuedPlay = true;
        play("continued","play");
	}

	/**
	 * The channel number travels as its decimal string, which playMain parses back and sends to
	 * the DVB side.
	 */
	public void play(int channel){
        playMain(Integer.toString(channel),"");
	}

	public void play(String url){
        playMain(url, "");
	}

    /**
     * Exceptions from playMain are logged and swallowed; isInPlay is true only while this call
     * runs.
     */
    public void play(String url, String proxy) {
        isInPlay = true;
        try{
            playMain(url, proxy);
        }catch (Exception e){
            Log.d(TAG, e.getMessage());
        }
        isInPlay = false;
    }

    private String normalizeAndSelectPlayerByUrl(String url){
    	String selectedPlayerName;

    	if(url.contains("nativeplayer://") || url.contains("vwch:hls") || url.contains("vstb:") || url.contains("dclr:")) {
			selectedPlayerName = getNativePlayer();
			// Only this prefix is removed; the other native markers stay in the URL.
			url = url.replace("nativeplayer://", "");
		}
		else if(url.contains("vmxplayer://")) {
			url = url.replace("vmxplayer://", "");
			selectedPlayerName = "VmxPlayer";
		}
        else if(url.contains("exoplayer2://")) {
            url = url.replace("exoplayer2://", "");
            selectedPlayerName = "ExoPlayer2";
        }else if(url.contains("http://") || url.contains("https://") || url.contains("udp://") || url.contains("rtp://") || url.contains("rtsp://")){
			selectedPlayerName = getDefaultPlayer();
		}else{
        	Log.d(TAG, "Unknown player uri "+url);
			return url;
		}

        // Sides are switched only after a scheme has matched, so an unrecognised URL leaves the
        // DVB side selected.
        if(!isOttPlayer)
            toggleDVBOTTPlayer();

        if (currPlayerName != selectedPlayerName)
            setCurrPlayer(selectedPlayerName);

        return url;
	}

	/**
	 * Set by play() and cleared by the next playMain, which then resumes instead of loading a URL.
	 */
	boolean  continuedPlay=false;

    public void playMain(String mURL, String proxy){
        if (mURL != null) mURL = mURL.trim();
        Log.d(TAG, "Playing url: "+mURL+", proxy: "+proxy);

        // continued means to continue at the point from where stopped
        if(continuedPlay){
            continuedPlay = false;
            try {
	            if(!isOttPlayer)
					toggleDVBOTTPlayer();

                currPlayer.play();
            }catch(Exception e){
                Log.d(TAG, "Error at OTT play: " + e.getMessage());
                onLocalError(8, e.getMessage());
                e.printStackTrace();
            }
            return;
        }
        
        if(mURL == null || mURL.equals("")){
	    	Log.d(TAG, "Trying to play EMPTY url!");
		    onLocalError(2, "Trying to play EMPTY url");
        }else{
            Integer channelNumber = null;
            try {
                // Integer.parseInt accepts a leading sign, so "-3" also counts as a channel
                // number; a number too large for an int throws and the string is treated as a URL.
                channelNumber = Integer.parseInt(mURL);
            }catch (NumberFormatException e){

            }

	    	if(mURL.contains("dvb://") || channelNumber != null){
				// Fails early when no DVB player was created, because toggleDVBOTTPlayer would
				// return without switching.
				if(isOttPlayer) {
					if(dvbPlayer == null) {
						Log.d(TAG, "Trying to play dvb url and DVB player is not enabled: "+mURL);
						onLocalError(2, "Trying to play dvb url and DVB player is not enabled");
						return;
					}
					toggleDVBOTTPlayer();
				}

				// Activates the DVB player when it reports itself inactive even though the DVB
				// side is already selected.
				if(!dvbPlayer.isActive)
                    dvbPlayer.activate();


				try {
                    // Emitted before play, so listeners see the side's state before any state the
                    // player raises during play.
                    initPlayState();
					if(channelNumber == null) {
						mURL = mURL.replace("dvb://", "");
						dvbPlayer.play(mURL);
					}else {
						dvbPlayer.play(channelNumber);
					}
				}catch(Exception e){
					Log.d(TAG, "Error at DVB play: " + e.getMessage());
					e.printStackTrace();
				}
			}else{
				String nURL = normalizeAndSelectPlayerByUrl(mURL);
				try {
					Log.d(TAG, "Current player "+currPlayer+" nurl: "+nURL+", url: "+mURL+", proxy: "+proxy);

					// The last proxy is applied again only when the player had to be activated
					// here.
					if(!currPlayer.isActive){
                        currPlayer.activate();
                        setProxy(lastProxy);
                    }

                    initPlayState();
                    currPlayer.play(nURL, proxy);
				} catch (Exception e) {
					Log.d(TAG, "Error at OTT play: " + e.getMessage());
					e.printStackTrace();
				}
			}
        }
    }

	/**
	 * Like the OTT branch of playMain but starting at pos. It always switches to the OTT side and
	 * has no DVB, empty-URL or continued handling. initPlayState runs before the player is chosen,
	 * so its event goes to the player that was current before any switch.
	 */
	public void play(String mURL, int pos){
	    Log.d(TAG, "Play from position "+mURL+", position: "+pos);

		if(!isOttPlayer)
			toggleDVBOTTPlayer();

        initPlayState();

		mURL = normalizeAndSelectPlayerByUrl(mURL);

		if(!currPlayer.isActive){
			currPlayer.activate();
			setProxy(lastProxy);
		}

		Log.d(TAG, "seek group player play from position " + pos+" for url "+mURL);
		currPlayer.play(mURL, pos);
	}

	/**
	 * While no OTT player is current, the proxy is not even cached; otherwise it is stored for
	 * later activations.
	 */
	public void setProxy(String prxy) {
		Log.d(TAG, "setProxy");
		if(currPlayer == null)
			return;

		lastProxy = prxy;
		currPlayer.setProxy(prxy);
	}

	/**
	 * Goes to the current OTT player even while the DVB side is selected.
	 */
	public void setForceBitrateQuality(String mForceBitrateQualityStr) {
		Log.d(TAG, "setForceBitrateQuality "+mForceBitrateQualityStr);
			currPlayer.setForceBitrateQuality(mForceBitrateQualityStr);
	}

	public void setMaxVideoBitrate(int bitrate) {
		Log.d(TAG, "setMaxVideoBitrate "+String.valueOf(bitrate));
		currPlayer.setMaxVideoBitrate(bitrate);
	}

	/**
	 * Runs the search on a new thread so the caller returns at once; without a DVB player no
	 * thread is started.
	 */
	public void startDvbtSearch(final int startFrequency,
								final int endFrequency,
								final int programEncryptionFilter,
								final int programTypeFilter,
								final int dvbRegion) {
		Log.d(TAG, "StartDvbtSearch startFrequency: "+startFrequency+" , endFrequency: "+endFrequency+"\n , programEncryptionFilter: "+programEncryptionFilter+"\n , programTypeFilter: "+programTypeFilter+"\n , dvbRegion: "+dvbRegion);
		if(dvbPlayer != null)
		new Thread() {
			public void run() {
				dvbPlayer.startDvbtSearch(startFrequency, endFrequency, programEncryptionFilter, programTypeFilter, dvbRegion);
			}
		}.start();
	}

	public void stopSearch() {
		if(dvbPlayer != null)
		new Thread() {
			public void run() {
				dvbPlayer.stopSearch();
			}
		}.start();
	}

	public void startDvbcSearch(int start, int end, int step, String fecMode) {
		Log.d(TAG, "startDvbcSearch NOT implemented");
	}

	public void startDvbcNitSearch(int frequency, int symbolRate, String fecMode) {
		Log.d(TAG, "startDvbcNitSearch NOT implemented");
	}

	public void deleteChannels() {
		Log.d(TAG, "deleteChannels NOT implemented");
	}

	public void deleteAllPrograms() {
		Log.d(TAG, "deleteAllPrograms");
		if(dvbPlayer != null)
		dvbPlayer.deleteAllPrograms();
	}

	/**
	 * The first else pairs with the null check and the second with isOttPlayer. The DVB branch
	 * needs no null check, because only toggleDVBOTTPlayer leaves the OTT side and it returns
	 * early when dvbPlayer is null.
	 */
	public void stop(){
		Log.d(TAG, "stop");
		if(isOttPlayer)
			if(currPlayer == null) return;
			else
			currPlayer.stop();
		else
			dvbPlayer.stop();
	}

	/**
	 * Unlike the five-argument overload, this runs on the calling thread.
	 */
	public void startDvbtSearch(int timeLimit, int networkSearch) {
		Log.d(TAG, "StartDvbtSearch "+timeLimit + ", "+networkSearch);
		if(dvbPlayer != null)
		dvbPlayer.startDvbtSearch(timeLimit, networkSearch);
	}

	/**
	 * Without a DVB player, returns a new empty table so callers need no null check.
	 */
	public Map<Integer, String> getProgramList() {
		if (dvbPlayer != null) {
			return dvbPlayer.getProgramList();
		} else {
			return new Hashtable<Integer, String>();
		}
	}

	/**
	 * Without a DVB player, returns an empty JSON array, the same shape as a real list.
	 */
	public String getChannelList() {
		if (dvbPlayer != null) {
			return dvbPlayer.getChannelList();
		} else {
			return "[]";
		}
	}

	public void setAllDvbChannelIds(String allChannelsJson) {
		Log.d(TAG, "setAllDvbChanIds");
		if(dvbPlayer == null)
			return;

		dvbPlayer.setAllDvbChannelIds(allChannelsJson);
	}

	public void setEpgNotifyChannels(String channelIds) {
		Log.d(TAG, "setEpgNotifyChannels");
		if(dvbPlayer == null)
			return;

		dvbPlayer.setEpgNotifyChannels(channelIds);
	}

	public void setTranslations(String translations) {
		Log.d(TAG, "setTranslations "+translations);
		if(dvbPlayer == null)
			return;

		dvbPlayer.setTranslations(translations);
	}

	public int getFrequency() {
		if (dvbPlayer == null) {
			return 0;
		} else {
			return dvbPlayer.getFrequency();
		}
	}

	/**
	 * Returns the shared empty table when nothing can answer; NativePlayer is never asked for
	 * audio languages. Callers receive mEmptyHashIS itself, so adding entries to the result would
	 * change what later calls return.
	 */
	public Map<Integer, String> getAudioLanguages() {
	    Log.d(TAG, "getAudioLanguages");

	    Map<Integer, String> map = mEmptyHashIS;

        if (isOttPlayer) {
            if (currPlayerName != null && !currPlayerName.equals("NativePlayer"))
                map = currPlayer.getAudioLanguages();
        } else {
            if (dvbPlayer != null)
                map = dvbPlayer.getAudioLanguages();
        }

        return map;
	}

	/**
	 * Any current OTT player is asked; on the DVB side the player must exist and must not be the
	 * one type excluded here.
	 */
	public Map<Integer, String> getSubtitleLanguages() {
        Log.d(TAG, "getSubtitleLanguages");

        Map<Integer, String> map = mEmptyHashIS;

        if (isOttPlayer) {
            if (currPlayerName != null)
                map = currPlayer.getSubtitleLanguages();
        } else {
            if (dvbPlayer != null && !dvbPlayerName.equals("") && !dvbPlayerName.equals("AmikoDvbPlayer"))
                map = dvbPlayer.getSubtitleLanguages();
        }

        return map;
	}

	/**
	 * Without a DVB player, the chip ID comes from the current OTT player, which must already be
	 * set.
	 */
	public String getChipId() {
		if (dvbPlayer == null) {
			return currPlayer.getVMXChipID();
		} else {
			return dvbPlayer.getChipId();
		}
	}

	public void epgRecollect() {
		if (dvbPlayer != null) {
			dvbPlayer.epgRecollect();
		}
	}

	/**
	 * Panel text goes out only while DVB is the selected side; otherwise it is dropped.
	 */
	public void setPanelDisplay(String textToDisplay) {
		if ((! isOttPlayer) && (dvbPlayer != null)){
			dvbPlayer.setPanelDisplay(textToDisplay);
		}
	}

	public void startTimeShift() {
		if (dvbPlayer != null) {
			dvbPlayer.startTimeShift();
		}
	}

	public void stopTimeShift() {
		if (dvbPlayer != null) {
			dvbPlayer.stopTimeShift();
		}
	}

	public boolean isTimeShiftStarted() {
		if (dvbPlayer != null) {
			return dvbPlayer.isTimeShiftStarted();
		}
		return false;
	}

	public void fastForward() {
		if (dvbPlayer != null) {
			dvbPlayer.fastForward();
		}
	}

	public void backForward() {
		if (dvbPlayer != null) {
			dvbPlayer.backForward();
		}
	}

	public void setEpgCollect(boolean enabled) {
		if(dvbPlayer == null)
			return;

		Log.d(TAG, "setEpgCollect");
		dvbPlayer.setEpgCollect(enabled);
	}

	public void setNITEnabled(boolean isEnabled) {
		if (dvbPlayer != null) {
			dvbPlayer.setNITEnabled(isEnabled);
		}
	}

	public void setPATEnabled(boolean isEnabled) {
		if (dvbPlayer != null) {
			dvbPlayer.setPATEnabled(isEnabled);
		}
	}

	public String getCAInfo() {
		String caInfo = "";
		if (dvbPlayer != null) {
			caInfo = dvbPlayer.getCAInfo();
		}
		return caInfo;
	}

	public void sendViewToBack() {
		Log.d(TAG, "sendViewToBack");
		if(dvbPlayer==null) return;
		dvbPlayer.sendViewToBack();
	}

	/**
	 * Unlike the DVB-only form above, this moves the current OTT player's view and then restacks
	 * the activity layout.
	 */
	public void sendViewToBack(boolean isBack){
		currPlayer.sendViewToBack(isBack);
		mPlayerGroup.repositionQtLayout(getMainLayout());
	}

	/**
	 * The flag is updated first, so players that query onSubtitlesDisabled see the new value. With
	 * the OTT side selected but no current player, the call falls through to the DVB player;
	 * hideSubtitle below works the same way.
	 */
	public void showSubtitle(){
		mSubtitlesDisabled = false;
        Log.d(TAG, "showSubtitle");
		if(isOttPlayer){
			if(currPlayer != null){
                currPlayer.showSubtitle();
                return;
            }
		}

        if(dvbPlayer!= null){
			dvbPlayer.showSubtitle();
        }
	}

	public void hideSubtitle(){
        Log.d(TAG, "hideSubtitle");
		mSubtitlesDisabled = true;

		if(isOttPlayer){
			if(currPlayer != null){
                currPlayer.hideSubtitle();
                return;
            }
		}

		if(dvbPlayer!= null){
			dvbPlayer.hideSubtitle();
		}
	}

	public String getEpgPath(){
        Log.d(TAG, "getEpgPath");
		if(dvbPlayer!= null){
			return dvbPlayer.getEpgPath();
		}
		return "";
	}

	public String getEpgForDay(int channelServiceId, String day){
		if(dvbPlayer!= null){
			return dvbPlayer.getEpgForDay(channelServiceId, day);
		}
		return "";
	}

	public void testOSD(int t) {
		if (dvbPlayer != null) {
			dvbPlayer.testOSD(t);
		}
	}

	/**
	 * Only native code is told, never the Java listener, and only when the value actually changes.
	 */
	public void setState(int state){
        Log.d(TAG, "GP setState:"+state);
		if(mState==state)
			return;

		mState=state;
		if (mNativeSupported) {
			onStateChangedNative(mState, mID);
		}
	}

	/**
	 * These members have empty bodies, so calling them changes nothing in the group.
	 */
	public void init(long appID, Context context, FrameLayout layout, String prx) {}

	public void createSurfaceView(String url) {}

	public void activate() {
		Log.d(TAG, "activate");
	}

	public void deactivate() {
		Log.d(TAG, "deactivate");
	}

	public void setDataSource(String URL) {}

	public void setInfo(String jsonData) {
	    Log.d(TAG, "setInfo: "+jsonData);
		if (dvbPlayer != null) {
			dvbPlayer.setInfo(jsonData);
		}
	}

    /**
     * The OTT branch needs a current player; the DVB branch tolerates a missing one.
     */
    public void resumePlay(){
        Log.d(TAG, "resumePlay");
        if(isOttPlayer)
            currPlayer.resumePlay();
        else{
            if(dvbPlayer != null)
                dvbPlayer.resumePlay();
        }
    }

	/**
	 * Declared native, so their bodies come from a native library that must be loaded before any
	 * of them is called, or Java throws UnsatisfiedLinkError. Each takes a long ID last, which the
	 * callers here fill with mID.
	 */
	public native void onDvbChannelListChangedNative(long appID);
	public native void onStopScanFinishedNative(long appID);
	public native void onStartScanFinishedNative(long appID);
	public native void onChannelDeletionFinishedNative(long appID);
	public native void onIrdetoErrorShowNative(String errMsg, long appID);
	public native void onIrdetoErrorHideNative(long appID);
	public native void onPositionUpdateNative(int position, long appID);
	public native void onDurationChangedNative(int duration, long appID);
	public native void onSearchProgressNative(int progress, long appID);
	public native void onStateChangedNative(int event, long appID);
	public native void onStateChangedOttNative(int event, long appID);
	public native void onNITScanNative(int nit, long appID);
	public native void onOsmMessageNative(int source_type, String source_name, long time, String html, long appID);
	public native void onRebootEventNative(long appID);
	public native void onProgramAddedNative(String name, int type, int found, long appID);
	public native void onScanFrequencyChangedNative(int progress, long appID);
	public native void onEpgChannelCollectedNative(String channelId, String serviceName, int programCount, int channelCount, long appID);
	public native void onEpgCollected(long appID);
	public native void onEpgChannelDataCollectedNative(int programCount, String rawEpg, long appID);
	public native void onMmiMessageNative(int type, String content, long appID);
	public native void onChipIdChangedNative(String chipId, long appID);
	public native void onSearchTriggerNative(int symbolRate, int frequency, int modulation, int standard, long appID);
	public native void onSearchNative(boolean searching, long appID);
	public native void onRescanEventNative(long appID);
	public native void onCAEventNative(String message, long appID);
	public native void onDvbPlayerActivatedNative(long appID);
	public native void onSupportedNative(boolean supported, long appID);
	public native void onTimeShiftStatusNative(int status, long appID);
	public native void onTtxExistsStatusNative(boolean status, long appID);
    public native void onPlayerUuidChangedNative(String s, long id);
    public native void onErrorNative(int errCode, String errMessage, long appID);
    public native void onExoPlayerInitializedNative(ExoPlayer exoPlayer, long appID);
    public native void onVideoRenditionChangedNative(String resolutionObj, long appID);

	public void setCurrentPosition(){}

	public int getCurrentProgramType() {
	    Log.d(TAG, "getCurrentProgramType");
	    if(dvbPlayer != null)
	        return dvbPlayer.getCurrentProgramType();
	    else
	        return -1;
	}

	/**
	 * Always reports 0 and ignores the players' volume.
	 */
	public float getVolume(){
        return 0f;
    }

	public void setVolume(float f){
    }

	public void setAutoPlay(boolean autoPlay){}
	public void setAutoTimeFromDvb(boolean autoTime){}
	public void writeToFile(String path, String data){}
	public String readFromFile(String path, String defaultVal){ return ""; }

	public void setNotifyInterval(int i){}

	/**
	 * Asks the OTT player directly rather than returning the cached position field; on the DVB
	 * side it returns 0.
	 */
	public int getCurrentPosition() {
	    if (isOttPlayer) {
            Log.d(TAG, "getCurrentPosition");
            return currPlayer.getCurrentPosition();
        }
        return 0;
	}

	public void setError(int w, int e){
	}

	public void onEvent(int w, Object e){
	}

	public void onDisconnected(ComponentName componentName){
	}

	public void mute(boolean unmuted) {

	}

	public boolean isMuted() {
		return false;
	}

	public void show() {

	}

	public void hide() {
	}

	public void setAppActiveInactive(){
	    Log.d(TAG, "Using empty function setAppActiveInactive");
    }

	public void addContext(Context context) {
		Log.d(TAG, "addContext");
		mContext = context;
	}

	/**
	 * Maps Build.MODEL to a DVB player name and overwrites dvbPlayerName on every call; a model
	 * not listed gets an empty name, meaning no DVB support.
	 */
	private void detectDVBDevices(){
		Log.d(TAG, "detectDVBDevices: Build.MODEL=" + Build.MODEL);

		try {
			switch (Build.MODEL) {
				case "DV8330-T2":	// SDMC Verimatrix
				case "OrbitMall":
				case "DV8529-T2+S2":
				case "franklin": {
					Log.d(TAG, "detectDVBDevices: Found SDMC Verimatrix DVB device");
					dvbPlayerName = "SdmcVmxDvbPlayer";
					break;
				}
				case "OrbitBox": {
					Log.d(TAG, "detectDVBDevices: Found SEI Robotics device");
					dvbPlayerName = "SeiTifPlayer";
					break;
				}
				case "4K Android Hybrid": {    // SDMC Irdeto
					Log.d(TAG, "detectDVBDevices: Found SDMC Irdeto DVB device");
					dvbPlayerName = "SdmcIrdDvbPlayer";
					break;
				}
				case "p230":
				case "p230_1G":
				case "p230_2G": {
					Log.d(TAG, "detectDVBDevices: Found Amiko DVB device");
					dvbPlayerName = "AmikoDvbPlayer";
					break;
				}
				default:
					dvbPlayerName = "";
					break;
			}
		}catch (Exception e){
			Log.e(TAG, "error: loading hardware support library: "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Runs detection again on every call, so it also resets dvbPlayerName from the model.
	 */
	public boolean isDVB(){
		Log.d(TAG, "isDVB");
		detectDVBDevices();

		if(!dvbPlayerName.equals("")){
			Log.d(TAG, "isDVB: DVB player found: " + dvbPlayerName);
			return true;
		}

		Log.d(TAG, "isDVB: No DVB device found");
		return false;
	}

	public String getDvbPlayerName(){
		return dvbPlayerName;
	}

	/**
	 * True only after the DVB player has called onSupported with native support on.
	 */
	public boolean isDVBReady(){
		Log.d(TAG, "isDVBReady "+mIsDVBInitialized);
        return mIsDVBInitialized;
    }

	/**
	 * A DVB result here also means dvbPlayer is set, because leaving the OTT side requires one.
	 */
	public boolean isDVBActive(){
		return !isOttPlayer;
	}

	public List<String> getDvbtRegions(){
		if (dvbPlayer == null) {
			return new ArrayList<>();
		}else {
			return dvbPlayer.getDvbtRegions();
		}
	}

	public boolean setDvbtRegion(int region){
		if (dvbPlayer == null) {
			return false;
		}else {
			return dvbPlayer.setDvbtRegion(region);
		}
	}

	public String getDvbtFrequencyRange(int region){
		if (dvbPlayer == null) {
			return "-1";
		}else {
			return dvbPlayer.getDvbtFrequencyRange(region);
		}
	}

	public List<String> getSatInfoList(){
        Log.d(TAG, "getSatInfoList");
        if (dvbPlayer == null) {
            return UnifiedDvbPlayer.emptyListString;
        }else {
            return dvbPlayer.getSatInfoList();
        }
    }

	public boolean deleteSatellite(int satelliteId){
        Log.d(TAG, "deleteSatellite");
        if (dvbPlayer == null) {
			return false;
		}else {
			return dvbPlayer.deleteSatellite(satelliteId);
		}
	}

	public boolean addSatellite(String name, int direction, float longitude, int satelliteId){
        Log.d(TAG, "addSatellite");
        if (dvbPlayer == null) {
			return false;
		}else {
			return dvbPlayer.addSatellite(name, direction, longitude, satelliteId);
		}
	}

	public boolean deleteTransponder(int satelliteId, int transponderId){
        Log.d(TAG, "deleteSatellite");
        if (dvbPlayer == null) {
			return false;
		}else {
			return dvbPlayer.deleteTransponder(satelliteId, transponderId);
		}
	}

	public boolean editSatellite(int satelliteId, String name, int direction, float longitude, int orbitalType){
        Log.d(TAG, "editSatellite");
        if (dvbPlayer == null) {
            return false;
        }else {
            return dvbPlayer.editSatellite(satelliteId, name, direction, longitude, orbitalType);
        }
    }

	public boolean addTransponder(int satelliteId, int frequency, int symbolRate, int polarization){
        Log.d(TAG, "addTransponder");
        if (dvbPlayer == null) {
			return false;
		}else {
			return dvbPlayer.addTransponder(satelliteId, frequency, symbolRate, polarization);
		}
	}

	public boolean editTransponder(int transponderId, int satelliteId, int frequency, int symbolRate, int polarization){
        Log.d(TAG, "editTransponder");
        if (dvbPlayer == null) {
			return false;
		}else {
			return dvbPlayer.editTransponder(transponderId, satelliteId, frequency, symbolRate, polarization);
		}
	}

	public void startDvbsSearch(final int[] satelliteIds,
								final int startFrequency,
								final int blindScan) {
        Log.d(TAG, "startDvbsSearch "+startFrequency+" "+blindScan);
        if(dvbPlayer != null)
			dvbPlayer.startDvbsSearch(satelliteIds, startFrequency, blindScan);
	}

	public void startPredefinedDvbsSearch(final int startFrequency, final int endFrequency) {
        Log.d(TAG, "startPredefinedDvbsSearch");
        if(dvbPlayer != null)
			dvbPlayer.startPredefinedDvbsSearch(startFrequency, endFrequency);
	}

	/**
	 * Returns the DVB player's answer, or false without a DVB player.
	 */
	public boolean setAntennaConfig(final int lnbType,
									final int voltage,
									final int tone,
									final int dvbScanType,
									final int motorPort,
									final int motorPosition,
									final int motorDirection,
				  					final int enableMotor){
	    Log.d(TAG, "setAntennaConfig");
        if (dvbPlayer != null) {
			return dvbPlayer.setAntennaConfig(lnbType, voltage, tone, dvbScanType, motorPort, motorPosition, motorDirection, enableMotor);
		}

		return false;
	}

    public void tunerConnect(final int channelNumber, final int dvbScanType) {
        Log.d(TAG, "tunerConnect");
        if (dvbPlayer != null) {
			dvbPlayer.tunerConnect(channelNumber, dvbScanType);
		}
    }

    /**
     * Without a DVB player there is nothing to delete and the call reports success; an exception
     * from the DVB call is reported as failure.
     */
    public boolean deleteDvbChannelsByIds(final String channelIds) {
		Log.d(TAG, "deleteDvbChannelsByIds");
        if (dvbPlayer != null) {
            try {
                return dvbPlayer.deleteDvbChannelsByIds(channelIds);
            }catch (Exception e){
                Log.e(TAG, "error: deleteDvbChannelsByIds: "+e.getMessage());
                e.printStackTrace();
				return false;
			}
        }

        return true;
    }

	/**
	 * Two values joined by a pipe: both are 100 without a DVB player and both are -1 when the DVB
	 * call throws.
	 */
	public String getSignalStatus(boolean forceRefresh) {
		Log.d(TAG, "getSignalStatus");
		if(dvbPlayer != null) {
			try {
				return dvbPlayer.getSignalStatus(forceRefresh);
			}catch (Exception e){
				Log.e(TAG, "error: getSignalStatus() "+e.getMessage());
				e.printStackTrace();
				return "-1|-1";
			}
		}

		return "100|100";
	}

	/**
	 * Teletext calls and closeSubtitle reach only the OTT player and are ignored while DVB is
	 * selected.
	 */
	public void openTeletext(){
		if(!isOttPlayer) return;
		currPlayer.openTeletext();
	}

	public void closeTeletext(){
		Log.d(TAG, "Close teletext");
		if(!isOttPlayer) return;
		currPlayer.closeTeletext();
		Log.d(TAG, "after Close teletext");
	}

	public void openTeletextPage(int page){
		if(!isOttPlayer) return;
		currPlayer.openTeletextPage(page);
	}

	public void openNextTeletextPage(){
		if(!isOttPlayer) return;
		currPlayer.openNextTeletextPage();
	}

	public void openPreviousTeletextPage(){
		if(!isOttPlayer) return;
		currPlayer.openPreviousTeletextPage();
	}

	public void openNextTeletextSubPage(){
		if(!isOttPlayer) return;
		currPlayer.openNextTeletextSubPage();
	}

	public void openPreviousTeletextSubPage(){
		if(!isOttPlayer) return;
		currPlayer.openPreviousTeletextSubPage();
	}

	public void closeSubtitle(){
		if(!isOttPlayer) return;
		currPlayer.closeSubtitle();
	}

	/**
	 * Emits a state through the active player's own listener and resets its audio tracks to "not
	 * fetched", so each play starts with no stale tracks.
	 */
	public void initPlayState(){
        if(isOttPlayer) {
            currPlayer.playerListener.onStateChanged(cState.OttActive);
            currPlayer.mAudioTracks = null;
        }
        else if (dvbPlayer != null ){
                // DVB tracks become an empty map, while OTT tracks become null.
                dvbPlayer.playerListener.onStateChanged(cState.DvbActive);
                dvbPlayer.mAudioTracks = new HashMap<>();
        }
    }

	public void setCleanFrameMode(int mode) {
		Log.d(TAG, "setCleanFrameMode");
		if(!isOttPlayer) return;
		currPlayer.setCleanFrameMode(mode);
	}

	/**
	 * Set only while play(String, String) runs; protected so subclasses can read it.
	 */
	protected boolean isInPlay = false;

	public void setResizeMode(boolean mode) {
        Log.d(TAG, "setResizeMode "+mode);
        if(!isOttPlayer) return;
        currPlayer.setResizeMode(mode);
	}


	/**
	 * On activation only the selected side is activated, and the OTT side only after audio focus
	 * has been requested. On deactivation both sides are deactivated. Both players are then told
	 * the new state, and the layout is restacked only when activating with reposition set. Every
	 * path needs a current OTT player.
	 */
	public void setAppActivated(boolean activated, boolean reposition) {
		if(activated) {
			if (!isOttPlayer) {
				dvbPlayer.activate();
			} else {
				reqAudioFocus();
				currPlayer.activate();
			}
		}else{
			currPlayer.deactivate();
			if (dvbPlayer != null) {
				dvbPlayer.deactivate();
			}
		}
		currPlayer.setAppActivated(activated);

		if(dvbPlayer != null) {
			dvbPlayer.setAppActivated(activated);
		}

		if(activated && reposition)
			mPlayerGroup.repositionQtLayout(getMainLayout());
	}

	/**
	 * Looks up the content frame on each call; mContext must be an Activity whose window exists.
	 */
	private FrameLayout getMainLayout() {
		FrameLayout mainLayout =
				((Activity)mContext)
						.getWindow()
						.getDecorView()
						.getRootView()
						.findViewById(android.R.id.content);
		return mainLayout;
	}

	public void setResumePlayOnAppActivated(boolean resume) {
		currPlayer.setResumePlayOnAppActivated(resume);
		if(dvbPlayer != null) {
			dvbPlayer.setResumePlayOnAppActivated(resume);
		}
	}

	/**
	 * Restacks the layout on the UI thread, because it removes and adds views.
	 */
	public void repositionWebViewToFront(boolean isFront) {
	    Log.d(TAG, "repositionWebViewToFront: "+isFront);
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPlayerGroup.removeAndAddQtLayout(getMainLayout(), isFront);
			}
		});
	}

    public void setZenmetorSessionEnabled(boolean enabled) {
        if(isOttPlayer) {
            Log.d(TAG, "setZenmetorSessionEnabled: " + enabled);
            currPlayer.setZenmetorSessionEnabled(enabled);
        }
    }

    public boolean setVodAssets(String assets) {
        if(isOttPlayer) {
            Log.d(TAG, "setVodAssets");
            return currPlayer.setVodAssets(assets);
        }
        return false;
    }

	/**
	 * Focus changes are only logged; playback is neither paused nor lowered here.
	 */
	private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			Log.d(TAG, "Audio focus changed: "+focusChange);
		}
	};

	/**
	 * Only on API 26 and above; each call renews the request of the one focus listener.
	 */
	private void reqAudioFocus(){
		if(Build.VERSION.SDK_INT>=26) {
			AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			// Requests full focus for the music stream; the result only chooses which message is
			// logged.
			if(am.requestAudioFocus(mAudioFocusListener,AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
				Log.d(TAG, "Audio focus request success");
			}else{
				Log.d(TAG, "Audio focus request fail");
			}
		}
	}

    /**
     * Puts a lower-cased item at the front of a JSON string array by text replacement, without
     * parsing. For example, ["de", "fr"] with item EN gives ["en", "de", "fr"]. A list that
     * already starts with the item, or any input with a null or empty item, comes back unchanged.
     * An empty list, or one holding a single empty string, becomes a one-item list. A null json
     * throws at startsWith, which is caught, and null is returned.
     */
    public String prependOnJsonList(String json, String itemToPrepend){
        if (itemToPrepend != null && !itemToPrepend.equals("")) {
            itemToPrepend = itemToPrepend.toLowerCase();
            try {
                if (!json.startsWith("[\"" + itemToPrepend + "\"")) {
                    if (json.equals("[]") || json.equals("[\"\"]"))
                        return "[\"" + itemToPrepend + "\"]";
                    return json.replace("[\"", "[\"" + itemToPrepend + "\", \"");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Returns -1 when neither side can answer.
     */
    public int getCurrentAudioLanguage() {
		int id;
		if(isOttPlayer) {
			id = currPlayer.getCurrentAudioLanguage();
		}else if(dvbPlayer != null){
			id = dvbPlayer.getCurrentAudioLanguage();
		}else{
			id = -1;
		}

		Log.d(TAG, "getCurrentAudioLanguage "+id);
		return id;
    }

    public int getCurrentSubtitleLanguage() {
        int id;
        if(isOttPlayer) {
            id = currPlayer.getCurrentSubtitleLanguage();
        }else if(dvbPlayer != null){
            id = dvbPlayer.getCurrentSubtitleLanguage();
        }else{
            id = -1;
        }

        Log.d(TAG, "getCurrentSubtitleLanguage "+id);
        return id;
    }

	public void setAudioLanguage(int uid) {

		Log.d(TAG, "setAudioLanguage: " + uid);
		if (isOttPlayer) {
			currPlayer.setAudioLanguage(uid, true);
		} else if (dvbPlayer != null) {
			dvbPlayer.setAudioLanguage(uid, true);
		} else {
			Log.d(TAG, "setAudioLanguage: no supported players");
		}
	}

    public void setAudioLanguageByUid(String uid){
        Log.d(TAG,"setAudioLanguageByUid: " + uid);
        if (isOttPlayer){
            currPlayer.setAudioLanguageByUid(uid);
        }else if(dvbPlayer != null){
            dvbPlayer.setAudioLanguageByUid(uid);
        }
    }

	public void setSubtitleLanguage(int uid){
	    Log.d(TAG, "setSubtitleLanguage "+uid);

        if (isOttPlayer)            currPlayer.setSubtitleLanguage(uid, true);
        else if(dvbPlayer != null)  dvbPlayer.setSubtitleLanguage(uid, true);
        else Log.d(TAG, "setSubtitleLanguage: no supported players");

    }

    public void autoSetAudio() {
        if (isOttPlayer)            currPlayer.autoSetAudio();
        else if(dvbPlayer != null)  dvbPlayer.autoSetAudio();
    }

    public void autoSetSubtitles() {
        if (isOttPlayer)            currPlayer.autoSetSubtitles();
        else if(dvbPlayer != null)  dvbPlayer.autoSetSubtitles();
    }

	/**
	 * Clears and refills the same list object rather than assigning a new one, so players that
	 * hold the list from an earlier request see the change. A null argument leaves the list empty.
	 * Malformed JSON, or input that Gson maps to null and that then throws at size(), is caught
	 * and also leaves it empty.
	 */
	public void setSubtitlePreferences(String languageIdentifiers) {
		Log.d(TAG, "setSubtitlePreferences "+languageIdentifiers);
		subtitlePreferences.clear();
		if (languageIdentifiers == null) {
			return;
		}
		try {
			Gson gson = new Gson();
			List<LanguageData> preferences = gson.fromJson(languageIdentifiers, new TypeToken<List<LanguageData>>(){}.getType());
			for(int pos = 0; pos < preferences.size(); pos++) {
				LanguageData languageData = preferences.get(pos);
				subtitlePreferences.add(languageData);
			}
		} catch (Exception e){
            Log.d(TAG, "setSubtitlePreferences Error: "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as setSubtitlePreferences, applied to the audio list.
	 */
	public void setAudioPreferences(String languageIdentifiers) {
		Log.d(TAG, "setAudioPreferences "+languageIdentifiers);
		audioPreferences.clear();
		if (languageIdentifiers == null) {
			return;
		}
		try {
			Gson gson = new Gson();
			List<LanguageData> preferences = gson.fromJson(languageIdentifiers, new TypeToken<List<LanguageData>>(){}.getType());
			for(int pos = 0; pos < preferences.size(); pos++) {
				LanguageData languageData = preferences.get(pos);
                audioPreferences.add(languageData);
			}
		} catch (Exception e){
            Log.d(TAG, "setAudioPreferences Error: "+e.getMessage());
			e.printStackTrace();
		}
	}

	final Gson gson0 = new Gson();
    /**
     * Shared empty table that the language getters return when no player answers.
     */
    final Hashtable<Integer, String> mEmptyHashIS = new Hashtable<>();

	/**
	 * The player call receives subtitleUid first and audioUid second, the reverse of this method's
	 * parameters.
	 */
	public void setLanguageOverrides(int audioUid, int subtitleUid) {
        if (isOttPlayer)            currPlayer.setLanguageOverrides(subtitleUid, audioUid);
        else if(dvbPlayer != null)  dvbPlayer.setLanguageOverrides(subtitleUid, audioUid);
	}

	public interface UniqPlayerGroupDvbListener {
		void onChannelListUpdate(ArrayList<Channel> channels);

		void onDurationUpdate(Object duration);

		void onDvbMessage(String message);

		void onPositionUpdate(Object position);

		void onSearchProgress(Object progress);

		void onStateChanged(Object state);
	}

	public interface UniqPlayerGroupListener {
		void onDurationUpdate(Object duration);

		void onPositionUpdate(Object position);

		void onStateChanged(Object state);
	}

	/**
	 * Receives DVB state changes only, in addition to the main listener.
	 */
	public interface NpawPlayerListener {
		void onStateChanged(Object state);
	}

	/**
	 * Java-side sink for player events; once set, it takes the place of the native callbacks for
	 * most events it has a method for. Only onExoPlayerInitialized has a default body, so
	 * implementers may leave it out.
	 */
	public interface GroupPlayerListener {
		void onChannelListUpdate(ArrayList<Channel> channels);

		void onCheckTvListingsPermission();

		void onDurationUpdate(Object duration);

		void onDvbMessage(String message);

		void onError(int errCode, String errMessage);

		void onPositionUpdate(Object position);

		void onSearchProgress(Object progress);

		void onStateChanged(Object state);

		void onTtxExistsStatus(boolean status);

		default void onExoPlayerInitialized(ExoPlayer exoPlayer) {}
	}

}
