/*
 * Wraps one native WebRTC peer connection and its data channel, carrying out offer/answer
 * signaling and ICE candidate exchange with a single remote peer. connect must run first: it
 * builds the native connection, creates a data channel only on the initiator side, and prepares
 * the one SdpObserver that every create and set call shares. When an SDP is created, the observer
 * sets it as the local description and completes a job that offer and getSdpDescription wait on.
 * Remote candidates are queued until both descriptions are in place and are added directly after
 * that. State changes, local candidates and received data are reported through the two constructor
 * callbacks.
 */
package com.npaw.p2p.webrtc

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.npaw.p2p.extensions.Log.p2p
import com.npaw.p2p.models.webrtc.Candidate
import com.npaw.p2p.models.webrtc.Offer
import com.npaw.p2p.models.webrtc.PeerConnectionEvent
import com.npaw.p2p.models.webrtc.PeerDataEvent
import com.npaw.p2p.utils.Constants.WSActionType
import com.npaw.p2p.utils.IceCandidateUtil
import com.npaw.shared.extensions.Log
import java.nio.ByteBuffer
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection.IceGatheringState
import org.webrtc.PeerConnection.PeerConnectionState
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * isInitiator decides which side creates the data channel, which channel send uses, and which
 * description onSetSuccess waits for before flushing candidates.
 */
class PeerConnection(
    private val offerId: String,
    private val isInitiator: Boolean,
    private var iceServers: List<org.webrtc.PeerConnection.IceServer>,
    private val onPeerConnectionEvent: (PeerConnectionEvent, String, JsonObject?) -> Unit,
    private val onPeerDataEvent: (PeerDataEvent, ByteBuffer?, PeerConnection) -> Unit
) {
    /**
     * While this is null, connection events are not raised and candidate messages go out without a
     * to_peer_id.
     */
    var id: String? = null

    /**
     * Set to true by the first flush and never reset, so from then on incoming candidates skip the
     * queue.
     */
    private var addIceImmediately = false
    private val iceCandidatesQueue = mutableListOf<IceCandidate>()
    /**
     * Only assigned by connect, so calling offer or getSdpDescription before connect throws. It
     * completes on the first created SDP.
     */
    private lateinit var createdSdpJob: CompletableJob
    /**
     * Every locally gathered candidate is kept here for the NAT check run when gathering
     * completes.
     */
    private val localCandidates = mutableListOf<IceCandidate>()
    private lateinit var localSdp: SessionDescription

    private var peerConnection: org.webrtc.PeerConnection? = null
    private var localDataChannel: DataChannel? = null
    private var remoteDataChannel: DataChannel? = null

    private var sdpObserver: SdpObserver? = null
    private var sdpMediaConstraints: MediaConstraints? = null
    private var connectionStatus = PeerConnectionStatus.NEW

    fun connect(factory: PeerConnectionFactory, infoHash: String) {
        createPeerConnection(factory, infoHash)

        if (isInitiator) {
            createDataChannel()
        }

        createSdpObserver()
    }

    /**
     * Any earlier native connection is closed and disposed before being replaced, so calling
     * connect again does not leave the old one open.
     */
    private fun createPeerConnection(factory: PeerConnectionFactory, infoHash: String) {
        val rtcConfig = org.webrtc.PeerConnection.RTCConfiguration(iceServers)

        val pcObserver = object : PeerConnectionObserver() {
            override fun onConnectionChange(newState: PeerConnectionState) {
                when (newState) {
                    PeerConnectionState.CONNECTED -> {
                        connectionStatus = PeerConnectionStatus.CONNECTED
                        id?.let { onPeerConnectionEvent(PeerConnectionEvent.PEER_CONNECTED, it, null) }
                    }
                    PeerConnectionState.DISCONNECTED -> {
                        connectionStatus = PeerConnectionStatus.DISCONNECTED
                        id?.let { onPeerConnectionEvent(PeerConnectionEvent.PEER_DISCONNECTED, it, null) }
                        // A disconnect or failure tears down the whole object, so this instance
                        // cannot reconnect afterwards.
                        close()
                    }
                    PeerConnectionState.FAILED -> {
                        connectionStatus = PeerConnectionStatus.FAILED
                        id?.let { onPeerConnectionEvent(PeerConnectionEvent.CONNECTION_FAILED, it, null) }
                        close()
                    }
                    PeerConnectionState.NEW -> {
                        connectionStatus = PeerConnectionStatus.NEW
                    }
                    PeerConnectionState.CLOSED -> {
                        connectionStatus = PeerConnectionStatus.CLOSED
                    }
                    PeerConnectionState.CONNECTING -> {
                        connectionStatus = PeerConnectionStatus.CONNECTING
                    }
                }
                Log.p2p.debug("onConnectionChange: $newState")
            }

            override fun onIceGatheringChange(newState: IceGatheringState) {
                Log.p2p.debug("onIceGatheringChange: $newState")

                if (IceGatheringState.COMPLETE == newState) {
                    // Candidates with a related port are grouped by it; one local port mapped to
                    // several public ports means a symmetric NAT, which peers cannot pass.
                    val grouped = mutableMapOf<Int?, MutableList<Candidate>>()

                    localCandidates.forEach {
                        // Candidates that fail to parse, or whose related port is 0, are left out
                        // of the check.
                        IceCandidateUtil.parse(it.sdp)?.takeIf { candidate -> candidate.relPort.toInt() != 0 }?.let { candidate ->
                            val group = grouped.getOrPut(candidate.relPort.toInt()) { mutableListOf() }
                            // Repeated public ports are dropped. For example, relPort 50000 seen
                            // with ports 60001, 60001 and 60002 gives the group [60001, 60002],
                            // which has size 2 and raises CONNECTION_FAILED below; the connection
                            // itself is not closed here.
                            if (group.none { other -> other.port == candidate.port }) group.add(candidate)
                        }
                    }

                    if (grouped.values.any { it.size > 1 }) {
                        id?.let { onPeerConnectionEvent(PeerConnectionEvent.CONNECTION_FAILED, it, null) }
                    }
                }
            }

            // Each candidate is sent at once in its own message, with a one-element candidates
            // array, instead of being batched.
            override fun onIceCandidate(iceCandidate: IceCandidate) {
                localCandidates.add(iceCandidate)

                val message = JsonObject()

                message.addProperty("action", WSActionType.CANDIDATES)
                message.addProperty("offer_id", offerId)
                message.addProperty("info_hash", infoHash)

                id?.let { message.addProperty("to_peer_id", it) }

                val candidateJson = JsonObject()

                candidateJson.addProperty("type", "candidate")
                candidateJson.addProperty("label", iceCandidate.sdpMLineIndex)
                candidateJson.addProperty("id", iceCandidate.sdpMid)
                candidateJson.addProperty("candidate", iceCandidate.sdp)

                val candidates = JsonArray()
                candidates.add(candidateJson)

                message.add("candidates", candidates)

                Log.p2p.debug("sending candidate to id $id $message")

                // With no id yet, an empty string is passed as the target.
                onPeerConnectionEvent(PeerConnectionEvent.SEND_TO_TRACKER, id ?: "", message)
            }

            // Fires when the other side opens a channel. Only the non-initiator's send uses this
            // channel.
            override fun onDataChannel(dataChannel: DataChannel) {
                remoteDataChannel = dataChannel

                remoteDataChannel?.registerObserver(object : DataChannel.Observer {
                    override fun onBufferedAmountChange(previousAmount: Long) {
                        Log.p2p.verbose("dataChannel: onBufferedAmountChange: $previousAmount")
                    }

                    override fun onStateChange() {
                        Log.p2p.debug("onStateChange: remote data channel state: ${remoteDataChannel?.state()}")

                        // Reads the parameter rather than the field, so the check keeps working
                        // after close sets remoteDataChannel to null.
                        if (dataChannel.state() == DataChannel.State.OPEN) {
                            onPeerDataEvent(PeerDataEvent.DATA_CHANNEL_OPENED, null, this@PeerConnection)
                        }
                    }

                    override fun onMessage(buffer: DataChannel.Buffer) {
                        Log.p2p.verbose("Received message")
                        onPeerDataEvent(PeerDataEvent.P2P_DATA_RECEIVED, buffer.data, this@PeerConnection)
                    }
                })
            }
        }

        peerConnection?.close()
        peerConnection?.dispose()
        peerConnection = factory.createPeerConnection(rtcConfig, pcObserver)
    }

    private fun createDataChannel() {
        // The observer is removed first so a replaced channel no longer reports events.
        localDataChannel?.unregisterObserver()
        localDataChannel = peerConnection?.createDataChannel("dataChannel", DataChannel.Init())

        localDataChannel?.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {
                Log.p2p.verbose("dataChannel: onBufferedAmountChange: $previousAmount")
            }

            override fun onStateChange() {
                Log.p2p.debug("dataChannel: onStateChange: ${localDataChannel?.state()}")

                if (localDataChannel?.state() == DataChannel.State.OPEN) {
                    onPeerDataEvent(PeerDataEvent.DATA_CHANNEL_OPENED, null, this@PeerConnection)
                }
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                onPeerDataEvent(PeerDataEvent.P2P_DATA_RECEIVED, buffer.data, this@PeerConnection)
            }
        })
    }

    private fun createSdpObserver() {
        // A new job is created on each connect, so waiters from an earlier connect are not woken
        // by the new one.
        createdSdpJob = Job()

        sdpMediaConstraints = MediaConstraints()
        // The iceRestart constraint is applied to every offer and answer created through this
        // observer.
        sdpMediaConstraints?.mandatory?.add(
            MediaConstraints.KeyValuePair("iceRestart", "true")
        )

        sdpObserver = object : SdpObserver {
            override fun onCreateFailure(error: String) {
                Log.p2p.error("Sdp onCreateFailure: $error")
            }

            override fun onSetFailure(error: String) {
                Log.p2p.error("Sdp onSetFailure: $error")
            }

            override fun onCreateSuccess(sessionDescription: SessionDescription) {
                Log.p2p.debug("Sdp onCreateSuccess")

                // The same observer receives the set result, so onSetSuccess also fires for local
                // descriptions. localSdp is assigned before complete() so that resumed waiters
                // read the new value.
                peerConnection?.setLocalDescription(this, sessionDescription)
                localSdp = sessionDescription
                createdSdpJob.complete()
            }

            // This fires after both local and remote sets, and the flush waits for whichever
            // description comes second. The initiator sets its offer first (no remote description
            // yet, so no flush) and flushes after the answer is set. The answerer sets the remote
            // offer first and flushes after setting its own answer.
            override fun onSetSuccess() {
                if (isInitiator) {
                    peerConnection?.remoteDescription?.let { flushCandidatesQueue() }
                } else {
                    peerConnection?.localDescription?.let { flushCandidatesQueue() }
                }
            }
        }
    }

    /**
     * Candidates that arrive before the flush are held back, because adding them before both
     * descriptions exist would happen too early in the exchange.
     */
    fun addIceCandidate(iceCandidate: IceCandidate) {
        if (addIceImmediately) {
            peerConnection?.addIceCandidate(iceCandidate)
        } else {
            iceCandidatesQueue.add(iceCandidate)
        }
    }

    /**
     * The queue is not cleared; later candidates bypass it because addIceImmediately is now true.
     */
    private fun flushCandidatesQueue() {
        Log.p2p.debug("flushing candidates")
        iceCandidatesQueue.forEach {
            peerConnection?.addIceCandidate(it)
        }
        addIceImmediately = true
    }

    /**
     * Suspends until onCreateSuccess completes the job. onCreateFailure only logs, so if creation
     * fails the job is never completed and this call keeps waiting.
     */
    suspend fun offer(): Offer {
        peerConnection?.createOffer(sdpObserver, sdpMediaConstraints)
        createdSdpJob.join()
        return Offer(offerId, localSdp.description)
    }

    /**
     * Used on the answering side to wait for the SDP produced by createAnswer.
     */
    suspend fun getSdpDescription(): String {
        createdSdpJob.join()
        return localSdp.description
    }

    /**
     * Success or failure arrives on the shared observer, and onSetSuccess may flush queued
     * candidates.
     */
    fun setRemoteDescription(sdp: SessionDescription) {
        peerConnection?.setRemoteDescription(sdpObserver, sdp)
    }

    /**
     * The result flows through onCreateSuccess, which sets it as the local description and
     * completes the job.
     */
    fun createAnswer() {
        peerConnection?.createAnswer(sdpObserver, sdpMediaConstraints)
    }

    /**
     * Reflects only the last native state reported; close itself does not change it.
     */
    fun isConnected(): Boolean {
        return connectionStatus == PeerConnectionStatus.CONNECTED
    }

    /**
     * Sends on the channel this side uses; if that channel is null (before it is opened, or after
     * close), nothing is sent.
     */
    fun send(byteBuffer: ByteBuffer, isBinary: Boolean) {
        if (isInitiator) {
            localDataChannel?.send(DataChannel.Buffer(byteBuffer, isBinary))
        } else {
            remoteDataChannel?.send(DataChannel.Buffer(byteBuffer, isBinary))
        }
    }

    /**
     * Every field is set to null, so later calls go through safe calls and do nothing. The SDP job
     * and the candidate queue are left as they are.
     */
    fun close() {
        peerConnection?.close()
        peerConnection?.dispose()
        peerConnection = null

        localDataChannel?.unregisterObserver()
        localDataChannel?.close()
        localDataChannel?.dispose()
        localDataChannel = null

        remoteDataChannel?.unregisterObserver()
        remoteDataChannel?.close()
        remoteDataChannel?.dispose()
        remoteDataChannel = null

        sdpObserver = null
        sdpMediaConstraints = null
    }

    /**
     * Mirrors the native PeerConnectionState values one to one, as set in onConnectionChange.
     */
    enum class PeerConnectionStatus {
        NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED
    }
}
