/*
 * org.webrtc over webrtc-java (see SessionDescription): the factory of peer connections, built
 * with webrtc-java's headless audio device, since the peers carry data only.
 */
package org.webrtc;

import android.content.Context;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        /**
         * The context is ignored in this stub; org.webrtc's builder needs the application context
         * to load its native library.
         */
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    /** webrtc-java loads its native library with its first class; nothing else is set up. */
    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(new dev.onvoid.webrtc.PeerConnectionFactory(new HeadlessAudioDeviceModule()));
        }
    }

    private final dev.onvoid.webrtc.PeerConnectionFactory factory;

    PeerConnectionFactory(dev.onvoid.webrtc.PeerConnectionFactory factory) {
        this.factory = factory;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return new PeerConnection(factory.createPeerConnection(configuration.toRtc(), PeerConnection.adapt(observer)));
    }
}
