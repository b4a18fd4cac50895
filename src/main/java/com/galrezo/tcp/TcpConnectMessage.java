/*
 * Carries the host and port that TcpClient.connect reads from a CONNECT request.
 */
package com.galrezo.tcp;

public class TcpConnectMessage {
	public String server;
	public  int port;
	public TcpConnectMessage(String server, int port) {
		this.server = server;
		this.port = port;
	}
}
