/*
 * Stand-in PC host (see PcHost): the PC's master volume, in the AUDIO group on mbus. The host keeps one
 * volume in [0, 1] (setting "volume", 0.5 when absent): `2 3` asks for it and is answered `2 6 <float BE>`,
 * `2 4 <float BE>` sets it.
 */
package pchost;

import java.nio.ByteBuffer;

final class VolumeService implements PcHost.MbusService {
    private Float volume;

    @Override
    public void onMessage(PcHost host, byte[] m) {
        if (volume == null) volume = Float.parseFloat(host.setting("volume", "0.5"));
        if (m[1] == 3) {
            PcHost.log("volume is " + Math.round(volume * 100) + "%");
            host.send(ByteBuffer.allocate(6).put((byte) 2).put((byte) 6).putFloat(volume).array());
        } else if (m[1] == 4 && m.length >= 6) {
            volume = Math.max(0f, Math.min(1f, ByteBuffer.wrap(m, 2, 4).getFloat()));
            PcHost.log("volume set to " + Math.round(volume * 100) + "%");
        }
    }
}
