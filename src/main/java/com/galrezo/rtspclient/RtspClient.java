/*
 * Drives one RTSP session over a TcpClient as a state machine keyed on mState. setUrl records the
 * server host, advances the UDP port and returns the UDP URL the player should listen on; play
 * then connects, and each 200 OK reply is dispatched on the awaited state to send the next
 * request, OPTIONS, DESCRIBE, SETUP, then PLAY. While PLAYING, a scheduler thread sends
 * GET_PARAMETER every 5.5 s, and the replies update position and duration, which
 * getCurrentPosition extrapolates between replies. Ordinary requests are held and retried while a
 * reply is still awaited. pause, resume, seekTo and stop send PAUSE, PLAY and TEARDOWN on the same
 * session.
 */
package com.galrezo.rtspclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galrezo.tcp.TcpClient;
import com.galrezo.tcp.TcpConnectMessage;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Receives TcpClient callbacks through onResponse; mState is read by the scheduler thread as well
 * as by the reply handlers.
 */
public class RtspClient implements TcpClient.Callback{
    /**
     * Incremented before each use, so the first request carries CSeq 2.
     */
    private int msgSeq = 1;
    private RtspState mState = RtspState.IDLE;
    /**
     * Milliseconds; set by sendPlay and by the Range of a PAUSE reply, and used by resume as the
     * restart point.
     */
    private  int mLastPosition = 0;

    /**
     * Requested start in ms, which getCurrentPosition reports while a play() request is still in
     * progress.
     */
    private int mPlayPosition;
    /**
     * Position of the last PLAY sent; a PLAY to this same position while PLAYING is skipped.
     */
    private int mInitialPosition = 0;
    /**
     * setUrl advances this by one before each use and wraps it back to mInitialUdpPort once it
     * passes mMaxUdpPort.
     */
    private int mUdpPort = 20001;
    /**
     * While this still equals its initial default, setUrl retries the device IP lookup.
     */
    private String mLocalUdpAddress = "udp://192.168.88.232";
    /**
     * Bare IP placed as the destination in the SETUP Transport header.
     */
    private String mLocalAddress = "10.1.1.7";
    private String mRtspServer;
    /**
     * setUrl sets this to 25554 and deactivate to 554.
     */
    private int mRtspServerPort;
    private String mCurrUrl;
    private Context mContext;
    private RtspReply mLastReply;
    private String mSessionId;
    private String mTrackId;
    private TcpClient mTcpClient;
    private int mInitialUdpPort = 20001;
    private int mMaxUdpPort = 25000;
    /**
     * Set by setUrl and cleared by deactivate; pause does nothing while false.
     */
    private boolean mActive = false;
    private boolean doDebug = true;
    private String TAG = "[UniqTV-RtspClient]";
    private int mPauseOffset = 0;
    /**
     * Set by play() and cleared by onPlayOk.
     */
    private boolean playRequestInProgress = false;
    /**
     * Set from the URL by setUrl; cleared once two GET_PARAMETER replies report the same nonzero
     * duration.
     */
    private boolean mShowStillRecording = false;
    /**
     * Delay between GET_PARAMETER polls. It is below the 6000 ms window in getPositionFromStart,
     * so a reply to each poll keeps the extrapolation running.
     */
    private int mNotifyInterval = 5500;
    /**
     * Milliseconds from the last GET_PARAMETER reply, or the position of the last PLAY sent.
     */
    private int mPosition = 0;
    /**
     * Milliseconds; taken from the DESCRIBE range and then from each GET_PARAMETER reply.
     */
    private int mContentDuration;
    private int mDuration = 0;
    /**
     * Zeroed by sendPlay, so the elapsed time in getPositionFromStart exceeds 6000 ms until the
     * next reply arrives.
     */
    private long mTimeAtLastParamCollect = 0;

    private ScheduledExecutorService mSchedService;

    /**
     * True when two consecutive GET_PARAMETER replies report the same positive position.
     */
    private boolean mPositionStallDetected = false;
    private String mUserAgent = "User-Agent: UniqRtsp/3.0.0";


    // *************************************************************************
    //                                                        -----   NETWORK RTSP    ---------------




    public RtspClient(Context context, String player){
        mContext = context;
        // The ExoPlayer2 variant uses ports 26000–29000 and its own log tag, apart from the
        // default 20001–25000 range.
        if (player.equals("ExoPlayer2")){
            mInitialUdpPort = 26000;
            mMaxUdpPort = 29000;
            mUdpPort = mInitialUdpPort;
            TAG = "UniqTV-RtspClientExo";
        };
        Log.d(TAG,"dbg u constructoru od rtspclient2");
        mContext = context;
        // TcpClient gets a main-looper Handler and this object as its callback.
        mTcpClient = new TcpClient(new Handler(Looper.getMainLooper()), this);
        mTcpClient.start();
        // Polling starts here but sends nothing until a session reaches PLAYING.
        schedulePeriodicTasks();
        mTcpClient.prepareHandler();
        // When no address is found, the default addresses remain and setUrl retries later.
        setLocalUdpAddress();
    }

    /**
     * Maps TcpClient notification codes to handlers; any other code is ignored.
     */
    public void handleRTSPResponse(int code, String data) {
        switch (code) {
            case TcpMessageType.ONCONNECTED:
                onConnected();
                break;
            case TcpMessageType.ONDISCONNECT:
                onDisconnected();
                break;
            case TcpMessageType.ONERROR:
                onError();
                break;
            case TcpMessageType.ONMESSAGE:
                processReply(data);
                break;

        }
    }

    /**
     * An empty lookup result leaves the previous addresses in place.
     */
    private void setLocalUdpAddress(){
        String localDeviceIP = getEthernetIP();
        if (! localDeviceIP.equals("")){
            mLocalUdpAddress = "udp://"+localDeviceIP;
            mLocalAddress = localDeviceIP;
            Log.d(TAG, "Set udp dest: "+localDeviceIP);
        }else{
            Log.d(TAG, "Error getting device ip "+localDeviceIP);
        }
    };


    /**
     * Acts only from PAUSED and restarts at mLastPosition, which the PAUSE reply's Range may have
     * updated.
     */
    public void resume(){
        if (mState != RtspState.PAUSED){
            return;
        }
        Log.d(TAG,"resume");
        sendPlay(mCurrUrl, mSessionId, mLastPosition);
        // sendPlay zeroed the last-collect time, so getPositionFromStart returns mLastPosition
        // until the next GET_PARAMETER reply.
        mPosition = 0;
        mDuration = 0;
    }

    /**
     * Starts the connect chain with the server taken from setUrl; a negative position is clamped
     * to 0.
     */
    public void play(int pos){
        Log.d(TAG,"play: position "+pos);
        if (pos < 0){
            pos = 0;
        }
        try{
            playRequestInProgress = true;
            mPlayPosition = pos;
            // In any state other than IDLE the old connection is closed first; after stop or
            // sendTeardown the state is already IDLE, so no second disconnect is sent.
            if (this.mState != RtspState.IDLE){
                this.sendDisconnect();
            }

            this.connect(this.mRtspServer,this.mRtspServerPort);
        } catch (Exception err){
            Log.d(TAG, "Error "+err.getMessage());
            err.printStackTrace();
        }
    }




    /**
     * CONNECT passes the sendMessage guard, and the CONNECT state then holds other requests until
     * onConnected.
     */
    public void connect(String ip, int port ){
        Log.d(TAG,"connect "+ip+":"+port);
        TcpConnectMessage msg1 = new TcpConnectMessage(ip, port);
        sendMessage(TcpMessageType.CONNECT, msg1,0);
        // change to connecting state
        setState(RtspState.CONNECT);
    }

    /**
     * While a reply is awaited (CONNECT, OPTIONS, DESCRIBE, SETUP, PAUSE), requests other than
     * CONNECT and DISCONNECT are re-posted on the main looper 200 ms later, up to 3 times. The
     * state is checked again on each attempt, and after the fourth blocked attempt the request is
     * dropped without notice.
     */
    private void sendMessage(int type, Object msg, int retryCount){
        Log.d(TAG,"sendMessage "+type);
        if (type != TcpMessageType.CONNECT && type != TcpMessageType.DISCONNECT && (
                mState == RtspState.CONNECT
                 || mState == RtspState.OPTIONS
                 || mState == RtspState.DESCRIBE
                 || mState == RtspState.SETUP
                || mState == RtspState.PAUSE
        )
        ) {
            Log.d(TAG, "Trying to send message in incorrect state: "+mState+" msg: "+msg);

            if (retryCount < 3){
                retryCount = retryCount + 1;
                final int temp_type = type;
                final Object temp_msg = msg;
                final int temp_retryCount = retryCount;

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage(temp_type, temp_msg,temp_retryCount);
                    }
                },1*200);
            }
        }else{
            mTcpClient.sendRequest(type, msg);
        }
    }

    /**
     * Sets CONNECTED before sendOptions so that the OPTIONS request passes the sendMessage guard.
     */
    public void onConnected(){
        Log.d(TAG,"onConnected");
        this.setState(RtspState.CONNECTED);
        this.sendOptions(this.mCurrUrl);
    }

    /**
     * FAILED sends nothing further, and the poller skips any state other than PLAYING.
     */
    public void onDisconnected(){
        Log.d(TAG,"onDisconnected");
        this.setState(RtspState.FAILED);
    }

    public void onError() {
        Log.d(TAG,"onError");
        this.setState(RtspState.FAILED);
    }

    public void onOptionsOk(){
        Log.d(TAG,"onOptionsOk");
        this.setState(RtspState.OPTIONED);
        sendDescribe(this.mCurrUrl);
    }

    /**
     * When the SDP has several a=control lines, the last one wins, because later map entries
     * overwrite earlier ones.
     */
    public void onDescribeOk(){
        Log.d(TAG,"onDescribeOk");
        //    check if track Id value retrieved is null, if it is quit
        this.mTrackId = this.mLastReply.dataLines.get("a=control");
        Log.d(TAG, "on describe track id: "+this.mTrackId);
        // A description without a control attribute marks the session FAILED.
        if (this.mTrackId == null){
            this.setState(RtspState.FAILED);
            return;
        }

        this.setState(RtspState.DESCRIBED);
        // extract duration
        String durationData = this.mLastReply.dataLines.get("a=range");
        Log.d(TAG, "on describe range data: "+durationData);
        if (durationData != null){
            try {
                String[] splitData = durationData.split("-");
                String duration = splitData[1];
                this.mContentDuration = Integer.parseInt(duration)*1000;
                Log.d(TAG, "on describe found duration : "+this.mContentDuration);
            } catch (Exception err){
                // error parsing duration, could not find a proper one
                Log.d(TAG, "Could not parse range data: "+durationData);
                // An open range "npt=0-" splits to a single element, so index 1 throws and lands
                // here. The duration is then set to 1,000,000,000 ms, which still fits in an int.
                if (durationData.equals("npt=0-")){
                    Log.d(TAG, "Setting temp duration to 100000 s");
                    this.mContentDuration = 1000000*1000;
                }
            }

        }
        sendSetup(this.mCurrUrl, this.mUdpPort);
    }

    /**
     * Example: "Session: 12345;timeout=60" is cut at the semicolon to "12345"; a reply without a
     * Session header fails the session.
     */
    public void onSetupOk(){
        Log.d(TAG,"onSetupOk");
        this.mSessionId = this.mLastReply.dataLines.get("Session");
        if (this.mSessionId == null){
            this.setState(RtspState.FAILED);
            return;
        }

        if (this.mSessionId.contains(";")){
            this.mSessionId = this.mSessionId.substring(0,this.mSessionId.indexOf(";"));
        }
        this.setState(RtspState.SETUPED);

        // send play after setup
        this.sendPlay(this.mCurrUrl,this.mSessionId,this.mPlayPosition);
    }

    /**
     * Clearing the flag makes getCurrentPosition switch from the requested position to
     * extrapolation.
     */
    public void onPlayOk(){
        Log.d(TAG,"onPlayOk");
        this.setState(RtspState.PLAYING);
        playRequestInProgress = false;
    }

    /**
     * Values arrive in seconds and are stored in ms. Example: "position: 42" becomes 42000.
     */
    public void onParamInfo(){
        Log.d(TAG,"onParamInfo");

        
        try{
            // A missing or non-integer value makes parseInt throw, which is swallowed; assignments
            // made before that point are kept.
            String duration = this.mLastReply.dataLines.get("duration");
            String position = this.mLastReply.dataLines.get("position");
            int oldDuration = this.mDuration;
            int oldPos = this.mPosition;

            this.mDuration = Integer.parseInt(duration)*1000;


            this.mPosition = Integer.parseInt(position)*1000;

            this.mPositionStallDetected = false;
            if (oldPos == this.mPosition){
                if (oldPos > 0){
                    this.mPositionStallDetected = true;
                }
            }


            // An unchanged nonzero duration between two replies is taken as the end of recording,
            // and getDuration then reports mContentDuration.
            if (this.mDuration > 0 && oldDuration == this.mDuration  && this.mShowStillRecording){
                Log.d(TAG, "onParamInfo: duration has stopped changing on still recorded show, setting show as completely recorded");
                this.mShowStillRecording = false;
            }
            this.mTimeAtLastParamCollect = System.currentTimeMillis();
            this.mContentDuration = this.mDuration;
            Log.d(TAG, "onParamInfo: position: "+this.mPosition+", duration: "+this.mDuration);
        }catch (Exception err){

        }
    }

    /**
     * Example: "Range: npt=42-" gives 42000 ms. A fractional value such as "npt=42.5-" fails to
     * parse and leaves mLastPosition unchanged.
     */
    public void onPausedOk(){
        Log.d(TAG,"onPausedOk");
        this.setState(RtspState.PAUSED);
        String pos = this.mLastReply.dataLines.get("Range");
        if (pos != null){
            if (pos.contains("npt=")){
                try {
                    this.mLastPosition = Integer.parseInt(pos.substring(pos.indexOf("=")+1,pos.indexOf("-")))*1000;
                    Log.d(TAG,"-------------> last pos after pause "+this.mLastPosition);
                }catch (Exception err){
                    Log.d(TAG,"Error fetching last position from "+pos+" "+err.getMessage());
                }

            }
        }

    }

    /**
     * The PAUSE state holds other requests in sendMessage until the reply arrives; onPausedOk then
     * moves to PAUSED.
     */
    public void pause(){
        Log.d(TAG,"pause");
        if (this.mActive){
            this.sendPause(this.mCurrUrl,this.mSessionId);
            this.setState(RtspState.PAUSE);
            this.mPauseOffset = 0;
        }

    }

    /**
     * sendTeardown leaves the state IDLE, so play() reconnects without sending another disconnect.
     */
    public void stopAndPlay(int newPos){
        Log.d(TAG,"stopAndPlay "+newPos);
        this.sendTeardown(this.mCurrUrl, this.mSessionId);
        this.play(newPos);
    }

    /**
     * The PLAY goes out before the range check. A position beyond a known duration tears the
     * session down and returns 0, while a duration of 0 disables the check. Example: duration
     * 120000 and newPos 130000 give a teardown and a return of 0.
     */
    public int seekTo(int newPos){
        Log.d(TAG,"Setting pos "+newPos);
        // send new position to server
        this.sendPlay(this.mCurrUrl, this.mSessionId, newPos);
        if (this.mContentDuration > 0 && newPos > this.mContentDuration){
            Log.d(TAG, "Position bigger than content duration "+this.mContentDuration+", pos: "+newPos);
            stop();
            newPos = 0;
        }
        return newPos;
    }

    public void stop(){
        Log.d(TAG,"stop");
        this.sendTeardown(this.mCurrUrl, this.mSessionId);
    }

    /**
     * The state names the request whose reply is awaited; a 200 OK in any state not listed is
     * ignored.
     */
    private void processOkReply(){
        switch(this.mState){
            case OPTIONS:
                this.onOptionsOk();
                break;
            case DESCRIBE:
                this.onDescribeOk();
                break;
            case SETUP:
                this.onSetupOk();
                break;
            case PLAY:
                this.onPlayOk();
                break;
            // In PLAYING, a 200 OK is treated as the reply to GET_PARAMETER.
            case PLAYING:
                this.onParamInfo();
                break;
            case PAUSE:
                this.onPausedOk();
                break;
        }
    }

    /**
     * Headers are parsed for every reply, and the status is found by substring match on the whole
     * text.
     */
    private void processReply(String data){
        this.mLastReply = new RtspReply();

        if (doDebug){
            Log.d(TAG, "--- RTSP reply --\n"+data);
        }

        this.mLastReply.dataLines = this.extractData(data);
        // first just check if status is ok
        if (data.contains("RTSP/1.0 200 OK")){
            this.mLastReply.status = RtspReplyStatus.OK;
            this.processOkReply();
        }else if (data.contains("RTSP/1.0 400 Bad Request")){
            this.mLastReply.status = RtspReplyStatus.FAILED;
            this.setState(RtspState.FAILED);
        }else{
            this.mLastReply.status = RtspReplyStatus.FATAL;
            this.setState(RtspState.FAILED);
        }

    }

    private void parseRangeData(String rangeData){
    }

    private void processDescribeResponse(String data){
    }

    /**
     * Each header ends in CRLF, and an empty line ends the request.
     */
    private void sendPause(String url, String sessionid){
        Log.d(TAG,"sendPause");
        String msg = "PAUSE "+url+" RTSP/1.0\r\n";

        msg =  msg + this.getSeqLine();
        msg += this.getUserAgent();

        msg += "Session: "+sessionid+"\r\n\r\n";
        msg += "\r\n";
        this.sendMessage(TcpMessageType.MESSAGE,msg,0);
        this.setState(RtspState.PAUSE);
    }

    public void sendTeardown(String url, String sessionid){
        Log.d(TAG,"sendTeardown");
        String msg = "TEARDOWN "+url+" RTSP/1.0\r\n";

        msg = msg + this.getSeqLine();
        msg += this.getUserAgent();

        msg = msg + "Session: "+sessionid+"\r\n\r\n";

        msg += "\r\n";

        // TEARDOWN goes straight to the connection, past the state guard in sendMessage, and the
        // connection is closed after it.
        mTcpClient.sendRequest(TcpMessageType.MESSAGE, msg);
        this.sendDisconnect();
        // IDLE lets a later play() connect afresh without a disconnect.
        this.setState(RtspState.IDLE);
    };

    public void sendDisconnect(){
        this.sendMessage(TcpMessageType.DISCONNECT,"",0);
    };

    /**
     * Returns the trimmed text after "key:" on the first line that contains it, or an empty string
     * when no line matches.
     */
    private String extractData(String data, String key){
        String[] lines = data.split("\n");
        for(String line : lines) {
            if (line.contains(key+":")){
                String[] parts = line.split(key+":");
                return parts[1].trim();
            }
        }
        return "";
    }

    /**
     * Lines without a colon, such as the status line and SDP lines like "v=0", are skipped; trim
     * also removes the trailing CR of each line.
     */
    private Map<String,String> extractData(String data){


        Map<String, String> dataMap= new HashMap<String, String>();
        String[]    lines = data.split("\n");
        if (lines.length > 0){
            for(String line : lines) {
                if (line.contains(":")){
                    // Splits on the first colon, so values keep their own colons; later duplicate
                    // keys overwrite earlier ones.
                    String[] parts = line.split(":", 2);
                    dataMap.put(parts[0].trim(),parts[1].trim());
                }
            }
        }

        return dataMap;
    }

    /**
     * Synchronized because both the scheduler thread and the reply handlers build requests.
     */
    private synchronized String getSeqLine(){
        this.msgSeq = this.msgSeq + 1;
        return "CSeq: "+this.msgSeq+"\r\n";
    }

    private String getUserAgent(){
        return this.mUserAgent+"\r\n";
    }

    private void setState(RtspState state){
        Log.d(TAG, "setState: "+state);
        this.mState = state;
        if (this.mState == RtspState.FAILED){
            try {
                Log.d(TAG, "Set state FAILED");
            } catch (Exception err){
                err.printStackTrace();
            }

        }
    }


    /**
     * Sent while still in CONNECTED, because the guard in sendMessage would hold it once the state
     * is OPTIONS.
     */
    private void sendOptions(String url) {
        Log.d(TAG,"sendOptions");
        String msg = "OPTIONS "+url+" RTSP/1.0\r\n";

        msg = msg + this.getSeqLine();
        msg += this.getUserAgent();

        msg += "\r\n";

        this.sendMessage(TcpMessageType.MESSAGE,msg,0);
        this.setState(RtspState.OPTIONS);
    }


    private void sendDescribe(String url){
        Log.d(TAG,"sendDescribe");
        String msg = "DESCRIBE "+url+" RTSP/1.0\r\n";

        msg = msg + this.getSeqLine();
        msg += this.getUserAgent();
        msg += "Accept: application/sdp\r\n\r\n";

        this.sendMessage(TcpMessageType.MESSAGE,msg,0);
        this.setState(RtspState.DESCRIBE);
    }


    /**
     * The track id from DESCRIBE is appended to the URL. Example: url + "/trackID=1", with
     * client_port "20002-20002" naming one port for both ends of the range.
     */
    private void sendSetup(String url, int udpPort){
        Log.d(TAG,"sendSetup");
        Log.d(TAG,"Primio url "+url);
        String csTrackId = this.mTrackId != null ? "/"+this.mTrackId : "/";
        url = url+csTrackId;
        // Transport: RTP/AVP;unicast;destination=IP_ADDRESS;client_port=1234-1235
        String msg = "SETUP "+url+" RTSP/1.0\r\n";

        msg = msg + this.getSeqLine();
        msg += this.getUserAgent();
        msg += "Transport: RTP/AVP;unicast;destination="+mLocalAddress+";client_port="+udpPort+"-"+udpPort+"\r\n\r\n";

        this.sendMessage(TcpMessageType.MESSAGE,msg,0);
        this.setState(RtspState.SETUP);
    }


    /**
     * Each send method sends first and sets its awaited state afterwards; processOkReply relies on
     * that state to route the reply.
     */
    private void sendPlay(String url, String sessionid, int position){
        Log.d(TAG, "sendPlay "+url+" position "+position);
        this.mDuration = 0;

        // A repeated PLAY to the same position while PLAYING is dropped, though mDuration has
        // already been zeroed.
        if (this.mState == RtspState.PLAYING && position == this.mInitialPosition){
            Log.d(TAG, "Trying to set same position, return");
            return;
        }
        String msg = "PLAY "+url+" RTSP/1.0\r\n";

        msg = msg + this.getSeqLine();
        msg += this.getUserAgent();
        msg += "Session: "+sessionid+"\r\n";
        // Range is in whole seconds. Example: 65500 ms becomes "npt=65-".
        msg += "Range: npt="+position/1000+"-\r\n\r\n";
        this.mInitialPosition = position;
        this.mPosition = position;
        this.mLastPosition = position;
        this.mTimeAtLastParamCollect = 0;
        this.mPlayStart = System.currentTimeMillis();
        this.sendMessage(TcpMessageType.MESSAGE,msg,0);
        this.setState(RtspState.PLAY);
    }


    /**
     * Only PLAYING sends, and the poller checks the same condition.
     */
    private void sendGetParameter(String url, String sessionid){
        if (this.mState != RtspState.PLAYING){
            Log.d(TAG, "skiping send get chedarameter");
            return;
        }
        Log.d(TAG,"sendGetParameter");
        String msg = "GET_PARAMETER "+url+" RTSP/1.0\r\n";

        msg = msg + this.getSeqLine();
        msg += this.getUserAgent();

        msg += "Session: "+sessionid+"\r\n\r\n";
        this.sendMessage(TcpMessageType.MESSAGE,msg,0);
    }

    /**
     * When a stall is detected, the position is frozen. Within 6000 ms of the last reply, the
     * position is extrapolated. After that it falls back to mLastPosition, or to mInitialPosition
     * when mLastPosition is 0.
     */
    public int getPositionFromStart(){

        long difference =  System.currentTimeMillis()-this.mTimeAtLastParamCollect;
        if (this.mPositionStallDetected){
            Log.d(TAG, "getPositionFromStart: stall detected, returning position: "+this.mPosition);
            return this.mPosition;
        }

        // Example: a reply gave 30000, and 2500 ms have passed since, so 32500 is returned.
        if (difference < 6000){
            return this.mPosition+((int)(System.currentTimeMillis()-this.mTimeAtLastParamCollect));
        }

        if (this.mLastPosition > 0){
            Log.d(TAG, "getPositionFromStart: more than 6000ms passed from collection, returning mLastPosition");
            return this.mLastPosition;
        }

        Log.d(TAG, "getPositionFromStart: more than 6000ms passed from collection, returning mInitialPosition");
        return this.mInitialPosition;

    }

    private long mPlayStart = 0;
    private long mElapsed = 0;

    /**
     * Until onPlayOk, the requested position is returned, so callers see the target rather than
     * stale values.
     */
    public int getCurrentPosition(){

        if (this.playRequestInProgress){
            Log.d(TAG, "getCurrentPosition: play in progress, returning position "+this.mPlayPosition);
            return this.mPlayPosition;
        }

        if (doDebug){
            Log.d(TAG, "getCurrentPosition: Initial position "+this.mInitialPosition+", play start: "+this.mPlayStart+", state: "+this.mState+ " last play to now: "+ (System.currentTimeMillis()-this.mPlayStart));
        }

        int pos =  this.getPositionFromStart();
        Log.d(TAG, "getCurrentPosition: returning position "+pos);
        return pos;
    }

    /**
     * For a show still being recorded, a reported duration under 10 s gives 10,000,000 ms.
     * Otherwise 10 s is added; for example, 600000 gives 610000.
     */
    public int getDuration(){
        int duration = this.mContentDuration;
        if (this.mShowStillRecording){
            if (this.mDuration < 10000){
                duration = 10000000;
            }else{
                duration = this.mDuration + 10000;
            }

        }
        Log.d(TAG, "getDuration: "+duration+" show still recording: "+this.mShowStillRecording);
        return duration;
    }

    public String getCurrUrl(){
        return this.mCurrUrl;
    }

    /**
     * Returns the UDP URL to listen on, "NO_RTP_URL_ERROR" for a non-rtsp URL, or the input
     * unchanged if parsing throws. It does not connect; play() does that.
     */
    public String setUrl(String url){
        Log.d(TAG,"setURL "+url);
        try {
            if (url.contains("rtsp://")) {

                if (url.contains("isBeingRecorded")){
                    Log.d(TAG, "setUrl: show is still being recorded");
                    this.mShowStillRecording = true;

                }else{
                    Log.d(TAG, "setUrl: show is completely recorded");
                    this.mShowStillRecording = false;
                }
                boolean vstbUrl = false;
                boolean dclrUrl = false;

                this.mCurrUrl = url.replace("&isCurrentShow","");

                if (this.mCurrUrl.contains("vstb:")){
                    vstbUrl = true;
                    this.mCurrUrl = this.mCurrUrl.replace("vstb://","");
                    this.mCurrUrl = this.mCurrUrl.replace("vstb:","");
                }else if (this.mCurrUrl.contains("dclr:")){
                    dclrUrl = true;
                    this.mCurrUrl = this.mCurrUrl.replace("dclr://","");
                    this.mCurrUrl = this.mCurrUrl.replace("dclr:","");
                }
                Log.d(TAG, "nakon uklanjanja vstb: "+this.mCurrUrl);
                // if currently playing end current session and start new(s)
                if (this.isActive()){
                    // A session that is still playing or paused is torn down before its URL and
                    // port are replaced.
                    if (this.mState == RtspState.PLAY || this.mState == RtspState.PLAYING || this.mState == RtspState.PAUSED){
                        this.stop();
                    }
                }

                this.mActive = true;
                String baseUrl = this.mCurrUrl.replace("rtsp://","");
                Log.d(TAG, "baseUrl "+baseUrl);

                // The host is the text before the first "/". A URL with no path makes substring
                // throw, so the input URL is returned.
                String dest = baseUrl.substring(0,baseUrl.indexOf("/"));
                Log.d(TAG, "nakon ordedjivanja porta : "+baseUrl);
                String serverIp = dest;
                if (serverIp.contains(":")){
                    try{
                        Integer.parseInt(serverIp.substring(baseUrl.indexOf(":")+1,serverIp.length()));
                        serverIp = serverIp.substring(0,baseUrl.indexOf(":"));
                    }catch (Exception err){
                        err.printStackTrace();
                    }
                }
                this.mRtspServer = serverIp;
                // The RTSP port is fixed, whatever port the URL carries.
                this.mRtspServerPort = 25554;

                // Example: with the default range, 25000 steps to 25001, which exceeds the maximum
                // and wraps to 20001.
                mUdpPort = mUdpPort + 1;
                if (mUdpPort > mMaxUdpPort ){
                    mUdpPort = mInitialUdpPort;
                };

                if (mLocalUdpAddress.equals("udp://192.168.88.232")){
                    Log.d(TAG,"Retry fetching local ip address");
                    setLocalUdpAddress();
                }

                String udpsource = mLocalUdpAddress+":"+mUdpPort;
                Log.d(TAG, "Set udp url " + udpsource);
                if (vstbUrl){
                    udpsource = "vstb:"+udpsource;
                }
                if (dclrUrl){
                    udpsource = "dclr:"+udpsource;
                }
                return udpsource;
            }else{
                return "NO_RTP_URL_ERROR";
            }
        } catch (Exception err){
            Log.d(TAG,"Error at setUrl for "+url+": "+err.getMessage());
        }
        return url;

    }

    public boolean isActive(){
        return this.mActive;
    }

    /**
     * Tears down with the current session id, then clears the session data, so the next use must
     * call setUrl and play again.
     */
    public void deactivate(){
        this.stop();
        this.mLastPosition = 0;
        this.mContentDuration = 0;
        this.mPlayStart = 0;
        this.mElapsed = 0;
        this.mSessionId = null;
        this.mTrackId = "";
        this.mActive = false;
        this.mRtspServerPort = 554;
        this.mRtspServer = "";
    }

    /**
     * Request states such as OPTIONS wait for a reply. Confirmed states such as OPTIONED are set
     * in the handlers just before the next request goes out.
     */
    enum RtspState {
        IDLE,
        CONNECT,
        CONNECTED,
        OPTIONS,
        OPTIONED,
        DESCRIBE,
        DESCRIBED,
        SETUP,
        SETUPED,
        PLAY,
        PLAYING,
        PAUSE,
        PAUSED,
        FAILED

    }

    enum RtspReplyStatus{
        OK,
        FAILED,
        FATAL
    }

    /**
     * Replaced on every reply; the handlers read their headers from it.
     */
    class RtspReply{
        public Map<String,String> dataLines;
        public RtspReplyStatus status;
    }

    public void setPauseOffset(int offset){
        this.mPauseOffset = offset;
    }

    /**
     * TcpClient.Callback entry point; all notifications are routed through handleRTSPResponse.
     */
    @Override
    public void onResponse(int id, String data) {
        handleRTSPResponse(id, data);
    }



    /**
     * Only non-loopback IPv4 addresses count. An eth0 address is returned at once; otherwise the
     * last wlan0 address found is used, and an empty string means neither was found.
     */
    public String getEthernetIP(){
        Log.d(TAG,"getDeviceInterfaces");
        String localip = null;
        String ethip = null;
        Map<String, String> interfaces = new HashMap<String, String>();
        try {


            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                String interfName = nif.getName();
                byte[] mac = nif.getHardwareAddress();
                Log.d(TAG,"going through inteface "+interfName);

                Enumeration inetAddresses = nif.getInetAddresses();
                while (inetAddresses.hasMoreElements())
                {
                    InetAddress inetAddress = (InetAddress)inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress())
                    {
                        String hostAddress = inetAddress.getHostAddress().toString();
                        // IPv6 addresses contain a colon and are skipped.
                        if (hostAddress.contains(":")){
                            Log.d(TAG,"Skipping addr "+hostAddress);
                            continue;
                        }
                        if (interfName.equals("wlan0")){
                            Log.d(TAG, "Found wifi IP: "+hostAddress);
                            localip = hostAddress;
                        }
                        if (interfName.equals("eth0")){
                            Log.d(TAG, "Found ethernet IP: "+hostAddress);
                            ethip = hostAddress;
                            return ethip;
                        }
                    }
                }
            }
        }catch(Exception err){
            err.printStackTrace();
        }
        if (ethip != null && !ethip.equals("")){
            return ethip;
        }else {
            if (localip != null && !localip .equals("")){
                return localip;
            }
        }
        return "";

    }


    /**
     * Uses one thread. The first run is immediate, and each later run starts 5500 ms after the
     * previous one ends; exceptions are logged so that later runs still happen.
     */
    private void schedulePeriodicTasks(){
        mSchedService = Executors.newScheduledThreadPool(1);
        this.mSchedService.scheduleWithFixedDelay(new Runnable()
        {
          @Override
          public void run()
          {
            try {
                if (mState != RtspState.PLAYING){
                    return;
                }
                sendGetParameter(mCurrUrl,mSessionId);
            }catch (Exception err){
                Log.d(TAG, "Exception at schedule "+err.getMessage());
                err.printStackTrace();
            }
          }
        }, 0, this.mNotifyInterval, TimeUnit.MILLISECONDS);
    }

}
