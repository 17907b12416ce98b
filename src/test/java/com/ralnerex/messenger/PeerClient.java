package com.ralnerex.messenger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A second user in test code: speaks the client's socket protocol (one "key=value;" request a
 * line, "#" result lines matched by e_cid, pushed "code:time:pid:network:k=v;" event lines) to
 * the gateway stand-in, so a test can act as the other side of a contact list or a chat.
 */
public final class PeerClient {

    /** One pushed event line. */
    public static final class Event {
        public final int code;
        public final String pid, network;
        /**
         * Values arrive already URL-decoded as UTF-8; a key that appears twice keeps its last
         * value.
         */
        public final Map<String, String> params;

        Event(int code, String pid, String network, Map<String, String> params) {
            this.code = code;
            this.pid = pid;
            this.network = network;
            this.params = params;
        }

        /** The value of a parameter, or null. */
        public String get(String key) {
            return params.get(key);
        }

        public String toString() {
            return code + ":" + pid + ":" + network + ":" + params;
        }
    }

    private final Socket socket;
    private final OutputStream out;
    private final Map<String, Map<String, String>> results = new HashMap<String, Map<String, String>>();
    private final List<Event> events = new ArrayList<Event>();
    /**
     * Numbers the requests so each e_cid is unique; it is only changed under this object's lock.
     */
    private int counter;
    /**
     * Null until a login succeeds; request then reads network and hash to fill in missing
     * e_network and e_hash.
     */
    private String network, user, hash;

    public PeerClient(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        out = socket.getOutputStream();
        // Bytes are read as ISO-8859-1, the same charset requests are written in. Values are
        // percent-encoded, so non-ASCII text travels as escapes and decode restores it.
        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        received(line);
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "peer-client");
        // As a daemon the reader never keeps the JVM alive; it ends when readLine returns null or
        // throws, for example after close.
        reader.setDaemon(true);
        reader.start();
    }

    /** Connects to the gateway stand-in the app talks to. */
    public static PeerClient connect(AppDriver app) throws IOException {
        return new PeerClient(app.getGateway().getSocketPort());
    }

    /**
     * A result replaces any earlier one with the same e_cid. An event line needs four colon-ended
     * head fields, and the second one (the time) is dropped. Lines with fewer colons or a
     * non-numeric code are ignored. Example: "3:0:p1:MSN:from=a%40b;msg=hi" gives code 3, pid
     * "p1", network "MSN", from "a@b" and msg "hi".
     */
    private void received(String line) {
        if (line.startsWith("#")) {
            Map<String, String> r = parse(line.substring(1));
            synchronized (this) {
                results.put(r.get("e_cid"), r);
                notifyAll();
            }
            return;
        }
        String[] head = new String[4];
        int start = 0;
        for (int i = 0; i < 4; i++) {
            int colon = line.indexOf(':', start);
            if (colon < 0) {
                return;
            }
            head[i] = line.substring(start, colon);
            start = colon + 1;
        }
        Event e;
        try {
            e = new Event(Integer.parseInt(head[0]), head[2], head[3], parse(line.substring(start)));
        } catch (NumberFormatException ex) {
            return;
        }
        synchronized (this) {
            events.add(e);
            notifyAll();
        }
    }

    /**
     * A pair is kept only when its '=' lies after the pair's start and before its ';'. So in
     * "a=1;b=;c;=x" you get a to "1" and b to "", while "c" and "=x" are skipped. A trailing ';'
     * is harmless because start then passes the end.
     */
    private static Map<String, String> parse(String text) {
        Map<String, String> p = new HashMap<String, String>();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(';', start);
            if (end < 0) {
                end = text.length();
            }
            int eq = text.indexOf('=', start);
            if (eq > start && eq < end) {
                p.put(text.substring(start, eq), decode(text.substring(eq + 1, end)));
            }
            start = end + 1;
        }
        return p;
    }

    /**
     * A value that is not valid percent-encoding is kept as received, so one bad value does not
     * drop the line.
     */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Sends a request and waits for its result line. The signed-in session's e_hash and e_network
     * are added when the request lacks them.
     */
    public Map<String, String> request(Hashtable params) throws IOException, InterruptedException {
        // Works on a copy so the caller's table is not changed by the added e_cid, e_hash and
        // e_network.
        Hashtable p = new Hashtable(params);
        String cid;
        synchronized (this) {
            cid = "peer-" + (++counter);
        }
        p.put("e_cid", cid);
        // An e_hash or e_network given by the caller wins over the stored session.
        if (hash != null && !p.containsKey("e_hash")) {
            p.put("e_hash", hash);
        }
        if (network != null && !p.containsKey("e_network")) {
            p.put("e_network", network);
        }
        StringBuffer line = new StringBuffer();
        for (Enumeration e = p.keys(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            line.append(k).append('=').append(encode((String) p.get(k))).append(';');
        }
        // Locking on the stream keeps lines sent from two threads at once from interleaving.
        synchronized (out) {
            out.write(line.append('\n').toString().getBytes("ISO-8859-1"));
            out.flush();
        }
        // The 10 s limit is for the whole wait. wait(left) also wakes for other results and
        // events, so the loop rechecks its own key and recomputes the time left. The found result
        // is removed so results does not grow.
        long end = System.currentTimeMillis() + 10000L;
        synchronized (this) {
            while (!results.containsKey(cid)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("no result for " + p.get("e_action"));
                }
                wait(left);
            }
            return results.remove(cid);
        }
    }

    /** Sends a request written "e_action=x;k=v;…" (values plain, not encoded). */
    public Map<String, String> request(String query) throws IOException, InterruptedException {
        Hashtable p = new Hashtable();
        int start = 0;
        while (start < query.length()) {
            int end = query.indexOf(';', start);
            if (end < 0) {
                end = query.length();
            }
            int eq = query.indexOf('=', start);
            if (eq > start && eq < end) {
                p.put(query.substring(start, eq), query.substring(eq + 1, end));
            }
            start = end + 1;
        }
        return request(p);
    }

    private static String encode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Signs in a network account (the stand-in creates it at its first sign-in); returns the session hash. */
    public String login(String network, String user, String password) throws IOException, InterruptedException {
        Hashtable p = new Hashtable();
        p.put("e_action", "login");
        p.put("e_network", network);
        p.put("e_user", user);
        p.put("e_password", password);
        p.put("e_status", "NLN");
        Map<String, String> r = request(p);
        if (!"OK".equals(r.get("e_result"))) {
            throw new AssertionError("login of " + user + " failed: " + r.get("e_error"));
        }
        // Stored only after an OK result, so a failed login leaves the earlier session in place.
        this.network = network;
        this.user = user;
        this.hash = r.get("e_hash");
        return hash;
    }

    /** Creates (create=true) or signs in a master account; returns the result line. */
    public Map<String, String> master(String user, String password, boolean create)
            throws IOException, InterruptedException {
        Hashtable p = new Hashtable();
        p.put("e_action", create ? "ea_create" : "ea_login");
        p.put("e_network", "MASTER");
        p.put("e_user", user);
        p.put("e_password", password);
        return request(p);
    }

    public String getUser() {
        return user;
    }

    /** Waits for an event with this code (and, if key is not null, key=value), takes it off the list and returns it. */
    public Event waitForEvent(int code, String key, String value, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (this) {
            while (true) {
                for (Iterator<Event> it = events.iterator(); it.hasNext();) {
                    Event e = it.next();
                    if (e.code == code && (key == null || value.equals(e.get(key)))) {
                        it.remove();
                        return e;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("waited " + timeoutMillis + " ms for event " + code
                            + (key == null ? "" : " " + key + "=" + value) + ", got " + events);
                }
                wait(left);
            }
        }
    }

    public Event waitForEvent(int code, long timeoutMillis) throws InterruptedException {
        return waitForEvent(code, null, null, timeoutMillis);
    }

    /** Forgets the events received so far. */
    public synchronized void clearEvents() {
        events.clear();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closed anyway
        }
    }
}
