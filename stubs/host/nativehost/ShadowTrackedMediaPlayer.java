/*
 * The device's media framework for MediaPlayer's tracks: Robolectric's MediaPlayer reports none,
 * so a run or test gives each data source its tracks (type and language) here; getTrackInfo
 * reports them and selectTrack records the choice.
 */
package nativehost;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaPlayer.class)
public class ShadowTrackedMediaPlayer extends ShadowMediaPlayer {
    private static final Map<DataSource, List<MediaPlayer.TrackInfo>> tracks = new HashMap<>();
    private int selectedTrack = -1;

    /** Gives the data source its tracks: MediaPlayer.TrackInfo types and their languages. */
    public static void setTracks(String dataSource, int[] trackTypes, String[] languages) {
        List<MediaPlayer.TrackInfo> list = new ArrayList<>();
        for (int i = 0; i < trackTypes.length; i++) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_LANGUAGE, languages[i]);
            list.add(ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, trackTypes[i]), ClassParameter.from(MediaFormat.class, format)));
        }
        tracks.put(DataSource.toDataSource(dataSource), list);
    }

    @Implementation
    protected MediaPlayer.TrackInfo[] getTrackInfo() {
        return tracks.getOrDefault(getDataSource(), new ArrayList<>()).toArray(new MediaPlayer.TrackInfo[0]);
    }

    @Implementation
    protected void selectTrack(int index) {
        // Records only; MediaPlayer throws IllegalStateException in an invalid state.
        selectedTrack = index;
    }

    public int getSelectedTrack() {
        return selectedTrack;
    }

    /** Forgets all media and tracks; the host application calls it as each run starts. */
    static void reset() {
        tracks.clear();
        resetStaticState();
    }

}
