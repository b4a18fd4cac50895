/*
 * Implements every WebRTC PeerConnection observer callback, logging most events at debug level
 * through the p2p logger and leaving the others empty; since the class is open, subclasses can
 * override only the callbacks they need.
 */
package com.npaw.p2p.webrtc

import com.npaw.p2p.extensions.Log.p2p
import com.npaw.shared.extensions.Log

import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver

open class PeerConnectionObserver : org.webrtc.PeerConnection.Observer {
    override fun onSignalingChange(signalingState: org.webrtc.PeerConnection.SignalingState) {
        Log.p2p.debug("SignalingChange: $signalingState")
    }

    override fun onIceConnectionChange(iceConnectionState: org.webrtc.PeerConnection.IceConnectionState) {
        Log.p2p.debug("IceConnectionChange: $iceConnectionState")
    }

    override fun onIceConnectionReceivingChange(b: Boolean) {
        Log.p2p.debug("IceConnectionReceivingChange: $b")
    }

    override fun onIceGatheringChange(iceGatheringState: org.webrtc.PeerConnection.IceGatheringState) {

    }

    /**
     * Gathered candidates are not passed anywhere here, so a subclass must override this to send
     * them on.
     */
    override fun onIceCandidate(iceCandidate: IceCandidate) {

    }

    override fun onIceCandidatesRemoved(iceCandidates: Array<out IceCandidate>) {
        // Only the event is logged; the removed candidates themselves are not listed.
        Log.p2p.debug("IceCandidatesRemoved")
    }

    override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) {
        // Logs only the remote side of the newly selected pair.
        Log.p2p.debug("SelectedCandidatePairChanged: ${event.remote}")
    }

    override fun onAddStream(mediaStream: MediaStream) {
        Log.p2p.debug("StreamAdded")
    }

    override fun onRemoveStream(mediaStream: MediaStream) {
        Log.p2p.debug("StreamRemoved")
    }

    /**
     * Data channels opened by the remote peer are ignored unless a subclass overrides this.
     */
    override fun onDataChannel(dataChannel: DataChannel) {

    }

    override fun onRenegotiationNeeded() {
        Log.p2p.debug("RenegotiationNeeded")
    }

    override fun onAddTrack(rtpReceiver: RtpReceiver, mediaStreams: Array<MediaStream>) {

    }

    /**
     * The standardized ICE state is logged separately from the one in onIceConnectionChange.
     */
    override fun onStandardizedIceConnectionChange(newState: org.webrtc.PeerConnection.IceConnectionState) {
        Log.p2p.debug("StandardizedIceConnectionChange: $newState")
    }

    override fun onConnectionChange(connectionState: org.webrtc.PeerConnection.PeerConnectionState) {

    }

    override fun onTrack(transceiver: RtpTransceiver) {

    }
}
