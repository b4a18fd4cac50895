/*
 * Adapts a GroupPlayer to an analytics PlayerAdapter that reports a live DVB channel with a fixed
 * resource name and an empty title. The player pushes its states through onStateChanged, which
 * turns them into join, stop and start events. prevState remembers the last handled state so that
 * a move from Playing to DvbActive is reported as a new view.
 */
package com.dialog.tv;

import com.npaw.analytics.video.player.PlayerAdapter;
import com.galrezo.groupplayer.GroupPlayer;
import com.galrezo.unifiedplayer.PlayerState;
import com.galrezo.unifiedplayer.cState;

public class GroupPlayerAdapter
        extends PlayerAdapter<GroupPlayer>
        implements GroupPlayer.NpawPlayerListener {

    private static final String TAG = "[GroupPlayerAdapter]";

    private String mDvbPlayerVersion = "";
    private int prevState = -1;

    public GroupPlayerAdapter(GroupPlayer player, String dvbplayerversion) {
        super(player);
        // Registering here routes the player's state changes into onStateChanged.
        player.setNpawPlayerListener(this);
        mDvbPlayerVersion = dvbplayerversion;
    }

    @Override
    public Boolean isLive() {
        return true;
    }

    @Override
    public String getPlayerName() {
        return super.getPlayer().getDvbPlayerName();
    }

    @Override
    public String getPlayerVersion() {
        return mDvbPlayerVersion;
    }


    @Override
    public void onStateChanged(Object newState) {

        // newState must be a boxed Integer; null or another type throws on this cast, and unlisted
        // states leave prevState unchanged.
        switch ((int) newState) {
            case PlayerState.Playing:
                prevState = PlayerState.Playing;
                fireJoin();
                break;
            case PlayerState.Stopped:
                prevState = PlayerState.Stopped;
                fireStop();
                break;
            case cState.DvbActive:
                // coming straight from Playing, report a fresh view
                if (prevState == PlayerState.Playing) {
                    fireStop();
                    fireStart();
                }
                prevState = cState.DvbActive;
                break;
        }
    }


    public void start() {
        super.fireStart();
    }

    @Override
    public String getResource() {
        return "dvb-channel";
    }

    @Override
    public String getTitle() {
        return "";
    }
}
