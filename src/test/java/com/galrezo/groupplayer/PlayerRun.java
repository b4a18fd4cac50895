/*
 * Launches LauncherActivity through Robolectric, with the URL as intent data when one is given,
 * takes the GroupPlayer the activity built and registers itself as its listener. Each listener
 * callback becomes a short string in events, which states() filters and waitFor polls. idle and
 * waitFor advance the main looper clock, so work posted to the main thread runs on the test
 * thread.
 */
package com.galrezo.groupplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.dialog.tv.LauncherActivity;
import com.galrezo.unifiedplayer.Channel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Launches the app as the start does and records what its player group reports. */
public class PlayerRun implements GroupPlayer.GroupPlayerListener {
    /**
     * Copy-on-write, so contains() and iteration can run while a callback appends, without a
     * ConcurrentModificationException.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final LauncherActivity activity;
    public final GroupPlayer group;

    public PlayerRun(String url) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        group = ReflectionHelpers.getField(activity, "mGroupPlayer");
        group.setPlayerGroupListener(this);
        // Runs the tasks already due, so the first events are recorded before the constructor
        // returns.
        idle(0);
    }

    @SuppressWarnings("unchecked")
    public <T> T player(String name) {
        return (T) group.players.get(name);
    }

    public String lastState() {
        List<String> states = states();
        // Throws IndexOutOfBoundsException when no state has been reported yet.
        return states.get(states.size() - 1);
    }

    public static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task due by then; with 0
        // it runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper in step with the clock until the condition holds (15 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each step, so one that already holds returns at once;
        // 750 steps of 20 ms give the 15 s limit.
        for (int step = 0; !condition.getAsBoolean(); step++) {
            if (step == 750) {
                throw new AssertionError("timed out");
            }
            idle(20);
            try {
                // The real sleep gives threads outside the looper, such as socket servers, time to
                // act.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void waitForEvent(String event) {
        waitFor(() -> events.contains(event));
    }

    public List<String> states() {
        List<String> states = new ArrayList<>();
        for (String e : events) {
            if (e.startsWith("state ")) {
                // Cuts the six-character "state " prefix, so "state 2" becomes "2".
                states.add(e.substring(6));
            }
        }
        return states;
    }

    @Override public void onChannelListUpdate(ArrayList<Channel> channels) { events.add("channels " + channels.size()); }
    @Override public void onCheckTvListingsPermission() { events.add("tv listings"); }
    @Override public void onDurationUpdate(Object duration) { events.add("duration " + duration); }
    @Override public void onDvbMessage(String message) { events.add("dvb " + message); }
    @Override public void onError(int errCode, String errMessage) { events.add("error " + errCode); }
    @Override public void onPositionUpdate(Object position) { events.add("position " + position); }
    @Override public void onSearchProgress(Object progress) { events.add("search " + progress); }
    @Override public void onStateChanged(Object state) { events.add("state " + state); }
    @Override public void onTtxExistsStatus(boolean status) { events.add("teletext " + status); }
}
