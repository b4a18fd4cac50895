package com.galrezo.exoplayer2;

import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.util.EventLogger;

/**
 * The player's analytics logger: ExoPlayer's event log, with the track selections of the given
 * selector.
 */
public class CustomEventLogger extends EventLogger {
    public CustomEventLogger(MappingTrackSelector trackSelector) {
        // The second argument is the log tag that every event is written under.
        super(trackSelector, "UniqTV-exoPlayer2-events");
    }
}
