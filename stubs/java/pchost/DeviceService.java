/*
 * Stand-in PC host (see PcHost): the DEVICE group on mbus, as the PC's input devices take it. It keeps
 * the state a PC keeps (cursor position, mouse buttons, keys held down, text pasted) and logs each change:
 * mouse `0 0 buttons dx dy wheel`, keyboard report `0 1 modifiers 00 k1..k6` (HID usages), paste text
 * `0 6 total-length(BE) UTF-16LE ...` over several frames, consumer keys `0 9 b1 b2`.
 */
package pchost;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

final class DeviceService implements PcHost.MbusService {
    static final int SCREEN_WIDTH = 1920, SCREEN_HEIGHT = 1080;
    static final String[] BUTTONS = {"left", "right", "middle"};
    static final String[] MODIFIERS = {"LeftCtrl", "LeftShift", "LeftAlt", "LeftWin", "RightCtrl", "RightShift", "RightAlt", "RightWin"};
    static final String[] CONSUMER_1 = {"mute", "volume up", "volume down", "play/pause", "stop", "previous track", "next track", "mail"};
    static final String[] CONSUMER_2 = {"calculator", "browser search", "browser home", "browser favorites", "browser refresh",
            "browser stop", "browser forward", "browser back"};

    private int cursorX = SCREEN_WIDTH / 2, cursorY = SCREEN_HEIGHT / 2;
    private int buttons;
    private Set<String> keysDown = new LinkedHashSet<>();
    private final ByteArrayOutputStream paste = new ByteArrayOutputStream();

    @Override
    public void onMessage(PcHost host, byte[] m) {
        switch (m[1]) {
            case 0: if (m.length >= 6) mouse(m[2], m[3], m[4], m[5]); break;
            case 1: if (m.length >= 10) keyboard(m); break;
            case 6: if (m.length >= 6) paste(m); break;
            case 9: if (m.length >= 4) consumer(m[2] & 0xff, m[3] & 0xff); break;
            default: break;
        }
    }

    private void mouse(int newButtons, int dx, int dy, int wheel) {
        for (int i = 0; i < BUTTONS.length; i++) {
            int bit = 1 << i;
            if ((newButtons & bit) != (buttons & bit)) PcHost.log("mouse " + BUTTONS[i] + ((newButtons & bit) != 0 ? " down" : " up"));
        }
        buttons = newButtons;
        if (dx != 0 || dy != 0) {
            cursorX = Math.max(0, Math.min(SCREEN_WIDTH - 1, cursorX + dx));
            cursorY = Math.max(0, Math.min(SCREEN_HEIGHT - 1, cursorY + dy));
            PcHost.log("mouse move " + dx + "," + dy + " -> cursor " + cursorX + "," + cursorY);
        }
        if (wheel != 0) PcHost.log("mouse wheel " + wheel);
    }

    private void keyboard(byte[] m) {
        Set<String> now = new LinkedHashSet<>();
        for (int i = 0; i < 8; i++) if ((m[2] & (1 << i)) != 0) now.add(MODIFIERS[i]);
        for (int i = 4; i < 10; i++) if (m[i] != 0) now.add(keyName(m[i] & 0xff));
        for (String key : now) if (!keysDown.contains(key)) PcHost.log("key down " + key);
        for (String key : keysDown) if (!now.contains(key)) PcHost.log("key up " + key);
        keysDown = now;
    }

    /** HID keyboard usage names (usage table 0x07). */
    static String keyName(int usage) {
        if (usage >= 0x04 && usage <= 0x1d) return String.valueOf((char) ('A' + usage - 0x04));
        if (usage >= 0x1e && usage <= 0x26) return String.valueOf((char) ('1' + usage - 0x1e));
        if (usage >= 0x3a && usage <= 0x45) return "F" + (usage - 0x39);
        if (usage >= 0x59 && usage <= 0x62) return "Keypad" + (usage - 0x58) % 10;
        switch (usage) {
            case 0x27: return "0";
            case 0x28: return "Enter";
            case 0x29: return "Escape";
            case 0x2a: return "Backspace";
            case 0x2b: return "Tab";
            case 0x2c: return "Space";
            case 0x46: return "PrintScreen";
            case 0x4c: return "Delete";
            case 0x4f: return "Right";
            case 0x50: return "Left";
            case 0x51: return "Down";
            case 0x52: return "Up";
            default: return String.format("0x%02x", usage);
        }
    }

    /** Frames carry the whole text's byte length; the text is complete once that many bytes came. */
    private void paste(byte[] m) {
        int total = ByteBuffer.wrap(m, 2, 4).getInt();
        int chunk = Math.min(m.length - 6, total - paste.size());
        paste.write(m, 6, Math.max(0, chunk));
        if (paste.size() >= total) {
            PcHost.log("paste text \"" + new String(paste.toByteArray(), StandardCharsets.UTF_16LE) + "\"");
            paste.reset();
        }
    }

    private void consumer(int b1, int b2) {
        if (b1 == 0 && b2 == 0) {
            PcHost.log("consumer release");
            return;
        }
        for (int i = 0; i < 8; i++) {
            if ((b1 & (1 << i)) != 0) PcHost.log("consumer press " + CONSUMER_1[i]);
            if ((b2 & (1 << i)) != 0) PcHost.log("consumer press " + CONSUMER_2[i]);
        }
    }
}
