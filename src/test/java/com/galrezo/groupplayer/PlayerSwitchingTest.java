package com.galrezo.groupplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class PlayerSwitchingTest {

    @Test
    public void layoutAppActivationAndTheDvbToggleWithoutADvbPlayer() {
        ShadowSystemProperties.override("persist.uniqtv.player", "NativePlayer");
        // Every data source reports a 600000 ms duration and a 50 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(600000, 50));
        PlayerRun run = new PlayerRun("http://127.0.0.1/movie.mp4");
        run.waitForEvent("state 2");

        run.group.setSizeAndPosition(-10, 20, 640, 360);
        PlayerRun.idle(0);
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) run.group.mPlayerGroup.getLayoutParams();
        // The negative left offset becomes a zero margin, while the other values pass through
        // unchanged.
        assertEquals(0, layout.leftMargin);
        assertEquals(20, layout.topMargin);
        assertEquals(640, layout.width);
        assertEquals(360, layout.height);

        run.group.toggleDVBOTTPlayer();
        assertFalse(run.group.isDVBActive());
        // Only checked to run without throwing.
        run.group.sendViewToBack(true);

        run.group.setResumePlayOnAppActivated(true);
        run.group.setAppActivated(false, false);
        PlayerRun.idle(0);
        assertFalse(run.group.players.get("NativePlayer").isActive);
        // Clearing events makes the next wait see a fresh "state 2" rather than the one from
        // launch.
        run.events.clear();
        run.group.setAppActivated(true, true);
        run.waitForEvent("state 2");
        assertTrue(run.group.players.get("NativePlayer").isActive);

        // a player that the device lacks leaves the current one in place
        run.events.clear();
        run.group.play("vmxplayer://http://127.0.0.1/movie.mp4");
        run.waitForEvent("state 2");
        run.group.getCurrentPosition();
        run.group.stop();
        // The last state reported after stop must be "8".
        assertEquals("8", run.states().get(run.states().size() - 1));
    }

    @Test
    public void aNativeUrlPlaysOnTheNativePlayerThatStandsInForAMissingModelPlayer() {
        ShadowBuild.setModel("A131");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(600000, 50));
        // With no URL the app starts without intent data and plays only what the test asks for.
        PlayerRun run = new PlayerRun(null);
        run.group.play("nativeplayer://http://127.0.0.1/movie.mp4");
        run.waitForEvent("state 2");
        assertTrue(run.group.players.get("NativePlayer").isActive);
    }
}
