/*
 * Collects playback statistics from ExoPlayer analytics callbacks. Dropped frames and loaded bytes
 * add up across events, while the bitrate estimate and the codecs keep only the latest value.
 * Callers read the public getters and call reset to start counting again.
 */
package com.npaw.exoplayer

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation

open class ExoPlayerAnalyticsListener : AnalyticsListener {

    // -1 means no dropped frames have been reported yet
    var droppedFrames = -1
        private set

    var totalBytesAccumulated = 0L
        private set

    var bitrateEstimate = 0L
        private set

    var videoCodec: String? = null
        private set

    var audioCodec: String? = null
        private set

    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
        // maxOf turns the -1 sentinel into 0 before adding. A first report of 3 frames gives 3,
        // and a later report of 2 gives 5.
        this.droppedFrames = maxOf(this.droppedFrames, 0) + droppedFrames
    }

    override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
        totalBytesAccumulated += totalBytesLoaded
        this.bitrateEstimate = bitrateEstimate
    }

    override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
        // Holds format.codecs of the newest video input format, which may be null.
        videoCodec = format.codecs
    }

    override fun onAudioInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
        audioCodec = format.codecs
    }

    fun reset() {
        droppedFrames = -1
        totalBytesAccumulated = 0L
        bitrateEstimate = 0L
        videoCodec = null
        audioCodec = null
    }

}
