/*
 * org.webrtc over webrtc-java (dev.onvoid.webrtc): the Android WebRTC library's native part runs
 * only on Android, so these classes give its API, with only the members the P2P code calls, and
 * hand the work on to webrtc-java. This one: an SDP offer or answer.
 */
package org.webrtc;

import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import java.util.Locale;

public class SessionDescription {
    public enum Type {
        OFFER(RTCSdpType.OFFER), PRANSWER(RTCSdpType.PR_ANSWER), ANSWER(RTCSdpType.ANSWER), ROLLBACK(RTCSdpType.ROLLBACK);

        final RTCSdpType rtc;

        Type(RTCSdpType rtc) {
            this.rtc = rtc;
        }

        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }

        public static Type fromCanonicalForm(String canonical) {
            return valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    RTCSessionDescription toRtc() {
        return new RTCSessionDescription(type.rtc, description);
    }

    static SessionDescription of(RTCSessionDescription rtc) {
        if (rtc == null) {
            return null;
        }
        for (Type type : Type.values()) {
            if (type.rtc == rtc.sdpType) {
                return new SessionDescription(type, rtc.sdp);
            }
        }
        throw new IllegalArgumentException("unknown SDP type " + rtc.sdpType);
    }
}
