/*
 * Stand-in PC host (see PcHost): uploads from the phone (FILE group, 6 8), written into the host's folder;
 * every other FILE message goes on to the service it wraps. Request: 6 8 0 <md5[16]> 02 <u64 size>
 * <source path> <target folder> (UTF-16LE, NUL-terminated; Windows separators allowed); an identical file
 * already there -> 11 7 4 <source> <target> <final>, else 11 7 0 <u64 id> <source> <target> <final> (strings:
 * u32 BE byte length + UTF-16LE). Data: 6 8 1 <u64 id> <i32 n> <n bytes>; when all bytes are in and their
 * MD5 matches -> 11 7 1 <id>, else 11 7 3 <source> <target>. Cancel: 6 8 2 <u64 id> -> 11 7 2 <id>.
 */
package pchost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class UploadService implements PcHost.MbusService {
    private final PcHost.MbusService next;
    private final Map<Long, Upload> uploads = new HashMap<>();
    private long nextId = 1;

    UploadService(PcHost.MbusService next) {
        this.next = next;
    }

    private static final class Upload {
        String source, target;
        File file;
        long size, received;
        byte[] md5;
        FileOutputStream out;
    }

    @Override
    public void onMessage(PcHost host, byte[] message) throws Exception {
        if (message[1] != 8) {
            if (next != null) next.onMessage(host, message);
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(message, 3, message.length - 3);
        switch (message[2]) {
            case 0: {
                Upload upload = new Upload();
                upload.md5 = new byte[16];
                in.get(upload.md5);
                in.get();
                upload.size = in.getLong();
                upload.source = utf16z(in);
                upload.target = utf16z(in);
                File folder = ProjectorService.hostFile(upload.target);
                upload.file = new File(folder, new File(upload.source).getName());
                String finalPath = upload.target + (upload.target.endsWith("\\") ? "" : "\\") + upload.file.getName();
                if (upload.file.isFile() && Arrays.equals(md5(Files.readAllBytes(upload.file.toPath())), upload.md5)) {
                    PcHost.log("upload of " + upload.source + ": identical file already at " + upload.file);
                    host.send(reply(4, null, upload.source, upload.target, finalPath));
                    return;
                }
                folder.mkdirs();
                upload.out = new FileOutputStream(upload.file);
                long id = nextId++;
                uploads.put(id, upload);
                PcHost.log("upload " + id + " of " + upload.source + " (" + upload.size + " bytes) to " + upload.file);
                host.send(reply(0, id, upload.source, upload.target, finalPath));
                if (upload.size == 0) finish(host, id, upload);
                break;
            }
            case 1: {
                long id = in.getLong();
                Upload upload = uploads.get(id);
                if (upload == null) return;
                byte[] data = new byte[in.getInt()];
                in.get(data);
                upload.out.write(data);
                upload.received += data.length;
                if (upload.received >= upload.size) finish(host, id, upload);
                break;
            }
            case 2: {
                long id = in.getLong();
                Upload upload = uploads.remove(id);
                if (upload == null) return;
                upload.out.close();
                upload.file.delete();
                PcHost.log("upload " + id + " canceled");
                host.send(reply(2, id));
                break;
            }
            default:
                break;
        }
    }

    private void finish(PcHost host, long id, Upload upload) throws Exception {
        uploads.remove(id);
        upload.out.close();
        if (Arrays.equals(md5(Files.readAllBytes(upload.file.toPath())), upload.md5)) {
            PcHost.log("upload " + id + " done: " + upload.file);
            host.send(reply(1, id));
        } else {
            upload.file.delete();
            PcHost.log("upload " + id + " failed: MD5 differs");
            host.send(reply(3, null, upload.source, upload.target));
        }
    }

    private static byte[] md5(byte[] data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    /** A UTF-16LE string up to its NUL (two zero bytes at an even offset). */
    private static String utf16z(ByteBuffer in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (in.remaining() >= 2) {
            byte lo = in.get(), hi = in.get();
            if (lo == 0 && hi == 0) break;
            out.write(lo);
            out.write(hi);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_16LE);
    }

    /** 11 7 kind [u64 id] [strings as u32 BE length + UTF-16LE]. */
    private static byte[] reply(int kind, Long id, String... strings) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(11);
        out.write(7);
        out.write(kind);
        if (id != null) out.writeBytes(ByteBuffer.allocate(8).putLong(id).array());
        for (String s : strings) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_16LE);
            out.writeBytes(ByteBuffer.allocate(4).putInt(bytes.length).array());
            out.writeBytes(bytes);
        }
        return out.toByteArray();
    }
}
