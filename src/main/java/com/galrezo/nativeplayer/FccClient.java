/*
 * Keeps an external native client process running in a background loop and steers it over a
 * line-based TCP protocol, so a player receives a stream on a local UDP port. The loop restarts
 * the executable while mActive is set, using server and buffering settings that loadFccConf takes
 * from a file or from system properties. Replies come in through onResponse, and processReply
 * moves mState through the INIT, JOIN and STOP exchanges on "OK". Callers use setUrl to choose the
 * stream, flush to join it and deactivate to stop. flushAtInitialized carries a pending join
 * across a stop or a reconnect.
 */
package com.galrezo.nativeplayer;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galrezo.rtspclient.TcpMessageType;
import com.galrezo.tcp.TcpClient;
import com.galrezo.tcp.TcpConnectMessage;
import com.galrezo.unifiedplayer.SystemProperties;
import com.galrezo.unifiedplayer.UnifiedPlayer;
import com.galrezo.unifiedplayer.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FccClient implements TcpClient.Callback {

    private TcpClient mTcpClient;
    private Handler mTcpClientHandler;
    private Handler mHandler;

    private boolean mActive = false;
    private String TAG = "UniqTV-FccClient";
    private String mFccClientServer = "127.0.0.1";
    private String mFccServer = "192.168.88.240";
    private String mFccServerPort = "12345";
    private String mUrlToPlay = "";
    private int mFccClientPort = 2408;
    private String mLocalUdp = "udp://127.0.0.1:3010";
    private int mLocalUdpPort = 3010;
    /**
     * Holds the last port handed out by getLocalUdpPort. getInitAddr reports it without advancing
     * it, so INIT names the port that setUrl most recently returned.
     */
    private int mCurrLocalUdpPort = mLocalUdpPort;
    private int mLocalUdpPortMax = 3900;
    private Context mContext;
    private FccState mState = FccState.NOTCONNECTED;
    private boolean doDebug = true;
    /**
     * Guards fccClientThread.start, because a Thread can be started only once. Later init calls
     * only reconnect.
     */
    private boolean mFccClientServerStarted = false;

    private String mBufferMs = "200000";
    private String mMaxQuedPackets = "2000";
    private String mMaxBurst = "60";

    /**
     * Set when a join is wanted but cannot be sent yet. onStop re-runs flush while the flag is
     * set, and onInitialized clears it before calling flush itself.
     */
    private boolean flushAtInitialized = false;

    public FccClient(Context ctx, String playerType){
        Log.d(TAG, "Initializing FCC client " + Build.TIME);
        mContext = ctx;
        // For this player type the control port becomes 2508 and the UDP range moves up by 1000,
        // to 4010 through 4900, apart from the default 3010 to 3900. playerType must not be null.
        if (playerType.equals("ExoPlayer2")){
            mFccClientPort = 2508;
            mLocalUdp = "udp://127.0.0.1:4010";
            mLocalUdpPort = mLocalUdpPort + 1000;
            mLocalUdpPortMax = mLocalUdpPortMax + 1000;
            mCurrLocalUdpPort = mLocalUdpPort;
            TAG = "UniqTV-FccClientExo";
        }

        mTcpClient = new TcpClient(new Handler(Looper.getMainLooper()), FccClient.this);
        mTcpClient.start();
        mTcpClient.prepareHandler();
    }

    /**
     * Codes other than these four TcpMessageType events are ignored. An ONMESSAGE event carries
     * the reply text that processReply inspects.
     */
    public void handleFCCResponse(int code, String data){
        switch (code) {
            case TcpMessageType.ONCONNECTED:
                onConnected();
                break;

            case TcpMessageType.ONMESSAGE:
                processReply(data);
                break;

            case TcpMessageType.ONDISCONNECT:
                onDisconnected();
                break;

            case TcpMessageType.ONERROR:
                onError();
                break;

        }
    }

    /**
     * The port set here holds, but init runs loadFccConf each time, and the file or a non-empty
     * property overwrites the host again.
     */
    public void setFccServerData(String clientServer, int clientPort){
        mFccClientServer = clientServer;
        mFccClientPort = clientPort;
    }

    public boolean isActive(){
        return mActive;
    }

    /**
     * Returns true only when the sdcard file exists. In that case its fields set the client host
     * and the local UDP string, and system properties are skipped entirely. Otherwise each
     * non-empty property overrides its default and the result is false.
     */
    public boolean loadFccConf(){
        if (new File("/sdcard/fccserver.txt").exists()){
            String[] fccData = UnifiedPlayer.readFromFile("/sdcard/fccserver.txt", "UTF-8")
                    .replace("\n","").split(";");

            // Newlines are removed before splitting, so a file "host;udp" with a trailing newline
            // gives exactly two fields. A file with fewer fields throws here, and init catches
            // that and sets NOTCONNECTED.
            mFccClientServer = fccData[0];
            mLocalUdp = fccData[1];

            Log.d(TAG,"Read fcc client server from sdcard: "+mFccClientServer+", "+mLocalUdp);
            return true;
        }

        SystemProperties props = new SystemProperties();

        String prop_fccServer = props.read("persist.uniqtv.fcc_server");
        String prop_fccClientServer = props.read("persist.uniqtv.fcc_client_server");
        String prop_fccServerPort = props.read("persist.uniqtv.fcc_server_port");
        String prop_localDestPort = props.read("persist.uniqtv.fcc_local_dest_port");
        String prop_localDestPortMax = props.read("persist.uniqtv.fcc_local_dest_port_max");

        if (!prop_fccServer.equals("")) {
            mFccServer = prop_fccServer;
            Log.d(TAG, "Setting FCC server from persist.uniqtv.fccserver: " + mFccServer);
        }

        if (!prop_fccServerPort.equals("")) {
            mFccServerPort = prop_fccServerPort;
        }

        if (!prop_fccClientServer.equals("")) {
            mFccClientServer = prop_fccClientServer;
            Log.d(TAG, "Setting FCC client server: " + mFccServer);
        }

        if (!prop_localDestPort.equals("")) {
            Log.d(TAG, "Setting local dest port: " + mLocalUdpPort);
            // A non-numeric property throws NumberFormatException, which the try block in init
            // catches.
            mLocalUdpPort = Integer.parseInt(prop_localDestPort);
        }

        if (!prop_localDestPortMax.equals("")) {
            Log.d(TAG, "Setting local dest port: " + mLocalUdpPortMax);
            mLocalUdpPortMax = Integer.parseInt(prop_localDestPortMax);
        }

        String prop_bufferMs = props.read("persist.uniqtv.fcc_buffer_ms");
        String prop_maxQuedPackets = props.read("persist.uniqtv.fcc_max_packets");
        String prop_maxBurstWaits = props.read("persist.uniqtv.fcc_max_burst");

        if (!prop_bufferMs.equals("")) {
            mBufferMs = prop_bufferMs;
        }

        if (!prop_maxQuedPackets.equals("")) {
            mMaxQuedPackets = prop_maxQuedPackets;
        }

        if (!prop_maxBurstWaits.equals("")) {
            mMaxBurst = prop_maxBurstWaits;
        }
        return false;

    }

    /**
     * Starts the executable loop thread once, then connects. Failures from loadFccConf or connect
     * are logged and reset the state to NOTCONNECTED instead of propagating.
     */
    public void init(){
        Log.d(TAG, "init");
        try{
            loadFccConf();
            if (!mFccClientServerStarted){
                fccClientThread.start();
                mFccClientServerStarted = true;

                if (mState == FccState.NOTCONNECTED){
                    Log.d(TAG, "Connect to " + mFccClientServer + ":" + mFccClientPort);
                    // On the first start, connect runs 50 ms later on the main looper instead of
                    // inline. The NOTCONNECTED check happens only when init runs; it is not
                    // repeated when the delayed call fires.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FccClient.this.connect(FccClient.this.mFccClientServer, FccClient.this.mFccClientPort);
                        }
                    }, 50);

                }

            }else{
                if (mState == FccState.NOTCONNECTED){
                    connect(mFccClientServer, mFccClientPort);
                }
            }

        }catch (Exception e){
            Log.d(TAG, "Error at connect to FCC client server "+e.getMessage());
            setState(FccState.NOTCONNECTED);
            e.printStackTrace();
        }
    }


    public void connect(String server, int port){
        Log.d(TAG, "connect "+ server +":"+ port);
        // A second connect while one is pending is dropped. From any other state, CONNECTED
        // included, a new CONNECT request is sent.
        if (mState == FccState.CONNECTING){
            Log.d(TAG, "Connecting already in progress");
            return;
        }
        setState(FccState.CONNECTING);
        sendMessage(TcpMessageType.CONNECT, new TcpConnectMessage(server,port));
    }

    public void onConnected(){
        Log.d(TAG, "onConnected");
        setState(FccState.CONNECTED);
        // INIT goes out immediately, so the state passes from CONNECTED to INIT before any reply
        // arrives.
        sendInit();
    }

    public void onDisconnected(){
        Log.d(TAG, "onDisconnected");
        setState(FccState.NOTCONNECTED);
    }

    public void onError(){
        Log.d(TAG, "onError");
        setState(FccState.NOTCONNECTED);
    }

    /**
     * Unlike setUrl, this sets the flag without choosing a URL or starting a connection.
     */
    public void activate(){
        // Needed for setUrl to work later on in flush()
        this.mActive = true;
    }

    /**
     * Each call advances the local UDP port, so every URL gets a new port in the range. The
     * returned address carries the scheme prefix the URL had, and a call while NOTCONNECTED starts
     * init.
     */
    public String setUrl(String url){
        Log.d(TAG, "setUrl "+ url);

        mActive = true;
        mUrlToPlay = url;
        String localAddr = getLocalAddr();

        // With "vstb:dclr:x" both branches apply. The first leaves url as "dclr:x", the returned
        // address starts with "dclr:vstb:", and mUrlToPlay ends up as "x".
        if (url.contains("vstb:")){
            localAddr = "vstb:" + localAddr;
            url = url.replace("vstb://", "").replace("vstb:", "");
            mUrlToPlay = url;
        }

        if (url.contains("dclr:")){
            localAddr = "dclr:" + localAddr;
            mUrlToPlay = url.replace("dclr://", "").replace("dclr:", "");
        }

        if (mState == FccState.NOTCONNECTED){
            Log.d(TAG, "at seturl state: " + mState);
            init();
        }

        return localAddr;
    }

    /**
     * Acts only while active, and takes whichever step leads toward a JOIN from the current state.
     * NOTCONNECTED reconnects, STOPPED re-sends INIT and INITIALIZED sends JOIN at once. PLAYING
     * and CONNECTING only mark the join as pending, and CONNECTED, INIT, JOIN and STOP do nothing.
     */
    public void flush(){
        Log.d(TAG, "flush " + mUrlToPlay);
        if (!mActive){
            Log.d(TAG, "Stopping flush, not active");
            return;
        }

        Log.d(TAG, "State at flush: " + mState);

        switch (mState) {
            case NOTCONNECTED:
                init();
                flushAtInitialized = true;
                break;

            case PLAYING:
                // Nothing is sent while playing. The pending flag is acted on only after a STOP
                // reply reaches onStop.
                flushAtInitialized = true;  // To flush again
                break;

            case STOPPED:
                flushAtInitialized = true;
                sendInit();
                break;

            case INITIALIZED:
                flushAtInitialized = true;
                sendJoin();
                break;
                
            case CONNECTING:
                flushAtInitialized = true;
                break;
        }

    }

    public void deactivate(){
        Log.d(TAG, "deactivate");

        // mActive is cleared first. The loop then stops restarting the executable, and any flush
        // that the STOP reply triggers returns early.
        this.mActive = false;
        if (mState == FccState.NOTCONNECTED || mState == FccState.STOPPED){
            Log.d(TAG, "Not sending stop, state: "+ mState);
            return;
        }

        sendStop();

    }

    private void sendInit(){
        Log.d(TAG, "sendInit");
        String reqString = "INIT " + getInitAddr() + "\r\n";
        // The state becomes INIT before the message goes out, so processReply routes the OK reply
        // to onInitialized.
        setState(FccState.INIT);
        sendMessage(TcpMessageType.MESSAGE, reqString);
    }

    private void sendJoin(){
        Log.d(TAG, "sendJoin");
        String reqString = "JOIN " + mUrlToPlay + "\r\n";
        setState(FccState.JOIN);
        sendMessage(TcpMessageType.MESSAGE, reqString);
    }

    private void onJoin(){
        Log.d(TAG, "onJoin");
        setState(FccState.PLAYING);
    }

    private void sendStop(){
        Log.d(TAG, "sendStop");
        if (mState == FccState.STOPPED){
            Log.d(TAG, "sendStop - not sending, allready in stopped state");
            return;
        }

        // STOP waits for the reply, which moves the state on to STOPPED.
        setState(FccState.STOP);
        sendMessage(TcpMessageType.MESSAGE, "STOP\r\n");

    }

    private void onStop(){
        Log.d(TAG, "onStop");
        setState(FccState.STOPPED);

        // A join requested during PLAYING is replayed here. flush finds STOPPED and re-sends INIT,
        // which leads through onInitialized to a new JOIN.
        if (flushAtInitialized){
            flushAtInitialized = false;
            flush();
        }
    }


    private void onInitialized(){
        Log.d(TAG, "onInitialized");
        setState(FccState.INITIALIZED);

        flushAtInitialized = false;
        flush();
    }

    private void processReply(String reply){
        if (doDebug) {Log.d(TAG, "Reply:" + reply);}

        // A reply with no "OK" in it drops the state to NOTCONNECTED, and the next flush or setUrl
        // turns that into a reconnect. An OK in a state not listed below is ignored.
        if (!reply.contains("OK")){
            setState(FccState.NOTCONNECTED);
            return;
        }

        switch (mState) {
            case CONNECTING:
                setState(FccState.CONNECTED);
                break;

            case INIT:
                onInitialized();
                break;

            case JOIN:
                setState(FccState.PLAYING);
                break;

            case STOP:
                onStop();
                break;
        }
    }


    private long timeStart(){
        return System.currentTimeMillis();
    }

    private void timeEnd(String why,long timeBegin){
        long currentTimeMillis = System.currentTimeMillis();
        Log.d(TAG, "Timed "+why+": " +(currentTimeMillis-timeBegin));
    }

    private void setState(FccState state){
        Log.d(TAG, "Set state: "+state);
        mState = state;
    }

    private void sendMessage(int what, Object obj){
        Log.d(TAG, "sendMessage "+what);
        mTcpClient.sendRequest(what, obj);
    }

    public String getLocalAddr(){
        getLocalUdpPort();
        return "udp://127.0.0.1:" + getLocalUdpPort();
    }

    public String getLocalUdpPort(){
        // The increment comes before the check, so the maximum itself is never returned. With base
        // 3010 and max 3900, 3899 is followed by 3900, which resets to 3010.
        if ((++mCurrLocalUdpPort) >= mLocalUdpPortMax){
            mCurrLocalUdpPort = mLocalUdpPort;
        }
        return String.valueOf(mCurrLocalUdpPort);
    }

    public String getInitAddr(){
        return "udp://127.0.0.1:" + mCurrLocalUdpPort;
    }

    /**
     * Reads the process's error stream line by line until end of stream, which holds the loop
     * thread while the process keeps that stream open. If exec throws, the method returns at once
     * and the loop treats it as a stopped process.
     */
    private void execCommand(String cmd){
        try {
            Log.d(TAG, "Executing cmd: "+cmd);
            Process proc = Runtime.getRuntime().exec(cmd);

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(proc.getErrorStream()));

            String line = "";
            while ((line = reader.readLine()) != null) {
                Log.d(TAG, line );
            }


        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers the copy in the app's native library directory and falls back to the system binary.
     * Returns an empty string when neither exists as an executable file, and the loop thread exits
     * on that.
     */
    private String getStbClientPath(){
        String path = Util.getUserNativeLibPath(mContext) + "libstbclient.so";
        if (isExecutable(path)){
            return path;
        }else{
            if (isExecutable("/system/bin/stbclient")){
                return "/system/bin/stbclient";
            }else{
                return "";
            }
        }
    }

    private boolean isExecutable(String path){
        File f = new File(path);
        return (f.exists() && f.canExecute());

    }

    /**
     * Once started, this thread runs for the life of the object. Every 300 ms it checks mActive,
     * and while active it runs the executable to completion, resets the state and schedules a
     * flush 350 ms later. The settings are read again before each start, so changes made by
     * loadFccConf apply from the next restart.
     */
    Thread fccClientThread = new Thread() {
       @Override
       public void run() {


           try {
               String stbClient = getStbClientPath();

               if (stbClient.equals("")){
                   Log.d(TAG, "No fcc client, exiting thread");
                   return;
               }
               Log.d(TAG, "Lib path "+stbClient);
               String params = "";
               FccClient.this.setState(FccState.NOTCONNECTED);

               while(true){
                   if (FccClient.this.mActive){
                       // The arguments go in a fixed order: server host, server port, a fixed
                       // address field, control port, buffer, packet limit and burst limit.
                       params =
                               FccClient.this.mFccServer + " " +
                               FccClient.this.mFccServerPort + " 0.0.0.0 " +
                               FccClient.this.mFccClientPort + " " +
                               FccClient.this.mBufferMs + " " +
                               FccClient.this.mMaxQuedPackets + " " +
                               FccClient.this.mMaxBurst;

                       Log.d(TAG, "Starting stbclient");
                       execCommand(stbClient + " " + params);
                       Log.d(TAG, "FCC stbclient stopped working");
                       FccClient.this.setState(FccState.NOTCONNECTED);
                       // The process exited, so state is reset and flush reconnects if playback is
                       // still active, on the main looper once the loop has started stbclient
                       // again.
                       new Handler(Looper.getMainLooper()).postDelayed(FccClient.this::flush, 350);
                   }

                   sleep(300);
               }

           } catch (InterruptedException e) {
               e.printStackTrace();
           }

       }
    };

    @Override
    public void onResponse(int reqid, String body) {
        handleFCCResponse(reqid, body);
    }

    /**
     * Returns the eth0 IPv4 address if present, otherwise the wlan0 one, or an empty string.
     */
    public String getEthernetIP(){
        Log.d(TAG, "getDeviceInterfaces");
        HashMap<String, String> deviceInterfaces = new HashMap<>();
        String wifiAddr = null;

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // eth0 wins as soon as its first IPv4 address is seen, even if wlan0 came earlier. For
            // wlan0, the last IPv4 address seen is kept. If a SocketException is thrown, any wlan0
            // address found so far is still returned.
            for (NetworkInterface intf : interfaces) {
                String intfName = intf.getName();

                byte[] mac = intf.getHardwareAddress();

                Log.d(TAG, "going through inteface " + intfName);

                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toString();

                        // A colon marks an IPv6 textual form. Those are skipped, so only dotted
                        // IPv4 strings are returned.
                        if (sAddr.contains(":")){ // IPv6
                            Log.d(TAG, "Skipping addr " + sAddr);
                        } else {
                            if (intfName.equals("wlan0")) {
                                Log.d(TAG, "Found wifi IP: " + sAddr);
                                wifiAddr = sAddr;
                            }
                            if (intfName.equals("eth0")) {
                                Log.d(TAG, "Found ethernet IP: " + sAddr);
                                return sAddr;
                            }
                        }
                    }
                }
            }

        }catch (SocketException e){
            e.printStackTrace();
        }

        if (wifiAddr != null && !wifiAddr.equals("")){
            return wifiAddr;
        }else{
            return "";
        }
    }


}
