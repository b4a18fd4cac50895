package com.npaw.p2p.models.webrtc

/**
 *  Identifies data events: whenever a data is received or the channel is opened
 */
enum class PeerDataEvent {
  P2P_DATA_RECEIVED,
  /**
   * Fired once the data channel can carry peer data.
   */
  DATA_CHANNEL_OPENED
}
