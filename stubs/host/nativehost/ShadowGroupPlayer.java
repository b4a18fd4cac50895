/* Native layer stand-in (see NativeLayer): GroupPlayer's natives, each logged. */
package nativehost;

import com.galrezo.groupplayer.GroupPlayer;
import com.google.android.exoplayer2.ExoPlayer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GroupPlayer.class)
public class ShadowGroupPlayer {
    @Implementation
    protected void onDvbChannelListChangedNative(long appID) {
        NativeLayer.log("onDvbChannelListChangedNative", appID);
    }

    @Implementation
    protected void onStopScanFinishedNative(long appID) {
        NativeLayer.log("onStopScanFinishedNative", appID);
    }

    @Implementation
    protected void onStartScanFinishedNative(long appID) {
        NativeLayer.log("onStartScanFinishedNative", appID);
    }

    @Implementation
    protected void onChannelDeletionFinishedNative(long appID) {
        NativeLayer.log("onChannelDeletionFinishedNative", appID);
    }

    @Implementation
    protected void onIrdetoErrorShowNative(String errMsg, long appID) {
        NativeLayer.log("onIrdetoErrorShowNative", errMsg, appID);
    }

    @Implementation
    protected void onIrdetoErrorHideNative(long appID) {
        NativeLayer.log("onIrdetoErrorHideNative", appID);
    }

    @Implementation
    protected void onPositionUpdateNative(int position, long appID) {
        NativeLayer.log("onPositionUpdateNative", position, appID);
    }

    @Implementation
    protected void onDurationChangedNative(int duration, long appID) {
        NativeLayer.log("onDurationChangedNative", duration, appID);
    }

    @Implementation
    protected void onSearchProgressNative(int progress, long appID) {
        NativeLayer.log("onSearchProgressNative", progress, appID);
    }

    @Implementation
    protected void onStateChangedNative(int event, long appID) {
        NativeLayer.log("onStateChangedNative", event, appID);
    }

    @Implementation
    protected void onStateChangedOttNative(int event, long appID) {
        NativeLayer.log("onStateChangedOttNative", event, appID);
    }

    @Implementation
    protected void onNITScanNative(int nit, long appID) {
        NativeLayer.log("onNITScanNative", nit, appID);
    }

    @Implementation
    protected void onOsmMessageNative(int source_type, String source_name, long time, String html, long appID) {
        NativeLayer.log("onOsmMessageNative", source_type, source_name, time, html, appID);
    }

    @Implementation
    protected void onRebootEventNative(long appID) {
        NativeLayer.log("onRebootEventNative", appID);
    }

    @Implementation
    protected void onProgramAddedNative(String name, int type, int found, long appID) {
        NativeLayer.log("onProgramAddedNative", name, type, found, appID);
    }

    @Implementation
    protected void onScanFrequencyChangedNative(int progress, long appID) {
        NativeLayer.log("onScanFrequencyChangedNative", progress, appID);
    }

    @Implementation
    protected void onEpgChannelCollectedNative(String channelId, String serviceName, int programCount, int channelCount, long appID) {
        NativeLayer.log("onEpgChannelCollectedNative", channelId, serviceName, programCount, channelCount, appID);
    }

    @Implementation
    protected void onEpgCollected(long appID) {
        NativeLayer.log("onEpgCollected", appID);
    }

    @Implementation
    protected void onEpgChannelDataCollectedNative(int programCount, String rawEpg, long appID) {
        NativeLayer.log("onEpgChannelDataCollectedNative", programCount, rawEpg, appID);
    }

    @Implementation
    protected void onMmiMessageNative(int type, String content, long appID) {
        NativeLayer.log("onMmiMessageNative", type, content, appID);
    }

    @Implementation
    protected void onChipIdChangedNative(String chipId, long appID) {
        NativeLayer.log("onChipIdChangedNative", chipId, appID);
    }

    @Implementation
    protected void onSearchTriggerNative(int symbolRate, int frequency, int modulation, int standard, long appID) {
        NativeLayer.log("onSearchTriggerNative", symbolRate, frequency, modulation, standard, appID);
    }

    @Implementation
    protected void onSearchNative(boolean searching, long appID) {
        NativeLayer.log("onSearchNative", searching, appID);
    }

    @Implementation
    protected void onRescanEventNative(long appID) {
        NativeLayer.log("onRescanEventNative", appID);
    }

    @Implementation
    protected void onCAEventNative(String message, long appID) {
        NativeLayer.log("onCAEventNative", message, appID);
    }

    @Implementation
    protected void onDvbPlayerActivatedNative(long appID) {
        NativeLayer.log("onDvbPlayerActivatedNative", appID);
    }

    @Implementation
    protected void onSupportedNative(boolean supported, long appID) {
        NativeLayer.log("onSupportedNative", supported, appID);
    }

    @Implementation
    protected void onTimeShiftStatusNative(int status, long appID) {
        NativeLayer.log("onTimeShiftStatusNative", status, appID);
    }

    @Implementation
    protected void onTtxExistsStatusNative(boolean status, long appID) {
        NativeLayer.log("onTtxExistsStatusNative", status, appID);
    }

    @Implementation
    protected void onPlayerUuidChangedNative(String s, long id) {
        NativeLayer.log("onPlayerUuidChangedNative", s, id);
    }

    @Implementation
    protected void onErrorNative(int errCode, String errMessage, long appID) {
        NativeLayer.log("onErrorNative", errCode, errMessage, appID);
    }

    @Implementation
    protected void onExoPlayerInitializedNative(ExoPlayer exoPlayer, long appID) {
        NativeLayer.log("onExoPlayerInitializedNative", exoPlayer, appID);
    }

    @Implementation
    protected void onVideoRenditionChangedNative(String resolutionObj, long appID) {
        NativeLayer.log("onVideoRenditionChangedNative", resolutionObj, appID);
    }
}
