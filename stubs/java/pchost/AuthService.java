/*
 * Stand-in PC host (see PcHost): the AUTH group on mbus. Without a password in its settings the host
 * accepts the phone at once; with one it offers the password method and checks the SHA-256 the phone sends,
 * and to phones that come over the Internet (RemoteService) also the credential method, which the backend checks.
 */
package pchost;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

final class AuthService implements PcHost.MbusService {
    static final byte RESULT = 0, METHODS = 1;
    static final byte SUCCESS = 1, FAILED = 2, REJECTED = 4, WRONG_PASSWORD = 5;

    @Override
    public void onMessage(PcHost host, byte[] message) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(message, 2, message.length - 2);
        String password = host.setting("password", "");
        switch (message[1]) {
            case 2: {   // begin: 00, name length (BE), UTF-16LE device name
                in.get();
                byte[] name = new byte[in.getInt()];
                in.get(name);
                PcHost.log("phone " + new String(name, StandardCharsets.UTF_16LE) + " asks to connect");
                if (Boolean.parseBoolean(host.setting("reject", "false"))) {
                    PcHost.log("rejected");
                    host.send(new byte[]{9, RESULT, REJECTED});
                } else if (password.isEmpty()) accept(host);
                else host.send(host.isRemoteSession() ? new byte[]{9, METHODS, 1, 0} : new byte[]{9, METHODS, 0});
                break;
            }
            case 1: {   // password: length (BE), SHA-256 of the UTF-8 password
                byte[] digest = new byte[in.getInt()];
                in.get(digest);
                byte[] expected = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
                if (!password.isEmpty() && Arrays.equals(digest, expected)) {
                    accept(host);
                } else {
                    PcHost.log("wrong password");
                    host.send(new byte[]{9, RESULT, WRONG_PASSWORD});
                }
                break;
            }
            case 3: {   // credential (offered to remote sessions): user id, credential id, code length (BE), ASCII code
                int userId = in.getInt(), id = in.getInt();
                byte[] code = new byte[in.getInt()];
                in.get(code);
                byte result = host.remote == null ? FAILED : host.remote.verify(userId, id, new String(code, StandardCharsets.US_ASCII));
                if (result == SUCCESS) accept(host);
                else host.send(new byte[]{9, RESULT, result});
                break;
            }
            default:
                PcHost.log("auth method not offered by this host");
                host.send(new byte[]{9, RESULT, FAILED});
        }
    }

    private static void accept(PcHost host) {
        host.setAuthenticated(true);
        PcHost.log("authenticated");
        host.send(ByteBuffer.allocate(7).put((byte) 9).put(RESULT).put(SUCCESS).putInt(host.versionCode).array());
    }
}
