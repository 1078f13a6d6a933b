/*
 * Stand-in for the app maker's signalling server (wss://{syncServer}), run by the backend stand-in (Backend).
 * TLS with stubs/backend/tls/server.p12, a self-signed certificate made for 10.28.51.1 and 10.28.52.1 (keytool
 * -genkeypair -alias sync -keyalg RSA -ext san=ip:10.28.51.1,ip:10.28.52.1 -validity 36500, store password
 * zenrimex); JVMs that connect trust it through stubs/backend/tls/trust.p12 (javax.net.ssl.trustStore).
 * Route "/": a PC host registers with {"register": hostId, "hostToken"}; a phone's messages name
 * "targetHostId" and go on to that host with "from" (the phone's session number), each rtcMsgId acked with
 * {"receivedMsg"}; the host's messages name "to" and reach that phone without it.
 * Route "/vhost": a phone first gets {"hostID": its session number}; a vhost side registers there with
 * {"register": id} (no token). A target that is not registered gets {"error": "target_host_not_found"}.
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

final class Signalling extends WebSocketServer {
    /** What the server knows of one connection. */
    private static final class Session {
        String route;
        int number;
        String registeredAs;
    }

    private final Backend backend;
    private final AtomicInteger sessions = new AtomicInteger();
    /** route + id of each registered host or vhost -> its connection. */
    private final Map<String, WebSocket> registered = new ConcurrentHashMap<>();
    private final Map<Integer, WebSocket> phones = new ConcurrentHashMap<>();

    Signalling(Backend backend, InetSocketAddress address) throws Exception {
        super(address);
        this.backend = backend;
        char[] password = backend.settings.getProperty("keyStorePassword", "zenrimex").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(backend.settings.getProperty("keyStore", "stubs/backend/tls/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        setReuseAddr(true);
    }

    boolean isOnline(String hostId) {
        return registered.containsKey("/" + hostId);
    }

    @Override
    public void onStart() {
        Backend.log("signalling on wss://" + getAddress().getHostString() + ":" + getPort());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Session session = new Session();
        session.route = handshake.getResourceDescriptor().startsWith("/vhost") ? "/vhost/" : "/";
        session.number = sessions.incrementAndGet();
        conn.setAttachment(session);
        phones.put(session.number, conn);
        if (session.route.equals("/vhost/")) conn.send("{\"hostID\":" + session.number + "}");
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Session session = conn.getAttachment();
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        if (message.has("register")) {
            String id = message.get("register").getAsString();
            if (session.route.equals("/")) {
                String hostId = backend.hostOfToken(message.has("hostToken") ? message.get("hostToken").getAsString() : null);
                if (!id.equals(hostId)) {
                    conn.send("{\"error\":\"invalid_host_token\"}");
                    conn.close();
                    return;
                }
                synchronized (backend) {
                    backend.hosts.get(id).syncServer = getAddress().getHostString() + ":" + getPort();
                    backend.hosts.get(id).syncedAt = System.currentTimeMillis();
                }
            }
            phones.remove(session.number);
            session.registeredAs = id;
            registered.put(session.route + id, conn);
            conn.send("{\"registered\":\"" + id + "\"}");
            Backend.log("registered " + session.route + id);
        } else if (session.registeredAs != null) {
            WebSocket phone = message.has("to") ? phones.get(message.remove("to").getAsInt()) : null;
            if (phone != null) phone.send(message.toString());
        } else if (message.has("targetHostId")) {
            WebSocket host = registered.get(session.route + message.get("targetHostId").getAsString());
            if (host == null) {
                conn.send("{\"error\":\"target_host_not_found\"}");
                return;
            }
            message.addProperty("from", session.number);
            host.send(message.toString());
            if (message.has("rtcMsgId")) conn.send("{\"receivedMsg\":" + message.get("rtcMsgId").getAsInt() + "}");
            Backend.log("relayed " + (message.has("type") ? message.get("type").getAsString() : "candidate")
                    + " from session " + session.number + " to " + session.route + message.get("targetHostId").getAsString());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session session = conn.getAttachment();
        if (session == null) return;
        phones.remove(session.number);
        if (session.registeredAs != null && registered.remove(session.route + session.registeredAs, conn)) {
            Backend.log("left " + session.route + session.registeredAs);
            if (session.route.equals("/")) synchronized (backend) {
                Backend.Host host = backend.hosts.get(session.registeredAs);
                if (host != null) host.syncedAt = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        Backend.log("signalling error: " + ex);
    }
}
