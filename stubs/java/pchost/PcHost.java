/*
 * Stand-in for the PC host program that the app remotes (the real one is not available here). It runs
 * inside the network namespace zpc (stubs/pchost/run), answers discovery and the handshake on UDP 28451,
 * does the answer side of WebRTC (dev.onvoid.webrtc) over the UDP signalling, opens the "mbus" data
 * channel, checks the connection password, and logs every mbus command it receives, decoded by group and
 * subcommand. The services of the jobs (files, tasks, ...) register in SERVICES below; the older hosts'
 * game list (GamesService) and the task manager (TaskService) listen on TCP from the start.
 *
 * Settings (a properties file given as the only argument): name, versionCode, hardwareId, password (empty:
 * none), folder (the directory it serves as the PC's disk); to stand for a lossy network or a refusing user:
 * ignoreHandshakes and ignoreOffers (how many of the first it drops), reject (true: refuses the phone); for
 * remote mode (RemoteService): backend, account, accountPassword, trustStore, trustStorePassword; for
 * vhost mode (RemoteService.startVHost): vhost, vhostServer, trustStore; for rumble (ControllerService): rumble=small,large.
 */
package pchost;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class PcHost {
    public static final int PORT = 28451;

    /** A service of the host: told of each mbus message of its group. */
    public interface MbusService {
        void onMessage(PcHost host, byte[] message) throws Exception;
    }

    /** A "sendSurely" request on UDP 28451 (7F + payload): told of the payload after the 7F reply. */
    public interface SurelyService {
        void onRequest(PcHost host, SocketAddress phone, byte[] payload) throws Exception;
    }

    /** mbus group byte -> service. */
    static final Map<Integer, MbusService> SERVICES = new HashMap<>();
    /** first payload byte of a sendSurely request -> service. */
    static final Map<Integer, SurelyService> SURELY_SERVICES = new HashMap<>();
    /** mbus group names and "group/subcommand" names for the log. */
    static final Map<Integer, String> GROUPS = new HashMap<>();
    static final Map<String, String> SUBCOMMANDS = new HashMap<>();
    static final TaskService TASKS = new TaskService();

    static {
        String[] groups = {"DEVICE", "DESKTOP", "AUDIO", "CAMERA", "AUTH", "PROJECT", "FILE", "GAMES", "API"};
        for (int i = 0; i < groups.length; i++) GROUPS.put(i, groups[i]);
        String[] devices = {"mouse", "keyboard", "cursor pos", "X360", "DInput", "management", "paste text", "multitouch",
                "DSU", "consumer", "display", "stylus", "cursor v2"};
        for (int i = 0; i < devices.length; i++) SUBCOMMANDS.put("0/" + i, devices[i]);
        SUBCOMMANDS.put("4/1", "password");
        SUBCOMMANDS.put("4/2", "begin");
        SUBCOMMANDS.put("4/3", "credential");
        SUBCOMMANDS.put("6/7", "known folders");
        SUBCOMMANDS.put("2/3", "get volume");
        SUBCOMMANDS.put("2/4", "set volume");
        SERVICES.put(0, new DeviceService());
        SERVICES.put(2, new VolumeService());
        String[] files = {"list", "download", "delete", "open", "cancel download", "rename", "resume download", "known folders",
                "upload"};
        for (int i = 0; i < files.length; i++) SUBCOMMANDS.put("6/" + i, files[i]);
        SUBCOMMANDS.put("6/11", "display name");
        SERVICES.put(4, new AuthService());
        SERVICES.put(6, new FileService());
        SUBCOMMANDS.put("7/0", "all");
        SUBCOMMANDS.put("7/1", "launch");
        SUBCOMMANDS.put("8/0", "ShellExecute");
        GamesService games = new GamesService();
        SERVICES.put(7, games);
        SERVICES.put(8, games);
        SERVICES.put(6, new DataCableService(SERVICES.get(6)));
        SURELY_SERVICES.put(0x23, TASKS);
        String[] camera = {"view start", "view stop", "enable", "disable", "list", "frame"};
        for (int i = 0; i < camera.length; i++) SUBCOMMANDS.put("3/" + i, camera[i]);
        SUBCOMMANDS.put("5/0", "launch");
        SUBCOMMANDS.put("5/1", "command");
        SUBCOMMANDS.put("5/2", "stop");
        SERVICES.put(3, new CameraService());
        ProjectorService projector = new ProjectorService();
        SERVICES.put(5, projector);
        SURELY_SERVICES.put(24, projector);
        SERVICES.put(0, new ControllerService(SERVICES.get(0)));
        DesktopService.register();
        DrawOnScreenService.register();
    }

    final Properties settings;
    final String name;
    final int versionCode;
    private final DatagramSocket udp;
    private final PeerConnectionFactory factory = new PeerConnectionFactory(new HeadlessAudioDeviceModule());
    private final Object lock = new Object();
    private SocketAddress phone;
    private RTCPeerConnection peer;
    private RTCDataChannel mbus;
    private boolean remoteSet;
    private final List<RTCIceCandidate> pendingCandidates = new ArrayList<>();
    private final List<byte[]> unacked = new ArrayList<>();
    /** Peers, channels and their observers: webrtc-java calls back from native threads without holding them. */
    private final List<Object> live = java.util.Collections.synchronizedList(new ArrayList<>());
    private final List<Integer> receivedMsgIds = new ArrayList<>();
    private int msgId;
    private volatile boolean authenticated;
    private volatile boolean remoteSession;
    /** Remote mode (RemoteService), when the settings name a backend. */
    RemoteService remote;

    PcHost(Properties settings) throws IOException {
        this.settings = settings;
        name = settings.getProperty("name", "PC");
        versionCode = Integer.parseInt(settings.getProperty("versionCode", "40"));
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(PORT));
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        if (args.length > 0) {
            try (InputStream in = new FileInputStream(args[0])) {
                settings.load(in);
            }
        }
        PcHost host = new PcHost(settings);
        GamesService.start(host);
        TASKS.start(host);
        Thread resend = new Thread(host::resendLoop, "resend");
        resend.setDaemon(true);
        resend.start();
        log("listening on UDP " + PORT + " as " + host.name + " (version " + host.versionCode + ")");
        if (!host.setting("backend", "").isEmpty() || !host.setting("vhost", "").isEmpty()) {
            host.remote = new RemoteService(host);
            try {
                if (host.setting("vhost", "").isEmpty()) host.remote.start();
                else host.remote.startVHost();
            } catch (Exception e) {
                log("remote mode failed: " + e);
            }
        }
        host.receiveLoop();
    }

    static synchronized void log(String line) {
        System.out.println("[pchost] " + line);
        System.out.flush();
    }

    static String hex(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + Math.min(length, 64); i++) sb.append(String.format("%02x ", data[i] & 0xff));
        if (length > 64) sb.append("...");
        return sb.toString().trim();
    }

    private final Map<String, Integer> drops = new HashMap<>();

    /** True for the first n messages of a kind, where the setting key gives n. */
    private synchronized boolean dropped(String key) {
        int done = drops.merge(key, 1, Integer::sum);
        return done <= Integer.parseInt(settings.getProperty(key, "0"));
    }

    public String setting(String key, String fallback) {
        return settings.getProperty(key, fallback);
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean value) {
        authenticated = value;
    }

    // ------------------------------------------------------------------ UDP: discovery, handshake, signalling

    private void receiveLoop() throws IOException {
        byte[] buffer = new byte[65536];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            udp.receive(packet);
            byte[] data = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
            try {
                onDatagram(packet.getSocketAddress(), data);
            } catch (Exception e) {
                log("error handling datagram: " + e);
            }
        }
    }

    private void onDatagram(SocketAddress from, byte[] data) throws Exception {
        if (data.length == 0) return;
        int type = data[0] & 0xff;
        if (type == 0x10 && data.length >= 2 && data[1] == 4) {
            log("discovery from " + from);
            sendUdp(from, discoveryReply());
        } else if (type == 0x35 || (type == 0x12 && data.length >= 2 && data[1] == 4)) {
            log("handshake (" + (type == 0x35 ? "v2" : "v1") + ") from " + from);
            if (dropped("ignoreHandshakes")) return;
            // The reply goes first: closing the last session's peer may take longer than the phone waits (1 s),
            // and this loop handles the phone's next datagram only after the new session is set up.
            sendUdp(from, new byte[]{6});
            newSession(from);
        } else if (type == 0x33 && data.length > 1) {
            onSignalling(from, java.util.Arrays.copyOfRange(data, 1, data.length));
        } else if (type == 0x7f && data.length > 1) {
            byte[] payload = java.util.Arrays.copyOfRange(data, 1, data.length);
            sendUdp(from, new byte[]{0x7f});
            SurelyService service = SURELY_SERVICES.get(payload[0] & 0xff);
            log("sendSurely " + hex(payload, 0, payload.length) + (service == null ? " (no service)" : ""));
            if (service != null) service.onRequest(this, from, payload);
        } else {
            log("udp " + hex(data, 0, data.length) + " from " + from);
        }
    }

    /** 05, secure type, name length, UTF-16LE name, version code (BE), 32-byte ASCII hardware id. */
    byte[] discoveryReply() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_16LE);
        byte[] id = String.format("%-32.32s", settings.getProperty("hardwareId", "PCHOST-STAND-IN")).getBytes(StandardCharsets.US_ASCII);
        ByteBuffer reply = ByteBuffer.allocate(3 + nameBytes.length + 4 + 32);
        reply.put((byte) 5).put((byte) (settings.getProperty("password", "").isEmpty() ? 0 : 1)).put((byte) nameBytes.length)
                .put(nameBytes).putInt(versionCode).put(id);
        return reply.array();
    }

    void sendUdp(SocketAddress to, byte[] data) throws IOException {
        udp.send(new DatagramPacket(data, data.length, to));
    }

    private void newSession(SocketAddress from) {
        synchronized (lock) {
            phone = from;
            unacked.clear();
            receivedMsgIds.clear();
            pendingCandidates.clear();
            authenticated = false;
            remoteSession = false;
        }
        closePeer();
    }

    /** Closes the session's channel and peer; no native call is made under the lock. */
    private void closePeer() {
        RTCDataChannel channel;
        RTCPeerConnection pc;
        synchronized (lock) {
            channel = mbus;
            pc = peer;
            mbus = null;
            peer = null;
            remoteSet = false;
        }
        if (channel != null) {
            channel.unregisterObserver();
            channel.close();
            channel.dispose();
        }
        if (pc != null) pc.close();
    }

    /** After the 0x33 prefix: 02 SDP, 03 candidate, 04 ack (see the phone's PeerConnectionClient). */
    private void onSignalling(SocketAddress from, byte[] msg) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(msg);
        int cmd = in.get();
        int id = in.getInt();
        if (cmd == 4) {
            synchronized (lock) {
                unacked.removeIf(m -> ByteBuffer.wrap(m).getInt(1) == id);
            }
            return;
        }
        if (cmd == 2 && dropped("ignoreOffers")) {
            log("offer dropped");
            return;
        }
        sendUdp(from, ByteBuffer.allocate(6).put((byte) 0x33).put((byte) 4).putInt(id).array());
        synchronized (lock) {
            if (!from.equals(phone) || receivedMsgIds.contains(id)) return;
            receivedMsgIds.add(id);
        }
        if (cmd == 2) {
            int sdpType = in.get();
            byte[] sdp = new byte[in.getInt()];
            in.get(sdp);
            log("offer received (type " + sdpType + ")");
            answer(new String(sdp, StandardCharsets.US_ASCII), udpSignalling);
        } else if (cmd == 3) {
            int mLineIndex = in.getInt();
            byte[] mid = new byte[in.getInt()];
            in.get(mid);
            byte[] candidate = new byte[in.getInt()];
            in.get(candidate);
            addCandidate(new RTCIceCandidate(new String(mid, StandardCharsets.US_ASCII), mLineIndex,
                    new String(candidate, StandardCharsets.US_ASCII)));
        }
    }

    void addCandidate(RTCIceCandidate ice) {
        RTCPeerConnection pc;
        synchronized (lock) {   // no native call under the lock: webrtc calls back into code that takes it
            pc = remoteSet ? peer : null;
            if (pc == null) pendingCandidates.add(ice);
        }
        if (pc != null) pc.addIceCandidate(ice);
    }

    /** Queues a signalling message for the phone (resent every second until acked) and sends it. */
    private void sendSignalling(byte[] message) throws IOException {
        SocketAddress to;
        synchronized (lock) {
            unacked.add(message);
            to = phone;
        }
        if (to != null) sendUdp(to, prefixed(message));
    }

    private static byte[] prefixed(byte[] message) {
        byte[] out = new byte[message.length + 1];
        out[0] = 0x33;
        System.arraycopy(message, 0, out, 1, message.length);
        return out;
    }

    private void resendLoop() {
        while (true) {
            try {
                Thread.sleep(1000);
                List<byte[]> copy;
                SocketAddress to;
                synchronized (lock) {
                    copy = new ArrayList<>(unacked);
                    to = phone;
                }
                if (to != null) for (byte[] m : copy) sendUdp(to, prefixed(m));
            } catch (Exception e) {
                log("resend failed: " + e);
            }
        }
    }

    /** Where the answer side sends its answer and candidates: UDP to the phone, or the signalling server (RemoteService). */
    interface Signalling {
        void answer(String sdp) throws IOException;

        void candidate(RTCIceCandidate candidate) throws IOException;
    }

    private final Signalling udpSignalling = new Signalling() {
        @Override public void answer(String answer) throws IOException {
            byte[] sdp = answer.getBytes(StandardCharsets.US_ASCII);
            ByteBuffer m = ByteBuffer.allocate(1 + 4 + 1 + 4 + sdp.length);
            m.put((byte) 2).putInt(nextMsgId()).put((byte) 2).putInt(sdp.length).put(sdp);
            sendSignalling(m.array());
        }

        @Override public void candidate(RTCIceCandidate candidate) throws IOException {
            byte[] mid = candidate.sdpMid.getBytes(StandardCharsets.US_ASCII);
            byte[] sdp = candidate.sdp.getBytes(StandardCharsets.US_ASCII);
            ByteBuffer m = ByteBuffer.allocate(1 + 4 + 4 + 4 + mid.length + 4 + sdp.length);
            m.put((byte) 3).putInt(nextMsgId()).putInt(candidate.sdpMLineIndex).putInt(mid.length).put(mid).putInt(sdp.length).put(sdp);
            sendSignalling(m.array());
        }
    };

    /** A session whose signalling comes through the signalling server (RemoteService) instead of UDP. */
    void newRemoteSession() {
        newSession(null);
        remoteSession = true;
    }

    boolean isRemoteSession() {
        return remoteSession;
    }

    void answer(String offerSdp, Signalling out) {
        SetSessionDescriptionObserver none = keep(new SetSessionDescriptionObserver() {
            @Override public void onSuccess() { }
            @Override public void onFailure(String error) { log("set description failed: " + error); }
        });
        closePeer();
        PeerConnectionObserver observer = new PeerConnectionObserver() {
                @Override public void onIceCandidate(RTCIceCandidate candidate) {
                    try {
                        out.candidate(candidate);
                    } catch (IOException e) {
                        log("candidate send failed: " + e);
                    }
                }

                @Override public void onIceConnectionChange(RTCIceConnectionState state) {
                    log("ice " + state);
                }

                @Override public void onDataChannel(RTCDataChannel channel) {
                    onMbus(channel);
                }
            };
        RTCPeerConnection pc = factory.createPeerConnection(new RTCConfiguration(), observer);
        live.add(observer);
        live.add(pc);
        synchronized (lock) {
            peer = pc;
        }
        pc.setRemoteDescription(new RTCSessionDescription(RTCSdpType.OFFER, offerSdp), keep(new SetSessionDescriptionObserver() {
            @Override public void onSuccess() {
                List<RTCIceCandidate> candidates;
                synchronized (lock) {
                    remoteSet = true;
                    candidates = new ArrayList<>(pendingCandidates);
                    pendingCandidates.clear();
                }
                for (RTCIceCandidate c : candidates) pc.addIceCandidate(c);
                pc.createAnswer(new RTCAnswerOptions(), keep(new CreateSessionDescriptionObserver() {
                    @Override public void onSuccess(RTCSessionDescription answer) {
                        pc.setLocalDescription(answer, none);
                        try {
                            out.answer(answer.sdp);
                            log("answer sent");
                        } catch (IOException e) {
                            log("answer send failed: " + e);
                        }
                    }

                    @Override public void onFailure(String error) {
                        log("answer failed: " + error);
                    }
                }));
            }

            @Override public void onFailure(String error) {
                log("offer rejected: " + error);
            }
        }));
    }

    private <T> T keep(T observer) {
        live.add(observer);
        return observer;
    }

    private synchronized int nextMsgId() {
        return msgId++;
    }

    // ------------------------------------------------------------------ mbus

    private void onMbus(RTCDataChannel channel) {
        log("data channel " + channel.getLabel());
        synchronized (lock) {
            mbus = channel;
        }
        RTCDataChannelObserver observer = new RTCDataChannelObserver() {
            @Override public void onBufferedAmountChange(long previousAmount) { }

            @Override public void onStateChange() {
                RTCDataChannelState state = channel.getState();
                log("mbus " + (state == RTCDataChannelState.OPEN ? "open" : state == RTCDataChannelState.CLOSED ? "closed" : state.name().toLowerCase()));
            }

            @Override public void onMessage(RTCDataChannelBuffer buffer) {
                byte[] message = new byte[buffer.data.remaining()];
                buffer.data.get(message);
                onMbusMessage(message);
            }
        };
        live.add(channel);
        live.add(observer);
        channel.registerObserver(observer);
    }

    void onMbusMessage(byte[] message) {
        if (message.length == 0) return;
        int group = message[0] & 0xff;
        String sub = message.length > 1 ? String.valueOf(message[1] & 0xff) : "";
        String subName = SUBCOMMANDS.getOrDefault(group + "/" + sub, sub);
        log("mbus " + GROUPS.getOrDefault(group, String.valueOf(group)) + "/" + subName + " (" + message.length + " bytes): "
                + hex(message, 0, message.length));
        MbusService service = SERVICES.get(group);
        if (service == null) return;
        if (group != 4 && !authenticated) {
            log("ignored: not authenticated");
            return;
        }
        try {
            service.onMessage(this, message);
        } catch (Exception e) {
            log("service error: " + e);
        }
    }

    /** Sends one message to the phone over mbus. */
    public void send(byte[] message) {
        RTCDataChannel channel;
        synchronized (lock) {
            channel = mbus;
        }
        if (channel == null) return;
        try {
            channel.send(new RTCDataChannelBuffer(ByteBuffer.wrap(message), true));
        } catch (Exception e) {
            log("mbus send failed: " + e);
        }
    }
}
