/*
 * Serves one RTSP connection at a time on a daemon thread. It reads header lines up to a blank
 * line, stores each request's text and answers with a canned reply chosen by method, echoing the
 * CSeq header. Closing the server socket ends the accept loop.
 */
package com.galrezo.groupplayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An RTSP server on 127.0.0.1 for an hour-long programme, 12 s in; it keeps the requests it got. */
public class RtspServer implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    public RtspServer(int port) throws IOException {
        // Bound only to the loopback address, with a backlog of 5.
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::serve, "rtsp-server");
        // Daemon, so a server left running does not keep the test JVM alive.
        accept.setDaemon(true);
        accept.start();
    }

    public boolean received(String method) {
        // Matching the method with a trailing space keeps "SET" from matching "SETUP ...".
        return requests.stream().anyMatch(r -> r.startsWith(method + " "));
    }

    private void serve() {
        // After close() the blocked accept throws, the catch swallows it, and this check then ends
        // the loop.
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = socket.getOutputStream();
                StringBuilder request = new StringBuilder();
                // readLine strips the CR, so an empty line ends a header block; blank lines with
                // nothing buffered are skipped.
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.isEmpty()) {
                        request.append(line).append('\n');
                    } else if (request.length() > 0) {
                        requests.add(request.toString());
                        out.write(reply(request.toString()).getBytes(StandardCharsets.UTF_8));
                        request.setLength(0);
                    }
                }
            } catch (IOException e) {
                // the client closed the connection
            }
        }
    }

    private static String reply(String request) {
        String method = request.substring(0, request.indexOf(' '));
        // The client's CSeq is echoed back; a request without one gets an empty value.
        String ok = "RTSP/1.0 200 OK\r\nCSeq: " + header(request, "CSeq") + "\r\n";
        switch (method) {
            case "DESCRIBE":
                // The SDP gives an hour-long range, 0 to 3600 s, and one track whose control is
                // trackID=1.
                return ok + "Content-Type: application/sdp\r\n\r\nv=0\r\nm=video 0 RTP/AVP 33\r\na=range:npt=0-3600\r\na=control:trackID=1\r\n";
            case "SETUP":
                return ok + "Session: 4711;timeout=60\r\n\r\n";
            case "PAUSE":
                return ok + "Session: 4711\r\nRange: npt=42-\r\n\r\n";
            case "GET_PARAMETER":
                return ok + "Session: 4711\r\nduration: 3600\r\nposition: 12\r\n\r\n";
            default:
                return ok + "\r\n";
        }
    }

    /**
     * Case-sensitive match on "name:" that returns the trimmed value of the first matching line,
     * or an empty string.
     */
    static String header(String request, String name) {
        for (String line : request.split("\n")) {
            if (line.startsWith(name + ":")) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return "";
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
