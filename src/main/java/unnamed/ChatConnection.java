/*
 * Runs a client for a line-oriented request/response protocol with a chat server, over HTTP POST
 * when mode is 1 and a raw socket when mode is 2. Callers build each request as a Hashtable keyed
 * by e_action and its parameters and pass it to enqueueRequest. The worker thread started by the
 * constructor runs run(): it sends a "check" request to learn the server address and port, then
 * stays in pollLoop, which takes requests from requestQueue and sends them. Each sent request is
 * also appended to pendingQueue, and handleResponse pops the oldest one to match each answer to
 * its action. Unsolicited server frames arrive through handleIncoming, which parses them and
 * forwards them to the event handler. When a send fails or the server stays silent, the loop
 * reconnects, resends a recover request built from the static login fields, and replays unanswered
 * requests.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.AppSettings;
import com.ralnerex.messenger.ChatEventHandler;
import com.ralnerex.messenger.MasterAccount;
import com.ralnerex.messenger.MessengerCore;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.OnlineStatus;
import com.ralnerex.messenger.Conversation;
import com.ralnerex.messenger.UiManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * Implements Runnable so the constructor can start its own worker thread. All network writes
 * happen on that thread, or on the caller of reconnect, while the public request builders run on
 * callers' threads and reach the worker only through requestQueue and its monitor.
 */
public final class ChatConnection implements Runnable {
    /**
     * Built once in the static block from AppServices. The HTTP form is used by mode 1 and the
     * socket form by mode 2, and only for the initial check request, which returns the real server
     * address.
     */
    private static final String DEFAULT_HTTP_URL;
    private static final String DEFAULT_SOCKET_URL;
    private static String cachedText = null;
    private static final AppServices services;
    /**
     * device and operator come from UI settings and userAgent from an application property; all
     * three are read once in the constructor and copied into several requests, and bannerRequest
     * allows userAgent to be null.
     */
    private final String device;
    private final String operator;
    private final String userAgent;
    /**
     * Outgoing requests in send order. Its monitor also guards serverAddress and serverPort and is
     * the object the worker waits on, so every producer that adds or clears entries calls
     * notifyAll to wake it.
     */
    private final ObjectDeque requestQueue;
    /**
     * Requests already written to the wire and still awaiting an answer, in send order;
     * handleResponse dequeues from the front, so answers are matched strictly by position.
     */
    private final ObjectDeque pendingQueue;
    /**
     * 1 selects the HTTP path and 2 the socket path throughout; no other value has a branch of its
     * own.
     */
    private int mode;
    /**
     * Once true, enqueueRequest refuses new requests, but pollLoop keeps running until the queue
     * drains unless stop was called with now set.
     */
    private volatile boolean stopped = false;
    private volatile boolean finished;
    /**
     * True only after connect has opened the socket, started its reader and opened the output
     * stream; close and markDisconnected clear it, and sendSocket refuses to send while it is
     * false.
     */
    private volatile boolean connected = false;
    /**
     * Set by an OK answer to a login or create request; in HTTP mode it enables the idle poll
     * requests in pollLoop.
     */
    private volatile boolean loggedIn = false;
    private ChatEventHandler eventHandler;
    /**
     * Holds only the name=value part of the last set-cookie value; loginRequest resets it to null
     * so a new login starts without the previous session's cookie.
     */
    private String cookie;
    /**
     * Last time token from the server, sent back as e_time. handleResponse fills it only while it
     * is empty, whereas handleIncoming overwrites it on every frame.
     */
    private String serverTime;
    /**
     * Milliseconds the HTTP loop waits before sending a poll; activity resets it to 2000 and each
     * idle wait adds 5000 until it reaches 40000 or more.
     */
    private int pollInterval;
    private String serverAddress;
    private String serverPort;
    private String updateUrl;
    /**
     * Number of reconnect attempts since the last successful send; while it is above zero,
     * enqueueRequest shows the reconnecting indicator, and the first attempt queues the recover
     * request.
     */
    private int retryCount = 0;
    /**
     * user, password, network and hash are static, so they are shared by every instance; they are
     * written under the lock of whichever instance sets them and read back when handleReconnect
     * builds a recover request.
     */
    private static String user;
    private static String password;
    private static String network;
    private static String hash;
    private boolean reconnectingShown;
    private boolean paused;
    /**
     * -1 means no socket request is waiting on the answer timer; otherwise it is the time such a
     * request was sent, and pollLoop reconnects when more than 20 s pass without an answer.
     */
    private long lastActivityTime = -1;
    private Connection socketConnection;
    private HttpConnection httpConnection;
    private StreamReader socketReader;
    private OutputStream socketOut;
    private StreamReader httpReader;
    private Random random;
    private TypingTimer typingTimer;
    private MessengerCore core;
    private FileTransfer fileTransfer;
    /**
     * Set by cancelTransfer on a caller's thread and read by writeChunked between chunks on the
     * worker thread, hence volatile.
     */
    private volatile boolean cancelRequested;
    /**
     * Reused for every frame: handleIncoming clears it before parsing, so its contents are
     * replaced by the next frame, including the nested frames of a batch.
     */
    private Hashtable incomingParams = new Hashtable();

    /**
     * Starts the worker as its last step, so every final field is assigned before run() can read
     * it.
     */
    public ChatConnection(int mode, ChatEventHandler eventHandler) {
        this.mode = mode;
        this.eventHandler = eventHandler;
        this.core = MessengerCore.getInstance2();
        this.requestQueue = new ObjectDeque();
        this.pendingQueue = new ObjectDeque();
        UiManager ui = UiManager.getInstance();
        this.device = ui.getSetting("device");
        this.operator = ui.getSetting("operator");
        this.userAgent = AppMIDlet.getInstance().getAppProperty("DOWNLOADED_WITH_USER_AGENT");
        this.random = new Random();
        this.serverTime = "";
        new Thread(this).start();
    }

    /**
     * Sends one request as a URL-encoded POST and treats the reply headers as the answer. Returns
     * false on an I/O or security error, or when no e_result header comes back, and pollLoop then
     * reconnects. On success the request goes into pendingQueue and handleResponse consumes it at
     * once, because HTTP answers synchronously.
     */
    private boolean sendHttp(Hashtable request, String url) {
        // Any request other than a poll resets the back-off to 2000 ms, so the answers it triggers
        // are polled quickly.
        if (request != null && !((String)request.get("e_action")).equals("poll")) {
            this.pollInterval = 2000;
        }
        Hashtable headers = new Hashtable();
        this.eventHandler.showProgress();
        // The time token is added to the caller's table itself, so a request that is retried
        // carries the latest value.
        if (this.serverTime != null && !this.serverTime.equals("")) {
            request.put("e_time", this.serverTime);
        }
        String cookieKey = null;
        String cookieValue = null;
        int cookieIndex;
        // The cookie is split at its first '=': for "sid=ab=c" the key is "sid" and the value is
        // "ab=c". The pair goes into the body under the lower-case key and is also appended to the
        // URL path.
        if (this.cookie != null && (cookieIndex = this.cookie.indexOf("=")) != -1) {
            cookieKey = this.cookie.substring(0, cookieIndex);
            cookieValue = this.cookie.substring(cookieIndex + 1);
            request.put(cookieKey.toLowerCase(), cookieValue);
        }
        StringBuffer body = new StringBuffer();
        boolean firstParam = true;
        boolean hasFileData = false;
        boolean hasProfileData = false;
        Enumeration keys = request.keys();
        while (keys.hasMoreElements()) {
            if (!firstParam) {
                body.append('&');
            } else {
                firstParam = false;
            }
            String key = (String)keys.nextElement();
            String paramValue = null;
            Object value = request.get(key);
            // A PictureData holds an already base64-encoded string; it is cleared right after
            // extraction and the collector is run to free the memory before the body is built.
            if (value instanceof PictureData) {
                PictureData pd = (PictureData)value;
                paramValue = (String)pd.getData();
                pd.clear();
                System.gc();
            } else {
                paramValue = (String)value;
            }
            // The flags test every value, so the action name set by sendFileRequest or
            // setPictureRequest marks a large upload, and the watchdog timeout is extended for it.
            if (paramValue.equals("send_file")) {
                hasFileData = true;
            }
            if (paramValue.equals("set_picture")) {
                hasProfileData = true;
            }
            body.append(key + '=' + urlEncode(paramValue));
        }
        // urlEncode emits only ASCII, so the platform charset used by getBytes cannot change the
        // body.
        byte[] postData = body.toString().getBytes();
        ConnectionWatchdog watchdog = ConnectionWatchdog.getInstance();
        Thread currentThread = Thread.currentThread();
        OutputStream out = null;
        try {
            // The watchdog is given the current thread before any blocking call, checked after
            // each blocking step, and released in finally on every path.
            watchdog.start2(currentThread, null);
            if (hasProfileData || hasFileData) {
                watchdog.extendTimeout(10);
            }
            // A random cnt parameter makes each URL distinct; together with the Cache-Control
            // header it keeps the reply from being served out of a cache.
            long cacheBuster = this.random.nextLong();
            String cookieSuffix = this.cookie == null ? "" : ";" + cookieKey.toLowerCase() + "=" + cookieValue;
            // Mode 3 is Connector.READ_WRITE, and the last argument asks for timeout exceptions.
            this.httpConnection = (HttpConnection)Connector.open(url + cookieSuffix + "?cnt=" + cacheBuster, 3, true);
            this.httpConnection.setRequestMethod("POST");
            this.httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            this.httpConnection.setRequestProperty("Content-Length", Integer.toString(postData.length));
            this.httpConnection.setRequestProperty("Cache-Control", "no-store, no-cache, no-transform");
            watchdog.checkOwner(currentThread);
            out = this.httpConnection.openOutputStream();
            watchdog.checkOwner(currentThread);
            FileTransfer transfer = null;
            synchronized (this) {
                transfer = this.fileTransfer;
            }
            // With a registered FileTransfer the body is written in ten chunks so progress can be
            // reported; otherwise it is written in one call.
            if (hasFileData && transfer != null) {
                this.writeChunked(postData, out, false);
            } else {
                out.write(postData);
            }
            watchdog.checkOwner(currentThread);
            // The reader is started here for most actions; for retrieve_file, handleResponse
            // starts it after switching it to binary mode with the content-length, and
            // get_contacts does not start it here.
            this.httpReader = new StreamReader(this.httpConnection.openInputStream(), this, this.httpConnection);
            if (!((String)request.get("e_action")).equals("retrieve_file") && !((String)request.get("e_action")).equals("get_contacts")) {
                this.httpReader.start3(false);
            }
            watchdog.checkOwner(currentThread);
            int headerIndex = 0;
            String headerKey;
            // Collects every header under its lower-case name; the index advances only inside the
            // getHeaderField call, after the key for that same index was read.
            while ((headerKey = this.httpConnection.getHeaderFieldKey(headerIndex)) != null) {
                headers.put(headerKey.toLowerCase(), this.httpConnection.getHeaderField(headerIndex++));
            }
            // Without e_result the request is not added to pendingQueue, and the false result
            // makes pollLoop reconnect and leave the request at the head of the queue.
            if (headers.get("e_result") == null) return false;
            // Enqueued just before handleResponse, which dequeues it straight away, so
            // pendingQueue stays balanced in HTTP mode.
            this.pendingQueue.enqueue(request);
            this.handleResponse(headers);
        } catch (IOException e) {
            return false;
        }
        catch (SecurityException e) {
            return false;
        }
        finally {
            watchdog.release(currentThread);
            // httpReader is cleared before the streams close; handleResponse has already used it
            // for retrieve_file by this point.
            this.httpReader = null;
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {}
            }
            if (this.httpConnection != null) {
                try {
                    this.httpConnection.close();
                } catch (IOException e) {}
                this.httpConnection = null;
            }
        }
        return true;
    }

    /**
     * Writes a request as key=value; pairs on one line ended by a newline. The answer arrives
     * later, so the request stays in pendingQueue. Returns false without queuing when not
     * connected, and takes the request back out of pendingQueue when a write fails.
     */
    private boolean sendSocket(Hashtable request) {
        this.eventHandler.showProgress();
        boolean opened = false;
        // A link counts as freshly opened when there is no reader yet or the reader has seen no
        // traffic for over 10 s.
        if (this.socketReader == null) {
            opened = true;
        } else if (System.currentTimeMillis() - this.socketReader.getLastActivity() > 10000) {
            opened = true;
        }
        // On such a link, and while no timer runs, every action except the nine listed starts the
        // 20-second answer timer that pollLoop checks.
        if (this.getLastActivityTime() == -1 && opened && !((String)request.get("e_action")).equals("ea_login") && !((String)request.get("e_action")).equals("get_contacts") && !((String)request.get("e_action")).equals("ea_get_profile") && !((String)request.get("e_action")).equals("logout") && !((String)request.get("e_action")).equals("check") && !((String)request.get("e_action")).equals("ea_availability") && !((String)request.get("e_action")).equals("send_file") && !((String)request.get("e_action")).equals("set_picture") && !((String)request.get("e_action")).equals("ea_create")) {
            this.setLastActivityTime(System.currentTimeMillis());
        }
        if (!this.connected) {
            return false;
        }
        // Added before writing and removed again with removeLast if the write throws, so
        // pendingQueue holds only requests that were written completely.
        this.pendingQueue.enqueue(request);
        try {
            if (this.serverTime != null && !this.serverTime.equals("")) {
                request.put("e_time", this.serverTime);
            }
            // Unlike the HTTP path, the whole name=value cookie is sent under the key "Cookie".
            if (this.cookie != null) {
                request.put("Cookie", this.cookie);
            }
            FileTransfer transfer = null;
            synchronized (this) {
                transfer = this.fileTransfer;
            }
            Enumeration keys = request.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String paramValue = null;
                Object value = request.get(key);
                if (value instanceof PictureData) {
                    PictureData pd = (PictureData)value;
                    paramValue = (String)pd.getData();
                    pd.clear();
                    System.gc();
                } else {
                    paramValue = (String)value;
                }
                // During a file transfer the e_data pair is written in ten chunks; writeChunked
                // adds the ';' itself, so the loop skips its own write.
                if (transfer != null && key.equals("e_data")) {
                    System.gc();
                    byte[] params = (key + "=" + urlEncode(paramValue)).getBytes();
                    System.gc();
                    this.writeChunked(params, this.socketOut, true);
                    continue;
                }
                this.socketOut.write((key + "=" + urlEncode(paramValue) + ";").getBytes());
            }
            // The newline closes the request line for the server.
            this.socketOut.write("\n".getBytes());
            this.socketOut.flush();
        } catch (IOException e) {
            this.pendingQueue.removeLast();
            return false;
        }
        return true;
    }

    /**
     * Splits the payload into ten parts and puts the remainder in the last one: 1005 bytes gives
     * nine parts of 100 and a last part of 105, and fewer than ten bytes gives empty parts with
     * everything in the last. Progress is reported as 10 to 100. Afterwards the transfer is
     * released and the cancel flag is cleared.
     */
    private void writeChunked(byte[] payload, OutputStream out, boolean appendSemicolon) throws IOException {
        int chunkSize = payload.length / 10;
        for (int part = 0; part < 10; ++part) {
            int writeLen = part == 9 ? payload.length - chunkSize * 9 : chunkSize;
            // Cancellation is honoured only on the socket path and only after the first part, so
            // at least one part is always written. The ';' still closes the pair, which leaves
            // fewer bytes than e_length announced.
            if (this.cancelRequested && appendSemicolon && part > 0) {
                this.fileTransfer.fireIncrease();
                break;
            }
            out.write(payload, part * chunkSize, writeLen);
            int progress = 10 * (part + 1);
            this.fileTransfer.setProgress(progress);
            // In HTTP mode the watchdog is restarted after each part together with the open
            // connection, so a long upload is timed part by part.
            if (this.mode != 1) continue;
            ConnectionWatchdog watchdog = ConnectionWatchdog.getInstance();
            watchdog.start2(Thread.currentThread(), this.httpConnection);
        }
        if (appendSemicolon) {
            out.write(";".getBytes());
        }
        // fireDecrease runs on normal completion and on every HTTP transfer; fireIncrease has
        // already run for a cancelled socket transfer.
        if (!this.cancelRequested || !appendSemicolon) {
            this.fileTransfer.fireDecrease();
        }
        this.cancelRequested = false;
        this.fileTransfer = null;
    }

    /**
     * Only clears the flag; the next sendSocket then returns false, which drives pollLoop into
     * handleReconnect.
     */
    public final synchronized void markDisconnected() {
        this.connected = false;
    }

    /**
     * Drops any previous link and its answer timer before opening the new one. connected becomes
     * true only if opening the connection, starting its reader and opening the output stream all
     * succeed; any IOException or SecurityException leaves it false.
     */
    private void connect(String url) {
        this.close();
        this.setLastActivityTime(-1);
        try {
            this.socketConnection = Connector.open(url);
            this.socketReader = new StreamReader(((StreamConnection)this.socketConnection).openInputStream(), this, null);
            this.socketReader.start3(true);
            this.socketOut = ((StreamConnection)this.socketConnection).openOutputStream();
        } catch (IOException e) {
            this.connected = false;
            return;
        } catch (SecurityException e) {
            this.connected = false;
            return;
        }
        this.connected = true;
    }

    /**
     * Matches one answer to the oldest pending request and acts on it by action. An OK result, or
     * any answer to recover, stops the answer timer. After the per-action handling, every answer
     * may update the cookie and the time token.
     */
    public final void handleResponse(Hashtable params) {
        boolean willReconnect;
        AppSettings settings;
        MasterAccount account;
        String cookie;
        Hashtable request = (Hashtable)this.pendingQueue.dequeue();
        if (params.get("e_result").equals("OK") || request.get("e_action").equals("recover")) {
            this.setLastActivityTime(-1);
        }
        // For login and create answers, the uuid is stored only the first time the server supplies
        // one, and the busy state is cleared whatever the result.
        if (request.get("e_action").equals("ea_login") || request.get("e_action").equals("ea_create")) {
            String mid;
            settings = this.core.getSettings();
            if (settings.getUuid() == null && (mid = (String)params.get("e_phone_uuid")) != null) {
                settings.setUuid(mid);
                settings.saveSettings();
            }
            this.core.setBusy(false);
            if (params.get("e_result").equals("OK")) {
                this.loggedIn = true;
                synchronized (this) {
                    hash = (String)params.get("e_hash");
                }
            }
            if (request.get("e_network").equals("MASTER")) {
                if (params.get("e_result").equals("OK")) {
                    if (params.containsKey("e_hash")) {
                        this.eventHandler.setLanguage((String)params.get("e_hash"));
                    }
                    // The back buffer stays active unless the answer carries e_paid equal to
                    // "true".
                    this.core.getBackBuffer().setActive(!"true".equals((String)params.get("e_paid")));
                } else {
                    this.setLastActivityTime(-1);
                    String error = (String)params.get("e_error");
                    willReconnect = false;
                    if (request.get("e_action").equals("ea_login")) {
                        account = this.core.getCurrentUser();
                        // On a failed master login with a capitalised password, it retries once
                        // with the first letter lowered: "Secret" becomes "secret", is saved, and
                        // a new login is queued. The retry flag records whether this happened, and
                        // a second failure with a lower-case first letter does not retry again.
                        StringBuffer pwd = new StringBuffer(account.getPassword());
                        if (pwd.length() > 0) {
                            char firstChar = pwd.charAt(0);
                            // retry once with a lower-case first letter of the password
                            if (Character.isUpperCase(firstChar)) {
                                pwd.setCharAt(0, Character.toLowerCase(firstChar));
                                account.setPassword(pwd.toString());
                                this.loginRequest(account);
                                this.core.getSettings().saveSettings();
                                willReconnect = true;
                            }
                        }
                        account.setPasswordRetry(willReconnect);
                    } else if (request.get("e_action").equals("ea_create")) {
                        String error2 = "KO_" + error;
                        this.eventHandler.showSignupErrors(error2);
                    }
                    // Without a retry the session is closed and the server's error is shown; a
                    // create failure additionally sends the error, prefixed "KO_", to the signup
                    // form first.
                    if (!willReconnect) {
                        this.eventHandler.closeSession();
                        this.eventHandler.showAlert(error, true);
                    }
                }
            } else {
                // For a login to another network, only a failure has an effect: that network
                // account is logged out.
                Network network = Network.fromText((String)request.get("e_network"));
                Account account2 = this.core.findAccount((String)request.get("e_user"), network);
                if (!params.get("e_result").equals("OK")) {
                    this.eventHandler.logoutAccount(account2, false);
                }
            }
        } else if (request.get("e_action").equals("check")) {
            // The address and port are stored under requestQueue's lock and notifyAll wakes run(),
            // which is waiting for them. This happens even when the result is not OK, so run() may
            // wake to a null address.
            synchronized (this.requestQueue) {
                this.serverAddress = (String)params.get("e_server");
                this.serverPort = (String)params.get("e_port");
                this.requestQueue.notifyAll();
            }
            if (params.get("e_result").equals("OK")) {
                String status = (String)params.get("e_status");
                String errorMsg = (String)params.get("e_error");
                boolean updateAvailable = "true".equals((String)params.get("e_updateavailable"));
                // The update flag pauses the core, and the update URL is kept for getUpdateUrl.
                this.core.setPaused(updateAvailable);
                synchronized (this) {
                    this.updateUrl = (String)params.get("e_update");
                }
                // Status "1" shows the optional message with false, and status "2" shows it with
                // true; other statuses show nothing.
                if (status.equals("1")) {
                    if (errorMsg != null) {
                        this.eventHandler.showAlert(errorMsg, false);
                    }
                } else if (status.equals("2")) {
                    this.eventHandler.showAlert(errorMsg, true);
                }
            }
        } else if (request.get("e_action").equals("recover")) {
            if (!params.get("e_result").equals("OK")) {
                this.eventHandler.onRelogged();
            }
        } else if (request.get("e_action").equals("poll")) {
            if (!params.get("e_result").equals("OK")) {
                String errorMsg = (String)params.get("e_error");
                this.eventHandler.showAlert(errorMsg, true);
            }
        } else if (request.get("e_action").equals("ea_availability")) {
            // A null username tells the handler the name is free; otherwise it gets the server
            // error, or "-" when none was given.
            if (params.get("e_result").equals("OK") && params.get("e_available").equals("yes")) {
                this.eventHandler.setUsername(null);
            } else {
                String errorMsg = (String)params.get("e_error");
                if (errorMsg == null) {
                    errorMsg = "-";
                }
                this.eventHandler.setUsername(errorMsg);
                this.setLastActivityTime(-1);
            }
        } else if (request.get("e_action").equals("proxy")) {
            // A proxied payload follows the answer on the socket; the socket reader switches to
            // binary mode for e_length bytes, with options that name the URL and command for
            // whoever receives the data.
            if (params.get("e_result").equals("OK")) {
                int dataLength = Integer.parseInt((String)params.get("e_length"));
                String url = (String)request.get("e_url");
                Hashtable options = new Hashtable();
                options.put("url", url);
                options.put("command", "proxy");
                this.socketReader.startBinary(dataLength, options);
            } else {
                this.setLastActivityTime(-1);
            }
        } else if (request.get("e_action").equals("retrieve_file")) {
            if (params.get("e_result").equals("OK")) {
                int length;
                String url2 = (String)request.get("e_url");
                Hashtable options2 = new Hashtable();
                options2.put("url", url2);
                options2.put("command", "retrieve_file");
                // HTTP mode takes the length from the content-length header and starts the reader
                // here, because sendHttp left it unstarted for this action. Socket mode uses
                // e_length instead.
                if (this.mode == 1) {
                    length = Integer.parseInt((String)params.get("content-length"));
                    this.httpReader.startBinary(length, options2);
                    this.httpReader.start3(false);
                } else {
                    length = Integer.parseInt((String)params.get("e_length"));
                    this.socketReader.startBinary(length, options2);
                }
            } else {
                this.setLastActivityTime(-1);
                UiManager ui = UiManager.getInstance();
                String error = ui.localize("%TXT_REC_FAILED%") + ": " + (String)params.get("e_error");
                this.eventHandler.showAlert(error, false);
                // On failure the handler still receives the requested URL through onFileUrl, after
                // the alert.
                Hashtable options = new Hashtable();
                options.put("url", (String)request.get("e_url"));
                this.eventHandler.onFileUrl(options);
            }
        } else if (request.get("e_action").equals("get_banner")) {
            if (params.get("e_result").equals("OK")) {
                String refresh = (String)params.get("e_timeout");
                String bannerId = (String)params.get("e_banner_id");
                // A successful banner answer sets the refresh interval from e_timeout; a failure
                // registers a null banner id.
                this.core.getBackBuffer().setRefreshInterval(Integer.parseInt(refresh));
                this.core.getBackBuffer().registerBannerId(bannerId);
            } else {
                this.core.getBackBuffer().registerBannerId((String)null);
                this.setLastActivityTime(-1);
            }
        } else if (request.get("e_action").equals("send_file")) {
            if (!params.get("e_result").equals("OK")) {
                this.setLastActivityTime(-1);
                UiManager ui = UiManager.getInstance();
                String error = (String)params.get("e_error");
                // A size-mismatch error is reported as a cancelled send instead of an error, which
                // is how a transfer cut short by writeChunked ends.
                if (!"FILE_TRANSFER_SIZE_MISMATCH".equals(error)) {
                    String msg = ui.localize("%TXT_SEND_FAILED%") + ": " + error;
                    this.eventHandler.showSendError(msg);
                } else {
                    this.eventHandler.onSendCancelled();
                }
            } else {
                this.eventHandler.onSendComplete();
            }
        } else if (request.get("e_action").equals("add_contact")) {
            if (!params.get("e_result").equals("OK")) {
                this.setLastActivityTime(-1);
                String error = (String)params.get("e_error");
                this.eventHandler.showInvalidBuddy(error);
            }
        } else if (request.get("e_action").equals("request_survey")) {
            if (params.get("e_result").equals("OK")) {
                boolean surveyEnabled = "true".equals((String)params.get("e_enabled"));
                if (surveyEnabled) {
                    String url = (String)params.get("e_url");
                    String name = (String)params.get("e_name");
                    // When the survey is enabled, its URL and name are passed to
                    // setSavedCredentials.
                    this.core.setSavedCredentials(url, name);
                }
            } else {
                this.setLastActivityTime(-1);
            }
        } else if (request.get("e_action").equals("request_dyk")) {
            if (params.get("e_result").equals("OK")) {
                String dyk = (String)params.get("e_dyk");
                this.eventHandler.showNotice(dyk);
            } else {
                this.setLastActivityTime(-1);
            }
        } else if (request.get("e_action").equals("network_support")) {
            if (params.get("e_result").equals("OK")) {
                String networks = (String)params.get("e_networks");
                this.eventHandler.setPersonalMessage(networks);
            } else {
                this.eventHandler.setPersonalMessage(null);
                this.setLastActivityTime(-1);
            }
        }
        // Keeps only the text before the first ';', dropping attributes: "sid=42; Path=/" becomes
        // "sid=42".
        if ((cookie = (String)params.get("set-cookie")) != null) {
            int semi = cookie.indexOf(59);
            if (semi >= 0) {
                cookie = cookie.substring(0, semi);
            }
            synchronized (this) {
                this.cookie = cookie;
            }
        }
        synchronized (this) {
            String time;
            // A time token from an answer is taken only when none is known yet.
            if ((time = (String)params.get("e_time")) != null && this.serverTime.equals("")) {
                this.serverTime = time;
            }
        }
    }

    /**
     * Passes a binary payload and its options table to the event handler unchanged.
     */
    public final void deliver(byte[] data, Hashtable context) {
        this.eventHandler.dispatchData(data, context);
    }

    /**
     * Bootstraps the session. HTTP mode posts the check and handles the answer within that call.
     * Socket mode sends it over a temporary link to the default host, waits for the answer to
     * supply the server address, and closes that link before finishConnect opens the real one.
     */
    public final void run() {
        Hashtable check2 = new Hashtable();
        check2.put("e_action", "check");
        check2.put("e_version", "J2ME2");
        check2.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        check2.put("e_device", this.device);
        check2.put("e_operator", this.operator);
        // The user name is sent only when a current user exists and the core is not busy.
        if (this.core.getCurrentUser() != null && !this.core.isBusy()) {
            check2.put("e_user", this.core.getCurrentUser().getUser());
        }
        check2.put("e_network", "MSN");
        boolean success = false;
        if (this.mode == 1) {
            success = this.sendHttp(check2, DEFAULT_HTTP_URL);
        } else {
            this.connect(DEFAULT_SOCKET_URL);
            success = this.sendSocket(check2);
            if (success) {
                long startConn = System.currentTimeMillis();
                long spent = 0;
                synchronized (this.requestQueue) {
                    // wait for the check answer that carries the server address
                    while (!this.stopped && this.serverAddress == null && spent < 19500) {
                        try {
                            this.requestQueue.wait(20000 - spent);
                        } catch (InterruptedException e) {}
                        spent = System.currentTimeMillis() - startConn;
                    }
                    // A stop, a timeout or a check answer without an address all count as failure.
                    if (this.serverAddress == null) {
                        success = false;
                    }
                }
            }
            this.close();
        }
        this.finishConnect(success);
    }

    /**
     * Runs finishConnect on the calling thread, not the worker, with the retry count raised so the
     * reconnecting indicator shows for the next requests. The whole poll loop then runs on that
     * thread until the session stops.
     */
    public final void reconnect() {
        this.setRetryCount(this.getRetryCount() + 1);
        this.pollInterval = 2000;
        this.finishConnect(true);
    }

    /**
     * On success it builds both URLs from the stored address, opens the socket in mode 2, queues a
     * handshake and runs pollLoop until the session stops. On failure it tells the handler to
     * resume sessions (socket) or that the session ended (HTTP), unless a stop was requested.
     * Either way it closes the link, sets finished, and finally sets stopped so no further
     * requests are accepted.
     */
    private void finishConnect(boolean ok) {
        boolean reconnectAfterClose = false;
        boolean idleTimeoutAfterClose = false;
        if (ok) {
            String serverHost;
            String httpHost;
            synchronized (this.requestQueue) {
                serverHost = "socket://" + this.serverAddress + ":" + this.serverPort;
                httpHost = "http://" + this.serverAddress + "/dispatch";
            }
            if (this.mode == 2 && !this.stopped) {
                this.connect(serverHost);
            }
            // The handshake is appended, so any request already queued by callers is sent before
            // it.
            this.enqueueRequest(ChatConnection.handshakeRequest("2.7"));
            this.pollLoop(httpHost, serverHost);
        } else {
            if (this.mode == 2) {
                reconnectAfterClose = true;
            } else if (this.mode == 1) {
                idleTimeoutAfterClose = true;
            }
        }
        this.close();
        this.finished = true;
        if (reconnectAfterClose && !this.stopped) {
            this.eventHandler.resumeSessions();
        } else if (idleTimeoutAfterClose && !this.stopped) {
            this.eventHandler.onSessionEnded();
        }
        this.stopped = true;
    }

    /**
     * Loops until stopped and the queue is empty. Each pass may queue a poll or a ping, checks the
     * socket answer timer, then peeks at the head request or waits. A request is removed only
     * after a successful send, so a failed one is sent again after reconnecting.
     */
    private void pollLoop(String httpUrl, String socketUrl) {
        boolean wantPoll = false;
        long lastRequestTime = System.currentTimeMillis();
        while (!this.stopped || !this.requestQueue.isEmpty()) {
            long now;
            Hashtable request = null;
            if (wantPoll) {
                Hashtable poll = new Hashtable();
                poll.put("e_action", "poll");
                poll.put("e_format", "EMF");
                poll.put("e_timeout", "5000");
                // "0" stands in when no time token is known yet; sendHttp overwrites e_time
                // whenever a token exists.
                poll.put("e_time", this.serverTime != null && !this.serverTime.equals("") ? this.serverTime : "0");
                this.enqueueRequest(poll);
                wantPoll = false;
            }
            // lastRequestTime advances only here, so in socket mode a ping is queued about every
            // 60 s whenever the queue happens to be empty, regardless of other traffic; sendPing
            // does nothing in HTTP mode.
            if ((now = System.currentTimeMillis()) - lastRequestTime >= 60000 && this.requestQueue.isEmpty()) {
                this.sendPing();
                lastRequestTime = now;
            }
            if (this.mode == 2) {
                long lastActivity = this.getLastActivityTime();
                // The socket counts as idle when there is no reader or it has seen no traffic for
                // 5 s; the timer fires only when both the 20 s limit has passed and the link is
                // idle.
                boolean socketIdle = this.socketReader == null ? true : System.currentTimeMillis() - this.socketReader.getLastActivity() > 5000;
                // no answer for more than 20 s: reconnect and resend the unanswered requests
                if (lastActivity != -1 && now - lastActivity > 20000 && socketIdle) {
                    this.handleReconnect(socketUrl);
                    // Every unanswered request is appended again after the reconnect;
                    // handleReconnect has already pushed the handshake and recover requests to the
                    // front.
                    while (!this.pendingQueue.isEmpty()) {
                        Hashtable failed = (Hashtable)this.pendingQueue.dequeue();
                        this.enqueueRequest(failed);
                    }
                }
            }
            synchronized (this.requestQueue) {
                if (this.stopped && this.requestQueue.isEmpty()) {
                    return;
                }
                // peek leaves the request in place; it is dequeued only after it has been sent.
                if (this.requestQueue.size() > 0) {
                    request = (Hashtable)this.requestQueue.peek();
                } else if (this.mode == 1 && this.loggedIn) {
                    try {
                        this.requestQueue.wait(this.pollInterval);
                    } catch (InterruptedException e) {}
                    if (this.pollInterval < 40000) {
                        this.pollInterval += 5000;
                    }
                    wantPoll = true;
                } else {
                    try {
                        // This wait is 20 000 ms, the smaller of the two values.
                        this.requestQueue.wait(Math.min(60000, 20000));
                    } catch (InterruptedException e) {}
                }
            }
            // While paused, nothing is sent: the head request and the poll flag stay as they are
            // and the loop checks again every 3 s.
            if (this.isPaused()) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {}
                continue;
            }
            if (request != null) {
                boolean success = this.mode == 1 ? this.sendHttp(request, httpUrl) : this.sendSocket(request);
                // The head is dequeued only if the queue is not empty, because clearQueue or
                // stop(true) may have emptied it during the send.
                if (success) {
                    synchronized (this.requestQueue) {
                        if (!this.requestQueue.isEmpty()) {
                            this.requestQueue.dequeue();
                        }
                    }
                    if (this.getRetryCount() > 0) {
                        if (this.reconnectingShown) {
                            this.eventHandler.hideReconnecting();
                            this.reconnectingShown = false;
                        }
                        this.setRetryCount(0);
                    }
                    continue;
                }
                if (this.stopped) {
                    return;
                }
                // After a failed send the pending list is dropped, and the failed request, still
                // at the head of the queue, is sent again on the next pass.
                this.handleReconnect(socketUrl);
                this.pendingQueue.clear();
            }
        }
    }

    /**
     * Acts only after a hash has been received from a login; otherwise it just sleeps. On the
     * first retry it pushes recover and then handshake to the front, so the handshake goes first,
     * then recover, then the rest. Later retries reuse those queued requests. Every pass that is
     * not stopped sleeps 7 s.
     */
    private void handleReconnect(String socketUrl) {
        if (!this.stopped) {
            if (hash != null) {
                this.setRetryCount(this.getRetryCount() + 1);
                if (this.getRetryCount() == 1) {
                    Hashtable recover = new Hashtable();
                    synchronized (this) {
                        recover.put("e_action", "recover");
                        recover.put("e_hash", hash);
                        recover.put("e_network", network);
                        recover.put("e_time", this.serverTime);
                        recover.put("e_user", user);
                        recover.put("e_password", password);
                    }
                    this.requestQueue.pushFront(recover);
                    this.requestQueue.pushFront(ChatConnection.handshakeRequest("2.7"));
                }
                if (this.mode == 2) {
                    this.connect(socketUrl);
                } else {
                    this.pollInterval = 2000;
                }
            }
            try {
                Thread.sleep(7000);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * For providers where isNotMsnNetwork is true, an on or off request is queued at once.
     * Otherwise typing replaces any running TypingTimer with a new one holding the request, and
     * stopping only aborts the timer without sending anything.
     */
    public final void sendTyping(Contact contact, boolean isTyping) {
        Hashtable typing = new Hashtable();
        typing.put("e_action", "typing");
        typing.put("e_hash", contact.getSession().getStatusMessage());
        typing.put("e_user", contact.getUserName());
        typing.put("e_network", contact.getSession().getProvider().toString().toUpperCase());
        if (contact.getSession().getProvider().isNotMsnNetwork()) {
            typing.put("e_mode", isTyping ? "on" : "off");
            this.enqueueRequest(typing);
            return;
        }
        if (this.typingTimer != null) {
            this.typingTimer.abort();
            this.typingTimer = null;
        }
        if (isTyping) {
            this.typingTimer = new TypingTimer(this, typing);
            this.typingTimer.start();
        }
    }

    /**
     * Works only in socket mode with a transfer in progress; writeChunked reads the flag between
     * parts.
     */
    public final boolean cancelTransfer() {
        if (this.fileTransfer != null && this.mode == 2) {
            this.cancelRequested = true;
            return true;
        }
        return false;
    }

    /**
     * Only MSN-protocol accounts get room typing. It shares the single timer slot with sendTyping,
     * so starting one aborts the other's timer.
     */
    public final void sendTypingRoom(Conversation conversation, boolean isTyping) {
        if (conversation.getAccount().getProvider().isMsnProtocol()) {
            Hashtable typing = new Hashtable();
            typing.put("e_action", "typing_room");
            typing.put("e_hash", conversation.getAccount().getStatusMessage());
            typing.put("e_room", conversation.getId());
            typing.put("e_network", conversation.getAccount().getProvider().toString().toUpperCase());
            if (this.typingTimer != null) {
                this.typingTimer.abort();
                this.typingTimer = null;
            }
            if (isTyping) {
                this.typingTimer = new TypingTimer(this, typing);
                this.typingTimer.start();
            }
        }
    }

    /**
     * Pings exist only in socket mode, where they keep traffic flowing for the answer timer; in
     * HTTP mode this does nothing.
     */
    public final void sendPing() {
        if (this.mode == 2) {
            Hashtable ping = new Hashtable();
            ping.put("e_action", "ping");
            this.enqueueRequest(ping);
        }
    }

    /**
     * Returns a new table on each call because queued tables are modified when sent, when e_time
     * and cookie entries are added.
     */
    private static Hashtable handshakeRequest(String protocol) {
        Hashtable handshake = new Hashtable();
        handshake.put("e_action", "handshake");
        handshake.put("e_protocol", protocol);
        return handshake;
    }

    /**
     * Clears the cookie so the login starts a fresh session, and records the credentials in the
     * static fields that handleReconnect uses for recover. Returns the queued table, so later
     * changes to it affect what is sent.
     */
    public final Hashtable loginRequest(MasterAccount account) {
        this.cookie = null;
        Hashtable login = new Hashtable();
        login.put("e_action", "ea_login");
        login.put("e_user", account.getUser());
        login.put("e_password", account.getPassword());
        login.put("e_version", "J2ME2");
        // The invisible flag selects between the two status codes sent with the login.
        login.put("e_status", account.isInvisible() ? "HDN" : "NLN");
        login.put("e_device", this.device);
        login.put("e_network", "MASTER");
        login.put("e_service", Network.getAllServices());
        login.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        login.put("e_operator", this.operator);
        login.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        String uuid = this.core.getSettings().getUuid();
        if (uuid != null) {
            login.put("e_phone_uuid", uuid);
        }
        synchronized (this) {
            user = account.getUser();
            password = account.getPassword();
            network = "MASTER";
        }
        this.enqueueRequest(login);
        return login;
    }

    /**
     * Adds another network account through the master session, so e_network is MASTER and the
     * target network goes in e_service.
     */
    public final void loginNetworkRequest(Account account, OnlineStatus onlineStatus) {
        Hashtable login = new Hashtable();
        login.put("e_action", "ea_login_network");
        login.put("e_status", onlineStatus.getCode());
        login.put("e_user", account.getUser());
        login.put("e_service", account.getProvider().toString().toUpperCase());
        login.put("e_version", "J2ME2");
        login.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        login.put("e_network", "MASTER");
        this.enqueueRequest(login);
    }

    public final void requestSurvey(MasterAccount account) {
        Hashtable req = new Hashtable();
        req.put("e_action", "request_survey");
        req.put("e_version", "J2ME2");
        req.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        req.put("e_device", this.device);
        req.put("e_locale", this.core.getSettings().getLanguage().replace('_', '-'));
        req.put("e_hash", account.getHash());
        req.put("e_network", "MASTER");
        req.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        this.enqueueRequest(req);
    }

    public final Hashtable networkSupportRequest() {
        Hashtable req = new Hashtable();
        req.put("e_action", "network_support");
        req.put("e_version", "J2ME2");
        req.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        req.put("e_device", this.device);
        req.put("e_network", "MASTER");
        this.enqueueRequest(req);
        return req;
    }

    public final Hashtable dykRequest() {
        Hashtable req = new Hashtable();
        req.put("e_action", "request_dyk");
        req.put("e_version", "J2ME2");
        req.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        req.put("e_locale", this.core.getSettings().getLanguage().replace('_', '-'));
        this.enqueueRequest(req);
        return req;
    }

    /**
     * Sends nothing unless the account is enabled and its getStatusMessage value, which is sent as
     * e_hash, is non-empty.
     */
    public final void logoutRequest(Account account) {
        if (account.isEnabled() && account.getStatusMessage() != null && !account.getStatusMessage().equals("")) {
            Hashtable logout = new Hashtable();
            logout.put("e_action", "logout");
            logout.put("e_hash", account.getStatusMessage());
            logout.put("e_network", account.getProvider().toString().toUpperCase());
            this.enqueueRequest(logout);
        }
    }

    public final void logoutMaster() {
        Hashtable logoutMaster = new Hashtable();
        logoutMaster.put("e_action", "logout");
        logoutMaster.put("e_network", "MASTER");
        this.enqueueRequest(logoutMaster);
    }

    public final void featureLogRequest(MasterAccount account, String log) {
        Hashtable req = new Hashtable();
        req.put("e_action", "feature_log");
        req.put("e_log", log);
        req.put("e_version", "J2ME2");
        req.put("e_network", "MASTER");
        req.put("e_hash", account.getHash());
        this.enqueueRequest(req);
    }

    public final Hashtable checkAvailability(String user) {
        Hashtable req = new Hashtable();
        req.put("e_action", "ea_availability");
        req.put("e_network", "MASTER");
        req.put("e_user", user);
        this.enqueueRequest(req);
        return req;
    }

    /**
     * Stores the same static credentials as loginRequest, so a recover after signup uses the new
     * account. It marks the account as created as soon as the request is queued, before any
     * answer.
     */
    public final Hashtable createAccountRequest(MasterAccount account) {
        Hashtable req = new Hashtable();
        req.put("e_action", "ea_create");
        req.put("e_user", account.getUser());
        req.put("e_password", account.getPassword());
        req.put("e_network", "MASTER");
        req.put("e_email", account.getEmail());
        req.put("e_gender", String.valueOf(account.getGender()));
        req.put("e_dob", account.getBirthDate());
        req.put("e_terms", "true");
        req.put("e_newsletter", account.isNewsletterEnabled() ? "true" : "false");
        req.put("e_operator", this.operator);
        req.put("e_version", "J2ME2");
        req.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        req.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        String uuid = this.core.getSettings().getUuid();
        if (uuid != null) {
            req.put("e_phone_uuid", uuid);
        }
        synchronized (this) {
            user = account.getUser();
            password = account.getPassword();
            network = "MASTER";
        }
        this.enqueueRequest(req);
        account.setCreated(true);
        return req;
    }

    /**
     * Queues the add-login request and registers the account with the core locally in the same
     * call, without waiting for an answer.
     */
    public final void addLoginRequest(Account accountMaster, MasterAccount account) {
        Hashtable login = new Hashtable();
        login.put("e_action", "ea_add_login");
        login.put("e_network", "MASTER");
        login.put("e_user", accountMaster.getUser());
        login.put("e_password", accountMaster.getPassword());
        login.put("e_service", accountMaster.getProvider().toString().toUpperCase());
        login.put("e_initial", accountMaster.getPresence().getCode());
        login.put("e_signin", "true");
        login.put("e_version", "J2ME2");
        login.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        login.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        login.put("e_hash", account.getHash());
        this.enqueueRequest(login);
        this.core.addAccount(accountMaster.getDisplayName(), accountMaster.getUser(), accountMaster);
    }

    /**
     * e_newuser is sent only when renaming, and the password only when it is non-empty.
     */
    public final void updateLoginRequest(Account account, MasterAccount extras, String newUsername) {
        Hashtable update = new Hashtable();
        update.put("e_action", "ea_update_login");
        update.put("e_network", "MASTER");
        update.put("e_user", account.getUser());
        if (newUsername != null) {
            update.put("e_newuser", newUsername);
        }
        if (account.getPassword() != null && !account.getPassword().equals("")) {
            update.put("e_password", account.getPassword());
        }
        update.put("e_service", account.getProvider().toString().toUpperCase());
        update.put("e_signin", account.isNotifyEnabled() ? "true" : "false");
        update.put("e_hash", extras.getHash());
        this.enqueueRequest(update);
    }

    /**
     * Only the flagged fields are sent, and the email is also left out when it is null.
     */
    public final void updateProfileRequest(MasterAccount account, boolean changeEmail, boolean changePassword, boolean changeNewsletter) {
        Hashtable req = new Hashtable();
        req.put("e_action", "ea_update_profile");
        req.put("e_network", "MASTER");
        if (changePassword) {
            req.put("e_password", account.getPassword());
        }
        if (changeEmail && account.getEmail() != null) {
            req.put("e_email", account.getEmail());
        }
        if (changeNewsletter) {
            req.put("e_newsletter", account.isNewsletterEnabled() ? "true" : "false");
        }
        this.enqueueRequest(req);
    }

    public final void removeLoginRequest(Account account) {
        Hashtable remove = new Hashtable();
        remove.put("e_action", "ea_remove_login");
        remove.put("e_network", "MASTER");
        remove.put("e_user", account.getUser());
        remove.put("e_service", account.getProvider().toString().toUpperCase());
        this.enqueueRequest(remove);
    }

    public final Hashtable retrievePasswordRequest(String user) {
        Hashtable req = new Hashtable();
        req.put("e_action", "ea_retrieve_password");
        req.put("e_network", "MASTER");
        req.put("e_user", user);
        this.enqueueRequest(req);
        return req;
    }

    public final void requestProfile() {
        Hashtable req = new Hashtable();
        req.put("e_action", "ea_get_profile");
        req.put("e_network", "MASTER");
        this.enqueueRequest(req);
    }

    /**
     * A null or empty screen value sends nothing.
     */
    public final void screenRequest(Account account, String screen) {
        if (screen != null && screen.length() > 0) {
            Hashtable req = new Hashtable();
            req.put("e_action", "screen");
            req.put("e_screen", screen);
            req.put("e_hash", account.getStatusMessage());
            req.put("e_network", account.getProvider().toString().toUpperCase());
            this.enqueueRequest(req);
        }
    }

    public final void saveProfileRequest(MasterAccount account, String enabled) {
        Hashtable req = new Hashtable();
        req.put("e_action", "save_profile");
        req.put("e_profile", enabled);
        req.put("e_network", "MASTER");
        req.put("e_hash", account.getHash());
        this.enqueueRequest(req);
    }

    public final void statusRequest(MasterAccount account) {
        Hashtable req = new Hashtable();
        req.put("e_action", "status");
        req.put("e_status", account.getStatus().getCode());
        req.put("e_message", account.getStatusText(false));
        req.put("e_network", "MASTER");
        req.put("e_hash", account.getHash());
        this.enqueueRequest(req);
    }

    /**
     * Invisible status always sends an empty message, and e_busy is derived from the status icon
     * name.
     */
    public final void networkStatusRequest(Account account, OnlineStatus onlineStatus, String customMsg) {
        Hashtable req = new Hashtable();
        req.put("e_action", "status");
        req.put("e_status", onlineStatus.getCode());
        req.put("e_network", account.getProvider().toString().toUpperCase());
        req.put("e_hash", account.getStatusMessage());
        req.put("e_message", onlineStatus == OnlineStatus.INVISIBLE ? "" : customMsg);
        req.put("e_busy", onlineStatus.getIconName().equals("status_busy") ? "true" : "false");
        this.enqueueRequest(req);
    }

    public final void inviteContactRequest(Account account, String room, String buddy, String message) {
        Hashtable invite = new Hashtable();
        invite.put("e_action", "invite_contact");
        invite.put("e_user", buddy);
        invite.put("e_room", room);
        invite.put("e_message", message);
        invite.put("e_hash", account.getStatusMessage());
        invite.put("e_network", account.getProvider().toString().toUpperCase());
        this.enqueueRequest(invite);
    }

    public final void addContactRequest(Account account, String user, String group) {
        Hashtable add = new Hashtable();
        add.put("e_action", "add_contact");
        add.put("e_user", user);
        add.put("e_group", group);
        add.put("e_hash", account.getStatusMessage());
        add.put("e_network", account.getProvider().toString().toUpperCase());
        this.enqueueRequest(add);
    }

    public final void deleteContactRequest(Contact contact) {
        Hashtable remove = new Hashtable();
        remove.put("e_action", "delete_contact");
        remove.put("e_user", contact.getUserName());
        remove.put("e_network", contact.getSession().getProvider().toString().toUpperCase());
        remove.put("e_hash", contact.getSession().getStatusMessage());
        this.enqueueRequest(remove);
    }

    /**
     * e_add and e_block are always opposite values.
     */
    public final void acceptContactRequest(Account account, String user, boolean accept) {
        Hashtable req = new Hashtable();
        req.put("e_action", "accept_contact");
        req.put("e_user", user);
        req.put("e_add", accept ? "true" : "false");
        req.put("e_block", accept ? "false" : "true");
        req.put("e_network", account.getProvider().toString().toUpperCase());
        req.put("e_hash", account.getStatusMessage());
        this.enqueueRequest(req);
    }

    /**
     * The action is chosen by isHidden: hidden contacts get block_contact, others unblock_contact.
     */
    public final void blockContactRequest(Contact contact) {
        Hashtable block = new Hashtable();
        block.put("e_action", contact.isHidden() ? "block_contact" : "unblock_contact");
        block.put("e_user", contact.getUserName());
        block.put("e_network", contact.getSession().getProvider().toString().toUpperCase());
        block.put("e_hash", contact.getSession().getStatusMessage());
        this.enqueueRequest(block);
    }

    /**
     * A conversation with an id is a room and is addressed by e_room; otherwise it is a one-to-one
     * chat addressed by its key. sendRoomMessage and leaveRoomRequest choose the same way.
     */
    public final void buzzRequest(Conversation conversation) {
        Hashtable buzz = new Hashtable();
        if (conversation.getId() != null) {
            buzz.put("e_action", "buzz_room");
            buzz.put("e_room", conversation.getId());
        } else {
            buzz.put("e_action", "buzz");
            buzz.put("e_user", conversation.getKey());
        }
        buzz.put("e_network", conversation.getAccount().getProvider().toString().toUpperCase());
        buzz.put("e_hash", conversation.getAccount().getStatusMessage());
        this.enqueueRequest(buzz);
    }

    public final void requestPictureRequest(Contact contact) {
        Hashtable req = new Hashtable();
        req.put("e_action", "request_picture");
        req.put("e_user", contact.getUserName());
        req.put("e_network", contact.getSession().getProvider().toString().toUpperCase());
        req.put("e_hash", contact.getSession().getStatusMessage());
        this.enqueueRequest(req);
    }

    /**
     * area 1 adds the LOGOUT area, and type 0 leaves e_type out.
     */
    public final void bannerRequest(int width, int height, String format, int type, int area) {
        Hashtable req = new Hashtable();
        req.put("e_action", "get_banner");
        req.put("e_width", String.valueOf(width));
        req.put("e_height", String.valueOf(height));
        req.put("e_format", format);
        req.put("e_version", "J2ME2");
        req.put("e_operator", this.operator);
        req.put("e_device", this.device);
        if (this.userAgent != null) {
            req.put("e_user-agent", this.userAgent);
        }
        if (area == 1) {
            req.put("e_area", "LOGOUT");
        }
        if (type != 0) {
            req.put("e_type", String.valueOf(type));
        }
        this.enqueueRequest(req);
    }

    /**
     * Encodes the picture to base64 and stores the string back in the same PictureData, freeing
     * the raw bytes first; the send methods unwrap it and clear it after reading.
     */
    public final void setPictureRequest(PictureData data) {
        Hashtable setPicture = new Hashtable();
        System.gc();
        byte[] base64Data = Base64.encode((byte[])data.getData());
        data.clear();
        System.gc();
        data.setData(new String(base64Data));
        setPicture.put("e_action", "set_picture");
        setPicture.put("e_network", "MASTER");
        setPicture.put("e_data", data);
        this.enqueueRequest(setPicture);
    }

    /**
     * Registers the transfer before queuing, so the send methods choose chunked writing. e_length
     * is the length of the base64 text, not of the raw file.
     */
    public final void sendFileRequest(PictureData data, Contact contact, FileTransfer transfer) {
        byte[] base64Data;
        synchronized (this) {
            this.fileTransfer = transfer;
        }
        System.gc();
        base64Data = Base64.encode((byte[])data.getData());
        data.clear();
        System.gc();
        int len = base64Data.length;
        data.setData(new String(base64Data));
        Hashtable sendFile = new Hashtable();
        sendFile.put("e_action", "send_file");
        sendFile.put("e_file", "image.jpg");
        sendFile.put("e_user", contact.getUserName());
        sendFile.put("e_network", contact.getSession().getProvider().toString().toUpperCase());
        sendFile.put("e_hash", contact.getSession().getStatusMessage());
        sendFile.put("e_length", String.valueOf(len));
        sendFile.put("e_data", data);
        this.enqueueRequest(sendFile);
    }

    public final void retrieveFileRequest(String url, String id, int maxLength, String mediaId) {
        Hashtable req = new Hashtable();
        req.put("e_action", "retrieve_file");
        req.put("e_url", url);
        req.put("e_user", id);
        req.put("e_max", String.valueOf(maxLength));
        req.put("e_format", mediaId);
        req.put("e_network", "MASTER");
        this.enqueueRequest(req);
    }

    /**
     * e_data is sent empty.
     */
    public final void proxyRequest(String url) {
        Hashtable req = new Hashtable();
        req.put("e_action", "proxy");
        req.put("e_url", url);
        req.put("e_data", "");
        this.enqueueRequest(req);
    }

    public final void sendRoomMessage(Conversation conversation, String message) {
        Hashtable req = new Hashtable();
        if (conversation.getId() != null) {
            req.put("e_action", "send_message_room");
            req.put("e_room", conversation.getId());
        } else {
            req.put("e_action", "send_message");
            req.put("e_user", conversation.getKey());
        }
        req.put("e_message", message);
        req.put("e_network", conversation.getAccount().getProvider().toString().toUpperCase());
        req.put("e_hash", conversation.getAccount().getStatusMessage());
        this.enqueueRequest(req);
    }

    public final void sendMessageRequest(Contact contact, String message) {
        Hashtable req = new Hashtable();
        req.put("e_action", "send_message");
        req.put("e_user", contact.getUserName());
        req.put("e_message", message);
        req.put("e_network", contact.getSession().getProvider().toString().toUpperCase());
        req.put("e_hash", contact.getSession().getStatusMessage());
        this.enqueueRequest(req);
    }

    public final void leaveRoomRequest(Conversation conversation) {
        Hashtable req = new Hashtable();
        if (conversation.getId() != null) {
            req.put("e_action", "leave_room");
            req.put("e_room", conversation.getId());
        } else {
            req.put("e_action", "leave");
            req.put("e_user", conversation.getKey());
        }
        req.put("e_network", conversation.getAccount().getProvider().toString().toUpperCase());
        req.put("e_hash", conversation.getAccount().getStatusMessage());
        this.enqueueRequest(req);
    }

    public final void acceptInvitationRequest(Account account, String roomName) {
        Hashtable accept = new Hashtable();
        accept.put("e_room", roomName);
        accept.put("e_action", "accept_invitation");
        accept.put("e_network", account.getProvider().toString().toUpperCase());
        accept.put("e_hash", account.getStatusMessage());
        this.enqueueRequest(accept);
    }

    public final void declineInvitationRequest(Account account, String roomName) {
        Hashtable decline = new Hashtable();
        decline.put("e_room", roomName);
        decline.put("e_action", "decline_invitation");
        decline.put("e_network", account.getProvider().toString().toUpperCase());
        decline.put("e_hash", account.getStatusMessage());
        decline.put("e_message", "Declined.");
        this.enqueueRequest(decline);
    }

    /**
     * Parses one frame of exactly four colons into code, time token, two fields and a parameter
     * string, for example "5:123:a:b:k=v;x=1;". The last field runs to one character before the
     * end, so it becomes "k=v;x=1", which gives k=v and x=1. Values are URL-decoded and backticks
     * become apostrophes. Null input, or any frame with a different number of colons, is ignored.
     */
    public final void handleIncoming(String message) {
        int sepTimeIdx;
        if (message == null) {
            return;
        }
        this.eventHandler.setSignupErrorsReset();
        int colons = 0;
        for (int i = 0; i < message.length(); ++i) {
            if (message.charAt(i) != ':') continue;
            ++colons;
        }
        if (colons != 4) {
            return;
        }
        String[] commandLengthResult = new String[5];
        int last = 0;
        for (int i = 0; i < commandLengthResult.length; ++i) {
            int sep = message.indexOf(58, last);
            if (sep < 0) {
                sep = message.length() - 1;
            }
            commandLengthResult[i] = last < sep ? message.substring(last, sep) : "";
            last = sep + 1;
        }
        this.incomingParams.clear();
        // The loop stops when fewer than three characters remain, so a final one- or two-character
        // entry such as "x" in "k=v;x" is not stored; an entry without '=' gets an empty value.
        for (int sep = 0; sep < commandLengthResult[4].length() - 2; sep = sepTimeIdx + 1) {
            String val;
            String key;
            sepTimeIdx = commandLengthResult[4].indexOf(59, sep);
            if (sepTimeIdx < 0) {
                sepTimeIdx = commandLengthResult[4].length();
            }
            int keyValueIdx = commandLengthResult[4].indexOf(61, sep);
            if (keyValueIdx < 0 || keyValueIdx > sepTimeIdx) {
                keyValueIdx = sepTimeIdx;
            }
            key = commandLengthResult[4].substring(sep, keyValueIdx);
            val = keyValueIdx < sepTimeIdx ? commandLengthResult[4].substring(keyValueIdx + 1, sepTimeIdx) : "";
            this.incomingParams.put(key, urlDecode(val).replace('`', '\''));
        }
        // Every frame replaces the time token and resets the HTTP poll back-off.
        synchronized (this) {
            this.serverTime = commandLengthResult[1];
            this.pollInterval = 2000;
        }
        if (Integer.parseInt(commandLengthResult[0]) == 36) {
            // batch of messages: base64 content holding one message per line
            String content = (String)this.incomingParams.get("content");
            if (content == null) {
                return;
            }
            // The batch content is base64 decoded, read through ChunkedInputStream as UTF-8, and
            // split at newlines, with each line parsed again by this method.
            byte[] data = Base64.decode(content.getBytes());
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            InputStreamReader bis = null;
            try {
                ChunkedInputStream is = new ChunkedInputStream(bais);
                // The alternative spellings are tried in turn until the platform accepts one; if
                // none is accepted, the default charset is used.
                String[] encodings = new String[]{"UTF-8", "utf-8", "UTF8", "utf8"};
                int f = 0;
                while (f < encodings.length) {
                    try {
                        bis = new InputStreamReader(is, encodings[f]);
                        break;
                    }
                    catch (UnsupportedEncodingException e) {
                        ++f;
                    }
                }
                if (bis == null) {
                    bis = new InputStreamReader(is);
                }
                int l;
                StringBuffer currentLine = new StringBuffer(100);
                while ((l = bis.read()) != -1) {
                    if ((char)l == '\n') {
                        this.handleIncoming(currentLine.toString());
                        currentLine = new StringBuffer(100);
                        continue;
                    }
                    currentLine.append((char)l);
                }
                // A last line without a newline is parsed only if it is longer than five
                // characters.
                if (currentLine.length() > 5) {
                    this.handleIncoming(currentLine.toString());
                }
            }
            catch (IOException e) {
                System.out.println("Error reading batched msgs");
            }
            finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {}
                }
                try {
                    bais.close();
                } catch (IOException e) {}
            }
        } else {
            // Every other code goes to the handler with the two middle fields and the shared
            // parameter table, which the next frame will clear.
            this.eventHandler.handleServerCommand(Integer.parseInt(commandLengthResult[0]), commandLengthResult[2], commandLengthResult[3], this.incomingParams);
        }
    }

    /**
     * While a retry is in progress, queuing anything but ping, logout or typing shows the
     * reconnecting indicator. The request is appended and the worker woken; once stopped, the
     * request is dropped and false is returned.
     */
    public final boolean enqueueRequest(Hashtable request) {
        if (this.getRetryCount() > 0 && !((String)request.get("e_action")).equals("ping") && !((String)request.get("e_action")).equals("logout") && !((String)request.get("e_action")).equals("typing")) {
            this.eventHandler.showReconnecting();
            synchronized (this) {
                this.reconnectingShown = true;
            }
        }
        synchronized (this.requestQueue) {
            if (!this.stopped) {
                this.requestQueue.enqueue(request);
                this.requestQueue.notifyAll();
                return true;
            }
        }
        return false;
    }

    /**
     * With now set, queued requests are discarded; otherwise pollLoop sends what remains before
     * returning. The notify also ends run()'s wait for the check answer.
     */
    public final void stop(boolean now) {
        synchronized (this.requestQueue) {
            if (now) {
                this.requestQueue.clear();
            }
            this.stopped = true;
            this.requestQueue.notifyAll();
        }
    }

    /**
     * Empties the queue and wakes the worker; pollLoop then idles or polls, and its dequeue after
     * a send checks for emptiness first.
     */
    public final void clearQueue() {
        synchronized (this.requestQueue) {
            this.requestQueue.clear();
            this.requestQueue.notifyAll();
        }
    }

    /**
     * Returns the head request without removing it, or whatever peek returns for an empty queue.
     */
    public final Hashtable nextRequest() {
        Hashtable request;
        synchronized (this.requestQueue) {
            request = (Hashtable)this.requestQueue.peek();
        }
        return request;
    }

    /**
     * Stops the socket reader first, then closes the output and the connection and ignores close
     * errors. Each step is guarded, so a second call only resets the fields again.
     */
    private void close() {
        if (this.socketReader != null) {
            this.socketReader.cancel(false);
        }
        this.socketReader = null;
        try {
            if (this.socketOut != null) {
                this.socketOut.close();
            }
        } catch (IOException e) {}
        this.socketOut = null;
        try {
            if (this.socketConnection != null) {
                this.socketConnection.close();
            }
        } catch (IOException e) {}
        this.socketConnection = null;
        this.connected = false;
    }

    /**
     * Turns '+' into a space and %XX escapes into byte values, then reassembles UTF-8 sequences of
     * up to six bytes into chars. For example "%C3%A9": C3 starts a two-byte sequence holding 3,
     * and A9 adds 41, giving (3 << 6) | 41 = 233, which is 'é'.
     */
    public static final String urlDecode(String encoded) {
        StringBuffer result = new StringBuffer();
        int len = encoded.length();
        int expectingBytes = 0;
        int resultChar = 0;
        for (int i = 0; i < len; ++i) {
            int d;
            char c;
            switch (c = encoded.charAt(i)) {
                case '+': {
                    d = 32;
                    break;
                }
                case '%': {
                    // A '%' with fewer than two characters after it is kept literally.
                    if (i + 2 >= len) {
                        d = c;
                        break;
                    }
                    c = encoded.charAt(++i);
                    // Each hex digit, in either case, is converted and masked to four bits before
                    // the two are combined.
                    int c1 = Character.isDigit(c) ? c - 48 : Character.toLowerCase(c) - 97 + 10;
                    c1 &= 15;
                    c1 <<= 4;
                    c = encoded.charAt(++i);
                    int c2 = Character.isDigit(c) ? c - 48 : Character.toLowerCase(c) - 97 + 10;
                    d = c1 |= c2 &= 15;
                    break;
                }
                default: {
                    d = c;
                }
            }
            // A continuation byte adds six bits, and the char is emitted once the expected count
            // reaches zero.
            if ((d & 192) == 128) {
                resultChar = resultChar << 6 | d & 63;
                if (--expectingBytes != 0) continue;
                // Code points above 0xFFFF become a surrogate pair: U+1F600 minus 0x10000 is
                // 0xF600, giving 0xD800 | 0x3D = 0xD83D and 0xDC00 | 0x200 = 0xDE00.
                if (resultChar > 65535) {
                    resultChar -= 65536;
                    result.append((char)(55296 | resultChar >> 10));
                    result.append((char)(56320 | resultChar & 1023));
                    continue;
                }
                result.append((char)resultChar);
                continue;
            }
            if ((d & 128) == 0) {
                result.append((char)d);
                continue;
            }
            if ((d & 224) == 192) {
                resultChar = d & 31;
                expectingBytes = 1;
                continue;
            }
            if ((d & 240) == 224) {
                resultChar = d & 15;
                expectingBytes = 2;
                continue;
            }
            if ((d & 248) == 240) {
                resultChar = d & 7;
                expectingBytes = 3;
                continue;
            }
            if ((d & 252) == 248) {
                resultChar = d & 3;
                expectingBytes = 4;
                continue;
            }
            resultChar = d & 1;
            expectingBytes = 5;
        }
        return result.toString();
    }

    /**
     * Replaces the five predefined XML entities in a copy of the text. shift counts characters
     * already deleted, so indexes found in the original string map onto the shrinking buffer. For
     * example "a&lt;b" sets index 1 to '<', deletes "lt;" and leaves "a<b" with shift 3. Unknown
     * entities stay as written, and the search resumes just after their '&'.
     */
    public static final String decodeXmlEntities(String xml) {
        StringBuffer sb = new StringBuffer(xml);
        int shift = 0;
        int sj = 0;
        int si;
        while ((si = xml.indexOf(38, sj)) != -1 && (sj = xml.indexOf(59, si)) != -1) {
            String entity = xml.substring(si, sj);
            if (entity.equals("&quot")) {
                sb.setCharAt(si - shift, '\"');
            } else if (entity.equals("&amp")) {
                sb.setCharAt(si - shift, '&');
            } else if (entity.equals("&lt")) {
                sb.setCharAt(si - shift, '<');
            } else if (entity.equals("&gt")) {
                sb.setCharAt(si - shift, '>');
            } else if (entity.equals("&apos")) {
                sb.setCharAt(si - shift, '\'');
            } else {
                sj = si + 1;
                continue;
            }
            sb.delete(si + 1 - shift, sj + 1 - shift);
            shift += sj - si;
        }
        return sb.toString();
    }

    /**
     * Keeps letters, digits and -_.!~*'() unchanged, turns a space into '+', escapes other ASCII
     * as %XX, and writes other chars as two or three escaped UTF-8 bytes, one UTF-16 unit at a
     * time. For example 'é' (233) becomes %C3%A9, which urlDecode turns back into 'é'.
     */
    private static String urlEncode(String value) {
        StringBuffer encoded = new StringBuffer();
        int len = value.length();
        for (int i = 0; i < len; ++i) {
            char c = value.charAt(i);
            if ('A' <= c && c <= 'Z') {
                encoded.append((char)c);
                continue;
            }
            if ('a' <= c && c <= 'z') {
                encoded.append((char)c);
                continue;
            }
            if ('0' <= c && c <= '9') {
                encoded.append((char)c);
                continue;
            }
            if (c == ' ') {
                encoded.append('+');
                continue;
            }
            if (c == '-' || c == '_' || c == '.' || c == '!' || c == '~' || c == '*' || c == '\'' || c == '(' || c == ')') {
                encoded.append((char)c);
                continue;
            }
            if (c <= '\u007f') {
                ChatConnection.appendHexByte(encoded, c);
                continue;
            }
            if (c <= '\u07ff') {
                ChatConnection.appendHexByte(encoded, 192 | c >> 6);
                ChatConnection.appendHexByte(encoded, 128 | c & 63);
                continue;
            }
            ChatConnection.appendHexByte(encoded, 224 | c >> 12);
            ChatConnection.appendHexByte(encoded, 128 | c >> 6 & 63);
            ChatConnection.appendHexByte(encoded, 128 | c & 63);
        }
        return encoded.toString();
    }

    /**
     * Writes '%' and two upper-case hex digits; adding 55 maps 10..15 to 'A'..'F', so 0xC3 becomes
     * "%C3".
     */
    private static void appendHexByte(StringBuffer buffer, int b) {
        buffer.append('%');
        int c = b >> 4 & 15;
        buffer.append((char)(c < 10 ? c + 48 : c + 55));
        c = b & 15;
        buffer.append((char)(c < 10 ? c + 48 : c + 55));
    }

    /**
     * These accessors are synchronized because the fields are set on the worker thread and read
     * from others.
     */
    public final synchronized boolean isFinished() {
        return this.finished;
    }

    public final int getMode() {
        return this.mode;
    }

    public final synchronized String getUpdateUrl() {
        return this.updateUrl;
    }

    private synchronized boolean isPaused() {
        return this.paused;
    }

    public final synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    private synchronized void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    private synchronized int getRetryCount() {
        return this.retryCount;
    }

    private synchronized long getLastActivityTime() {
        return this.lastActivityTime;
    }

    private synchronized void setLastActivityTime(long lastActivityTime) {
        this.lastActivityTime = lastActivityTime;
    }

    public final String getServerHost() {
        return this.serverAddress;
    }

    public final String getServerPort() {
        return this.serverPort;
    }

    static {
        // The host is looked up once per class load, with false for the HTTP host and true for the
        // socket host.
        services = AppServices.getInstance();
        DEFAULT_HTTP_URL = "http://" + services.getHost(false);
        DEFAULT_SOCKET_URL = "socket://" + services.getHost(true);
    }
}
