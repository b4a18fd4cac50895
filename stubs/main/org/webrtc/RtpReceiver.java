/* org.webrtc over webrtc-java (see SessionDescription): an RTP receiver; data-only peers get none. */
package org.webrtc;

public class RtpReceiver {
}
