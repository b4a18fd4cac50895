/*
 * Integration tests that run P2pManager instances against a local P2pTracker WebSocket server
 * bound to a free port, recording callbacks through a PeerDataManager subclass. The tracker and
 * manager helpers register what they create, so tearDown destroys every manager and then stops
 * every tracker. Signalling, peer connections and reconnection happen on other threads, so each
 * check polls with waitFor until its condition holds or a deadline passes. The cases cover two
 * peers meeting and exchanging data, rejoining after the tracker restarts, failing with no
 * tracker, and leaving a TLS tracker whose certificate names another host.
 */
package com.npaw.p2p

import com.google.gson.JsonParser
import com.npaw.p2p.data.PeerDataManager
import com.npaw.p2p.tracker.WSCommunication
import com.npaw.p2p.tracker.WSEventType
import com.npaw.p2p.utils.P2pOptions
import com.npaw.p2p.utils.StringUtil
import com.npaw.p2p.webrtc.PeerConnection
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.security.KeyStore
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import nativehost.P2pTracker
import org.junit.After
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.java_websocket.server.DefaultSSLWebSocketServerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class P2pManagerTest {
    private val media = "https://cdn.example/vod/movie/master.m3u8"
    private val trackers = mutableListOf<P2pTracker>()
    private val managers = mutableListOf<P2pManager>()

    /**
     * Callbacks arrive on other threads while the test thread reads, so events and channels use
     * copy-on-write lists.
     */
    class Peer : PeerDataManager() {
        val events = CopyOnWriteArrayList<String>()
        val channels = CopyOnWriteArrayList<PeerConnection>()
        override fun onDataChannelOpened(peer: PeerConnection) { channels.add(peer); events.add("channel ${peer.id}") }
        override fun onData(sender: PeerConnection, buffer: ByteBuffer) {
            // Copies the buffer's remaining bytes and decodes them with the default charset, so
            // "segment 7" sent by b is recorded as "data <b's id> segment 7".
            events.add("data ${sender.id} " + String(ByteArray(buffer.remaining()).also { buffer.get(it) }))
        }
        override fun onJoined() { events.add("joined") }
        override fun connectedPeer(peer: PeerConnection) { events.add("connected ${peer.id}") }
        override fun disconnectedPeer(peerId: String?) { events.add("disconnected $peerId") }
    }

    /**
     * Binding port 0 lets the OS choose a free port, and use closes the socket again so the
     * tracker can bind it.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun tracker(port: Int) = P2pTracker(port).also {
        trackers.add(it)
        it.start()
        // The server starts listening asynchronously, so this waits until a plain TCP connect
        // succeeds before any manager is pointed at it.
        waitFor { runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess }
    }

    private fun manager(peer: Peer, trackerUrl: String) = P2pManager(RuntimeEnvironment.getApplication(), peer,
        P2pOptions(accountCode = "acme", trackerUrl = trackerUrl, iceServers = "[]")).also { managers.add(it) }

    /**
     * Polls every 50 ms and throws AssertionError once the deadline passes.
     */
    private fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
        // The Long literal keeps the product from overflowing Int: 20 s gives 20_000_000_000 ns,
        // far above Int's maximum of about 2.1 billion.
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!condition()) {
            if (System.nanoTime() > end) throw AssertionError("timed out")
            Thread.sleep(50)
        }
    }

    @After
    fun tearDown() {
        // Managers are destroyed before the trackers stop, so their sockets are closed from the
        // client side first; stop(100) waits up to 100 ms.
        managers.forEach { it.destroy() }
        trackers.forEach { it.stop(100) }
    }

    @Test
    fun twoPeersMeetThroughTheTrackerAndExchangeData() {
        val tracker = tracker(freePort())
        val a = Peer()
        val b = Peer()
        val managerA = manager(a, tracker.url()).apply { start() }
        // join answers at once with CONNECTING, before the tracker's reply arrives.
        assertEquals(P2pManager.ConnectionState.CONNECTING, managerA.join(media))
        // the first peer's first offers, made while it is alone, find nobody
        waitFor { tracker.received.any { it.contains("\"action\":\"offers\"") } }
        val managerB = manager(b, tracker.url()).apply { start() }
        managerB.join(media)

        // A data channel must open on both sides before the test sends anything.
        waitFor { a.channels.isNotEmpty() && b.channels.isNotEmpty() }
        assertTrue(a.events.contains("connected ${managerB.peerId}"))
        assertTrue(b.events.contains("connected ${managerA.peerId}"))
        // The tracker records every raw message, and it must have seen exactly two joins, one per
        // manager, each with the info hash derived from the account code and the media URL.
        val joins = tracker.received.map { JsonParser.parseString(it).asJsonObject }.filter { it["action"].asString == "join" }
        assertEquals(2, joins.size)
        joins.forEach { assertEquals(StringUtil.generateInfoHash("acme", media), it["info_hash"].asString) }
        // Candidate messages must have been relayed for the connection to form.
        assertTrue(tracker.received.any { it.contains("\"action\":\"candidates\"") })

        b.channels[0].send(ByteBuffer.wrap("segment 7".toByteArray()), true)
        waitFor { a.events.contains("data ${managerB.peerId} segment 7") }
        a.channels[0].send(ByteBuffer.wrap("thanks".toByteArray()), true)
        waitFor { b.events.contains("data ${managerA.peerId} thanks") }

        managerA.destroy()
        // The second peer's disconnect callback gets a 40 s deadline instead of the default 20 s.
        waitFor(40) { b.events.contains("disconnected ${managerA.peerId}") }
    }

    @Test
    fun theManagerJoinsAgainWhenTheTrackerComesBackAndFailsWithoutOne() {
        // The port is kept so the restarted tracker listens at the same URL the manager already
        // uses.
        val port = freePort()
        val tracker = tracker(port)
        val a = Peer()
        val managerA = manager(a, tracker.url()).apply { start() }
        managerA.join(media)
        waitFor { a.events.contains("joined") }
        tracker.stop(100)
        // The one-second pause leaves the manager time to notice the closed connection before the
        // new tracker starts.
        Thread.sleep(1000)
        val again = tracker(port)
        // The manager gets up to 30 s to reconnect and send a new join; the second "joined" event
        // then shows it processed the reply.
        waitFor(30) { again.received.any { it.contains("\"action\":\"join\"") } }
        waitFor { a.events.count { it == "joined" } == 2 }

        // freePort closes its socket again, so nothing listens at this tracker URL, and join is
        // expected to return FAILED directly.
        val lonely = P2pManager(RuntimeEnvironment.getApplication(), Peer(), P2pOptions(accountCode = "acme",
            trackerUrl = "ws://127.0.0.1:${freePort()}", iceServers = """[{"urls":["stun:127.0.0.1:3478"],"username":"u","credential":"c"}]"""))
        managers.add(lonely)
        lonely.start()
        assertEquals(P2pManager.ConnectionState.FAILED, lonely.join(media))
    }

    @Test
    fun belowApi24ATrackerWithACertificateForAnotherHostIsLeft() {
        val store = Files.createTempDirectory("tracker").resolve("tracker.p12").toFile()
        // keytool writes an EC key pair and a certificate for tracker.other, valid two days, into
        // a PKCS12 store with the password secret.
        ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC", "-alias", "tracker",
            "-dname", "CN=tracker.other", "-ext", "san=dns:tracker.other", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", "secret").inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "secret".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
        }
        val port = freePort()
        // The tracker is given the TLS factory before it starts, so it accepts only wss
        // connections.
        val tracker = P2pTracker(port).apply { setWebSocketFactory(DefaultSSLWebSocketServerFactory(ssl)) }
        trackers.add(tracker)
        tracker.start()
        waitFor { runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess }

        val events = CopyOnWriteArrayList<WSEventType>()
        val ws = WSCommunication(URI("wss://127.0.0.1:$port"), { type, _ -> events.add(type) }, 23)
        // The client uses the same SSL context, which trusts the tracker's certificate, so a
        // failure can only come from the host-name check.
        ws.setSocketFactory(ssl.socketFactory)
        ws.start()
        // Expects the connection to end in ERROR and CLOSED without ever reporting CONNECTED.
        waitFor { events.contains(WSEventType.CLOSED) }
        assertFalse(events.contains(WSEventType.CONNECTED))
        assertTrue(events.contains(WSEventType.ERROR))
        assertFalse(ws.isOpen)
    }
}
