/*
 * Turns ICE candidate data into objects. A JSON object with id, label and candidate fields becomes
 * an IceCandidate. A candidate line string is matched against one compiled pattern to pull out its
 * port and related port.
 */
package com.npaw.p2p.utils

import com.google.gson.JsonObject
import com.npaw.p2p.models.webrtc.Candidate
import org.webrtc.IceCandidate
import java.util.regex.Pattern

object IceCandidateUtil {

    private const val ICE_CANDIDATE_REGEX =
        "(?:a=)?candidate:([a-zA-Z0-9+/]+)\\s([0-9]{1,5})\\s([0-9a-zA-Z\\-.!%*_+`'~]+)\\s([0-9]{1,10})\\s(" +
                "[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}|:?(?:[0-9a-fA-F]{0,4}:?)+)\\s([0-9]{1,5}" +
                ")\\styp\\s([0-9a-zA-Z\\-.!%*_+`'~]+)(?:\\sraddr\\s([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\." +
                "[0-9]{1,3}|:?(?:[0-9a-fA-F]{0,4}:?)+)\\srport\\s([0-9]{1,5}))?(?:\\sgeneration\\s(\\d+))?"

    /**
     * Compiled once when the object is first used, then reused by every parse(String) call.
     */
    private val ICE_CANDIDATE_PATTERN = Pattern.compile(
        ICE_CANDIDATE_REGEX
    )

    fun parse(json: JsonObject): IceCandidate {
        val sdpMid = json["id"].asString
        val sdpMLineIndex = json["label"].asInt
        val sdp = json["candidate"].asString
        return IceCandidate(sdpMid, sdpMLineIndex, sdp)
    }

    fun parse(iceCandidate: String): Candidate? {
        val matcher = ICE_CANDIDATE_PATTERN.matcher(iceCandidate)
        // find() accepts a match anywhere in the input, so text after the candidate fields is
        // ignored.
        if (matcher.find()) {
            // group 6 is the port, group 9 the optional related port (rport)
            val port = matcher.group(6)?.toIntOrNull() ?: 0
            // A candidate without raddr/rport leaves group 9 null, so the related port becomes 0.
            val relatedPort = matcher.group(9)?.toIntOrNull() ?: 0
            // Only the two ports are filled; every other Candidate argument is null or 0.
            return Candidate(null, 0, null, 0, null, port, null, null, relatedPort, 0)
        }
        // Input that does not match the pattern gives null.
        return null
    }
}
