package com.galrezo.exoplayer2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.analytics.PlaybackStatsListener;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.common.collect.ImmutableList;
import com.galrezo.nativeplayer.FccClient;
import com.galrezo.rtspclient.RtspClient;
import com.galrezo.unifiedplayer.PlayerViewGroup;
import com.galrezo.unifiedplayer.UnifiedPlayer;
import com.galrezo.unifiedplayer.UniqError;
import com.galrezo.unifiedplayer.VodAsset;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.zenmetor.smartlib.SmartLib;
import tv.zenmetor.smartlib.session.streaming.StreamingSession;
import tv.zenmetor.smartlib.session.streaming.StreamingSessionResult;

public class ExoPlayer2 extends UnifiedPlayer implements Player.Listener
{


    /**
     * Codes sent to playerListener.onStateChanged; setState picks one of them for each internal
     * state, and the values from NoMedia to UnknownStatus are distinct powers of two.
     */
    public static class UniqState {
        public static final int NoMedia = 1;
        public static final int Playing = 2;
        public static final int Paused = 4;
        public static final int Stopped = 8;
        public static final int Loading = 16;
        public static final int ErrorState = 32;
        public static final int EndOfMedia = 64;
        public static final int UnknownStatus = 128;

        public static final int Initialized = 352;

    }

    /**
     * Internal state values kept in mState. Each is a distinct bit, so setVolumeHelper and the
     * position task can test several states with one mask, while setState compares them for
     * equality. Preparing is 4 and Prepared is 8, which is why seekTo can pass the literal 4.
     */
    private class State {

        static final int Uninitialized 	= 1;
        static final int Idle 			= 2;
        static final int Initialized	= 16;
        static final int Prepared 		= 8;
        static final int Preparing 		= 4;
        static final int Started 		= 32;
        static final int Stopped 		= 64;
        static final int Paused 		= 128;
        static final int PlaybackCompleted = 256;
        static final int Error 			= 512;

    }

    private static final String TAG = "[UniqTV-exoPlayer2]";
    private View mShutterView;
    private DefaultTrackSelector.SelectionOverride mSelectionOverride;
    /**
     * Period of the position task in milliseconds. It is read only when createPlayer schedules the
     * task, so a later setNotifyInterval takes effect only after the next createPlayer.
     */
    private int mNotifyInterval = 1000;
    /**
     * Volume last requested, clamped to 0..1; it is kept while muted so that unmuting restores it.
     */
    private float mVolume = 1.0f;
    private boolean mMuted = false;
    private PlayerView mPlayerView;
    private TextView mDebugTextView;
    private MediaSourceFactory mMediaSourceFactory;
    private MediaItem mMediaItem;
    private SurfaceView mSurfaceView;
    private PlayerViewGroup mPlayerFrameLayout;
    private boolean mAutoPlay = false;
    private ExoPlayer mMediaPlayer;
    /**
     * Reused holder passed to Timeline.getPeriod, so position updates do not allocate a new Period
     * each time.
     */
    private Timeline.Period mPeriod = new Timeline.Period();
    private ViewGroup mFrameLayout;
    /**
     * Pending seek offset in milliseconds, -1 when there is none. play(url, offset) sets it,
     * setDataSource and the READY callback apply it, and the position task skips its updates while
     * it is set.
     */
    private int mSeekPosition = -1;
    /**
     * Set by seekTo and consumed by play(): while it is true, play() keeps mTrackGroupArray
     * instead of clearing it.
     */
    private boolean mSeekInProgress = false;
    private SubtitleView mSubtitles;
    /**
     * Last ExoPlayer playback state seen by onPlayerStateChanged, -1 before the first callback;
     * the position task reports positions while it equals STATE_READY.
     */
    private int mPlaybackState = -1;
    private DefaultTrackSelector mTrackSelector;
    private FrameworkMediaDrm mediaDrm;
    private boolean mRadioPlay;
    /**
     * Track groups from the last onTracksChanged. setSubtitleLanguage looks up internal subtitle
     * indices here, and play() empties it when it is not resuming from a seek.
     */
    private TrackGroupArray mTrackGroupArray = new TrackGroupArray();
    /**
     * Expected to be "high", "low" or "adaptive"; initPlayer turns it into the track selector's
     * force-highest or force-lowest flag, and any other value behaves as adaptive.
     */
    private String mForceBitrateQuality = "adaptive";
    /**
     * Video bitrate cap passed to the track selector by initPlayer; -1 leaves the selector's
     * default.
     */
    private int mMaxVideoBitrate = -1;
    /**
     * Counts player rebuilds after an unspecified error. Only the first such error for a URL
     * triggers a rebuild, and playDelayed clears the count for a new URL.
     */
    private int retryOnErrorCnt = 0;
    private ScheduledExecutorService mPositionExecutor;
    private String proxy = "";

    private PlayerViewGroup mPlayerGroup = null;
    private long mLastPlayTime = 0;
    /**
     * Debounce window for play(String): a request arriving within this many milliseconds of the
     * previous one is deferred, and it is dropped if another request follows.
     */
    private long mMinPlayDelay = 500;
    private String mLastPlayUrl = "";
    private String mUrlToPlay = "";
    /**
     * True when the shutter counts as hidden. showShutter acts only when it is true and
     * hideShutter only when it is false, so repeated calls do not post duplicate work.
     */
    private boolean mShutterHidden = false;
    private boolean mQtLayoutRepositioned = false;
    private long lastPosition = 0;
    private boolean mUseShutter = true;
    private long mID;
    private boolean mIsRtspUrl = false;
    private long lastStateChange = 0;
    private int mLastDuration = 0;
    private String mDefaultSubPath = "";
    private boolean mFccPlayInitializing = false;
    public  RtspClient mRtspClient;
    private FccClient mFccClient;
    /**
     * Set by setExternalSubtitles so that the track change caused by merging in the subtitle
     * source does not overwrite mTrackGroupArray or rerun automatic language selection.
     */
    private boolean ignoreNextTrackChange = false;
    /**
     * True selects fit resizing and false selects fill, in both createSurfaceView and
     * setResizeMode.
     */
    private boolean mResizeMode = true;
    /**
     * Zenmetor streaming session for the current URL, or null. setDataSource opens one only while
     * mSmartlib is set, and keeps it only if its getURL succeeded.
     */
    private StreamingSession mSession = null;
    private SmartLib mSmartlib = null;
    /**
     * Handler on the main looper that carries all delayed work: deferred plays, the delayed RTSP
     * replay, the shutter hide delay, the FCC flush and the delayed unmute.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
        }
    };

    /**
     * HTTP data source factory built by prepareMediaSourceFactory; setExternalSubtitles reuses it
     * to load subtitle files.
     */
    DataSource.Factory mDataSourceFactory;

    /**
     * Seeks the ExoPlayer in milliseconds and logs any exception instead of throwing, so UI-thread
     * tasks that call it go on even without a usable player.
     */
    private void seekToInternal(long position) {
        try {
            Log.d(TAG, "seekToInternal "+position);
            mMediaPlayer.seekTo(position);
        } catch (Exception e) {
            Log.d(TAG, "Error at seektoInternal " + e.getMessage());
        }
    }


    /**
     * Stores the id, context and DRM proxy, then builds the player at once through createPlayer.
     */
    public ExoPlayer2(long ID, Context context, String proxyUrl) {
        Log.d(TAG, "ExoPlayer2 created: "+ID+" widevine proxy url is ["+proxyUrl+"]");
        mID = ID;
        mContext = context;
        proxy = proxyUrl;
        createPlayer();
    }


    /**
     * Same as the other constructor, but first stores the PlayerViewGroup that createSurfaceView
     * adds the player view to and that setSizeAndPosition repositions.
     */
    public ExoPlayer2(long ID, Context context, String proxyUrl, PlayerViewGroup playerGroup) {
        Log.d(TAG, "ExoPlayer2 created: "+ID+" widevine proxy url is ["+proxyUrl+"]");
        mID = ID;
        mContext = context;
        mPlayerGroup = playerGroup;
        mPlayerFrameLayout = playerGroup;
        proxy = proxyUrl;
        createPlayer();
    }

    /**
     * Leaves every field at its default; init must be called afterwards to supply the context and
     * group and to build the player.
     */
    public ExoPlayer2() {

    }

    /**
     * Creates the RTSP and FCC clients, queues the UI-thread creation of the view and a first
     * ExoPlayer, and starts a single-threaded task that polls the position every mNotifyInterval
     * ms. The context must be an Activity, because several steps here and later cast it to one.
     */
    private void createPlayer() {
        Log.d(TAG, "createPlayer");
        mRtspClient = new RtspClient(mContext,"ExoPlayer2");
        mFccClient = new FccClient(mContext,"ExoPlayer2");

        createSurfaceView(proxy);

        // A recreated player replaces the position updates of the one before.
        if (mPositionExecutor != null) mPositionExecutor.shutdown();
        mPositionExecutor = Executors.newScheduledThreadPool(1);
        mPositionExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Positions are pushed only while the player is ready or mState has the Started
                // bit, and only when no seek is pending, so a stale position does not reach the
                // listener while a queued seek waits for READY.
                if (mPlaybackState == ExoPlayer.STATE_READY || (mState & ExoPlayer2.State.Started) != 0) {
                    if (mSeekPosition == -1) {
                        setCurrentPosition();
                    }
                }
            }
        }, 0, mNotifyInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * Late initialiser for the no-argument constructor; it stores the same values as the group
     * constructor and then builds the player.
     */
    @Override
    public void init(long ID, Context context, PlayerViewGroup playerGroup, String proxyUrl) {
        Log.d(TAG, "UniqPlayerGroup init");
        mID = ID;
        mContext = context;
        mPlayerGroup = playerGroup;
        mPlayerFrameLayout = playerGroup;
        proxy = proxyUrl;

        createPlayer();
    }

    /**
     * Runs on the UI thread because it reads the ExoPlayer, which is built there. For non-RTSP,
     * non-DASH content the value is shifted by the period's position in the window, and only
     * positive values reach the listener.
     */
    @Override
    public void setCurrentPosition() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    long newPosition = getCurrentPosition();
                    //exoplayer spams position, so lets avoid too frequent position updates
                    if (Math.abs(lastPosition - newPosition) < 500) {
                        return;
                    }
                    // The reference moves only when an update passes the filter: from 10000, a
                    // reading of 10300 is dropped, while 10600 is reported and becomes the new
                    // reference.
                    lastPosition = newPosition;
                    Timeline timeline = mMediaPlayer.getCurrentTimeline();
                    if (timeline.isEmpty()) {
                        return;
                    }

                    // getPositionInWindowMs is the period start relative to the window, so
                    // subtracting it makes the value period-relative: with the period starting
                    // 3000 ms before the window (-3000), a reading of 8000 becomes 11000.
                    if (!mRtspClient.isActive() && Util.inferContentType(Uri.parse(mLastUrl)) != C.TYPE_DASH) {
                        newPosition -= timeline.getPeriod(mMediaPlayer.getCurrentPeriodIndex(), mPeriod).getPositionInWindowMs();
                    }
                    if (newPosition > 0) {
                        // Each accepted update also checks whether an RTSP recording has played to
                        // its end.
                        checkIfVodEnded();
                        mLastPosition = (int) newPosition;
                        if (playerListener != null) {
                            playerListener.onPositionUpdate((int) newPosition);
                            // newPosition / 1000 is long division, so the debug line is written
                            // whenever the whole-second count is a multiple of ten, e.g. for 20400
                            // but not for 21400.
                            double currsec = Math.floor(newPosition / 1000);
                            if (((int)(currsec % 10)) == 0) {
                                Log.d(TAG, "Position update " + newPosition);
                            }
                        }
                    }
                } catch (IllegalStateException ex) {
                    Log.d(TAG, "IllegalStateException: " + ex.getMessage());
                }
            }
        });
    }


    @Override
    public void setNotifyInterval(int interval) {
        mNotifyInterval = interval;
    }


    @Override
    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }


    @Override
    public void setForceBitrateQuality(String stb_force_stream_quality) {
        mForceBitrateQuality = stb_force_stream_quality;
        Log.d(TAG, "setForceBitrateQuality " + stb_force_stream_quality);

    }

    @Override
    public void setMaxVideoBitrate(int bitrate) {
        mMaxVideoBitrate = bitrate;
        Log.d(TAG, "setMaxVideoBitrate " + String.valueOf(bitrate));

    }

    /**
     * Ignores a repeat of the current state. Otherwise it records the change time and maps the
     * state: Preparing and Prepared both report Loading, Idle and Initialized map to -1, and
     * states outside the switch stay UnknownStatus. mState changes in every case, but the listener
     * hears it only when no init is in progress and the player is active.
     */
    @Override
    public void setState(int state) {
        if (this.mState == state) {
            return;
        }
        this.mState = state;
        lastStateChange = new Date().getTime();
        int uniqState = UniqState.UnknownStatus;
        switch (mState) {
            case State.Uninitialized:
                uniqState = UniqState.NoMedia;
                break;
            case State.Idle:
            case State.Initialized:
                uniqState = -1;
                break;
            case State.Preparing:
            case State.Prepared:
                uniqState = UniqState.Loading;
                break;
            case State.Started:
                uniqState = UniqState.Playing;
                break;
            case State.Stopped:
                uniqState = UniqState.Stopped;
                break;
            case State.Paused:
                uniqState = UniqState.Paused;
                break;
            case State.PlaybackCompleted:
                uniqState = UniqState.EndOfMedia;
                break;
            case State.Error:
                uniqState = UniqState.ErrorState;
                break;
        }
        if (!mInitInProgress) {
            if (isActive && playerListener != null) {
                playerListener.onStateChanged(uniqState);
            }
        }
    }

    @Override
    public int getState() {
        return 0;
    }

    /**
     * Maps a player-level code to a UniqError: 100 becomes ResourceError, 429 becomes
     * BadHttpStatus and 200 becomes NetworkError. The state becomes Error before the listener is
     * considered.
     */
    @Override
    public void setError(int error, String data) {
        Log.d(TAG, "setError " + error + ", " + data);
        // UnknownError is the unreported code. Error 1 and any unlisted code end up here: the state
        // still becomes Error, but the listener is not called.
        int uniqError = UniqError.UnknownError;
        switch (error) {
            case 100:
                uniqError = UniqError.ResourceError;
                break;
            case 429:
                uniqError = UniqError.BadHttpStatus;
                break;
            case 200:
                uniqError = UniqError.NetworkError;
                break;
            case 1:
                uniqError = UniqError.UnknownError;
                break;
            default:
                uniqError = UniqError.UnknownError;
                break;
        }
        setState(State.Error);
        // unknown errors are not reported to the listener
        if (uniqError == UniqError.UnknownError)
            return;
        if (playerListener != null)
            playerListener.onError(uniqError, data);
    }

    /**
     * Releases any existing ExoPlayer and builds a new one for uriToPlay, choosing renderers, load
     * control, track selector and media source factory from the URI and the quality settings.
     * Every caller runs it on the UI thread, and it calls playerListener.onExoPlayerInitialized
     * without a null check, so the listener has to be set first.
     */
    private void initPlayer(String uriToPlay) {

        Log.d(TAG, "init exoplayer");
        if (mMediaPlayer != null) {
            Log.d(TAG, "release player");
            mMediaPlayer.release();
        }

        DefaultRenderersFactory rf = new DefaultRenderersFactory(mContext);
        // Renderers may keep the previous frame for up to 5000 ms while joining, fall back to
        // another decoder when one fails to initialise, and may use extension renderers such as
        // FFmpeg, with lower priority than the built-in ones.
        rf.setAllowedVideoJoiningTimeMs(5000);
        rf.setEnableDecoderFallback(true);
        rf.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);

        DefaultLoadControl loadControl = null;
        if (uriToPlay.contains("udp://") || uriToPlay.contains("/udp/")) {
            Log.d(TAG,"Using udp loadcontrol");
            loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(1000, 3000, 1000, 1000).build();
        } else {
            Log.d(TAG,"Using default loadcontrol");
            loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(50000, 50000, 1000, 5000).build();
        }


        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(mContext).build();

        // Must come before the player builder: it sets mMediaSourceFactory, mMediaItem and
        // mDataSourceFactory for this URI, and the builder takes the factory.
        prepareMediaSourceFactory(Uri.parse(uriToPlay), bandwidthMeter);
        boolean forceHigh = false;
        boolean forceLow = false;

        switch (mForceBitrateQuality) {
            case "high":
                forceHigh = true;
                break;
            case "low":
                forceLow = true;
                break;
            case "adaptive":
                break;
            default:
                Log.d(TAG, "Unsupported value of stb_force_stream_quality fallback to adaptive");
                break;
        }

        mTrackSelector = new DefaultTrackSelector(mContext);

        // -1 keeps the selector's default limit, so only a configured cap is applied.
        if (mMaxVideoBitrate > -1) {
            mTrackSelector.setParameters(mTrackSelector.buildUponParameters().setMaxVideoBitrate(mMaxVideoBitrate));
        }

        // Each new selector gets the forced-quality flags.
        Log.d(TAG, "Stream quality forced to " + mForceBitrateQuality);
        mTrackSelector.setParameters(mTrackSelector.buildUponParameters().setForceHighestSupportedBitrate(forceHigh)
                .setForceLowestBitrate(forceLow));

        mRadioPlay = false;

        // Lets the selector exceed renderer capabilities and video constraints when nothing else
        // fits, and sets the preferred text language to "unknown" for the initial subtitle choice.
        mTrackSelector.setParameters(mTrackSelector.buildUponParameters().setExceedRendererCapabilitiesIfNecessary(true)
                .setPreferredTextLanguage("unknown")
                .setExceedVideoConstraintsIfNecessary(true)
                .build());

        // The release timeout caps how long release() of this player waits, at 1500 ms.
        mMediaPlayer = new ExoPlayer.Builder(mContext)
                .setLoadControl(loadControl)
                .setTrackSelector(mTrackSelector)
                .setMediaSourceFactory(mMediaSourceFactory)
                .setReleaseTimeoutMs(1500)
                .setRenderersFactory(rf)
                .build();
        printCodecsAvailable();

        // The player reports to this object as Player.Listener, which drives the state, track,
        // error and position handling below.
        mMediaPlayer.addListener(this);

        AnalyticsListener customLogger = new CustomEventLogger(mTrackSelector);

        mMediaPlayer.addAnalyticsListener(customLogger);

        playerListener.onExoPlayerInitialized(mMediaPlayer);

        // The stats listener keeps history (true) and logs error counts, mean video bitrate and
        // mean time between rebuffers for each finished playback session.
        mMediaPlayer.addAnalyticsListener(new PlaybackStatsListener(true, (eventTime, playbackStats) -> {
            // Analytics data for the session started at `eventTime` is in `playbackStats`.
            Log.d(TAG, "Stats event, time: " + String.valueOf(eventTime) + ", fatal errors: " + playbackStats.fatalErrorCount + ", non fatal errors: " + playbackStats.nonFatalErrorCount);
            Log.d(TAG, "Additional calculated summary metrics: average video bitrate = " + playbackStats.getMeanVideoFormatBitrate()
                    + ", mean time between rebuffers = " + playbackStats.getMeanTimeBetweenRebuffers());

        }));
    }



    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        Log.d(TAG, "Surface size changed width: "+width + ", height: "+height);

    }

    /**
     * Logs whether the FFmpeg extension can decode MPEG layer 1 and 2, AAC, AC-3 and E-AC-3 audio;
     * a failure to load the library is caught and logged, so player creation goes on.
     */
    private void printCodecsAvailable() {
        try {
            String tmpStr = "";
            tmpStr += "Audio available: MPEG 1 " + FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_MPEG_L1);
            tmpStr += " MPEG2 " + FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_MPEG_L2);
            tmpStr += " AAC " + FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_AAC);
            tmpStr += " AC3 " + FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_AC3);
            tmpStr += " EAC3 " + FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_E_AC3);
            Log.d(TAG, tmpStr);
        } catch (Exception e) {
            Log.d(TAG, "FFMPEG load error " + e.getMessage());
        }

    }

    /**
     * Logs each event flag delivered in one batch; all handling happens in the specific callbacks.
     */
    @Override
    public void onEvents(Player player, Player.Events events) {
        for (int x = 0; x < events.size(); x++) {
            Log.d(TAG, "Player event received " + events.get(x));
        }
    }

    /**
     * Every error stops playback and goes through setError: a bad HTTP status becomes 429, a
     * failed network connection 100, and remote, unspecified or other errors 1, which setError
     * does not report. An unspecified error then rebuilds the player once and replays mLastUrl at
     * mLastPosition.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        Log.d(TAG, "onPlayerError " + error.errorCode + " " + error.getErrorCodeName() + " " + error.getMessage());
        String data = error.getErrorCodeName();
        switch (error.errorCode){
            case PlaybackException.ERROR_CODE_REMOTE_ERROR:
                Log.d(TAG, "Error: Remote player error");
                stop();
                setError(1, data);
                break;
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                Log.d(TAG, "Bad http status received, stopping player: " + error.getMessage());
                stop();
                setError(429, data);
                break;
            case PlaybackException.ERROR_CODE_UNSPECIFIED:
                Log.d(TAG, "Error: unexpected");
                stop();
                setError(1, data);
                break;
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                Log.d(TAG, "Error: at network source, stopping player " + error.getMessage());
                stop();
                setError(100, data);
                break;
            default:
                stop();
                setError(1, data);
                break;
        }
        // The counter makes the rebuild a one-time attempt. playDelayed clears it for a new URL,
        // and play(url, offset) used here leaves it alone, so a second unspecified error on the
        // same stream only stops playback.
        if (retryOnErrorCnt == 0 && error.errorCode == PlaybackException.ERROR_CODE_UNSPECIFIED) {
            Log.d(TAG, "Recreate player on unspecified error");
            recreatePlayer();
            if (mLastUrl != "")
                play(mLastUrl, (int)mLastPosition);
            retryOnErrorCnt++;
        }

    }

    /**
     * Only discontinuities caused by a seek count as a finished seek; period transitions and other
     * reasons are ignored.
     */
    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK)
            onSeekProcessed();
    }

    /**
     * After a seek, pushes the new position at once and marks Started if the player is set to
     * play; a paused player keeps its state.
     */
    public void onSeekProcessed() {
        Log.d(TAG, "onSeekProcessed");
        if (mMediaPlayer.getPlayWhenReady()) {
            setCurrentPosition();
            setState(ExoPlayer2.State.Started);
        }
    }

    /**
     * Unmutes 250 ms later on the main handler, and only if mMuted is still set by then.
     */
    private void delayedUnmute() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMuted) {
                    Log.d(TAG, "Delayed unmute");
                    mute(false);
                }
            }
        }, 250);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Log.d(TAG, "isPlayingChanged: " + isPlaying);

    }

    @Override
    public void onCues(List<Cue> cues) {

    }

    /**
     * Records the raw state for the position task and maps it: BUFFERING becomes Preparing, READY
     * becomes Started when play is requested, and ENDED becomes PlaybackCompleted; IDLE leaves
     * mState alone.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        Log.d(TAG, "onPlayerStateChanged: playWhenReady: " + playWhenReady + ", state: " + playbackState);
        mPlaybackState = playbackState;

        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                break;
            case ExoPlayer.STATE_BUFFERING:
                setState(ExoPlayer2.State.Preparing);
                checkIfVodEnded();
                break;
            case ExoPlayer.STATE_READY:
                // On READY the shutter is lifted, the listener gets the duration, and any pending
                // seek is applied, through RtspClient for RTSP URLs and on the player otherwise.
                hideShutter();
                int myduration = getDuration();
                Log.d(TAG, "After ready fetchin movie duration  " + myduration);

                if (playerListener != null) {
                    playerListener.onDurationUpdate(myduration);
                }

                Log.d(TAG, "----------> check seek position at player state ready " + mSeekPosition);
                if (mSeekPosition > -1) {
                    if(mIsRtspUrl) {
                        Log.d(TAG, "onPlayerStateChanged READY seekTo "+mSeekPosition);
                        mRtspClient.seekTo(mSeekPosition);
                    } else {
                        seekToInternal(mSeekPosition);
                    }

                    Log.d(TAG, "dbg: reset seek position to -1 in ready in player state changed from " + mSeekPosition);
                    // Clearing the pending seek re-enables the position task, and play is forced
                    // on so that a seek queued while paused still resumes.
                    mSeekPosition = -1;
                    if (!playWhenReady) {
                        setPlayWhenReady(true);
                    }

                }
                if (mMediaPlayer.getPlayWhenReady()) {
                    setState(ExoPlayer2.State.Started);
                }
                break;
            case ExoPlayer.STATE_ENDED:
                setState(ExoPlayer2.State.PlaybackCompleted);
                break;
            default:
                break;
        }
    }

    /**
     * Ends an RTSP recording: when the client is active and the position has reached a known
     * duration, e.g. 3600000 of 3600000 ms, playback stops and the state becomes
     * PlaybackCompleted. Other streams rely on STATE_ENDED.
     */
    private void checkIfVodEnded() {
        int duration = getDuration();
        int currPos = getCurrentPosition();
        if (duration > 0 && currPos >= duration && mRtspClient.isActive()) {
            Log.d(TAG, "Vod recording has ended position (" + currPos + ") > " + duration + " (" + duration + ")");
            stop();
            setState(ExoPlayer2.State.PlaybackCompleted);
        }
    }

    /**
     * Returns the RTSP client's duration for RTSP URLs; otherwise the player's duration cast to
     * int, or 0 if reading it throws. The previous value is kept only to log changes.
     */
    public int getDuration() {
        if(mIsRtspUrl) {
            return mRtspClient.getDuration();
        }
        int duration = 0;
        try {
            duration = (int) mMediaPlayer.getDuration();
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        if (duration != mLastDuration)
            Log.d(TAG, "new duration: " + duration + ", last dur.: " + mLastDuration);
        mLastDuration = duration;
        return duration;
    }

    /**
     * Debug dump of each track group's type and of each format's label, language and MIME type.
     */
    private void logTracks(Tracks tracksInfo) {
        Log.d(TAG, "dbg1 onTrackInfo changed " + tracksInfo.getGroups());
        for (Tracks.Group tgi: tracksInfo.getGroups()) {
            Log.d(TAG, "dbg1 track type: " + tgi.getType());
            TrackGroup tg = tgi.getMediaTrackGroup();
            for (int x = 0; x < tg.length; x++) {
                Format f = tg.getFormat(x);
                Log.d(TAG, "dbg1 format " + f.label + ", " + f.language + ", " + f.sampleMimeType);
            }
        }

    }


    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        Format videoFormat = mMediaPlayer.getVideoFormat();
        String rendition = (videoSize.width) + "x" + (videoSize.height) + "@" + formatBitrate(videoFormat != null ? videoFormat.bitrate : Format.NO_VALUE);

        if (playerListener != null)
            playerListener.onVideoRenditionChanged(rendition);
    }

    /**
     * Rebuilds the track bookkeeping from the player's current groups: subtitle groups with a
     * language go into mSubtitleTracks, the view is shown or hidden depending on whether any
     * format has a width, and automatic audio and subtitle choice runs unless the user chose by
     * hand. An empty group list is ignored, so the existing state survives it.
     */
    @Override
    public void onTracksChanged(Tracks tracks) {
        logTracks(tracks);
        TrackGroupArray trackGroupArray = mMediaPlayer.getCurrentTrackGroups();
        Log.d(TAG, "onTracksChanged: " + trackGroupArray.length);
        if (trackGroupArray.length == 0)
            return;
        // The flag is consumed once, so only the first change after adding an external subtitle is
        // skipped.
        if (ignoreNextTrackChange) {
            Log.d(TAG, "onTracksChanged: external subtitle was added, this trigger is because of it, ignoring");
            ignoreNextTrackChange = false;
            return;
        }
        mTrackGroupArray = trackGroupArray;
        int videoWidth = 0;
        for (int x = 0; x < mTrackGroupArray.length; x++) {

            TrackGroup grp = mTrackGroupArray.get(x);
            for (int y = 0; y < grp.length; y++) {
                Format f = grp.getFormat(y);
                // Only the first positive width is kept; it serves only as a video or no-video
                // test.
                if (videoWidth == 0) {
                    if (f.width > 0)
                        videoWidth = f.width;
                }
                Log.d(TAG, "trackGroup: " + x + ", " + f.label + ", " + f.language + ", " + f.sampleMimeType);
                try {
                    // A format whose MIME type is null throws inside this comparison and is
                    // skipped by the catch.
                    if (f.sampleMimeType.equals(MimeTypes.TEXT_VTT) ||
                        f.sampleMimeType.equals(MimeTypes.APPLICATION_CEA608) ||
                        f.sampleMimeType.equals("application/x-quicktimeuudu-tx3g") ||
                        f.sampleMimeType.equals(MimeTypes.APPLICATION_TTML) ||
                        f.sampleMimeType.equals(MimeTypes.APPLICATION_SUBRIP) ||
                        f.sampleMimeType.equals(MimeTypes.APPLICATION_TX3G) ||
                        f.sampleMimeType.equals(MimeTypes.APPLICATION_DVBSUBS)) {
                        if (f.language != null) {
                            String lang = f.language;
                            Log.d(TAG, "Subtitle track internal " + x + ", label: " + f.label + ", mime: " + f.sampleMimeType + "  lang " + lang + " selected: " + f.selectionFlags);
                            // Keyed by group index x, the same index setSubtitleLanguage expects
                            // for internal tracks below 1000; a later format in the same group
                            // overwrites the language.
                            mSubtitleTracks.put(x, lang);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onTracksChanged: error checking trackgroup format: " + f.id + ", skipping");
                }
            }
        }
        // tracks without any video width are treated as audio only
        if (videoWidth == 0)
            hide();
        else
            show();

        if (!manualSubtitleSet) {
            Log.d(TAG, "onTracksChanged: manual subtitle is not set, setting auto languages");
            autoSetSubtitles();
        }

        if (!manualAudioSet) {
            Log.d(TAG, "onTracksChanged: manual audio is not set, setting auto languages");
            autoSetAudio();
        }


    }

    @Override
    public int getCurrentSubtitleLanguage() {
        return currSubTrackIdx;
    }


    /**
     * Resumes the current stream: the RTSP client resumes if active, manual language choices are
     * cleared so the next track change reselects automatically, any pending seek is dropped, and
     * play is requested on the UI thread.
     */
    @Override
    public void play() {
        Log.d(TAG, "play");
        if (mRtspClient.isActive()) {
            if (mUrlToPlay.contains("dclr:")) {
            }
            mRtspClient.resume();
        }
        Log.d(TAG, "play: reset manual language selections");
        manualAudioSet = false;
        manualSubtitleSet = false;

        Log.d(TAG, "play: reset seek position to -1 in play()");
        mSeekPosition = -1;
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null) {
                    setPlayWhenReady(true);
                }

            }
        });
        // After a seek the track groups are still current, so they are kept; otherwise they are
        // emptied and subtitle selection sees no internal tracks until the next onTracksChanged.
        if (mSeekInProgress) {
            Log.d(TAG, "play: seek is in progress, not resetting trackGroupArray");
            mSeekInProgress = false;
            return;
        }

        mTrackGroupArray = new TrackGroupArray();

    }

    /**
     * A non-empty proxy replaces the DRM proxy before playing; null or empty keeps the previous
     * one.
     */
    @Override
    public void play(String url, String widevinProxyUrl) {
        Log.d(TAG, "play url: " + url + ", proxy: " + widevinProxyUrl);
        if (widevinProxyUrl != null && widevinProxyUrl.length() != 0)
            setProxy(widevinProxyUrl);
        play(url);
    }

    /**
     * Keeps the text after "widevine:", so "widevine:X" sets the proxy to X. Any value without
     * that marker, including null, sets it to null, which turns DRM off in
     * prepareMediaSourceFactory.
     */
    @Override
    public void setProxy(String proxyUrl) {
        if (proxyUrl != null && proxyUrl.contains("widevine:")) {
            try {
                proxy = proxyUrl.split("widevine:")[1];
                Log.d(TAG, "setting Widevine proxy to " + proxy);
            } catch (Exception e) {
                Log.d(TAG, "Error at setProxy " + e.getMessage());
            }
        } else {
            proxy = null;
        }
    }

    /**
     * Last step of a debounced play: it skips when inactive, records the URL for error recovery,
     * and turns the "stream_error" marker into a resource error instead of loading it.
     */
    private void playDelayed(String url) {
        if (!isActive) {
            Log.d(TAG, "Player deactivated, skipping at playDelayed");
            return;
        }

        // A URL object other than mLastUrl resets the retry counter and becomes the URL that
        // onPlayerError replays.
        if (url != mLastUrl) {
            retryOnErrorCnt = 0;
            mLastUrl = url;
        }

        if (url.equals("stream_error")) {
            Log.d(TAG, "Stream error, setting resource error");
            setError(100, "invalid_stream_url");
            return;
        }
        setDataSource(url);
    }

    /**
     * Clears the pending seek, external assets and manual language choices, then plays at once if
     * more than mMinPlayDelay ms have passed since the previous request; otherwise it defers by
     * that delay and plays only if no newer request came.
     */
    @Override
    public void play(String url) {
        if (!isActive) {
            Log.d(TAG, "play: player is not active, return");
            return;
        }
        Log.d(TAG, "play: " + url);

        final long now = System.currentTimeMillis();
        mUrlToPlay = url;

        Log.d(TAG, "dbg: reset seek position to -1 in play(url)");
        mSeekPosition = -1;
        mExternalAssets.clear();
        Log.d(TAG, "play: reset manual language selections");
        manualAudioSet = false;
        manualSubtitleSet = false;

        // With a 500 ms delay and the previous request long past, requests at 1000, 1200 and 1400
        // work out as follows: 1000 plays at once; the one from 1200 fires at 1700, sees
        // mLastPlayTime 1400 and is dropped; the one from 1400 fires at 1900 and plays.
        if (now > mLastPlayTime + mMinPlayDelay) {
            Log.d(TAG, "Immediate play");
            playDelayed(url);
        } else {
            //send delayed
            Log.d(TAG, "Play delayed " + mMinPlayDelay);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // now and url are captured per call, so the check holds only for the latest
                    // request; url is compared by identity with the String that call stored.
                    if (now == mLastPlayTime && url == mUrlToPlay)
                        playDelayed(url);
                    else
                        Log.d(TAG, "playDelay - skipping, event came to late");
                }
            }, mMinPlayDelay);
        }
        // Updated on both branches, so requests that keep arriving less than mMinPlayDelay apart
        // keep deferring until they stop.
        mLastPlayTime = now;
    }

    /**
     * Starts url at offset ms, or from the default position when offset is negative. It skips the
     * active check, the debounce and the "stream_error" check; setDataSource and the READY
     * callback apply the offset.
     */
    @Override
    public void play(String url, int offset) {
        Log.d(TAG, "play at position: " + offset + " url:" + url);
        Log.d(TAG, "Play: reset manual language selections");
        manualAudioSet = false;
        manualSubtitleSet = false;
        if (offset >= 0) {
            mSeekPosition = offset;
        } else {
            mSeekPosition = -1;
        }
        mUrlToPlay = url;
        mLastUrl = url;
        setDataSource(url);

    }

    /**
     * Releases the player and its view and builds new ones; the new ExoPlayer exists only after
     * the UI-thread task queued by createSurfaceView has run.
     */
    private void recreatePlayer() {
        Log.d(TAG, "recreatePlayer");
        release();
        createPlayer();

    }

    /**
     * Gives the RTSP client the offset to use while paused, then pauses as usual.
     */
    @Override
    public void pause(int offset) {
        mRtspClient.setPauseOffset(offset);
        pause();
    }

    /**
     * Sets Paused first so that listeners see it at once, pauses the RTSP client if active, and
     * clears playWhenReady on the UI thread, where the player lives.
     */
    @Override
    public void pause() {
        Log.d(TAG, "pause");
        setState(ExoPlayer2.State.Paused);
        if(mRtspClient.isActive())
            mRtspClient.pause();
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null) {
                    setPlayWhenReady(false);
                }
            }
        });
    }

    /**
     * Stops the active side channel (RTSP first, otherwise FCC) and the player, and sets Stopped.
     * It touches the player directly, so every caller runs it on the UI thread.
     */
    public void miniStop() {
        Log.d(TAG, "miniStop");
        if (mRtspClient.isActive()) {
            mRtspClient.deactivate();
        } else if (mFccClient.isActive()) {
            deactivateFcc();
        }
        // Stopping and clearing the items makes the next play start fresh.
        mMediaPlayer.stop();
        mMediaPlayer.clearMediaItems();
        setState(ExoPlayer2.State.Stopped);
    }

    /**
     * Ends any zenmetor session even when already Stopped. Otherwise it sets Stopped at once, then
     * runs miniStop on the UI thread and resets the audio track index to 255.
     */
    @Override
    public void stop() {
        Log.d(TAG, "stop");

        if (mSmartlib != null && mSession != null) {
            Log.d(TAG, "stop: zenmetor session detected, stopping");
            mSession.stopStreamingSession();
        }
        if (mState == ExoPlayer2.State.Stopped) {
            Log.d(TAG, "stop: already in stopped state");
            return;
        }
        setState(ExoPlayer2.State.Stopped);

        if (mMediaPlayer != null) {
            Log.d(TAG, "dbg: reset seek position to -1 in stop()");
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        miniStop();
                        mCurrAudioTrackIdx = 255;
                        Log.d(TAG, "stop finished");
                    } catch (IllegalStateException ex) {
                        Log.d(TAG, "IllegalStateException: " + ex.getMessage());
                    }
                }
            });
        }
    }


    /**
     * Seeks to position in ms. For RTSP the stream is replayed from that offset through play(url,
     * offset), after pausing a started stream. For other streams the state moves to Preparing and
     * the player seeks on the UI thread.
     */
    @Override
    public void seekTo(int position) {
        Log.d(TAG, "seekTo: " + position +" is rtsp url "+mIsRtspUrl);
        mSeekInProgress = true;

        if (mIsRtspUrl) {
            // mSeekPosition stays positive until READY clears it, which marks an RTSP seek in
            // flight; a seek to 0 leaves it at 0 and does not block a later one.
            if (mSeekPosition > 0) {
                Log.d(TAG, "RTSP seek already in progress");
                return;
            }
            Log.d(TAG, "In seekTo state: "+mState);

            if (mState == ExoPlayer2.State.Started) {
                pause();
            }

            // Offset 0 replays at once; other offsets wait 100 ms on the main handler, after the
            // pause posted above.
            if (position == 0) {
                play(mUrlToPlay, position);
                return;
            } else {
                Log.d(TAG, "RTSP - position to: " + position);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Play RTSP url " + mUrlToPlay+" from position "+position);
                        play(mUrlToPlay, position);
                    }
                }, 100);
            }

            mShutterHidden = true;
            return;
        }

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    // 4 is State.Preparing, which setState reports as Loading.
                    setState(4);
                    seekToInternal(position);
                } catch (IllegalStateException ex) {
                    Log.d(TAG, "IllegalStateException: " + ex.getMessage());
                }
            }
        });
    }


    /**
     * On the UI thread, builds the first ExoPlayer for an empty URI, wraps it in a PlayerView
     * without controls and adds the view to mPlayerGroup, which must already be set. The subtitle
     * view is taken from the player view and drawn above the video.
     */
    @Override
    public void createSurfaceView(String url) {

        Log.d(TAG, "createSurfaceView");
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                View layout = ((Activity) mContext).getWindow().getDecorView().getRootView();
                initPlayer("");
                mPlayerView = new PlayerView(mContext);
                mPlayerView.setUseController(false);

                mPlayerView.setPlayer(mMediaPlayer);
                mPlayerView.setShutterBackgroundColor(Color.MAGENTA);

                mPlayerView.setBackgroundColor(Color.BLACK);
                mSurfaceView = (SurfaceView) mPlayerView.getVideoSurfaceView();

                // The surface is a media overlay and not on top, so it stacks above other surfaces
                // but stays behind the window itself; the z values place the player view at 1, the
                // surface at 2 and the subtitles at 3.
                mSurfaceView.setZOrderMediaOverlay(true);
                mSurfaceView.setZOrderOnTop(false);
                mSurfaceView.setZ(2);

                setWindowAttachListeners("playerSurface", mSurfaceView, 10);

                mPlayerView.setZ(1);
                mPlayerGroup.addPlayerView(mPlayerView);

                mSubtitles = mPlayerView.getSubtitleView();
                // Canvas rendering draws the cues directly in the subtitle view.
                mSubtitles.setViewType(SubtitleView.VIEW_TYPE_CANVAS);


                mPlayerView.setResizeMode(mResizeMode ? AspectRatioFrameLayout.RESIZE_MODE_FIT : AspectRatioFrameLayout.RESIZE_MODE_FILL);

                // Overrides the magenta set above, so the player view's own shutter is
                // transparent.
                mPlayerView.setShutterBackgroundColor(Color.TRANSPARENT);

                mSubtitles.setZ(3);
                // The group's shutter is created and hidden at once; showShutter and hideShutter
                // toggle it during playback.
                mPlayerGroup.addShutterView();
                mPlayerGroup.hideShutter();


            }

        });

    }


    /**
     * Builds a caption style: captionSize holds the light grey foreground colour, the background
     * and window are transparent, edges are outlined in dark grey and the font is
     * sans-serif-light. Embedded styles are turned off so that this style applies.
     */
    private void configureSubtitleView() {
        int captionSize = Color.argb(255, 218, 218, 218);
        mSubtitles.setApplyEmbeddedStyles(false);
        int captionBackgroudColor = Color.argb(255, 43, 43, 43);
        Typeface captionStyle = Typeface.create("sans-serif-light", Typeface.NORMAL);
        CaptionStyleCompat captionStyleCompat = new CaptionStyleCompat(
                captionSize,
                Color.TRANSPARENT,
                Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE, captionBackgroudColor, captionStyle);
        mSubtitles.setStyle(captionStyleCompat);
    }

    /**
     * Shows the group's shutter only when shutters are in use, the flag says it is hidden and a
     * player view exists; the flag is cleared on the UI thread together with the show.
     */
    public void showShutter() {
        Log.d(TAG, "showShutter");
        if (!mUseShutter)
            return;
        if (mShutterHidden) {
            if (mPlayerView == null)
                return;
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPlayerGroup.showShutter();
                    mShutterHidden = false;

                }
            });
        }
    }

    /**
     * Hides the group's shutter 300 ms after the UI thread picks up the request. The flag is set
     * when that task runs, before the delay ends, so a second call during the wait does nothing.
     */
    public void hideShutter() {
        Log.d(TAG, "hideShutter");

        if (!mUseShutter)
            return;
        if (mShutterHidden) return;
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Really hideShutter " + mUseShutter);
                        if (mPlayerGroup != null) {
                            mPlayerGroup.hideShutter();
                        }
                    }
                }, 300);
                mShutterHidden = true;
            }
        });

    }

    /**
     * Moves and sizes the video area in pixels; negative x or y are clamped to 0, so (-20, 40,
     * 1280, 720) gives margins 0 and 40. The group's own FrameLayout.LayoutParams object is edited
     * and then assigned to the surface view, so both share it. Nothing happens while inactive.
     */
    @Override
    public void setSizeAndPosition(int x, int y, int width, int height) {
        Log.d(TAG, "setSizeAndPosition " + x + ", " + y + ", " + width + ", " + height);
        if (!isActive) {
            Log.d(TAG, "setSizeAndPosition: Not active " + x + ", " + y + ", " + width + ", " + height);
            return;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPlayerFrameLayout.getLayoutParams();
        Log.d(TAG, "setSizeAndPosition at enter current settings " + params.leftMargin + ", " + params.topMargin + ", " + params.width + ", " + params.height);
        storeScreenSize(x, y, width, height);


        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int left = Math.max(0, x);
                final int top = Math.max(0, y);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPlayerFrameLayout.getLayoutParams();
                Log.d(TAG, "setSizeAndPosition current settings " + params.leftMargin + ", " + params.topMargin + ", " + params.width + ", " + params.height);
                params.leftMargin = left;
                params.topMargin = top;
                params.width = width;
                params.height = height;
                mSurfaceView.setLayoutParams(params);
                Log.d(TAG, "setSizeAndPosition  now set to" + x + ", " + y + ", " + width + ", " + height);


            }
        });
    }

    @Override
    public void sendViewToBack(boolean silent) {
        Log.d(TAG, "sendViewToBack 22");
        if (!silent && !isActive) {
            Log.d(TAG, "sendViewToBack not active");
            return;
        }
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * RTSP playback never uses the shutter; other URLs use it except on devices whose model name
     * contains "A131".
     */
    private void setRtspUrl(boolean isIt) {
        Log.d(TAG, "setRtspUrl " + isIt);
        mIsRtspUrl = isIt;
        if(isIt) {
            mUseShutter = false;
        } else {
            mUseShutter = true;
            if (Build.MODEL.contains("A131")) {
                Log.d(TAG, "Not using shutter for " + Build.MODEL);
                mUseShutter = false;
            }
        }
    }

    /**
     * Skipped during the 50 ms FCC start window set in setDataSource, so an immediate teardown
     * cannot undo the new session.
     */
    private void deactivateFcc() {
        if (mFccPlayInitializing) return;
        mFccClient.deactivate();
    }

    @Override
    public void setDataSource(String url) {
        Log.d(TAG, "setDataSource: " + url);

        if (mSession != null) {
            Log.d(TAG, "setDataSource: previous zenmetor session detected, stopping");
            mSession.stopStreamingSession();
        }

        if (mSmartlib != null) {
            Log.d(TAG, "setDataSource: starting zenmetor session");
            mSession = mSmartlib.createStreamingSession();
            StreamingSessionResult res = mSession.getURL(url);
            // A failed session lookup drops the session and keeps the original URL.
            if (res.isError()) {
                mSession.stopStreamingSession();
                mSession = null;
            }
            if (mSession != null) {
                Log.d(TAG, "setDataSource: session is active, using session url: " + res.getURL());
                url = res.getURL();
            }
        }

        // The session work above happens even when inactive; only the load is skipped.
        if (!isActive) {
            Log.d(TAG, "Player deactivated, will not play at setDataSource " +url);
            return;
        }

        if (url.contains("rtsp://")) {
            setRtspUrl(true);
            Log.d(TAG, "mIsRtspUrl set "+mIsRtspUrl);
            if (mFccClient.isActive()) {
                deactivateFcc();
            }
            mRtspClient.deactivate();
            // The client is started with the pending offset, -1 when none was set, before the
            // player loads its rewritten URL.
            url = mRtspClient.setUrl(url);
            mRtspClient.play(mSeekPosition);
            Log.d(TAG, "RTSP modified data source: " + url);
        } else if (url.contains("rtp://")) {
            deactivateFcc();
            if (mRtspClient.isActive())
                mRtspClient.deactivate();
            url = mFccClient.setUrl(url);
            // The flag blocks deactivateFcc for 50 ms, after which the flush runs on the main
            // handler.
            mFccPlayInitializing = true;
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mFccPlayInitializing = false;
                    mFccClient.flush();

                }
            }, 50);

            Log.d(TAG, "FCC modified data source: " + url);
            setRtspUrl(false);

        } else {
            if (mFccClient.isActive())
                deactivateFcc();
            if (mRtspClient.isActive())
                mRtspClient.deactivate();
            mIsRtspUrl = false;
            Log.d(TAG, "mIsRtspUrl set to "+mIsRtspUrl);
        }

        final String finalPath = url;
        try {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The old player is stopped and emptied before initPlayer releases it.
                    if (mMediaPlayer != null) {
                        mMediaPlayer.stop();
                        mMediaPlayer.clearMediaItems();
                    }
                    initPlayer(finalPath);
                    // The session follows the player that initPlayer has just built.
                    if (mSession != null) {
                        mSession.attachPlayer(mMediaPlayer);
                    }
                    // Checked again because deactivate may have run between posting this task and
                    // its execution.
                    if (!isActive) {
                        Log.d(TAG, "Player deactivated, will not play");
                        return;
                    }
                    showShutter();
                    mPlayerView.setPlayer(mMediaPlayer);
                    mPlayerView.setKeepContentOnPlayerReset(true);
                    if (mMediaItem != null) {
                        setState(ExoPlayer2.State.Preparing);
                        Log.d(TAG, "finalPlay: " + finalPath + ", is active: " + isActive);
                        mMediaPlayer.setMediaItem(mMediaItem);
                        // Internal subtitle tracks are forgotten for the new item; onTracksChanged
                        // refills the map.
                        mSubtitleTracks = new HashMap<>();
                        // A pending offset is applied before prepare so that loading starts there;
                        // the READY callback applies it again and then clears it.
                        if (mSeekPosition > -1) {
                            seekToInternal(mSeekPosition);
                        }
                        mMediaPlayer.prepare();
                        setPlayWhenReady(true);
                        mPlayerView.setKeepContentOnPlayerReset(true);
                    }
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "Exception at player stop: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Enabling initialises the library's singleton, so every later setDataSource opens a session.
     * Disabling drops the reference; an open session is then stopped only by the next
     * setDataSource, since stop requires mSmartlib.
     */
    @Override
    public void setZenmetorSessionEnabled(boolean enabled) {
        if (enabled) {
            mSmartlib = SmartLib.getInstance();
            mSmartlib.init(mContext, "", "", "*");
        } else {
            mSmartlib = null;
        }
    }

    /**
     * Logs instead of throwing, so a null or released player does not break the UI-thread tasks
     * that call it.
     */
    private void setPlayWhenReady(boolean ready) {

        try {
            mMediaPlayer.setPlayWhenReady(ready);
        } catch (Exception e) {
            Log.d(TAG, "Error at setPlayWhenReady " + e.getMessage());
        }
    }

    /**
     * Builds the HTTP data source factory, the media item (with Widevine DRM when a proxy is set)
     * and the media source factory for mediaUri. The source type comes from Util.inferContentType,
     * which reads the URI's path.
     */
    private void prepareMediaSourceFactory(Uri mediaUri, DefaultBandwidthMeter bandwidthMeter) {
        String userAgent = Util.getUserAgent((Activity) mContext, "ExoPlayer2");
        // Connect and read time out after 5 s and 10 s; redirects may switch between http and
        // https, and a POST stays a POST after a 302.
        mDataSourceFactory = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs( 5000)
                .setKeepPostFor302Redirects(true)
                .setReadTimeoutMs(10000)
                .setUserAgent(userAgent);

        MediaItem.Builder builder = new MediaItem.Builder();
        if (proxy != null && proxy.length() != 0) {
            //setup drm
            Log.d(TAG, "DRM setup: widevine " + proxy);
            UUID drm = Util.getDrmUuid("widevine");
            // The proxy serves as the license URL, and multi-session lets several DRM sessions be
            // opened for one item.
            builder.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(drm).setLicenseUri(this.proxy).setMultiSession(true).build());

        } else {
            Log.d(TAG, "DRM setup: no DRM");
        }
        builder.setUri(mediaUri);
        @C.ContentType int type = Util.inferContentType(mediaUri);
        switch (type) {
            case C.TYPE_DASH:
                // DASH and HLS use the custom retry policy; HLS also uses chunkless preparation,
                // which can skip loading media segments when the playlist carries enough format
                // information.
                mMediaSourceFactory = new DashMediaSource.Factory(mDataSourceFactory).setLoadErrorHandlingPolicy(new CustomLoadErrorHandlidPolicy());
                break;
            case C.TYPE_HLS:
                mMediaSourceFactory = new HlsMediaSource.Factory(mDataSourceFactory)
                        .setLoadErrorHandlingPolicy(new CustomLoadErrorHandlidPolicy())
                        .setAllowChunklessPreparation(true);
                break;
            case C.TYPE_OTHER:
                String urlWithQuery = mediaUri.toString();
                // Other http(s) URLs use the default factory whatever their three-character
                // extension and set mRadioPlay. Any other scheme, such as udp, is read through a
                // DefaultDataSource into a single-PMT MPEG-TS extractor with a timestamp adjuster
                // starting at 0.
                Pattern pattern = Pattern.compile("^(http|https)://.*$", Pattern.CASE_INSENSITIVE);
                Matcher matcher;
                matcher = pattern.matcher(urlWithQuery);
                if (matcher.matches()) {
                    Log.d(TAG, "Playing type OTHER - HttpDataSource, uri: "+urlWithQuery);
                    String fileExt =  extractFileExtension(urlWithQuery, 3).toLowerCase();
                    switch (fileExt) {
                        case "mp4":
                        case "nsv":
                        default:
                            mMediaSourceFactory = new DefaultMediaSourceFactory(mDataSourceFactory);
                            mRadioPlay = true;
                            break;
                    }
                } else {
                    Log.d(TAG, "Playing TYPE_OTHER - UdpDataSource, uri: "+urlWithQuery);
                    DefaultDataSource.Factory uf = new DefaultDataSource.Factory(mContext);
                    // The lambda returns a new extractor array on each call, because each load
                    // needs its own extractor instance.
                    ExtractorsFactory extractorFactory = () -> { return new TsExtractor[] {
                                    new TsExtractor(TsExtractor.MODE_SINGLE_PMT, new TimestampAdjuster(0), new DefaultTsPayloadReaderFactory())
                            };
                    };

                    mMediaSourceFactory = new ProgressiveMediaSource.Factory(uf, extractorFactory);
                    Log.d(TAG, "dbg setup media source as "+mMediaSourceFactory);
                }
                break;
            default:
                mMediaSourceFactory = new DefaultMediaSourceFactory(mDataSourceFactory);
                break;
        }

        mMediaItem = builder.build();
    }

    public static String extractFileExtension(String url, int length) {
        String urlUpToQuery = url;
        String urlAfterExtraction = "";
        int indexOf = urlUpToQuery.lastIndexOf('.', urlUpToQuery.length()) + 1;
        if (indexOf != -1) {
            int extensionPosition = length + indexOf;
            if (indexOf >= urlUpToQuery.length()) {
                urlAfterExtraction = "";
            } else if (extensionPosition > urlUpToQuery.length()) {
                urlAfterExtraction = urlUpToQuery.substring(indexOf, urlUpToQuery.length());
            } else {
                urlAfterExtraction = urlUpToQuery.substring(indexOf, extensionPosition);
            }
        }
        return urlAfterExtraction;
    }

    /**
     * Retry policy for DASH and HLS loads: every data type gets a minimum of 2 retries, and each
     * finished load task is only logged.
     */
    class CustomLoadErrorHandlidPolicy extends DefaultLoadErrorHandlingPolicy {

        @Override
        public int getMinimumLoadableRetryCount(int dataType) {
            int minAutoRetryAttempts = 2;
            return minAutoRetryAttempts;
        }

        @Override
        public void onLoadTaskConcluded(long loadTaskId) {
            Log.d(TAG, "Stream load task " + loadTaskId);
        }

    }


    /**
     * Clamps to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0, and stores the result. While muted
     * the value is only stored, and unmuting applies it.
     */
    @Override
    public void setVolume(float volume) {

        Log.d(TAG, "setVolume: " + volume);
        if (volume < 0) {
            volume = 0.0f;
        }
        if (volume > 1) {
            volume = 1.0f;
        }

        mVolume = volume;
        if (mMuted) return;
        setVolumeHelper(volume);
    }

    /**
     * The mask leaves out Uninitialized, Preparing and Error, so a volume or mute change made in
     * those states is not passed to the player and applies only when a later call comes in another
     * state.
     */
    private void setVolumeHelper(float volume) {
        Log.d(TAG, "setVolumeHelper: " + volume);
        if ((mState & (ExoPlayer2.State.Idle | ExoPlayer2.State.Prepared | ExoPlayer2.State.Initialized | ExoPlayer2.State.Started
                | ExoPlayer2.State.Stopped | ExoPlayer2.State.Paused | ExoPlayer2.State.PlaybackCompleted)) == 0) {
            return;
        }
        try {
                mMediaPlayer.setVolume(volume);
        } catch (IllegalStateException ex) {
            Log.d(TAG, "IllegalStateException: " + ex.getMessage());
        }

    }

    @Override
    public float getVolume() {
        return mVolume;
    }


    /**
     * Muting sends 0 to the player and keeps mVolume; unmuting sends mVolume back.
     */
    @Override
    public void mute(boolean muted) {

        Log.d(TAG, "setMute: " + muted);
        mMuted = muted;
        setVolumeHelper(muted ? 0.0f : mVolume);
    }

    @Override
    public boolean isMuted() {
        return mMuted;
    }


    /**
     * Removes the player view from the group, releases the player and drops the player, selector
     * and view, so recreatePlayer starts from nothing. Does nothing when no player exists.
     */
    private void release() {
        Log.d(TAG, "release");
        if (mMediaPlayer != null) {
            mPlayerGroup.removeView(mPlayerView);

            mMediaPlayer.release();
            mMediaPlayer = null;
            mTrackSelector = null;
            mPlayerView = null;
        }

    }

    /**
     * Returns a map from track index to language; an inactive player gets an empty map. External
     * SRT and WebVTT assets are merged into mSubtitleTracks under their map keys, which are also
     * written into asset.id, skipping keys already present. The field itself is returned, so
     * callers see later changes.
     */
    @Override
    public Map<Integer, String> getSubtitleLanguages() {
        Log.d(TAG, "getSubtitleLanguages");
        if (!isActive)
            return new HashMap<Integer, String>();
        if (mExternalAssets.size() == 0)
            return mSubtitleTracks;
        //ako imam external asetovi
        Iterator it = mExternalAssets.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry pair = (HashMap.Entry) it.next();
            VodAsset asset = (VodAsset) pair.getValue();
            switch (asset.type) {
                case SUBTITLE_SRT:
                case SUBTITLE_WEBVTT:
                    asset.id = ((Integer) pair.getKey()).intValue();
                    if (mSubtitleTracks.containsKey(asset.id)) {
                        Log.d(TAG, "getSubtitleLanguages: track: " + asset.id + " already present in subtitle tracks, skipping");
                        continue;
                    }
                    Log.d(TAG, "getSubtitleLanguages: adding track " + asset.id + ", language: " + asset.language
                            + " " + asset.url + " " + asset.description + " " + asset.type);
                    mSubtitleTracks.put(asset.id, asset.language);
                    break;
                default:
                    break;
            }
        }
        Log.d(TAG, "Subtitles languages size: "+mSubtitleTracks.size());
        return mSubtitleTracks;
    }

    /**
     * Returns a map from group index to audio language, cached once it is non-empty. On a miss the
     * map is filled on the UI thread while this thread waits up to 500 ms; when called on the UI
     * thread, runOnUiThread runs the task at once. An empty result is not cached, so the next call
     * tries again.
     */
    @Override
    public Map<Integer, String> getAudioLanguages() {
        Log.d(TAG, "getAudioLanguages");
        if (!isActive) {
            Log.d(TAG, "getAudioLanguages: not active");
            return new HashMap<Integer, String>();
        }
        if (mAudioTracks != null && mAudioTracks.size() > 0) {
            Log.d(TAG, "getAudioLanguages: "+mAudioTracks);
            return mAudioTracks;
        }

        mAudioTracks = new HashMap<Integer, String>();

        Log.d(TAG, "Will now count audio languages");

        final CountDownLatch latch = new CountDownLatch(1);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String,Boolean> langExists = new HashMap<>();
                    // The counter is shared by all languages: groups en, en, de, de give en, en 2,
                    // de, de 3.
                    int sameLangCnt = 1;
                    for (int x = 0; x < mMediaPlayer.getCurrentTrackGroups().length; x++) {
                        // Only the first format of each group is read; a group counts as audio
                        // when that MIME type contains "audio" and the format has an id and a
                        // language.
                        String format = mMediaPlayer.getCurrentTrackGroups().get(x).getFormat(0).sampleMimeType.toLowerCase();
                        String lang = mMediaPlayer.getCurrentTrackGroups().get(x).getFormat(0).language;
                        String id = mMediaPlayer.getCurrentTrackGroups().get(x).getFormat(0).id;
                        if (format.contains("audio") && id != null && lang != null) {
                            try {
                                // For a language not yet seen, get returns null and unboxing
                                // throws; the empty catch lets the first occurrence keep its plain
                                // name.
                                if (langExists.get(lang).booleanValue()) {
                                    sameLangCnt++;
                                    lang += " " + sameLangCnt;
                                }
                            } catch (Exception e) {

                            }
                            Log.d(TAG, "Audio track " + x + ", format: " + format + ", lang: " + lang);
                            mAudioTracks.put(x, lang);
                            langExists.put(lang, true);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Error " + e.getMessage());
                    e.printStackTrace();
                }
                latch.countDown();
            }
        });

        try {
            // After a timeout the map may still be filling; the caller gets it as it stands.
            latch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.d(TAG, "Error: latch timeout at getAudioLanguages " + e.getMessage());
            e.printStackTrace();
        }
        Log.d(TAG, "Audio tracks num: " + mAudioTracks.size());
        return mAudioTracks;

    }


    @Override
    public int getCurrentAudioLanguage() {
        Log.d(TAG, "getCurrentAudioLanguage "+mCurrAudioTrackIdx);
        return mCurrAudioTrackIdx;
    }

    /**
     * Sets the label stored under langCode in getAudioLanguages as the preferred audio language,
     * records the index and whether the choice was manual, and tells the listener. The outer task
     * runs on the UI thread, so the inner runOnUiThread runs at once and its exceptions reach the
     * catch, which reports an audio mismatch.
     */
    @Override
    public void setAudioLanguage(final int langCode, final boolean manual) {
        Log.d(TAG, "setAudioLanguage "+ langCode);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<Integer, String> audioTracks = getAudioLanguages();
                if (audioTracks.size() == 0) {
                    Log.d(TAG, "setAudioLanguage: no available audio tracks, stopping");
                    return;
                }
                try {

                    String lang = audioTracks.get(langCode);
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMediaPlayer.setTrackSelectionParameters(mMediaPlayer.getTrackSelectionParameters().buildUpon().setPreferredAudioLanguage(lang).build());

                            mCurrAudioTrackIdx = langCode;
                            Log.d(TAG, "Setting audio language to " + lang);
                            manualAudioSet = manual;
                            if (playerListener != null)
                                playerListener.onAudioLangChanged(lang);
                        }
                    });
                } catch (Exception ex) {
                    Log.d(TAG, "Error setting audio language " + ex.getMessage());
                    ex.printStackTrace();
                    callListenerChanged(noMatchType.AUDIO);
                }
            }
        });
    }


    /**
     * Sets lang directly as the preferred audio language; unlike setAudioLanguage it leaves
     * mCurrAudioTrackIdx and manualAudioSet unchanged, and it still needs at least one known audio
     * track.
     */
    @Override
    public void setAudioLanguageByUid(final String lang) {
        Log.d(TAG, "setAudioLanguageByUid " + lang);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<Integer, String> audioTracks = getAudioLanguages();
                if (audioTracks.size() == 0) {
                    Log.d(TAG, "setAudioLanguageByUid: no available audio tracks, stopping");
                    return;
                }
                try {

                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMediaPlayer.setTrackSelectionParameters(mMediaPlayer.getTrackSelectionParameters().buildUpon().setPreferredAudioLanguage(lang).build());

                            Log.d(TAG, "Setting audio language to " + lang);
                            if (playerListener != null)
                                playerListener.onAudioLangChanged(lang);
                        }
                    });
                } catch (Exception ex) {
                    Log.d(TAG, "setAudioLanguageByUid: Error setting audio language " + ex.getMessage());
                    ex.printStackTrace();
                    callListenerChanged(noMatchType.AUDIO);
                }
            }
        });
    }

    /**
     * Position in ms: the RTSP client's for RTSP URLs, otherwise the player's, or 0 without a
     * player.
     */
    @Override
    public int getCurrentPosition() {
        if (mIsRtspUrl) {
            int res = mRtspClient.getCurrentPosition();
            return res;
        }

        int result = 0;
        if (mMediaPlayer != null) {
            result = (int) mMediaPlayer.getCurrentPosition();
        }
        return result;
    }


    /**
     * Stores fit or fill and applies it to an existing view on the UI thread; an unchanged value
     * returns early, and a view created later picks it up in createSurfaceView.
     */
    @Override
    public void setResizeMode(boolean fit) {
        Log.d(TAG, "setResizeMode: "+fit);
        if (mResizeMode == fit)
            return;
        mResizeMode = fit;
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mPlayerView == null)
                    return;
                if (mResizeMode)
                    mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                else
                    mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

            }
        });

    }

    @Override
    public void setRendererIndex() {

    }

    /**
     * langCode -1 turns subtitles off, values below 1000 are indices into mTrackGroupArray, and
     * 1000 and above are keys of mExternalAssets. setSubTrack records the choice first, even for
     * -1, and any exception reports a subtitle mismatch to the listener.
     */
    @Override
    public void setSubtitleLanguage(final int langCode, final boolean manual) {
        Log.d(TAG, "setSubtitleLanguage: " + langCode);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {


                    setSubTrack(langCode);

                    if (langCode == -1) {
                        Log.d(TAG, "setSubtitleLanguage: track id set to -1, disabling subtitles");
                        setSubtitleVisibility(false);
                        callListenerChanged(noMatchType.SUBLANG, "nosubs");
                        return;
                    }

                    //set internal
                    if (langCode < 1000) {

                        if (mTrackGroupArray == null) {
                            Log.d(TAG, "setSubtitleLanguage - no track available, disabling subtitles");
                            setSubtitleVisibility(false);
                            callListenerChanged(noMatchType.SUBLANG, "nosubs");
                            return;
                        }
                        if (mTrackGroupArray.length == 0) {
                            Log.d(TAG, "setSubtitleLanguage - no track groups, disabling subtitles");
                            setSubtitleVisibility(false);
                            callListenerChanged(noMatchType.SUBLANG, "nosubs");
                            return;
                        }

                        for (int x = 0; x < mTrackGroupArray.length; x++) {


                            final TrackGroup grp = mTrackGroupArray.get(x);
                            Log.d(TAG, "sub Browsing throug tracks  " + x);

                            if (langCode == (x)) {
                                // Each format in the matching group sets the preferred text
                                // language in turn; on the UI thread the nested runOnUiThread runs
                                // at once, so the last format's language is the one that stays. An
                                // index with no matching group leaves the loop and changes
                                // nothing.
                                for (int y = 0; y < grp.length; y++) {
                                    Format f = grp.getFormat(y);
                                    final String lang = f.language;

                                    Log.d(TAG, "setSubtitles - SELECTING: " + x + ", " + f.label + ", " + lang
                                            + ", " + f.sampleMimeType + ", trackIdx: " + langCode);

                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mMediaPlayer.setTrackSelectionParameters(mMediaPlayer.getTrackSelectionParameters().buildUpon().setPreferredTextLanguage(lang).build());
                                            Log.d(TAG, "Setting preferred language to " + lang + mMediaPlayer.getTrackSelectionParameters().preferredTextLanguages);

                                            manualSubtitleSet = manual;

                                            setSubtitleVisibility(true);

                                            if (playerListener != null)
                                                playerListener.onSubLangChanged(lang);

                                        }
                                    });
                                }
                                return;
                            }
                        }
                    } else {
                        //external sub
                        VodAsset asset = mExternalAssets.get(langCode);
                        // An unknown external key does nothing; a known one is loaded through
                        // setExternalSubtitles.
                        if (asset != null) {
                            Log.d(TAG, "setSubtitleLanguage external " + langCode);
                            setExternalSubtitles(asset, manual);

                            setSubtitleVisibility(true);
                        }
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "Exception at setSubtitleLanguage " + ex.getMessage());
                    ex.printStackTrace();
                    callListenerChanged(noMatchType.SUBLANG);
                }
            }

        });
    }

    /**
     * Adds asset.url as a SubRip subtitle: the media item is rebuilt with that configuration, the
     * main source and a single-sample subtitle source are merged, and the player restarts at the
     * position read before the switch. ignoreNextTrackChange is set after prepare so that the
     * resulting track change does not reset the track bookkeeping.
     */
    public void setExternalSubtitles(final VodAsset asset, final boolean manual) {
        Log.d(TAG, "setExternalSubtitles " + asset.language + " " + asset.url);

        try {
            MediaItem.SubtitleConfiguration subConf = new MediaItem
                    .SubtitleConfiguration.Builder(Uri.parse(asset.url))
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT) //means auto select
                    .setLanguage(asset.language)
                    .setRoleFlags(C.ROLE_FLAG_SUBTITLE)
                    .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                    .setId(asset.language)
                    .setUri(Uri.parse(asset.url))
                    .setLabel(asset.language).build();

            // Read on the calling thread before posting; this local shadows the field of the same
            // name.
            long lastPosition = mMediaPlayer.getCurrentPosition();

            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                        mMediaItem = mMediaItem.buildUpon().setSubtitleConfigurations(ImmutableList.of(subConf)).build();
                        showSubtitle();
                        if (mMediaItem != null) {
                            setState(ExoPlayer2.State.Preparing);

                            MediaSource sub = new SingleSampleMediaSource.Factory(mDataSourceFactory).createMediaSource(subConf, C.TIME_UNSET);
                            MediaSource old = mMediaSourceFactory.createMediaSource(mMediaItem);

                            MediaSource[] sources = new MediaSource[]{old, sub};
                            MergingMediaSource merge = new MergingMediaSource(sources);

                            // Setting the merged source with a start position, and seeking there
                            // again after prepare, keeps playback where it was.
                            mMediaPlayer.setMediaSource(merge, lastPosition);

                            mMediaPlayer.prepare();
                            showSubtitle();
                            setPlayWhenReady(true);
                            ignoreNextTrackChange = true;
                            seekToInternal(lastPosition);
                            manualSubtitleSet = manual;
                        }

                        if (playerListener != null)
                            playerListener.onSubLangChanged(asset.language);

                    }
                });

        } catch (Exception ex) {
            Log.e(TAG, "Error at adding subtitle " + ex.getMessage());
            ex.printStackTrace();
                    callListenerChanged(noMatchType.SUBLANG);
        }
    }



    /**
     * Loads the asset through setExternalSubtitles as a non-manual choice and returns false in
     * every case.
     */
    @Override
    public boolean setSubtitleByLocalPath(final String localPath, final VodAsset asset) {
        Log.d(TAG, "setSubtitleByLocalPath " + asset.language);

        try {

            setExternalSubtitles(asset, false);

        } catch (Exception ex) {
            Log.e(TAG, "Error at adding subtitle " + ex.getMessage());
            ex.printStackTrace();
            callListenerChanged(noMatchType.SUBLANG);
        }

        return false;
    }

    /**
     * Makes the player view visible on the UI thread when one exists; onTracksChanged calls it
     * when a video width is found.
     */
    @Override
    public void show() {
        Log.d(TAG, "show()");
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (mPlayerView != null) {
                        Log.d(TAG, "-----------------------> really show player");
                        mPlayerView.setVisibility(View.VISIBLE);
                    }

                } catch (IllegalStateException ex) {
                    Log.d(TAG, "IllegalStateException: " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Makes the player view invisible on the UI thread when a player exists; onTracksChanged calls
     * it for streams without video width.
     */
    @Override
    public void hide() {
        Log.d(TAG, "hide()");
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {


                if (mMediaPlayer != null) {
                    Log.d(TAG, "dbg: Stavljam seek position na -1 in hide()");
                    Log.d(TAG, "-----------------------> really HIDE player");
                    mPlayerView.setVisibility(View.INVISIBLE);
                }

            }
        });
    }

    /**
     * Shows or hides the subtitle view on the UI thread; setSubtitleLanguage hides it for -1 or
     * when there are no track groups.
     */
    public void setSubtitleVisibility(final boolean state) {
        Log.d(TAG, "setSubtitleVisibility: "+ state);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {


                if (!state) {
                    mSubtitles.setVisibility(View.INVISIBLE);
                } else {
                    mSubtitles.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    @Override
    public void showSubtitle() {

    }

    @Override
    public void hideSubtitle() {

    }

    /**
     * Stamping mLastPlayTime makes a play(String) within mMinPlayDelay of activation go through
     * the deferred path.
     */
    @Override
    public void activate() {
        Log.d(TAG, "activate");
        super.activate();
        mLastPlayTime = System.currentTimeMillis();

        show();
    }

    /**
     * Does nothing when already inactive. Otherwise the base class is deactivated first, then on
     * the UI thread the view is hidden, playback is stopped through miniStop and the shutter is
     * hidden; without a view there is no UI work.
     */
    @Override
    public void deactivate() {
        Log.d(TAG, "deactivate");
        if (!isActive) {
            Log.d(TAG, "Player not active, so not deactivating");
            return;
        }
        super.deactivate();
        if (mPlayerView == null) {
            return;
        }

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "-----------------------> really hide player deacti player");
                try {
                    mPlayerView.setVisibility(View.INVISIBLE);
                    miniStop();
                    if (mPlayerGroup != null) {

                        mPlayerGroup.hideShutter();
                    }
                } catch (IllegalStateException ex) {
                    Log.d(TAG, "IllegalStateException: " + ex.getMessage());
                }
            }

        });

    }

    /**
     * Adds a listener that logs when the view under name is attached to or detached from a window.
     */
    private void setWindowAttachListeners(final String name, View view, final float zorder) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                Log.d(TAG, "onViewAttachedToWindow on View " + name + ": " + v);
                switch (name) {
                    case "playerSurface":
                        Log.d(TAG, "onViewAttachedToWindow set player surface zOrderOnTop false");
                        break;
                    case "qtSurface":
                        Log.d(TAG, "onViewAttachedToWindow set qt Surface setZOrderOnTop true");
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Log.d(TAG, "onViewDetachedToWindow from View " + name + ": " + v);
            }
        });
    }

    /**
     * Below 1000 it prints raw bps, below 1000000 Kbps with two decimals, otherwise Mbps: 800
     * gives 800bps, 45000 gives 45.00Kbps and 2500000 gives 2.50Mbps.
     */
    private String formatBitrate(int bitrate) {
        DecimalFormat decimalFormat = new DecimalFormat("#.00");

        String bitrate_string;
        if(bitrate<1000)
            bitrate_string=bitrate+"bps";
        else if (bitrate<1000000)
            bitrate_string=decimalFormat.format(bitrate/1000.0)+"Kbps";
        else
            bitrate_string=decimalFormat.format(bitrate/1000000.0)+"Mbps";

        return bitrate_string;
    }

    private void deactivateSubPlayers() {
    }

    @Override
    public void setCleanFrameMode(int mode) {

    }

}
