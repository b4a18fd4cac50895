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

    /** Gives the data source a track of a MediaPlayer.TrackInfo type in the given language. */
    public static void addTrack(String dataSource, int trackType, String language) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_LANGUAGE, language);
        tracks.computeIfAbsent(DataSource.toDataSource(dataSource), k -> new ArrayList<>()).add(
                ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                        ClassParameter.from(int.class, trackType), ClassParameter.from(MediaFormat.class, format)));
    }

    @Implementation
    protected MediaPlayer.TrackInfo[] getTrackInfo() {
        return tracks.getOrDefault(getDataSource(), new ArrayList<>()).toArray(new MediaPlayer.TrackInfo[0]);
    }

    @Implementation
    protected void selectTrack(int index) {
        selectedTrack = index;
    }

    public int getSelectedTrack() {
        return selectedTrack;
    }

}
