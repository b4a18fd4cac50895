package com.npaw.p2p.models.webrtc

/**
 *  Candidate model is used to store the candidate information
 */
data class Candidate(
  val foundation: String?,
  val componentId: Number,
  val transport: String?,
  val priority: Number,
  val connectionAddress: String?,
  val port: Number,
  val candidateType: String?,
  val relAddress: String?,
  val relPort: Number,
  val generation: Number
)
