/*
 * Stand-in PC host (see PcHost): the PC side of the data cable. When the phone asks the PC to open an
 * ftp:// address (FILE "open on PC", 6 3), the host logs it and, as the PC's file explorer would, logs in
 * to the phone's FTP server (anonymous, the JDK's ftp: URL client), lists that folder and fetches each
 * file it lists. It wraps the FILE service, which still gets every message of the group.
 */
package pchost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class DataCableService implements PcHost.MbusService {
    private final PcHost.MbusService files;

    DataCableService(PcHost.MbusService files) {
        this.files = files;
    }

    @Override
    public void onMessage(PcHost host, byte[] message) throws Exception {
        files.onMessage(host, message);
        if (message[1] != 3) return;
        List<String> strings = GamesService.utf16zList(message, 2);
        if (strings.isEmpty() || !strings.get(0).startsWith("ftp://")) return;
        String url = strings.get(0);
        PcHost.log("open on PC " + url);
        Thread browse = new Thread(() -> browse(url), "data-cable");
        browse.setDaemon(true);
        browse.start();
    }

    /** Lists the folder (the phone's server may still be starting: tries for 10 s) and fetches its files. */
    private static void browse(String url) {
        String folder = url.endsWith("/") ? url : url + "/";
        for (int attempt = 0; attempt < 50; attempt++) {
            try (InputStream in = new URL(folder).openStream()) {
                List<String> lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().toList();
                PcHost.log("ftp list " + folder + ": " + lines.size() + " entries");
                for (String line : lines) {
                    PcHost.log("ftp   " + line);
                    String[] fields = line.trim().split("\\s+", 9);
                    if (!line.startsWith("-") || fields.length < 9) continue;
                    try (InputStream file = new URL(folder + fields[8]).openStream()) {
                        byte[] data = file.readAllBytes();
                        PcHost.log("ftp fetched " + fields[8] + " (" + data.length + " bytes): "
                                + new String(data, 0, Math.min(data.length, 40), StandardCharsets.UTF_8).trim());
                    }
                }
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
        PcHost.log("ftp: could not list " + folder);
    }
}
