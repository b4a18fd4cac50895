/* Native layer stand-in (see NativeLayer): UnifiedDvbPlayer's natives, each logged. */
package nativehost;

import com.galrezo.unifieddvbplayer.UnifiedDvbPlayer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UnifiedDvbPlayer.class)
public class ShadowUnifiedDvbPlayer {
    @Implementation
    protected void onOsmMessageNative(int messageID, String platform, long errorType, long handle) {
        NativeLayer.log("onOsmMessageNative", messageID, platform, errorType, handle);
    }

    @Implementation
    protected void onCAEventNative(String jsonData, long handle) {
        NativeLayer.log("onCAEventNative", jsonData, handle);
    }

    @Implementation
    protected void onMmiMessageNative(int messageID, String mmiData, long handle) {
        NativeLayer.log("onMmiMessageNative", messageID, mmiData, handle);
    }

    @Implementation
    protected void onSearchProgressNative(int trigger, int progress, long handle) {
        NativeLayer.log("onSearchProgressNative", trigger, progress, handle);
    }

    @Implementation
    protected void onSearchTriggerNative(int frequency, int scanID, int tunerID, int programNumber, long handle) {
        NativeLayer.log("onSearchTriggerNative", frequency, scanID, tunerID, programNumber, handle);
    }

    @Implementation
    protected void onProgramAddedNative(String channelName, int programNumber, int tunerId, long handle) {
        NativeLayer.log("onProgramAddedNative", channelName, programNumber, tunerId, handle);
    }

    @Implementation
    protected void onSearchNative(boolean searching, long handle) {
        NativeLayer.log("onSearchNative", searching, handle);
    }

    @Implementation
    protected void onNITScanNative(int messageId, long handle) {
        NativeLayer.log("onNITScanNative", messageId, handle);
    }

    @Implementation
    protected void onDvbChannelListChangedNative(long handle) {
        NativeLayer.log("onDvbChannelListChangedNative", handle);
    }

    @Implementation
    protected void onStateChangedNative(int state, long handle) {
        NativeLayer.log("onStateChangedNative", state, handle);
    }

    @Implementation
    protected void onTimeShiftStatusNative(int status, long handle) {
        NativeLayer.log("onTimeShiftStatusNative", status, handle);
    }

    @Implementation
    protected void onScanFrequencyChangedNative(int frequency, long handle) {
        NativeLayer.log("onScanFrequencyChangedNative", frequency, handle);
    }

    @Implementation
    protected void onChipIdChangedNative(String chipId, long handle) {
        NativeLayer.log("onChipIdChangedNative", chipId, handle);
    }

    @Implementation
    protected void onRescanEventNative(long handle) {
        NativeLayer.log("onRescanEventNative", handle);
    }

    @Implementation
    protected void onEpgChannelDataCollectedNative(int progress, String message, long handle) {
        NativeLayer.log("onEpgChannelDataCollectedNative", progress, message, handle);
    }

    @Implementation
    protected void onEpgChannelCollectedNative(String channelName, String message, int programNr, int transponder, long handle) {
        NativeLayer.log("onEpgChannelCollectedNative", channelName, message, programNr, transponder, handle);
    }

    @Implementation
    protected void onEpgCollected(long handle) {
        NativeLayer.log("onEpgCollected", handle);
    }

    @Implementation
    protected void onSupportedNative(boolean isSupported, long handle) {
        NativeLayer.log("onSupportedNative", isSupported, handle);
    }
}
