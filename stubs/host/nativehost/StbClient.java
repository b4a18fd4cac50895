/*
 * Stand-in for the device's stbclient program, the fast-channel-change client that FccClient
 * drives over its local control port: it answers INIT, JOIN and STOP lines with OK and keeps the
 * commands it was given. It joins no multicast group and sends no media.
 */
package nativehost;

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

public class StbClient implements AutoCloseable {
    public final List<String> commands = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    public StbClient(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::serve, "stbclient");
        accept.setDaemon(true);
        accept.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = socket.getOutputStream();
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.trim().isEmpty()) {
                        commands.add(line.trim());
                        out.write("OK\r\n".getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                // the connection or the server closed; the next connection is served
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
