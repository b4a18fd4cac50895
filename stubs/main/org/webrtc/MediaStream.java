/* org.webrtc over webrtc-java (see SessionDescription): a media stream; data-only peers get none. */
package org.webrtc;

public class MediaStream {
}
