/*
 * Stand-in PC host (see PcHost): draw on screen, PROJECT (5) while a blackboard session runs: launch 5 0 4
 * (answered 10 0), packets 5 1 (0 new path: size, colour, mode 0 pen / 1 eraser / 3 eraser with background,
 * x, y; 1 point x, y; 3 clear; 4 board colour), stop 5 2 (answered 10 3). Sizes and positions are fractions
 * of the screen, floats and ints big-endian. The board is painted over the screen stream (ScreenStream).
 * Other PROJECT messages go to the PROJECT service registered before it, if any.
 */
package pchost;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

final class DrawOnScreenService implements PcHost.MbusService {
    private static final class Stroke {
        final float size;
        final int color, mode;
        final List<float[]> points = new ArrayList<>();

        Stroke(float size, int color, int mode) {
            this.size = size;
            this.color = color;
            this.mode = mode;
        }
    }

    private static final List<Stroke> BOARD = new ArrayList<>();
    private static int boardColor;
    private final PcHost.MbusService before;
    private boolean active;

    private DrawOnScreenService(PcHost.MbusService before) {
        this.before = before;
    }

    static void register() {
        PcHost.SERVICES.put(5, new DrawOnScreenService(PcHost.SERVICES.get(5)));
    }

    @Override
    public void onMessage(PcHost host, byte[] m) throws Exception {
        if (m.length == 3 && m[1] == 0 && m[2] == 4) {
            active = true;
            PcHost.log("draw on screen: blackboard launched");
            host.send(new byte[]{10, 0});
        } else if (!active) {
            if (before != null) before.onMessage(host, m);
            else PcHost.log("PROJECT: no projector here");
        } else if (m[1] == 2) {
            active = false;
            synchronized (BOARD) {
                BOARD.clear();
                boardColor = 0;
            }
            PcHost.log("draw on screen: stopped");
            host.send(new byte[]{10, 3});
        } else if (m[1] == 1 && m.length > 2) {
            packet(ByteBuffer.wrap(m, 2, m.length - 2).slice());
        }
    }

    private static void packet(ByteBuffer p) {
        synchronized (BOARD) {
            switch (p.get(0)) {
                case 0: {
                    Stroke s = new Stroke(p.getFloat(1), p.getInt(5), p.getInt(9));
                    s.points.add(new float[]{p.getFloat(13), p.getFloat(17)});
                    BOARD.add(s);
                    PcHost.log(String.format("draw: %s #%08x size %.4f at %.3f,%.3f", s.mode == 0 ? "pen" : s.mode == 3
                            ? "eraser with background" : "eraser", s.color, s.size, p.getFloat(13), p.getFloat(17)));
                    break;
                }
                case 1:
                    if (!BOARD.isEmpty()) BOARD.get(BOARD.size() - 1).points.add(new float[]{p.getFloat(1), p.getFloat(5)});
                    PcHost.log(String.format("draw: to %.3f,%.3f", p.getFloat(1), p.getFloat(5)));
                    break;
                case 3:
                    BOARD.clear();
                    PcHost.log("draw: clear");
                    break;
                case 4:
                    boardColor = p.getInt(1);
                    PcHost.log(String.format("draw: board colour #%08x", boardColor));
                    break;
                default:
                    PcHost.log("draw: unknown packet " + p.get(0));
            }
        }
    }

    /** Paints the board over a frame of the given size. */
    static void paint(Graphics2D g, int width, int height) {
        BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D l = layer.createGraphics();
        synchronized (BOARD) {
            if (BOARD.isEmpty() && boardColor == 0) return;
            l.setColor(new Color(boardColor, true));
            l.fillRect(0, 0, width, height);
            for (Stroke s : BOARD) {
                Path2D path = new Path2D.Float();
                for (float[] pt : s.points) {
                    if (path.getCurrentPoint() == null) path.moveTo(pt[0] * width, pt[1] * height);
                    else path.lineTo(pt[0] * width, pt[1] * height);
                }
                l.setStroke(new BasicStroke(Math.max(1, s.size * width), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                if (s.mode == 3) l.setComposite(AlphaComposite.Clear);
                else l.setComposite(AlphaComposite.Src);
                l.setColor(new Color(s.mode == 0 ? s.color : boardColor, true));
                l.draw(path);
            }
        }
        l.dispose();
        g.drawImage(layer, 0, 0, null);
    }
}
