/*
 * Stand-in for the P2P tracker, a server that is not here: a WebSocket server on 127.0.0.1 that
 * speaks what P2pManager sends and expects. A join puts the peer in its info_hash's swarm and is
 * answered with a status; each offer of a peer goes to another peer of its swarm; answers go to
 * the peer they name, and candidates to the peer they name or, before the answer, to the peer
 * that got the offer.
 */
package nativehost;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class P2pTracker extends WebSocketServer {
    /** The join interval the tracker asks for, in seconds. */
    private static final int INTERVAL = 30;
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final Map<String, WebSocket> peers = new ConcurrentHashMap<>();
    private final Map<String, List<String>> swarms = new ConcurrentHashMap<>();
    /** offer_id to the peer that got the offer. */
    private final Map<String, String> offered = new ConcurrentHashMap<>();

    public P2pTracker(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        peers.values().remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        received.add(message);
        JsonObject json = JsonParser.parseString(message).getAsJsonObject();
        String action = string(json, "action");
        String peerId = string(json, "peer_id");
        String infoHash = string(json, "info_hash");
        if (peerId == null) {
            return;
        }
        peers.put(peerId, conn);
        JsonObject relay = new JsonObject();
        relay.addProperty("action", action);
        relay.addProperty("peer_id", peerId);
        relay.addProperty("info_hash", infoHash);
        switch (String.valueOf(action)) {
            case "join": {
                JsonObject reply = new JsonObject();
                reply.addProperty("action", "join");
                reply.addProperty("info_hash", infoHash);
                if (infoHash == null) {
                    reply.addProperty("status", "error");
                } else {
                    List<String> swarm = swarms.computeIfAbsent(infoHash, h -> new CopyOnWriteArrayList<>());
                    if (!swarm.contains(peerId)) {
                        swarm.add(peerId);
                    }
                    reply.addProperty("status", "ok");
                    reply.addProperty("interval", INTERVAL);
                }
                conn.send(reply.toString());
                break;
            }
            case "offers": {
                relay.addProperty("action", "offer");
                List<String> others = new ArrayList<>(swarms.getOrDefault(infoHash, new ArrayList<>()));
                others.remove(peerId);
                int i = 0;
                for (JsonElement offer : json.getAsJsonArray("offers")) {
                    if (i == others.size()) {
                        break;
                    }
                    String to = others.get(i++);
                    offered.put(string(offer.getAsJsonObject(), "offer_id"), to);
                    relay.add("offer", offer);
                    send(to, relay);
                }
                break;
            }
            case "answer":
                relay.add("answer", json.get("answer"));
                send(string(json, "to_peer_id"), relay);
                break;
            case "candidates": {
                relay.addProperty("offer_id", string(json, "offer_id"));
                relay.add("candidates", json.get("candidates"));
                String to = string(json, "to_peer_id");
                send(to != null ? to : offered.get(string(json, "offer_id")), relay);
                break;
            }
            default:
                break;
        }
    }

    private void send(String peerId, JsonObject message) {
        WebSocket peer = peerId == null ? null : peers.get(peerId);
        if (peer != null && peer.isOpen()) {
            peer.send(message.toString());
        }
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }
}
