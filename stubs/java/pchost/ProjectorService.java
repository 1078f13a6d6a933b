/*
 * Stand-in PC host (see PcHost): the projector.
 * mbus PROJECT group (5): launch -> 10 0 (launched); command 5 1 <u16 LE type> <i32 LE length> <payload>:
 * functions (type 0) -> 10 2, show picture (type 3: a UTF-16LE path in the host's folder, where the FILE
 * group's upload put it) is decoded and logged with its size, video stream packets (type 1) and audio data
 * (type 6) are counted and decoded (PhoneAudio), an audio stream request (type 5) -> 10 5 <u32 BE stream id>;
 * stop -> 10 3.
 * The video projector: sendSurely [24, 0] opens UDP 28454 and the heartbeat on UDP 28457. PLAY (0 0 <i32 BE
 * length> <UTF-16LE ftp URL>) fetches the video from the phone's FTP server, takes its duration from the
 * file's mvhd box and plays it in real time: 2 <f32 pts> <i32 duration> about every 200 ms, 4 at the end;
 * seek (0 1 <i32 %>), pause (0 2, toggles), resize (0 3), quit (3). Heartbeat bytes FF are echoed; the
 * setting "heartbeats" (default: no limit) makes it go silent after that many, as a lost PC would.
 */
package pchost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

final class ProjectorService implements PcHost.MbusService, PcHost.SurelyService {
    private final AtomicInteger videoPackets = new AtomicInteger();
    private final AtomicInteger audioStreams = new AtomicInteger();
    private final AtomicInteger audioPackets = new AtomicInteger();
    private final PhoneAudio phoneAudio = new PhoneAudio();
    private DatagramSocket control;
    private DatagramSocket heartbeat;
    private volatile Playback playback;

    @Override
    public void onMessage(PcHost host, byte[] message) throws Exception {
        switch (message[1]) {
            case 0:
                PcHost.log("projector launched");
                host.send(new byte[]{10, 0});
                break;
            case 2:
                PcHost.log("projector stopped after " + videoPackets.getAndSet(0) + " video and " + audioPackets.getAndSet(0) + " audio packets");
                host.send(new byte[]{10, 3});
                break;
            case 1:
                command(host, message);
                break;
            default:
                break;
        }
    }

    private void command(PcHost host, byte[] message) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(message, 2, message.length - 2).order(ByteOrder.LITTLE_ENDIAN);
        int type = in.getShort() & 0xffff;
        int length = in.getInt();
        byte[] payload = new byte[Math.min(length, in.remaining())];
        in.get(payload);
        switch (type) {
            case 0: {
                StringBuilder functions = new StringBuilder();
                for (int i = 1; i <= (payload.length > 0 ? payload[0] : 0) && i < payload.length; i++) functions.append(' ').append(payload[i]);
                PcHost.log("projector functions:" + functions);
                host.send(new byte[]{10, 2});
                break;
            }
            case 3: {
                String path = new String(payload, StandardCharsets.UTF_16LE).replace("\0", "");
                File file = hostFile(host, path);
                BufferedImage image = file != null && file.isFile() ? ImageIO.read(file) : null;
                PcHost.log(image == null ? "picture not shown: " + path
                        : "showing picture " + path + " (" + image.getWidth() + "x" + image.getHeight() + ")");
                break;
            }
            case 1:
                PcHost.log("screen video packet " + videoPackets.incrementAndGet() + " (" + payload.length + " bytes)");
                break;
            case 6:
                if (audioPackets.incrementAndGet() == 1) PcHost.log("audio data arriving (" + payload.length + " bytes)");
                phoneAudio.data(payload);
                break;
            case 5: {
                int id = audioStreams.incrementAndGet();
                PcHost.log("audio stream " + id + " format " + (payload.length > 0 ? payload[0] : -1));
                phoneAudio.open(id, payload);
                host.send(ByteBuffer.allocate(6).put((byte) 10).put((byte) 5).putInt(id).array());
                break;
            }
            default:
                break;
        }
    }

    /** A path the phone names on the PC (C:\...) as a file of the served folder, or null. */
    static File hostFile(PcHost host, String path) throws IOException {
        return FileService.file(new File(host.setting("folder", ".")).getCanonicalFile(), path);
    }

    // ------------------------------------------------------------------ video projector (UDP)

    @Override
    public synchronized void onRequest(PcHost host, SocketAddress phone, byte[] payload) throws Exception {
        if (control != null) return;
        control = new DatagramSocket(28454);
        heartbeat = new DatagramSocket(28457);
        PcHost.log("video projector listening on UDP 28454, heartbeat 28457");
        daemon("projector control", () -> controlLoop(host));
        daemon("projector heartbeat", () -> heartbeatLoop(host));
    }

    private static void daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void controlLoop(PcHost host) {
        byte[] buffer = new byte[65536];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                control.receive(packet);
                ByteBuffer in = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
                SocketAddress phone = packet.getSocketAddress();
                if (in.get(0) == 0x7f) {
                    control.send(new DatagramPacket(new byte[]{0x7f}, 1, phone));
                    in.get();
                }
                Playback current = playback;
                int cmd = in.get();
                if (cmd == 3) {
                    PcHost.log("video projector quit");
                    if (current != null) current.quit = true;
                    continue;
                }
                int sub = in.remaining() > 0 ? in.get() : -1;
                if (sub == 0) {
                    byte[] url = new byte[in.getInt()];
                    in.get(url);
                    String text = new String(url, StandardCharsets.UTF_16LE);
                    if (current != null && !current.quit && current.url.equals(text)) continue;   // a resent PLAY
                    if (current != null) current.quit = true;
                    playback = new Playback(text, phone);
                    daemon("projector playback", playback);
                } else if (current != null && sub == 1) {
                    int percent = in.getInt();
                    current.seek(percent);
                    PcHost.log("video projector seek to " + percent + "%");
                } else if (current != null && sub == 2) {
                    current.paused = !current.paused;
                    PcHost.log("video projector " + (current.paused ? "paused" : "resumed"));
                } else if (sub == 3) {
                    PcHost.log("video projector resize");
                }
            } catch (Exception e) {
                PcHost.log("video projector error: " + e);
            }
        }
    }

    private void heartbeatLoop(PcHost host) {
        int limit = Integer.parseInt(host.setting("heartbeats", String.valueOf(Integer.MAX_VALUE)));
        int answered = 0;
        byte[] buffer = new byte[16];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                heartbeat.receive(packet);
                if (packet.getLength() < 1 || buffer[0] != (byte) 0xff) continue;
                if (answered == limit) {
                    PcHost.log("heartbeat no longer answered");
                    answered++;
                }
                if (answered > limit) continue;
                heartbeat.send(new DatagramPacket(new byte[]{(byte) 0xff}, 1, packet.getSocketAddress()));
                if (answered++ == 0) PcHost.log("heartbeat answered");
            } catch (Exception e) {
                PcHost.log("heartbeat error: " + e);
            }
        }
    }

    /** One video: fetched over FTP, then played in real time with position reports. */
    private final class Playback implements Runnable {
        final String url;
        final SocketAddress phone;
        volatile boolean quit;
        volatile boolean paused;
        private double pts;
        private int duration;

        Playback(String url, SocketAddress phone) {
            this.url = url;
            this.phone = phone;
        }

        synchronized void seek(int percent) {
            pts = duration * percent / 100.0;
        }

        @Override
        public void run() {
            try {
                byte[] video;
                try (InputStream in = new URL(url).openStream()) {
                    video = in.readAllBytes();
                }
                duration = mvhdSeconds(video);
                PcHost.log("video fetched over FTP: " + video.length + " bytes, duration " + duration + " s");
                long last = System.currentTimeMillis();
                while (!quit) {
                    Thread.sleep(200);
                    long now = System.currentTimeMillis();
                    float position;
                    synchronized (this) {
                        if (!paused) pts += (now - last) / 1000.0;
                        position = (float) Math.min(pts, duration);
                    }
                    last = now;
                    if (position >= duration) {
                        PcHost.log("video finished");
                        send(new byte[]{4});
                        return;
                    }
                    send(ByteBuffer.allocate(9).put((byte) 2).putFloat(position).putInt(duration).array());
                }
            } catch (Exception e) {
                PcHost.log("video not played: " + e);
                send(new byte[]{4});
            }
        }

        private void send(byte[] data) {
            try {
                control.send(new DatagramPacket(data, data.length, phone));
            } catch (Exception e) {
                PcHost.log("video projector send failed: " + e);
            }
        }
    }

    /** Seconds from the MP4 movie header box (mvhd: version, flags, times, timescale, duration). */
    static int mvhdSeconds(byte[] video) {
        for (int i = 4; i + 28 < video.length; i++) {
            if (video[i] == 'm' && video[i + 1] == 'v' && video[i + 2] == 'h' && video[i + 3] == 'd') {
                ByteBuffer box = ByteBuffer.wrap(video, i + 4, video.length - i - 4);
                int version = box.get();
                box.position(box.position() + 3 + (version == 1 ? 16 : 8));
                long timescale = box.getInt() & 0xffffffffL;
                long duration = version == 1 ? box.getLong() : box.getInt() & 0xffffffffL;
                return (int) Math.ceil((double) duration / Math.max(1, timescale));
            }
        }
        throw new IllegalArgumentException("no mvhd box: not an MP4 video");
    }
}
