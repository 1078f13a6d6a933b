/*
 * Stand-in PC host (see PcHost): the DEVICE group's game controllers on mbus (the other DEVICE commands go
 * on to the service it wraps, DeviceService). It decodes and logs the
 * X360 (0 3), DInput (0 4) and DSU (0 8) reports, and keeps the virtual controllers that device
 * management (0 5) plugs in and unplugs, with the unplug profile:
 *   0 5 0 n (type, player)...  apply: plugs in each pad not plugged yet     -> 4 0 1
 *   0 5 1 n (type, count)...   remove: unplugs count pads of each type     -> 4 2 list
 *   0 5 2                      list                                         -> 4 2 list
 *   0 5 3 0 | 0 5 3 1 x d s    read | write the unplug profile              -> 4 3 x d s | 4 4 0
 * list = 3, X360 count, 2, 0 (Zenrimex DInput kind), DInput count, 4, DSU count (the app reads the
 * counts at 1, 4 and 6). Types: 0 mouse, 1 keyboard, 2 DInput, 3 X360, 4 DSU.
 * With the setting rumble=small,large, an X360 report of a plugged-in pad is answered once with a
 * rumble of that pad (4 1 player small large), as a game sets the pad's motors.
 */
package pchost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

final class ControllerService implements PcHost.MbusService {
    private final PcHost.MbusService next;
    private final List<int[]> plugged = new ArrayList<>();   // {type, player}
    private final boolean[] unplugProfile = {true, true, true};
    private boolean rumbled;

    ControllerService(PcHost.MbusService next) {
        this.next = next;
    }

    @Override
    public void onMessage(PcHost host, byte[] message) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
        switch (message[1]) {
            case 3: {   // 0 3 player reserved buttons(2) LT RT LX LY RX RY (16-bit LE)
                int player = message[2];
                PcHost.log(String.format("X360 player %d buttons %04x LT %d RT %d LX %d LY %d RX %d RY %d", player,
                        in.getShort(4) & 0xffff, message[6] & 0xff, message[7] & 0xff, in.getShort(8), in.getShort(10),
                        in.getShort(12), in.getShort(14)));
                String rumble = host.setting("rumble", "");
                if (!rumble.isEmpty() && !rumbled && isPlugged(3, player)) {
                    rumbled = true;
                    String[] motors = rumble.split(",");
                    PcHost.log("rumble player " + player);
                    host.send(new byte[]{4, 1, (byte) player, (byte) Integer.parseInt(motors[0].trim()),
                            (byte) Integer.parseInt(motors[1].trim())});
                }
                break;
            }
            case 4: {   // 0 4 player mode POV buttons(4) X Y RX RY Z RZ slider dial (16-bit LE)
                StringBuilder axes = new StringBuilder();
                String[] names = {"X", "Y", "RX", "RY", "Z", "RZ", "slider", "dial"};
                for (int i = 0; i < names.length; i++) axes.append(' ').append(names[i]).append(' ').append(in.getShort(9 + 2 * i));
                PcHost.log(String.format("DInput player %d POV %d buttons %08x%s", message[2], message[4] & 0xff,
                        in.getInt(5), axes));
                break;
            }
            case 8: {   // 0 8 player battery ... timestamp (8) acc x y z, gyro pitch yaw roll (float LE)
                PcHost.log(String.format("DSU player %d acc %.2f %.2f %.2f gyro %.2f %.2f %.2f", message[2],
                        in.getFloat(44), in.getFloat(48), in.getFloat(52), in.getFloat(56), in.getFloat(60), in.getFloat(64)));
                break;
            }
            case 5:
                manage(host, message);
                break;
            default:
                next.onMessage(host, message);
        }
    }

    private synchronized boolean isPlugged(int type, int player) {
        for (int[] pad : plugged) if (pad[0] == type && pad[1] == player) return true;
        return false;
    }

    private synchronized int count(int type) {
        int n = 0;
        for (int[] pad : plugged) if (pad[0] == type) n++;
        return n;
    }

    private synchronized void manage(PcHost host, byte[] message) {
        switch (message[2]) {
            case 0: {
                for (int i = 0; i < message[3]; i++) {
                    int type = message[4 + 2 * i], player = message[5 + 2 * i];
                    if (!isPlugged(type, player)) {
                        plugged.add(new int[]{type, player});
                        PcHost.log("plugged in type " + type + " player " + player);
                    }
                }
                host.send(new byte[]{4, 0, 1});
                break;
            }
            case 1: {
                for (int i = 0; i < message[3]; i++) {
                    int type = message[4 + 2 * i];
                    for (int n = message[5 + 2 * i]; n > 0; n--) {
                        for (int j = plugged.size() - 1; j >= 0; j--) {
                            if (plugged.get(j)[0] == type) {
                                PcHost.log("unplugged type " + type + " player " + plugged.remove(j)[1]);
                                break;
                            }
                        }
                    }
                }
                sendList(host);
                break;
            }
            case 2:
                sendList(host);
                break;
            case 3:
                if (message.length >= 7 && message[3] == 1) {
                    for (int i = 0; i < 3; i++) unplugProfile[i] = message[4 + i] != 0;
                    PcHost.log("unplug profile " + unplugProfile[0] + " " + unplugProfile[1] + " " + unplugProfile[2]);
                    host.send(new byte[]{4, 4, 0});
                } else {
                    host.send(new byte[]{4, 3, (byte) (unplugProfile[0] ? 1 : 0), (byte) (unplugProfile[1] ? 1 : 0),
                            (byte) (unplugProfile[2] ? 1 : 0)});
                }
                break;
            default:
        }
    }

    private void sendList(PcHost host) {
        host.send(new byte[]{4, 2, 3, (byte) count(3), 2, 0, (byte) count(2), 4, (byte) count(4)});
    }
}
