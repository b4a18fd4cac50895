/* org.webrtc over webrtc-java (see SessionDescription): an ICE candidate. */
package org.webrtc;

import dev.onvoid.webrtc.RTCIceCandidate;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    RTCIceCandidate toRtc() {
        return new RTCIceCandidate(sdpMid, sdpMLineIndex, sdp);
    }

    static IceCandidate of(RTCIceCandidate rtc) {
        return new IceCandidate(rtc.sdpMid, rtc.sdpMLineIndex, rtc.sdp);
    }

    /**
     * Joins only sdpMid, index and SDP, while the Android class also appends serverUrl and the
     * adapter type.
     */
    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
