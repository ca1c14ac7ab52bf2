// Stand-in for the native libv2ray core controller (the proxy core, a gomobile-built AAR that no
// registry serves here). It proxies nothing and carries no traffic: startLoop checks that the
// config has a "proxy" outbound and marks the loop running until stopLoop; the delay calls time a
// TCP connect to that outbound's server, and the traffic stats are always empty.
package libv2ray;

import java.net.InetSocketAddress;
import java.net.Socket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreController {
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private final CoreCallbackHandler handler;
    private volatile String config;
    private volatile boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public synchronized void startLoop(String configJson, int tunFd) throws Exception {
        if (running) throw new IllegalStateException("core already running");
        proxyServer(configJson);
        config = configJson;
        running = true;
        handler.startup();
    }

    public synchronized void stopLoop() throws Exception {
        if (!running) return;
        running = false;
        handler.shutdown();
    }

    public boolean isRunning() {
        return running;
    }

    public long measureDelay(String url) throws Exception {
        String current = config;
        if (!running || current == null) return -1L;
        return connectDelay(current);
    }

    public String queryAllOutboundTrafficStats() {
        return "";
    }

    static long connectDelay(String configJson) throws Exception {
        InetSocketAddress server = proxyServer(configJson);
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server.getHostString(), server.getPort()), CONNECT_TIMEOUT_MS);
        } catch (Exception e) {
            return -1L;
        }
        return Math.max(1L, (System.nanoTime() - start) / 1_000_000L);
    }

    /** The server of the outbound tagged "proxy": vnext/servers address and port, or a peer's endpoint. */
    private static InetSocketAddress proxyServer(String configJson) throws JSONException {
        JSONArray outbounds = new JSONObject(configJson).optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound == null || !"proxy".equals(outbound.optString("tag"))) continue;
            JSONObject settings = outbound.optJSONObject("settings");
            if (settings == null) break;
            for (String list : new String[] {"vnext", "servers"}) {
                JSONObject server = first(settings, list);
                if (server != null) {
                    return InetSocketAddress.createUnresolved(server.getString("address"), server.getInt("port"));
                }
            }
            JSONObject peer = first(settings, "peers");
            if (peer != null) {
                String endpoint = peer.getString("endpoint");
                int colon = endpoint.lastIndexOf(':');
                return InetSocketAddress.createUnresolved(
                        endpoint.substring(0, colon), Integer.parseInt(endpoint.substring(colon + 1)));
            }
            break;
        }
        throw new IllegalArgumentException("config has no \"proxy\" outbound with a server");
    }

    private static JSONObject first(JSONObject settings, String key) {
        JSONArray array = settings.optJSONArray(key);
        return array == null ? null : array.optJSONObject(0);
    }
}
