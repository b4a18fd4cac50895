/*
 * Stand-in for the native "bolina" library behind BolinaService (outside code, served by no
 * registry): a loopback HTTP proxy. createProxy binds a port on 127.0.0.1 and makes a token;
 * runProxy serves it on its own threads; a request to http://127.0.0.1:<port>/?url=<target> that
 * carries the right Codavel-Token header gets the target's status and body (fetched with OkHttp),
 * any other gets 403; updateProxyConfig takes the new config JSON; stopProxy closes the port.
 */
package nativehost;

import com.npaw.bolina.BolinaService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.npaw.bolina.BolinaService$Companion")
public class ShadowBolinaNative {
    private static final AtomicLong pointers = new AtomicLong(1);
    private static final Map<Long, HttpServer> servers = new ConcurrentHashMap<>();
    private static final Map<Long, String> configs = new ConcurrentHashMap<>();
    private static final OkHttpClient client = new OkHttpClient();

    /** The config JSON the proxy at this pointer holds now. */
    public static String config(long pointer) {
        return configs.get(pointer);
    }

    @Implementation
    protected BolinaService.ProxyInfo createProxy(String id, String secret, String uuid, String packageName,
            String configFolderPath, String configJSON) {
        NativeLayer.log("createProxy", id, uuid, packageName);
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            String token = UUID.randomUUID().toString();
            server.createContext("/", exchange -> forward(exchange, token));
            server.setExecutor(Executors.newCachedThreadPool());
            long pointer = pointers.getAndIncrement();
            servers.put(pointer, server);
            configs.put(pointer, configJSON);
            return new BolinaService.ProxyInfo(pointer, server.getAddress().getPort(), token);
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected void runProxy(long pointer) {
        NativeLayer.log("runProxy", pointer);
        servers.get(pointer).start();
    }

    @Implementation
    protected void stopProxy(long pointer) {
        NativeLayer.log("stopProxy", pointer);
        HttpServer server = servers.remove(pointer);
        if (server != null) {
            server.stop(0);
        }
    }

    @Implementation
    protected void updateProxyConfig(long pointer, String config) {
        NativeLayer.log("updateProxyConfig", pointer);
        configs.put(pointer, config);
    }

    private static void forward(HttpExchange exchange, String token) throws IOException {
        HttpUrl self = HttpUrl.parse("http://127.0.0.1" + exchange.getRequestURI());
        String target = self == null ? null : self.queryParameter("url");
        if (!token.equals(exchange.getRequestHeaders().getFirst("Codavel-Token")) || target == null) {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
            return;
        }
        try (Response response = client.newCall(new Request.Builder().url(target).build()).execute()) {
            byte[] body = response.body().bytes();
            String type = response.header("Content-Type");
            if (type != null) {
                exchange.getResponseHeaders().set("Content-Type", type);
            }
            exchange.sendResponseHeaders(response.code(), body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (IOException e) {
            exchange.sendResponseHeaders(502, -1);
            exchange.close();
        }
    }
}
