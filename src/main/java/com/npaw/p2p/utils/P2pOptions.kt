/*
 * Mutable settings with defaults, including at most 8 peers, 4 offers per announce and an offer
 * timeout of 15.
 */
package com.npaw.p2p.utils

data class P2pOptions(
    var accountCode: String = "",
    var token: String? = null,
    var videoId: String? = null,
    var trackerUrl: String? = "wss://p2p-tracker.example/webrtc",
    var maxPeers: Int = 8,
    var offersPerAnnounce: Int = 4,
    var offerTimeout: Int = 15,
    var iceServers: String? = null
)
