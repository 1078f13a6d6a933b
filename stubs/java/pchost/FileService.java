/*
 * Stand-in PC host (see PcHost): the FILE group on mbus, answered from the directory the host serves
 * (setting "folder"), which stands for the PC's disk.
 */
package pchost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

final class FileService implements PcHost.MbusService {
    /** Known folder ids (0 AppData, 1 Desktop, 2 Pictures, 3 Documents, 4 Downloads, 5 Music, 6 Video). */
    static final String[] KNOWN_FOLDERS = {"AppData", "Desktop", "Pictures", "Documents", "Downloads", "Music", "Videos"};

    @Override
    public void onMessage(PcHost host, byte[] message) throws Exception {
        File root = new File(host.setting("folder", "."));
        if (message[1] == 7) {   // known folders: u16 count (BE), then the ids
            int count = ByteBuffer.wrap(message, 2, 2).getShort();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int found = 0;
            for (int i = 0; i < count && 4 + i < message.length; i++) {
                int id = message[4 + i];
                if (id < 0 || id >= KNOWN_FOLDERS.length) continue;
                File folder = new File(root, KNOWN_FOLDERS[id]);
                if (!folder.isDirectory()) continue;
                byte[] path = folder.getAbsolutePath().getBytes(StandardCharsets.UTF_16LE);
                out.write(id);
                out.write(ByteBuffer.allocate(4).putInt(path.length).array());
                out.write(path);
                found++;
            }
            byte[] reply = new byte[3 + out.size()];
            reply[0] = 11;
            reply[1] = 6;
            reply[2] = (byte) found;
            System.arraycopy(out.toByteArray(), 0, reply, 3, out.size());
            host.send(reply);
        }
    }
}
