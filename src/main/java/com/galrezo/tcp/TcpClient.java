/*
 * Runs a background thread that owns one TCP socket and handles all work on it in order: callers
 * queue CONNECT, MESSAGE and DISCONNECT requests through sendRequest, and the worker handler runs
 * connect, writeSocket or stopClient on this thread. Every outcome goes back by posting the
 * Callback onto the response handler's thread, with a TcpMessageType code and a text. The code
 * needs start(), then prepareHandler(), then any sendRequest calls. The writer and reader that
 * connect creates are shared state that writeSocket, readSocket and stopClient test for null. Each
 * sent line is followed by one blocking read, so one request gets one reply.
 */
package com.galrezo.tcp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.galrezo.rtspclient.TcpMessageType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tcp socket Connection.  
 */
public class TcpClient extends HandlerThread 
{
	private static final String TAG = "[UniqTcpSocket]";

	//server IP 
	public static final String SERVER_IP = "192.168.0.198";

	//server PORT
	public static final int SERVER_PORT = 64000;
	
    public static interface Callback {
    	//response with type and message
        public void onResponse(int type, String result);
    }
	
    private  boolean mRun = false;
	private  String mServerMessage;    //last message received from the server
	private PrintWriter mBufferOut;    //used to send messages to the server
	private BufferedReader mBufferIn;    //used to read messages from the server
	
	Socket mSocket;
	
    private Handler   mInHandler;
  	private Handler	  mOutHandler;
    private Handler	  mResponseHandler;
    private Callback mCallback;
    private Handler mWorkerHandler;

    public TcpClient(Handler responseHandler, Callback callback) {
    	// The thread is named with TAG.
    	super(TAG);
        mResponseHandler = responseHandler;

        mCallback = callback;
    }
    
    /**
     * Runs on the caller's thread and only queues the request code and payload for the worker. The
     * payload is a TcpConnectMessage for CONNECT and a String for MESSAGE.
     */
    public void sendRequest(int type, Object msg) {
        mWorkerHandler
                .obtainMessage(type, msg)
                .sendToTarget();
    }
    
    /**
     * Creates the worker handler that dispatches connect, write and stop requests.
     */
	public void prepareHandler() {
	    // getLooper returns null if start() has not been called, so start must come first.
	    mWorkerHandler = new Handler(getLooper(), new Handler.Callback() {
	        public boolean handleMessage(Message msg) {

	        	switch (msg.what) {
					case TcpMessageType.CONNECT:
						connect(msg.obj);
						break;

					case TcpMessageType.MESSAGE:
						writeSocket(msg.obj);
						break;

					case TcpMessageType.DISCONNECT:
						stopClient();
						break;
				}

	            // Returning true marks every message as handled, unknown codes included.
	            return true;
	        }
	    });
	}

    
    public void stopClient() {
    	Log.d(TAG, "stopClient");
    	
    	// Closing the PrintWriter closes the socket's output stream, which also closes the socket.
    	mRun = false;
    	if(mBufferOut != null) {
	        mBufferOut.flush();
	        mBufferOut.close();
    	}
        // With the streams nulled, a later writeSocket reports ONERROR and readSocket returns at
        // once, until the next connect.
        mBufferIn = null;
        mBufferOut = null;
        mServerMessage = null;
        //notify the client that it has been disconnected
        sendReply(TcpMessageType.ONDISCONNECT, "");
    }

    private void connect(Object msg) {
        try {
            Log.d(TAG, "connect");
            // A payload that is not a TcpConnectMessage throws ClassCastException, which is caught
            // below and reported as ONERROR.
            TcpConnectMessage tcpConnectMessage = (TcpConnectMessage)msg;

            InetAddress serverAddr = InetAddress.getByName(tcpConnectMessage.server);
            mSocket = new Socket();
            Log.e(TAG, "Connecting to " + tcpConnectMessage.server
            	+ ": " + tcpConnectMessage.port);

            // Waits at most 3000 ms for the connection. A timeout or refusal throws into the catch
            // below and becomes ONERROR.
            mSocket.connect(new InetSocketAddress(serverAddr, tcpConnectMessage.port), 3000);

            Log.d(TAG, "Connected to " + tcpConnectMessage.server + ": " + mSocket.isConnected());
            mSocket.setKeepAlive(true);
            // Each later read blocks at most 3000 ms. A silent server makes readSocket throw
            // SocketTimeoutException, which is reported as ONERROR.
            mSocket.setSoTimeout(3000);
            // Autoflush is on, so each println pushes its line out.
            mBufferOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream())), true);
            mBufferIn = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
            sendReply(TcpMessageType.ONCONNECTED, "");

        } catch (Exception e) {
            Log.e(TAG, "Error connecting ", e);
            try {
                // A failing close is caught on its own, so ONERROR still carries the original
                // connect error.
                mSocket.close();
            } catch (Exception closeError) {
                Log.d(TAG, "Error closing socket " + closeError.getMessage());
            }
            sendReply(TcpMessageType.ONERROR, e.getMessage());
        }

    }
    
    public void writeSocket(Object msg) {
        try {
            // A non-String payload throws ClassCastException, which becomes ONERROR. PrintWriter
            // swallows IO errors, so checkError below is the only way a broken stream shows up
            // here.
            String mess = (String)msg;
            
            //send the message and then read the server's answer
            if(mBufferOut != null && !mBufferOut.checkError()) {
                Log.d(TAG, "writeSocket " + mess);
                mBufferOut.println(mess);
                mBufferOut.flush();

	            // The reply is read on this worker thread. The next queued request waits until
	            // data arrives or the read times out.
	            readSocket();
            } else {
            	Log.d(TAG, "Error at write socket at  point 1");
				//Callback with the error
				sendReply(TcpMessageType.ONERROR, "Error writeSocket");
            }
            
        } catch (Exception e) {
        	Log.d(TAG, "Error at write socket " + e.getMessage());
			//Callback with the error
			sendReply(TcpMessageType.ONERROR, e.getMessage());
        }	    
    }

    public void readSocket() {
        try {
            if(mBufferIn == null) {
                return;
            }
            // Cleared first so that a failed read leaves no stale message.
            mServerMessage = "";
            char[] buffer = new char[1000];
            // Takes what is available, up to 1000 chars, in one call, and a longer reply spills
            // into the next read. At end of stream read returns -1, valueOf then throws, and the
            // result is ONERROR.
            int totalBytes = mBufferIn.read(buffer);
            mServerMessage = String.valueOf(buffer, 0, totalBytes);
            //Callback to app with incoming message as part of protocol
            Log.d(TAG, "" + "readSocket: " + mServerMessage);
            sendReply(TcpMessageType.ONMESSAGE, mServerMessage);
	    } catch (Exception e) {
			Log.d(TAG, "Error at read socket " + e.getMessage());
			e.printStackTrace();
			//Callback with the error
			sendReply(TcpMessageType.ONERROR, e.getMessage());
		}
    }
    
    public Handler getHandler() {
    	return mInHandler;
    }

    /**
     * Posting moves the callback onto the response handler's thread. type and txt are final so the
     * Runnable can capture them.
     */
    private void sendReply(final int type, final String txt) {
        mResponseHandler.post(new Runnable() {
            public void run()    {
                mCallback.onResponse(type, txt);
            }
        });
    }    
}
