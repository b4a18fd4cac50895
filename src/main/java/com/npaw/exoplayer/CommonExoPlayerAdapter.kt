/*
 * Reports an ExoPlayer's playback to the analytics adapter base class. It registers itself as the
 * player's listener and analytics listener, and turns play-when-ready changes, playback states and
 * position discontinuities into start, join, buffer, seek, pause and stop events. Player
 * exceptions become error events with JSON metadata. Reads of player state go through
 * TaskUtil.runSyncIn on the player's application looper, while codec, dropped-frame and bitrate
 * figures come from the shared ExoPlayerAnalyticsListener. A join timer polls the playhead after
 * starts and fires join once playback has moved, and every stop clears startPlayhead and resets
 * the shared listener.
 */
package com.npaw.exoplayer

import android.content.Context
import android.media.MediaCodec
import android.media.MediaDrm
import android.os.Build
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoTimeoutException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.mediacodec.MediaCodecDecoderException
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.HttpDataSource.HttpDataSourceException
import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException
import com.npaw.analytics.utils.Log.analytics
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.analytics.video.player.PlayerInfo
import com.npaw.core.util.StringUtil
import com.npaw.core.util.Timer
import com.npaw.core.util.thread.TaskUtil
import com.npaw.shared.extensions.Log
import org.json.JSONObject

/**
 * Subclasses may override the index, ad, listener and state hooks, but registerListeners is final,
 * so registration always adds the listeners and builds the join timer. The init block runs it
 * during construction, so any overridden hook it reaches runs before the subclass's own fields are
 * initialised.
 */
abstract class CommonExoPlayerAdapter(
    context: Context?,
    player: ExoPlayer?,
    protected val analyticsListener: ExoPlayerAnalyticsListener = ExoPlayerAnalyticsListener()
) : PlayerAdapter<ExoPlayer>(player, null), PlayerInfo, Player.Listener, AnalyticsListener {

    /**
     * Media item index stored by fireStart. onPositionDiscontinuity fires a stop when the player's
     * index differs from it, or cannot be read: e.g. stored 0 and an automatic move to item 1
     * stops the view, and the following fireStart stores 1.
     */
    private var currentWindowIndex = 0

    /**
     * If `true` forces Exoplayer adapter to ignore any media item removal from playlist.
     * Set to `false` to allow Exoplayer adapter to detect the end of playhead when it removes
     * the items from the media source playlist.
     */
    var ignoreMediaItemRemovals: Boolean = false
        set(value) {
            field = value
            if(!value) {
                // Stop ignoring the next media item removal when turned off
                ignoreNextMediaItemRemoval = value
            }
        }
    /**
     * When true, the next removal discontinuity (with ignoreMediaItemRemovals off) fires no stop
     * and clears this flag, so it covers exactly one removal.
     */
    private var ignoreNextMediaItemRemoval: Boolean = false

    /**
     * Built by initJoinTimer during registration. It is started by fireStart before the first
     * start and after each non-removal discontinuity outside an ad, stopped once join fires, and
     * destroyed on unregister.
     */
    private var joinTimer: Timer? = null
    /**
     * Playhead in milliseconds, refreshed by getPlayhead only outside ads, so during an ad the
     * position from before the ad keeps being reported.
     */
    var lastPosition: Long = 0L
    /**
     * Read and cleared only in stateChangedBuffering: when true, one buffering state fires no
     * buffer begin.
     */
    private var skipNextBuffer: Boolean = false
    /**
     * Set by handlePlayerError so that stateChangedIdle skips the stop for the IDLE state that
     * follows an error; stateChangedIdle clears it on every call.
     */
    private var skipStateChangedIdle: Boolean = false
    var bandwidthMeter: BandwidthMeter? = null
    /**
     * Playhead in seconds taken right after a discontinuity-driven start; the join timer fires
     * join only once the playhead moves past it. reset sets it back to 0.0.
     */
    internal var startPlayhead: Double = 0.0

    /**
     * Fields declared above this block are already set when it runs; a field with an initialiser
     * declared below it would overwrite what registration assigns, such as joinTimer.
     */
    init {
        // A bandwidth meter is only of use when it is the one the player feeds, so none is built
        // here: without one, the throughput is the player's own estimate from the listener.
        registerListeners()
    }

    /**
     * getBitrate falls back to this value when the player has no video format, and getThroughput
     * uses it when no bandwidth meter is set.
     */
    val bitrateEstimate: Long
        get() = analyticsListener.bitrateEstimate

    val totalBytesAccumulated: Long
        get() = analyticsListener.totalBytesAccumulated

    /**
     * Unlike the other handlers, this one builds the name from the plain error code name plus the
     * timeout operation in brackets, not from the coded name built by handlePlayerError.
     */
    private fun exoTimeoutException(
        classError: String?,
        errorCodeName: String?,
        errorCodeMetadata: JSONObject?,
        error: ExoTimeoutException?
    ) {
        fireFatalError(classError, "$errorCodeName (${error?.timeoutOperation})", errorCodeMetadata.toString())
    }

    /**
     * Adds the request URI and the exception type as OPEN, READ or CLOSE before firing a fatal
     * error; any other type value returns without firing anything.
     */
    private fun httpDataSourceException(
        classError: String?,
        errorMessage: String?,
        errorCodeMetadata: JSONObject?,
        specificException: HttpDataSourceException
    ) {
        val dataSpec = specificException.dataSpec
        val uri = dataSpec.uri
        errorCodeMetadata?.put("dataSpec.uri", uri)

        when(specificException.type) {
            HttpDataSourceException.TYPE_OPEN -> {
                errorCodeMetadata?.put("HttpDataSourceException.type", "OPEN")
            }
            HttpDataSourceException.TYPE_READ -> {
                errorCodeMetadata?.put("HttpDataSourceException.type", "READ")
            }
            HttpDataSourceException.TYPE_CLOSE -> {
                errorCodeMetadata?.put("HttpDataSourceException.type", "CLOSE")
            } else -> return
        }
        fireFatalError(classError, errorMessage, errorCodeMetadata.toString())
    }

    /**
     * Any earlier timer is destroyed first, so registering again leaves a single timer running.
     */
    private fun initJoinTimer(){
        joinTimer?.destroy()
        joinTimer = Timer(object : Timer.TimerEventListener{
            override fun onTimerEvent(delta: Long) {
                // Each tick moves onto the player's application looper before checking, because
                // onJoin reads player state.
                TaskUtil.runSyncIn(player?.applicationLooper) {
                    onJoin()
                }
            }

            private fun onJoin(){
                // No join is fired during an ad break; the timer keeps ticking until the break
                // ends.
                if(videoAdapter?.flagsState?.isAdBreakStarted() == true){
                    return
                }
                // Join needs progress: with startPlayhead 12.0, a playhead of 12.5 fires join,
                // while 12.0 waits. Live playheads are -1.0, so live content relies on the READY
                // check below instead.
                val playhead = getPlayhead()
                if(playhead != null) {
                    if(playhead > startPlayhead) {
                        joinAndStopTimer()
                    }
                }

                if(isLive() == true && player?.playbackState == ExoPlayer.STATE_READY){
                    joinAndStopTimer()
                }
            }

        }, 20)
    }

    /**
     * HTTP status failures are reported through fireError rather than fireFatalError. The metadata
     * carries the URI, the response message when there is one, and the status code.
     */
    private fun invalidResponseCodeException(
        classError: String?,
        errorMessage: String?,
        errorCodeMetadata: JSONObject?,
        specificException: InvalidResponseCodeException
    ) {
        val dataSpec = specificException.dataSpec
        val uri = dataSpec.uri
        errorCodeMetadata?.put("dataSpec.uri", uri)

        val responseMessage = specificException.responseMessage
        if (responseMessage != null) {
            errorCodeMetadata?.put("responseMessage", responseMessage)
        }
        val responseCode = specificException.responseCode
        errorCodeMetadata?.put("responseCode", responseCode)

        fireError(classError, errorMessage, errorCodeMetadata.toString())
    }


    /**
     * Join is fired only between start and join, so ticks or calls after join just stop the timer.
     * The timer is stopped in every case.
     */
    internal fun joinAndStopTimer() {
        if(flags.isStarted().get() && !flags.isJoined().get()) {
            fireJoin()
            Log.analytics.debug("Detected join time at playhead: ${getPlayhead()}")
        }

        joinTimer?.stop()
    }

    /**
     * The reported name is the first MediaDrmErrorCodes entry whose errorCode matches the
     * exception's code, followed by that numeric code in brackets.
     */
    private fun mediaCodecCryptoException(
        classError: String?,
        errorMessage: String?,
        errorCodeMetadata: JSONObject?,
        specificException: MediaCodec.CryptoException
    ) {
        val errorCodeDRMName = MediaDrmErrorCodes.values().firstOrNull { errorDRM ->
            errorDRM.errorCode == specificException.errorCode
        }
        val customErrorCode = "${errorCodeDRMName?.name} (${specificException.errorCode})"

        // Only for insufficient output protection is the Widevine DRM queried for the HDCP level.
        // Any failure during that lookup is swallowed, so the fatal error below is still fired.
        if (specificException.errorCode == MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION) {
            try {
                val mediaDrm = MediaDrm(C.WIDEVINE_UUID)
                // Below API 28 the level is a property string mapped to an HDCPLevelCodes entry.
                // From API 28 on, connectedHdcpLevel gives an int, or 0 if the call throws.
                val hdcpLevelValue: Any = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    when (runCatching { mediaDrm.getPropertyString("hdcpLevel") }.getOrNull()) {
                        "Disconnected" -> HDCPLevelCodes.HDCP_NO_DIGITAL_OUTPUT
                        "HDCP-1.x" -> HDCPLevelCodes.HDCP_V1
                        "HDCP-2", "HDCP-2.0" -> HDCPLevelCodes.HDCP_V2
                        "HDCP-2.1" -> HDCPLevelCodes.HDCP_V2_1
                        "HDCP-2.2" -> HDCPLevelCodes.HDCP_V2_2
                        "HDCP-2.3" -> HDCPLevelCodes.HDCP_V2_3
                        "Unprotected" -> HDCPLevelCodes.HDCP_NONE
                        else -> HDCPLevelCodes.HDCP_LEVEL_UNKNOWN
                    }
                } else {
                    runCatching { mediaDrm.connectedHdcpLevel }.getOrDefault(0)
                }
                // MediaDrm.close exists only from API 28; older releases free the session with
                // release.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    mediaDrm.close()
                } else {
                    mediaDrm.release()
                }

                // Older APIs give the level code directly, newer ones give its numeric level
                val levelHDCP = hdcpLevelValue as? HDCPLevelCodes
                    ?: HDCPLevelCodes.values().firstOrNull { it.level == hdcpLevelValue }

                // When no entry matches the read value, no hdcpLevel key is added.
                if(levelHDCP != null) {
                    errorCodeMetadata?.put("hdcpLevel", levelHDCP.name)
                }

            } catch (_: Exception) {
                // No_op
            }
        }

        fireFatalError(classError, customErrorCode, errorCodeMetadata.toString())
    }

    private fun mediaCodecDecoderException(
        classError: String?,
        errorMessage: String?,
        errorCodeMetadata: JSONObject?,
        mediaCodecDecoderException: MediaCodecDecoderException
    ) {
        val mediaCodecInfo = mediaCodecDecoderException.codecInfo
        if (mediaCodecInfo != null) {
            errorCodeMetadata?.put("codecInfo", mediaCodecInfo)
        }
        val diagnosticInfo = mediaCodecDecoderException.diagnosticInfo
        if (diagnosticInfo != null) {
            errorCodeMetadata?.put("diagnosticInfo", diagnosticInfo)
        }

        fireFatalError(classError, errorMessage, errorCodeMetadata.toString())
    }

    /**
     * Beyond the codec and diagnostic info shared with decoder exceptions, this handler also
     * records the MIME type and whether a secure decoder was required.
     */
    private fun mediaCodecRendererDecoderInitializationException(
        classError: String?,
        errorMessage: String?,
        errorCodeMetadata: JSONObject?,
        mediaCodecRendererDecoderInitializationException: DecoderInitializationException
    ) {
        val mediaCodecInfo = mediaCodecRendererDecoderInitializationException.codecInfo
        if (mediaCodecInfo != null) {
            errorCodeMetadata?.put("codecInfo", mediaCodecInfo)
        }
        val diagnosticInfo = mediaCodecRendererDecoderInitializationException.diagnosticInfo
        if (diagnosticInfo != null) {
            errorCodeMetadata?.put("diagnosticInfo", diagnosticInfo)
        }
        val mimeType = mediaCodecRendererDecoderInitializationException.mimeType
        errorCodeMetadata?.put("mimeType", mimeType)

        val secureDecoderRequired = mediaCodecRendererDecoderInitializationException.secureDecoderRequired
        errorCodeMetadata?.put("secureDecoderRequired", secureDecoderRequired)

        fireFatalError(classError, errorMessage, errorCodeMetadata.toString())
    }

    /**
     * Stores the item index before the base start, so later discontinuity checks compare against
     * the item that started. The join timer is started only while flagsState does not report a
     * start.
     */
    override fun fireStart(params: Map<String, String>) {
        getCurrentWindowIndex()?.let {
            currentWindowIndex = it
        }

        if(!flagsState.isStarted()) {
            joinTimer?.start()
        }
        super.fireStart(params)
    }

    /**
     * Both stop paths call the base first and then reset, so the next view's join check compares
     * against a startPlayhead of 0.0.
     */
    override fun fireStop(params: Map<String, String>) {
        super.fireStop(params)
        reset()
    }

    override fun fireStopAfterAdBreakStop() {
        super.fireStopAfterAdBreakStop()
        reset()
    }

    override fun getAudioCodec(): String? {
        return analyticsListener.audioCodec ?: super.getAudioCodec()
    }

    /**
     * Uses the bitrate of the current video format, falling back to the listener's estimate when
     * there is no player or format. A format with no known bitrate reports Format.NO_VALUE (-1);
     * getThroughput discards it through its positive check.
     */
    override fun getBitrate(): Long? {
        return (TaskUtil.runSyncIn(player?.applicationLooper) {
            player?.videoFormat
        })?.bitrate?.toLong() ?: bitrateEstimate
    }

    open fun getCurrentWindowIndex(): Int? {
        return TaskUtil.runSyncIn(player?.applicationLooper) {
            player?.currentMediaItemIndex
        }
    }

    override fun getDroppedFrames(): Int? = analyticsListener.droppedFrames

    /**
     * Duration in seconds: e.g. 90500 ms gives 90.5. C.TIME_UNSET, an unknown duration, falls back
     * to the base value.
     */
    override fun getDuration(): Double? {
        return (TaskUtil.runSyncIn(player?.applicationLooper) {
            player?.duration
        })?.takeIf { milli ->
            milli != C.TIME_UNSET
        }?.let { it / 1000.0 } ?: super.getDuration()
    }

    override fun getFramesPerSecond(): Double? {
        return TaskUtil.runSyncIn(player?.applicationLooper) {
            player?.videoFormat?.frameRate?.toDouble()
        }
    }

    /**
     * Null unless there is a player and the video adapter reports live content. Otherwise the live
     * offset in milliseconds is converted to seconds, with 0.0 when the offset is missing.
     */
    override fun getLatency(): Double? {
        return takeIf {
            player != null && videoAdapter?.isLive() == true
        }?.let {
            TaskUtil.runSyncIn(player?.applicationLooper) {
                (player?.currentLiveOffset?.toDouble() ?: 0.0) / 1000.0
            }
        }
    }

    /**
     * A paused view reports 0.0 whatever the player's speed is. Otherwise the playback speed is
     * returned, or 1.0 when there is no player.
     */
    override fun getPlayRate(): Double? {
        if (flags.isPaused().get()) {
            return 0.0
        }

        return TaskUtil.runSyncIn(player?.applicationLooper) {
            player?.playbackParameters?.speed?.toDouble() ?: 1.0
        }
    }

    override fun getPlayerName(): String = "ExoPlayer"

    /**
     * Reads ExoPlayerLibraryInfo.VERSION by reflection, so the result follows the library on the
     * classpath; if the lookup fails, the fixed fallback string is used.
     */
    override fun getPlayerVersion(): String {
        val versionName = runCatching {
            val exoPlayerLibraryInfo = Class.forName("com.google.android.exoplayer2.ExoPlayerLibraryInfo")
            exoPlayerLibraryInfo.getField("VERSION").get(null) as String
        }.getOrDefault("2.16.0")

        return "ExoPlayer-$versionName"
    }

    /**
     * Live content returns -1.0 without touching lastPosition. Otherwise lastPosition is refreshed
     * outside ads and converted to seconds: e.g. 65250 ms gives 65.25. With no player, the last
     * stored value is returned.
     */
    override fun getPlayhead(): Double? {
        if(videoAdapter?.isLive() == true) {
            // If live content, return -1
            return -1.0
        }

        TaskUtil.runSyncIn(player?.applicationLooper) {
            if (!isExoPlayerPlayingAd()) {
                // Do not track last position while playing ad.
                player?.let {
                    lastPosition = it.currentPosition
                }
            }
        }

        return lastPosition.toDouble() / 1000.0
    }

    override fun getRendition(): String? {
        return TaskUtil.runSyncIn(player?.applicationLooper) {
            player?.videoFormat?.let { format ->
                StringUtil.rendition(
                    format.height,
                    format.width,
                    format.bitrate
                )
            }
        }
    }

    override fun getResource(): String {
        return TaskUtil.runSyncIn(player?.applicationLooper) {
            player?.currentMediaItem?.localConfiguration?.uri
        }.toString()
    }

    override fun getThroughput(): Long? {
        // Throughput is -1 unless a positive bitrate is known; a bandwidth meter that the
        // integrator set wins over the player's own estimate from the listener.
        val bitrate = getBitrate()?.takeIf { bitrate -> bitrate > 0 }
        // E.g. a format bitrate of 2000000 with no meter set returns the listener's estimate. A
        // bitrate of 0, of -1 or of none returns -1, even when an estimate exists.
        return bitrate?.let {
            (bandwidthMeter?.bitrateEstimate ?: bitrateEstimate)
        } ?: -1
    }

    override fun getTitle(): String? {
        return TaskUtil.runSyncIn(player?.applicationLooper) {
            player?.currentMediaItem?.mediaMetadata?.title?.toString()
        }
    }

    override fun getVideoCodec(): String? {
        return analyticsListener.videoCodec ?: super.getVideoCodec()
    }

    /**
     * Entry point for player exceptions. The name becomes "name (code)" when a code is given, e.g.
     * code 2001 with name X gives "X (2001)", and is just the name otherwise. Dispatch then goes
     * by the exception's cause to a handler that adds fields and fires the error.
     */
    fun handlePlayerError(
        classError: String?,
        errorCode: String?,
        errorCodeName: String?,
        error: Exception
    ) {
        val customErrorName = errorCode?.let {
            "$errorCodeName ($it)"
        } ?: kotlin.run {
            errorCodeName
        }

        val errorCodeMetadata = JSONObject().apply {
            put("error.message", error.message)
            put("error.trace", error.stackTraceToString().take(10000))
        }

        try {
            // InvalidResponseCodeException is a subclass of HttpDataSourceException, so it must be
            // tested first, or its status code and message would never be recorded.
            when(val specificException = error.cause) {
                is InvalidResponseCodeException -> {
                    invalidResponseCodeException(classError, customErrorName, errorCodeMetadata, specificException)
                }
                is HttpDataSourceException -> {
                    httpDataSourceException(classError, customErrorName, errorCodeMetadata, specificException)
                }
                is UnrecognizedInputFormatException -> {
                    unrecognizedInputFormatException(classError, customErrorName, errorCodeMetadata, specificException)
                }
                is BehindLiveWindowException -> {
                    // Falling behind the live window is reported as a non-fatal error.
                    fireError(classError, customErrorName, errorCodeMetadata.toString())
                }
                is DecoderInitializationException -> {
                    mediaCodecRendererDecoderInitializationException(classError, customErrorName, errorCodeMetadata, specificException)
                }
                is MediaCodecDecoderException -> {
                    mediaCodecDecoderException(classError, customErrorName, errorCodeMetadata, specificException)
                }
                is MediaCodec.CryptoException -> {
                    mediaCodecCryptoException(classError, customErrorName, errorCodeMetadata, specificException)
                }
                is ExoTimeoutException -> {
                    exoTimeoutException(classError, errorCodeName, errorCodeMetadata, specificException)
                }
                else -> {
                    fireFatalError(classError, customErrorName, errorCodeMetadata.toString())
                }
            }
        } catch (_: Exception) {
            // If a handler throws, a fatal error is fired with whatever metadata had been gathered
            // up to that point.
            fireFatalError(classError, customErrorName, errorCodeMetadata.toString())
        }

        // Skip the next IDLE state so no stop is fired after the error.
        skipStateChangedIdle = true
        Log.analytics.debug("onPlayerError: $error")
    }

    /**
     * True when the base reports an ad or the player itself is in one; false when there is no
     * player.
     */
    open fun isExoPlayerPlayingAd(): Boolean {
        if(isPlayingAd()) {
            return true
        }

        return TaskUtil.runSyncIn(player?.applicationLooper) {
            player?.isPlayingAd
        } ?: false
    }

    override fun isLive(): Boolean {
        return TaskUtil.runSyncIn(player?.applicationLooper) {
            player?.isCurrentMediaItemLive
        } ?: false
    }

    /**
     * A play request fires start and then resume, in that order; dropping play-when-ready fires
     * pause.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        if (playWhenReady) {
            fireStart()
            fireResume()
        } else {
            firePause()
        }
        Log.analytics.debug("onPlayWhenReadyChanged: playWhenReady - $playWhenReady, reason - $reason")
    }

    /**
     * READY ends join, seek and buffer together. ENDED stops the view unless an ad is playing,
     * using the after-ad-break stop when custom ad management still has ads pending. IDLE is only
     * logged here.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        val stateToLog: String = when (playbackState) {
            ExoPlayer.STATE_READY -> {
                stateChangedReady()
                "STATE_READY"
            }
            ExoPlayer.STATE_BUFFERING -> {
                stateChangedBuffering()
                "STATE_BUFFERING"
            }
            ExoPlayer.STATE_ENDED -> {
                if (!isPlayingAd()) {
                    if (isCustomAdManagementEnabled() && !allAdsCompleted()) {
                        Log.analytics.verbose("ad not playing... firing stop after ad break stop")
                        fireStopAfterAdBreakStop()
                    } else {
                        fireStop()
                    }
                } else {
                    Log.analytics.verbose("playing ad... ignoring fire stop...")
                }
                "STATE_ENDED"
            }
            ExoPlayer.STATE_IDLE -> "STATE_IDLE"
            else -> "UNKNOWN $playbackState"
        }
        Log.analytics.debug("onPlaybackStateChanged() $stateToLog")
    }

    /**
     * Two checks can each fire a stop: a change or loss of the item index, and a removal that is
     * not being ignored. A seek fires seek begin. Any non-removal discontinuity outside an ad then
     * fires start, records the start playhead used for join detection and restarts the join timer.
     */
    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
       val windowIndex = getCurrentWindowIndex()
        if (windowIndex == null || windowIndex != currentWindowIndex) {
            onDiscontinuityStop()
        }

        // With ignoreMediaItemRemovals on, removals never fire a stop here, although the index
        // check above still can.
        if( reason == Player.DISCONTINUITY_REASON_REMOVE && !ignoreMediaItemRemovals) {
            // Allow media source to detect when playlist is ended.
            if(!ignoreNextMediaItemRemoval) {
                onDiscontinuityStop()
            } else {
                // If ignore next item removal is enabled then reset
                // flag after first item removal ignored.
                ignoreNextMediaItemRemoval = false
            }
        }

        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            fireSeekBegin()
        }

        if(reason != Player.DISCONTINUITY_REASON_REMOVE && !isExoPlayerPlayingAd()) {
            fireStart()
            getPlayhead()?.let {
                startPlayhead = it
            }
            joinTimer?.start()
        }
    }

    /**
     * Final, so subclasses change registration only through addListenersToPlayer. The join timer
     * is rebuilt on each call.
     */
    final override fun registerListeners() {
        super.registerListeners()
        addListenersToPlayer()
        initJoinTimer()
    }

    /**
     * Reverses addListenersToPlayer on the application looper, for this adapter in both listener
     * roles and for the shared analytics listener.
     */
    protected open fun removeListenersFromPlayer() {
        TaskUtil.runSyncIn(player?.applicationLooper) {
            player?.removeListener(this)
            player?.removeAnalyticsListener(this)
            player?.removeAnalyticsListener(analyticsListener)
        }
    }

    /**
     * Buffering while play is requested and no ad is playing fires start first. Buffer begin
     * follows unless an ad is playing or skipNextBuffer is set, and skipNextBuffer is cleared
     * either way, so it swallows only one buffering state.
     */
    protected open fun stateChangedBuffering() {
        TaskUtil.runSyncIn(player?.applicationLooper) {
            if (player?.playWhenReady == true && !isExoPlayerPlayingAd()) {
                fireStart()
            }

            if (!isExoPlayerPlayingAd() && !skipNextBuffer) {
                fireBufferBegin()
            }
            skipNextBuffer = false
        }
    }

    /**
     * Fires stop for IDLE unless an error just set skipStateChangedIdle or custom ad management is
     * on. The skip flag clears either way, so it covers a single IDLE state.
     */
    protected open fun stateChangedIdle() {
        if(!skipStateChangedIdle && !isCustomAdManagementEnabled()) {
            fireStop()
        }
        skipStateChangedIdle = false
    }

    private fun stateChangedReady() {
        fireJoin()
        fireSeekEnd()
        fireBufferEnd()
    }

    private fun reset() {
        startPlayhead = 0.0
        analyticsListener.reset()
    }

    /**
     * Listeners come off first; then the timer is destroyed and cleared before the base
     * unregisters, so no tick reaches the adapter afterwards.
     */
    override fun unregisterListeners() {
        removeListenersFromPlayer()

        joinTimer?.destroy()
        joinTimer = null

        super.unregisterListeners()
    }

    private fun unrecognizedInputFormatException(
        classError: String?,
        errorMessage: String?,
        errorCodeMetadata: JSONObject?,
        specificException: UnrecognizedInputFormatException
    ) {
        errorCodeMetadata?.put("uri", specificException.uri)

        fireFatalError(classError, errorMessage, errorCodeMetadata.toString())
    }

    /**
     * Sends playhead -1 as a stop parameter. With custom ad management on, nothing is fired.
     */
    private fun onDiscontinuityStop() {
        if (!isCustomAdManagementEnabled()) {
            val params = mutableMapOf<String, String>()
            params["playhead"] = "-1"
            fireStop(params)
        }
    }

    /**
     * Runs on the application looper and registers this adapter for player and analytics
     * callbacks, plus the shared listener it reads bitrate, codec and frame figures from. It is
     * reached from the constructor through registerListeners.
     */
    protected open fun addListenersToPlayer() {
        TaskUtil.runSyncIn(player?.applicationLooper) {
            player?.addListener(this)
            player?.addAnalyticsListener(this)
            player?.addAnalyticsListener(analyticsListener)
        }
    }
}
