/*
 * Plain JUnit tests, with no Robolectric runner, for ICE candidate parsing and for info-hash and
 * random-id generation.
 */
package com.npaw.p2p

import com.google.gson.JsonObject
import com.npaw.p2p.utils.IceCandidateUtil
import com.npaw.p2p.utils.StringUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class P2pUtilTest {
    @Test
    fun candidateLinesGiveTheirPortAndRelatedPort() {
        // In the srflx line the port is the field after the address (46154) and relPort comes from
        // rport (33514).
        val srflx = IceCandidateUtil.parse("candidate:842163049 1 udp 1677729535 203.0.113.7 46154 typ srflx raddr 192.0.2.2 rport 33514 generation 0")!!
        assertEquals(46154, srflx.port)
        assertEquals(33514, srflx.relPort)
        // A leading "a=" is accepted, and a host candidate without rport gives a relPort of 0.
        val host = IceCandidateUtil.parse("a=candidate:326626055 1 udp 2122194687 192.0.2.2 33514 typ host generation 0")!!
        assertEquals(33514, host.port)
        assertEquals(0, host.relPort)
        assertNull(IceCandidateUtil.parse("not a candidate"))

        // The JSON form maps id to sdpMid and the candidate text to sdp.
        val json = JsonObject().apply { addProperty("id", "0"); addProperty("label", 0); addProperty("candidate", "candidate:1 1 udp 1 192.0.2.2 1 typ host") }
        val candidate = IceCandidateUtil.parse(json)
        assertEquals("0", candidate.sdpMid)
        assertEquals("candidate:1 1 udp 1 192.0.2.2 1 typ host", candidate.sdp)
    }

    @Test
    fun infoHashesComeFromTheAccountAndTheVideoIdOrThePath() {
        // Without a video id only the path counts: hosts a.example and b.example, with or without
        // ?token=1, give the same hash for /vod/x.m3u8.
        val byPath = StringUtil.generateInfoHash("acme", "https://a.example/vod/x.m3u8?token=1")
        assertEquals(byPath, StringUtil.generateInfoHash("acme", "https://b.example/vod/x.m3u8"))
        assertEquals(32, byPath!!.length)
        assertNotEquals(byPath, StringUtil.generateInfoHash("other", "https://a.example/vod/x.m3u8"))
        // With video id v9 the URLs are ignored, so different hosts and paths hash alike.
        assertEquals(StringUtil.generateInfoHash("acme", "https://a.example/1.m3u8", "v9"), StringUtil.generateInfoHash("acme", "https://b.example/2.m3u8", "v9"))
        // The hash equals generateHash of the account code and video id joined as "acmev9".
        assertEquals(StringUtil.generateHash("acmev9"), StringUtil.generateInfoHash("acme", "", "v9"))
        // With no video id, an empty URL yields null.
        assertNull(StringUtil.generateInfoHash("acme", ""))
        assertEquals(24, StringUtil.randomId().length)
    }
}
