/*
 * Stand-in PC host (see PcHost): the NaluWrapper framing of the host's streams (screen, cursor, audio,
 * microphone). A unit under 16370 bytes goes out whole: u16 BE sequence, 0, the unit. A larger one goes out
 * in fragments of at most 16368 bytes: sequence, indicator 0x1C (with the unit's first byte's top bits),
 * header (0x80 first, 0x40 last, the first byte's type bits), the fragment. Each stream counts its own
 * sequence, modulo 0xFFFF.
 */
package pchost;

import java.util.ArrayList;
import java.util.List;

final class NaluPackets {
    static final int WHOLE = 16370, SLICE = 16368;
    private int sequence;

    /** The packets of one unit, each prefixed with the stream's mbus group byte. */
    synchronized List<byte[]> wrap(int group, byte[] unit) {
        List<byte[]> packets = new ArrayList<>();
        if (unit.length < WHOLE) {
            byte[] p = new byte[4 + unit.length];
            header(p, group);
            System.arraycopy(unit, 0, p, 4, unit.length);
            packets.add(p);
            return packets;
        }
        for (int offset = 0; offset < unit.length; offset += SLICE) {
            int size = Math.min(SLICE, unit.length - offset);
            byte[] p = new byte[5 + size];
            header(p, group);
            p[3] = (byte) ((unit[0] & ~0x1F) | 0x1C);
            p[4] = (byte) ((unit[0] & 0x1F) | (offset == 0 ? 0x80 : 0) | (offset + size == unit.length ? 0x40 : 0));
            System.arraycopy(unit, offset, p, 5, size);
            packets.add(p);
        }
        return packets;
    }

    private void header(byte[] p, int group) {
        p[0] = (byte) group;
        p[1] = (byte) (sequence >> 8);
        p[2] = (byte) sequence;
        sequence = (sequence + 1) % 0xFFFF;
    }
}
