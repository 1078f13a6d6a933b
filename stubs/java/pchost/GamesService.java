/*
 * Stand-in PC host (see PcHost): the game center. Its games are the files of AppData/games in the
 * served folder: config.json lists the consoles (name, display_name, logo, folder, program, roms, cmd),
 * and <folder>/<roms>/config.json of each lists its ROMs (file, logo, name); the phone downloads both
 * through the FILE group. Here: API ShellExecute (group 8), which "starts" a program when its file
 * exists; the GAMES group (7) of the hosts that send the game list over the data channel; and the older
 * hosts' game list on TCP 28459. Both lists give one game device per console, its ROM files as games.
 */
package pchost;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GamesService implements PcHost.MbusService {
    static final int OLD_GAMES_PORT = 28459;
    /** ShellExecute's results: above 32 is success; 2 is ERROR_FILE_NOT_FOUND. */
    static final int SHELL_OK = 42, SHELL_FILE_NOT_FOUND = 2;

    @Override
    public void onMessage(PcHost host, byte[] message) throws Exception {
        int group = message[0], sub = message[1];
        if (group == 8 && sub == 0) {   // ShellExecute: operation, program, arguments (UTF-16LE + NUL each)
            List<String> strings = utf16zList(message, 2);
            String program = strings.size() > 1 ? strings.get(1) : "";
            File local = localFile(host, program);
            int result = local != null && local.isFile() ? SHELL_OK : SHELL_FILE_NOT_FOUND;
            PcHost.log("ShellExecute " + String.join(" | ", strings) + " -> " + result);
            host.send(ByteBuffer.allocate(6).put((byte) 0x11).put((byte) 0).putInt(result).array());
        } else if (group == 7 && sub == 0) {   // all games: one unfragmented packet (sequence, type 0, data)
            byte[] list = gameList(host, false);
            host.send(ByteBuffer.allocate(5 + list.length).put((byte) 0x10).put((byte) 0).putShort((short) 0).put((byte) 0)
                    .put(list).array());
        } else if (group == 7 && sub == 1) {   // launch: device id, game (UTF-16LE + NUL each)
            List<String> strings = utf16zList(message, 2);
            boolean found = strings.size() == 2 && launch(host, strings.get(0), strings.get(1));
            host.send(new byte[]{0x10, 2, (byte) (found ? 0 : 1)});
        }
    }

    /** Serves the older hosts' game list on TCP 28459: 0 list, 1 launch (device id, game) -> 0 or 1. */
    static void start(PcHost host) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(OLD_GAMES_PORT));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread serve = new Thread(() -> serve(host, socket), "games-tcp");
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException e) {
                    PcHost.log("games tcp: " + e);
                    return;
                }
            }
        }, "games-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private static void serve(PcHost host, Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int cmd = in.read();
                if (cmd < 0) return;
                PcHost.log("games tcp command " + cmd);
                if (cmd == 0) {
                    out.write(gameList(host, true));
                } else if (cmd == 1) {
                    String device = readString(in), game = readString(in);
                    out.write(launch(host, device, game) ? 0 : 1);
                }
                out.flush();
            }
        } catch (EOFException e) {
            // the phone closed the connection
        } catch (IOException e) {
            PcHost.log("games tcp: " + e);
        }
    }

    /** Launches a game of a device when that console's ROM file exists. */
    private static boolean launch(PcHost host, String device, String game) {
        Map<String, String> console = consoles(host).stream().filter(c -> device.equals(c.get("name"))).findFirst().orElse(null);
        boolean found = console != null && new File(romsFolder(host, console), game).isFile();
        PcHost.log("launch game " + device + " / " + game + (found ? "" : " (not found)"));
        return found;
    }

    /**
     * int count, then per device: type 1, name, id, int game count, games. Over TCP a string is an int
     * length and UTF-16LE, as NetworkTCP reads it; in the data channel packet the same, as
     * GameListViewModel parses it (both big-endian).
     */
    private static byte[] gameList(PcHost host, boolean tcp) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<Map<String, String>> consoles = consoles(host);
        out.writeInt(consoles.size());
        for (Map<String, String> console : consoles) {
            out.write(1);
            writeString(out, console.getOrDefault("display_name", ""));
            writeString(out, console.getOrDefault("name", ""));
            List<String> games = new ArrayList<>();
            for (Map<String, String> rom : readConfig(new File(romsFolder(host, console), "config.json"))) games.add(rom.get("file"));
            out.writeInt(games.size());
            for (String game : games) writeString(out, game);
        }
        PcHost.log("game list of " + consoles.size() + " devices" + (tcp ? " over TCP" : ""));
        return bytes.toByteArray();
    }

    static File gamesFolder(PcHost host) {
        return new File(host.setting("folder", "."), "AppData/games");
    }

    private static List<Map<String, String>> consoles(PcHost host) {
        return readConfig(new File(gamesFolder(host), "config.json"));
    }

    private static File romsFolder(PcHost host, Map<String, String> console) {
        return new File(gamesFolder(host), console.getOrDefault("folder", "") + "/" + console.getOrDefault("roms", ""));
    }

    private static final Pattern OBJECT = Pattern.compile("\\{([^{}]*)\\}");
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** A JSON array of flat objects with string values (the config files above). */
    static List<Map<String, String>> readConfig(File file) {
        List<Map<String, String>> list = new ArrayList<>();
        try {
            Matcher object = OBJECT.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            while (object.find()) {
                Map<String, String> fields = new HashMap<>();
                Matcher field = FIELD.matcher(object.group(1));
                while (field.find()) fields.put(field.group(1), field.group(2).replaceAll("\\\\(.)", "$1"));
                list.add(fields);
            }
        } catch (IOException e) {
            PcHost.log("no games config " + file);
        }
        return list;
    }

    /** A path of the PC (C:\...) as a file of the served folder, or null; quotes around it are dropped. */
    static File localFile(PcHost host, String hostPath) throws IOException {
        return FileService.file(new File(host.setting("folder", ".")).getCanonicalFile(), hostPath.replace("\"", ""));
    }

    static List<String> utf16zList(byte[] message, int offset) {
        List<String> strings = new ArrayList<>();
        int start = offset;
        for (int i = offset; i + 1 < message.length; i += 2) {
            if (message[i] == 0 && message[i + 1] == 0) {
                strings.add(new String(message, start, i - start, StandardCharsets.UTF_16LE));
                start = i + 2;
            }
        }
        return strings;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_16LE);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_16LE);
    }
}
