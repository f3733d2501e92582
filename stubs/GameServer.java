// Stand-in for the game server, which is not rebuilt here: JDK only, run as `java stubs/GameServer.java <key>`.
// Listens on 127.0.0.1:8088, reads one message up to "!#!", checks its sign and answers one JSON line.
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles one connection at a time: every quoted "key":"value" pair in the message goes into a
 * key-sorted map, all pairs but action, verify and sign are joined as key=value with '&', the
 * command-line key is appended, and the lowercase hex MD5 of that string is compared with the sign
 * field, giving ret 0 on a match and 1 otherwise, with msgid and account echoed back.
 */
public class GameServer {
    static final Pattern FIELD = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    static final Set<String> UNSIGNED = Set.of("action", "verify", "sign");

    public static void main(String[] args) throws Exception {
        String key = args.length > 0 ? args[0] : "";
        try (ServerSocket server = new ServerSocket(8088, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("game server stand-in on 127.0.0.1:8088");
            while (true) {
                try (Socket socket = server.accept()) {
                    String message = readMessage(socket.getInputStream());
                    System.out.println(message);
                    Map<String, String> fields = new TreeMap<>();
                    Matcher m = FIELD.matcher(message);
                    while (m.find()) {
                        fields.put(unescape(m.group(1)), unescape(m.group(2)));
                    }
                    StringBuilder signed = new StringBuilder();
                    for (Map.Entry<String, String> e : fields.entrySet()) {
                        if (UNSIGNED.contains(e.getKey())) continue;
                        if (signed.length() > 0) signed.append('&');
                        signed.append(e.getKey()).append('=').append(e.getValue());
                    }
                    int ret = md5(signed + key).equals(fields.get("sign")) ? 0 : 1;
                    String reply = "{\"ret\":" + ret + ",\"msgid\":" + quote(fields.get("msgid"))
                            + ",\"account\":" + quote(fields.get("account")) + "}\n";
                    socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    static String readMessage(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            bytes.write(b);
            String text = bytes.toString(StandardCharsets.UTF_8);
            if (text.endsWith("!#!")) return text.substring(0, text.length() - 3);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { out.append(c); continue; }
            c = s.charAt(++i);
            switch (c) {
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
