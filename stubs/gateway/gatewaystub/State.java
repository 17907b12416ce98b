/*
 * Stand-in for the messenger's gateway server, written from the client's own code (what it sends
 * and what it parses), not the real server. This file: the accounts, sessions and posts it keeps,
 * and the accounts file they are saved to.
 */
package gatewaystub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class State {

    static final String DEFAULT_GROUP = "Friends";

    /** A master account ("MASTER" network): the hidden account that holds the network logins. */
    static final class Master {
        String user, password, hash, clientHash, email = "", profile = "", gender = "", age = "";
        final List<Login> logins = new ArrayList<Login>();
        Client client;

        Login login(String service, String user) {
            for (Login l : logins) {
                if (l.service.equalsIgnoreCase(service) && l.user.equalsIgnoreCase(user)) {
                    return l;
                }
            }
            return null;
        }
    }

    /** A network account stored under a master account. */
    static final class Login {
        String service, user, password;
        boolean signin = true;
    }

    /** A user of one network (MSN, YAHOO, ...), known once it signed in. */
    static final class NetUser {
        String net, user, password = "", screen, cs = "", status = "FLN", dp;
        final Map<String, String> added = new LinkedHashMap<String, String>(); // contact key -> group
        final Set<String> removed = new LinkedHashSet<String>();
        final Set<String> blocked = new LinkedHashSet<String>();
        final List<Post> posts = new ArrayList<Post>();
        boolean lifestream = true; // on until the account turns it off, as the client shows it
        int limit = 10;
        Session session;

        String key() {
            return State.key(net, user);
        }
    }

    /** A signed-in network account; its hash is the session id the client sends as e_hash. */
    static final class Session {
        String hash, pid;
        NetUser user;
        Client client;
    }

    /** The server side of one client: what survives a dropped socket until the client recovers. */
    static final class Client {
        String id;
        boolean http;
        Master master;
        final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
        final LinkedList<Event> pending = new LinkedList<Event>();
        final ArrayDeque<Event> history = new ArrayDeque<Event>();
        Gateway.SocketConn conn;
        long lastSeen = System.currentTimeMillis();

        void push(Event e) {
            if (!http && conn != null) {
                conn.send(e.bytes());
                history.addLast(e);
                if (history.size() > 300) {
                    history.removeFirst();
                }
            } else {
                pending.addLast(e);
                if (pending.size() > 5000) {
                    pending.removeFirst();
                }
            }
        }

        /** After a socket client came back: re-sends what it may have missed, then the queue. */
        void flush(long ackTime) {
            if (conn == null) {
                return;
            }
            if (ackTime > 0) {
                for (Event e : history) {
                    if (e.time > ackTime) {
                        conn.send(e.bytes());
                    }
                }
            }
            while (!pending.isEmpty()) {
                push(pending.removeFirst());
            }
        }
    }

    /** One pushed line: code:time:pid:network:k=v;k=v; */
    static final class Event {
        final int code;
        final long time;
        final String pid, net;
        final Map<String, String> params = new LinkedHashMap<String, String>();

        Event(int code, long time, String pid, String net) {
            this.code = code;
            this.time = time;
            this.pid = pid == null ? "" : pid;
            this.net = net;
        }

        Event p(String k, String v) {
            if (v != null) {
                params.put(k, v);
            }
            return this;
        }

        String line() {
            StringBuilder sb = new StringBuilder();
            sb.append(code).append(':').append(time).append(':').append(pid).append(':').append(net).append(':');
            for (Map.Entry<String, String> e : params.entrySet()) {
                sb.append(e.getKey()).append('=').append(enc(e.getValue())).append(';');
            }
            return sb.toString();
        }

        byte[] bytes() {
            return ascii(line() + "\n");
        }
    }

    static final class Post {
        String id, type, body, link, title;
        long date;
        NetUser owner;
        final List<String[]> comments = new ArrayList<String[]>(); // author id, author name, date, body
        final Set<String> likes = new LinkedHashSet<String>();
    }

    static final class Room {
        String id, net;
        final Set<String> members = new LinkedHashSet<String>(); // user keys
        final Set<String> invited = new LinkedHashSet<String>();
    }

    static final class Offline {
        String net, to, from, msg;
        long time;
    }

    static final class StoredFile {
        byte[] data;
        String type;
    }

    final Map<String, Master> masters = new LinkedHashMap<String, Master>(); // lower-case user
    final Map<String, NetUser> users = new LinkedHashMap<String, NetUser>(); // NET/lower-case user
    final Map<String, Session> sessions = new HashMap<String, Session>(); // hash
    final Map<String, Client> clients = new HashMap<String, Client>(); // id (HTTP cookie)
    final Map<String, Post> posts = new HashMap<String, Post>();
    final Map<String, Room> rooms = new HashMap<String, Room>(); // NET/room
    final List<Offline> offline = new ArrayList<Offline>();
    final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
    private final SecureRandom random = new SecureRandom();
    private final File file;
    private long lastTime;
    private int counter;
    boolean dirty;

    State(String accountsFile) {
        file = accountsFile == null ? null : new File(accountsFile);
    }

    static String key(String net, String user) {
        return net.toUpperCase() + "/" + user.toLowerCase();
    }

    /** Event times: epoch milliseconds, strictly increasing. */
    synchronized long now() {
        long t = System.currentTimeMillis();
        lastTime = t > lastTime ? t : lastTime + 1;
        return lastTime;
    }

    String token(int len) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    String nextId(String prefix) {
        return prefix + (++counter);
    }

    Client newClient(boolean http) {
        Client c = new Client();
        c.id = token(20);
        c.http = http;
        clients.put(c.id, c);
        return c;
    }

    NetUser user(String net, String name) {
        return users.get(key(net, name));
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] ascii(String s) {
        try {
            return s.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- accounts file: one record a line, tab-separated, every field URL-encoded ----

    private static String join(Iterable<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String s : items) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(enc(s));
        }
        return sb.toString();
    }

    private static List<String> split(String s) {
        List<String> out = new ArrayList<String>();
        if (s.length() > 0) {
            for (String part : s.split(",", -1)) {
                out.add(dec(part));
            }
        }
        return out;
    }

    void load() throws IOException {
        if (file == null || !file.exists()) {
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String[] raw = line.split("\t", -1);
                String[] f = new String[raw.length];
                for (int i = 0; i < raw.length; i++) {
                    f[i] = dec(raw[i]);
                }
                if (f[0].equals("M") && f.length >= 10) {
                    Master m = new Master();
                    m.user = f[1];
                    m.password = f[2];
                    m.hash = f[3];
                    m.clientHash = f[4];
                    m.email = f[5];
                    m.profile = f[6];
                    m.gender = f[7];
                    m.age = f[8];
                    for (String l : split(f[9])) {
                        List<String> lf = split(l);
                        Login login = new Login();
                        login.service = lf.get(0);
                        login.user = lf.get(1);
                        login.password = lf.get(2);
                        login.signin = "true".equals(lf.get(3));
                        m.logins.add(login);
                    }
                    masters.put(m.user.toLowerCase(), m);
                } else if (f[0].equals("N") && f.length >= 9) {
                    NetUser u = new NetUser();
                    u.net = f[1];
                    u.user = f[2];
                    u.password = f[3];
                    u.screen = f[4];
                    u.cs = f[5];
                    for (String a : split(f[6])) {
                        List<String> af = split(a);
                        u.added.put(af.get(0), af.get(1));
                    }
                    u.removed.addAll(split(f[7]));
                    u.blocked.addAll(split(f[8]));
                    users.put(u.key(), u);
                } else if (f[0].equals("Q") && f.length >= 6) {
                    Offline o = new Offline();
                    o.net = f[1];
                    o.to = f[2];
                    o.from = f[3];
                    o.time = Long.parseLong(f[4]);
                    o.msg = f[5];
                    offline.add(o);
                }
            }
        } finally {
            in.close();
        }
    }

    void saveIfDirty() {
        if (file == null || !dirty) {
            return;
        }
        dirty = false;
        try {
            File tmp = new File(file.getPath() + ".tmp");
            Writer out = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
            try {
                for (Master m : masters.values()) {
                    List<String> logins = new ArrayList<String>();
                    for (Login l : m.logins) {
                        List<String> lf = new ArrayList<String>();
                        lf.add(l.service);
                        lf.add(l.user);
                        lf.add(l.password);
                        lf.add(String.valueOf(l.signin));
                        logins.add(join(lf));
                    }
                    row(out, "M", m.user, m.password, m.hash, m.clientHash, m.email, m.profile, m.gender, m.age,
                            join(logins));
                }
                for (NetUser u : users.values()) {
                    List<String> added = new ArrayList<String>();
                    for (Map.Entry<String, String> a : u.added.entrySet()) {
                        List<String> af = new ArrayList<String>();
                        af.add(a.getKey());
                        af.add(a.getValue());
                        added.add(join(af));
                    }
                    row(out, "N", u.net, u.user, u.password, u.screen, u.cs, join(added), join(u.removed),
                            join(u.blocked));
                }
                for (Offline o : offline) {
                    row(out, "Q", o.net, o.to, o.from, String.valueOf(o.time), o.msg);
                }
            } finally {
                out.close();
            }
            if (!tmp.renameTo(file)) {
                file.delete();
                tmp.renameTo(file);
            }
        } catch (IOException e) {
            System.err.println("gateway stand-in: cannot save " + file + ": " + e);
        }
    }

    private static void row(Writer out, String... fields) throws IOException {
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                out.write('\t');
            }
            out.write(enc(fields[i] == null ? "" : fields[i]));
        }
        out.write('\n');
    }
}
