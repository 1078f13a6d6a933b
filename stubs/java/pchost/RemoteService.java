/*
 * Stand-in PC host (see PcHost): remote mode, for phones that connect over the Internet. With "backend" in
 * its settings (the backend stand-in's URL, e.g. http://10.28.51.1:8080) the host logs in there with the
 * account of its settings ("account", "accountPassword") as a new host bound to that user, registers under
 * its host id with the signalling server that the backend names (wss; it trusts the certificates of the
 * "trustStore" setting, e.g. stubs/backend/tls/trust.p12, password "trustStorePassword"), answers the offers
 * relayed to it, and asks the backend about each credential that a bound phone sends (04 03 on mbus).
 * Vhost mode (startVHost): with "vhost" in its settings (an id) the host stands for a projector device on
 * the PC's side: it registers under that id on the "/vhost" route of the signalling server "vhostServer"
 * (host:port, the sync_server of the QR code that a phone scans) without a login, answers the offers
 * relayed to it, and takes the phone's mbus commands without a password (a vhost phone sends none).
 */
package pchost;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.onvoid.webrtc.RTCIceCandidate;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class RemoteService implements WebSocket.Listener {
    private final PcHost host;
    private final String backend;
    private final HttpClient http = HttpClient.newHttpClient();
    private String hostToken;
    private WebSocket socket;
    private final StringBuilder text = new StringBuilder();
    private final Set<String> received = new HashSet<>();
    private int session = -1;
    private boolean vhost;

    RemoteService(PcHost host) {
        this.host = host;
        backend = host.setting("backend", "");
    }

    void start() throws Exception {
        JsonObject reply = post("/api/v1/checkin2", Map.of("scopes", "newHost", "email", host.setting("account", ""),
                "password", host.setting("accountPassword", ""), "alias", host.name, "os", "Windows 11",
                "versionCode", String.valueOf(host.versionCode)));
        if (!reply.has("newHost")) throw new IOException("the backend refused the host's login: " + reply);
        hostToken = reply.getAsJsonObject("newHost").get("access_token").getAsString();
        JsonObject bound = reply.getAsJsonObject("newHost").getAsJsonObject("host");
        String hostId = bound.get("host_id").getAsString();
        PcHost.log("bound to " + host.setting("account", "") + " as host " + hostId);
        connect(bound.get("sync_server").getAsString() + "/");
        JsonObject register = new JsonObject();
        register.addProperty("register", hostId);
        register.addProperty("hostToken", hostToken);
        send(register);
    }

    void startVHost() throws Exception {
        vhost = true;
        connect(host.setting("vhostServer", "") + "/vhost");
        JsonObject register = new JsonObject();
        register.addProperty("register", host.setting("vhost", ""));
        send(register);
    }

    /** Opens the signalling connection to wss://address, trusting the certificates of the "trustStore" setting. */
    private void connect(String address) throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(host.setting("trustStore", "stubs/backend/tls/trust.p12"))) {
            trusted.load(in, host.setting("trustStorePassword", "zenrimex").toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        socket = HttpClient.newBuilder().sslContext(ssl).build().newWebSocketBuilder()
                .buildAsync(URI.create("wss://" + address), this).join();
    }

    private JsonObject post(String path, Map<String, String> form) throws Exception {
        String body = form.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        HttpRequest request = HttpRequest.newBuilder(URI.create(backend + path))
                .header("Content-Type", "application/x-www-form-urlencoded").header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return JsonParser.parseString(http.send(request, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
    }

    private synchronized void send(JsonObject message) {
        socket.sendText(message.toString(), true).join();
    }

    /** The AUTH result code (PcHost's 09 00 rc) for a credential that a phone sent. */
    byte verify(int userId, int id, String code) {
        try {
            String result = post("/api/v1/credential/verify", Map.of("host_token", hostToken, "user_id", String.valueOf(userId),
                    "id", String.valueOf(id), "code", code)).get("result").getAsString();
            PcHost.log("credential " + id + " of user " + userId + ": " + result);
            return switch (result) {
                case "success" -> 1;
                case "wrong_credential" -> 6;
                case "expired_credential" -> 7;
                case "not_allowed" -> 8;
                default -> 2;
            };
        } catch (Exception e) {
            PcHost.log("credential check failed: " + e);
            return 2;
        }
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        text.append(data);
        if (last) {
            try {
                onMessage(JsonParser.parseString(text.toString()).getAsJsonObject());
            } catch (Exception e) {
                PcHost.log("signalling message failed: " + e);
            }
            text.setLength(0);
        }
        webSocket.request(1);
        return null;
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
        PcHost.log("signalling connection failed: " + error);
    }

    private void onMessage(JsonObject message) {
        if (message.has("registered")) PcHost.log("registered with the signalling server");
        if (message.has("error")) PcHost.log("signalling server: " + message.get("error").getAsString());
        if (!message.has("from")) return;
        int from = message.get("from").getAsInt();
        // the phone resends what is not yet acked: each message is taken once
        if (message.has("rtcMsgId") && !received.add(from + ":" + message.get("rtcMsgId").getAsInt())) return;
        if (message.has("type") && message.get("type").getAsString().equals("offer")) {
            PcHost.log("remote offer from session " + from);
            host.newRemoteSession();
            if (vhost) host.setAuthenticated(true);
            session = from;
            host.answer(message.get("sdp").getAsString(), new PcHost.Signalling() {
                @Override public void answer(String sdp) {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("type", "answer");
                    answer.addProperty("sdp", sdp);
                    answer.addProperty("to", from);
                    send(answer);
                }

                @Override public void candidate(RTCIceCandidate candidate) {
                    JsonObject json = new JsonObject();
                    json.addProperty("sdpMid", candidate.sdpMid);
                    json.addProperty("sdpMLineIndex", candidate.sdpMLineIndex);
                    json.addProperty("candidate", candidate.sdp);
                    json.addProperty("to", from);
                    send(json);
                }
            });
        } else if (message.has("candidate") && from == session) {
            host.addCandidate(new RTCIceCandidate(message.get("sdpMid").getAsString(), message.get("sdpMLineIndex").getAsInt(),
                    message.get("candidate").getAsString()));
        }
    }
}
