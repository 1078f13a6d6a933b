/*
 * Stand-in PC host (see DesktopService): the screen stream. Ten times a second it renders the current
 * monitor (a wallpaper, its number and size, the clock, the files on the served folder's Desktop, the
 * draw-on-screen board) at the size the phone asked for, and pipes the frame to Debian's x264 (raw I420 in, H.264 Annex B
 * out, an access unit delimiter before each frame). Each access unit goes to the phone as NaluWrapper
 * packets in group 5, and is logged with its size and CRC-32.
 */
package pchost;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.zip.CRC32;

final class ScreenStream extends Thread {
    private final PcHost host;
    private final DesktopService desktop;
    private final int width, height;
    private final NaluPackets packets = new NaluPackets();
    private volatile boolean running = true;
    private Process x264;

    ScreenStream(PcHost host, DesktopService desktop, int width, int height) {
        super("screen");
        setDaemon(true);
        this.host = host;
        this.desktop = desktop;
        this.width = width;
        this.height = height;
    }

    void finish() {
        running = false;
        if (x264 != null) x264.destroy();
    }

    @Override
    public void run() {
        try {
            x264 = new ProcessBuilder("stdbuf", "-o0", "x264", "--input-res", width + "x" + height, "--input-csp", "i420",
                    "--demuxer", "raw", "--fps", "10", "--preset", "ultrafast", "--tune", "zerolatency", "--aud",
                    "--keyint", "50", "--muxer", "raw", "--quiet", "-o", "-", "-")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            Thread reader = new Thread(() -> readUnits(x264.getInputStream()), "screen-units");
            reader.setDaemon(true);
            reader.start();
            OutputStream frames = x264.getOutputStream();
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            byte[] yuv = new byte[width * height * 3 / 2];
            while (running) {
                long start = System.currentTimeMillis();
                render(image);
                toI420(image, yuv);
                frames.write(yuv);
                frames.flush();
                Thread.sleep(Math.max(0, 100 - (System.currentTimeMillis() - start)));
            }
        } catch (IOException | InterruptedException e) {
            if (running) PcHost.log("screen stream failed: " + e);
        } finally {
            if (x264 != null) x264.destroy();
            PcHost.log("screen stream stopped");
        }
    }

    private void render(BufferedImage image) {
        int[] mon = desktop.monitor();
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(mon[1] == 1 ? plainWallpaper() : wallpaper(), 0, 0, null);
        g.setColor(Color.WHITE);
        int line = Math.max(12, height / 24);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, line));
        g.drawString(host.name + " - monitor " + (mon[0] + 1) + (mon[1] == 1 ? " (virtual) " : " ")
                + (mon[4] - mon[2]) + "x" + (mon[5] - mon[3]), line, 2 * line);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, line));
        String[] files = new File(host.setting("folder", "."), "Desktop").list();
        if (files != null) {
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) g.drawString(files[i], line, (4 + i) * line);
        }
        g.setColor(new Color(0x263238));
        g.fillRect(0, height - 2 * line, width, 2 * line);
        g.setColor(Color.WHITE);
        g.drawString(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.S")), width - 8 * line, height - line / 2);
        DrawOnScreenService.paint(g, width, height);
        g.dispose();
    }

    private BufferedImage wallpaper, plain;

    /** The wallpaper of real monitors: a mosaic of tiles in shades of blue (a seeded pattern). */
    private BufferedImage wallpaper() {
        if (wallpaper == null) {
            wallpaper = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            java.util.Random random = new java.util.Random(28451);
            Graphics2D g = wallpaper.createGraphics();
            for (int y = 0; y < height; y += 12) {
                for (int x = 0; x < width; x += 12) {
                    g.setColor(new Color(random.nextInt(60), 60 + random.nextInt(80), 140 + random.nextInt(115)));
                    g.fillRect(x, y, 12, 12);
                }
            }
            g.dispose();
        }
        return wallpaper;
    }

    /** Virtual monitors: plain slate grey. */
    private BufferedImage plainWallpaper() {
        if (plain == null) {
            plain = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = plain.createGraphics();
            g.setColor(new Color(0x37474F));
            g.fillRect(0, 0, width, height);
            g.dispose();
        }
        return plain;
    }

    /** BT.601 limited range, 4:2:0. */
    private void toI420(BufferedImage image, byte[] yuv) {
        int[] rgb = image.getRGB(0, 0, width, height, null, 0, width);
        int uAt = width * height, vAt = uAt + uAt / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = rgb[y * width + x], r = (p >> 16) & 0xff, gr = (p >> 8) & 0xff, b = p & 0xff;
                yuv[y * width + x] = (byte) (((66 * r + 129 * gr + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int c = (y / 2) * (width / 2) + x / 2;
                    yuv[uAt + c] = (byte) (((-38 * r - 74 * gr + 112 * b + 128) >> 8) + 128);
                    yuv[vAt + c] = (byte) (((112 * r - 94 * gr - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    /** Splits x264's output into access units at each delimiter (NAL type 9) and sends each one. */
    private void readUnits(InputStream in) {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] chunk = new byte[65536];
        int count = 0;
        try {
            for (int n; (n = in.read(chunk)) > 0; ) {
                pending.write(chunk, 0, n);
                byte[] data = pending.toByteArray();
                int start = 0;
                for (int i = 4; i + 3 < data.length; i++) {
                    if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1 && (data[i + 3] & 0x1f) == 9) {
                        int end = data[i - 1] == 0 ? i - 1 : i;
                        if (end > start) send(Arrays.copyOfRange(data, start, end), ++count);
                        start = end;
                    }
                }
                pending.reset();
                pending.write(data, start, data.length - start);
            }
        } catch (IOException e) {
            if (running) PcHost.log("x264 output failed: " + e);
        }
    }

    private void send(byte[] unit, int number) {
        if (!running) return;
        CRC32 crc = new CRC32();
        crc.update(unit);
        PcHost.log(String.format("screen unit %d: %d bytes, crc32 %08x", number, unit.length, crc.getValue()));
        for (byte[] p : packets.wrap(DesktopService.SCREEN, unit)) host.send(p);
    }
}
