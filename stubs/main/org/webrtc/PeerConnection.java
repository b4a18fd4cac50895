/* org.webrtc over webrtc-java (see SessionDescription): a peer connection. */
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PR_ANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PR_ANSWER, CLOSED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }

        RTCIceServer toRtc() {
            RTCIceServer server = new RTCIceServer();
            server.urls = urls;
            server.username = username;
            server.password = password;
            return server;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }

        /**
         * Only the ICE servers are passed on, so webrtc-java's defaults apply to everything else,
         * while the Android class also carries settings such as sdpSemantics and bundlePolicy.
         */
        dev.onvoid.webrtc.RTCConfiguration toRtc() {
            dev.onvoid.webrtc.RTCConfiguration configuration = new dev.onvoid.webrtc.RTCConfiguration();
            configuration.iceServers = new ArrayList<>();
            for (IceServer server : iceServers) {
                configuration.iceServers.add(server.toRtc());
            }
            return configuration;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {}

        default void onConnectionChange(PeerConnectionState newState) {}

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

        default void onTrack(RtpTransceiver transceiver) {}
    }

    private final RTCPeerConnection connection;

    PeerConnection(RTCPeerConnection connection) {
        this.connection = connection;
    }

    /** Hands webrtc-java's events to the observer in org.webrtc's terms. */
    static PeerConnectionObserver adapt(Observer observer) {
        // onAddStream, onRemoveStream, onAddTrack, onTrack and onSelectedCandidatePairChanged are
        // never called through this adapter, while the Android library calls them from its native
        // side.
        return new PeerConnectionObserver() {
            @Override
            public void onSignalingChange(RTCSignalingState state) {
                observer.onSignalingChange(SignalingState.valueOf(state.name()));
            }

            @Override
            public void onConnectionChange(RTCPeerConnectionState state) {
                observer.onConnectionChange(PeerConnectionState.valueOf(state.name()));
            }

            @Override
            public void onIceConnectionChange(RTCIceConnectionState state) {
                observer.onIceConnectionChange(IceConnectionState.valueOf(state.name()));
            }

            @Override
            public void onStandardizedIceConnectionChange(RTCIceConnectionState state) {
                observer.onStandardizedIceConnectionChange(IceConnectionState.valueOf(state.name()));
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
                observer.onIceConnectionReceivingChange(receiving);
            }

            @Override
            public void onIceGatheringChange(RTCIceGatheringState state) {
                observer.onIceGatheringChange(IceGatheringState.valueOf(state.name()));
            }

            @Override
            public void onIceCandidate(RTCIceCandidate candidate) {
                observer.onIceCandidate(IceCandidate.of(candidate));
            }

            @Override
            public void onIceCandidatesRemoved(RTCIceCandidate[] candidates) {
                IceCandidate[] removed = new IceCandidate[candidates.length];
                for (int i = 0; i < candidates.length; i++) {
                    removed[i] = IceCandidate.of(candidates[i]);
                }
                observer.onIceCandidatesRemoved(removed);
            }

            @Override
            public void onDataChannel(RTCDataChannel dataChannel) {
                observer.onDataChannel(new DataChannel(dataChannel));
            }

            @Override
            public void onRenegotiationNeeded() {
                observer.onRenegotiationNeeded();
            }
        };
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel(connection.createDataChannel(label, init.toRtc()));
    }

    /**
     * Only the "iceRestart" key in the mandatory list is honoured, and every other constraint is
     * ignored; the Android library hands all constraints, such as OfferToReceiveAudio, to its
     * native side.
     */
    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        RTCOfferOptions options = new RTCOfferOptions();
        options.iceRestart = constraints.isTrue("iceRestart");
        connection.createOffer(options, created(observer));
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        // The constraints are ignored and an empty options object is used instead.
        connection.createAnswer(new RTCAnswerOptions(), created(observer));
    }

    private static CreateSessionDescriptionObserver created(SdpObserver observer) {
        return new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                observer.onCreateSuccess(SessionDescription.of(description));
            }

            @Override
            public void onFailure(String error) {
                observer.onCreateFailure(error);
            }
        };
    }

    private static SetSessionDescriptionObserver set(SdpObserver observer) {
        return new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                observer.onSetSuccess();
            }

            @Override
            public void onFailure(String error) {
                observer.onSetFailure(error);
            }
        };
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription description) {
        connection.setLocalDescription(description.toRtc(), set(observer));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription description) {
        connection.setRemoteDescription(description.toRtc(), set(observer));
    }

    public SessionDescription getLocalDescription() {
        return SessionDescription.of(connection.getLocalDescription());
    }

    public SessionDescription getRemoteDescription() {
        return SessionDescription.of(connection.getRemoteDescription());
    }

    /**
     * Always gives true, while the Android library returns the native result, false when the
     * candidate cannot be added.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        connection.addIceCandidate(candidate.toRtc());
        return true;
    }

    public void close() {
        connection.close();
    }

    /** The native connection is released with close(); nothing more is held. */
    public void dispose() {
    }
}
