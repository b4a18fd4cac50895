/*
 * Plays media through Android's MediaPlayer behind the UnifiedPlayer interface. It inflates a
 * surface layout on the UI thread and creates the MediaPlayer only once that surface exists. It
 * drives playback through a bit-flag state machine whose values are mapped to PlayerState codes
 * for the listener. A play request flows through initPlay and setDataSource, which rewrites the
 * URL with RtspClient or FccClient. It then goes to schedulePlayUrl and playScheduled, which drop
 * superseded requests, reset if needed, set the source and call prepareAsync. onPrepared then
 * seeks or starts. A one-thread scheduler polls the position every notify interval, and stop and
 * reset share timestamps so that resets are deferred and coalesced on the main-looper handler.
 */
package com.galrezo.nativeplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.SubtitleData;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galrezo.rtspclient.RtspClient;
import com.galrezo.rtspclient.TimeMeasure;
import com.galrezo.unifiedplayer.PlayerState;
import com.galrezo.unifiedplayer.PlayerViewGroup;
import com.galrezo.unifiedplayer.SubtitleView;
import com.galrezo.unifiedplayer.UnifiedPlayer;
import com.galrezo.unifiedplayer.VodAsset;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.qtproject.qt5.android.QtLayout;
import org.qtproject.qt5.android.QtSurface;

/**
 * mState, mExternState, isActive, playerListener, mLastUrl, mLastPosition, mExternalAssets and the
 * track maps are used here but declared in UnifiedPlayer, so their lifetime is shared with the
 * superclass.
 */
public class NativePlayer extends UnifiedPlayer {
    private static final String TAG = "[UniqTV-nativePlayer]";
    private FccClient mFccClient;
    public RtspClient mRtspClient;
    public MediaPlayer mMediaPlayer = null;
    private SurfaceHolder mSurfaceHolder;
    private SurfaceView mSurfaceView;
    private SubtitleView mSubView;
    private boolean mMuted = false;
    private float mVolume = 1;
    private boolean mAutoPlay = true;
    /**
     * Read only when createPlayer schedules the poll, and init calls createPlayer. A value set
     * afterwards does not change the period of that poll.
     */
    private int mNotifyInterval = 1000;
    /**
     * Pending start offset in ms. While non-zero, the poll skips position reports and onPrepared
     * seeks instead of starting. play(), the seek paths and onSeekComplete clear it.
     */
    private int mSeekPosition = 0;
    /**
     * True only for the duration of release. onPrepared checks it and clears it, so it does not
     * start a player that is being released.
     */
    private boolean mCancel = false;
    /**
     * Counts prepareAsync retries after an IllegalStateException with no message. At most three
     * are made, and onPrepared sets it back to 0.
     */
    private int mRetryPrepareAsync = 0;
    private String mUrlPath;
    private String proxy;
    private PlayerViewGroup mPlayerGroup = null;
    private QtLayout mQtLayout;
    private FrameLayout mPlayerFrameLayout;
    private ViewGroup mFrameLayout;

    private String mVmxChipId = "";

    private ScheduledExecutorService schedService;

    private long mLastPlayTime = 0;

    /**
     * When not -1, getCurrentPosition returns this value without asking any player. New sources
     * and pause set it to -1.
     */
    private int mFakePausePosition = -1;
    private long mMinPlayDelay = 500;
    /**
     * The URL as passed to play(String), before any rewriting. rtspSeekTo checks its scheme
     * prefixes.
     */
    private String mUrlToPlay = "";
    /**
     * Time of the latest schedulePlayUrl call. It also serves as the token that lets playScheduled
     * drop every request except the newest.
     */
    private long mLastPlayRequestTime = 0;
    /**
     * Token for the deferred reset. Only the runnable whose captured time still equals it performs
     * the reset.
     */
    private long mLastResetRequestTime = 0;

    /**
     * mLastResetIssuedTime is set when MediaPlayer.reset really runs, and mLastPlayIssuedTime just
     * before setDataSource. Comparing the two tells reset and playScheduled whether the player
     * holds a source.
     */
    private long mLastResetIssuedTime = 0;
    private long mLastPlayIssuedTime = 0;
    private long mLastStopTime = 0;
    /**
     * The newest URL waiting to be played. playScheduled empties it once it acts, so a request
     * already served is not replayed.
     */
    private String mScheduledPlayUrl = "";

    /**
     * Wall-clock time at which the position was first seen frozen, or 0 while no stall is being
     * timed.
     */
    private long mStreamStallStarted = 0;
    private long mStreamStallDetectTime = 5000;
    /**
     * Kept only to log a duration change once. It is set back to -1 for each new source.
     */
    private int mLastDuration = -1;

    /**
     * Runs on the main looper, so delayed play, reset and FCC flush runnables all execute on the
     * UI thread in posting order.
     */
    private Handler mHandler= new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message inputMessage)
        {
            super.handleMessage(inputMessage);
        }
    };

    public NativePlayer(long playerId, Context context){

        Log.d(TAG, "NativePlayer created: " + playerId);
        init(playerId, context, null, "");
    }

    /**
     * Leaves every field unset; init must run before any other call, or the clients and views stay
     * null.
     */
    public NativePlayer(){

    }
    public NativePlayer(long playerId, Context context, PlayerViewGroup playerGroup){

        Log.d(TAG, "NativePlayer with playergroup created: " + playerId);
        init(playerId, context, playerGroup, "");

    }

    /**
     * The clients are created before createPlayer because the poll it starts calls
     * getCurrentPosition and getDuration, which dereference mRtspClient and mFccClient from the
     * first tick.
     */
    @Override
    public void init(long playerId, Context context, PlayerViewGroup playerGroup, String fcc_proxy) {
        Log.d(TAG, "NativePlayer init");
        mID = playerId;
        mContext = context;
        mPlayerGroup = playerGroup;
        mRtspClient = new RtspClient(mContext, "NativePlayer");
        mFccClient = new FccClient(mContext, "NativePlayer");
        createPlayer();

    }

    /**
     * Returns the index of the last track of the given type, because later matches overwrite
     * earlier ones, or -1 if none match. For example, types [video, audio, timedtext, timedtext]
     * give 3.
     */
    private int findTrackIndexFor(int mediaTrackType, MediaPlayer.TrackInfo[] trackInfo) {
        int index = -1;
        for (int i = 0; i < trackInfo.length; ++i) {
            Log.d(TAG, "Sub track index  " + i + " , track type " + trackInfo[i].getTrackType() + ", " + trackInfo[i].getLanguage() + ", descrie " + trackInfo[i].describeContents() + ", nesto  " + trackInfo[i].toString());
            if (trackInfo[i].getTrackType() == mediaTrackType) {
                Log.d(TAG, "Found track   " + i + " , track type " + trackInfo[i].getTrackType() + ", " + trackInfo[i].getLanguage() );
                index = i;
            }
        }
        return index;
    }

    @Override
    public void selectExternalSubtitleTrack(VodAsset asset) {

        // Selects the last timed-text track of the current MediaPlayer source, if there is one.
        int i = findTrackIndexFor(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT,mMediaPlayer.getTrackInfo());
        Log.d(TAG,"Selecting subtitle track index " + i);
        if (i >= 0) {
            Log.d(TAG," selecting track " + i);
            mMediaPlayer.selectTrack(i);
        } else {
            Log.d(TAG,"No subtitle track to select");
        }
    }

    @Override
    public boolean setSubtitleByLocalPath(String path, VodAsset asset) {
        Log.d(TAG, "setSubtitleByLocalPath");
        try {
            // The file is always handed to the subtitle view as SubRip. Any exception from the
            // view makes the method return false.
            mSubView.setSubSource(path, MediaFormat.MIMETYPE_TEXT_SUBRIP);
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Error at adding subtitle " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the surface layout, then starts the single-thread poll with no initial delay. Because
     * it is scheduled with a fixed delay, a slow tick pushes the next one back instead of
     * overlapping it.
     */
    private void createPlayer() {
        Log.d(TAG, "createPlayer");
        createSurfaceView();
        schedService = Executors.newScheduledThreadPool(1);

        schedService.scheduleWithFixedDelay(
            new Runnable() {
                @Override
                public void run() {
                    try{
                        // mState holds one State bit at a time, so this mask test means the state
                        // is exactly Started. Inactive or non-playing players are not polled.
                        if (!isActive)
                            return;
                        if ((mState & (State.Started)) == 0) {
                            return;
                        }

                        // No position is reported while a seek or start offset is pending, so the
                        // listener does not see the pre-seek position.
                        if (mSeekPosition == 0) {
                            int pos = getCurrentPosition();
                            // This must run before mLastPosition is updated, because the stall
                            // check compares the current position with the previous tick's value.
                            checkIfStreamEnded();
                            mLastPosition = pos;
                            Log.d(TAG, "position: " + pos);
                            // A position of 0 is not reported. This covers both the start of
                            // playback and the 0 that getCurrentPosition returns on failure.
                            if (pos > 0 && playerListener != null) {
                                playerListener.onPositionUpdate(pos);
                            }

                        }
                    } catch (Exception e) {
                        Log.d(TAG,"Exception at schedule " + e.getMessage());
                        e.printStackTrace();
                    }

                }
            }, 0, mNotifyInterval, TimeUnit.MILLISECONDS);

    }

    // Detects the end of a stream without duration and stops streams that stall too long.
    private void checkIfStreamEnded() {
        // Two cases. A stream with a known duration counts as ended once the position reaches it.
        // A stream with zero or unknown (-1) duration counts as stalled when its position does not
        // move between ticks; after mStreamStallDetectTime (5000 ms) it is stopped and reported as
        // ResourceError.
        int duration = getDuration();
        int currentPosition = getCurrentPosition();

        // For example, with duration 60000 and position 60010, stop sets Stopped, and then
        // PlaybackCompleted replaces it, so the listener sees Stopped followed by EndOfMedia.
        if (duration > 0 && currentPosition >= duration) {
            Log.d(TAG, "Vod recording has ended position > duration " + currentPosition + " > " + duration);
            stop();
            setState(State.PlaybackCompleted);
        } else {
            if (duration <= 0 && currentPosition >= 0 && mState == State.Started) {
                long now = System.currentTimeMillis();

                // With the default 1000 ms poll and the position frozen at 12000, the first frozen
                // tick records the time. The tick 5000 ms later fails the strict comparison, so
                // the stop comes on the tick about 6000 ms after the first frozen one.
                if (currentPosition == mLastPosition) {
                    if (mStreamStallStarted == 0) {
                        Log.d(TAG, "Stream stall detected at position " + currentPosition);
                        mStreamStallStarted = now;
                    } else if (now - mStreamStallStarted > mStreamStallDetectTime) {
                        Log.d(TAG, "Error: stream stall timeout, stalled at " + currentPosition);
                        // Stopping moves the state away from Started, so the poll stops after this
                        // tick. The next transition to Started sets the stall timer back to 0.
                        stop();

                        setState(State.Error);
                        if (playerListener != null) {
                            playerListener.onError(UniqError.ResourceError, "Stream stall timeout, stalled at " + currentPosition);
                        }
                    }
                } else {
                    // Any movement of the position cancels the timer, so only an unbroken run of
                    // frozen ticks counts as a stall.
                    mStreamStallStarted = 0;
                }
            }
        }
    }

    @Override
    public void createSurfaceView (String value) {
        // The proxy is stored before the view is built, and a later play(mediaSrc, fcc_proxy) can
        // overwrite it.
        setProxy(value);
        createSurfaceView();
    }

    /**
     * Inflation runs later on the UI thread, while getVMXChipID runs at once on the calling
     * thread. The MediaPlayer itself is only created when the surface callback reports the new
     * surface.
     */
    public void createSurfaceView () {
        Log.d(TAG, "createSurfaceView");
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {

                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                FrameLayout layout = (FrameLayout)inflater.inflate(R.layout.nativeplayer_layout, null);
                mPlayerFrameLayout = layout.findViewById(R.id.nativePlayerFrameLayout);
                mSurfaceView = mPlayerFrameLayout.findViewById(R.id.nativePlayerSurfaceView);

                mSurfaceHolder = mSurfaceView.getHolder();
                mSurfaceHolder.addCallback(mSurfaceHolderCallback);
                mSubView = layout.findViewById(R.id.nativePlayerSubtitleView);
                Log.d(TAG,"Nasao sam surface view " + mSurfaceView);
                Log.d(TAG,"Nasao sam sub view " + mSubView);

                Log.d(TAG,"nasao sam layout infater " + layout);
                Log.d(TAG,"nasao sam layout infater player frame  " + mPlayerFrameLayout);

                View rootView = ((Activity)mContext).getWindow().getDecorView().getRootView();

                // mFrameLayout is always the activity content view, even when a player group
                // receives the layout, because getQtLayout searches it.
                mFrameLayout = rootView.findViewById(android.R.id.content);

                Log.d(TAG,"Dodajem player frame layout u mFrameLayout");
                (mPlayerGroup != null ? mPlayerGroup : mFrameLayout).addView(mPlayerFrameLayout);

            }
        });

        getVMXChipID();
    }

    /**
     * Returns the last QtLayout child of the content view, or null. It relies on mFrameLayout
     * having been set by the UI-thread part of createSurfaceView.
     */
    private QtLayout getQtLayout () {
        int qtLayoutIndex = -1;

        for(int i = 0; i < mFrameLayout.getChildCount(); ++i) {
            if (mFrameLayout.getChildAt(i) instanceof QtLayout)
                qtLayoutIndex = i;
        }
        if (qtLayoutIndex == -1)
            return null;

        return (QtLayout)mFrameLayout.getChildAt(qtLayoutIndex);
    }

    /**
     * Returns the last QtSurface child of the given layout as a SurfaceView, or null when the
     * layout is null or has no such child.
     */
    private SurfaceView getQtSuraface(QtLayout mQtLayout) {
        if (mQtLayout == null)
            return null;
        int qtSurfaceIndex = -1;

        for(int i = 0; i < mQtLayout.getChildCount(); ++i) {
            if (mQtLayout.getChildAt(i) instanceof QtSurface)
                qtSurfaceIndex = i;
        }
        if (qtSurfaceIndex == -1)
            return null;

        return (SurfaceView)mQtLayout.getChildAt(qtSurfaceIndex);
    }

    public void setPlayerSizeAndPosition(final int x, final int y, final int width, final int height) {

        Log.d(TAG,"setPlayerSizeAndPosition " + x + ", " + y + ", " + width + ", " + height);
        Log.d(TAG, "preparing to change surface size ");
        if (mPlayerFrameLayout != null) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                public void run() {

                    // Negative offsets are clamped to 0. For example, x = -20 gives leftMargin 0,
                    // while the width is applied as given.
                    int finalX = Math.max(0, x);
                    int finalY = Math.max(0, y);

                    // The cast holds because the surface view's parent in the inflated layout is a
                    // FrameLayout.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mSurfaceView.getLayoutParams();
                    Log.d(TAG,"Setting player size: " + finalX + ", " + finalY + ", width " +  width + ", height " + height);

                    params.leftMargin = finalX;
                    params.topMargin = finalY;

                    // A width of 1920 is applied exactly. Any other width above 1 that equals the
                    // current width is applied one pixel narrower, so 1280 over 1280 becomes 1279.
                    // Everything else is applied unchanged.
                    if (width == 1920) {
                        params.width = width;
                        params.height = height;
                    } else if (width > 1 && width == params.width ) {
                        params.width = width - 1;
                        params.height = height;
                    } else {
                        params.width = width;
                        params.height = height;
                    }

                    mSurfaceView.setLayoutParams(params);
                }
        });
      }
    }

    @Override
    public void sendViewToBack(boolean force) {
        Log.d(TAG, "sendViewToBack");
        // force bypasses the isActive check, so a deactivated player can still be reordered.
        if (!force && !isActive) {
           Log.d(TAG, "sendViewToBack not active");
           return;
        }

        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        repositionSubView();
                    } else {
                        // Removing the surface and re-adding it at index 0 makes it the first
                        // child of the frame, so later siblings are drawn after it.
                        mPlayerFrameLayout.removeView(mSurfaceView);
                        mSurfaceView.setZ(2);
                        mPlayerFrameLayout.addView(mSurfaceView, 0);
                    }
                } catch (Exception e) {
                    Log.d(TAG,"Error at sendViewToBack " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void setState(int state) {
        Log.d(TAG, "setState " + state);
        // Repeated states are dropped, so neither the listener nor the stall timer reacts to them.
        if (mState == state) {
            return; // discard same state
        }
        mState = state;
        int eState;

        // Internal State bits are mapped to the external codes passed to
        // playerListener.onStateChanged and returned by getState(); Preparing and Prepared both
        // map to Loading.
        switch (state) {
            case State.Uninitialized:
                eState = PlayerState.NoMedia;
                break;
            // Idle and Initialized change mState but return before any external state is
            // published, so the listener and getState keep the previous code.
            case State.Idle:
                return;
            case State.Preparing:
                eState = PlayerState.Loading;
                break;
            case State.Prepared:
                eState = PlayerState.Loading;
                // The duration is pushed here even when the state change is not published to the
                // listener.
                playerListener.onDurationUpdate(getDuration());
                break;
            case State.Initialized:
                return;
            case State.PlaybackCompleted:
                eState = PlayerState.EndOfMedia;
                break;
            case State.Stopped:
                eState = PlayerState.Stopped;
                break;
            case State.Paused:
                eState = PlayerState.Paused;
                break;
            case State.Started:
                eState = PlayerState.Playing;
                mStreamStallStarted = 0;
                break;
            case State.Error:
                eState = PlayerState.ErrorState;
                break;
            default:
                eState = PlayerState.UnknownStatus;
                break;
        }
        // While init is in progress or the player is inactive, only mState changes. getState keeps
        // returning the last published code.
        if (!mInitInProgress && isActive) {
            mExternState = eState;
            if (playerListener != null)
                playerListener.onStateChanged(eState);
        }
    }

    @Override
    public void setError(int code, String text) {
        int error = UniqError.UnknownError;

        // Maps a MediaPlayer "what" or "extra" code to a UniqError; anything that maps to
        // UnknownError is not reported to the listener.
        if (code == MediaPlayer.MEDIA_ERROR_UNSUPPORTED)
            error = UniqError.ResourceError;
        else if (code == MediaPlayer.MEDIA_ERROR_MALFORMED)
            error = UniqError.ResourceError;
        else if (code == MediaPlayer.MEDIA_ERROR_TIMED_OUT)
            error = UniqError.NetworkError;
        else if (code == MediaPlayer.MEDIA_ERROR_UNKNOWN)
            error = UniqError.UnknownError;
        else if (code == MediaPlayer.MEDIA_ERROR_IO)
            error = UniqError.ResourceError;
        else if (code == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
            error = UniqError.ResourceError;
        else if (code == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK)
            error = UniqError.ResourceError;


        if (error != UniqError.UnknownError) {
            playerListener.onError(error, "");
        }
    }

    @Override
    public void setNotifyInterval(int notifyInterval) {
        Log.d(TAG, "notify interval set: " + notifyInterval);
        this.mNotifyInterval = notifyInterval;
    }

    @Override
    public void setAutoPlay(boolean autoPlay) {
        this.mAutoPlay = autoPlay;
    }

    /**
     * Adds an attach listener chosen by name. For "playerSurface" the surface is made a media
     * overlay below the window, and any Qt surface found is brought to the front. For "qtSurface"
     * the surface is placed on top. Other names do nothing.
     */
    private void setWindowAttachListeners (final String name, View view, float z) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                Log.d(TAG, "onViewAttachedToWindow on View " + name + ": " + view);
                switch (name) {
                    case "playerSurface":

                        Log.d(TAG, "onViewAttachedToWindow set player surface zOrderOnTop false");

                        SurfaceView surfaceView = (SurfaceView) view;

                        surfaceView.setZOrderMediaOverlay(true);
                        surfaceView.setZOrderOnTop(false);
                        surfaceView.setZ(2);
                        repositionSubView();


                        SurfaceView s = getQtSuraface(mQtLayout);
                        if (s != null) {
                            Log.d(TAG, "Bring qt surface to front");
                            s.bringToFront();
                        }
                        break;
                    case "qtSurface":
                        Log.d(TAG, "onViewAttachedToWindow set qt Surface setZOrderOnTop true");
                        surfaceView = (SurfaceView) view;
                        surfaceView.setZOrderOnTop(true);
                        surfaceView.setZOrderMediaOverlay(true);
                        break;
                        default:
                            break;
                }
            }
            @Override
            public void onViewDetachedFromWindow(View view) {
                Log.d(TAG, "onViewDetachedToWindow on View " + name + ": " + view);
            }
        });
    }

    private void initPlayerListeners() {
        Log.d(TAG, "initPlayerListeners");
        if (mMediaPlayer == null) {
            // The player is created only once. Surface callbacks after that only reattach the
            // display.
            mMediaPlayer = new MediaPlayer();

            // Idle is set before the volume is applied because setVolumeHelper refuses to act
            // while the state is Uninitialized.
            setState(State.Idle);
            mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayerBufferingListener());
            mMediaPlayer.setOnCompletionListener(new MediaPlayerCompletionListener());
            mMediaPlayer.setOnInfoListener(new MediaPlayerInfoListener());
            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayerSeekCompleteListener());
            mMediaPlayer.setOnErrorListener(new MediaPlayerErrorListener());
            mMediaPlayer.setOnPreparedListener(new MediaPlayerPreparedListener());
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnVideoSizeChangedListener (new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged (MediaPlayer mp, int width, int height) {
                    Log.d(TAG,"Video size changed " + width + ", " + height);
                }
            });

            // Subtitle data callbacks exist only from API 28 (P) on, so older devices register no
            // such listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mMediaPlayer.setOnSubtitleDataListener(new MediaPlayer.OnSubtitleDataListener() {
                    @Override
                    public void onSubtitleData(MediaPlayer mp, SubtitleData data) {
                        Log.d(TAG, "Received subtitle data " + data.getData().toString());
                    }
                });
            }
            mSubView.setPlayer(mMediaPlayer);
            // A mute set before the player existed takes effect here, with 0 applied instead of
            // mVolume.
            setVolumeHelper(mMuted ? 0.0f : mVolume);
        }
    }

    @Override
    public void play() {
        Log.d(TAG, "play");
        // Clears any pending offset so the poll resumes position reports as soon as playback
        // starts.
        mSeekPosition = 0;

        if (mRtspClient.isActive()) {
            mRtspClient.resume();
        }
        start();
    }

    /**
     * Does nothing while inactive. mLastUrl keeps the URL before rewriting, which is what the rtsp
     * checks and the prepareAsync retry rely on.
     */
    public void initPlay(String urlPath, int position) {
        Log.d(TAG, "initPlay " + urlPath);
        if (!isActive) {
            Log.d(TAG, "Player deactivated, skipping");
            return;
        }
        mSeekPosition = position;
        // play(String) has already stopped the player, so on that path this stop is skipped.
        if (mState != State.Stopped) {
            stop();
        }

        // External subtitles are cleared for each new source, so assets from the previous media
        // cannot be selected.
        resetSubView();
        mLastUrl = urlPath;
        Log.d(TAG, "setting last play url to  " + urlPath);
        setDataSource(urlPath);
        Log.d(TAG, "playDelayed end " + urlPath);
    }

    /**
     * Re-adds the surface as the last child of the frame, configured as a media overlay below the
     * window.
     */
    public void repositionPlayerSurface() {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "Reposition player surface ");
                mPlayerFrameLayout.removeView(mSurfaceView);
                mSurfaceView.setZOrderMediaOverlay(true);
                mSurfaceView.setZOrderOnTop(false);
                mSurfaceView.setZ(2);
                repositionSubView();

                mPlayerFrameLayout.addView(mSurfaceView);
                Log.d(TAG, "Ended Reposition player surface "); }
        });
    }

    @Override
    public void play(String urlPath) {

        Log.d(TAG, "play url: " + urlPath);

        if (!isActive) {
            Log.d(TAG, "play: player is not active, return");
            return;
        }
        // Stopping first tears down any RTSP or FCC session and schedules a reset before the new
        // source is set. initPlay then sees Stopped and does not stop again.
        stop();
        mExternalAssets.clear();

        long now = System.currentTimeMillis();

        mUrlToPlay = urlPath;
        initPlay(urlPath, 0);
        mLastPlayTime = now;
    }

    @Override
    public void play(String mediaSrc, String fcc_proxy) {
        setProxy(fcc_proxy);
        this.play(mediaSrc);
    }

    @Override
    public void setProxy(String fcc_proxy) {
        Log.d(TAG, "setProxy: " + fcc_proxy);
        proxy = fcc_proxy;
    }

    @Override
    public void play(String urlPath, int position) {
        Log.d(TAG, "play url position " + position);

        mSeekPosition = position;
        initPlay(urlPath, position);
    }

    public void start(){
        Log.d(TAG, "start");
        // Starting is allowed only from Prepared, Started, PlaybackCompleted or Paused. On an
        // exception the state is left unchanged.
        if ((mState & (State.Prepared | State.Started | State.PlaybackCompleted | State.Paused)) == 0) {
            return;
        }

        try {
            Log.d(TAG, "Start play");
            mMediaPlayer.start();
            setState(State.Started);
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause");

        if ((mState & (State.Started | State.Paused | State.PlaybackCompleted)) == 0) {
            return;
        }
        Log.d(TAG, "Pause - movin forward at state " + mState);
        try {

            // The RTSP session is paused only for rtsp URLs on one device model. Elsewhere only
            // the MediaPlayer is paused.
            if (mLastUrl.contains("rtsp:") && Build.MODEL.equals("A131")) {
                mRtspClient.pause();
            }

            Log.d(TAG, "Real pause 2 url: " + mUrlToPlay);
            mFakePausePosition = -1;
            mMediaPlayer.pause();
            setState(State.Paused);
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void activate() {
        Log.d(TAG, "activate");
        // After the base activation, the views are made visible again on the UI thread.
        super.activate();
        mLastPlayTime = System.currentTimeMillis();
        show();
    }

    @Override
    public void deactivate() {
        // The whole teardown runs on the UI thread. isActive is cleared before stop, so the
        // Stopped state set there is not published to the listener.
        Log.d(TAG, "deactivate");
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                mPlayerFrameLayout.setVisibility(View.INVISIBLE);
                mSurfaceView.setVisibility(View.INVISIBLE);
                isActive = false;
                mRtspClient.deactivate();
                mFccClient.deactivate();
                stop();
            }

        });

    }

    @Override
    public void show() {
        Log.d(TAG, "show");
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                mPlayerFrameLayout.setVisibility(View.VISIBLE);
                mSurfaceView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hide() {
        // Only the frame is hidden. The surface keeps its own visibility but is not shown while
        // its parent is invisible.
        Log.d(TAG, "hide()");

        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                mPlayerFrameLayout.setVisibility(View.INVISIBLE);
            }
        });
    }


    @Override
    public void stop() {
        Log.d(TAG, "stop");
        try {
            // Only one client is deactivated, and RTSP takes precedence over FCC.
            if (mRtspClient.isActive()) {
                Log.d(TAG, "stop rtsp deactivate");
                mRtspClient.deactivate();

                Log.d(TAG, "stop rtsp deactivate end");
            } else if (mFccClient.isActive()) {

                Log.d(TAG, "stop fcc deactivate");
                mFccClient.deactivate();
                Log.d(TAG, "stop fcc deactivate end");
            }

            // The reset may be deferred by 50 ms. mLastStopTime feeds the play delay in
            // schedulePlayUrl.
            reset();
            mLastStopTime = System.currentTimeMillis();
            setState(State.Stopped);
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }


    }

    /**
     * For dclr: and vstb: sources it only restarts playback. Otherwise it pauses, asks the RTSP
     * client to seek, stops on a return code of 0, and otherwise resumes through play().
     */
    public void rtspSeekTo(int position) {
        if (mUrlToPlay.contains("dclr:") || mUrlToPlay.contains("vstb:") ) {
            Log.d(TAG, "In rtspSeekTo state: " + mState);
                start();
                mSeekPosition = 0;
        } else {
            if (mLastUrl.contains("rtsp:") && Build.MODEL.equals("A131")) {
                mRtspClient.pause();
            }
            Log.d(TAG, "Real pause 3");
            mMediaPlayer.pause();
            int code = mRtspClient.seekTo(position);
            mSeekPosition = 0;
            if (code == 0) {
                // handle error
                stop();
            } else {
                play();
            }
        }
    }

    @Override
    public void setCurrentPosition() {

    }

    @Override
    public void seekTo(int msec) {
        Log.d(TAG,"seekTo " + msec + " play url " + mUrlToPlay + " mlast url " + mLastUrl);
        // An rtsp source is seeked by replaying the same URL with the offset. prepareAsync later
        // passes that offset to the RTSP play call.
        if (mLastUrl.contains("rtsp:")) {
            Log.d(TAG, "Doing seek with rtsp " + mLastUrl + " msec " + msec);
            play(mLastUrl, msec);
        } else {
            seekToOnPrepared(msec);
        }
    }

    /**
     * With an active RTSP session it goes through rtspSeekTo. Otherwise it seeks the MediaPlayer
     * directly in a playable state, and onSeekComplete then starts playback when autoplay is set.
     */
    private void seekToOnPrepared(int msec) {
        Log.d(TAG,"seekToOnPrepared: " + msec);
        Log.d(TAG, "seekToOnprepared " + msec + " rsp active " + mRtspClient.isActive() );

        if (mRtspClient.isActive()) {
            rtspSeekTo(msec);
        } else {

            if ((mState & (State.Prepared | State.Started | State.PlaybackCompleted | State.Paused)) == 0) {
                return;
            }
            try {
                mMediaPlayer.seekTo(msec);
                mSeekPosition = 0;
            } catch (Exception e) {
                Log.d(TAG, "Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public boolean isPlaying() {
        Log.d(TAG, "isPlaying");
        // Preparing, Error and Uninitialized give false without asking the player. Null and
        // exceptions also give false.
        if ((mState & (State.Idle | State.Initialized | State.Stopped | State.Prepared | State.Started | State.Paused | State.PlaybackCompleted)) == 0) {
            return false;
        }
        try {
            return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    public boolean isPaused() {
        Log.d(TAG, "isPaused");
        return (mState & State.Paused) != 0;
    }

    public boolean isStopped() {
        Log.d(TAG, "isPaused");
        return (mState & State.Stopped) != 0;
    }

    /**
     * Runs only from Initialized or Stopped. RTSP play is requested after prepareAsync, carrying
     * the pending offset.
     */
    public void prepareAsync() {
        Log.d(TAG, "prepareAsync");
        if ((mState & (State.Initialized | State.Stopped)) == 0) {
            return;
        }
        try {
            mMediaPlayer.prepareAsync();
            setState(State.Preparing);
            if (mFccClient.isActive()) {
                // The FCC flush runs 50 ms later on the main thread, after the asynchronous
                // prepare has begun.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Flushing at prepare async");
                        mFccClient.flush();
                    }
                }, 50);
            }
            if (mRtspClient.isActive()) {
                mRtspClient.play(mSeekPosition);
            }


        } catch (IllegalStateException e) {
            // retry this
            setState(State.Stopped);
            Log.d(TAG, "IllegalStateException: " + e.getMessage());
            e.printStackTrace();
            try {
                // A retry happens only when the exception has no message and fewer than three
                // retries were made. For example, three such failures in a row give counts 1, 2
                // and 3, and a fourth is not retried.
                boolean retry = e.getMessage() == null & (mRetryPrepareAsync < 3);

                if (retry) {
                    Log.d(TAG, "Retrying async " + mRetryPrepareAsync);
                    mRetryPrepareAsync++;
                    initPlay(mLastUrl, mSeekPosition);
                }
            } catch (Exception e1) {
                Log.d(TAG, "Exception: " + e1.getMessage());
                e1.printStackTrace();
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void setDataSource(String urlPath) {
        Log.d(TAG,"setDataSource: " + urlPath);
        // createSurfaceView works asynchronously, so the player may still be missing when
        // playScheduled runs. The NullPointerException catch there then leads to the Error state.
        if (mMediaPlayer == null || mState == State.Uninitialized) {
            Log.d(TAG,"Player is not initialized, creating player...");
            createSurfaceView();
        }

        String adjustedUrlPath = urlPath;

        if (adjustedUrlPath.contains("dudpu://")) {
            adjustedUrlPath = adjustedUrlPath.replace("dudpu://", "dclr:udp://");
        } else if (adjustedUrlPath.contains("dudpr://")) {
            adjustedUrlPath = adjustedUrlPath.replace("dudpr://", "dclr:rtp://");
        } else if (adjustedUrlPath.contains("rtsp://")) {
            adjustedUrlPath = mRtspClient.setUrl(adjustedUrlPath);
            Log.d(TAG, "RTSP modified data source: " + adjustedUrlPath);
        } else if (adjustedUrlPath.contains("rtp://")) {
            adjustedUrlPath = mFccClient.setUrl(adjustedUrlPath);
            Log.d(TAG, "FCC modified data source: " + adjustedUrlPath);
        } else {
            if (mFccClient.isActive()) {
                mFccClient.deactivate();
            }
        }

        schedulePlayUrl(adjustedUrlPath);
    }

    /**
     * Records the newest URL and timestamp, so any earlier pending runnable finds a different
     * token and returns without playing.
     */
    private void schedulePlayUrl (String urlPath) {
        Log.d(TAG, "schedulePlay " + urlPath);
        mScheduledPlayUrl = urlPath;
        long now = System.currentTimeMillis();

        // The delay is 100 ms minus the shorter of the time since the last request and the time
        // since the last stop, floored at 0. A stop 30 ms ago gives 70 ms; 150 ms ago gives 0.
        long playSchedAfter = 100 - Math.min(now - mLastPlayRequestTime, now - mLastStopTime);

        if (playSchedAfter < 0) {
            playSchedAfter = 0;
        }
        mLastPlayRequestTime = now;

        if (playSchedAfter > 500) {
            Log.d(TAG, "Immediate playScheduled " + urlPath);
            playScheduled(mScheduledPlayUrl, now);
        } else {
            Log.d(TAG, "Delayed playScheduled " +  urlPath + " for " + playSchedAfter);
            final String url = urlPath;

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Do operation on the main thread
                    playScheduled(url, now);
                }
            }, playSchedAfter);
        }
    }

    /**
     * Nothing counts the latch down, so the calling thread blocks for the full delay unless it is
     * interrupted.
     */
    private void latchWait(int delay) {
        Log.d(TAG, "latchWait " + delay);

        final CountDownLatch mLatch = new CountDownLatch(1);
        try {
            mLatch.await(delay, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.d(TAG,"Error: latch timeout " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs the newest scheduled request. It sets the source on a reset player, and its finally
     * block either prepares the player or reports an error.
     */
    private void playScheduled(String urlPath, long now) {
        if (!isActive) {
            return;
        }
        // only the latest scheduled request is played
        if (urlPath != mScheduledPlayUrl || mScheduledPlayUrl.equals("") || mLastPlayRequestTime != now) {
            return;
        }
        Log.d(TAG, "playScheduled start " + urlPath);

        mScheduledPlayUrl = "";
        try {


            // These logs run on every pass; only the condition below decides whether a reset
            // happens.
            Log.d(TAG,"Reset play issued check reset " + mLastResetIssuedTime + " <  play " + mLastPlayIssuedTime + ", " + (mLastResetIssuedTime - mLastPlayIssuedTime));
            Log.d(TAG,"Doing another reset as reset " + mLastResetIssuedTime + " <  play " + mLastPlayIssuedTime);

            // reset again if a play was issued after the last reset
            if(mLastResetIssuedTime < mLastPlayIssuedTime) {

                Log.d(TAG,"Doing another reset as reset " + mLastResetIssuedTime + " <  play " + mLastPlayIssuedTime);

                latchWait(100);

                realReset();

            }
            // The time is recorded before setDataSource, so even a failed attempt counts as issued
            // and forces a reset before the next one.
            mLastPlayIssuedTime = System.currentTimeMillis();

            Log.d(TAG, "Last play issued " + mLastPlayIssuedTime);

            // MediaPlayer only accepts a data source in its idle state, which is why a reset is
            // done first when a play has followed the last reset.
            mMediaPlayer.setDataSource(urlPath);
            mFakePausePosition = -1;
            mLastDuration = -1;
            setState(State.Initialized);
            mUrlPath = urlPath;
        } catch (IOException e) {
            Log.d(TAG, "IOException: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "IllegalArgumentException: " + e.getMessage());
        } catch (SecurityException e) {
            Log.d(TAG, "SecurityException: " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.d(TAG, "IllegalStateException: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.d(TAG, "NullPointerException: " + e.getMessage());
        }  finally {
            // The finally block runs after any caught exception. Without Initialized, the player
            // goes to Error and -1004 is reported as ResourceError.
            if ((mState & State.Initialized) != 0) {
                prepareAsync();
            } else {
                setState(State.Error);
                setError(-1004, "MEDIA_ERROR_UNKNOWN");
                return;
            }
        }
    }

    /**
     * Sources are checked in priority order: the held pause value, then the RTSP session, then the
     * MediaPlayer. Uninitialized, Preparing and Error states give 0, as does any exception.
     */
    @Override
    public int getCurrentPosition() {
        if (mFakePausePosition != -1)
            return mFakePausePosition;
        if(mRtspClient.isActive()) {
            return mRtspClient.getCurrentPosition();
        }
        if ((mState & (State.Idle | State.Initialized | State.Stopped | State.Prepared | State.Started | State.Paused | State.PlaybackCompleted)) == 0) {
            return 0;
        }
        try {
            return mMediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Gives 0 outside Prepared, Started, Stopped, Paused and PlaybackCompleted, and on exceptions.
     * MediaPlayer reports -1 when a stream has no known duration.
     */
    public int getDuration() {
        if (mRtspClient.isActive()) {
            return mRtspClient.getDuration();
        }

        if ((mState & (State.Prepared | State.Started | State.Stopped | State.Paused | State.PlaybackCompleted)) == 0) {
            return 0;
        }
        int duration = 0;
        try {
            duration = mMediaPlayer.getDuration();
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        if (mLastDuration != duration) {
            Log.d(TAG, "getDuration: " + duration);
            mLastDuration = duration;
        }
        return duration;
    }

    @Override
    public void setVolume(float value) {
        Log.d(TAG, "setVolume: " + value);
        // Clamps to the range 0 to 1, so 1.5 is stored as 1.0. The value is stored while muted and
        // applied when mute is turned off.
        if (value < 0.0) {
            value = 0.0f;
        }
        if (value > 1.0) {
            value = 1.0f;
        }
        mVolume = value;
        if (!mMuted) {
            setVolumeHelper(value);
        }
    }

    private void setVolumeHelper(float value) {
        Log.d(TAG, "setVolumeHelper: " + value);
        // Both channels get the same gain. The call is skipped in Uninitialized, Preparing and
        // Error states.
        if ((mState & (State.Idle | State.Initialized | State.Stopped | State.Prepared | State.Started | State.Paused | State.PlaybackCompleted)) == 0){
            return;
        }
        try {
            mMediaPlayer.setVolume(value, value);
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public float getVolume() {
        return mVolume;
    }

    @Override
    public void mute(boolean value) {
        Log.d(TAG, "setMute: " + value);
        mMuted = value;
        // Muting applies 0 without touching mVolume, so unmuting restores the last set volume.
        setVolumeHelper(value ? 0 : mVolume);
    }

    @Override
    public boolean isMuted() {
        return mMuted;
    }

    public void reset() {
        Log.d(TAG,"reset");
        if (mMediaPlayer == null) {
            return;
        }
        long now = System.currentTimeMillis();

        // A reset issued after the last play means the player holds no source, so a further reset
        // is skipped.
        if(mLastResetIssuedTime > mLastPlayIssuedTime) {
            Log.d(TAG,"No need for another reset, as no play isseued in meantime reset request " + mLastResetIssuedTime + " >  play " + mLastPlayIssuedTime);
            return;
        }
        // Each request overwrites this token. Only the runnable carrying the newest time resets,
        // so stop calls within 50 ms of each other give one reset.
        mLastResetRequestTime = now;

        if(now - mLastPlayIssuedTime > 50000 && now - now > 50000) {
            Log.d(TAG,"Immediate reset request");
            realReset();
            return;
        }
        // For example, stops at t=1000 and t=1020 post runnables that run around 1050 and 1070.
        // The first sees the token 1020 and returns, and the second calls realReset.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (mLastResetRequestTime != now) {
                    Log.d(TAG, "Not doing reset as  mLastResetRequestTime  (" + mLastResetRequestTime + ") != now (" + now + ")");
                    return;
                }

                if (mLastResetRequestTime < mLastPlayIssuedTime) {
                    Log.d(TAG, "ERROR: Not doing reset as new play issued in mean time (SHOULD NEVER HAPPEN) " + mLastResetRequestTime + ", " + mLastPlayIssuedTime);
                    return;
                }
                realReset();
            }
        }, 50);
    }

    private void realReset() {
        // Every State bit except Uninitialized is listed, so the reset is skipped only when no
        // player state has been set up.
        if ((mState & (State.Idle | State.Initialized | State.Preparing | State.Prepared | State.Started | State.Paused | State.Stopped | State.PlaybackCompleted | State.Error)) == 0){
            Log.d(TAG,"Not doing reset, as in state " + mState);
            return;
        }

        Log.d(TAG,"realReset state " + mState);
        TimeMeasure tm = new TimeMeasure();
        tm.start();
        mMediaPlayer.reset();
        tm.end("realReset duration");

        // Setting Idle does not publish anything to the listener, but it lets the volume and track
        // calls act again.
        mLastResetIssuedTime = System.currentTimeMillis();

        setState(State.Idle);

    }

    public void release() {
        Log.d(TAG,"release");
        try {
            if (mMediaPlayer != null) {
                // mCancel is true only while release runs. A later setDataSource sees
                // Uninitialized and rebuilds the surface.
                mCancel = true;
                mMediaPlayer.release();
                mMediaPlayer = null;
                mCancel = false;
                mSurfaceView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setState(State.Uninitialized);
    }

    public void clearFrame() {
        Log.d(TAG,"clearFrame");
        if(mw == 1) {
            return;
        }
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                // Switches the holder's pixel format to transparent and back to opaque on the UI
                // thread.
                mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
                mSurfaceHolder.setFormat(PixelFormat.OPAQUE);

                }
            });
      }

    @Override
    public Map<Integer, String> getAudioLanguages() {
        Log.d(TAG, "getAudioLanguages");

        // An inactive player gets a new empty map that is not cached.
        if (!isActive) {
            return new HashMap<Integer, String>();
        }

        // Once built, the same map is returned. The keys are indexes into getTrackInfo and the
        // values are language codes.
        if (mAudioTracks != null) {
            Log.d(TAG, "getAudioLanguages: " + mAudioTracks);
            return mAudioTracks;
        }

        mAudioTracks = new HashMap<Integer, String>();
        try {
            MediaPlayer.TrackInfo[] trackInfos = mMediaPlayer.getTrackInfo();
            Log.d(TAG, "Number of tracks: " + trackInfos.length);
            MediaPlayer.TrackInfo it = null;
            for (int i = 0; i < trackInfos.length; ++i) {
                it = trackInfos[i];

                if (it != null) {
                    Log.d(TAG, "trackInfos[" + i + "] : type: " + it.getTrackType() + "; format: " + it.getFormat() + "; language: " + it.getLanguage());
                    if (trackInfos[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                        mAudioTracks.put(i, it.getLanguage());
                    }
                } else {
                    Log.d(TAG, "trackInfo[" + i + "] : is null");
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Error fetching audio track");
            e.printStackTrace();
        }
        return mAudioTracks;
    }

    @Override
    public void setRendererIndex(){

    }

    @Override
    public void setAudioLanguage(int langIdx, boolean manuallySet) {
        try {
            changeAudioTrack(langIdx);
            // The manual flag is set even when changeAudioTrack returns early for an index that is
            // not an audio track.
            manualAudioSet = manuallySet;

        } catch (Exception e) {
            Log.d(TAG, "Error setting audio language: " +e.getMessage());
        }
    }

    @Override
    public void setAudioLanguageByUid(String uid) {
        Log.d(TAG, "setAudioLanguageByUid: not implemented");
    }

    @Override
    public int getCurrentAudioLanguage() {
        return -1;
    }

    @Override
    public int getCurrentSubtitleLanguage() {
        return currSubTrackIdx;
    }

    /**
     * The index must be a key of getAudioLanguages, meaning an audio track. Selection runs on the
     * UI thread.
     */
    public void changeAudioTrack(final int trackNumber) {
        Log.d(TAG, "changeAudioTrack: " + trackNumber);
        if ((mState & (State.Idle | State.Initialized | State.Stopped | State.Prepared | State.Started | State.Paused | State.PlaybackCompleted)) == 0) {
            return;
        }

        Map<Integer, String> audioLanguages = getAudioLanguages();
        if(audioLanguages.size() == 0 || audioLanguages.get(trackNumber) == null) {
            return;
        }

        ((Activity)mContext).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        mMediaPlayer.selectTrack(trackNumber);
                        Log.d(TAG, "changeAudioTrack: track changed to " + trackNumber);
                    } catch (Exception e) {
                        Log.d(TAG, "changeAudioTrack: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
        });
    }

    @Override
    public Map<Integer, String> getSubtitleLanguages() {
        Log.d(TAG, "getSubtitleLanguages");
        // On the three listed models the native tracks are not listed, and only external subtitles
        // are added.
        if (!(Build.MODEL.equals("DV8529-T2+S2") || Build.MODEL.equals("OrbitMall") || Build.MODEL.equals("A151"))) {
            try {
                MediaPlayer.TrackInfo[] trackInfos = mMediaPlayer.getTrackInfo();
                String lang;
                for(int i = 0; i < trackInfos.length; ++i) {
                    lang = normalizeLanguage(trackInfos[i].getLanguage());
                    Log.d(TAG, "on track " + i + ", type " + trackInfos[i].getTrackType() + ", format " + trackInfos[i].getFormat() + ", lang " +lang);
                    switch(trackInfos[i].getTrackType()) {
                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
                            Log.d(TAG, "on track " + i + ", type-----> SUBS");
                            // Timed-text and subtitle tracks are stored under their track index
                            // with a normalized language. Entries already in mSubtitleTracks stay
                            // unless a key repeats.
                            mSubtitleTracks.put(i, lang);
                            break;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Error fetching subtitle track");
                e.printStackTrace();
            }
        }

        Iterator it = mExternalAssets.entrySet().iterator();
        VodAsset asset;
        Log.d(TAG,"Going trhough external subs " + mExternalAssets.size());
        while (it.hasNext()) {
            Map.Entry<Integer, VodAsset> entry = (Map.Entry<Integer, VodAsset>) it.next();
            asset = (VodAsset) entry.getValue();
            switch(asset.type) {
                case SUBTITLE_SRT:
                case SUBTITLE_WEBVTT:
                    // Each external SRT or WebVTT asset gets its map key as id, which is the index
                    // setSubtitleLanguage later looks up.
                    asset.id = entry.getKey();
                    Log.d(TAG,"Adding external sutitle " + asset.language + " id: " + asset.id);
                    mSubtitleTracks.put(asset.id, asset.language);
                    break;
            }
        }

        return mSubtitleTracks;
    }

    /**
     * Only "eng" is shortened, to "en"; every other code is returned as given.
     */
    String normalizeLanguage(String l) {
        switch (l) {
            case "eng":
                return "en";
        }

        return l;
    }

    @Override
    public void setSubtitleLanguage(int index, boolean manuallySet) {
        Log.d(TAG,"setSubtitleLanguage " + index);
        // Negative indexes are ignored, and the manual flag is left unchanged.
        if (index < 0) {
            Log.w(TAG, "setSubtitleLanguage: cannot find text track!");

            return;
        }
        try {
            // Indexes below 1000 are native tracks; they are not selected on the three listed
            // models, which do not list them either.
            if (index < 1000) {
                if (Build.MODEL.equals("DV8529-T2+S2") || Build.MODEL.equals("OrbitMall") || Build.MODEL.equals("A151"))  {
                    Log.d(TAG,"Setting native subtitles temporarily disabled for DV8529+T2+S2/OrbitMall");
                    return;
                } else {
                    mSubView.setUseExternalSubs(false);
                    mMediaPlayer.selectTrack(index);
                }
            } else {
                // For example, index 1001 turns on external rendering and loads the asset stored
                // under 1001. If no such asset exists, nothing loads but the manual flag is still
                // set.
                mSubView.setUseExternalSubs(true);
                VodAsset asset = mExternalAssets.get(index);
                if (asset != null) {
                    setExternalSubtitles(asset);
                }
            }
            manualSubtitleSet = manuallySet;
        } catch(Exception e) {
            Log.d(TAG, "Exception at setSubtitleLanguage " + e.getMessage());
            e.printStackTrace();
        }

    }

    @Override
    public void setCleanFrameMode(int mode) {
    }

    @Override
    public int getState() {
        // Returns the last code published by setState, not the internal bit value.
        return mExternState;
    }

    @Override
    public void setForceBitrateQuality(String value) {
    }

    @Override
    public void setSizeAndPosition(int x, int y, int width, int height) {

    }

    @Override
    public void setZenmetorSessionEnabled(boolean value) {
    }

    @Override
    public void pause(int milliseconds) {
    }

    @Override
    public String getVMXChipID() {
        // Reads a chip id system property through reflection on android.os.SystemProperties, with
        // "unknown" as the default. A real value is stored, sent to the listener and returned.
        // Anything else, including an exception, gives "".
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);

            String vmx_chip_id = (String)get.invoke(c, "ro.verimatrix.chipid", "unknown");
            Log.d (TAG,"Vmx chip id: " + vmx_chip_id);

            mVmxChipId = vmx_chip_id;

            if (!vmx_chip_id.equals("unknown") && mVmxChipId.length() > 0) {
                playerListener.onPlayerUuidChanged(mVmxChipId);
                return mVmxChipId;
            }
            return "";
          }catch (Exception e) {
             e.printStackTrace();
          }
        return "";
    }

    @Override
    public void setMaxVideoBitrate(int bitrate) {

    }

    private void resetSubView() {
        Log.d(TAG, "resetSubView");
        // New maps replace the old ones at once, while the subtitle view is cleared later on the
        // UI thread.
        mExternalAssets = new HashMap<>();
        mExternalAdded = new HashMap<>();
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    mSubView.clear();
                } catch (Exception e) {
                    Log.d(TAG, "Error at resetSubView " + e.getMessage());
                    e.printStackTrace();
                }

            }
        });
    }

    private void repositionSubView() {
    }


    /**
     * Error codes passed to playerListener.onError, each a distinct bit.
     */
    private class UniqError {
        static final int NoError = 1;
        static final int ResourceError = 2;
        static final int NetworkError = 4;
        static final int UnknownError = 8;
    }

    /**
     * Each state is a distinct bit, so a set of allowed states is tested with one mask. For
     * example, mState = Started (32) and Prepared | Started (40) give 32 & 40 = 32, which passes.
     */
    private class State{
        static final int Uninitialized = 1;
        static final int Idle = 2;
        static final int Preparing = 4;
        static final int Prepared = 8;
        static final int Initialized = 16;
        static final int Started = 32;
        static final int Stopped = 64;
        static final int Paused = 128;
        static final int PlaybackCompleted = 256;
        static final int Error = 512;
    }


    /**
     * The first created surface creates the MediaPlayer and its listeners. Later surfaces, and any
     * size change, only attach the display to the existing player.
     */
    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            Log.d(TAG, "surfaceChanged - width: " + width + " height: " + height + ", " + mMediaPlayer);
            if (mMediaPlayer != null && holder != null) {
                mMediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated");
            if (mMediaPlayer == null)
                initPlayerListeners();
            else
                mMediaPlayer.setDisplay(holder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "surfaceDestroyed");
        }
    };

    private class MediaPlayerSeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            Log.d(TAG, "onSeekComplete");
            // Without autoplay the player stays where the seek left it and mSeekPosition is not
            // cleared here.
            if (!mAutoPlay) {
                return;
            }

            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
                start();
            }
            mSeekPosition = 0;
        }
    }

    private class MediaPlayerPreparedListener implements MediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d(TAG, "onPrepared");
            // The state must be Prepared first, because both start and seekToOnPrepared refuse to
            // run from Preparing.
            setState(State.Prepared);
            // A pending offset takes priority, and starting is left to onSeekComplete after the
            // seek finishes.
            if (mSeekPosition > 0) {
                seekToOnPrepared(mSeekPosition);
                return;
            }

            if (!mAutoPlay) {
                return;
            }

            if (mCancel) {
                mCancel = false;
                Log.d(TAG, "cancel play");
                return;
            }
            try {
                if (mMediaPlayer != null) {
                    if (mSurfaceHolder != null) {
                        mMediaPlayer.setDisplay(mSurfaceHolder);
                    }

                    playerListener.onDurationUpdate(getDuration());
                    start();
                    // A successful start resets the retry budget of prepareAsync.
                    mRetryPrepareAsync = 0;
                    mUrlPath = "";
                }
            } catch (Exception e) {
                Log.d(TAG, "mediaplayer crash at setting surface: " + e.getMessage());
                e.printStackTrace();
            }

        }
    }

    private class MediaPlayerInfoListener implements MediaPlayer.OnInfoListener {
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            // Returning true marks every info event as handled, and none is acted on.
            return true;
        }
    }

    private class MediaPlayerCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Published as EndOfMedia when the player is active.
            setState(State.PlaybackCompleted);

        }
    }

    private class MediaPlayerBufferingListener implements MediaPlayer.OnBufferingUpdateListener {
        private int mBufferPercent = -1;
        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        }
    }

    private class MediaPlayerErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            Log.d(TAG, "onError " + what + ", " + extra);
            // For example, what = MEDIA_ERROR_UNKNOWN with extra = MEDIA_ERROR_TIMED_OUT reports
            // NetworkError, while what = MEDIA_ERROR_SERVER_DIED reports ResourceError.
            setState(State.Error);
            // A known "what" (server died, not valid) is mapped to a UniqError, else "extra" is.
            // Returning true stops MediaPlayer from also calling onCompletion.
            setError(what == MediaPlayer.MEDIA_ERROR_UNKNOWN ? extra : what, Integer.toString(what));
            return true;
        }
    }
}
