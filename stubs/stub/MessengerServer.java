/*
 * Stand-in for the messaging server that MessengerNet posts to (MSGR_SVR), which cannot be reached
 * here. It answers the YMSG frames the client sends from the accounts in accounts.txt and its own
 * state: sessions, who is online with which status, and the messages queued for each user.
 * Run: MessengerServer [--port n] [--accounts file] [--emulator suite.jar]. With --emulator it opens
 * the emulator's window on the suite, its HTTP proxy pointed at this server, and ends with it.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MessengerServer {

    /** One YMSG frame: command, status, session id and the body fields in order. */
    public static class Frame {
        public int command, status, session;
        public final List<String[]> fields = new ArrayList<>();

        public Frame(int command, int status, int session) {
            this.command = command;
            this.status = status;
            this.session = session;
        }

        public Frame add(int key, String value) {
            fields.add(new String[] {Integer.toString(key), value});
            return this;
        }

        public String get(int key) {
            for (String[] f : fields)
                if (f[0].equals(Integer.toString(key))) return f[1];
            return null;
        }

        public byte[] toBytes() throws IOException {
            StringBuilder body = new StringBuilder();
            for (String[] f : fields) body.append(f[0]).append('\0').append(f[1]).append('\0');
            ByteArrayOutputStream utf = new ByteArrayOutputStream();
            new DataOutputStream(utf).writeUTF(body.toString());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.writeBytes("YMSG");
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(utf.size() - 2);
            d.writeShort(command);
            d.writeInt(status);
            d.writeInt(session);
            d.write(utf.toByteArray(), 2, utf.size() - 2);
            return out.toByteArray();
        }

        /** Reads the frame at the start of in, or returns null when none is there. */
        public static Frame read(DataInputStream in) throws IOException {
            byte[] magic = new byte[4];
            try {
                in.readFully(magic);
            } catch (java.io.EOFException e) {
                return null;
            }
            if (!"YMSG".equals(new String(magic, StandardCharsets.ISO_8859_1))) return null;
            in.readShort();
            in.readShort();
            int len = in.readUnsignedShort();
            Frame f = new Frame(in.readUnsignedShort(), in.readInt(), in.readInt());
            byte[] body = new byte[len + 2];
            body[0] = (byte) (len >> 8);
            body[1] = (byte) len;
            in.readFully(body, 2, len);
            String[] parts = new DataInputStream(new java.io.ByteArrayInputStream(body)).readUTF().split("\0", -1);
            for (int i = 0; i + 1 < parts.length; i += 2) f.fields.add(new String[] {parts[i], parts[i + 1]});
            return f;
        }
    }

    static class Account {
        String password;
        int mail;
        int number;
        Map<String, List<String>> groups = new LinkedHashMap<>();
    }

    static class Presence {
        int session;
        int status;
        String message;
        boolean hidden;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<Integer, String> sessions = new HashMap<>();
    private final Map<String, Presence> online = new HashMap<>();
    private final Map<String, List<String[]>> queues = new HashMap<>();
    private final Random random = new Random();
    private HttpServer http;

    public MessengerServer(String accountsFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(accountsFile), StandardCharsets.UTF_8)) {
            String[] cols = line.trim().split("\\s+", 4);
            if (line.startsWith("#") || cols.length < 3) continue;
            Account a = new Account();
            a.password = cols[1];
            a.mail = Integer.parseInt(cols[2]);
            a.number = accounts.size() + 1;
            for (String g : cols.length > 3 ? cols[3].split(";") : new String[0]) {
                int colon = g.indexOf(':');
                List<String> ids = new ArrayList<>();
                for (String id : g.substring(colon + 1).split(",")) if (!id.isEmpty()) ids.add(id);
                a.groups.put(g.substring(0, colon), ids);
            }
            accounts.put(cols[0], a);
        }
    }

    /** Listens on loopback at port (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        List<Frame> reply = new ArrayList<>();
        try (InputStream in = ex.getRequestBody()) {
            Frame request = Frame.read(new DataInputStream(in));
            if (request != null) reply = answer(request, ex);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (!reply.isEmpty()) {
            body.write(new byte[] {(byte) reply.size(), 0, 0, 0});
            for (Frame f : reply) body.write(f.toBytes());
        }
        ex.sendResponseHeaders(200, body.size() == 0 ? -1 : body.size());
        if (body.size() > 0) ex.getResponseBody().write(body.toByteArray());
        ex.close();
    }

    /** The frames that answer one request frame. */
    public synchronized List<Frame> answer(Frame req, HttpExchange ex) {
        List<Frame> out = new ArrayList<>();
        if (req.command == 0x01) {
            String id = req.get(0);
            Account a = id == null ? null : accounts.get(id);
            if (a == null || !a.password.equals(req.get(6))) {
                out.add(new Frame(0x01, -1, 0).add(66, a == null ? "3" : "13"));
                return out;
            }
            int session = random.nextInt(Integer.MAX_VALUE - 1) + 1;
            String cookie = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            sessions.put(session, id);
            Presence p = new Presence();
            p.session = session;
            online.put(id, p);
            if (ex != null) ex.getResponseHeaders().add("Set-Cookie", "Y=" + cookie);
            out.add(new Frame(0x01, 0, session).add(0, id).add(1, id).add(6, Integer.toString(a.number))
                    .add(24, "web" + a.number).add(59, "Y\t" + cookie));
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, List<String>> g : a.groups.entrySet())
                list.append(list.length() > 0 ? "\n" : "").append(g.getKey()).append(':').append(String.join(",", g.getValue()));
            out.add(new Frame(0x55, 0, session).add(87, list.toString()));
            return out;
        }
        String user = sessions.get(req.session);
        if (user == null) {
            out.add(new Frame(req.command, -1, req.session).add(16, "Session expired. Please log in again."));
            return out;
        }
        switch (req.command) {
        case 0x03:
            Presence p = online.get(user);
            if ("12".equals(req.get(10))) {
                p.hidden = true;
            } else {
                p.status = Integer.parseInt(req.get(10));
                p.message = req.get(19);
            }
            break;
        case 0x0a:
            out.add(statusFrame(user, req.session));
            break;
        case 0x06:
            String to = req.get(5);
            if (to == null || !accounts.containsKey(to)) {
                out.add(new Frame(0x06, -1, req.session).add(16, "No such user: " + to));
            } else {
                queues.computeIfAbsent(to, k -> new ArrayList<>()).add(new String[] {user, req.get(14)});
            }
            break;
        case 0x05:
            List<String[]> queue = queues.remove(user);
            if (queue != null)
                for (String[] m : queue) out.add(new Frame(0x06, 1, req.session).add(4, m[0]).add(14, m[1]));
            out.add(statusFrame(user, req.session));
            int mail = accounts.get(user).mail;
            if (mail > 0) out.add(new Frame(0x0b, 1, req.session).add(9, Integer.toString(mail)));
            break;
        case 0x02:
            sessions.remove(req.session);
            online.remove(user);
            out.add(new Frame(0x02, 0, req.session));
            break;
        default:
            break;
        }
        return out;
    }

    /** A 0x0a frame with each buddy of user who is online and not hidden. */
    private Frame statusFrame(String user, int session) {
        Frame f = new Frame(0x0a, 0, session);
        LinkedHashSet<String> buddies = new LinkedHashSet<>();
        for (List<String> g : accounts.get(user).groups.values()) buddies.addAll(g);
        for (String b : buddies) {
            Presence p = online.get(b);
            if (p == null || p.hidden) continue;
            f.add(7, b).add(10, Integer.toString(p.status));
            if (p.message != null) f.add(19, p.message);
            f.add(13, "1");
        }
        return f;
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        String accountsFile = "stubs/stub/accounts.txt", suite = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--accounts")) accountsFile = args[i + 1];
            else if (args[i].equals("--emulator")) suite = args[i + 1];
        }
        port = new MessengerServer(accountsFile).start(port);
        System.out.println("Messaging stand-in listening on 127.0.0.1:" + port);
        if (suite != null) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(port));
            org.microemu.app.Main.main(new String[] {suite});
        }
    }
}
