/*
 * Checks how the native player picks audio and subtitle tracks. setUp registers a fake 60 s movie
 * with four tracks (video, two audio and timed text), starts the app on it and keeps the
 * NativePlayer that the group created. One test drives the audio choice through preferences,
 * overrides and direct picks. The other selects an embedded subtitle track and then an external
 * SRT file served over local HTTP, stepping the main looper clock to watch cues appear and vanish.
 */
package com.galrezo.groupplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer.TrackInfo;
import android.widget.TextView;
import com.galrezo.nativeplayer.NativePlayer;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import nativehost.ShadowTrackedMediaPlayer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerTracksTest {
    static final String MOVIE = "http://127.0.0.1/two-audio.mp4";
    PlayerRun run;
    NativePlayer player;

    @Before
    public void setUp() {
        // The group picks its player from this system property, so the property must be set before
        // PlayerRun launches the app.
        ShadowSystemProperties.override("persist.uniqtv.player", "NativePlayer");
        // Robolectric's MediaInfo takes a duration and a preparation delay, here 60000 ms and 100
        // ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new MediaInfo(60000, 100));
        // Track indices follow array order: 0 is video "und", 1 is audio "eng", 2 is audio "deu"
        // and 3 is timed text "eng".
        ShadowTrackedMediaPlayer.setTracks(MOVIE, new int[]{TrackInfo.MEDIA_TRACK_TYPE_VIDEO,
                TrackInfo.MEDIA_TRACK_TYPE_AUDIO, TrackInfo.MEDIA_TRACK_TYPE_AUDIO, TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT},
                new String[]{"und", "eng", "deu", "eng"});
        run = new PlayerRun(MOVIE);
        run.waitForEvent("state 2");
        player = (NativePlayer) run.group.players.get("NativePlayer");
    }

    int selectedTrack() {
        // Running due looper tasks first lets a selection posted to the main thread reach the
        // media player before the shadow is read.
        PlayerRun.idle(0);
        return ((ShadowTrackedMediaPlayer) Shadow.extract(player.mMediaPlayer)).getSelectedTrack();
    }

    @Test
    public void audioTracksAreChosenByPreferenceOverrideAndHand() {
        Map<Integer, String> audio = new HashMap<>();
        audio.put(1, "eng");
        audio.put(2, "deu");
        // Only the two audio tracks appear, each keyed by its track index.
        assertEquals(audio, player.getAudioLanguages());

        run.group.setAudioPreferences("[{\"languageUid\":\"de\",\"keywords\":[\"deu\",\"ger\"]},"
                + "{\"languageUid\":\"en\",\"keywords\":[\"eng\"]}]");
        // The first preference that matches a track wins, so "de" with keyword "deu" picks track 2
        // over English track 1, and the choice is not marked manual.
        run.group.autoSetAudio();
        assertEquals(2, selectedTrack());
        assertFalse(player.manualAudioSet);

        // An override naming track 1 outranks the German preference.
        run.group.setLanguageOverrides(1, -2);
        run.group.autoSetAudio();
        assertEquals(1, selectedTrack());

        run.group.setLanguageOverrides(-2, -2);
        run.group.setAudioPreferences("[{\"languageUid\":\"fr\",\"keywords\":[\"fra\"]}]");
        run.group.autoSetAudio();
        // With overrides reset and only a French preference, no track matches and the index stays
        // at 255.
        assertEquals(255, player.mCurrAudioTrackIdx);

        run.group.setAudioLanguage(2);
        assertEquals(2, selectedTrack());
        assertTrue(player.manualAudioSet);
        assertFalse(player.manualSubtitleSet);

        // There is no track 7, so the manual choice of track 2 stays selected.
        run.group.setAudioLanguage(7);
        assertEquals(2, selectedTrack());
    }

    @Test
    public void nativeAndExternalSrtSubtitlesAreSelectedAndShownInTimeWithThePosition() throws Exception {
        // The embedded timed-text track 3, stored as "eng", is offered under "en".
        assertEquals("en", run.group.getSubtitleLanguages().get(3));
        run.group.setSubtitleLanguage(3);
        assertEquals(3, selectedTrack());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Two cues: "Hello" from 0 to 30 s and "World" from 30 to 50 s.
        byte[] srt = ("1\n00:00:00,000 --> 00:00:30,000\nHello\n\n\n"
                + "2\n00:00:30,000 --> 00:00:50,000\nWorld\n\n\n").getBytes(StandardCharsets.UTF_8);
        server.createContext("/en.srt", exchange -> {
            exchange.sendResponseHeaders(200, srt.length);
            exchange.getResponseBody().write(srt);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/en.srt";
            assertTrue(run.group.setVodAssets("[{\"type\":\"SUBTITLE_SRT\",\"url\":\"" + url + "\",\"language\":\"en\"}]"));
            // The external SRT is listed under key 1000, apart from the embedded track indices.
            assertEquals("en", run.group.getSubtitleLanguages().get(1000));
            run.group.setSubtitleLanguage(1000);

            TextView subtitles = ReflectionHelpers.getField(player, "mSubView");
            PlayerRun.waitFor(() -> subtitles.getText().toString().equals("Hello\n"));
            assertEquals(1000, run.group.getCurrentSubtitleLanguage());
            // Advancing the looper clock 30 s moves playback into the second cue.
            PlayerRun.idle(30000);
            PlayerRun.waitFor(() -> subtitles.getText().toString().equals("World\n"));
            // paused and resumed within the cue
            player.pause();
            PlayerRun.waitFor(() -> subtitles.getText().toString().isEmpty());
            run.group.play();
            PlayerRun.waitFor(() -> subtitles.getText().toString().equals("World\n"));
        } finally {
            server.stop(0);
        }
        // Text that is not JSON makes setVodAssets return false.
        assertFalse(run.group.setVodAssets("not json"));
    }
}
