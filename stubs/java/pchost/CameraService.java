/*
 * Stand-in PC host (see PcHost): the CAMERA group (3).
 * The PC's camera for the phone: 3 0 <u16> <i32 width> <i32 height> -> 3 0 (started), then the H.264 units
 * of the file named by the setting "cameraFile" (an Annex-B stream: units split at their start codes; a
 * file without start codes is framed into 20000-byte units behind 00 00 00 01 65), about 30 a second in a
 * loop, each as 8 + a NaluWrapper packet (u16 BE sequence, 0 + the unit when under 16370 bytes, else
 * fragments of 16368 bytes behind 1C and a first/last header byte); 3 1 -> 3 3 (stopped). No
 * "cameraFile": 3 4 (no camera found).
 * The phone as the PC's webcam: 3 4 -> 3 8 <JSON list of the enabled cameras>; 3 2 <JSON name, width,
 * height, frameRate, bitrate> -> 3 5 <u64 BE handle>, then 3 9 (an application opens the camera) and,
 * "cameraUseSeconds" later (default 2), 3 0A (it closes it); 3 3 <u64 handle> -> 3 6 (disabled); frames
 * 3 5 <u64 handle> <NaluWrapper packet> are logged with their sequence numbers.
 */
package pchost;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class CameraService implements PcHost.MbusService {
    private volatile boolean streaming;
    private long enabledHandle;
    private String enabledJson;
    private int frames;

    @Override
    public void onMessage(PcHost host, byte[] message) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(message, 2, message.length - 2);
        switch (message[1]) {
            case 0: {
                in.getShort();
                PcHost.log("camera view asked at " + in.getInt() + "x" + in.getInt());
                String file = host.setting("cameraFile", "");
                if (file.isEmpty()) {
                    host.send(new byte[]{3, 4});
                    return;
                }
                List<byte[]> units = units(Files.readAllBytes(Path.of(file)));
                streaming = true;
                host.send(new byte[]{3, 0});
                Thread thread = new Thread(() -> stream(host, units), "camera stream");
                thread.setDaemon(true);
                thread.start();
                break;
            }
            case 1:
                streaming = false;
                PcHost.log("camera view stopped");
                host.send(new byte[]{3, 3});
                break;
            case 4: {
                String list = enabledJson == null ? "[]" : "[" + enabledJson + "]";
                host.send(concat(new byte[]{3, 8}, list.getBytes(StandardCharsets.UTF_8)));
                break;
            }
            case 2: {
                String json = new String(message, 2, message.length - 2, StandardCharsets.UTF_8);
                long handle = System.nanoTime() & 0x7fffffffffffL;
                enabledHandle = handle;
                enabledJson = json.replaceFirst("\\{", "{\"handle\":" + handle + ",");
                frames = 0;
                PcHost.log("virtual camera enabled: " + json + " handle " + handle);
                host.send(ByteBuffer.allocate(10).put((byte) 3).put((byte) 5).putLong(handle).array());
                long useMillis = (long) (Double.parseDouble(host.setting("cameraUseSeconds", "2")) * 1000);
                Thread app = new Thread(() -> {
                    try {
                        PcHost.log("virtual camera opened by an application");
                        host.send(new byte[]{3, 9});
                        Thread.sleep(useMillis);
                        if (enabledHandle != handle) return;
                        PcHost.log("virtual camera closed by the application after " + frames + " frames");
                        host.send(new byte[]{3, 0x0a});
                    } catch (InterruptedException ignored) {
                    }
                }, "camera application");
                app.setDaemon(true);
                app.start();
                break;
            }
            case 3: {
                long handle = in.getLong();
                PcHost.log("virtual camera disabled: handle " + handle + (handle == enabledHandle ? "" : " (unknown)"));
                enabledHandle = 0;
                enabledJson = null;
                host.send(new byte[]{3, 6});
                break;
            }
            case 5: {
                long handle = in.getLong();
                int sequence = in.getShort() & 0xffff;
                frames++;
                PcHost.log("virtual camera frame " + sequence + " (" + in.remaining() + " bytes)"
                        + (handle == enabledHandle ? "" : " for unknown handle " + handle));
                break;
            }
            default:
                break;
        }
    }

    /** Annex-B units (each with its start code), or 20000-byte units behind 00 00 00 01 65 for other files. */
    static List<byte[]> units(byte[] file) {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 3 <= file.length; i++) {
            if (file[i] == 0 && file[i + 1] == 0 && (file[i + 2] == 1 || (i + 3 < file.length && file[i + 2] == 0 && file[i + 3] == 1))) {
                starts.add(i);
                i += file[i + 2] == 1 ? 2 : 3;
            }
        }
        List<byte[]> units = new ArrayList<>();
        if (starts.isEmpty() || starts.get(0) != 0) {
            for (int i = 0; i < file.length; i += 20000) {
                byte[] chunk = java.util.Arrays.copyOfRange(file, i, Math.min(file.length, i + 20000));
                units.add(concat(new byte[]{0, 0, 0, 1, 0x65}, chunk));
            }
            return units;
        }
        for (int s = 0; s < starts.size(); s++) {
            int end = s + 1 < starts.size() ? starts.get(s + 1) : file.length;
            units.add(java.util.Arrays.copyOfRange(file, starts.get(s), end));
        }
        return units;
    }

    private void stream(PcHost host, List<byte[]> units) {
        int sequence = 0;
        int sent = 0;
        while (streaming && host.isAuthenticated()) {
            for (byte[] unit : units) {
                if (!streaming) break;
                for (byte[] packet : naluPackets(unit, sequence)) {
                    host.send(concat(new byte[]{8}, packet));
                    sequence = (sequence + 1) % 0xffff;
                }
                if (sent++ < units.size()) PcHost.log("camera unit sent (" + unit.length + " bytes)");
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** The phone's NaluWrapper framing (utilitytools/NaluWrapper.kt). */
    static List<byte[]> naluPackets(byte[] unit, int sequence) {
        List<byte[]> packets = new ArrayList<>();
        if (unit.length < 16370) {
            ByteBuffer packet = ByteBuffer.allocate(3 + unit.length).putShort((short) sequence).put((byte) 0).put(unit);
            packets.add(packet.array());
            return packets;
        }
        int count = (unit.length + 16367) / 16368;
        byte indicator = (byte) ((unit[0] & ~0x1f) | 0x1c);
        for (int i = 0; i < count; i++) {
            int offset = i * 16368;
            int size = Math.min(16368, unit.length - offset);
            int header = (unit[0] & 0x1f) | (i == 0 ? 0x80 : 0) | (i == count - 1 ? 0x40 : 0);
            ByteBuffer packet = ByteBuffer.allocate(4 + size).putShort((short) ((sequence + i) % 0xffff))
                    .put(indicator).put((byte) header).put(unit, offset, size);
            packets.add(packet.array());
        }
        return packets;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(a);
        out.writeBytes(b);
        return out.toByteArray();
    }
}
