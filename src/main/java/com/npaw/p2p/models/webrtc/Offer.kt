package com.npaw.p2p.models.webrtc

/**
 *  Offer model represents the offer to be shared between peers
 */
data class Offer(
  val id: String,
  val sdp: String
)
