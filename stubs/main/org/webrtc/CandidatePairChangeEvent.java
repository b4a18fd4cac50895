/* org.webrtc over webrtc-java (see SessionDescription): a change of the selected candidate pair. */
package org.webrtc;

public class CandidatePairChangeEvent {
    public final IceCandidate local;
    public final IceCandidate remote;

    public CandidatePairChangeEvent(IceCandidate local, IceCandidate remote) {
        this.local = local;
        this.remote = remote;
    }
}
