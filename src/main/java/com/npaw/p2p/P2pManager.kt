/*
 * Connects a player to a WebSocket tracker and to WebRTC peers for peer-to-peer delivery. start
 * opens the socket and creates the peer connection factory, and join sends the resource's info
 * hash. An "ok" join reply starts a timer that sends batches of offers at a fixed rate. Incoming
 * offers are answered, answers to our own offers move a connection from sentOffers to peersMap,
 * and candidates go to whichever map holds the peer. Peer events and received data are handed to
 * the PeerDataManager, and destroy closes the peers, the timers and the socket.
 */
package com.npaw.p2p

import android.content.Context
import android.net.Uri
import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.npaw.p2p.data.PeerDataManager
import com.npaw.p2p.extensions.Log.p2p
import com.npaw.p2p.models.webrtc.Offer
import com.npaw.p2p.models.webrtc.PeerConnectionEvent
import com.npaw.p2p.models.webrtc.PeerDataEvent
import com.npaw.p2p.tracker.WSCommunication
import com.npaw.p2p.tracker.WSEventType
import com.npaw.p2p.utils.Constants.WSActionType
import com.npaw.p2p.utils.IceCandidateUtil
import com.npaw.p2p.utils.P2pOptions
import com.npaw.p2p.utils.StringUtil
import com.npaw.p2p.webrtc.PeerConnection
import com.npaw.shared.extensions.Log
import java.net.URI
import java.nio.ByteBuffer
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.java_websocket.exceptions.WebsocketNotConnectedException
import org.java_websocket.framing.CloseFrame
import org.webrtc.PeerConnection.IceServer
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription

class P2pManager(private val context: Context, private val peerDataManager: PeerDataManager, options: P2pOptions) {

    /**
     * CONNECTING is set once a join is sent, and CONNECTED once the tracker accepts it. FAILED is
     * set by a setup failure, a join that cannot be sent, a join error, or any single peer's
     * connection failure.
     */
    enum class ConnectionState{
        NEW,
        CONNECTING,
        CONNECTED,
        FAILED
    }
    var state: ConnectionState = ConnectionState.NEW
    /**
     * Last media URL passed to join, kept so that a later CONNECTED socket event can send the join
     * again.
     */
    private var resource: String? = null
    internal var wsCommunication: WSCommunication? = null

    val options: P2pOptions
    private val iceServers = mutableListOf<IceServer>()
    private val gson = Gson()
    private var factory: PeerConnectionFactory? = null
    /**
     * Random id for this client, added to every outgoing tracker message by sendWsMessage.
     */
    var peerId: String? = StringUtil.randomId()

    // Offers are made, answered and timed out on different threads, hence concurrent maps.
    internal var sentOffers: MutableMap<String, PeerConnection>? = ConcurrentHashMap()
    /**
     * Both timers run on daemon threads. Once destroy cancels them, they cannot schedule again.
     */
    private val p2pOfferingTimer = Timer("P2pOfferingTimer", true)
    private var offeringTask: TimerTask? = null
    private val offerTimeoutTimer = Timer("OfferTimeoutTimer", true)
    /**
     * Holds answered and accepted peers, keyed by peer id. Its size is checked against
     * options.maxPeers before answering an offer or sending new ones.
     */
    internal var peersMap: MutableMap<String, PeerConnection>? = ConcurrentHashMap()

    init {
        this.options = options
        prepareIceServerList()
        // A null or empty trackerUrl is replaced with the default tracker address before any
        // socket is built.
        if (this.options.trackerUrl.isNullOrEmpty()) {
            this.options.trackerUrl = "wss://p2p-tracker.example/webrtc"
        }

    }

    private fun prepareIceServerList() {
        // Default STUN servers are used only when no iceServers option is given; a given list is
        // parsed from its JSON: [{"urls": "stun:..." or [...], "username": ..., "credential": ...}].
        if (options.iceServers == null) {
            val iceCustomServer = IceServer.builder(listOf("stun:stun.l.google.com:19302", "stun:stun1.l.google.com:19302")).createIceServer()
            iceServers.add(iceCustomServer)
        } else {
            // Each element must be a JSON object with a urls key. Malformed JSON, or an element
            // without urls, throws here, inside the constructor.
            gson.fromJson(options.iceServers, JsonArray::class.java).forEach { element ->
                val server = element.asJsonObject
                // A single URL string becomes a one-element list, and an array keeps all of its
                // entries.
                val urls = server["urls"].let { if (it.isJsonArray) it.asJsonArray.map { url -> url.asString } else listOf(it.asString) }
                // A missing username or credential becomes an empty string.
                iceServers.add(IceServer.builder(urls)
                    .setUsername(server["username"]?.asString ?: "")
                    .setPassword(server["credential"]?.asString ?: "")
                    .createIceServer())
            }
        }
    }

    /* WEBRTC CONTROL */
    fun start() {
        // Setup runs only while the socket is not open, so repeated calls do not restart it.
        // Exceptions and a missing native WebRTC library (UnsatisfiedLinkError) set state to
        // FAILED instead of propagating.
        try {
            if (wsCommunication == null) {
                prepareWSConfig()
            }
            wsCommunication?.let { ws ->
                if (!ws.isOpen()) {
                    ws.start()
                    // The factory is created only after ws.start succeeds. While factory is null,
                    // new connections skip connect.
                    initPeerConnectionFactory()
                }
            }
        } catch (err: Exception) {
            state = ConnectionState.FAILED
        } catch (err: UnsatisfiedLinkError) {
            state = ConnectionState.FAILED
        }
    }

    private fun prepareWSConfig() {
        val uri = Uri.parse(options.trackerUrl)
            .buildUpon()
            .appendQueryParameter("accountCode", this.options.accountCode)
            .build()
        wsCommunication = WSCommunication(URI(uri.toString()), onWsEvent, Build.VERSION.SDK_INT)
    }

    /**
     * Stores the URL before checking the socket, so a failed join can be retried on the next
     * CONNECTED event. Returns CONNECTING when the join was sent, and FAILED when the socket is
     * closed or no info hash could be made.
     */
    fun join(mediaUrl: String): ConnectionState {
        this.resource = mediaUrl
        state = if (wsCommunication?.isOpen() == true) {
            sendJoin(mediaUrl)
        } else {
            ConnectionState.FAILED
        }
        return state
    }

    /* callbacks */
    private val onWsEvent: (WSEventType, String) -> Unit = { type, msg ->
        when(type){
            WSEventType.CONNECTED -> {
                resource?.let {
                    join(it)
                }
                Log.p2p.debug(msg)
            }
            WSEventType.DATA -> {
                try {
                    gson.fromJson(msg, JsonObject::class.java).let {
                        onWsDataReceived(it)
                    }
                }catch (e: JsonSyntaxException){
                    e.printStackTrace()
                }
            }
            WSEventType.CLOSED -> Log.p2p.debug(msg)
            WSEventType.WARNING -> Log.p2p.debug(msg)
            WSEventType.ERROR -> Log.p2p.debug(msg)
        }
    }

    /**
     * Tracker-bound messages from a peer are forwarded with the identity fields added. A
     * disconnect or failure removes and closes that peer and reports it to the data manager.
     */
    private val onPeerConnectionEvent: (PeerConnectionEvent, String, JsonObject?) -> Unit = { type, id, json ->
        when(type){
            PeerConnectionEvent.SEND_TO_TRACKER -> sendWsMessage(json)
            PeerConnectionEvent.PEER_DISCONNECTED ->{
                peersMap?.remove(id)?.close()
                peerDataManager.disconnectedPeer(id)
            }
            PeerConnectionEvent.CONNECTION_FAILED -> {
                state = ConnectionState.FAILED
                peersMap?.remove(id)?.close()
                peerDataManager.disconnectedPeer(id)
            }
            else -> Unit
        }
    }

  /**
   * Peer data reaches the data manager only when a buffer is present, and a null buffer is
   * dropped.
   */
  private val onPeerDataEvent: (PeerDataEvent, ByteBuffer?, PeerConnection) -> Unit = { type, buffer, peerConnection ->
        when(type){
            PeerDataEvent.P2P_DATA_RECEIVED ->{
                buffer?.let {
                    peerDataManager.onData(peerConnection, buffer)
                }
            }
            PeerDataEvent.DATA_CHANNEL_OPENED -> peerDataManager.onDataChannelOpened(peerConnection)
        }
    }

    private fun onWsDataReceived(json: JsonObject){
        Log.p2p.debug("websocket message: $json")
        // Messages with no action, or with an action not listed below, are ignored.
        if (json.has("action")) {
            when (json.get("action").asString) {
                WSActionType.JOIN -> handleJoin(json)
                WSActionType.OFFER -> {
                    // Offers are handled on a Default-dispatcher coroutine because handleOffer
                    // suspends. The peer limit is checked there, and a null peersMap skips the
                    // check.
                    CoroutineScope(Dispatchers.Default).launch {
                        peersMap?.let {
                            if (it.size < options.maxPeers) {
                                handleOffer(json)
                            } else {
                                Log.p2p.info("received Offer ignored, Peer Max-Size Reached!")
                            }
                        } ?: handleOffer(json)
                    }

                }
                WSActionType.ANSWER -> handleAnswer(json)
                WSActionType.CANDIDATES -> handleCandidates(json)
                else -> {}
            }
        }
    }

    /**
     * Answers a remote offer with a new connection that applies the offer SDP, creates an answer
     * and is stored under the sender's peer id; the answer SDP then goes to the tracker. An offer
     * from a peer already in peersMap is dropped. A missing JSON field throws a
     * NullPointerException.
     */
    private suspend fun handleOffer(json: JsonObject) {
        val peerId = json["peer_id"].asJsonPrimitive.asString
        val infoHash = json["info_hash"].asJsonPrimitive.asString
        if (peersMap?.containsKey(peerId) == true) {
            Log.p2p.debug("discarding offer, already connected to $peerId")
            return
        }
        val offer = json["offer"].asJsonObject
        val sdpOffer = offer["sdp"].asJsonPrimitive.asString
        val sdpOfferType = offer["type"].asJsonPrimitive.asString
        val offerId = offer["offer_id"].asJsonPrimitive.asString

        val sdp = SessionDescription(SessionDescription.Type.fromCanonicalForm(sdpOfferType), sdpOffer)
        // Passes false here, where prepareOffers passes true for connections that make their own
        // offers.
        val peerConnection = PeerConnection(offerId, false, iceServers, onPeerConnectionEvent, onPeerDataEvent)
        peerConnection.id = peerId
        factory?.let { peerConnection.connect(it, infoHash)  }
        // WebRTC requires the remote offer to be set before createAnswer can produce a matching
        // answer.
        peerConnection.setRemoteDescription(sdp)
        peerConnection.createAnswer()

        // Another coroutine may have stored this peer id since the check above, so that connection
        // is closed rather than left open once replaced.
        peersMap?.get(peerId)?.close()
        peersMap?.put(peerId, peerConnection)

        peerDataManager.connectedPeer(peerConnection)
        val answerSdp = peerConnection.getSdpDescription()

        sendWsAnswer(infoHash, peerId, offerId, answerSdp)
    }

    /**
     * Matches an answer to one of our offers by offer_id and gives that connection the answering
     * peer's id. The connection then moves from sentOffers to peersMap, and the remote SDP is
     * applied last. An unknown or timed-out offer id is only logged.
     */
    private fun handleAnswer(msg: JsonObject) {
        val id = msg["peer_id"].asJsonPrimitive.asString
        val answer = msg["answer"].asJsonObject
        val sdpAnswer = answer["sdp"].asJsonPrimitive.asString
        val sdpAnswerType = answer["type"].asJsonPrimitive.asString
        val offerId = answer["offer_id"].asJsonPrimitive.asString
        val offerConnection = sentOffers?.get(offerId)
        if (offerConnection != null) {
            offerConnection.id = id
            peersMap?.get(id)?.close()
            peersMap?.put(id, offerConnection)

            peerDataManager.connectedPeer(offerConnection)

            // After this removal, the pending offer timeout finds nothing to remove and does not
            // close the now active connection.
            sentOffers?.remove(offerId)

            offerConnection.setRemoteDescription(SessionDescription(SessionDescription.Type.fromCanonicalForm(sdpAnswerType), sdpAnswer))
        } else {
            Log.p2p.debug("failed to find peer for offer_id $offerId")
        }
    }

    /**
     * Candidates go to the peer found by peer_id, and otherwise to our pending offer with
     * offer_id. offer_id is read only when the peer lookup misses.
     */
    private fun handleCandidates(msg: JsonObject) {
        val id = msg["peer_id"].asJsonPrimitive.asString
        var peerConnection: PeerConnection? = peersMap?.get(id)
        if (peerConnection == null) {
            val offerId = msg["offer_id"].asJsonPrimitive.asString
            peerConnection = sentOffers?.get(offerId)
            if (peerConnection == null) {
                Log.p2p.debug("failed to find peer for peer_id $id or offer_id $offerId")
                return
            }
        }

        // A missing or non-array candidates field adds nothing.
        if (msg.has("candidates") && msg["candidates"].isJsonArray) {
            for (iceCandidate in msg["candidates"].asJsonArray) {
                val candidate = iceCandidate.asJsonObject
                peerConnection.addIceCandidate(IceCandidateUtil.parse(candidate))
            }
        }
    }

    /**
     * Only the "ok" and "error" statuses act, and any other status leaves state unchanged.
     */
    private fun handleJoin(msg: JsonObject) {
        val status = msg["status"].asString

        when (status) {
            "ok" -> {
                val interval = msg["interval"].asInt
                val infoHash = msg["info_hash"].asString
                startOffering(interval, infoHash)
            }
            "error" -> {
                state = ConnectionState.FAILED
            }
        }
    }

    private fun startOffering(interval: Int, infoHash: String) {
        state = ConnectionState.CONNECTED
        peerDataManager.onJoined()
        // The period is at least offerTimeout + 10 seconds. With offerTimeout 15, an interval of
        // 30 gives 30 and an interval of 20 gives 25.
        val offerInterval = max(interval, options.offerTimeout + 10)

        // A rejoin replaces the offering task of the previous join.
        offeringTask?.cancel()
        offeringTask = object : TimerTask() {
            override fun run() {
                CoroutineScope(Dispatchers.Default).launch {
                    peersMap?.let {
                        if (it.size < options.maxPeers) {
                            // Each round sends at most 4 offers, so offersPerAnnounce 10 sends 4
                            // and 2 sends 2.
                            val maxOffers = min(options.offersPerAnnounce, 4)
                            prepareOffers(infoHash, maxOffers)
                        } else {
                            Log.p2p.info("won't create new offers, Peer Max-Size Reached!")
                        }
                    } ?: prepareOffers(infoHash, min(options.offersPerAnnounce, 4))
                }

            }
        }
        // The first run is immediate (delay 0), and later runs follow every offerInterval seconds.
        p2pOfferingTimer.scheduleAtFixedRate(offeringTask, 0, offerInterval * 1000L) //interval in milis
    }


    /* PEER OFFERS */
    internal suspend fun prepareOffers(infoHash: String, offersPerAnnounce: Int){
        val offers = mutableListOf<Offer>()
        try {
            for (i in 0 until offersPerAnnounce) {
                val offerId = StringUtil.randomId()
                Log.p2p.debug("creating offer $offerId")

                val peerConnection = PeerConnection(offerId, true, iceServers, onPeerConnectionEvent, onPeerDataEvent)
                factory?.let { peerConnection.connect(it, infoHash) }
                val offer = peerConnection.offer()
                offers.add(offer)

                // Closes any connection already stored under the same offer id before overwriting
                // it.
                sentOffers?.get(offer.id)?.close()
                sentOffers?.put(offer.id, peerConnection)

                offerTimeoutTimer.schedule(object : TimerTask() {
                    override fun run() {
                        // A connected offer keeps its entry. An answered offer has already left
                        // sentOffers, so remove returns null and nothing is closed.
                        if (!peerConnection.isConnected()) {
                            Log.p2p.debug("deleting peer offer_id $offerId, never connected")
                            sentOffers?.remove(offer.id)?.close()
                        }
                    }
                }, options.offerTimeout.coerceAtMost(20) * 1000L)
            }
            sendOffers(infoHash, offers)
        } catch (e: Exception){
            e.printStackTrace()
        }
    }


    /* P2P TRACKER COMMUNICATION */
    private fun sendJoin(resource: String): ConnectionState {
        // A null info hash means no join message is sent, and FAILED is returned.
        val infoHash = StringUtil.generateInfoHash(options.accountCode, resource, options.videoId)
        if (infoHash != null) {
            val join = JsonObject()
            join.addProperty("action", WSActionType.JOIN)
            join.addProperty("info_hash", infoHash)
            join.addProperty("resource", resource)

            sendWsMessage(join)
            return ConnectionState.CONNECTING
        }
        return ConnectionState.FAILED
    }

    /**
     * All offers from one round go out in a single "offers" message with their info hash.
     */
    private fun sendOffers(infoHash: String, offers: List<Offer>) {
        val message = JsonObject()
        message.addProperty("action", "offers")
        message.addProperty("info_hash", infoHash)
        val offersJson = JsonArray()
        for (offer in offers) {
            val offerJson = JsonObject()
            offerJson.addProperty("type", "offer")
            offerJson.addProperty("offer_id", offer.id)
            offerJson.addProperty("sdp", offer.sdp)
            offersJson.add(offerJson)
        }
        message.add("offers", offersJson)

        sendWsMessage(message)
    }

    /**
     * The answer names the offering peer in to_peer_id and carries its offer_id, the key
     * handleAnswer uses on the offering side to find the pending connection.
     */
    private fun sendWsAnswer(infoHash: String, toPeerId: String, offerId: String, sdp: String) {
        val answer = JsonObject()
        answer.addProperty("action", "answer")
        answer.addProperty("info_hash", infoHash)
        answer.addProperty("to_peer_id", toPeerId)
        val answerJson = JsonObject()
        answerJson.addProperty("type", "answer")
        answerJson.addProperty("offer_id", offerId)
        answerJson.addProperty("sdp", sdp)
        answer.add("answer", answerJson)

        Log.p2p.debug("sending answer for offerID $offerId")
        sendWsMessage(answer)
    }

    /**
     * Adds peer_id, token and account_code to the caller's object before sending. If the socket is
     * not connected, the failure is only logged and the message is not sent.
     */
    private fun sendWsMessage(json: JsonObject?) {
        json?.addProperty("peer_id", peerId)
        json?.addProperty("token", options.token)
        json?.addProperty("account_code", options.accountCode)
        try {
            wsCommunication?.send(gson.toJson(json))
        } catch (e: WebsocketNotConnectedException){
            Log.p2p.debug("trying to reconnect websocket...")
        }
    }

    /* PEER CONNECTION FACTORY */
    private fun initPeerConnectionFactory() {
        // Runs on every start that finds the socket closed, and each time creates a new factory
        // that replaces the previous one.
        val initializationOptions = PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
        PeerConnectionFactory.initialize(initializationOptions)
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    /* LIFECYCLE CONTROL */
    fun destroy() {
        // Peers are closed first, then both timers are cancelled so no offers or timeouts run
        // afterwards, and the socket is closed with the normal close code last.
        disconnectPeers()
        p2pOfferingTimer.cancel()
        offerTimeoutTimer.cancel()
        wsCommunication?.close(CloseFrame.NORMAL)
    }

    fun stop() {
    }

    private fun disconnectPeers() {
        // Closes every peer and pending offer, then empties both maps, which stay non-null.
        peersMap?.values?.forEach { it.close() }
        peersMap?.clear()
        sentOffers?.forEach { it.value.close() }
        sentOffers?.clear()
        Log.p2p.debug("disconnect from peers." )
    }

}
