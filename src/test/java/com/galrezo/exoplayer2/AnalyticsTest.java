/*
 * Launches the launcher activity with a stream URL, or none for the DVB case, and reads back the
 * analytics events the adapters log at INFO under NPAW-ANALYTICS. Each event message is a name, a
 * space and a JSON body, so names() gives the order of events and views() gives the bodies to
 * parse. The ExoPlayer cases use a local MediaServer, while the DVB case registers broadcast
 * entries with SeiTifPlayer and drives the group player directly. The activity's player and
 * adapters are read through reflection by field name.
 */
package com.galrezo.exoplayer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import com.dialog.tv.GroupPlayerAdapter;
import com.dialog.tv.LauncherActivity;
import com.galrezo.groupplayer.GroupPlayer;
import com.galrezo.groupplayer.PlayerRun;
import com.galrezo.seitifplayer.SeiTifPlayer;
import com.google.android.exoplayer2.Player;
import com.npaw.exoplayer.ExoPlayerAdapter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The analytics views the start's adapters report, for the ExoPlayer and for the DVB player. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    static List<String> views() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NPAW-ANALYTICS")) {
            // Only INFO items count, so messages logged under the tag at other levels are not
            // events.
            if (item.type == android.util.Log.INFO) {
                events.add(item.msg);
            }
        }
        return events;
    }

    static List<String> names() {
        List<String> names = new ArrayList<>();
        for (String event : views()) {
            // Each message must contain a space, and the name is the text before the first one:
            // "join {...}" gives "join".
            names.add(event.substring(0, event.indexOf(' ')));
        }
        return names;
    }

    static LauncherActivity launch(String url) {
        // A null URL leaves the intent without data; PlayerRun.idle(0) then runs what the start
        // posted before the activity is returned.
        Intent intent = new Intent(Intent.ACTION_MAIN, url == null ? null : Uri.parse(url));
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        PlayerRun.idle(0);
        return activity;
    }

    static ExoPlayerAdapter adapter(LauncherActivity activity) {
        return ReflectionHelpers.getField(activity, "mExoPlayerAdapter");
    }

    @Test
    public void anExoPlayerViewReportsItsEventsWithTheAdaptersValues() throws Exception {
        try (MediaServer media = new MediaServer()) {
            LauncherActivity activity = launch(media.url("/master.m3u8"));
            // waitFor polls until the event is logged, because playback runs off the test thread.
            PlayerRun.waitFor(() -> names().contains("join"));
            // substring(5) drops "join ", four letters and the space, leaving the JSON.
            JSONObject join = new JSONObject(views().get(names().indexOf("join")).substring(5));
            assertEquals(media.url("/master.m3u8"), join.getString("resource"));
            // 20.0 is the length in seconds of the server's HLS stream.
            assertEquals(20.0, join.getDouble("duration"), 0.001);
            assertEquals("ExoPlayer-2.19.1", join.getString("playerVersion"));
            assertEquals(false, join.getBoolean("live"));

            GroupPlayer group = ReflectionHelpers.getField(activity, "mGroupPlayer");
            ExoPlayer2 player = ReflectionHelpers.getField(group, "currPlayer");
            // Pausing the ExoPlayer2 directly and resuming through the group gives pause, then
            // resume.
            player.pause();
            PlayerRun.idle(0);
            group.play();
            PlayerRun.waitFor(() -> names().contains("resume"));
            player.seekTo(5000);
            PlayerRun.waitFor(() -> names().contains("seekEnd"));
            // Calling the adapter's listener with buffering and then ready produces bufferBegin
            // and bufferEnd without a real stall.
            adapter(activity).onPlaybackStateChanged(Player.STATE_BUFFERING);
            adapter(activity).onPlaybackStateChanged(Player.STATE_READY);
            // No stop call is made here; the test waits for stop to be logged.
            PlayerRun.waitFor(() -> names().contains("stop"));
            assertEquals(List.of("start", "join", "pause", "resume", "seekBegin", "seekEnd", "bufferBegin", "bufferEnd", "stop"), names());
        }
    }

    @Test
    public void failingStreamsReportErrorsWithTheirCause() throws Exception {
        try (MediaServer media = new MediaServer()) {
            launch(media.url("/missing.m3u8"));
            PlayerRun.waitFor(() -> names().contains("error"));
            // 6 is the length of "error ".
            JSONObject error = new JSONObject(views().get(names().indexOf("error")).substring(6));
            assertEquals("com.google.android.exoplayer2.upstream.HttpDataSource$InvalidResponseCodeException", error.getString("errorCode"));
            // The 404 gives an empty errorLevel, while the unreachable port below gives "fatal".
            assertEquals("", error.getString("errorLevel"));
            JSONObject metadata = new JSONObject(error.getString("errorMetadata"));
            assertEquals(404, metadata.getInt("responseCode"));
            assertEquals(media.url("/missing.m3u8"), metadata.getString("dataSpec.uri"));
        }

        // Clears the log so the first run's error event is not found again.
        ShadowLog.clear();
        int closed;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the connection below fails when opened.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        launch("http://127.0.0.1:" + closed + "/live.m3u8");
        PlayerRun.waitFor(() -> names().contains("error"));
        JSONObject error = new JSONObject(views().get(names().indexOf("error")).substring(6));
        assertEquals("fatal", error.getString("errorLevel"));
        assertEquals("OPEN", new JSONObject(error.getString("errorMetadata")).getString("HttpDataSourceException.type"));
    }

    @Test
    public void theDvbViewFollowsTheGroupsStates() {
        // Resets SeiTifPlayer and registers two broadcast entries, News and Sport, before the
        // activity starts.
        SeiTifPlayer.reset();
        SeiTifPlayer.broadcast(474000, "News", new String[]{"eng"}, new String[0]);
        SeiTifPlayer.broadcast(474000, "Sport", new String[]{"eng"}, new String[0]);
        // The model is set before launch so the activity starts with OrbitBox.
        ShadowBuild.setModel("OrbitBox");
        LauncherActivity activity = launch(null);
        GroupPlayer group = ReflectionHelpers.getField(activity, "mGroupPlayer");
        GroupPlayerAdapter adapter = ReflectionHelpers.getField(activity, "mDvbPlayerAdapter");
        // Before any channel plays, only the start event has been logged.
        assertEquals(List.of("start"), names());
        group.startDvbtSearch(0, 0);
        group.play(1);
        group.play(2);
        group.stop();
        // The search, the two plays and the stop together give two views of start, join and stop.
        assertEquals(List.of("start", "join", "stop", "start", "join", "stop"), names());
        // Index 1 is the first join, which names SeiTifPlayer and the dvb-channel resource.
        assertTrue(views().get(1).contains("\"player\":\"SeiTifPlayer\""));
        assertTrue(views().get(1).contains("\"resource\":\"dvb-channel\""));
        // After stop, the adapter's flags show the view as not started.
        assertTrue(!adapter.getFlagsState().isStarted());
    }
}
