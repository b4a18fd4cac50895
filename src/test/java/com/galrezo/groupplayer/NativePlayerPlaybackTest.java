package com.galrezo.groupplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrezo.nativeplayer.NativePlayer;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerPlaybackTest {
    static final String MOVIE = "http://127.0.0.1/movie.mp4";

    @Before
    public void setUp() {
        ShadowSystemProperties.override("persist.uniqtv.player", "NativePlayer");
        // MediaInfo takes a 20000 ms duration and a 100 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new MediaInfo(20000, 100));
    }

    @Test
    public void playsPausesResumesAndStopsThroughNativePlayer() {
        PlayerRun run = new PlayerRun(null);
        run.group.play("nativeplayer://" + MOVIE);
        run.waitForEvent("state 2");
        List<String> states = run.states();
        // The state list is printed if the check fails, and "16" must come before "2".
        assertTrue(states.toString(), states.indexOf("16") >= 0 && states.indexOf("16") < states.indexOf("2"));
        assertTrue(run.events.contains("duration 20000"));
        run.waitFor(() -> run.events.stream().anyMatch(e -> e.startsWith("position ")));

        NativePlayer player = (NativePlayer) run.group.players.get("NativePlayer");
        player.pause();
        assertEquals("4", run.states().get(run.states().size() - 1));
        run.group.play();
        assertEquals("2", run.states().get(run.states().size() - 1));
        run.group.stop();
        assertEquals("8", run.states().get(run.states().size() - 1));
    }

    @Test
    public void theDefaultPlayerPlaysToTheEnd() {
        // Registering the movie again with 1500 ms makes it end soon, so "state 64" follows "state
        // 2".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new MediaInfo(1500, 100));
        PlayerRun run = new PlayerRun(MOVIE);
        run.waitForEvent("state 2");
        run.waitForEvent("state 64");
    }

    @Test
    public void aStreamThatStopsMovingIsAnError() throws InterruptedException {
        String live = "http://127.0.0.1/live.ts";
        MediaInfo info = new MediaInfo(0, 100);
        // Clearing the default events and adding one info event at a huge offset leaves the shadow
        // with nothing to advance during the test.
        info.events.clear();
        info.scheduleInfoAtOffset(Integer.MAX_VALUE / 2, 0, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), info);
        PlayerRun run = new PlayerRun(null);
        run.group.play("nativeplayer://" + live);
        run.waitForEvent("state 2");
        // the clock stands still, so the stream does not move; the stall is timed on the wall clock
        Thread.sleep(4000);
        // The stall is not yet an error after 4 s but is after 8 s, with 32 as the last state.
        assertTrue(!run.events.contains("error 2"));
        Thread.sleep(4000);
        assertTrue(run.events.contains("error 2"));
        assertEquals("32", run.states().get(run.states().size() - 1));
    }

    @Test
    public void aSourceThatCannotBeOpenedIsAResourceError() {
        PlayerRun run = new PlayerRun(null);
        // A URL not registered with the shadow cannot be opened.
        run.group.play("nativeplayer://http://127.0.0.1/missing.mp4");
        run.waitForEvent("error 2");
        assertEquals("32", run.states().get(run.states().size() - 1));
    }
}
