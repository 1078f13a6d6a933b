/*
 * Stand-in PC host (see PcHost): the remote desktop. DESKTOP (1): start streams the screen (ScreenStream:
 * frames the host renders, encoded by x264, as NaluWrapper packets in group 5) and the cursor (group 7),
 * stop, the monitors (setting "monitors", e.g. 1920x1080,1280x1024, side by side) and switching between
 * them. AUDIO (2): the PC's sound, a 440 Hz tone encoded with the app's own native-lib (Opus in group 14 or
 * ADPCM in 12), and the PC's microphone, a 330 Hz tone (Opus, group 15). DEVICE (0): mouse moves move the
 * host's cursor; touches and pen reports are logged decoded (X360 reports: ControllerService); display 0 10 adds and removes virtual
 * monitors. A service registered before it for one of these groups still gets each of that group's
 * messages (the volume, for one).
 */
package pchost;

import com.zenrimex.core.Jni;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

final class DesktopService implements PcHost.MbusService {
    static final int CURSOR = 7, SCREEN = 5, ADPCM = 12, OPUS = 14, MICROPHONE = 15;

    /** Registers for DEVICE, DESKTOP and AUDIO, ahead of any service registered before it for those groups. */
    static void register() {
        DesktopService service = new DesktopService();
        for (int group = 0; group <= 2; group++) {
            PcHost.MbusService before = PcHost.SERVICES.get(group);
            PcHost.SERVICES.put(group, before == null ? service : (host, m) -> {
                service.onMessage(host, m);
                before.onMessage(host, m);
            });
        }
        String[] desktop = {"start", "stop", "2", "3", "monitors", "switch monitor"};
        for (int i = 0; i < desktop.length; i++) PcHost.SUBCOMMANDS.put("1/" + i, desktop[i]);
        String[] audio = {"format", "start", "stop", "get volume", "set volume", "start ADPCM", "start OPUS",
                "microphone format", "microphone start", "microphone stop"};
        for (int i = 0; i < audio.length; i++) PcHost.SUBCOMMANDS.put("2/" + i, audio[i]);
    }

    /** index, virtual (0/1), left, top, right, bottom. */
    final List<int[]> monitors = new ArrayList<>();
    volatile int current;
    /** The cursor, in pixels of the desktop. */
    private int cursorX, cursorY;
    private final NaluPackets cursorPackets = new NaluPackets();
    private ScreenStream screen;
    private ToneStream sound, microphone;

    @Override
    public synchronized void onMessage(PcHost host, byte[] m) throws Exception {
        if (monitors.isEmpty()) {
            int left = 0;
            for (String size : host.setting("monitors", "1920x1080").split(",")) {
                String[] wh = size.trim().split("x");
                int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
                monitors.add(new int[]{monitors.size(), 0, left, 0, left + w, h});
                left += w;
            }
            cursorX = monitors.get(0)[4] / 2;
            cursorY = monitors.get(0)[5] / 2;
        }
        if (m.length < 2) return;
        switch (m[0]) {
            case 0: device(host, m); break;
            case 1: desktop(host, m); break;
            case 2: audio(host, m); break;
            default:
        }
    }

    int[] monitor() {
        for (int[] mon : monitors) if (mon[0] == current) return mon;
        return monitors.get(0);
    }

    // ------------------------------------------------------------------ DESKTOP

    private void desktop(PcHost host, byte[] m) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(m);
        switch (m[1]) {
            case 0: {   // 48 bytes: ..., [4] desired width, [8] height, [13] cursor, [37] monitor, [40] texture size
                if (m.length >= 48 && m[37] >= 0 && m[37] < monitors.size()) current = m[37];
                int width = in.getInt(40) & ~1, height = in.getInt(44) & ~1;
                PcHost.log("desktop start: monitor " + current + ", " + width + "x" + height + " for a "
                        + in.getInt(4) + "x" + in.getInt(8) + " screen of " + m[2] + " inches");
                stopScreen();
                host.send(new byte[]{1, 0, (byte) current});
                screen = new ScreenStream(host, this, width, height);
                screen.start();
                sendCursor(host, true);
                break;
            }
            case 1:
                stopScreen();
                host.send(new byte[]{1, 3});
                break;
            case 4:
                host.send(monitorList(1, 5));
                break;
            case 5: {
                int index = m.length > 2 ? m[2] : -1;
                boolean known = monitors.stream().anyMatch(mon -> mon[0] == index);
                if (known) current = index;
                PcHost.log("monitor " + (known ? "switched to " : "not switched: no monitor ") + index);
                host.send(new byte[]{1, (byte) (known ? 6 : 7), (byte) current});
                if (known) sendCursor(host, false);
                break;
            }
            default:
        }
    }

    /** group, subcommand, count, then per monitor index, virtual, left, top, right, bottom (int BE). */
    private byte[] monitorList(int group, int sub) {
        ByteBuffer out = ByteBuffer.allocate(3 + 24 * monitors.size());
        out.put((byte) group).put((byte) sub).put((byte) monitors.size());
        for (int[] mon : monitors) for (int v : mon) out.putInt(v);
        return out.array();
    }

    private void stopScreen() {
        if (screen != null) screen.finish();
        screen = null;
    }

    /** visible, x, y (fractions of the current monitor), and with the shape hotspot x, y and a PNG. */
    private void sendCursor(PcHost host, boolean withShape) throws Exception {
        int[] mon = monitor();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        if (withShape) ImageIO.write(arrow(), "png", png);
        ByteBuffer cursor = ByteBuffer.allocate(withShape ? 20 + png.size() : 12);
        boolean visible = cursorX >= mon[2] && cursorX < mon[4] && cursorY >= mon[3] && cursorY < mon[5];
        cursor.putInt(visible ? 1 : 0).putFloat((cursorX - mon[2]) / (float) (mon[4] - mon[2]))
                .putFloat((cursorY - mon[3]) / (float) (mon[5] - mon[3]));
        if (withShape) cursor.putInt(0).putInt(0).put(png.toByteArray());
        for (byte[] p : cursorPackets.wrap(CURSOR, cursor.array())) host.send(p);
    }

    private static BufferedImage arrow() {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Polygon shape = new Polygon(new int[]{1, 1, 8, 13, 17, 12, 21}, new int[]{1, 26, 20, 30, 28, 18, 18}, 7);
        g.setColor(Color.WHITE);
        g.fill(shape);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(1.5f));
        g.draw(shape);
        g.dispose();
        return image;
    }

    // ------------------------------------------------------------------ DEVICE

    private void device(PcHost host, byte[] m) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(m);
        switch (m[1]) {
            case 0: {   // mouse: buttons, dx, dy, wheel
                int[] all = bounds();
                cursorX = Math.max(all[0], Math.min(all[2] - 1, cursorX + m[3]));
                cursorY = Math.max(all[1], Math.min(all[3] - 1, cursorY + m[4]));
                PcHost.log(String.format("mouse: buttons %d, moved %d,%d, wheel %d, cursor at %d,%d", m[2], m[3], m[4], m[5], cursorX, cursorY));
                if (screen != null && (m[3] != 0 || m[4] != 0)) sendCursor(host, false);
                break;
            }
            case 7: {   // multitouch: count, then id, flags, x, y per contact
                StringBuilder line = new StringBuilder("touch: " + m[2] + " contact(s)");
                for (int i = 0; i < m[2]; i++) {
                    int at = 3 + 16 * i;
                    line.append(String.format(" [id %d flags 0x%x at %.3f,%.3f]", in.getInt(at), in.getInt(at + 4),
                            in.getFloat(at + 8), in.getFloat(at + 12)));
                }
                PcHost.log(line.toString());
                break;
            }
            case 11:    // stylus: pointer flags, x, y, pen flags, mask, pressure, orientation, tilt, distance
                PcHost.log(String.format("pen: flags 0x%x at %.3f,%.3f, pen flags 0x%x, mask 0x%x, pressure %.2f", in.getInt(2),
                        in.getFloat(6), in.getFloat(10), in.getInt(14), in.getInt(18), in.getFloat(22)));
                break;
            case 10:    // display: 0 add, 1 remove a virtual monitor
                display(host, m.length > 2 ? m[2] : -1);
                break;
            default:
        }
    }

    /** left, top, right, bottom of all monitors. */
    private int[] bounds() {
        int[] all = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int[] mon : monitors) {
            all[0] = Math.min(all[0], mon[2]);
            all[1] = Math.min(all[1], mon[3]);
            all[2] = Math.max(all[2], mon[4]);
            all[3] = Math.max(all[3], mon[5]);
        }
        return all;
    }

    private void display(PcHost host, int action) {
        if (action == 0) {
            int right = bounds()[2];
            monitors.add(new int[]{monitors.size(), 1, right, 0, right + 1920, 1080});
            PcHost.log("virtual monitor " + (monitors.size() - 1) + " added");
            host.send(new byte[]{4, 5});
        } else if (action == 1 && monitors.get(monitors.size() - 1)[1] == 1) {
            int[] removed = monitors.remove(monitors.size() - 1);
            PcHost.log("virtual monitor " + removed[0] + " removed");
            if (current == removed[0]) current = 0;
            host.send(new byte[]{4, 7});
        } else {
            PcHost.log("display " + action + ": nothing to do");
            host.send(new byte[]{4, (byte) (action == 0 ? 6 : 8)});
            return;
        }
        host.send(monitorList(4, 11));
    }

    // ------------------------------------------------------------------ AUDIO

    private void audio(PcHost host, byte[] m) {
        switch (m[1]) {
            case 0:
                host.send(waveFormat(0, 2));
                break;
            case 5:
            case 6:
                if (sound != null) sound.finish();
                sound = new ToneStream(host, m[1] == 6 ? OPUS : ADPCM, 2, 440);
                sound.start();
                host.send(new byte[]{2, 3});
                break;
            case 1:
                PcHost.log("audio: plain PCM is not offered");
                host.send(new byte[]{2, 1});
                break;
            case 2:
                if (sound != null) sound.finish();
                sound = null;
                host.send(new byte[]{2, 2});
                break;
            case 7:
                host.send(waveFormat(7, 1));
                break;
            case 8:
                if (microphone == null) {
                    microphone = new ToneStream(host, MICROPHONE, 1, 330);
                    microphone.start();
                    host.send(new byte[]{2, 11});
                } else host.send(new byte[]{2, 12});
                break;
            case 9:
                if (microphone != null) microphone.finish();
                microphone = null;
                host.send(new byte[]{2, 9});
                break;
            default:
        }
    }

    /** 2, sub, then WAVEFORMATEX (big-endian, as the phone reads it) and the frame duration in ms. */
    private static byte[] waveFormat(int sub, int channels) {
        return ByteBuffer.allocate(24).put((byte) 2).put((byte) sub).putShort((short) 1).putShort((short) channels)
                .putInt(ToneStream.RATE).putInt(ToneStream.RATE * 2 * channels).putShort((short) (2 * channels))
                .putShort((short) 16).putShort((short) 0).putInt(ToneStream.FRAME_MS).array();
    }

    /** A tone, 10 ms a packet, encoded with native-lib and sent in NaluWrapper packets of its group. */
    static final class ToneStream extends Thread {
        static final int RATE = 48000, FRAME_MS = 10, FRAME = RATE / 1000 * FRAME_MS;
        private final PcHost host;
        private final int group, channels;
        private final double hz;
        private final NaluPackets packets = new NaluPackets();
        private volatile boolean running = true;

        ToneStream(PcHost host, int group, int channels, double hz) {
            super("tone-" + group);
            setDaemon(true);
            this.host = host;
            this.group = group;
            this.channels = channels;
            this.hz = hz;
        }

        void finish() {
            running = false;
        }

        @Override
        public void run() {
            Jni jni = new Jni();
            boolean adpcm = group == ADPCM;
            long codec = adpcm ? jni.adPCMInit(channels) : jni.opusEncoderInit(RATE, channels);
            PcHost.log(String.format("%s stream (group %d): %d Hz tone, %d channel(s), %d ms packets", adpcm ? "ADPCM" : "OPUS",
                    group, (int) hz, channels, FRAME_MS));
            byte[] pcm = new byte[FRAME * channels * 2];
            byte[] encoded = new byte[pcm.length / 4 + 8];
            long next = System.nanoTime();
            for (long frame = 0; running; frame += FRAME) {
                for (int i = 0; i < FRAME; i++) {
                    int v = (int) (8000 * Math.sin(2 * Math.PI * hz * (frame + i) / RATE));
                    for (int c = 0; c < channels; c++) {
                        pcm[(i * channels + c) * 2] = (byte) v;
                        pcm[(i * channels + c) * 2 + 1] = (byte) (v >> 8);
                    }
                }
                int n = adpcm ? jni.adPCMEncodeData(codec, channels, pcm, encoded) : jni.opusEncode(codec, pcm, FRAME, encoded, encoded.length);
                if (n > 0) for (byte[] p : packets.wrap(group, java.util.Arrays.copyOf(encoded, n))) host.send(p);
                next += FRAME_MS * 1_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            if (adpcm) jni.adPCMRelease(codec);
            else jni.opusEncoderRelease(codec);
            PcHost.log("stream of group " + group + " stopped");
        }
    }
}
