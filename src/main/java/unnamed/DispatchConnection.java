/*
 * Runs a background worker that carries chat requests to a dispatch server, either as HTTP POSTs
 * (transport 1) or as lines on a stream socket (transport 2), and passes replies and server events
 * to a ChatController. The constructor starts the thread, and run first sends a "check" request to
 * a fixed host to learn the real server and port, then enters pollLoop against that server. Public
 * helpers build Hashtable requests keyed by e_action and queue them through send. The outgoing
 * queue is both the work list and the monitor that wakes the loop. Each written request waits in
 * pending until handleResponse pairs the oldest one with a reply, and stale or failed links go
 * through recover, which replays the session with the stored credentials and hash.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * Owns one worker thread per instance, so callers only queue work through send and the public
 * helpers and never touch the connection directly.
 */
public final class DispatchConnection implements Runnable {
    // {code, display name, resource key}
    public static String[][] STATUS_TABLE = new String[][]{
            {"NLN", "Online", "status_normal"},
            {"AWY", "Away", "status_away"},
            {"BSY", "Busy", "status_busy"},
            {"BRB", "Be right back", "status_away"},
            {"PHN", "On the phone", "status_away"},
            {"LUN", "Out to lunch", "status_away"},
            {"HDN", "Invisible", "status_offline"},
            {"FLN", "Offline", "status_offline"}
    };

    private final String device;
    private final String operator;
    /**
     * Requests waiting to be written, in order. It is also the lock and wait/notify monitor shared
     * by send, stop, the check handshake and pollLoop.
     */
    private final RingBuffer outgoing;
    /**
     * Requests already written and awaiting a reply. handleResponse removes the oldest for each
     * reply, so replies must arrive in request order.
     */
    private final RingBuffer pending;
    /**
     * 1 selects HTTP POSTs with polling, and 2 selects a persistent socket with pings.
     */
    private int transport;
    /**
     * Once set by stop or at the end of run, send rejects new requests, while pollLoop still
     * drains what is already queued.
     */
    private volatile boolean stopped;
    /**
     * Set only after run has finished its final cleanup.
     */
    public volatile boolean started;
    private volatile boolean connected;
    private ChatController listener;
    /**
     * Holds only the name=value part of the last Set-Cookie header. It goes out as a Cookie header
     * over HTTP and as a Cookie field over the socket.
     */
    private String cookie;
    /**
     * Starts as "" so the first e_time in a reply is accepted. handleEvent overwrites it on every
     * event, and each outgoing request carries it as e_time.
     */
    private String serverTime;
    /**
     * Milliseconds the HTTP loop waits on an empty queue before polling. Activity resets it to
     * 2000.
     */
    private int pollInterval;
    private String server;
    private String port;
    public String updateInfo;
    /**
     * Static and never reset, so the cnt query value keeps rising across all instances, one step
     * per HTTP attempt.
     */
    private static int requestCount;
    /**
     * Counts recover calls made with a known session hash since the last successful send. While it
     * is above zero, send tells the listener a reconnect is in progress.
     */
    private int recoverAttempts;
    /**
     * Credentials, network and session hash are static, so every instance shares the values stored
     * by the latest login and login reply. recover reads them to rebuild the session.
     */
    private static String username;
    private static String password;
    private static String network;
    private static String sessionHash;
    /**
     * Set when the listener has been told about reconnecting, so resetRecovery calls
     * clearReconnect only in that case.
     */
    private boolean recoveryNotified;
    /**
     * While true, pollLoop keeps queued requests in place and sleeps in 2-second steps instead of
     * sending.
     */
    public boolean paused;
    /**
     * -1 means no reply is being timed. Otherwise it holds the time a socket request went out
     * while the link looked stale. After 20 seconds pollLoop recovers.
     */
    private long pendingSince;
    private Connection connection;
    private ResponseReader reader;
    private OutputStream output;

    public DispatchConnection(int transport, ChatController listener) {
        started = false;
        stopped = false;
        connected = false;
        pendingSince = -1;
        recoverAttempts = 0;
        this.transport = transport;
        this.listener = listener;
        outgoing = new RingBuffer();
        pending = new RingBuffer();
        ResourceManager rsrc = ResourceManager.getInstance();
        device = rsrc.getSetting("device");
        operator = rsrc.getSetting("operator");
        serverTime = "";
        // The worker starts at once, so every field run reads (device, operator, queues,
        // transport) is assigned above this line.
        new Thread(this).start();
    }

    /**
     * Sends one request as a form-encoded POST and treats the response headers as the reply. The
     * reply is handed straight to handleResponse, so this returns true only when an e_result
     * header came back.
     */
    private boolean sendHttp(Hashtable m, String url) {
        int i;
        // Any request other than a poll counts as activity and brings the polling delay back to
        // its shortest value.
        if (m != null && !m.get("e_action").equals("poll"))
            pollInterval = 2000;
        Hashtable httpHeader = new Hashtable();
        this.listener.pageDown();
        if (serverTime != null)
            m.put("e_time", serverTime);
        StringBuffer data = new StringBuffer();
        boolean prev = true;
        for (Enumeration e = m.keys(); e.hasMoreElements(); ) {
            if (!prev)
                data.append("&");
            else
                prev = false;
            String key = (String) e.nextElement();
            String value = urlEncode((String) m.get(key));
            data.append((new StringBuffer()).append(key).append("=").append(value).toString());
        }
        // Keys go out unencoded and values are percent-encoded by urlEncode, so the body is ASCII.
        // Example: {e_action=poll} becomes "e_action=poll".
        byte[] postData = data.toString().getBytes();
        OutputStream sos = null;
        HttpConnection connection = null;
        try {
            // Mode 3 is Connector.READ_WRITE, and the true flag asks for timeout exceptions. The
            // cnt counter makes each URL distinct.
            connection = (HttpConnection) Connector.open((new StringBuffer()).append(url).append("?cnt=").append(requestCount++).toString(), 3, true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            sos = connection.openOutputStream();
            sos.write(postData);
            ResponseReader reader = new ResponseReader(connection.openInputStream(), this);
            reader.setReading(false);
            String key;
            // i advances only inside the put call, and reading stops at the first null key. Names
            // are lowercased, so handleResponse looks up keys such as set-cookie in lowercase.
            for (i = 0; (key = connection.getHeaderFieldKey(i)) != null; ) {
                httpHeader.put(key.toLowerCase(), connection.getHeaderField(i++));
            }
            // The request is added just before handleResponse removes the oldest pending entry,
            // which keeps request and reply paired.
            pending.addLast(m);
            // A response without e_result is turned into an IOException, which the catch below
            // reports as failure.
            if (!(httpHeader.get("e_result") == null)) {
                this.handleResponse(httpHeader);
                return true;
            }
            throw new IOException("Invalid server response");
        } catch (IOException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        } finally {
            if (sos != null) {
                try {
                    sos.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Writes one request as "key=value;" pairs ended by a newline. The reply arrives later through
     * the socket reader, not through this return value.
     */
    private boolean sendSocket(Hashtable data) {
        this.listener.pageDown();
        // With no reader, or no data read for more than 10 seconds, the link is treated as
        // possibly stale.
        boolean needsRecover = this.reader == null || (System.currentTimeMillis() - this.reader.lastReadTime) > 10000;
        // Only ordinary requests start the 20-second reply timer. Login, logout and check are left
        // out, and a timer already running is not restarted.
        if (pendingSince == -1 && needsRecover &&
                !data.get("e_action").equals("login") && !data.get("e_action").equals("logout")
                && !data.get("e_action").equals("check")) {
            pendingSince = System.currentTimeMillis();
        }
        // When the socket is down this returns false without queuing anything in pending. pollLoop
        // then recovers and retries the same head item.
        if (!connected) {
            return false;
        }
        // Added before writing, so a reply racing back on the reader thread still finds its
        // request. On a write error it is taken back off.
        pending.addLast(data);
        try {
            if (serverTime != null) {
                data.put("e_time", serverTime);
            }
            // The cookie and e_time are put into the caller's map itself, so a retried request
            // carries them on the next attempt too.
            if (cookie != null) {
                data.put("Cookie", cookie);
            }
            for (Enumeration e = data.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                String value = (String) data.get(key);
                output.write((new StringBuffer()).append(key).append("=").append(urlEncode(value)).append(";").toString().getBytes());
            }
            // The newline ends the request. The server sees one request per line.
            output.write("\n".getBytes());
            output.flush();
            return true;
        } catch (IOException e) {
            pending.removeLast();
            return false;
        }
    }

    public final synchronized void disconnect() {
        connected = false;
    }

    private void openSocket(String url) {
        // Any previous reader, stream and connection are shut first, and the reply timer is
        // cleared because the new link starts fresh.
        closeConnections();
        pendingSince = -1;
        try {
            // connected becomes true only after the connection and both streams opened, and any
            // failure leaves it false.
            connection = Connector.open(url);
            reader = new ResponseReader(((StreamConnection) connection).openInputStream(), this);
            reader.setReading(true);
            output = ((StreamConnection) connection).openOutputStream();
        } catch (IOException e) {
            connected = false;
            return;
        } catch (SecurityException e) {
            connected = false;
            return;
        }
        connected = true;
    }

    /**
     * Called once per reply, from sendHttp or from the socket reader. It pairs the reply with the
     * oldest pending request, acts by that request's e_action, then records the cookie and the
     * server time.
     */
    public final void handleResponse(Hashtable response) {
        Hashtable request = (Hashtable) pending.removeFirst();
        // A good reply, or any reply to a recover, stops the stale-link timer.
        if (response.get("e_result").equals("OK") || request.get("e_action").equals("recover")) {
            pendingSince = -1;
        }
        // A failed login, or an OK that still carries e_error, disconnects that network. A good
        // login stores the session hash that recover needs later.
        if (request.get("e_action").equals("login")) {
            if (!response.get("e_result").equals("OK") || !(response.get("e_error") == null)) {
                listener.disconnect((String) request.get("e_network"), true, false);
            } else {
                listener.setNickname((String) request.get("e_network"), (String) response.get("e_hash"));
                synchronized (this) {
                    sessionHash = (String) response.get("e_hash");
                }
            }
        } else if (request.get("e_action").equals("check")) {
            // Server and port are written under the outgoing lock and waiters are woken, which
            // ends the wait in run during the socket handshake.
            synchronized (outgoing) {
                server = (String) response.get("e_server");
                port = (String) response.get("e_port");
                outgoing.notifyAll();
            }
            if (response.get("e_result").equals("OK")) {
                String status = (String) response.get("e_status");
                String error = (String) response.get("e_error");
                synchronized (this) {
                    updateInfo = (String) response.get("e_update");
                }
                // Status "1" shows an error only if one is given, with false as the second
                // argument. Status "2" always calls updateMessage with true.
                if (status.equals("1")) {
                    if (!(error == null)) {
                        listener.updateMessage(error, false);
                    }
                } else if (status.equals("2")) {
                    listener.updateMessage(error, true);
                }
            }
        } else if (request.get("e_action").equals("recover")) {
            // A failed recover pauses the client through the listener instead of retrying here.
            if (!response.get("e_result").equals("OK")) {
                listener.onPause();
            }
        } else if (request.get("e_action").equals("poll")
                && !response.get("e_result").equals("OK")) {
            String error = (String) response.get("e_error");
            listener.updateMessage(error, true);
        }
        String cookie;
        if ((cookie = (String) response.get("set-cookie")) != null) {
            int i;
            // Only the part before the first ';' is kept. Example: "sid=abc; path=/" stores
            // "sid=abc".
            if ((i = cookie.indexOf(";")) >= 0) {
                cookie = cookie.substring(0, i);
            }
            synchronized (this) {
                this.cookie = cookie;
            }
        }
        synchronized (this) {
            // Here e_time is taken only while serverTime is still empty, so the first reply sets
            // it and later ones leave it alone.
            if (!((String) (cookie = (String) response.get("e_time")) == null) && serverTime.equals("")) {
                serverTime = cookie;
            }
        }
    }

    /**
     * Runs the whole lifetime of the connection: the check handshake, the send loop, then cleanup
     * and a restart or close signal to the listener.
     */
    public final void run() {
        // This local shadows the field and records whether the check handshake succeeded.
        boolean connected;
        boolean restartHttp = false;
        boolean restartSocket = false;
        Hashtable m = new Hashtable();
        m.put("e_action", "check");
        m.put("e_version", "J2ME2");
        m.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        m.put("e_device", device);
        m.put("e_operator", operator);
        m.put("e_network", "MSN");
        // Over HTTP the check reply is handled inside sendHttp, so server and port are known when
        // it returns. Over a socket the reply arrives later on the reader thread.
        if (transport == 1) {
            connected = sendHttp(m, "http://h-connector.ralnerex.com/dispatch");
        } else {
            openSocket("socket://s-connector.ralnerex.com:110");
            if (connected = sendSocket(m)) {
                long startTime = System.currentTimeMillis();
                long elapsed = 0;
                // wait for the check response to deliver the server address
                synchronized (outgoing) {
                    // The limit of 19500 stops the loop before the remaining wait could reach 0,
                    // since wait(0) would block forever. Each wait therefore lasts at least 500
                    // ms.
                    while (!stopped && server == null && elapsed < 19500) {
                        try {
                            outgoing.wait(20000 - elapsed);
                        } catch (InterruptedException e) {
                        }
                        elapsed = System.currentTimeMillis() - startTime;
                    }
                    if (server == null) {
                        connected = false;
                    }
                }
            }
            // The bootstrap link to the fixed host is closed either way. Further traffic goes to
            // the server named in the check reply.
            closeConnections();
        }
        if (connected) {
            String socketUrl;
            String httpUrl;
            // server and port are read under the same lock that handleResponse wrote them under.
            synchronized (outgoing) {
                socketUrl = (new StringBuffer()).append("socket://").append(server).append(":").append(port).toString();
                httpUrl = (new StringBuffer()).append("http://").append(server).append("/dispatch").toString();
            }
            if (transport == 2) {
                if (!stopped) {
                    openSocket(socketUrl);
                }
            }
            pollLoop(httpUrl, socketUrl);
        } else {
            // A failed check marks which restart to signal, and drops all queued and unanswered
            // requests.
            if (transport == 2) {
                restartSocket = true;
            } else if (transport == 1) {
                restartHttp = true;
            }
            outgoing.clear();
            pending.clear();
        }
        closeConnections();
        // started is set only after the connections are closed.
        started = true;
        // The listener is asked to reconnect (socket) or told of the close (HTTP) only when the
        // failure was not caused by stop.
        if (restartSocket && !stopped)
            listener.connectAll();
        else if (restartHttp && !stopped)
            listener.onClose();
        // Marking stopped here makes later send calls return false on this dead instance.
        stopped = true;
    }

    /**
     * Main send loop. Each pass may queue a poll or ping, checks the reply timer, then sends the
     * head of outgoing or waits. It keeps running after stop until the queue is empty.
     */
    private void pollLoop(String httpUrl, String socketUrl) {
        // Time of the last ping. A ping is queued only after 60 seconds with nothing else waiting.
        long op = System.currentTimeMillis();
        boolean sendPoll = false;
        while (!stopped || !outgoing.isEmpty()) {
            Hashtable m = null;
            // A poll is queued one pass after an idle HTTP wait, so it goes through the normal
            // send path and recovery handling.
            if (sendPoll) {
                sendPoll();
                sendPoll = false;
            }
            long time = System.currentTimeMillis();
            if ((time - op) >= 60000 && outgoing.isEmpty()) {
                sendPing();
                op = time;
            }
            // Socket only. Example: a request timed from t=0 with no OK reply by t=20001 triggers
            // recovery.
            if (transport == 2 && (pendingSince != -1 && (time - pendingSince) > 20000)) {
                recover(socketUrl);
                // After the socket is reopened, every unanswered request is put back at the tail
                // of outgoing to be written again.
                while (!pending.isEmpty()) {
                    Hashtable request = (Hashtable) pending.removeFirst();
                    send(request);
                }
            }
            synchronized (outgoing) {
                // Checked under the lock so a stop between passes cannot leave queued items
                // unsent.
                if (stopped && outgoing.isEmpty()) {
                    return;
                }
                // The head is only peeked. resetRecovery removes it after a successful send, so a
                // failed send retries the same item.
                if (outgoing.size() > 0) {
                    m = (Hashtable) outgoing.peekFirst();
                } else if (transport == 1) {
                    try {
                        outgoing.wait((long) pollInterval);
                    } catch (InterruptedException e) {
                    }
                    if (pollInterval < 40000) {
                        pollInterval += 5000;
                    }
                    sendPoll = true;
                } else {
                    try {
                        // Math.min gives 20000 ms, so the socket loop wakes at least that often to
                        // check the ping and reply timers.
                        outgoing.wait(Math.min(60000, 20000));
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (!paused) {
                if (m != null) {
                    boolean sent;
                    if (transport == 1) {
                        sent = sendHttp(m, httpUrl);
                    } else {
                        sent = sendSocket(m);
                    }
                    // Success drops the sent item and clears any reconnect state. On failure the
                    // item stays at the head for the next pass.
                    if (sent) {
                        resetRecovery();
                    } else {
                        if (stopped) {
                            return;
                        }
                        recover(socketUrl);
                        // Unanswered requests from the broken link are dropped so later replies
                        // pair only with requests sent after recovery.
                        pending.clear();
                    }
                }
            } else {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Runs only after a successful send from pollLoop on the same thread, so the head of outgoing
     * is the item just sent.
     */
    private void resetRecovery() {
        synchronized (outgoing) {
            if (!outgoing.isEmpty()) {
                outgoing.removeFirst();
            }
        }
        // Leaving recovery calls clearReconnect only if onReconnecting was signalled during it.
        if (recoverAttempts > 0) {
            if (recoveryNotified) {
                listener.clearReconnect();
                recoveryNotified = false;
            }
            recoverAttempts = 0;
        }
    }

    /**
     * Without a session hash this only sleeps. With one, the first attempt queues a recover
     * request at the head, and every attempt reopens the socket or resets the HTTP delay.
     */
    private void recover(String socketUrl) {
        if (stopped) {
            return;
        }
        if (!(sessionHash == null)) {
            recoverAttempts++;
            // The recover request goes out once per recovery episode. Later attempts only
            // reconnect, until resetRecovery sets the count back to 0.
            if (recoverAttempts == 1) {
                Hashtable m = new Hashtable();
                synchronized (this) {
                    m.put("e_action", "recover");
                    m.put("e_hash", sessionHash);
                    m.put("e_network", network.toUpperCase());
                    m.put("e_time", serverTime);
                    m.put("e_user", username);
                    m.put("e_password", password);
                }
                // Placed at the head so it is sent before any other queued request.
                outgoing.addFirst(m);
            }
            if (transport == 2)
                openSocket(socketUrl);
            else
                pollInterval = 2000;
        }
        // The fixed 8-second pause spaces out repeated recovery attempts, since pollLoop can call
        // this on every failed pass.
        try {
            Thread.sleep(8000);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Matches either the code or the display name. Example: "BSY" and "Busy" both give 2.
     */
    public static int findStatusIndex(String status) {
        for (int i = 0; i < STATUS_TABLE.length; i++) {
            if (STATUS_TABLE[i][0].equals(status) || STATUS_TABLE[i][1].equals(status)) {
                return i;
            }
        }
        // An unknown status gives index 1.
        return 1;
    }

    public final void sendTyping(Buddy buddy, boolean typing) {
        // MSN sends only typing-started events and carries no e_mode. Other protocols send both
        // states with e_mode on or off.
        if (typing || buddy.account.protocol != ProtocolType.MSN) {
            Hashtable m;
            (m = new Hashtable()).put("e_action", "typing");
            m.put("e_hash", buddy.account.hash);
            m.put("e_user", buddy.userName);
            m.put("e_network", buddy.account.protocol.name.toUpperCase());
            if (buddy.account.protocol != ProtocolType.MSN) {
                m.put("e_mode", typing ? "on" : "off");
            }

            this.send(m);
        }

    }

    public final void sendRoomTyping(ChatSession session, boolean typing) {
        // Room typing is sent only for MSN sessions and only when typing starts.
        if (typing && session.account.protocol == ProtocolType.MSN) {
            Hashtable m;
            (m = new Hashtable()).put("e_action", "typing_room");
            m.put("e_hash", session.account.hash);
            m.put("e_room", session.alias);
            m.put("e_network", session.account.protocol.name.toUpperCase());
            this.send(m);
        }
    }

    /**
     * Only the socket transport pings. HTTP stays active through its polls.
     */
    public final void sendPing() {
        if (this.transport == 2) {
            Hashtable m = new Hashtable();
            m.put("e_action", "ping");
            this.send(m);
        }
    }

    /**
     * status must be a valid STATUS_TABLE row index. The credentials are stored statically for
     * recover, and the queued request map is returned.
     */
    public final Hashtable login(String user, String pass, String network, int status) {
        Hashtable m;
        (m = new Hashtable()).put("e_action", "login");
        m.put("e_user", user);
        m.put("e_password", pass);
        m.put("e_version", (new StringBuffer()).append(network).append("_").append("J2ME2").toString());
        m.put("e_status", STATUS_TABLE[status][0]);
        m.put("user-agent", this.device);
        m.put("e_network", network.toUpperCase());
        m.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        m.put("e_operator", this.operator);
        synchronized (this) {
            username = user;
            password = pass;
            this.network = network;
        }
        send(m);
        return m;
    }

    public final void logout(Account account) {
        if (account.active) {
            Hashtable m;
            (m = new Hashtable()).put("e_action", "logout");
            m.put("e_hash", account.hash);
            m.put("e_network", account.protocol.name.toUpperCase());
            send(m);
        }
    }

    public final void sendScreen(Account account, String screen) {
        if (screen != null && screen.length() > 0) {
            Hashtable m;
            (m = new Hashtable()).put("e_action", "screen");
            m.put("e_screen", screen);
            m.put("e_hash", account.hash);
            m.put("e_network", account.protocol.name.toUpperCase());
            this.send(m);
        }
    }

    public final void sendPersonalMessage(Account account, String message) {
        if (message != null && message.length() > 0) {
            Hashtable m;
            (m = new Hashtable()).put("e_action", "personal_message");
            m.put("e_message", message);
            m.put("e_hash", account.hash);
            m.put("e_network", account.protocol.name.toUpperCase());
            this.send(m);
        }
    }

    public final void sendStatus(String hash, int status) {
        Hashtable m;
        (m = new Hashtable()).put("e_action", "status");
        m.put("e_status", STATUS_TABLE[status][0]);
        // Status changes are addressed to the MASTER network, not to one protocol.
        m.put("e_network", "MASTER");
        m.put("e_hash", hash);
        this.send(m);
    }

    public final void inviteContact(Account account, String group, String name, String message) {
        Hashtable m;
        (m = new Hashtable()).put("e_action", "invite_contact");
        m.put("e_user", name);
        m.put("e_room", group);
        m.put("e_message", message);
        m.put("e_hash", account.hash);
        m.put("e_network", account.protocol.name.toUpperCase());
        send(m);
    }

    public final void addContact(Account account, String userName, String group) {
        Hashtable m;
        (m = new Hashtable()).put("e_action", "add_contact");
        m.put("e_user", userName);
        m.put("e_group", group);
        m.put("e_hash", account.hash);
        m.put("e_network", account.protocol.name.toUpperCase());
        this.send(m);
    }

    public final void deleteContact(Buddy buddy) {
        Hashtable m;
        (m = new Hashtable()).put("e_action", "delete_contact");
        m.put("e_user", buddy.userName);
        m.put("e_network", buddy.account.protocol.name.toUpperCase());
        m.put("e_hash", buddy.account.hash);
        this.send(m);
    }

    public final void acceptContact(Account account, String userName, boolean add) {
        Hashtable m;
        (m = new Hashtable()).put("e_action", "accept_contact");
        m.put("e_user", userName);
        m.put("e_add", add ? "true" : "false");
        m.put("e_block", "false");
        m.put("e_network", account.protocol.name.toUpperCase());
        m.put("e_hash", account.hash);
        this.send(m);
    }

    /**
     * blocked true sends block_contact, and false sends unblock_contact.
     */
    public final void blockContact(Buddy buddy) {
        Hashtable m;
        (m = new Hashtable()).put("e_action", buddy.blocked ? "block_contact" : "unblock_contact");
        m.put("e_user", buddy.userName);
        m.put("e_network", buddy.account.protocol.name.toUpperCase());
        m.put("e_hash", buddy.account.hash);
        this.send(m);
    }

    /**
     * A non-null alias marks a room session, which is addressed by e_room. Otherwise the other
     * party's userId goes in e_user.
     */
    public final void buzz(ChatSession session) {
        Hashtable m = new Hashtable();
        if (session.alias != null) {
            m.put("e_action", "buzz_room");
            m.put("e_room", session.alias);
        } else {
            m.put("e_action", "buzz");
            m.put("e_user", session.userId);
        }
        m.put("e_network", session.account.protocol.name.toUpperCase());
        m.put("e_hash", session.account.hash);
        send(m);
    }

    public final void sendRoomMessage(ChatSession session, String message) {
        Hashtable m = new Hashtable();
        if (session.alias != null) {
            m.put("e_action", "send_message_room");
            m.put("e_room", session.alias);
        } else {
            m.put("e_action", "send_message");
            m.put("e_user", session.userId);
        }
        m.put("e_message", message);
        m.put("e_network", session.account.protocol.name.toUpperCase());
        m.put("e_hash", session.account.hash);
        send(m);
    }

    public final void leaveRoom(ChatSession session) {
        Hashtable m = new Hashtable();
        if (session.alias != null) {
            m.put("e_action", "leave_room");
            m.put("e_room", session.alias);
        } else {
            m.put("e_action", "leave");
            m.put("e_user", session.userId);
        }
        m.put("e_network", session.account.protocol.name.toUpperCase());
        m.put("e_hash", session.account.hash);
        send(m);
    }

    public final void acceptInvitation(Account account, String room) {
        Hashtable m;
        (m = new Hashtable()).put("e_room", room);
        m.put("e_action", "accept_invitation");
        m.put("e_network", account.protocol.name.toUpperCase());
        m.put("e_hash", account.hash);
        this.send(m);
    }

    public final void declineInvitation(Account account, String room) {
        Hashtable m;
        (m = new Hashtable()).put("e_room", room);
        m.put("e_action", "decline_invitation");
        m.put("e_network", account.protocol.name.toUpperCase());
        m.put("e_hash", account.hash);
        m.put("e_message", "Declined.");
        this.send(m);
    }

    /**
     * Asks the server for waiting events. It is queued like any other request.
     */
    private void sendPoll() {
        Hashtable m;
        (m = new Hashtable()).put("e_action", "poll");
        m.put("e_format", "EMF");
        m.put("e_timeout", "5000");
        send(m);
    }

    /**
     * Parses one server event of five ':' separated fields and hands field 0 (as an int), field 3
     * and the key/value map from field 4 to the listener. Field 1 becomes the new server time.
     */
    public final void handleEvent(String event) {
        String value;
        if (event == null) {
            return;
        }
        listener.pageUp();

        // Exactly four colons are required. Any other count drops the event.
        int count = 0;
        for (int i = 0; i < event.length(); i++) {
            if (event.charAt(i) == ':') {
                count++;
            }
        }
        if (count != 4) {
            return;
        }
        String tokens[] = new String[5];
        int start = 0;
        int end = 0;
        for (int i = 0; i < tokens.length; i++) {
            end = event.indexOf(':', start);
            // For the last field, end is set to length - 1, so the final character of the event is
            // left out. Example: "7:99:a:bob:k=v;m=w;" gives field 4 "k=v;m=w".
            if (end < 0) end = event.length() - 1;
            tokens[i] = start < end ? event.substring(start, end) : "";
            start = end + 1;
        }

        // the last token holds key=value pairs separated by ';'
        int equal;
        Hashtable hashTable = new Hashtable();
        // Pairs are split at ';' and '='. A key without '=' gets "". A pair starting in the last
        // two characters is not parsed. Example: "k=v;m=w" gives k→v and m→w.
        for (start = 0; start < tokens[4].length() - 2; start = end + 1) {
            end = tokens[4].indexOf(';', start);
            if (end < 0) end = tokens[4].length();
            equal = tokens[4].indexOf('=', start);
            if (equal < 0 || equal > end) equal = end;
            value = equal < end ? tokens[4].substring(equal + 1, end) : "";
            // Values are URL-decoded, then backticks become apostrophes.
            hashTable.put(tokens[4].substring(start, equal), decodeUrl(value).replace('`', '\''));
        }
        // Any event counts as activity, so the HTTP poll delay drops back to 2000 ms.
        synchronized (this) {
            this.serverTime = tokens[1];
            this.pollInterval = 2000;
        }
        listener.handleEvent(Integer.parseInt(tokens[0]), tokens[3], hashTable);
    }

    /**
     * Queues a request and wakes pollLoop. It returns false once stopped, and the request is then
     * discarded.
     */
    public final boolean send(Hashtable data) {
        // During recovery, any request other than typing, ping or logout makes the listener show a
        // reconnecting state.
        if (recoverAttempts > 0 && !((String) data.get("e_action")).equals("typing")
                && !((String) data.get("e_action")).equals("ping")
                && !((String) data.get("e_action")).equals("logout")) {
            listener.onReconnecting();
            synchronized (this) {
                recoveryNotified = true;
            }
        }
        synchronized (outgoing) {
            if (!this.stopped) {
                outgoing.addLast(data);
                outgoing.notifyAll();
                return true;
            }
        }
        return false;
    }

    /**
     * With clearOutgoing false, pollLoop still sends what is queued before exiting. With true, it
     * exits on its next check.
     */
    public final void stop(boolean clearOutgoing) {
        synchronized (outgoing) {
            if (clearOutgoing) {
                outgoing.clear();
            }
            stopped = true;
            outgoing.notifyAll();
        }
    }

    /**
     * Releases the reader, stream and connection, ignoring close errors, and leaves every
     * reference null so openSocket can start over.
     */
    private void closeConnections() {
        if (this.reader != null) {
            this.reader.setActive(false);
        }

        this.reader = null;
        try {
            if (this.output != null) {
                this.output.close();
            }
        } catch (IOException e) {
        }
        this.output = null;

        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (IOException e) {
        }
        this.connection = null;

        this.connected = false;
    }

    /**
     * Decodes %XX and '+' into byte values, then rebuilds UTF-8 sequences into chars. Example:
     * "%C3%A9" gives 0xC3 (lead, 5 bits 0x03, needs 1 more), then 0xA9 adds 6 bits, and
     * (3<<6)|0x29 = 0xE9, 'é'.
     */
    public static final String decodeUrl(String string) {
        StringBuffer decoded = new StringBuffer();
        int length = string.length();
        int collected = 0;
        int needed = -1;
        int i = 0;
        while (i < length) {
            char c_i = 0;
            int value = 0;
            switch (c_i = string.charAt(i)) {
                case '%':
                    char char_i;

                    // The hex digit is mapped to 0-15: digits directly, letters in either case as
                    // 10-15.
                    if (Character.isDigit(char_i = string.charAt(++i))) {
                        c_i = (char) ((char_i - '0'));
                    } else {
                        c_i = (char) ((Character.toLowerCase(char_i) - 'a') + 10);
                    }
                    value = (c_i & 0xf) << 4;

                    if (Character.isDigit(char_i = string.charAt(++i))) {
                        c_i = (char) ((char_i - '0'));
                    } else {
                        c_i = (char) ((Character.toLowerCase(char_i) - 'a') + 10);
                    }
                    value |= (c_i & 0xf);
                    break;
                case '+':
                    value = ' ';
                    break;
                default:
                    value = c_i;
                    break;
            }
            // reassemble UTF-8 multi-byte sequences
            if ((value & 0xc0) == 0x80) {
                // A continuation byte adds 6 bits. The char is emitted when the last needed byte
                // arrives.
                collected = (collected << 6) | (value & 0x3f);
                --needed;
                if (needed == 0) {
                    decoded.append((char) collected);
                }
            } else if ((value & 0x80) == 0) {
                decoded.append((char) value);
            } else if ((value & 0xe0) == 0xc0) {
                // A lead byte sets the starting bits and the number of continuation bytes that
                // must follow.
                collected = value & 0x1f;
                needed = 1;
            } else if ((value & 0xf0) == 0xe0) {
                collected = value & 0xf;
                needed = 2;
            } else if ((value & 0xf8) == 0xf0) {
                collected = value & 7;
                needed = 3;
            } else if ((value & 0xfc) == 0xf8) {
                collected = value & 3;
                needed = 4;
            } else {
                collected = value & 1;
                needed = 5;
            }
            i++;
        }
        return decoded.toString();
    }

    /**
     * Replaces the five basic XML entities in place. deleted counts the characters already
     * deleted, to map positions in text to positions in buffer. Example: "a&lt;b" gives "a<b",
     * with deleted = 3.
     */
    public static final String unescapeXml(String text) {
        StringBuffer buffer = new StringBuffer(text);
        int removed = 0;
        int end = 0;
        int start;
        // Searches run in the original text. An '&' with no later ';' ends the loop.
        while ((start = text.indexOf('&', end)) != -1 && (end = text.indexOf(';', start)) != -1) {
            String entity;
            if ((entity = text.substring(start, end)).equals("&quot")) {
                buffer.setCharAt(start - removed, '"');
            } else if (entity.equals("&amp")) {
                buffer.setCharAt(start - removed, '&');
            } else if (entity.equals("&lt")) {
                buffer.setCharAt(start - removed, '<');
            } else if (entity.equals("&gt")) {
                buffer.setCharAt(start - removed, '>');
            } else if (entity.equals("&apos")) {
                buffer.setCharAt(start - removed, '\'');
            } else {
                // An unknown entity is left as is, and the search resumes just after its '&'.
                end = start + 1;
                continue;
            }

            // The '&' position now holds the replacement char. The rest of the entity, including
            // ';', is removed, which is end - start characters.
            buffer.delete(start + 1 - removed, end + 1 - removed);
            removed += end - start;
        }

        return buffer.toString();
    }

    /**
     * Percent-encodes a string as UTF-8. Letters, digits and -_.!~*'() pass through, and space
     * becomes '+'. Example: 'é' (0xE9) becomes "%C3%A9".
     */
    private static String urlEncode(String string) {
        StringBuffer encoded = new StringBuffer();
        int length = string.length();
        for (int i = 0; i < length; ++i) {
            char c_i = string.charAt(i);
            if ('A' <= c_i && c_i <= 'Z') {
                encoded.append((char) c_i);
            } else if ('a' <= c_i && c_i <= 'z') {
                encoded.append((char) c_i);
            } else if ('0' <= c_i && c_i <= '9') {
                encoded.append((char) c_i);
            } else if (c_i == ' ') {
                encoded.append('+');
            } else if (c_i == '-' || c_i == '_' || c_i == '.' || c_i == '!' || c_i == '~' || c_i == '*' || c_i == '\'' || c_i == '(' || c_i == ')') {
                encoded.append((char) c_i);
            } else if (c_i <= 0x7f) {
                appendHex(encoded, c_i);
            } else if (c_i <= 0x07ff) {
                appendHex(encoded, 0xc0 | (c_i >> 6));
                appendHex(encoded, 0x80 | (c_i & 0x3F));
            } else {
                appendHex(encoded, 0xe0 | (c_i >> 12));
                appendHex(encoded, 0x80 | ((c_i >> 6) & 0x3F));
                appendHex(encoded, 0x80 | (c_i & 0x3F));
            }
        }
        return encoded.toString();
    }

    /**
     * Appends '%' and two uppercase hex digits of the low 8 bits. Example: 0x2F becomes "%2F".
     */
    private static void appendHex(StringBuffer buffer, int value) {
        buffer.append("%");
        char digit;
        if ((digit = (char) ((value >> 4) & 0xf)) < 10) {
            digit = (char) ('0' + digit);
        } else {
            digit = (char) (('A' + digit) - 10);
        }

        buffer.append(digit);
        if ((digit = (char) (value & 0xf)) < 10) {
            digit = (char) ('0' + digit);
        } else {
            digit = (char) (('A' + digit) - 10);
        }

        buffer.append(digit);
    }
}
