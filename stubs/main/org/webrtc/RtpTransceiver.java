/* org.webrtc over webrtc-java (see SessionDescription): an RTP transceiver; data-only peers get none. */
package org.webrtc;

public class RtpTransceiver {
}
