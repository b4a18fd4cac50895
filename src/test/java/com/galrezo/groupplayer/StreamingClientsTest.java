package com.galrezo.groupplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrezo.nativeplayer.NativePlayer;
import java.util.Arrays;
import nativehost.StbClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSystemProperties;

/** RTSP and fast channel change sessions that NativePlayer runs for rtsp:// and rtp:// URLs. */
@RunWith(RobolectricTestRunner.class)
public class StreamingClientsTest {

    @Before
    public void setUp() {
        ShadowSystemProperties.override("persist.uniqtv.player", "NativePlayer");
        // The media player reports a zero duration, so any duration the test sees must come from
        // the stream session.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(0, 50));
    }

    @Test
    public void rtspRunsTheSessionTakesPositionFromTheServerAndTearsDown() throws Exception {
        // The URL names no port, so the session must reach this server on 25554.
        try (RtspServer server = new RtspServer(25554)) {
            PlayerRun run = new PlayerRun(null);
            run.group.play("rtsp://127.0.0.1/vod/movie.ts");
            PlayerRun.waitFor(() -> server.received("PLAY"));
            assertEquals(Arrays.asList("OPTIONS", "DESCRIBE", "SETUP", "PLAY"),
                    server.requests.stream().map(r -> r.substring(0, r.indexOf(' '))).collect(java.util.stream.Collectors.toList()));
            // The SETUP URL is the base URL plus the control attribute trackID=1 from the DESCRIBE
            // reply.
            assertTrue(server.requests.get(2).contains("SETUP rtsp://127.0.0.1/vod/movie.ts/trackID=1 RTSP/1.0"));
            // The Session value from the SETUP reply, without ";timeout=60", is sent back with
            // PLAY.
            assertEquals("4711", RtspServer.header(server.requests.get(3), "Session"));
            run.waitForEvent("state 2");
            NativePlayer player = (NativePlayer) run.group.players.get("NativePlayer");
            // The SDP range of 3600 s becomes 3600000 ms.
            assertEquals(3600000, player.getDuration());

            // the keep-alive runs every 5.5 s and brings the server's position
            PlayerRun.waitFor(() -> server.received("GET_PARAMETER"));
            // GET_PARAMETER reports a position of 12 s, which is read back as 12000 ms.
            PlayerRun.waitFor(() -> player.getCurrentPosition() >= 12000);

            player.seekTo(60000);
            // Seeking to 60000 ms sends a request with Range npt=60-, and a TEARDOWN has been sent
            // by then.
            PlayerRun.waitFor(() -> server.requests.stream().anyMatch(r -> r.contains("Range: npt=60-")));
            assertTrue(server.received("TEARDOWN"));

            int before = server.requests.size();
            run.group.stop();
            PlayerRun.waitFor(() -> server.requests.size() > before);
            // Stop tears down with the base URL, without the track suffix.
            assertTrue(server.requests.get(before).startsWith("TEARDOWN rtsp://127.0.0.1/vod/movie.ts RTSP/1.0"));

            run.group.play("vstb:rtsp://127.0.0.1/vod/show.ts?id=7&isCurrentShow");
            PlayerRun.waitFor(() -> server.requests.stream().anyMatch(r -> r.startsWith("SETUP rtsp://127.0.0.1/vod/show.ts?id=7")));
            // The query keeps id=7, but the isCurrentShow flag never reaches the server.
            assertTrue(server.requests.stream().noneMatch(r -> r.contains("isCurrentShow")));
        }
    }

    @Test
    public void rtpJoinsThroughTheFccClientAndPlaysTheLocalUdpStream() throws Exception {
        try (StbClient stbclient = new StbClient(2408)) {
            PlayerRun run = new PlayerRun(null);
            run.group.play("rtp://239.1.1.1:5000");
            run.waitForEvent("state 2");
            PlayerRun.waitFor(() -> stbclient.commands.size() >= 2);
            // The client receives exactly these two commands, in this order, before any stop.
            assertEquals(Arrays.asList("INIT udp://127.0.0.1:3012", "JOIN rtp://239.1.1.1:5000"), stbclient.commands);
            NativePlayer player = (NativePlayer) run.group.players.get("NativePlayer");
            ShadowMediaPlayer media = Shadow.extract(player.mMediaPlayer);
            assertEquals(org.robolectric.shadows.util.DataSource.toDataSource("udp://127.0.0.1:3012"), media.getDataSource());

            run.group.stop();
            PlayerRun.waitFor(() -> stbclient.commands.size() == 3);
            assertEquals("STOP", stbclient.commands.get(2));

            run.group.play("vstb://rtp://239.1.1.2:5000");
            PlayerRun.waitFor(() -> stbclient.commands.size() >= 5);
            assertEquals("JOIN rtp://239.1.1.2:5000", stbclient.commands.get(4));
        }
    }
}
