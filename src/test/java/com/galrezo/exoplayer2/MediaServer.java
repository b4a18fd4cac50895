/*
 * Builds every file in memory in the constructor and serves them from a JDK HttpServer bound to a
 * free local port, so tests get addresses through url(path). The HLS master points at per-language
 * audio playlists, whose two 10 s segments share one ADTS byte array, and at a subtitle playlist.
 * The DASH manifest's segments are not stored, so requests for them get 404. Each request path is
 * recorded before lookup, including missing ones.
 */
package com.galrezo.exoplayer2;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves small media on 127.0.0.1: a 5 s WAV file, a 20 s HLS stream with two audio renditions
 * (eng, deu) and an English WebVTT subtitle, a 20 s DASH manifest and an SRT file; anything else
 * is a 404. It keeps the paths asked for.
 */
class MediaServer implements AutoCloseable {
    /**
     * Handler threads add paths while test threads read them, so a copy-on-write list is used.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final HttpServer server;

    MediaServer() throws IOException {
        files.put("/tone.wav", wav(5));
        // 431 frames of 1024 samples at 44.1 kHz last about 10.0 s, matching each EXTINF.
        byte[] segment = adts(431);
        String media = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:10.0,\nseg0.aac\n#EXTINF:10.0,\nseg1.aac\n#EXT-X-ENDLIST\n";
        for (String rendition : new String[]{"eng", "deu"}) {
            // Replacing "seg" gives eng0.aac and eng1.aac, or deu0.aac and deu1.aac, the names
            // stored just below.
            files.put("/" + rendition + ".m3u8", media.replace("seg", rendition).getBytes(StandardCharsets.UTF_8));
            files.put("/" + rendition + "0.aac", segment);
            files.put("/" + rendition + "1.aac", segment);
        }
        files.put("/subs.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:20\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:20.0,\nsubs.vtt\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        files.put("/subs.vtt", "WEBVTT\n\n00:00.000 --> 00:20.000\nHello\n".getBytes(StandardCharsets.UTF_8));
        files.put("/master.m3u8", ("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"eng\",DEFAULT=YES,AUTOSELECT=YES,URI=\"eng.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Deutsch\",LANGUAGE=\"deu\",AUTOSELECT=YES,URI=\"deu.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"English\",LANGUAGE=\"en\",AUTOSELECT=YES,URI=\"subs.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=128000,CODECS=\"mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"sub\"\neng.m3u8\n").getBytes(StandardCharsets.UTF_8));
        files.put("/movie.mpd", ("<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" "
                + "mediaPresentationDuration=\"PT20S\" minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">"
                + "<Period><AdaptationSet mimeType=\"video/mp4\" codecs=\"avc1.4d401f\"><Representation id=\"v1\" bandwidth=\"800000\" width=\"640\" height=\"360\">"
                + "<SegmentTemplate media=\"v$Number$.m4s\" initialization=\"vinit.mp4\" duration=\"10\" timescale=\"1\" startNumber=\"1\"/>"
                + "</Representation></AdaptationSet></Period></MPD>").getBytes(StandardCharsets.UTF_8));
        files.put("/de.srt", "1\n00:00:00,000 --> 00:00:20,000\nHallo\n\n".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = files.get(path);
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Closing the exchange completes the response and frees the connection.
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        // The port is read from the bound server, so this works only after the constructor has
        // run.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A mono 8 kHz 16-bit WAV file of the given length. */
    static byte[] wav(int seconds) {
        // 8000 samples a second at 2 bytes each: 5 s is 40000 samples and 80000 data bytes, after
        // a 44-byte header.
        int samples = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field, 36 header bytes plus the data;
        // 16000 is the byte rate, 8000 times 2, and the block size is 2.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            // sin(i/10) repeats about every 63 samples, so at 8000 samples a second it is a tone
            // of about 127 Hz with a peak of 8000.
            b.putShort((short) (8000 * Math.sin(i / 10.0)));
        }
        return b.array();
    }

    /** ADTS frames (AAC LC, 44.1 kHz, stereo) of silence-sized payloads: about 23 ms each. */
    static byte[] adts(int frames) {
        // Each frame is the 7-byte header plus 8 zero bytes, 15 in all.
        int length = 7 + 8;
        // The 13-bit frame length is split across bytes 3 to 5: its top 2 bits go into byte 3, the
        // next 8 into byte 4, and the low 3 into the top of byte 5.
        byte[] frame = {(byte) 0xFF, (byte) 0xF1, (byte) 0x50, (byte) (0x80 | (length >> 11)),
                (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC, 0, 0, 0, 0, 0, 0, 0, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
