/*
 * Stand-in for the analytics SDK's player adapter base, which is not in this repository. It keeps
 * the state of the view the way its callers rely on (no join before start, no pause before join,
 * stop ends the view) and reports each event with the values it reads from the adapter's getters
 * to the analytics log. The analytics backend is a server that is not here: nothing is sent.
 */
package com.npaw.analytics.video.player

import com.npaw.analytics.utils.Log.analytics
import com.npaw.shared.extensions.Log
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/** What an adapter can tell of its player. */
interface PlayerInfo {
    fun getPlayhead(): Double?
    fun getDuration(): Double?
    fun getBitrate(): Long?
    fun getThroughput(): Long?
    fun getRendition(): String?
    fun getTitle(): String?
    fun getResource(): String?
    fun getPlayerName(): String?
    fun getPlayerVersion(): String?
    fun isLive(): Boolean?
}

/** The view's flags, each readable and settable. */
class PlayerFlags {
    private val started = AtomicBoolean()
    private val joined = AtomicBoolean()
    private val paused = AtomicBoolean()
    private val buffering = AtomicBoolean()
    private val seeking = AtomicBoolean()

    fun isStarted() = started
    fun isJoined() = joined
    fun isPaused() = paused
    fun isBuffering() = buffering
    fun isSeeking() = seeking

    fun reset() = listOf(started, joined, paused, buffering, seeking).forEach { it.set(false) }
}

/** A read-only look at the flags. */
class FlagsState(private val flags: PlayerFlags) {
    fun isStarted() = flags.isStarted().get()
    fun isJoined() = flags.isJoined().get()
    fun isPaused() = flags.isPaused().get()
    fun isAdBreakStarted() = false
}

abstract class PlayerAdapter<T> @JvmOverloads constructor(
    val player: T?,
    private val parentAdapter: PlayerAdapter<*>? = null
) : PlayerInfo {

    val flags = PlayerFlags()
    val flagsState = FlagsState(flags)

    /** The adapter of the content this one belongs to: itself for a video adapter. */
    val videoAdapter: PlayerAdapter<*>?
        get() = parentAdapter ?: this

    open fun registerListeners() { Log.analytics.debug("registerListeners ${getPlayerName()}") }
    open fun unregisterListeners() { Log.analytics.debug("unregisterListeners ${getPlayerName()}") }

    open fun isPlayingAd() = false
    open fun isCustomAdManagementEnabled() = false
    open fun allAdsCompleted() = true

    override fun getPlayhead(): Double? = null
    override fun getDuration(): Double? = null
    override fun getBitrate(): Long? = null
    override fun getThroughput(): Long? = null
    override fun getRendition(): String? = null
    override fun getTitle(): String? = null
    override fun getResource(): String? = null
    override fun getPlayerName(): String? = null
    override fun getPlayerVersion(): String? = null
    override fun isLive(): Boolean? = null
    open fun getAudioCodec(): String? = null
    open fun getVideoCodec(): String? = null
    open fun getDroppedFrames(): Int? = null
    open fun getFramesPerSecond(): Double? = null
    open fun getLatency(): Double? = null
    open fun getPlayRate(): Double? = null

    @JvmOverloads
    open fun fireStart(params: Map<String, String> = emptyMap()) {
        if (flags.isStarted().compareAndSet(false, true)) report("start", params)
    }

    @JvmOverloads
    open fun fireJoin(params: Map<String, String> = emptyMap()) {
        if (flags.isStarted().get() && flags.isJoined().compareAndSet(false, true)) report("join", params)
    }

    open fun firePause() {
        if (flags.isJoined().get() && flags.isPaused().compareAndSet(false, true)) report("pause")
    }

    open fun fireResume() {
        if (flags.isPaused().compareAndSet(true, false)) report("resume")
    }

    open fun fireBufferBegin() {
        if (flags.isJoined().get() && !flags.isSeeking().get() && flags.isBuffering().compareAndSet(false, true))
            report("bufferBegin")
    }

    open fun fireBufferEnd() {
        if (flags.isBuffering().compareAndSet(true, false)) report("bufferEnd")
    }

    open fun fireSeekBegin() {
        if (flags.isJoined().get() && flags.isSeeking().compareAndSet(false, true)) {
            flags.isBuffering().set(false)
            report("seekBegin")
        }
    }

    open fun fireSeekEnd() {
        if (flags.isSeeking().compareAndSet(true, false)) report("seekEnd")
    }

    @JvmOverloads
    open fun fireStop(params: Map<String, String> = emptyMap()) {
        if (flags.isStarted().get()) {
            report("stop", params)
            flags.reset()
        }
    }

    open fun fireStopAfterAdBreakStop() = fireStop()

    open fun fireError(classError: String?, message: String?, metadata: String?) =
        reportError(classError, message, metadata, false)

    open fun fireFatalError(classError: String?, message: String?, metadata: String?) {
        reportError(classError, message, metadata, true)
        fireStop()
    }

    private fun reportError(classError: String?, message: String?, metadata: String?, fatal: Boolean) =
        report("error", mapOf("errorCode" to classError.toString(), "msg" to message.toString(),
            "errorMetadata" to metadata.toString(), "errorLevel" to if (fatal) "fatal" else ""))

    private fun report(event: String, params: Map<String, String> = emptyMap()) {
        val values = JSONObject()
            .put("playhead", getPlayhead()).put("duration", getDuration()).put("bitrate", getBitrate())
            .put("throughput", getThroughput()).put("rendition", getRendition()).put("title", getTitle())
            .put("resource", getResource()).put("player", getPlayerName()).put("playerVersion", getPlayerVersion())
            .put("live", isLive())
        params.forEach { (key, value) -> values.put(key, value) }
        Log.analytics.info("$event $values")
    }
}
