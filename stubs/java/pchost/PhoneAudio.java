/*
 * Stand-in PC host (see PcHost): the phone's audio streams that the projector sends (the phone's microphone
 * from the remote desktop's toolbar, or its sound). ProjectorService hands on each stream request (type 5:
 * format 3 OPUS or 2 ADPCM, sample rate int BE, channels, samples per buffer) with the id it answered, and
 * each audio data message (type 6: stream id u32 BE, then NaluWrapper packets). The units are decoded with
 * the app's own native-lib, and about every second of sound the host logs the stream, how much it decoded
 * and the frequency of its first channel (from its zero crossings).
 */
package pchost;

import com.zenrimex.core.Jni;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

final class PhoneAudio {
    private static final int OPUS = 3, ADPCM = 2;
    private final Map<Integer, Stream> streams = new HashMap<>();
    private Jni jni;

    private static final class Stream {
        int format, rate, channels;
        long decoder;
        long samples, crossings;
        int last, seconds;
        final ByteArrayOutputStream unit = new ByteArrayOutputStream();
    }

    synchronized void open(int id, byte[] request) {
        if (request.length < 6 || (request[0] != OPUS && request[0] != ADPCM)) {
            PcHost.log("phone audio stream " + id + ": format " + (request.length > 0 ? request[0] : -1) + " is not decoded");
            return;
        }
        if (jni == null) jni = new Jni();
        Stream s = new Stream();
        s.format = request[0];
        s.rate = ByteBuffer.wrap(request, 1, 4).getInt();
        s.channels = request[5];
        s.decoder = s.format == OPUS ? jni.opusDecoderInit(s.rate, s.channels) : 0;
        streams.put(id, s);
        PcHost.log(String.format("phone audio stream %d: %s, %d Hz, %d channel(s)", id, s.format == OPUS ? "OPUS" : "ADPCM",
                s.rate, s.channels));
    }

    /** stream id, then one NaluWrapper packet: u16 sequence, 0 and a whole unit, or 0x1C, header, a fragment. */
    synchronized void data(byte[] payload) {
        if (payload.length < 7) return;
        Stream s = streams.get(ByteBuffer.wrap(payload).getInt());
        if (s == null) return;
        if ((payload[6] & 0x1F) != 0x1C) {
            decode(s, java.util.Arrays.copyOfRange(payload, 7, payload.length));
            return;
        }
        if ((payload[7] & 0x80) != 0) s.unit.reset();
        s.unit.write(payload, 8, payload.length - 8);
        if ((payload[7] & 0x40) != 0) decode(s, s.unit.toByteArray());
    }

    private void decode(Stream s, byte[] unit) {
        byte[] pcm = new byte[Math.max(5760 * 2 * s.channels, unit.length * 4 + 64)];
        int n = s.format == OPUS ? jni.opusDecode(s.decoder, pcm, unit, unit.length, s.channels, 5760)
                : jni.adPCMDecodeData(pcm, unit, unit.length, s.channels);
        if (n <= 0) {
            PcHost.log("phone audio: a unit of " + unit.length + " bytes does not decode (" + n + ")");
            return;
        }
        for (int i = 0; i < n; i += 2 * s.channels) {
            int v = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            if (v != 0) {
                if (s.last != 0 && (v > 0) != (s.last > 0)) s.crossings++;
                s.last = v;
            }
        }
        s.samples += n / (2 * s.channels);
        if (s.samples >= (long) (s.seconds + 1) * s.rate) {
            s.seconds++;
            PcHost.log(String.format("phone audio: %d s decoded, %d Hz", s.seconds, Math.round(s.crossings / 2.0 / s.seconds / 10) * 10));
        }
    }
}
