package com.dialog.tv;

import com.npaw.analytics.video.player.PlayerAdapter;
import com.galrezo.groupplayer.GroupPlayer;

public class GroupPlayerAdapter
        extends PlayerAdapter<GroupPlayer>
        implements GroupPlayer.NpawPlayerListener {

    private static final String TAG = "[GroupPlayerAdapter]";

    private String mDvbPlayerVersion = "";
    private int prevState = -1;

    public GroupPlayerAdapter(GroupPlayer player, String dvbplayerversion) {
        super(player);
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

        switch ((int) newState) {
            case 2:
                prevState = 2;
                fireJoin();
                break;
            case 8:
                prevState = 8;
                fireStop();
                break;
            case 1024:
                // coming straight from state 2, report a fresh view
                if (prevState == 2) {
                    fireStop();
                    fireStart();
                }
                prevState = 1024;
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
