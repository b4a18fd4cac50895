/*
 * Stand-in for the DVB player of the "OrbitBox" set-top box, which drives the vendor's tuner
 * hardware (not here). It is a plain tuner: what is on air is given with broadcast(), a search
 * stores the programs it finds on the frequencies it scans, and playing a program reports the
 * states a tuner would. No signal processing, no real EPG; the program's audio and subtitle
 * languages are its tracks, so UnifiedDvbPlayer's language rules choose among them.
 */
package com.galrezo.seitifplayer;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.galrezo.unifieddvbplayer.DvbChannelType;
import com.galrezo.unifieddvbplayer.DvbScannedChannel;
import com.galrezo.unifieddvbplayer.DvbSourceType;
import com.galrezo.unifieddvbplayer.Satellite;
import com.galrezo.unifieddvbplayer.Transponder;
import com.galrezo.unifieddvbplayer.UnifiedDvbPlayer;
import com.galrezo.unifiedplayer.Channel;
import com.galrezo.unifiedplayer.PlayerViewGroup;
import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SeiTifPlayer extends UnifiedDvbPlayer {
    private static final String TAG = "[SeiTifPlayer-stub]";
    private static final int PLAYING = 2, STOPPED = 8, LOADING = 16, ERROR = 32;
    // the firmware's DVB-T regions and their UHF ranges in kHz
    private static final List<String> REGIONS = Arrays.asList("Europe", "Australia");
    private static final String[] REGION_RANGES = {"474000-858000", "177500-226500"};

    /** A program as the tuner receives it. */
    public static class Program {
        final int frequency;
        final String name;
        final List<String> audio;
        final List<String> subtitles;

        Program(int frequency, String name, List<String> audio, List<String> subtitles) {
            this.frequency = frequency;
            this.name = name;
            this.audio = audio;
            this.subtitles = subtitles;
        }
    }

    /** What is on air, by frequency (kHz). */
    private static final Map<Integer, List<Program>> onAir = new TreeMap<>();
    /** The tuner's stored program list, by program number; it outlives a player instance. */
    private static final TreeMap<Integer, Program> programs = new TreeMap<>();
    private static final Map<Integer, Satellite> satellites = new TreeMap<>();

    private int currentProgram = -1;
    private int region = 0;
    private boolean timeShift = false;
    private volatile boolean searching = false;

    /** Puts a program on air at the frequency, with its audio and subtitle languages. */
    public static void broadcast(int frequency, String name, String[] audio, String[] subtitles) {
        onAir.computeIfAbsent(frequency, f -> new ArrayList<>())
                .add(new Program(frequency, name, Arrays.asList(audio), Arrays.asList(subtitles)));
    }

    /** Takes nothing off air and forgets the stored programs and satellites. */
    public static void reset() {
        onAir.clear();
        programs.clear();
        satellites.clear();
    }

    @Override
    public void init(long handle, Context ctx, PlayerViewGroup fl) {
        Log.d(TAG, "init " + handle);
        mContext = ctx;
    }

    @Override
    public void setState(int s) {
        mState = s;
        if (isActive && playerListener != null)
            playerListener.onStateChanged(s);
    }

    @Override
    public void play(int programNo) {
        Log.d(TAG, "play " + programNo);
        mLastUrl = programNo;
        setState(LOADING);
        Program program = programs.get(programNo);
        if (program == null) {
            setState(ERROR);
            return;
        }
        currentProgram = programNo;
        mAudioTracks = languages(program.audio);
        mSubtitleTracks = languages(program.subtitles);
        mCurrAudioTrackIdx = -1;
        mCurrSubTrackIdx = -1;
        setState(PLAYING);
        if (!manualAudioSet)
            autoSetAudio();
        if (!manualSubtitleSet)
            autoSetSubtitles();
    }

    private static Map<Integer, String> languages(List<String> list) {
        Map<Integer, String> tracks = new HashMap<>();
        for (int i = 0; i < list.size(); i++)
            tracks.put(i, list.get(i));
        return tracks;
    }

    @Override
    public void play(String url) {
        play(getProgNrFromUrl(url));
    }

    @Override
    public void stop() {
        currentProgram = -1;
        setState(STOPPED);
    }

    @Override
    public int getCurrentProgramId() {
        return currentProgram;
    }

    @Override
    public int getCurrentProgramType() {
        return (programs.containsKey(currentProgram) ? DvbChannelType.TV : DvbChannelType.UNKNOWN).ordinal();
    }

    // --- searching

    @Override
    public void startDvbtSearch(int frequency, int streams) {
        startDvbtSearch(0, Integer.MAX_VALUE, 0, 0, region);
    }

    @Override
    public void startDvbtSearch(int startFrequency, int endFrequency, int encryptionFilter, int typeFilter, int regionId) {
        List<Integer> frequencies = new ArrayList<>();
        for (int f : onAir.keySet())
            if (f >= startFrequency && f <= endFrequency)
                frequencies.add(f);
        search(frequencies, DvbSourceType.TERRESTRIAL);
    }

    @Override
    public void startDvbsSearch(int[] satelliteIds, int scanType, int totalSatellites) {
        List<Integer> frequencies = new ArrayList<>();
        for (int id : satelliteIds) {
            Satellite satellite = satellites.get(id);
            if (satellite != null)
                for (Transponder transponder : satellite.trans)
                    frequencies.add(transponder.frequency);
        }
        search(frequencies, DvbSourceType.SATELLITE);
    }

    @Override
    public void startDvbcNitSearch(int modulation, int symbolRate, String countries) {
        search(new ArrayList<>(onAir.keySet()), DvbSourceType.CABLE);
    }

    @Override
    public void startDvbcSearch(int netmode, int frequencyValue, int symbolrate, String modulations) {
        search(new ArrayList<>(Arrays.asList(frequencyValue)), DvbSourceType.CABLE);
    }

    /** Tunes to each frequency in turn and stores the programs on air there. */
    private void search(List<Integer> frequencies, DvbSourceType source) {
        Log.d(TAG, "search " + source + " " + frequencies);
        searching = true;
        playerListener.onSearch(true);
        for (int i = 0; i < frequencies.size() && searching; i++) {
            int frequency = frequencies.get(i);
            playerListener.onScanFrequencyChanged(frequency);
            for (Program program : onAir.getOrDefault(frequency, new ArrayList<>())) {
                int number = programs.isEmpty() ? 1 : programs.lastKey() + 1;
                programs.put(number, program);
                playerListener.onProgramAdded(program.name, number, frequency);
            }
            playerListener.onSearchProgress(100 * (i + 1) / frequencies.size());
        }
        if (!searching) {
            playerListener.onStopScanFinished();
            return;
        }
        searching = false;
        playerListener.onSearchProgress(100);
        playerListener.onChannelListUpdate(channels());
        playerListener.onSearch(false);
        playerListener.onStartScanFinished();
        playerListener.onDvbChannelListChanged(0);
    }

    @Override
    public void stopSearch() {
        Log.d(TAG, "stopSearch");
        searching = false;
    }

    private ArrayList<Channel> channels() {
        ArrayList<Channel> list = new ArrayList<>();
        for (Map.Entry<Integer, Program> entry : programs.entrySet()) {
            Channel channel = new Channel();
            channel.progNo = Integer.toString(entry.getKey());
            channel.name = entry.getValue().name;
            channel.url = "dvb://" + entry.getKey();
            channel.type = Channel.chType.DVB;
            list.add(channel);
        }
        return list;
    }

    @Override
    public Map<Integer, String> getProgramList() {
        Map<Integer, String> list = new TreeMap<>();
        for (Map.Entry<Integer, Program> entry : programs.entrySet())
            list.put(entry.getKey(), entry.getValue().name);
        return list;
    }

    @Override
    public String getChannelList() {
        List<DvbScannedChannel> list = new ArrayList<>();
        for (Map.Entry<Integer, Program> entry : programs.entrySet()) {
            DvbScannedChannel channel = new DvbScannedChannel();
            channel.id = entry.getKey();
            channel.programNumber = Integer.toString(entry.getKey());
            channel.name = entry.getValue().name;
            channel.frequency = entry.getValue().frequency;
            channel.url = "dvb://" + entry.getKey();
            channel.channelType = DvbChannelType.TV;
            list.add(channel);
        }
        return new Gson().toJson(list);
    }

    // --- deleting

    @Override
    public void deleteAllPrograms() {
        programs.clear();
        playerListener.onChannelDeletionFinished();
    }

    @Override
    public int deleteAll() {
        int count = programs.size();
        deleteAllPrograms();
        return count;
    }

    @Override
    public boolean deleteProgram(String programKey) {
        return deleteProgram(getProgNrFromUrl(programKey));
    }

    @Override
    public boolean deleteProgram(int programId) {
        return programs.remove(programId) != null;
    }

    /** Takes the ids as a JSON array or a comma-separated list. */
    @Override
    public boolean deleteDvbChannelsByIds(String channelIds) {
        boolean deleted = false;
        for (String id : channelIds.replaceAll("[\\[\\]\" ]", "").split(","))
            if (!id.isEmpty())
                deleted |= deleteProgram(Integer.parseInt(id));
        playerListener.onChannelDeletionFinished();
        return deleted;
    }

    // --- the tuner's state

    @Override
    public String getSignalStatus(boolean full) {
        Program program = programs.get(currentProgram);
        boolean locked = program != null && onAir.containsKey(program.frequency);
        return locked ? "100|100" : "0|0";
    }

    @Override
    public int getFrequency() {
        Program program = programs.get(currentProgram);
        return program == null ? 0 : program.frequency;
    }

    @Override
    public String getChipId() {
        return "SEI-OrbitBox-0001";
    }

    @Override
    public String getCAInfo() {
        return "{}";
    }

    @Override
    public List<String> getDvbtRegions() {
        return REGIONS;
    }

    @Override
    public boolean setDvbtRegion(int regionid) {
        if (regionid < 0 || regionid >= REGIONS.size())
            return false;
        region = regionid;
        return true;
    }

    @Override
    public String getDvbtFrequencyRange(int regionID) {
        return regionID >= 0 && regionID < REGION_RANGES.length ? REGION_RANGES[regionID] : "-1";
    }

    @Override
    public void setAutoTimeFromDvb(boolean enabled) {
        Log.d(TAG, "setAutoTimeFromDvb " + enabled);
    }

    @Override
    public boolean setAntennaConfig(int config, int lnbLO, int lnbswitchLO1, int lnbswitchLO2, int lnbRotor, int lnbPos, int swicthLNB, int tone) {
        Log.d(TAG, "setAntennaConfig " + config);
        return true;
    }

    @Override
    public void tunerConnect(int tunerId, int mode) {
        Log.d(TAG, "tunerConnect " + tunerId + " " + mode);
    }

    // --- satellites and transponders

    @Override
    public List<String> getSatInfoList() {
        List<String> list = new ArrayList<>();
        for (Satellite satellite : satellites.values())
            list.add(new Gson().toJson(satellite));
        return list;
    }

    @Override
    public boolean addSatellite(String name, int type, float position, int LNB) {
        Satellite satellite = new Satellite();
        satellite.id = satellites.isEmpty() ? 1 : ((TreeMap<Integer, Satellite>) satellites).lastKey() + 1;
        satellite.trans = new ArrayList<>();
        satellites.put(satellite.id, satellite);
        return editSatellite(satellite.id, name, type, position, LNB);
    }

    @Override
    public boolean editSatellite(int id, String name, int type, float position, int LNB) {
        Satellite satellite = satellites.get(id);
        if (satellite == null)
            return false;
        satellite.name = name;
        satellite.direction = type;
        satellite.angle = Math.round(position * 10);
        satellite.lnbType = LNB;
        return true;
    }

    @Override
    public boolean deleteSatellite(int id) {
        return satellites.remove(id) != null;
    }

    @Override
    public boolean addTransponder(int satId, int frequency, int symbolRate, int polarization) {
        Satellite satellite = satellites.get(satId);
        if (satellite == null)
            return false;
        Transponder transponder = new Transponder();
        transponder.satId = satId;
        transponder.id = satellite.trans.size() + 1;
        satellite.trans.add(transponder);
        return editTransponder(satId, transponder.id, frequency, symbolRate, polarization);
    }

    @Override
    public boolean editTransponder(int satId, int id, int frequency, int symbolRate, int polarization) {
        Satellite satellite = satellites.get(satId);
        if (satellite == null)
            return false;
        for (Transponder transponder : satellite.trans) {
            if (transponder.id == id) {
                transponder.frequency = frequency;
                transponder.symbolRate = symbolRate;
                transponder.polarity = polarization;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean deleteTransponder(int satId, int id) {
        Satellite satellite = satellites.get(satId);
        return satellite != null && satellite.trans.removeIf(transponder -> transponder.id == id);
    }

    // --- time shift

    @Override
    public boolean isTimeShiftStarted() {
        return timeShift;
    }

    @Override
    public void startTimeShift() {
        timeShift = currentProgram != -1;
        playerListener.onTimeShiftStatus(timeShift ? 1 : 0);
    }

    @Override
    public void stopTimeShift() {
        timeShift = false;
        playerListener.onTimeShiftStatus(0);
    }

    @Override
    public void backForward() {
        Log.d(TAG, "backForward");
    }

    @Override
    public void fastForward() {
        Log.d(TAG, "fastForward");
    }

    // --- EPG: no guide data is received here

    @Override
    public String getEpgPath() {
        return new File(mContext.getFilesDir(), "epg").getPath();
    }

    @Override
    public String getEpgForDay(int day, String channelId) {
        return "[]";
    }

    @Override
    public void epgRecollect() {
        Log.d(TAG, "epgRecollect");
    }

    @Override
    public void setEpgCollect(boolean enable) {
        Log.d(TAG, "setEpgCollect " + enable);
    }

    // --- languages

    @Override
    public Map<Integer, String> getAudioLanguages() {
        return mAudioTracks;
    }

    @Override
    public int getCurrentAudioLanguage() {
        return mCurrAudioTrackIdx;
    }

    @Override
    public void setAudioLanguage(int audId, boolean doStore) {
        if (!mAudioTracks.containsKey(audId))
            return;
        mCurrAudioTrackIdx = audId;
        manualAudioSet = doStore;
        playerListener.onAudioLangChanged(mAudioTracks);
    }

    @Override
    public void setAudioLanguageByUid(String audId) {
        for (Map.Entry<Integer, String> track : mAudioTracks.entrySet())
            if (track.getValue().equals(audId))
                setAudioLanguage(track.getKey(), true);
    }

    @Override
    public Map<Integer, String> getSubtitleLanguages() {
        return mSubtitleTracks;
    }

    @Override
    public int getCurrentSubtitleLanguage() {
        return mCurrSubTrackIdx;
    }

    @Override
    public void setSubtitleLanguage(int mIndex, boolean doStore) {
        mCurrSubTrackIdx = mSubtitleTracks.containsKey(mIndex) ? mIndex : -1;
        manualSubtitleSet = doStore;
        playerListener.onSubLangChanged(mCurrSubTrackIdx == -1 ? "" : mSubtitleTracks.get(mCurrSubTrackIdx));
    }

    // --- view, panel and files

    @Override
    public void setSizeAndPosition(int x, int y, int width, int height) {
        storeScreenSize(x, y, width, height);
    }

    @Override
    public void sendViewToBack() {
        Log.d(TAG, "sendViewToBack");
    }

    @Override
    public void showSubtitle() {
        Log.d(TAG, "showSubtitle");
    }

    @Override
    public void hideSubtitle() {
        Log.d(TAG, "hideSubtitle");
    }

    @Override
    public void setPanelDisplay(String message) {
        Log.d(TAG, "panel: " + message);
    }

    @Override
    public void testOSD(int type) {
        Log.d(TAG, "testOSD " + type);
    }

    @Override
    public void setInfo(String info) {
        Log.d(TAG, "setInfo " + info);
    }

    @Override
    public void setPATEnabled(boolean enabled) {
        Log.d(TAG, "setPATEnabled " + enabled);
    }

    @Override
    public void setNITEnabled(boolean enabled) {
        Log.d(TAG, "setNITEnabled " + enabled);
    }

    @Override
    public void onEvent(int eventId, Object eventData) {
        Log.d(TAG, "onEvent " + eventId);
    }

    @Override
    public void onDisconnected(ComponentName componentName) {
        Log.d(TAG, "onDisconnected " + componentName);
    }

    @Override
    public String readFromFile(String path, String name) {
        try {
            return new String(Files.readAllBytes(new File(path, name).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void writeToFile(String path, String data) {
        try {
            Files.write(new File(path).toPath(), data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.d(TAG, "writeToFile " + path + ": " + e.getMessage());
        }
    }
}
