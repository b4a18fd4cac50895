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
        SeiTifPlayer.reset();
        SeiTifPlayer.broadcast(474000, "News", new String[]{"cze", "eng"}, new String[]{"cze", "eng"});
        SeiTifPlayer.broadcast(474000, "Sport", new String[]{"eng"}, new String[0]);
        SeiTifPlayer.broadcast(11778000, "Movies", new String[]{"hun"}, new String[]{"hun"});
    }

    void startOrbitBox() {
        ShadowBuild.setModel("OrbitBox");
        run = new PlayerRun(null);
        dvb = ReflectionHelpers.getField(run.group, "dvbPlayer");
    }

    @Test
    public void playsDvbChannelsByNumberAndUrlAndSwitchesBackForOtt() {
        startOrbitBox();
        run.group.startDvbtSearch(0, 0);
        run.group.play(1);
        assertTrue(run.group.isDVBActive());
        assertEquals(Arrays.asList("1024", "16", "2"), run.states());
        run.group.play("dvb://2");
        assertEquals(2, dvb.getCurrentProgramId());
        run.group.play("1");
        assertEquals(1, dvb.getCurrentProgramId());
        run.events.clear();
        run.group.play(9);
        assertEquals("32", run.lastState());

        run.group.play("http://127.0.0.1:9/live.m3u8");
        assertFalse(run.group.isDVBActive());
        assertFalse(dvb.isActive);

        run.group.play("dvb://1");
        run.group.setResumePlayOnAppActivated(true);
        run.group.setAppActivated(false, false);
        run.events.clear();
        run.group.setAppActivated(true, false);
        assertEquals("2", run.lastState());
    }

    @Test
    public void withoutATunerDvbUrlsAreRefusedAndQueriesFallBack() {
        run = new PlayerRun(null);
        run.group.play("dvb://1");
        run.waitForEvent("error 2");
        assertEquals("100|100", run.group.getSignalStatus(true));
        assertEquals(0, run.group.getFrequency());
        assertEquals("[]", run.group.getChannelList());
        assertTrue(run.group.getProgramList().isEmpty());
        assertTrue(run.group.getDvbtRegions().isEmpty());
        assertFalse(run.group.setDvbtRegion(0));
        assertEquals("-1", run.group.getDvbtFrequencyRange(0));
        assertFalse(run.group.setAntennaConfig(1, 2, 3, 4, 5, 6, 7, 8));
        assertTrue(run.group.deleteDvbChannelsByIds("[1]"));
        assertEquals("", run.group.getCAInfo());
        assertFalse(run.group.addSatellite("Astra", 0, 19.2f, 1));
        assertFalse(run.group.isTimeShiftStarted());
    }

    @Test
    public void searchesReportProgressAndProgramsAndDeletionsRemoveThem() {
        startOrbitBox();
        run.group.startDvbtSearch(470000, 480000, 0, 0, 0);
        run.waitForEvent("channels 2");
        assertTrue(run.events.contains("search 100"));
        assertEquals(Map.of(1, "News", 2, "Sport"), run.group.getProgramList());

        assertTrue(run.group.addSatellite("Astra", 0, 19.2f, 1));
        assertTrue(run.group.addTransponder(1, 11778000, 27500, 0));
        run.group.startDvbsSearch(new int[]{1}, 0, 0);
        assertEquals("Movies", run.group.getProgramList().get(3));
        assertTrue(run.group.getChannelList().contains("\"frequency\":11778000"));

        assertTrue(run.group.deleteDvbChannelsByIds("[1,2]"));
        assertEquals(Collections.singletonMap(3, "Movies"), run.group.getProgramList());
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
        assertEquals(1, run.group.getCurrentAudioLanguage());
        assertEquals(0, run.group.getCurrentSubtitleLanguage());

        run.group.setLanguageOverrides(0, 1);
        run.group.play(1);
        assertEquals(0, run.group.getCurrentAudioLanguage());
        assertEquals(1, run.group.getCurrentSubtitleLanguage());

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
        assertEquals("100|100", run.group.getSignalStatus(false));
        assertEquals(474000, run.group.getFrequency());
        assertEquals("SEI-OrbitBox-0001", run.group.getChipId());
        assertEquals("{}", run.group.getCAInfo());
        assertEquals(Arrays.asList("Europe", "Australia"), run.group.getDvbtRegions());
        assertTrue(run.group.setDvbtRegion(1));
        assertFalse(run.group.setDvbtRegion(5));
        assertEquals("474000-858000", run.group.getDvbtFrequencyRange(0));
        assertTrue(run.group.setAntennaConfig(1, 2, 3, 4, 5, 6, 7, 8));

        assertTrue(run.group.addSatellite("Astra", 0, 19.2f, 1));
        assertTrue(run.group.editSatellite(1, "Astra 1", 0, 19.2f, 1));
        assertTrue(run.group.getSatInfoList().get(0).contains("\"name\":\"Astra 1\""));
        assertTrue(run.group.addTransponder(1, 11778000, 27500, 0));
        assertTrue(run.group.editTransponder(1, 1, 11836000, 27500, 1));
        assertTrue(run.group.deleteTransponder(1, 1));
        assertTrue(run.group.deleteSatellite(1));
        assertFalse(run.group.deleteSatellite(1));

        run.group.startTimeShift();
        assertTrue(run.group.isTimeShiftStarted());
        run.group.stopTimeShift();
        assertFalse(run.group.isTimeShiftStarted());
        assertEquals("[]", run.group.getEpgForDay(2, "1"));
        assertEquals(dvb.getEpgPath(), run.group.getEpgPath());

        run.group.stop();
        assertEquals("8", run.lastState());
        assertEquals("0|0", run.group.getSignalStatus(false));
    }
}
