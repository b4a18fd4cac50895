package com.galrezo.groupplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrezo.seitifplayer.SeiTifPlayer;
import com.galrezo.unifieddvbplayer.UnifiedDvbPlayer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** The player group's DVB jobs on the OrbitBox model's tuner. */
@RunWith(RobolectricTestRunner.class)
public class DvbTest {
    PlayerRun run;
    UnifiedDvbPlayer dvb;

    @Before
    public void setUp() {
        // Tuner state is static, so it is reset per test. News has two audio tracks (cze, eng) and
        // two subtitle tracks (cze, eng). Sport has English audio only.
        SeiTifPlayer.reset();
        SeiTifPlayer.broadcast(474000, "News", new String[]{"cze", "eng"}, new String[]{"cze", "eng"});
        SeiTifPlayer.broadcast(474000, "Sport", new String[]{"eng"}, new String[0]);
    }

    void startOrbitBox() {
        // The OrbitBox model gives the group a DVB player. The next test shows that without it,
        // dvb urls are refused.
        ShadowBuild.setModel("OrbitBox");
        run = new PlayerRun(null);
        dvb = ReflectionHelpers.getField(run.group, "dvbPlayer");
    }

    @Test
    public void playsDvbChannelsByNumberAndUrlAndSwitchesBackForOtt() {
        startOrbitBox();
        // Channels can only be played after a search.
        run.group.startDvbtSearch(0, 0);
        run.group.play(1);
        assertTrue(run.group.isDVBActive());
        // Pins the exact order of the state codes the first channel reports.
        assertEquals(Arrays.asList("1024", "16", "2"), run.states());
        run.group.play("dvb://2");
        assertEquals(2, dvb.getCurrentProgramId());
        run.group.play("1");
        assertEquals(1, dvb.getCurrentProgramId());
        run.events.clear();
        // An unknown channel number is expected to leave state 32.
        run.group.play(9);
        assertEquals("32", run.lastState());

        // An OTT url must deactivate DVB in both the group and the player.
        run.group.play("http://127.0.0.1:9/live.m3u8");
        assertFalse(run.group.isDVBActive());
        assertFalse(dvb.isActive);

        run.group.play("dvb://1");
        // With resume on, reactivation must restart playback. The events are cleared first so the
        // last state comes from the reactivation.
        run.group.setResumePlayOnAppActivated(true);
        run.group.setAppActivated(false, false);
        run.events.clear();
        run.group.setAppActivated(true, false);
        assertEquals("2", run.lastState());
    }

    @Test
    public void withoutATunerDvbUrlsAreRefused() {
        run = new PlayerRun(null);
        run.group.play("dvb://1");
        run.waitForEvent("error 2");
    }

    @Test
    public void searchesReportProgressAndProgramsAndDeletionsRemoveThem() {
        startOrbitBox();
        // The 470000–480000 range covers 474000, where both channels are.
        run.group.startDvbtSearch(470000, 480000, 0, 0, 0);
        run.waitForEvent("channels 2");
        assertTrue(run.events.contains("search 100"));
        assertEquals(Map.of(1, "News", 2, "Sport"), run.group.getProgramList());

        // Ids are given as a JSON array.
        assertTrue(run.group.deleteDvbChannelsByIds("[1]"));
        assertEquals(Collections.singletonMap(2, "Sport"), run.group.getProgramList());
        run.group.deleteAllPrograms();
        assertTrue(run.group.getProgramList().isEmpty());
    }

    @Test
    public void languagesFollowThePreferencesTheOverridesAndTheHand() {
        startOrbitBox();
        run.group.startDvbtSearch(0, 0);
        run.group.setAudioPreferences("[{\"languageUid\":\"en\",\"keywords\":[\"eng\"]}]");
        run.group.setSubtitlePreferences("[{\"languageUid\":\"cs\",\"keywords\":[\"cze\"]}]");
        run.group.play(1);
        // Audio index 1 is eng and subtitle index 0 is cze, in the order the tracks were
        // broadcast.
        assertEquals(1, run.group.getCurrentAudioLanguage());
        assertEquals(0, run.group.getCurrentSubtitleLanguage());

        // Overrides take precedence over the preferences.
        run.group.setLanguageOverrides(0, 1);
        run.group.play(1);
        assertEquals(0, run.group.getCurrentAudioLanguage());
        assertEquals(1, run.group.getCurrentSubtitleLanguage());

        // With these overrides, the audio chosen by hand stays, and automatic subtitles end up
        // off.
        run.group.setLanguageOverrides(-2, -1);
        run.group.setAudioLanguage(1);
        run.group.autoSetSubtitles();
        assertEquals(1, run.group.getCurrentAudioLanguage());
        assertTrue(dvb.manualAudioSet);
        assertEquals(-1, run.group.getCurrentSubtitleLanguage());
    }

    @Test
    public void theGroupForwardsTheTunerQueries() {
        startOrbitBox();
        run.group.startDvbtSearch(0, 0);
        run.group.play(2);
        assertTrue(run.group.setAntennaConfig(1, 2, 3, 4, 5, 6, 7, 8));

        run.group.stop();
        assertEquals("8", run.lastState());
        // After stop, the signal status is expected to read "0|0".
        assertEquals("0|0", run.group.getSignalStatus(false));
    }
}
