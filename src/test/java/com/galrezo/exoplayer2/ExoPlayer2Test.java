/*
 * Plays media from a local MediaServer through a PlayerRun's group player with ExoPlayer2
 * selected. It checks the events PlayerRun records ("state N", "duration N", "position N", "error
 * N") and the ExoPlayer, track selector, view and session objects read from ExoPlayer2's private
 * fields. Cases cover HLS, DASH and WAV playback, start positions, errors, Widevine, audio and
 * subtitle tracks, external SRT subtitles, track selector limits, volume and layout, RTSP and RTP
 * clients, a streaming session and the native layer report.
 */
package com.galrezo.exoplayer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import com.galrezo.groupplayer.GroupPlayer;
import com.galrezo.groupplayer.PlayerRun;
import com.galrezo.groupplayer.RtspServer;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import nativehost.NativeLayer;
import nativehost.StbClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayer2Test {
    /**
     * A new server, run and player are made for each test, and the server is stopped after each
     * one so its port is released.
     */
    MediaServer media;
    PlayerRun run;
    ExoPlayer2 player;

    @Before
    public void setUp() throws Exception {
        media = new MediaServer();
        // null gives the run no URL to start with; playback begins only with a group play call.
        run = new PlayerRun(null);
        player = run.player("ExoPlayer2");
    }

    @After
    public void tearDown() {
        media.close();
    }

    <T> T field(String name) {
        // The type is inferred at the call site, so a wrong target type fails there with a
        // ClassCastException.
        return ReflectionHelpers.getField(player, name);
    }

    void play(String url) {
        // Clearing first means waitForEvent can match only a "state 2" from this play, not an
        // earlier one.
        run.events.clear();
        run.group.play(url);
        run.waitForEvent("state 2");
    }

    @Test
    public void playsHlsDashAndAProgressiveFileWithPauseResumeAndStop() {
        play(media.url("/master.m3u8"));
        assertTrue(run.events.contains("duration 20000"));
        // "state 16" must be recorded before "state 2".
        assertTrue(run.events.indexOf("state 16") < run.events.indexOf("state 2"));
        run.waitFor(() -> run.events.stream().anyMatch(e -> e.startsWith("position ")));
        player.pause();
        // The state is read right after pause without waiting, so it must be reported
        // synchronously.
        assertEquals("4", run.lastState());
        run.group.play();
        run.waitForEvent("state 2");
        run.group.stop();
        // idle(0) lets the main looper run what stop posted before the last state is read.
        PlayerRun.idle(0);
        assertEquals("8", run.lastState());

        play(media.url("/movie.mpd"));
        assertTrue(run.events.contains("duration 20000"));
        PlayerView view = field("mPlayerView");
        // The player view must sit inside the group's player container.
        assertEquals(run.group.mPlayerGroup, view.getParent());

        play(media.url("/tone.wav"));
        assertTrue(run.events.contains("duration 5000"));
    }

    @Test
    public void playFromAPositionStartsThere() {
        // 12000 is in milliseconds, the same unit as getCurrentPosition.
        run.group.play(media.url("/master.m3u8"), 12000);
        run.waitForEvent("state 2");
        assertTrue(player.getCurrentPosition() >= 12000);
    }

    @Test
    public void missingAndUnreachableStreamsAreErrors() throws Exception {
        run.group.play(media.url("/none.m3u8"));
        run.waitForEvent("error 22");
        // The 404 leaves the last state at 32; the closed port below gives error 2 instead of 22.
        assertEquals("32", run.lastState());

        int closed;
        // Binding port 0 and closing the socket gives a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        run.events.clear();
        run.group.play("http://127.0.0.1:" + closed + "/live.m3u8");
        run.waitForEvent("error 2");
    }

    @Test
    public void widevineBuildsTheDrmItemWithTheLicenceUrl() {
        // The second argument is "widevine:" followed by the licence URL; nothing needs to answer
        // there, because only the built media item is checked.
        run.group.play(media.url("/master.m3u8"), "widevine:http://127.0.0.1:9/licence");
        // The media item is built off the test thread, so the test waits until it exists and
        // carries a DRM configuration.
        PlayerRun.waitFor(() -> field("mMediaItem") != null && ((MediaItem) field("mMediaItem")).localConfiguration.drmConfiguration != null);
        MediaItem item = field("mMediaItem");
        assertEquals(Uri.parse("http://127.0.0.1:9/licence"), item.localConfiguration.drmConfiguration.licenseUri);
    }

    @Test
    public void audioAndSubtitleLanguages() {
        // The preference names German as the preferred audio language.
        run.group.setAudioPreferences("[{\"languageUid\":\"de\",\"keywords\":[\"de\"]}]");
        play(media.url("/master.m3u8"));
        Map<Integer, String> audio = run.group.getAudioLanguages();
        // The playlist declares eng and deu, but the languages come back as "en" and "de"; sorting
        // them in reverse gives en before de.
        assertEquals(Arrays.asList("en", "de"), Arrays.asList(audio.values().stream().sorted((a, b) -> b.compareTo(a)).toArray()));
        // The map keys are track ids, found here from their language values.
        int deu = audio.entrySet().stream().filter(e -> e.getValue().equals("de")).findFirst().get().getKey();
        int eng = audio.entrySet().stream().filter(e -> e.getValue().equals("en")).findFirst().get().getKey();
        ExoPlayer exo = field("mMediaPlayer");
        PlayerRun.waitFor(() -> run.group.getCurrentAudioLanguage() == deu);
        // The preference reaches the ExoPlayer's track selection parameters as "de".
        assertEquals(Arrays.asList("de"), exo.getTrackSelectionParameters().preferredAudioLanguages);

        run.group.setAudioLanguage(eng);
        PlayerRun.idle(0);
        assertEquals(eng, run.group.getCurrentAudioLanguage());
        // An explicit setAudioLanguage sets manualAudioSet.
        assertTrue(player.manualAudioSet);

        assertTrue(run.group.getSubtitleLanguages().containsValue("en"));
        // -1 given to setSubtitleLanguage is reported back as the current subtitle language.
        run.group.setSubtitleLanguage(-1);
        PlayerRun.idle(0);
        assertEquals(-1, run.group.getCurrentSubtitleLanguage());

        // setVodAssets adds the SRT under key 1000; the server is asked for the file only after it
        // is selected.
        assertTrue(run.group.setVodAssets("[{\"type\":\"SUBTITLE_SRT\",\"url\":\"" + media.url("/de.srt") + "\",\"language\":\"de\"}]"));
        assertEquals("de", run.group.getSubtitleLanguages().get(1000));
        run.group.setSubtitleLanguage(1000);
        PlayerRun.waitFor(() -> media.requests.contains("/de.srt"));
        assertEquals(1000, run.group.getCurrentSubtitleLanguage());
    }

    @Test
    public void volumeViewLayoutAndTrackSelectorSettingsTakeEffect() {
        // Both settings are made before play and appear on the new track selector, and a second
        // play keeps forceHighestSupportedBitrate.
        run.group.setMaxVideoBitrate(500000);
        run.group.setForceBitrateQuality("high");
        play(media.url("/master.m3u8"));
        DefaultTrackSelector selector = field("mTrackSelector");
        assertEquals(500000, selector.getParameters().maxVideoBitrate);
        assertTrue(selector.getParameters().forceHighestSupportedBitrate);
        assertTrue(selector.getParameters().exceedRendererCapabilitiesIfNecessary);
        play(media.url("/master.m3u8"));
        assertTrue(((DefaultTrackSelector) field("mTrackSelector")).getParameters().forceHighestSupportedBitrate);

        ExoPlayer exo = field("mMediaPlayer");
        player.setVolume(0.5f);
        assertEquals(0.5f, exo.getVolume(), 0.001);
        // Mute drops the volume to 0, and unmute restores the 0.5 set before it.
        player.mute(true);
        assertEquals(0f, exo.getVolume(), 0.001);
        player.mute(false);
        assertEquals(0.5f, exo.getVolume(), 0.001);

        PlayerView view = field("mPlayerView");
        player.hide();
        assertEquals(View.INVISIBLE, view.getVisibility());
        player.show();
        assertEquals(View.VISIBLE, view.getVisibility());
        // false selects RESIZE_MODE_FILL.
        run.group.setResizeMode(false);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());

        // The negative x becomes a left margin of 0, while y, width and height are kept.
        player.setSizeAndPosition(-5, 20, 640, 360);
        SurfaceView surface = field("mSurfaceView");
        android.widget.FrameLayout.LayoutParams layout = (android.widget.FrameLayout.LayoutParams) surface.getLayoutParams();
        assertEquals(Arrays.asList(0, 20, 640, 360), Arrays.asList(layout.leftMargin, layout.topMargin, layout.width, layout.height));
    }

    @Test
    public void rtspAndRtpGoThroughTheirClients() throws Exception {
        // RtspServer on 25554 and StbClient on 2508 listen locally, and both close at the end of
        // the try block.
        try (RtspServer rtsp = new RtspServer(25554); StbClient stbclient = new StbClient(2508)) {
            run.group.play("rtsp://127.0.0.1/vod/movie.ts");
            PlayerRun.waitFor(() -> rtsp.received("PLAY"));
            run.group.play("rtp://239.1.1.1:5000");
            PlayerRun.waitFor(() -> stbclient.commands.size() >= 2);
            // The RTP URL reaches the STB client as INIT with a local UDP address, then JOIN with
            // the URL, and by then the RTSP server has received TEARDOWN.
            assertEquals(Arrays.asList("INIT udp://127.0.0.1:4012", "JOIN rtp://239.1.1.1:5000"), stbclient.commands);
            assertTrue(rtsp.received("TEARDOWN"));
        }
    }

    @Test
    public void aStreamingSessionGivesTheUrlThatPlays() {
        // With the session on, the item's URI is still the server URL, the server is asked for it,
        // and the session holds the same ExoPlayer.
        run.group.setZenmetorSessionEnabled(true);
        play(media.url("/tone.wav"));
        MediaItem item = field("mMediaItem");
        assertEquals(Uri.parse(media.url("/tone.wav")), item.localConfiguration.uri);
        assertTrue(media.requests.contains("/tone.wav"));
        assertSame(field("mMediaPlayer"), ReflectionHelpers.getField(field("mSession"), "player"));

        // a local path, which the session cannot take, is played as it is
        run.group.play("exoplayer2:///data/movie.ts");
        PlayerRun.waitFor(() -> Uri.parse("/data/movie.ts").equals(((MediaItem) field("mMediaItem")).localConfiguration.uri));
        assertNull(field("mSession"));
    }

    @Test
    public void thePlayerIsReportedToTheNativeLayer() {
        // A separate GroupPlayer on the run's activity reports its player through
        // onExoPlayerInitializedNative when its players are initialised.
        new GroupPlayer(7, run.activity, true).initPlayers("");
        assertTrue(NativeLayer.calls().stream().anyMatch(c -> c.startsWith("onExoPlayerInitializedNative(")));
    }
}
