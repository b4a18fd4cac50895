/*
 * Drives TcpClient against a local socket. The callback, run through a handler on the main looper,
 * records each reply as "type result". One test connects, sends a line that a one-shot server
 * echoes and then disconnects; the other connects to a closed port and checks the error replies.
 */
package com.galrezo.tcp;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import com.galrezo.groupplayer.PlayerRun;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {
    final List<String> replies = new CopyOnWriteArrayList<>();
    final TcpClient client = new TcpClient(new Handler(Looper.getMainLooper()), (type, result) -> replies.add(type + " " + result));

    @Test
    public void connectRequestReplyAndDisconnect() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread echo = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    socket.getOutputStream().write(("echo " + in.readLine()).getBytes(StandardCharsets.UTF_8));
                    // The second readLine holds the socket open until the client disconnects.
                    in.readLine();
                } catch (Exception e) {
                    // the client went away
                }
            });
            echo.start();
            // Both tests call start and then prepareHandler before the first request.
            client.start();
            client.prepareHandler();
            client.sendRequest(100001, new TcpConnectMessage("127.0.0.1", server.getLocalPort()));
            client.sendRequest(100003, "hello");
            client.sendRequest(100005, null);
            PlayerRun.waitFor(() -> replies.size() == 3);
            // Each reply type here is the request type plus one; connect and disconnect report an
            // empty result.
            assertEquals(List.of("100002 ", "100004 echo hello", "100006 "), replies);
        }
    }

    @Test
    public void anAbsentServerIsReportedAsAnError() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            // Closing the socket frees the port, so nothing listens on it when the client
            // connects.
            port = closed.getLocalPort();
        }
        client.start();
        client.prepareHandler();
        client.sendRequest(100001, new TcpConnectMessage("127.0.0.1", port));
        client.sendRequest(100003, "hello");
        PlayerRun.waitFor(() -> replies.size() == 2);
        assertEquals("1000015", replies.get(0).split(" ")[0]);
        // Both failures are reported under type 1000015; only the write failure's text is checked.
        assertEquals("1000015 Error writeSocket", replies.get(1));
    }
}
