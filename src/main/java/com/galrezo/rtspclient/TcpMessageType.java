/*
 * Integer codes exchanged with TcpClient: CONNECT, MESSAGE and DISCONNECT are requests, and the ON
 * codes are notifications handled by RtspClient.
 */
package com.galrezo.rtspclient;

public class TcpMessageType {

    public static final int CONNECT = 100001;
    public static final int ONCONNECTED = 100002;
    public static final int MESSAGE = 100003;
    public static final int ONMESSAGE = 100004;
    public static final int DISCONNECT = 100005;
    public static final int ONDISCONNECT = 100006;
    public static final int ONERROR = 1000015;

}
