/* Native layer stand-in (see NativeLayer): UnifiedDvbPlayer's natives, each logged. */
package nativehost;

import com.galrezo.unifieddvbplayer.UnifiedDvbPlayer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UnifiedDvbPlayer.class)
public class ShadowUnifiedDvbPlayer {
    @Implementation
    protected void onOsmMessageNative(int messageID, String platform, long errorType, long errorCode) {
        NativeLayer.log("onOsmMessageNative", messageID, platform, errorType, errorCode);
    }

    @Implementation
    protected void onCAEventNative(String jsonData, long errorCode) {
        NativeLayer.log("onCAEventNative", jsonData, errorCode);
    }

    @Implementation
    protected void onMmiMessageNative(int messageID, String mmiData, long signalStrength) {
        NativeLayer.log("onMmiMessageNative", messageID, mmiData, signalStrength);
    }

    @Implementation
    protected void onSearchProgressNative(int trigger, int progress, long signalStrength) {
        NativeLayer.log("onSearchProgressNative", trigger, progress, signalStrength);
    }

    @Implementation
    protected void onSearchTriggerNative(int frequency, int scanID, int tunerID, int programNumber, long signalStrength) {
        NativeLayer.log("onSearchTriggerNative", frequency, scanID, tunerID, programNumber, signalStrength);
    }

    @Implementation
    protected void onProgramAddedNative(String channelName, int programNumber, int tunerId, long signalStrength) {
        NativeLayer.log("onProgramAddedNative", channelName, programNumber, tunerId, signalStrength);
    }

    @Implementation
    protected void onSearchNative(boolean something, long signalStrength) {
        NativeLayer.log("onSearchNative", something, signalStrength);
    }

    @Implementation
    protected void onNITScanNative(int messageId, long signalStrength) {
        NativeLayer.log("onNITScanNative", messageId, signalStrength);
    }

    @Implementation
    protected void onDvbChannelListChangedNative(long signalStrength) {
        NativeLayer.log("onDvbChannelListChangedNative", signalStrength);
    }

    @Implementation
    protected void onStateChangedNative(int state, long signalStrength) {
        NativeLayer.log("onStateChangedNative", state, signalStrength);
    }

    @Implementation
    protected void onTimeShiftStatusNative(int status, long signalStrength) {
        NativeLayer.log("onTimeShiftStatusNative", status, signalStrength);
    }

    @Implementation
    protected void onScanFrequencyChangedNative(int frequency, long signalStrength) {
        NativeLayer.log("onScanFrequencyChangedNative", frequency, signalStrength);
    }

    @Implementation
    protected void onChipIdChangedNative(String chipId, long signalStrength) {
        NativeLayer.log("onChipIdChangedNative", chipId, signalStrength);
    }

    @Implementation
    protected void onRescanEventNative(long errorCode) {
        NativeLayer.log("onRescanEventNative", errorCode);
    }

    @Implementation
    protected void onEpgChannelDataCollectedNative(int progress, String message, long signalStrength) {
        NativeLayer.log("onEpgChannelDataCollectedNative", progress, message, signalStrength);
    }

    @Implementation
    protected void onEpgChannelCollectedNative(String channelName, String message, int programNr, int transponder, long signalStrength) {
        NativeLayer.log("onEpgChannelCollectedNative", channelName, message, programNr, transponder, signalStrength);
    }

    @Implementation
    protected void onEpgCollected(long signalStrength) {
        NativeLayer.log("onEpgCollected", signalStrength);
    }

    @Implementation
    protected void onSupportedNative(boolean isSupported, long signalStrength) {
        NativeLayer.log("onSupportedNative", isSupported, signalStrength);
    }
}
