/*
 * Stand-in PC host (see PcHost): the FILE group on mbus, answered from the directory the host serves
 * (setting "folder"), which stands for the PC's only drive, C:\. The root "\" lists that drive; every
 * other answer (listings, display names, rename, delete, downloads in blocks with the file's MD5, cancelled or
 * resumed, uploads approved, found identical or rejected as the folder's files decide) is computed from the
 * served files.
 * "Open on PC" is only logged.
 */
package pchost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class FileService implements PcHost.MbusService {
    /** Known folder ids (0 AppData, 1 Desktop, 2 Pictures, 3 Documents, 4 Downloads, 5 Music, 6 Video). */
    static final String[] KNOWN_FOLDERS = {"AppData", "Desktop", "Pictures", "Documents", "Downloads", "Music", "Videos"};
    static final String DRIVE = "C:\\";
    static final int RECORD = 548, RECORDS_PER_MESSAGE = 29, BLOCK = 16 * 1024;
    static final int DRIVE_FIXED = 3, ATTRIBUTE_READONLY = 0x1, ATTRIBUTE_HIDDEN = 0x2, ATTRIBUTE_DIRECTORY = 0x10,
            ATTRIBUTE_ARCHIVE = 0x20;

    private final AtomicLong nextId = new AtomicLong(1);
    /** Running downloads: id -> cancelled flag. */
    private final Map<Long, boolean[]> downloads = new ConcurrentHashMap<>();
    private final Map<Long, Upload> uploads = new ConcurrentHashMap<>();

    private static final class Upload {
        String source, target;
        File part, destination;
        byte[] md5;
        long size, received;
        OutputStream out;
    }

    @Override
    public void onMessage(PcHost host, byte[] message) throws Exception {
        File root = new File(host.setting("folder", ".")).getCanonicalFile();
        ByteBuffer in = ByteBuffer.wrap(message, 2, message.length - 2);
        switch (message[1]) {
            case 0: list(host, root, readString(in)); break;
            case 11: displayName(host, root, readString(in)); break;
            case 5: {
                File from = file(root, readString(in)), to = file(root, readString(in));
                boolean ok = from != null && to != null && from.exists() && !to.exists() && from.renameTo(to);
                PcHost.log("rename " + (ok ? "done" : "failed"));
                host.send(new byte[]{11, 2, (byte) (ok ? 1 : 0)});
                break;
            }
            case 2: {
                File target = file(root, readString(in));
                boolean ok = target != null && !target.equals(root) && deleteTree(target);
                PcHost.log("delete " + (ok ? "done" : "failed"));
                host.send(new byte[]{11, 3, (byte) (ok ? 1 : 0)});
                break;
            }
            case 3: {
                String path = readString(in);
                File target = file(root, path);
                PcHost.log("open on PC: " + path + (target != null && target.exists() ? "" : " (not found)"));
                break;
            }
            case 7: knownFolders(host, root, message); break;
            case 1: download(host, root, readString(in), nextId.getAndIncrement(), 0); break;
            case 6: {   // resume: id, bytes the phone has, path
                long id = in.getLong(), offset = in.getLong();
                download(host, root, readString(in), id, offset);
                break;
            }
            case 4: {
                long id = in.getLong();
                boolean[] cancelled = downloads.get(id);
                if (cancelled != null) cancelled[0] = true;
                PcHost.log("download " + id + " cancelled");
                host.send(ByteBuffer.allocate(10).put((byte) 11).put((byte) 5).putLong(id).array());
                break;
            }
            case 8: upload(host, root, in); break;
            default: break;
        }
    }

    /** A path of the PC (C:\a\b) as a served file, or null outside the served drive. */
    static File file(File root, String path) throws IOException {
        if (!path.regionMatches(true, 0, DRIVE, 0, 2)) return null;
        File file = new File(root, path.substring(2).replace('\\', '/')).getCanonicalFile();
        return file.toPath().startsWith(root.toPath()) ? file : null;
    }

    static String pcPath(File root, File file) {
        String relative = root.toPath().relativize(file.toPath()).toString().replace('/', '\\');
        return DRIVE + relative;
    }

    /** UTF-16LE up to a NUL (2 zero bytes) or the end. */
    static String readString(ByteBuffer in) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (in.remaining() >= 2) {
            byte low = in.get(), high = in.get();
            if (low == 0 && high == 0) break;
            bytes.write(low);
            bytes.write(high);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_16LE);
    }

    /** u32 BE byte length + UTF-16LE, as the phone reads strings. */
    static void writeString(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_16LE);
        out.writeBytes(ByteBuffer.allocate(4).putInt(bytes.length).array());
        out.writeBytes(bytes);
    }

    private void list(PcHost host, File root, String path) throws IOException {
        byte[][] records;
        if (path.equals("\\")) {
            long mb = 1024 * 1024;
            records = new byte[][]{record(DRIVE, DRIVE_FIXED, DRIVE_FIXED, 0, 0, 0, root.getTotalSpace() / mb << 32 | root.getUsableSpace() / mb)};
        } else {
            File folder = file(root, path);
            File[] files = folder == null ? null : folder.listFiles();
            if (files == null) files = new File[0];
            Arrays.sort(files);
            records = new byte[files.length][];
            for (int i = 0; i < files.length; i++) {
                BasicFileAttributes a = Files.readAttributes(files[i].toPath(), BasicFileAttributes.class);
                int attributes = (a.isDirectory() ? ATTRIBUTE_DIRECTORY : ATTRIBUTE_ARCHIVE)
                        | (files[i].isHidden() ? ATTRIBUTE_HIDDEN : 0) | (files[i].canWrite() ? 0 : ATTRIBUTE_READONLY);
                records[i] = record(files[i].getName(), 0, attributes, a.creationTime().toMillis() / 1000,
                        a.lastAccessTime().toMillis() / 1000, a.lastModifiedTime().toMillis() / 1000, a.isDirectory() ? 0 : a.size());
            }
        }
        PcHost.log("list " + path + ": " + records.length + " entries");
        // 11 0 count, then up to RECORDS_PER_MESSAGE records a message; every message repeats the count
        int sent = 0;
        do {
            int n = Math.min(RECORDS_PER_MESSAGE, records.length - sent);
            ByteBuffer reply = ByteBuffer.allocate(6 + n * RECORD).put((byte) 11).put((byte) 0).putInt(records.length);
            for (int i = 0; i < n; i++) reply.put(records[sent + i]);
            host.send(reply.array());
            sent += n;
        } while (sent < records.length);
    }

    /** One 548-byte record (BE): drive type, attributes, 3 times in seconds, size high, size low, name. */
    static byte[] record(String name, int driveType, int attributes, long created, long accessed, long written, long size) {
        ByteBuffer record = ByteBuffer.allocate(RECORD).putInt(driveType).putInt(attributes)
                .putInt((int) created).putInt((int) accessed).putInt((int) written).putInt((int) (size >>> 32)).putInt((int) size);
        byte[] bytes = name.getBytes(StandardCharsets.UTF_16LE);
        record.put(bytes, 0, Math.min(bytes.length, RECORD - 28 - 2));
        return record.array();
    }

    private void displayName(PcHost host, File root, String name) {
        if (!name.equals(DRIVE)) return;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(11);
        reply.write(1);
        writeString(reply, name);
        writeString(reply, root.getName() + " (C:)");
        host.send(reply.toByteArray());
    }

    private void knownFolders(PcHost host, File root, byte[] message) {
        int count = ByteBuffer.wrap(message, 2, 2).getShort();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int found = 0;
        for (int i = 0; i < count && 4 + i < message.length; i++) {
            int id = message[4 + i];
            if (id < 0 || id >= KNOWN_FOLDERS.length) continue;
            File folder = new File(root, KNOWN_FOLDERS[id]);
            if (!folder.isDirectory()) continue;
            out.write(id);
            writeString(out, pcPath(root, folder));
            found++;
        }
        byte[] reply = new byte[3 + out.size()];
        reply[0] = 11;
        reply[1] = 6;
        reply[2] = (byte) found;
        System.arraycopy(out.toByteArray(), 0, reply, 3, out.size());
        host.send(reply);
    }

    /**
     * 11 4 0 id md5 size path first-block (11 4 2 ... when resumed from offset), then 11 4 1 id block ... until
     * the file is sent or cancelled.
     */
    private void download(PcHost host, File root, String path, long id, long offset) throws Exception {
        File source = file(root, path);
        if (source == null || !source.isFile()) {
            PcHost.log("download " + path + ": not found");
            return;
        }
        boolean[] cancelled = {false};
        downloads.put(id, cancelled);
        byte[] md5 = md5(source);
        long size = source.length();
        PcHost.log("download " + id + " " + path + " (" + size + " bytes" + (offset > 0 ? ", from " + offset : "") + ")");
        Thread sender = new Thread(() -> {
            try (InputStream file = new FileInputStream(source)) {
                file.skipNBytes(offset);
                byte[] block = new byte[BLOCK];
                boolean first = true;
                do {
                    int n = Math.max(file.readNBytes(block, 0, BLOCK), 0);
                    ByteArrayOutputStream m = new ByteArrayOutputStream();
                    m.write(11);
                    m.write(4);
                    m.write(first ? (offset > 0 ? 2 : 0) : 1);
                    m.writeBytes(ByteBuffer.allocate(8).putLong(id).array());
                    if (first) {
                        m.writeBytes(md5);
                        m.writeBytes(ByteBuffer.allocate(8).putLong(size).array());
                        writeString(m, path);
                    }
                    m.writeBytes(ByteBuffer.allocate(4).putInt(n).array());
                    m.write(block, 0, n);
                    host.send(m.toByteArray());
                    first = false;
                    Thread.sleep(2);
                } while (file.available() > 0 && !cancelled[0]);
            } catch (Exception e) {
                PcHost.log("download " + id + " failed: " + e);
            } finally {
                downloads.remove(id, cancelled);
            }
        }, "download-" + id);
        sender.setDaemon(true);
        sender.start();
    }

    /** 6 8 0 md5 flag size source target: apply; 6 8 1 id n data: data; 6 8 2 id: cancel. */
    private void upload(PcHost host, File root, ByteBuffer in) throws Exception {
        int kind = in.get();
        if (kind == 0) {
            Upload u = new Upload();
            u.md5 = new byte[16];
            in.get(u.md5);
            in.get();   // 02: keep both unless identical
            u.size = in.getLong();
            u.source = readString(in);
            u.target = readString(in);
            File folder = file(root, u.target);
            String name = u.source.substring(u.source.lastIndexOf('/') + 1);
            if (folder == null || !folder.isDirectory() || name.isEmpty()) {
                PcHost.log("upload " + u.source + " rejected: no folder " + u.target);
                reply(host, 3, null, u.source, u.target);
                return;
            }
            File existing = new File(folder, name);
            if (existing.isFile() && existing.length() == u.size && Arrays.equals(md5(existing), u.md5)) {
                PcHost.log("upload " + u.source + ": identical file " + pcPath(root, existing));
                reply(host, 4, null, u.source, u.target, pcPath(root, existing));
                return;
            }
            int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
            for (int i = 1; existing.exists(); i++) {
                existing = new File(folder, name.substring(0, dot) + " (" + i + ")" + name.substring(dot));
            }
            u.destination = existing;
            u.part = new File(folder, "." + existing.getName() + ".part");
            u.out = new FileOutputStream(u.part);
            long id = nextId.getAndIncrement();
            uploads.put(id, u);
            PcHost.log("upload " + id + " approved: " + pcPath(root, existing));
            reply(host, 0, id, u.source, u.target, pcPath(root, existing));
            if (u.size == 0) finish(host, id, u);
        } else if (kind == 1) {
            long id = in.getLong();
            Upload u = uploads.get(id);
            if (u == null) return;
            int n = in.getInt();
            u.out.write(in.array(), in.position(), n);
            u.received += n;
            if (u.received >= u.size) finish(host, id, u);
        } else if (kind == 2) {
            long id = in.getLong();
            Upload u = uploads.remove(id);
            if (u == null) return;
            u.out.close();
            u.part.delete();
            PcHost.log("upload " + id + " cancelled");
        }
    }

    private void finish(PcHost host, long id, Upload u) throws Exception {
        uploads.remove(id);
        u.out.close();
        boolean ok = u.received == u.size && Arrays.equals(md5(u.part), u.md5) && u.part.renameTo(u.destination);
        if (!ok) u.part.delete();
        PcHost.log("upload " + id + (ok ? " done: " + u.destination.getName() : " failed"));
        host.send(ByteBuffer.allocate(11).put((byte) 11).put((byte) 7).put((byte) (ok ? 1 : 2)).putLong(id).array());
    }

    /** 11 7 kind [id] strings... */
    private static void reply(PcHost host, int kind, Long id, String... strings) {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(11);
        m.write(7);
        m.write(kind);
        if (id != null) m.writeBytes(ByteBuffer.allocate(8).putLong(id).array());
        for (String s : strings) writeString(m, s);
        host.send(m.toByteArray());
    }

    static byte[] md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
        }
        return digest.digest();
    }

    static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        return file.delete();
    }
}
