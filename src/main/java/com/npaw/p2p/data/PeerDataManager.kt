/*
 * Callbacks through which P2pManager hands peer lifecycle events, tracker joins and received data
 * buffers to an implementation.
 */
package com.npaw.p2p.data

import com.npaw.p2p.webrtc.PeerConnection
import java.nio.ByteBuffer

abstract class PeerDataManager {

    abstract fun onDataChannelOpened(peer: PeerConnection)
    abstract fun onData(sender: PeerConnection, buffer: ByteBuffer)
    abstract fun onJoined()
    abstract fun connectedPeer(peer: PeerConnection)
    abstract fun disconnectedPeer(peerId: String?)

}
