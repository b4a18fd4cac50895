/*
 * Lists peer connect, disconnect and failure events, plus tracker sends.
 */
package com.npaw.p2p.models.webrtc

/**
 *  Identifies signaling events
 */
enum class PeerConnectionEvent {
  PEER_CONNECTED,
  PEER_DISCONNECTED,
  CONNECTION_FAILED,
  SEND_TO_TRACKER
}
