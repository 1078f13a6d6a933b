/*
 * Stand-in PC host (see PcHost): the task manager. The phone's sendSurely request 0x23 on UDP 28451 opens
 * it: the host starts a few processes of its own (setting "tasks": their names, comma-separated; each one
 * a `tail` that ends with the host) and listens on TCP 28453. It lists only those processes, with their
 * memory and CPU time read from /proc, and ends only those: it never ends a process it did not start.
 */
package pchost;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class TaskService implements PcHost.SurelyService {
    static final int PORT = 28453;
    private final List<Process> children = new ArrayList<>();

    @Override
    public void onRequest(PcHost host, SocketAddress phone, byte[] payload) {
        PcHost.log("task manager opened by " + phone);
    }

    /** Starts the processes and listens on TCP 28453 (from the host's start, so the phone's connection finds it). */
    void start(PcHost host) throws IOException {
        for (String name : host.setting("tasks", "notepad,calc").split(",")) {
            if (name.isBlank()) continue;
            children.add(new ProcessBuilder("bash", "-c", "exec -a '" + name.trim() + "' tail -f /dev/null --pid="
                    + ProcessHandle.current().pid()).start());
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> children.forEach(Process::destroy)));
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(PORT));
        PcHost.log("task manager on TCP " + PORT + " with " + children.size() + " processes");
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread serve = new Thread(() -> serve(socket), "tasks-tcp");
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "tasks-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int cmd = in.read();
                if (cmd < 0) return;
                if (cmd == 0) {
                    list(out);
                } else if (cmd == 1) {
                    int pid = in.readInt();
                    out.write(end(pid, GamesService.readString(in)) ? 0 : 1);
                }
                out.flush();
            }
        } catch (EOFException e) {
            // the phone closed the connection
        } catch (IOException e) {
            PcHost.log("tasks tcp: " + e);
        }
    }

    /** Ack 0, then per process: 0 id, 2 name, 2 command line, 1 resident memory, 1 CPU ticks, 3; then 3. */
    private void list(DataOutputStream out) throws IOException {
        out.write(0);
        int count = 0;
        for (Process child : alive()) {
            long pid = child.pid();
            String[] cmdline;
            String status, stat;
            try {
                cmdline = new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/cmdline")), StandardCharsets.UTF_8).split("\0");
                status = Files.readString(Paths.get("/proc/" + pid + "/status"));
                stat = Files.readString(Paths.get("/proc/" + pid + "/stat"));
            } catch (IOException e) {
                continue;   // ended meanwhile
            }
            long rss = 0;
            for (String line : status.split("\n")) {
                if (line.startsWith("VmRSS:")) rss = Long.parseLong(line.replaceAll("\\D", "")) * 1024;
            }
            String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
            long cpu = Long.parseLong(fields[11]) + Long.parseLong(fields[12]);   // utime + stime
            out.write(0);
            out.writeInt((int) pid);
            out.write(2);
            writeString(out, cmdline[0]);
            out.write(2);
            writeString(out, String.join(" ", cmdline));
            out.write(1);
            out.writeLong(rss);
            out.write(1);
            out.writeLong(cpu);
            out.write(3);
            count++;
        }
        out.write(3);
        PcHost.log("task list of " + count + " processes");
    }

    private synchronized List<Process> alive() {
        List<Process> list = new ArrayList<>();
        for (Process child : children) if (child.isAlive()) list.add(child);
        return list;
    }

    private boolean end(int pid, String name) {
        for (Process child : alive()) {
            if (child.pid() != pid) continue;
            child.destroy();
            try {
                child.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            PcHost.log("ended task " + name + " (" + pid + ")");
            return !child.isAlive();
        }
        PcHost.log("end task refused: " + name + " (" + pid + ") is not a process of this host");
        return false;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_16LE);
        out.writeInt(bytes.length);
        out.write(bytes);
    }
}
