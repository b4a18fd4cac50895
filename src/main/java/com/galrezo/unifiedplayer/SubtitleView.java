/*
 * Shows subtitles for a MediaPlayer in a text view, either from the player's timed-text callbacks
 * or from an SRT file parsed into cues keyed by start time. While attached to a window the view
 * reruns itself every 300 ms; when both a player and a parsed track exist, it shows the cue
 * covering the playback position, or a blank while paused. setUseExternalSubs(true) makes the
 * listener ignore player cues, and setSubText skips setText when the text is unchanged.
 */
package com.galrezo.unifiedplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class SubtitleView extends AppCompatTextView implements Runnable {

    private static final String TAG = "UniqSubtitleView";
    private static final boolean DEBUG = false;
    private static final int UPDATE_INTERVAL = 300;
    /**
     * Cues sorted by start time in ms; null means no file track.
     */
    private TreeMap<Long, Line> track;
    private MediaPlayer player;
    @SuppressWarnings("unused")
    private Context mContext;
    /**
     * Last text given to setText, compared to skip repeats.
     */
    private String lastText = "";
    private boolean mExternalSub = false;

    public SubtitleView(Context context) {
        super(context);
        mContext = context;
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public SubtitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    /**
     * Reschedules itself on every pass, even without a player or track, until the view is
     * detached. Errors from the player are logged and polling continues.
     */
    @Override
    public void run() {
        if (player != null && track != null) {
            try {
                if (player.isPlaying()) {
                    setSubText("" + getTimedText(player.getCurrentPosition()));
                } else {
                    setSubText("");
                }
            } catch (Exception e) {
                Log.d(TAG, "Error at run in subtitles " + e.getMessage());
            }

        }

        postDelayed(this, UPDATE_INTERVAL);
    }

    /**
     * Walks the cues in start order, stops at the first one that starts after position, and keeps
     * the last earlier cue still running. With cues 1000–3000 and 2500–4000, position 2800 gives
     * the second cue and position 500 gives an empty string.
     */
    private String getTimedText(long position) {
        String result = "";

        for (Map.Entry<Long, Line> entry : track.entrySet()) {
            if (position < entry.getKey()) {
                break;
            }
            if (position < entry.getValue().to) {
                result = entry.getValue().text;
            }
        }

        return result;
    }

    /**
     * Example: 3725 seconds formats as 01:02:05.
     */
    public String secondsToDuration(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDelayed(this, UPDATE_INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(this);
    }

    public void setPlayer(final MediaPlayer mp) {
        this.player = mp;
        setTimedTextListener();
    }

    /**
     * Accepts only the SRT MIME type. If reading or parsing fails, the track becomes null and
     * nothing is shown.
     */
    public void setSubSource(final String subPath, final String mime) {
        if (!mime.equals("application/x-subrip")) {
            throw new UnsupportedOperationException("Parser only built for SRT subs");
        }


        track = getSubtitleFile(subPath);
    }


    /**
     * Each cue is an index line (ignored), a time line, and text lines up to a blank line, each
     * kept with a trailing newline. A cue whose start time was already seen replaces the earlier
     * one. A stream ending right after an index line leaves time null, so the split throws.
     */
    public static TreeMap<Long, Line> parse(final InputStream is) throws IOException {
        Log.d(TAG, "Parse input stream");
        TreeMap<Long, Line> lines;

        LineNumberReader r = new LineNumberReader(new InputStreamReader(is, "UTF-8"));
        lines = new TreeMap<>();

        for (String line; (line = r.readLine()) != null; ) {
            // Extra blank lines between cues or at the end are skipped.
            if (line.trim().isEmpty()) continue;
            // Read first line, the index - aka ignore it
            // Read second line, start --> stop
            final String time = r.readLine();

            String text = "";
            // Read the rest until an empty line which is text
            while ((line = r.readLine()) != null && !line.trim().equals("")) {
                text = text + line + "\n";
            }

            // Example: 00:01:02,500 --> 00:01:05,000 splits into two parts, which parse() trims to
            // give 62500 and 65000.
            final long start = parse(time.split("-->")[0]); // Start
            final long end = parse(time.split("-->")[1]); // end

            lines.put(start, new Line(start, end, text));
        }

        return lines;
    }

    /**
     * Needs HH:MM:SS,mmm with a comma before the milliseconds: 1 h 2 min 3 s 4 ms gives 3600000 +
     * 120000 + 3000 + 4 = 3723004.
     */
    private static long parse(final String in) {
        long hours = Long.parseLong(in.split(":")[0].trim());
        long minutes = Long.parseLong(in.split(":")[1].trim());
        long seconds = Long.parseLong(in.split(":")[2].split(",")[0].trim());
        long millies = Long.parseLong(in.split(":")[2].split(",")[1].trim());

        return hours * 60 * 60 * 1000 + minutes * 60 * 1000 + seconds * 1000 + millies;
    }

    /**
     * Any exception is printed and turned into null, and the stream is closed in every case.
     */
    private TreeMap<Long, Line> getSubtitleFile(String subtitleFile) {

        InputStream stream = null;

        try {
            File file = new File(subtitleFile);
            stream = new FileInputStream(file);
            return parse(stream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public void clear() {
        setSubText("");
        track = null;
    }

    /**
     * Turning external subtitles off also drops the track; turning them on keeps any track already
     * loaded.
     */
    public void setUseExternalSubs(boolean status) {
        mExternalSub = status;
        if (!mExternalSub)
            track = null;
    }

    public static class Line {
        long from;
        long to;
        String text;

        public Line(final long from, final long to, final String text) {
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    /**
     * Both branches set the text only when it differs from lastText, and only non-empty text is
     * logged.
     */
    public void setSubText(String subText) {

        if ("".equals(subText)) {
            if (!Objects.equals(lastText, subText)) {
                lastText = subText;
                setText(subText);
            }
        } else {
            if (!Objects.equals(lastText, subText)) {
                Log.d(TAG, "sub text: " + subText);
                setText(subText);
                lastText = subText;
            }

        }

    }

    /**
     * Needs a non-null player, and replaces any earlier timed-text listener on it. Player cues are
     * dropped while external subtitles are on, and a null cue clears the text.
     */
    private void setTimedTextListener() {
        Log.d(TAG, "setTimedTextListener");
        player.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            @Override
            public void onTimedText(MediaPlayer mp, TimedText text) {
                if (mExternalSub)
                    return;

                if (text != null && text.getText() != null) {
                    Log.d(TAG, "subtitle: " + text.getText());
                    setSubText(text.getText());
                } else
                    setSubText("");
            }
        });
    }

}
