/*
 * Stand-in for the messenger's gateway server, written from the client's own code (what it sends
 * and what it parses), not the real server. This file: the listeners. The socket port speaks the
 * line protocol (one "key=value;" request a line, "#" result lines, pushed event lines); the HTTP
 * port serves the resources (ResourceURL) and the HTTP form of the protocol at /dispatch.
 */
package gatewaystub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public final class Gateway {

    /** A client that is gone this long (socket closed and not recovered, or HTTP not polling) is signed out. */
    private static final long MAX_IDLE = 120000L;

    private final State state;
    private final Dispatch dispatch;
    private final Resources resources;
    private final int socketPortWanted, resourcePortWanted;
    private int httpDispatchPortWanted = -1;
    private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
    private volatile boolean stopped;
    private int socketPort, resourcePort, httpDispatchPort = -1;

    public Gateway(int socketPort, int resourcePort, String accountsFile) {
        socketPortWanted = socketPort;
        resourcePortWanted = resourcePort;
        state = new State(accountsFile);
        dispatch = new Dispatch(state, this);
        resources = new Resources(state, dispatch);
    }

    /**
     * Also serves /dispatch (and the resources) on this port, e.g. 80: the client's first HTTP
     * request goes to port 80 of the AppServer host. Call before start(); 0 picks a free port.
     */
    public void setHttpDispatchPort(int port) {
        httpDispatchPortWanted = port;
    }

    public void start() throws IOException {
        state.load();
        ServerSocket socket = listen(socketPortWanted);
        ServerSocket http = listen(resourcePortWanted);
        socketPort = socket.getLocalPort();
        resourcePort = http.getLocalPort();
        thread("gateway-socket-accept", acceptLoop(socket, false));
        thread("gateway-http-accept", acceptLoop(http, true));
        if (httpDispatchPortWanted >= 0) {
            ServerSocket extra = listen(httpDispatchPortWanted);
            httpDispatchPort = extra.getLocalPort();
            thread("gateway-http-accept", acceptLoop(extra, true));
        }
        thread("gateway-expiry", new Runnable() {
            public void run() {
                while (!stopped) {
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    dispatch.expireIdle(MAX_IDLE);
                }
            }
        });
        System.out.println("Gateway stand-in listening on 127.0.0.1: socket " + socketPort + ", http " + resourcePort
                + (httpDispatchPort >= 0 ? ", http " + httpDispatchPort : ""));
    }

    public void stop() {
        stopped = true;
        synchronized (servers) {
            for (ServerSocket s : servers) {
                try {
                    s.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
            servers.clear();
        }
        synchronized (dispatch) {
            for (State.Client c : state.clients.values()) {
                if (c.conn != null) {
                    c.conn.close();
                }
            }
        }
    }

    public int getSocketPort() {
        return socketPort;
    }

    public int getResourcePort() {
        return resourcePort;
    }

    private volatile String tip = System.getProperty("gatewaystub.tip", "");
    private volatile String survey = System.getProperty("gatewaystub.survey", "");

    /** The tip request_dyk answers; "" (the default) answers none. */
    public void setTip(String text) {
        tip = text;
    }

    String getTip() {
        return tip;
    }

    /** The survey link request_survey offers; "" (the default) offers none. */
    public void setSurvey(String url) {
        survey = url;
    }

    String getSurvey() {
        return survey;
    }

    private volatile String update = System.getProperty("gatewaystub.update", "");

    /** The download link of a newer client that check answers with; "" (the default) offers none. */
    public void setUpdate(String url) {
        update = url;
    }

    String getUpdate() {
        return update;
    }

    /** While set, new client sockets are closed at once, as an unreachable host (set by the tests). */
    private volatile boolean refusing;

    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    /** Resource paths starting with this are answered 404 (set by the tests). */
    private volatile String unavailable = "\u0000";

    /** Closes every client's socket, as a lost network would (the sessions stay). */
    public void dropConnections() {
        synchronized (dispatch) {
            for (State.Client c : state.clients.values()) {
                if (c.conn != null) {
                    c.conn.close();
                }
            }
        }
    }

    /** While set, socket requests are read and left unanswered (set by the tests). */
    private volatile boolean silent;

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Makes the resource host answer 404 for paths starting with the prefix; null serves all again. */
    public void setUnavailable(String pathPrefix) {
        unavailable = pathPrefix == null ? "\u0000" : pathPrefix;
    }

    /** The requests received so far with the given e_action, oldest first. */
    public List<Map<String, String>> received(String action) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        synchronized (dispatch) {
            for (Map<String, String> p : dispatch.received) {
                if (action.equals(p.get("e_action"))) {
                    found.add(p);
                }
            }
        }
        return found;
    }

    /** The extra HTTP port, or -1 when none was asked for. */
    public int getHttpDispatchPort() {
        return httpDispatchPort;
    }

    /** Arguments: [socketPort [resourcePort [accountsFile [httpDispatchPort]]]], defaults 5110 and 5180. */
    public static void main(String[] args) throws Exception {
        int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : 5110;
        int resourcePort = args.length > 1 ? Integer.parseInt(args[1]) : 5180;
        String file = args.length > 2 && args[2].length() > 0 ? args[2] : null;
        Gateway g = new Gateway(socketPort, resourcePort, file);
        if (args.length > 3) {
            g.setHttpDispatchPort(Integer.parseInt(args[3]));
        }
        g.start();
        while (true) {
            Thread.sleep(60000L);
        }
    }

    private ServerSocket listen(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        synchronized (servers) {
            servers.add(s);
        }
        return s;
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private Runnable acceptLoop(final ServerSocket server, final boolean http) {
        return new Runnable() {
            public void run() {
                while (!stopped) {
                    final Socket s;
                    try {
                        s = server.accept();
                    } catch (IOException e) {
                        if (!stopped) {
                            System.err.println("gateway stand-in: accept failed: " + e);
                        }
                        return;
                    }
                    if (!http && refusing) {
                        try {
                            s.close();
                        } catch (IOException e) {
                            // closed anyway
                        }
                        continue;
                    }
                    thread(http ? "gateway-http" : "gateway-socket", new Runnable() {
                        public void run() {
                            try {
                                if (http) {
                                    serveHttp(s);
                                } else {
                                    serveSocket(s);
                                }
                            } catch (IOException e) {
                                // the client went away
                            } finally {
                                try {
                                    s.close();
                                } catch (IOException e) {
                                    // closed anyway
                                }
                            }
                        }
                    });
                }
            }
        };
    }

    // ---- socket protocol ----

    /** One client socket; everything written to it goes through one writer thread, in order. */
    static final class SocketConn {
        final Socket socket;
        volatile State.Client client;
        private final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<byte[]>();
        private static final byte[] CLOSE = new byte[0];

        SocketConn(Socket socket) {
            this.socket = socket;
        }

        void send(byte[] data) {
            out.add(data);
        }

        void close() {
            out.add(CLOSE);
        }

        void writeLoop() {
            try {
                OutputStream os = socket.getOutputStream();
                while (true) {
                    byte[] b = out.take();
                    if (b == CLOSE) {
                        break;
                    }
                    os.write(b);
                    if (out.isEmpty()) {
                        os.flush();
                    }
                }
            } catch (IOException e) {
                // the client went away
            } catch (InterruptedException e) {
                // stopping
            }
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
    }

    private void serveSocket(Socket s) throws IOException {
        final SocketConn conn = new SocketConn(s);
        synchronized (dispatch) {
            conn.client = state.newClient(false);
            conn.client.conn = conn;
        }
        thread("gateway-socket-writer", new Runnable() {
            public void run() {
                conn.writeLoop();
            }
        });
        InputStream in = new BufferedInputStream(s.getInputStream());
        try {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b != '\n') {
                    line.write(b);
                    continue;
                }
                String text = new String(line.toByteArray(), "ISO-8859-1").trim();
                line.reset();
                if (text.length() == 0) {
                    continue;
                }
                Dispatch.Req r = new Dispatch.Req(parse(text, ';'), false);
                r.conn = conn;
                r.client = conn.client;
                if (silent) {
                    continue;
                }
                dispatch.process(r);
            }
        } finally {
            dispatch.disconnected(conn);
            conn.close();
        }
    }

    /** Splits "k=v;k=v;" (or "k=v&k=v") into URL-decoded values; keys stay as sent. */
    static Map<String, String> parse(String text, char separator) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            String pair = text.substring(start, end);
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = pair.substring(0, eq).trim();
                String value = pair.substring(eq + 1);
                // a binary field is base64 with only + / = escaped: no decoding turns its + into spaces
                p.put(key, key.equals("e_data") ? value.replace("%2B", "+").replace("%2F", "/").replace("%3D", "=")
                        : State.dec(value));
            }
            start = end + 1;
        }
        return p;
    }

    // ---- HTTP: resources and the dispatch form of the protocol ----

    private void serveHttp(Socket s) throws IOException {
        s.setSoTimeout(30000);
        InputStream in = new BufferedInputStream(s.getInputStream());
        String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            return;
        }
        String method = parts[0].toUpperCase();
        String target = parts[1];
        if (target.startsWith("http://")) {
            int slash = target.indexOf('/', 7);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        Map<String, String> headers = new HashMap<String, String>();
        String h;
        while ((h = readLine(in)) != null && h.length() > 0) {
            int colon = h.indexOf(':');
            if (colon > 0) {
                headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
        }
        byte[] body = readBody(in, s, headers);
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String pathParams = "";
        int semi = path.indexOf(';');
        if (semi >= 0) {
            pathParams = path.substring(semi + 1);
            path = path.substring(0, semi);
        }
        OutputStream out = s.getOutputStream();
        if (path.equals("/dispatch")) {
            Map<String, String> p = parse(new String(body, "ISO-8859-1"), '&');
            Dispatch.Req r = new Dispatch.Req(p, true);
            String id = cookie(headers.get("cookie"));
            id = id != null ? id : cookie(pathParams);
            id = id != null ? id : p.get("gwsid");
            synchronized (dispatch) {
                r.client = id == null ? null : state.clients.get(id);
                if (r.client == null) {
                    r.client = state.newClient(true);
                }
            }
            byte[] response = dispatch.process(r);
            StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\n");
            for (Map.Entry<String, String> e : r.result.entrySet()) {
                head.append(e.getKey()).append(": ").append(headerValue(e.getValue())).append("\r\n");
            }
            head.append("Set-Cookie: gwsid=").append(r.client.id).append("; Path=/\r\n");
            respond(out, head, r.fileAction() ? "application/octet-stream" : "text/plain", response);
        } else {
            Object[] res = (method.equals("GET") || method.equals("HEAD")) && !path.startsWith(unavailable)
                    ? resources.get(path) : null;
            if (res == null) {
                respond(out, new StringBuilder("HTTP/1.1 404 Not Found\r\n"), "text/plain", State.ascii("not found\n"));
            } else {
                byte[] data = (byte[]) res[1];
                respond(out, new StringBuilder("HTTP/1.1 200 OK\r\n"), (String) res[0],
                        method.equals("HEAD") ? null : data, data.length);
            }
        }
    }

    private static void respond(OutputStream out, StringBuilder head, String type, byte[] body) throws IOException {
        respond(out, head, type, body, body.length);
    }

    private static void respond(OutputStream out, StringBuilder head, String type, byte[] body, int length)
            throws IOException {
        head.append("Content-Type: ").append(type).append("\r\n");
        head.append("Content-Length: ").append(length).append("\r\n");
        head.append("Cache-Control: no-cache\r\nConnection: close\r\n\r\n");
        out.write(State.ascii(head.toString()));
        if (body != null) {
            out.write(body);
        }
        out.flush();
    }

    /** Header values are read raw by the client: plain ASCII on one line. */
    private static String headerValue(String v) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            sb.append(c < ' ' || c > '~' ? '?' : c);
        }
        return sb.toString();
    }

    private static String cookie(String list) {
        if (list == null) {
            return null;
        }
        for (String c : list.split(";")) {
            int eq = c.indexOf('=');
            if (eq > 0 && c.substring(0, eq).trim().equalsIgnoreCase("gwsid")) {
                return c.substring(eq + 1).trim();
            }
        }
        return null;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                b.write(c);
            }
        }
        if (c == -1 && b.size() == 0) {
            return null;
        }
        return new String(b.toByteArray(), "ISO-8859-1");
    }

    /**
     * Reads a chunked or Content-Length body. A client may declare a Content-Length that leaves out
     * a streamed upload (ServerConnection.sendViaHttp counts only the form part), so bytes that keep
     * coming after it within a moment are taken as well.
     */
    private static byte[] readBody(InputStream in, Socket s, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            String size;
            while ((size = readLine(in)) != null) {
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (n == 0) {
                    while ((size = readLine(in)) != null && size.length() > 0) {
                        // trailers
                    }
                    break;
                }
                copy(in, body, n);
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(headers.get("content-length").trim()));
            String form = new String(body.toByteArray(), "ISO-8859-1");
            if (form.endsWith("e_data=")) {
                s.setSoTimeout(1000);
                byte[] buf = new byte[8192];
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        body.write(buf, 0, n);
                    }
                } catch (SocketTimeoutException e) {
                    // no more
                }
                s.setSoTimeout(30000);
            }
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int r = in.read(buf, 0, Math.min(buf.length, n));
            if (r < 0) {
                throw new IOException("body cut short");
            }
            out.write(buf, 0, r);
            n -= r;
        }
    }
}
