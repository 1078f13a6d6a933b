/*
 * Stand-in PC host (see PcHost): the FILE group on mbus, answered from the directory the host serves
 * (setting "folder"), which stands for the PC's disk: known folders, and downloads of a file by its
 * host path (backslashes read as the served folder's separators).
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
        } else if (message[1] == 1) {
            download(host, message);
        }
    }

    private static final java.util.concurrent.atomic.AtomicLong NEXT_ID = new java.util.concurrent.atomic.AtomicLong(1);

    /** 6 1 path: 11 4 0 id md5 size pathLen path blockLen data, then 11 4 1 id len data for the rest. */
    static void download(PcHost host, byte[] message) throws Exception {
        int end = 2;
        while (end + 1 < message.length && (message[end] != 0 || message[end + 1] != 0)) end += 2;
        String path = new String(message, 2, end - 2, StandardCharsets.UTF_16LE);
        File file = new File(path.replace('\\', '/'));
        if (!file.isFile()) {
            PcHost.log("download: no file " + path);
            return;
        }
        byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
        byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest(data);
        byte[] name = path.getBytes(StandardCharsets.UTF_16LE);
        long id = NEXT_ID.getAndIncrement();
        int block = 16000, first = Math.min(block, data.length);
        PcHost.log("download " + path + " (" + data.length + " bytes) as " + id);
        host.send(ByteBuffer.allocate(43 + name.length + first).put((byte) 11).put((byte) 4).put((byte) 0).putLong(id).put(md5)
                .putLong(data.length).putInt(name.length).put(name).putInt(first).put(data, 0, first).array());
        for (int at = first; at < data.length; at += block) {
            int n = Math.min(block, data.length - at);
            host.send(ByteBuffer.allocate(15 + n).put((byte) 11).put((byte) 4).put((byte) 1).putLong(id).putInt(n).put(data, at, n).array());
        }
    }
}
