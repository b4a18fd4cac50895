/*
 * Stand-in for ExoPlayer's FFmpeg extension, which no registry serves and whose decoders are
 * native: it reports what is true here, that no FFmpeg decoder is available.
 */
package com.google.android.exoplayer2.ext.ffmpeg;

public final class FfmpegLibrary {
    private FfmpegLibrary() {
    }

    /**
     * Fixed false, unlike ExoPlayer, which reports whether the native library loaded.
     */
    public static boolean isAvailable() {
        return false;
    }

    public static boolean supportsFormat(String mimeType) {
        return false;
    }
}
