/*
 * Runs one client session with the messaging server on a background thread. The constructor starts
 * that thread, which first sends a "check" request to the configured address to learn the session
 * host and port. It then talks to that host either as HTTP POSTs to a dispatch URL (type 1) or as
 * lines on a raw socket (type 2), draining a shared request queue. The public send methods build
 * ApiParams maps of e_ fields and hand them to enqueue. Each sent request waits in a pending table
 * until handleResult matches its reply by correlation id, while parseTextResponse and
 * parseBinaryResponse turn server messages into parameter maps for the SessionListener. Cookies
 * and the last login credentials are static, so every instance shares them.
 */
package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ChatRoom;
import com.ralnerex.messenger.UiToolkit;
import com.ralnerex.messenger.MasterAccount;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.PresenceStatus;
import com.ralnerex.messenger.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

/**
 * Implements Runnable so the constructor can run the whole session through run(). One instance
 * keeps a single transport type for its lifetime.
 */
public final class ServerConnection implements Runnable {
    /**
     * When non-null, this fixed host replaces every address built here and also the host taken
     * from a check reply. While null, ServerConfig supplies the addresses.
     */
    private static final String DEBUG_HOST = null;
    private final String mProviderName;
    private final String mUserAgent;
    /**
     * Queue of outgoing requests. It is also the monitor that guards mHost and mPort, and the
     * object the worker waits on, so enqueue, stop, check replies and some server messages wake
     * the worker by notifying it.
     */
    private final RingDeque mRequestQueue;
    /**
     * Holds requests that were sent but not yet answered, keyed by correlation id. handleResult
     * removes an entry when its reply arrives. After a socket recovery, processLoop re-enqueues
     * every remaining entry, eldest first.
     */
    private final OrderedHashtable mPendingRequests;
    /**
     * 1 selects HTTP dispatch and 2 selects a socket; buildUrl and every transport branch test
     * these two values.
     */
    private final int mConnectionType;
    /**
     * Set by stop() and at the end of runSession. Once it is set, enqueue refuses new requests,
     * and processLoop exits as soon as the queue is empty.
     */
    private volatile boolean mStopped = false;
    private volatile boolean mSessionEnded;
    /**
     * True only between a successful reconnectSocket and the next close or markDisconnected;
     * sendViaSocket refuses to send while it is false.
     */
    private volatile boolean mConnected = false;
    /**
     * Set after a successful login or recover. Only then does the HTTP worker send polls when its
     * queue is idle.
     */
    private volatile boolean mReadyForPoll = false;
    private final SessionListener mCallback;
    /**
     * Maps each cookie name, lowercased, to its raw value. It is filled from Set-Cookie headers
     * and reply maps, removed entry by entry on a value of "deleted", and emptied completely by
     * sendEaLogin.
     */
    private static final Hashtable mJsessionIdCookies = new Hashtable();
    /**
     * The last server time string, sent back as e_time. It starts as an empty string, never null,
     * because the constructor sets it before the thread starts.
     */
    private volatile String mTimeStamp;
    /**
     * Idle wait in ms before an HTTP poll. Any activity resets it to 2000, and each idle wait adds
     * 5000 until it passes 40000: 2000, 7000, 12000, up to 37000 and then 42000.
     */
    private int mRetryDelay;
    /**
     * Session host. The check reply sets it, switchServer replaces it, and writes happen under the
     * mRequestQueue lock.
     */
    private volatile String mHost;
    private String mPort;
    /**
     * Update URL from the last successful check reply, read through getUpdateUrl.
     */
    private String mUrl;
    /**
     * Counts recovery attempts in progress. recover builds a request on its own only when the
     * count is exactly 1, and a successful send sets it back to 0.
     */
    private int mPendingOps = 0;
    /**
     * Credentials of the last master login or recover, shared by all instances. recoverConnection
     * replays them in a recover request once a session hash (g_SESSION) is known.
     */
    private static String g_USERNAME;
    private static String g_PASSWORD;
    private static String g_NETWORK;
    private static String g_SESSION;
    private static String g_PHONEID;
    /**
     * Set when a request is queued while a recovery is pending. The next successful send then
     * calls onIdle once and clears the flag.
     */
    private boolean mPendingSignal;
    /**
     * While true, processLoop sends nothing and sleeps 3 s on each turn.
     */
    private boolean mPaused;
    /**
     * -1 while no socket reply is overdue. Otherwise it holds the send time of a request that went
     * out after the reader had been silent, and processLoop uses it to force a recovery 20 s
     * later.
     */
    private long mReconnectTime = -1L;
    private Connection mConnection;
    private HttpConnection mHttpConnection;
    /**
     * Reader for the socket transport. It lives from reconnectSocket until close, and its last
     * activity time drives the idle checks.
     */
    private HttpStreamReader mSocketReader;
    private OutputStream mSocketOutputStream;
    /**
     * Reader for the current HTTP response. It is set only while sendViaHttp runs, so handleResult
     * can use it only during that call.
     */
    private HttpStreamReader mHttpReader;
    private final Random mRandom;
    /**
     * At most one typing notifier thread. Any previous one is aborted before a new one starts or
     * when typing stops.
     */
    private PollingThread mPollingThread;
    private final AppController mMessengerController;
    private final ServerConfig mServerConfig;
    /**
     * Load-balancer URL computed once from the transport type and used only by loadBalance.
     */
    private final String mRequestedHost;
    /**
     * Progress listener for the next base64 upload. writeBase64 clears it when the upload ends.
     */
    private StreamCallback mUploadListener;
    /**
     * Cancel request for a socket upload, checked between chunks and reset after every upload.
     */
    private volatile boolean mAbortUpload;
    /**
     * Set when a server message with any code other than 21 arrives. processLoop then queues a
     * ping at once and skips its idle wait for that turn.
     */
    private volatile boolean mWasOffline;
    /**
     * Input bytes per written chunk. 999 is a multiple of 3, so only the last chunk can need
     * base64 padding.
     */
    private static int BASE64_BLOCK = 999;
    /**
     * Worst-case output size of one chunk: 333 groups of 4 symbols, each up to 3 bytes once
     * escaped, which is 3996 bytes, exactly 999 * 4.
     */
    private static final int BASE64_LINE = BASE64_BLOCK * 4;
    /**
     * Running count of bytes written for upload bodies. Field labels, chunks, pad escapes and the
     * socket terminator all add to it.
     */
    private long mUploadOffset = 0L;
    /**
     * Counter handed out by nextSequence. setServerTime resets it to 0 each time the server time
     * changes.
     */
    private volatile int mSequenceNumber = 0;

    public ServerConnection(AppController aMessengerController, int aType, SessionListener aCallback) {
        this(aMessengerController, aType, aCallback, ServerConfig.getInstance());
    }

    /**
     * Sets every final field before starting the worker thread, so run() sees them fully
     * initialised. setServerTime("") gives mTimeStamp the empty non-null value that handleResult
     * compares with equals.
     */
    private ServerConnection(AppController aMessengerController, int aType, SessionListener aCallback, ServerConfig aServerConfigProvider) {
        mConnectionType = aType;
        mCallback = aCallback;
        mMessengerController = aMessengerController;
        mServerConfig = aServerConfigProvider;
        mRequestedHost = buildUrl(aType);
        mRequestQueue = new RingDeque();
        mPendingRequests = new OrderedHashtable();
        mProviderName = aMessengerController.getDeviceModel();
        mUserAgent = aMessengerController.getLastKnownName();
        mRandom = new Random();
        setServerTime("");
        new Thread(this).start();
    }

    private String buildUrl(int type) {
        if (type == 2) {
            return DEBUG_HOST == null ? "socket://" + mServerConfig.getServerAddress(true) : "socket://" + DEBUG_HOST + ":110";
        }
        return DEBUG_HOST == null ? "http://" + mServerConfig.getServerAddress(false) : "http://" + DEBUG_HOST + "/dispatch";
    }

    /**
     * Performs one blocking POST for a request and returns true only when the response headers
     * carry e_result; the reply fields come from headers, not from the body. Text fields are
     * form-encoded, and one byte[] field taken from a ValueHolder is appended last and streamed as
     * escaped base64. On success the request is registered as pending and handled at once through
     * handleResult.
     */
    private boolean sendViaHttp(ApiParams params, String url) {
        String action = (String) params.get("e_action");
        boolean isAsyncPoll = "poll".equals(action);
        // Every request other than a poll resets the HTTP poll backoff to its 2000 ms minimum.
        if (params != null && !isAsyncPoll) {
            mRetryDelay = 2000;
        }
        Hashtable result = new Hashtable();
        mCallback.onConnected();
        // The server time and every stored cookie also travel as form fields, besides the Cookie
        // header set below.
        if (mTimeStamp != null && !mTimeStamp.equals("")) {
            params.putParam("e_time", mTimeStamp);
        }
        if (!mJsessionIdCookies.isEmpty()) {
            for (Enumeration enumeration = mJsessionIdCookies.keys(); enumeration.hasMoreElements(); ) {
                String name = (String) enumeration.nextElement();
                params.putParam(name, mJsessionIdCookies.get(name));
            }
        }
        StringBuffer requestBuffer = new StringBuffer();
        boolean keepWrite = true;
        final boolean fileRequest = !isAsyncPoll && "send_file".equals(action);
        boolean binaryRequest = isAsyncPoll || fileRequest || "set_picture".equals(action);
        String cotentValue = null;
        byte[] scrapBuffer = null;
        // Each ValueHolder is emptied as it is read, so its data can be sent only once. If several
        // holders contain byte arrays, only the last one seen is kept and sent.
        for (Enumeration enumeration2 = params.keys(); enumeration2.hasMoreElements(); ) {
            String key = (String) enumeration2.nextElement();
            String s = null;
            Object value = params.get(key);
            if (value instanceof ValueHolder) {
                ValueHolder storage = (ValueHolder) value;
                if (storage.get() instanceof byte[]) {
                    scrapBuffer = (byte[]) storage.get();
                    cotentValue = key;
                }
                storage.clear();
            } else {
                s = (String) value;
            }
            // keepWrite stays true until the first field is written, so '&' appears only between
            // fields and never at the start.
            if (s != null) {
                if (!keepWrite) {
                    requestBuffer.append('&');
                } else {
                    keepWrite = false;
                }
                requestBuffer.append(key).append('=').append(Utils.urlEncode(s));
            }
        }
        // the binary field goes last; its value is streamed after the form body
        if (cotentValue != null) {
            if (!keepWrite) {
                requestBuffer.append('&');
            }
            requestBuffer.append(cotentValue).append('=');
        }
        // getBytes uses the platform default charset, and Content-Length counts exactly these
        // bytes, so the declared length matches what is written.
        byte[] scrapBuffer2 = requestBuffer.toString().getBytes();
        ConnectionMonitor monitor = ConnectionMonitor.getInstance();
        Thread thread = Thread.currentThread();
        OutputStream stream = null;
        try {
            // Registers this thread with the monitor for the length of the request; polls and
            // binary uploads get ten times the timeout.
            monitor.register(thread, null);
            if (binaryRequest) {
                monitor.setTimeoutMultiplier(10);
            }
            // A random cnt value makes every request URL different. When cookies exist they are
            // also appended to the URL as a ';' segment before the query.
            long reqNo = mRandom.nextLong();
            String cookieHeader = buildCookieHeader();
            String cookieSegment = mJsessionIdCookies.isEmpty() ? "" : ";" + cookieHeader;
            String str3 = url + cookieSegment + "?cnt=" + reqNo;
            mHttpConnection = (HttpConnection) Connector.open(str3, 3, true);
            mHttpConnection.setRequestMethod("POST");
            mHttpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (scrapBuffer != null) {
                // Content-Length is set only for binary uploads, as form bytes plus the escaped
                // base64 size. For example, a 5-byte form prefix and a 3-byte value whose four
                // symbols need no escaping declare 5 + 4 = 9.
                mHttpConnection.setRequestProperty("Content-Length", Integer.toString(scrapBuffer2.length + escapedBase64Length(scrapBuffer)));
            }
            mHttpConnection.setRequestProperty("Cache-Control", "no-store, no-cache, no-transform");
            if (!mJsessionIdCookies.isEmpty()) {
                mHttpConnection.setRequestProperty("Cookie", cookieHeader);
            }
            // Ownership is checked again after each blocking step: opening the output stream,
            // writing, and opening the input.
            monitor.verifyOwner(thread);
            stream = ((OutputConnection) mHttpConnection).openOutputStream();
            monitor.verifyOwner(thread);
            stream.write(scrapBuffer2);
            if (scrapBuffer != null) {
                writeBase64(scrapBuffer, stream);
                // Requests a garbage collection after streaming a large buffer, whose ValueHolder
                // was already cleared above.
                System.gc();
            }
            stream.flush();
            stream.close();
            stream = null;
            monitor.verifyOwner(thread);
            // A reader is created for every request. For file-type actions it is not started here,
            // because handleResult starts it after telling it how many body bytes to expect.
            mHttpReader = new HttpStreamReader(((InputConnection) mHttpConnection).openInputStream(), this, mHttpConnection);
            if (!isFileAction(params)) {
                mHttpReader.start2(false);
            }
            monitor.verifyOwner(thread);
            int headerIdx = 0;
            Vector cookies = new Vector();
            String headerKey;
            // Walks headers by index until the key is null. Keys are lowercased so handleResult
            // can find e_result, e_cid and content-length whatever their case, and duplicate
            // Set-Cookie values are dropped before parsing.
            while ((headerKey = mHttpConnection.getHeaderFieldKey(headerIdx)) != null) {
                headerKey = headerKey.toLowerCase();
                String headerValue = mHttpConnection.getHeaderField(headerIdx++);
                if ("set-cookie".equals(headerKey)) {
                    if (!cookies.contains(headerValue)) {
                        cookies.addElement(headerValue);
                    }
                } else {
                    result.put(headerKey, headerValue);
                }

            }
            parseSetCookies(cookies);
            // A response without e_result counts as a failed send, which makes processLoop run its
            // recovery path.
            if (result.get("e_result") != null) {
                addSentRequest(params);
                // When the server omits e_cid, the request's own correlation id is used, so
                // handleResult still finds it in the pending table.
                if (result.get("e_cid") == null) {
                    result.put("e_cid", params.getCorrelationId());
                }
                handleResult(result);
            } else {
                boolean handled = false;
                return handled;
            }
        } catch (IOException iOException) {
            boolean errorNo = false;
            return errorNo;
        } catch (SecurityException securityException) {
            boolean errorNo = false;
            return errorNo;
        } finally {
            // Runs on every exit path: it releases the monitor, closes the stream and connection
            // while ignoring close errors, and clears both HTTP fields.
            monitor.release(thread);
            mHttpReader = null;
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex2) {
                }
            }
            if (mHttpConnection != null) {
                try {
                    mHttpConnection.close();
                } catch (IOException ex2) {
                }
                mHttpConnection = null;
            }
        }
        return true;
    }

    private void addSentRequest(ApiParams params) {
        mPendingRequests.put(params.getCorrelationId(), params);
    }

    /**
     * Lists the actions whose response body is a data block. For these, sendViaHttp leaves the
     * reader unstarted so that handleResult can first set the expected size.
     */
    private static boolean isFileAction(Hashtable params) {
        boolean isEligible = false;
        Object action = params.get("e_action");
        if ("retrieve_file".equals(action) || "proxy".equals(action) || "proxy_convert".equals(action) || "get_contacts".equals(action)) {
            isEligible = true;
        }
        return isEligible;
    }

    private static void clearCookies() {
        mJsessionIdCookies.clear();
    }

    /**
     * Walks the cookie list from last to first and keeps only the name=value part before the first
     * ';'. Names are lowercased and trimmed, and a value of "deleted" removes the cookie. For
     * example, "SID=ab1; Path=/" stores key "sid" with value "ab1". Entries without '=' or with an
     * empty name are skipped.
     */
    private static void parseSetCookies(Vector cookies) {
        if (cookies != null) {
            for (int i = cookies.size() - 1; i >= 0; i--) {
                String string2Parse = (String) cookies.elementAt(i);
                int pos = string2Parse.indexOf(';');
                if (pos >= 0) {
                    string2Parse = string2Parse.substring(0, pos);
                }
                int equalsChar = string2Parse.indexOf('=');
                if (equalsChar > 0) {
                    String name = string2Parse.substring(0, equalsChar).toLowerCase().trim();
                    String value = string2Parse.substring(equalsChar + 1);
                    if ("deleted".equals(value.trim())) {
                        mJsessionIdCookies.remove(name);
                    } else {
                        mJsessionIdCookies.put(name, value);
                    }
                }
            }
        }
    }

    /**
     * Joins all cookies as name=value separated by ';' with no spaces, in Hashtable enumeration
     * order: {a=1, b=2} may give "a=1;b=2" or "b=2;a=1". With no cookies it returns "".
     */
    private static String buildCookieHeader() {
        if (mJsessionIdCookies.isEmpty()) {
            return "";
        }
        StringBuffer cookiesBuilder = new StringBuffer();
        Enumeration keys = mJsessionIdCookies.keys();
        Object key = keys.nextElement();
        cookiesBuilder.append(key);
        cookiesBuilder.append('=');
        cookiesBuilder.append(mJsessionIdCookies.get(key));
        while (keys.hasMoreElements()) {
            Object key2 = keys.nextElement();
            cookiesBuilder.append(';');
            cookiesBuilder.append(key2);
            cookiesBuilder.append('=');
            cookiesBuilder.append(mJsessionIdCookies.get(key2));
        }

        return cookiesBuilder.toString();
    }

    /**
     * Writes one request to the open socket as key=value; pairs ending in a newline. Unlike HTTP,
     * the reply arrives later through the socket reader, so the request is registered as pending
     * before writing and removed again if the write fails.
     */
    private boolean sendViaSocket(ApiParams params) {
        mCallback.onConnected();
        // Idle here means no reader at all or more than 10 s since its last activity; isSocketIdle
        // uses a 5 s threshold instead.
        boolean idle = mSocketReader == null || AppController.currentTimeMillis() - mSocketReader.getLastActivityTime() > 10000L;
        String action = (String) params.get("e_action");
        // Starts the reply timer for ordinary actions when the reader has been silent and no timer
        // is running. Login, create, contacts, profile, logout, check and upload actions are left
        // out, so they never cause the 20 s recovery in processLoop.
        if (getReconnectTime() == -1L && idle && !"ea_login".equals(action) && !"get_contacts".equals(action) && !"ea_get_profile".equals(action) && !"logout".equals(action) && !"check".equals(action) && !"send_file".equals(action) && !"set_picture".equals(action) && !"ea_create".equals(action)) {
            setReconnectTime(AppController.currentTimeMillis());
        }
        // With no open socket this returns false without registering anything, and processLoop
        // then recovers.
        if (!mConnected) {
            return false;
        }
        addSentRequest(params);
        try {
            // As over HTTP, the server time travels as e_time. Cookies go in a single field named
            // Cookie, because a socket has no headers.
            if (mTimeStamp != null && !mTimeStamp.equals("")) {
                params.putParam("e_time", mTimeStamp);
            }
            if (!mJsessionIdCookies.isEmpty()) {
                params.putParam("Cookie", buildCookieHeader());
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
            Enumeration paramKeys = params.keys();
            while (paramKeys.hasMoreElements()) {
                String key = (String) paramKeys.nextElement();
                byte[] binaryValue = null;
                String textValue = null;
                Object rawValue = params.get(key);
                if (rawValue instanceof ValueHolder) {
                    ValueHolder holder = (ValueHolder) rawValue;
                    binaryValue = (byte[]) holder.get();
                    holder.clear();
                } else {
                    textValue = (String) rawValue;
                }
                // Binary fields are written straight to the socket while text fields are only
                // buffered, so every binary field precedes all text fields on the line.
                if (binaryValue != null) {
                    writeFileField(key, binaryValue);
                    System.gc();
                    continue;
                }
                if (textValue != null) {
                    buffer.write((key + "=" + Utils.urlEncode(textValue) + ";").getBytes());
                    String part = key + "=" + Utils.urlEncode(textValue) + ";";
                }
            }
            // The newline ends the request. The whole text part is written in one call after the
            // loop.
            buffer.write("\n".getBytes());
            mSocketOutputStream.write(buffer.toByteArray());
            mSocketOutputStream.flush();
            return true;
        } catch (IOException e2) {
            removeSentRequest(params);
            return false;
        }
    }

    private void removeSentRequest(ApiParams params) {
        mPendingRequests.remove(params.getCorrelationId());
    }

    /**
     * Writes the label "name=" followed by the escaped base64 data. On a socket, writeBase64 ends
     * the value with ';'.
     */
    private void writeFileField(String aFileName, byte[] aValue) throws IOException {
        String fieldLabel = aFileName + "=";
        byte[] labelBytes = fieldLabel.getBytes();
        mSocketOutputStream.write(labelBytes);
        mUploadOffset += labelBytes.length;
        writeBase64(aValue, mSocketOutputStream);
    }

    // Number of bytes writeBase64 produces for the data, counting the url-escaped symbols
    private static int escapedBase64Length(byte[] aValue) {
        int length = 0;
        for (int offset = 0; offset < aValue.length; offset += 3) {
            int bit24 = 0;
            for (int j = 0; j < 3; j++) {
                // Missing bytes in the last group count as zero, and all four symbols are counted.
                // The padding correction below then accounts for the dummy symbols, matching how
                // writeBase64 trims and replaces them.
                byte b = offset + j < aValue.length ? aValue[offset + j] : 0;
                bit24 |= (b & 255) << (2 - j) * 8;
            }
            for (int k = 0; k < 4; k++) {
                byte c = Base64.encodeSymbol(bit24 >> (3 - k) * 6 & 63);
                length += (c == '+' || c == '/') ? 3 : 1;
            }
        }
        // Each pad adds 2 because a one-byte dummy symbol becomes a three-byte escape. For
        // example, 4 input bytes count 8 symbols with leftover 1, so padding is 2 and the result
        // is 12 when no symbol needs escaping.
        int leftover = aValue.length % 3;
        int padding = leftover == 0 ? 0 : 3 - leftover;
        return length + padding * 2;
    }

    // Writes the data base64 encoded in blocks, with '+', '/' and '=' url-escaped (%2B, %2F, %3D)
    private synchronized void writeBase64(byte[] aValue, OutputStream aResultingStream) throws IOException {
        byte c;
        int bit24;
        int last;
        boolean socketUpload = mConnectionType == 2;
        // Ceiling division. Empty data gives zero chunks, so the only byte written is the socket
        // terminator, if this is a socket.
        int blocks = (aValue.length + BASE64_BLOCK - 1) / BASE64_BLOCK;
        float step = blocks != 0 ? 100.0f / blocks : 100.0f;
        float percentage = 0.0f;
        boolean trackProgress = mUploadListener != null;
        byte[] lineBuffer = new byte[BASE64_LINE];
        for (int blockIndex = 0; blockIndex < blocks; blockIndex++) {
            last = 0;
            int localOffset = blockIndex * BASE64_BLOCK;
            // Each pass turns 3 input bytes into 4 symbols, and 333 passes fill a chunk. In the
            // last group localOffset runs past the end, and the missing bytes read as zero.
            for (int i = 0; i * 3 < 999 && localOffset < aValue.length; i++) {
                bit24 = 0;
                for (int j = 0; j < 3; j++) {
                    byte index = localOffset < aValue.length ? aValue[localOffset++] : 0;
                    bit24 |= (index & 255) << (2 - j) * 8;
                }
                for (int k = 0; k < 4; k++) {
                    c = Base64.encodeSymbol(bit24 >> (3 - k) * 6 & 63);
                    // Each escaped symbol takes three bytes in lineBuffer, which is why
                    // BASE64_LINE reserves three bytes per symbol.
                    if (c == '+') {
                        lineBuffer[last++] = (byte) 37;
                        lineBuffer[last++] = (byte) 50;
                        lineBuffer[last++] = (byte) 66;
                    } else if (c == '/') {
                        lineBuffer[last++] = (byte) 37;
                        lineBuffer[last++] = (byte) 50;
                        lineBuffer[last++] = (byte) 70;
                    } else {
                        lineBuffer[last++] = c;
                    }
                }
            }
            // Only the final chunk is padded. The padding count of trailing dummy symbols is cut
            // from the end of the buffer, and an escaped pad symbol is written in place of each.
            if (blockIndex == blocks - 1) {
                int leftover = aValue.length % 3;
                int padding = leftover == 0 ? 0 : 3 - leftover;
                last -= padding;
                for (int p = 0; p < padding; p++) {
                    lineBuffer[last++] = (byte) 37;
                    lineBuffer[last++] = (byte) 51;
                    lineBuffer[last++] = (byte) 68;
                    mUploadOffset += 3L;
                }
            }
            // A cancel requested through tryCancelUpload stops a socket upload before any chunk
            // after the first and reports onFailed. The first chunk is always written, and HTTP
            // uploads ignore the flag.
            if (trackProgress && mAbortUpload && socketUpload && blockIndex > 0) {
                mUploadListener.onFailed();
                break;
            }
            aResultingStream.write(lineBuffer, 0, last);
            mUploadOffset += last;
            if (trackProgress) {
                percentage += step;
                mUploadListener.onProgress((int) percentage);
            }
            // For HTTP, the thread is registered again with the live connection after every chunk,
            // renewing the registration made at the start of sendViaHttp.
            if (!socketUpload) {
                ConnectionMonitor.getInstance().register(Thread.currentThread(), mHttpConnection);
            }
        }
        // On a socket the ';' ends the binary field, because writeFileField writes it outside the
        // text buffer.
        if (socketUpload) {
            aResultingStream.write(';');
            mUploadOffset++;
        }
        // onDone fires unless a socket upload was cancelled. The listener and the cancel flag are
        // then cleared, so the next upload starts with neither set.
        if (trackProgress && (!mAbortUpload || !socketUpload)) {
            mUploadListener.onDone();
        }
        mAbortUpload = false;
        mUploadListener = null;
    }

    public final synchronized void markDisconnected() {
        mConnected = false;
    }

    /**
     * Drops any existing socket, clears the reply timer, then opens a stream connection with a
     * reader started in socket mode and an output stream. mConnected becomes true only when all
     * three steps succeed; an error leaves it false.
     */
    private void reconnectSocket(String aString) {
        close();
        setReconnectTime(-1L);
        try {
            mConnection = Connector.open(aString);
            mSocketReader = new HttpStreamReader(((StreamConnection) mConnection).openInputStream(), this, null);
            mSocketReader.start2(true);
            mSocketOutputStream = ((StreamConnection) mConnection).openOutputStream();
        } catch (IOException ex) {
            mConnected = false;
            return;
        } catch (SecurityException securityException) {
            mConnected = false;
            return;
        }
        mConnected = true;
    }

    /**
     * Matches a reply to its pending request by e_cid and acts on the request's action name. A
     * reply with no e_cid, or with an id that is not pending, is ignored entirely, including its
     * cookies and time. Success means e_result is exactly "OK". Afterwards a set-cookie entry and,
     * if no time is stored yet, e_time are applied.
     */
    final void handleResult(Hashtable aResult) {
        String str2;
        String cId = (String) aResult.get("e_cid");
        if (cId == null) {
            return;
        }
        ApiParams action = (ApiParams) mPendingRequests.remove(cId);
        if (action == null) {
            str2 = "handleResult No ACTION found for CID: " + cId;
            return;
        }
        String strAction = action.getName();
        boolean resultSuccess = "OK".equals(aResult.get("e_result"));
        // Any success, and any recover reply at all, stops the socket reply timer.
        if (resultSuccess || "recover".equals(strAction)) {
            setReconnectTime(-1L);
        }
        // A successful recover stores the hashes from the request as the current credentials and
        // allows polling. A recoverable failure names another server, so the host is switched and
        // the same request is queued again. Any other failure falls back to a full master login.
        if ("recover".equals(strAction)) {
            if (resultSuccess) {
                storeLoginCredentials((String) action.get("e_user"), (String) action.get("e_password"), (String) action.get("e_network"), (String) action.get("e_hash"), (String) action.get("e_client_hash"));
                markSessionReady();
                mMessengerController.registerPush();
            } else if ("1".equals(aResult.get("e_recoverable"))) {
                String httpsServer = (String) aResult.get("e_server");
                String str4 = (String) aResult.get("e_port");
                if (httpsServer != null && str4 != null) {
                    switchServer(httpsServer, str4, false);
                    enqueueRecovery(action);
                }
            } else {
                sendEaLogin(mMessengerController.getAccount());
            }
        }
        if ("ea_login".equals(strAction) || "ea_create".equals(strAction)) {
            AppSettings settings = mMessengerController.getSettings();
            // A phone uuid issued by the server is saved only when the settings do not already
            // have one.
            if (settings.getUuid() == null) {
                String phoneUuid = (String) aResult.get("e_phone_uuid");
                if (phoneUuid != null) {
                    settings.setUuid(phoneUuid);
                    mMessengerController.saveSettings();
                }
            }
            String username = (String) action.get("e_user");
            String password = (String) action.get("e_password");
            String network = (String) action.get("e_network");
            String newHash = (String) aResult.get("e_hash");
            String newClientHash = (String) aResult.get("e_client_hash");
            boolean isPaid = "true".equals(aResult.get("e_paid"));
            // On success the hashes returned by the server replace the null ones stored when the
            // request was built. For the master network they are also saved to the account and
            // push registration is renewed.
            if (resultSuccess) {
                onSessionStart();
                storeLoginCredentials(username, password, network, newHash, newClientHash);
                if ("MASTER".equals(network)) {
                    mMessengerController.getAccount().setHash(newHash);
                    mMessengerController.getAccount().setClientHash(newClientHash);
                    mMessengerController.getAccount().setPaid(isPaid);
                    mMessengerController.saveSettings();
                    mMessengerController.registerPush();
                }
            }
            // For other networks only failures are reported, to the session looked up for the
            // request's user.
            if (!network.equals("MASTER")) {
                Network loginService = Network.findNetworkByName(network);
                Buddy session = mMessengerController.findSession((String) action.get("e_user"), loginService, true);
                if (!resultSuccess) {
                    mCallback.onLogin(session, false);
                }
            } else if (!resultSuccess) {
                setReconnectTime(-1L);
                String errorMsg = (String) aResult.get("e_error");
                // A master login failure other than MASTER_INVALID is retried once with a fresh
                // ea_login. The account's retry flag stops a second failure from retrying again,
                // and only then is the error passed on.
                if ("ea_login".equals(strAction)) {
                    boolean isInvalid = false;
                    if ("MASTER_INVALID".equals(aResult.get("e_code"))) {
                        isInvalid = true;
                    }
                    boolean scheduled = false;
                    if (!isInvalid) {
                        MasterAccount account = mMessengerController.getAccount();
                        if (!account.isSigninRetry()) {
                            account.setSigninRetry(true);
                            sendEaLogin(account);
                            scheduled = true;
                        }
                    }
                    if (!scheduled) {
                        mMessengerController.onMasterLoginError2(isInvalid, errorMsg);
                    }
                } else if ("ea_create".equals(strAction)) {
                    mCallback.onError("KO_" + errorMsg);
                }
            }
        } else if ("login".equals(strAction)) {
            if (resultSuccess) {
                onSessionStart();
            } else {
                // A failed login clears the stored username and raises the switch-user event with
                // a translated label.
                mMessengerController.setUsername("");
                mMessengerController.getUiManager().handleEvent(new UiEvent(mMessengerController.getViewManager(), UiEvent.EVENT_SWITCH_USER, UiToolkit.getInstance().translate("%TXT_SWITCH_USER%")));
            }
        } else if ("check".equals(strAction)) {
            // The check reply carries the session host and port. They are stored under the queue
            // lock and all waiters are woken, which ends the wait in loadBalance. This happens
            // whether or not the check succeeded.
            synchronized (mRequestQueue) {
                if (DEBUG_HOST != null) {
                    mHost = DEBUG_HOST;
                } else {
                    mHost = (String) aResult.get("e_server");
                }
                mPort = (String) aResult.get("e_port");
                mRequestQueue.notifyAll();
            }
            if (resultSuccess) {
                String presence = (String) aResult.get("e_status");
                String presenceMsg = (String) aResult.get("e_error");
                boolean hasUpdate = "true".equals(aResult.get("e_updateavailable"));
                mMessengerController.setNetworkActive(hasUpdate);
                synchronized (this) {
                    mUrl = (String) aResult.get("e_update");
                }
                // e_status is read with no null check, so a successful check reply must contain
                // it. Status "1" reports e_error only when present, and "2" always reports it with
                // the flag true.
                if (presence.equals("1")) {
                    if (presenceMsg != null) {
                        mCallback.onPresenceChanged(presenceMsg, false);
                    }
                } else if (presence.equals("2")) {
                    mCallback.onPresenceChanged(presenceMsg, true);
                }
            }
        } else if ("recover".equals(strAction)) {
            if (!resultSuccess) {
                mCallback.setBusy(!"true".equals(action.get("recover_from_session_flow")));
            }
        } else if ("poll".equals(strAction)) {
            if (!resultSuccess) {
                String errorDesc = (String) aResult.get("e_error");
                mCallback.onPresenceChanged(errorDesc, true);
            }
        } else if ("proxy".equals(strAction) || "proxy_convert".equals(strAction)) {
            Hashtable request = new Hashtable();
            request.put("url", (String) action.get("e_url"));
            request.put("command", strAction);
            if (resultSuccess) {
                int size;
                if (getTransport() == 1) {
                    size = Integer.parseInt((String) aResult.get("content-length"));
                    mHttpReader.expectBlock(size, request);
                    mHttpReader.start2(false);
                } else {
                    size = Integer.parseInt((String) aResult.get("e_length"));
                    mSocketReader.expectBlock(size, request);
                }
            } else {
                mCallback.onFeed(request);
                setReconnectTime(-1L);
            }
        } else if ("retrieve_file".equals(strAction)) {
            Hashtable request = new Hashtable();
            request.put("url", action.get("e_url"));
            request.put("command", "retrieve_file");
            if (resultSuccess) {
                int size;
                if (getTransport() == 1) {
                    size = Integer.parseInt((String) aResult.get("content-length"));
                    mHttpReader.expectBlock(size, request);
                    mHttpReader.start2(false);
                } else {
                    size = Integer.parseInt((String) aResult.get("e_length"));
                    mSocketReader.expectBlock(size, request);
                }
            } else {
                setReconnectTime(-1L);
                UiToolkit uiFactory = UiToolkit.getInstance();
                String errorKey = "%TXT_REC_FAILED%";
                String prefixedText = uiFactory.translate(errorKey) + ": " + aResult.get("e_error");
                mCallback.onPresenceChanged(prefixedText, false);
                mCallback.onFeed(request);
            }
        } else if ("get_banner".equals(strAction)) {
            if (resultSuccess) {
                // e_timeout must be numeric, because parseInt throws on anything else. A failure
                // clears the banner id.
                String s1 = (String) aResult.get("e_timeout");
                String l = (String) aResult.get("e_banner_id");
                mMessengerController.getLayout().setBannerTimeout(Integer.parseInt(s1));
                mMessengerController.getLayout().setBannerId(l);
            } else {
                mMessengerController.getLayout().setBannerId(null);
                setReconnectTime(-1L);
            }
        } else if ("send_file".equals(strAction)) {
            // A size mismatch passes e_url to onNotify instead of an error text. Success passes
            // the file URL to onRename. Both are keyed by the reply's correlation id.
            if (!resultSuccess) {
                setReconnectTime(-1L);
                UiToolkit uiFactory = UiToolkit.getInstance();
                String errorCode = (String) aResult.get("e_error");
                if (!"FILE_TRANSFER_SIZE_MISMATCH".equals(errorCode)) {
                    String uiError = uiFactory.translate("%TXT_SEND_FAILED%") + ": " + errorCode;
                    mCallback.onMove(uiError, cId);
                } else {
                    String uploadUrl = (String) aResult.get("e_url");
                    mCallback.onNotify(uploadUrl, cId);
                }
            } else {
                String url = (String) aResult.get("e_url");
                mCallback.onRename(url, cId);
            }
        } else if ("add_contact".equals(strAction)) {
            if (!resultSuccess) {
                setReconnectTime(-1L);
                String addError = (String) aResult.get("e_error");
                mCallback.onStatusText(addError);
            }
        } else if ("request_survey".equals(strAction)) {
            if (resultSuccess) {
                if ("true".equals(aResult.get("e_enabled"))) {
                    String surveyURL = (String) aResult.get("e_url");
                    String surveyUsername = (String) aResult.get("e_name");
                    mMessengerController.setNames(surveyURL, surveyUsername);
                }
            } else {
                setReconnectTime(-1L);
            }
        } else if ("request_dyk".equals(strAction)) {
            if (resultSuccess) {
                String dyk = (String) aResult.get("e_dyk");
                mCallback.onAdd(dyk);
            } else {
                setReconnectTime(-1L);
            }
        } else if ("network_support".equals(strAction)) {
            if (resultSuccess) {
                String supportedNetworks = (String) aResult.get("e_networks");
                mCallback.onRemove(supportedNetworks);
            } else {
                mCallback.onRemove(null);
                setReconnectTime(-1L);
            }
        } else if ("enable_lifestream".equals(strAction)) {
            // Reads e_enabled from the request, which updateLifestream always sets. Both a failure
            // and a successful disable request reset the reply timer.
            if (resultSuccess && action.get("e_enabled").equals("1")) {
                mMessengerController.getNotifier().markReady();
                mMessengerController.getNotifier().getStatusNotifier().getMainItem();
            } else {
                setReconnectTime(-1L);
            }
        } else if ("ea_remove_login".equals(strAction)) {
            // Returns to the accounts settings panel only if the presence editor is the current
            // settings panel.
            if (resultSuccess && mMessengerController.getViewManager().isSettingsPanel("edit_presence")) {
                mMessengerController.getViewManager().openPanel("settings_accounts", "settings_accounts_main");
                mMessengerController.saveSettings();
            }
        } else if ("post_message".equals(strAction)) {
            if (resultSuccess) {
                // A successful post shows a notice panel through the banner.
                NoticePanel noticeScreen = new NoticePanel("modal_comment_posted", UiToolkit.getInstance().translate("%TXT_LIFESTREAM_POSTED%"), "Success", mMessengerController.getUiManager(), null, mMessengerController.getViewManager().getBanner(), UiToolkit.getInstance());
                mMessengerController.getViewManager().getBanner().addItem(noticeScreen);
            }
        } else if ("targeting".equals(strAction)) {
            if (resultSuccess) {
                mCallback.onSync();
            }
        } else if (strAction.equals("post_image")) {
            mMessengerController.onImagePosted(cId);
        }
        // Handles a single set-cookie entry in the reply map, the same way parseSetCookies does.
        // Over HTTP that header was already consumed into the cookie table and never reaches this
        // map.
        String cookie = (String) aResult.get("set-cookie");
        if (cookie != null) {
            int equalsChar;
            int pos = cookie.indexOf(';');
            if (pos >= 0) {
                cookie = cookie.substring(0, pos);
            }
            if ((equalsChar = cookie.indexOf('=')) > 0) {
                String name = cookie.substring(0, equalsChar).toLowerCase().trim();
                String value = cookie.substring(equalsChar + 1);
                synchronized (this) {
                    if ("deleted".equals(value.trim())) {
                        mJsessionIdCookies.remove(name);
                    } else {
                        mJsessionIdCookies.put(name, value);
                    }
                }
            }
        }
        // e_time is taken from a reply only while no time is stored yet; later times come from
        // parsed server messages.
        String sTime = (String) aResult.get("e_time");
        if (sTime != null && mTimeStamp.equals("")) {
            setServerTime(sTime);
        }
    }

    /**
     * Replaces all five shared fields together. sendEaLogin and registerMaster store null hashes
     * at send time, and a successful reply fills them in.
     */
    private void storeLoginCredentials(String aUsername, String aPassword, String aNetwork, String aSession, String aPhoneId) {
        synchronized (this) {
            g_USERNAME = aUsername;
            g_PASSWORD = aPassword;
            g_NETWORK = aNetwork;
            g_SESSION = aSession;
            g_PHONEID = aPhoneId;
        }
    }

    private void onSessionStart() {
        mMessengerController.onLoggedIn();
        markSessionReady();
    }

    private void markSessionReady() {
        mReadyForPoll = true;
    }

    /**
     * Passes a completed data block and its request map, holding url and command, to the listener.
     */
    public final void deliverBinary(byte[] aContent, Hashtable aRequest) {
        mCallback.onData(aContent, aRequest);
    }

    /**
     * Sends one check request to the configured address and returns whether the session host
     * became known. Over HTTP the reply is handled inline by sendViaHttp. Over a socket it opens a
     * temporary connection and waits on the queue for handleResult to set mHost, then closes that
     * connection.
     */
    private boolean loadBalance() {
        ApiParams params = new ApiParams("check");
        params.putParam("e_version", "J2ME2");
        addCommonParams(params, false);
        if (mMessengerController.getAccount() != null) {
            params.putParam("e_user", mMessengerController.getAccount().getUsername());
        }
        params.putParam("e_network", "MASTER");
        boolean result;
        if (mConnectionType == 1) {
            try {
                if (false) {
                    throw (ConnectionException) null;
                }
                result = sendViaHttp(params, mRequestedHost);
            } catch (ConnectionException ex) {
                result = false;
            }
        } else {
            reconnectSocket(mRequestedHost);
            result = sendViaSocket(params);
            if (result) {
                long startTime = AppController.currentTimeMillis();
                long elapsed = 0;
                synchronized (mRequestQueue) {
                    // Waits in slices bounded by the remaining part of 20000 ms, re-checking after
                    // each wake-up. It stops once 19500 ms have passed, for example after 19600
                    // ms, even if mHost is still null.
                    while (!mStopped && mHost == null && elapsed < 19500L) {
                        try {
                            mRequestQueue.wait(20000L - elapsed);
                        } catch (InterruptedException interruptedException) {
                        }
                        elapsed = AppController.currentTimeMillis() - startTime;
                    }
                    if (mHost == null) {
                        result = false;
                    }
                }
            }
            close();
        }
        return result;
    }

    public final void run() {
        // Even a failed load balance calls runSession, which then ends the session and notifies
        // the listener.
        runSession(loadBalance());
    }

    /**
     * Runs a new session loop on the calling thread. It skips load balancing, reuses the last host
     * and port, and counts as one more pending recovery.
     */
    public final void reconnect() {
        setPendingCount(getPendingCount() + 1);
        mRetryDelay = 2000;
        runSession(true);
    }

    /**
     * With a known host it connects (for sockets), queues a handshake and runs processLoop until
     * stopped. Without one the listener hears onAuthenticated for sockets or onReconnect for HTTP,
     * unless stop was already requested. After either path the connection is closed, the session
     * is marked ended and the instance is stopped.
     */
    private void runSession(boolean aSomething) {
        boolean sessionEndedPresence = false;
        boolean sessionEndedMaster = false;
        if (aSomething) {
            String socketHost;
            String httpHost;
            // Host and port are read under the queue lock, the same lock that handleResult and
            // switchServer write them under.
            synchronized (mRequestQueue) {
                socketHost = socketUrl(mHost, mPort);
                httpHost = httpDispatchUrl(mHost);
            }
            if (mConnectionType == 2 && !mStopped) {
                reconnectSocket(socketHost);
            }
            try {
                if (false) {
                    throw (ConnectionException) null;
                }
                sendHandshake();
                processLoop(httpHost, socketHost);
            } catch (ConnectionException ex) {
                return;
            }
        } else if (mConnectionType == 2) {
            sessionEndedMaster = true;
        } else if (mConnectionType == 1) {
            sessionEndedPresence = true;
        }
        close();
        mSessionEnded = true;
        if (sessionEndedMaster && !mStopped) {
            mCallback.onAuthenticated();
        } else if (sessionEndedPresence && !mStopped) {
            mCallback.onReconnect();
        }
        mStopped = true;
    }

    private static String httpDispatchUrl(String aHost) {
        return "http://" + aHost + "/dispatch";
    }

    private static String socketUrl(String aHost, String aPort) {
        return "socket://" + aHost + ":" + aPort;
    }

    // Sends queued requests; a request stays at the head of the queue until it was sent
    private void processLoop(String aHttpHost, String aSocketHost) {
        boolean mustPoll = false;
        long lastPing = AppController.currentTimeMillis();
        // The loop keeps running after stop until the queue drains, so requests queued before the
        // stop still go out.
        while (!mStopped || !mRequestQueue.isEmpty()) {
            ApiParams request = null;
            // A poll is queued at the start of the turn after an idle HTTP wait, so it is sent on
            // the following turn.
            if (mustPoll) {
                sendPoll();
                mustPoll = false;
            }
            long now = AppController.currentTimeMillis();
            // A ping is queued after 60 s with an empty queue, or at once after a server message
            // set mWasOffline. sendPing does nothing over HTTP.
            if (now - lastPing >= 60000L && mRequestQueue.isEmpty() || mWasOffline) {
                sendPing();
                lastPing = now;
                mWasOffline = false;
            }
            // Socket only: when a reply is more than 20 s overdue and the reader has been quiet
            // for 5 s, the connection is recovered. Every unanswered request is then queued again,
            // eldest first, behind what is already waiting.
            if (mConnectionType == 2) {
                long reconnect = getReconnectTime();
                boolean idle = isSocketIdle();
                if (reconnect != -1L && now - reconnect > 20000L && idle) {
                    recoverConnection(aSocketHost);
                    while (!mPendingRequests.isEmpty()) {
                        enqueue((Hashtable) mPendingRequests.removeEldest());
                    }
                }
            }
            // The head request is only peeked at. flushAcknowledged removes it after a successful
            // send, so a failed send retries the same request later.
            synchronized (mRequestQueue) {
                if (mStopped && mRequestQueue.isEmpty()) {
                    break;
                }
                if (mRequestQueue.size() > 0) {
                    request = (ApiParams) mRequestQueue.peekFirst();
                } else if (!mWasOffline) {
                    // An idle HTTP session that is ready waits mRetryDelay, raises the backoff and
                    // then polls. Before login it waits like the socket case.
                    if (mConnectionType == 1 && mReadyForPoll) {
                        try {
                            mRequestQueue.wait(mRetryDelay);
                        } catch (InterruptedException ex) {
                        }
                        if (mRetryDelay < 40000) {
                            mRetryDelay += 5000;
                        }
                        mustPoll = true;
                    } else {
                        try {
                            // Otherwise the worker waits up to 20 s for new work or a notify.
                            mRequestQueue.wait(Math.min(60000, 20000));
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            }
            // While paused nothing is sent, but pings, the reply timer check and polls are still
            // queued on each turn.
            if (!isPaused()) {
                if (request != null) {
                    boolean ok = false;
                    if (mConnectionType == 1) {
                        ok = sendViaHttp(request, aHttpHost);
                    } else {
                        ok = sendViaSocket(request);
                    }
                    if (ok) {
                        flushAcknowledged();
                    } else {
                        // After a failed send the request stays queued. The connection is
                        // recovered and the unanswered table is cleared, so those entries are not
                        // replayed.
                        if (mStopped) {
                            break;
                        }
                        recoverConnection(aSocketHost);
                        mPendingRequests.clear();
                    }
                }
            } else if (!mWasOffline) {
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Idle means no reader at all or more than 5 s since its last activity.
     */
    private boolean isSocketIdle() {
        return mSocketReader == null || AppController.currentTimeMillis() - mSocketReader.getLastActivityTime() > 5000L;
    }

    /**
     * Removes the head that was just sent and ends any recovery in progress. The pending count
     * goes to 0, and if requests were queued in the meantime, onIdle fires once.
     */
    private void flushAcknowledged() {
        synchronized (mRequestQueue) {
            if (!mRequestQueue.isEmpty()) {
                mRequestQueue.removeFirst();
            }
        }
        if (getPendingCount() > 0) {
            if (mPendingSignal) {
                mCallback.onIdle();
                mPendingSignal = false;
            }
            setPendingCount(0);
        }
    }

    /**
     * If a session hash is stored, a recover request with the saved credentials is queued at the
     * end. For sockets the connection is reopened and a handshake put at the head, so it goes out
     * before the recover. For HTTP only the backoff is reset. The worker then sleeps 7 s.
     */
    private void recoverConnection(String aSocketHost) {
        if (!mStopped) {
            if (g_SESSION != null) {
                setPendingCount(getPendingCount() + 1);
                recover(g_USERNAME, g_PASSWORD, g_SESSION, g_PHONEID, g_NETWORK, false, false);
            }
            if (mConnectionType == 2) {
                reconnectSocket(aSocketHost);
                sendHandshake();
            } else {
                mRetryDelay = 2000;
            }
            try {
                Thread.sleep(7000L);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Builds a recover request only when either force flag is set or exactly one recovery is
     * pending; otherwise it returns null and queues nothing. aForce leaves out e_time and marks
     * recover_from_session_flow as "true", which handleResult reads to choose the setBusy argument
     * on failure.
     */
    public final ApiParams recover(String aUsername, String aPassword, String aSession, String aPhoneId, String aNetwork, boolean aForce, boolean aForce2) {
        ApiParams params = null;
        if (aForce2 || aForce || getPendingCount() == 1) {
            String time = aForce ? null : mTimeStamp;
            params = buildRecoverRequest(aUsername, aPassword, aSession, aPhoneId, aNetwork, time);
            params.putParam("recover_from_session_flow", aForce ? "true" : "false");
        }
        enqueueRecovery(params);
        return params;
    }

    /**
     * Appends directly instead of going through enqueue. It is not refused after stop, and it
     * neither sets mPendingSignal nor calls the listener.
     */
    private void enqueueRecovery(ApiParams aParams) {
        if (aParams != null) {
            synchronized (mRequestQueue) {
                mRequestQueue.addLast(aParams);
                mRequestQueue.notify();
            }
        }
    }

    /**
     * Networks with a typing mode get a single request with e_mode on or off. Other networks get a
     * PollingThread that is started when typing begins and aborted when it ends, and any earlier
     * thread is aborted first.
     */
    public final void sendTyping(Contact aBuddy, boolean state) {
        Hashtable params = new ApiParams("typing");
        params.put("e_hash", aBuddy.getAccount().getHash());
        params.put("e_user", aBuddy.getLoginName());
        params.put("e_network", aBuddy.getAccount().getNetwork().toString().toUpperCase());
        if (aBuddy.getAccount().getNetwork().supportsTypingMode()) {
            params.put("e_mode", state ? "on" : "off");
            enqueue(params);
        } else {
            if (mPollingThread != null) {
                mPollingThread.abort();
                mPollingThread = null;
            }
            if (state) {
                mPollingThread = new PollingThread(this, params, (byte) 0);
                mPollingThread.start();
            }
        }
    }

    public final void sendTargeting(int aMinAge, String aGender, int aRatings) {
        Hashtable params = new ApiParams("targeting");
        params.put("e_gender", aGender);
        params.put("e_age", String.valueOf(aMinAge));
        params.put("e_ratings", String.valueOf(aRatings));
        enqueue(params);
    }

    /**
     * Only a socket upload with a listener can be cancelled. writeBase64 checks the flag between
     * chunks.
     */
    public final boolean tryCancelUpload() {
        if (mUploadListener != null && mConnectionType == 2) {
            mAbortUpload = true;
            return true;
        }
        return false;
    }

    public final void sendTypingRoom(ChatRoom aChatroom, boolean state) {
        // Rooms on networks without room typing get nothing. Otherwise a PollingThread carries the
        // typing state as in sendTyping.
        if (aChatroom.getAccount().getNetwork().supportsRoomTyping()) {
            Hashtable params = new ApiParams("typing_room");
            params.put("e_hash", aChatroom.getAccount().getHash());
            params.put("e_room", aChatroom.getStatusText());
            params.put("e_network", aChatroom.getAccount().getNetwork().toString().toUpperCase());
            if (mPollingThread != null) {
                mPollingThread.abort();
                mPollingThread = null;
            }
            if (state) {
                mPollingThread = new PollingThread(this, params, (byte) 0);
                mPollingThread.start();
            }
        }
    }

    private void sendPing() {
        if (mConnectionType == 2) {
            enqueue((Hashtable) new ApiParams("ping"));
        }
    }

    /**
     * The time is optional, so a forced recover is sent without e_time.
     */
    private static ApiParams buildRecoverRequest(String aUsername, String aPassword, String aSession, String aPhoneId, String aNetwork, String aTimeStamp) {
        ApiParams params = new ApiParams("recover");
        params.putParam("e_client_hash", aPhoneId);
        params.putParam("e_hash", aSession);
        params.putParam("e_network", aNetwork);
        params.putParam("e_user", aUsername);
        params.putParam("e_password", aPassword);
        if (aTimeStamp != null) {
            params.putParam("e_time", aTimeStamp);
        }
        return params;
    }

    /**
     * enqueue puts a handshake at the head of the queue, so it goes out before anything already
     * waiting.
     */
    private void sendHandshake() {
        enqueue(buildHandshake());
    }

    private static Hashtable buildHandshake() {
        return new ApiParams("handshake").putParam("e_protocol", "2.20").putParam("e_nokey", "1").putParam("e_maxuncompressed", String.valueOf(4096));
    }

    /**
     * Null URL or mode values are simply left out, while the idle timeout is always sent.
     */
    public final void send(String aUrl, String aMode, int aIdleDelay) {
        Hashtable params = new ApiParams("push_settings");
        params.put("e_pushtimeout", String.valueOf(aIdleDelay));
        if (aUrl != null) {
            params.put("e_pushdest", aUrl);
        }
        if (aMode != null) {
            params.put("e_pushtype", aMode);
        }
        enqueue(params);
    }

    /**
     * Clears all cookies first, so the login is sent without a cookie from an earlier session. The
     * credentials are stored with null hashes until the reply supplies them.
     */
    public final Hashtable sendEaLogin(MasterAccount aAccount) {
        clearCookies();
        Hashtable params = new ApiParams("ea_login");
        params.put("e_user", aAccount.getUsername());
        params.put("e_password", aAccount.getPassword());
        params.put("e_version", "J2ME2");
        params.put("e_status", "NLN");
        params.put("e_network", "MASTER");
        params.put("e_service", Network.getEnabledNames());
        params.put("e_authlogin", "true");
        addCommonParams(params, true);
        String phoneId = mMessengerController.getSettings().getUuid();
        if (phoneId != null) {
            params.put("e_phone_uuid", phoneId);
        }
        storeLoginCredentials(aAccount.getUsername(), aAccount.getPassword(), "MASTER", null, null);
        enqueue(params);
        return params;
    }

    public final void updateLifestream(Buddy aAccount, boolean aValue, int aMaxEntryCount) {
        Hashtable params = new ApiParams("enable_lifestream");
        params.put("e_hash", aAccount.getHash());
        params.put("e_network", aAccount.getNetwork().toString().toUpperCase());
        params.put("e_enabled", aValue ? "1" : "0");
        params.put("e_format", "xml");
        params.put("e_lifestream_types", "txt,link,photo,video");
        params.put("e_limit", String.valueOf(aMaxEntryCount));
        enqueue(params);
    }

    public final void sendComment(Buddy aAccount, String aEntryId, String aComment) {
        Hashtable params = new ApiParams("comment");
        params.put("e_hash", aAccount.getHash());
        params.put("e_network", aAccount.getNetwork().toString().toUpperCase());
        params.put("e_comment", aComment);
        params.put("e_entry", aEntryId);
        enqueue(params);
    }

    public final void sendLike(Buddy aAccount, String aEntryId, boolean aLike) {
        Hashtable params = new ApiParams("like");
        params.put("e_hash", aAccount.getHash());
        params.put("e_network", aAccount.getNetwork().toString().toUpperCase());
        params.put("e_entry", aEntryId);
        params.put("e_enabled", aLike ? "1" : "0");
        enqueue(params);
    }

    public final void sendPostMessage(Buddy aAccount, String aMessage) {
        Hashtable params = new ApiParams("post_message");
        params.put("e_hash", aAccount.getHash());
        params.put("e_network", aAccount.getNetwork().toString().toUpperCase());
        params.put("e_message", aMessage);
        enqueue(params);
    }

    /**
     * aData must hold an Object[] of an image ValueHolder and a description string. e_length gives
     * the base64 size, and the holder itself is queued, so the data is written and cleared when
     * the request is sent.
     */
    public final void sendPostImage(Buddy aAccount, ValueHolder aData, StreamCallback aCallback) {
        synchronized (this) {
            mUploadListener = aCallback;
        }
        System.gc();
        Object value = aData.get();
        ValueHolder imgHolder = (ValueHolder) ((Object[]) value)[0];
        String description = (String) ((Object[]) value)[1];
        Hashtable params = new ApiParams("post_image");
        params.put("e_hash", aAccount.getHash());
        params.put("e_network", aAccount.getNetwork().toString().toUpperCase());
        // The image must already be in the holder here, since its encoded length is computed
        // before queueing.
        params.put("e_length", String.valueOf(Base64.encodedLength((byte[]) imgHolder.get())));
        if (description != null) {
            params.put("e_description", description);
        }
        params.put("e_data", imgHolder);
        enqueue(params);
    }

    public final void sendUpdateStream(Buddy aAccount) {
        Hashtable params = new ApiParams("update_stream");
        params.put("e_hash", aAccount.getHash());
        params.put("e_network", aAccount.getNetwork().toString().toUpperCase());
        enqueue(params);
    }

    /**
     * e_service names the attached network, while e_network is set to MASTER after the common
     * parameters.
     */
    public final void attachSession(Buddy aAccount, PresenceStatus aStatus) {
        Hashtable params = new ApiParams("ea_login_network");
        params.put("e_status", aStatus.getCode());
        params.put("e_user", aAccount.getUsername());
        params.put("e_service", aAccount.getNetwork().toString().toUpperCase());
        params.put("e_version", "J2ME2");
        addCommonParams(params, true);
        params.put("e_network", "MASTER");
        enqueue(params);
    }

    public final Hashtable sendSessionLogin(Buddy aAccount, PresenceStatus aStatus, boolean loginAll) {
        Hashtable params = new ApiParams("login");
        params.put("e_user", aAccount.getUsername());
        params.put("e_service", Network.getEnabledNames());
        params.put("e_password", aAccount.getPassword());
        params.put("e_network", aAccount.getNetwork().toString().toUpperCase());
        params.put("e_version", "J2ME2");
        params.put("e_status", aStatus.getCode());
        params.put("e_encoding", "plaintext");
        params.put("e_login_all", loginAll ? "1" : "0");
        // e_authlogin is added only for networks that require it.
        if (aAccount.getNetwork().requiresAuthLogin()) {
            params.put("e_authlogin", "true");
        }
        addCommonParams(params, true);
        params.put("e_network", aAccount.getNetwork().toString().toUpperCase());
        enqueue(params);
        return params;
    }

    public final void sendRequestSurvey(MasterAccount aAccount) {
        if (aAccount != null) {
            Hashtable params = new ApiParams("request_survey");
            params.put("e_version", "J2ME2");
            // The language code changes '_' to '-', so "en_US" becomes "en-US".
            params.put("e_locale", mMessengerController.getSettings().getLanguage().replace('_', '-'));
            params.put("e_hash", aAccount.getHash());
            params.put("e_network", "MASTER");
            addCommonParams(params, false);
            enqueue(params);
        }
    }

    /**
     * Adds device profile, operator, build number and application version. e_user-agent is added
     * only when aAddLocale is true and a name is known.
     */
    private void addCommonParams(Hashtable aParams, boolean aAddLocale) {
        if (aAddLocale && mUserAgent != null) {
            aParams.put("e_user-agent", mUserAgent);
        }
        AppController.getDeviceInfo();
        aParams.put("e_device", DeviceProfile.getDeviceProfileName());
        aParams.put("e_operator", mProviderName);
        AppController.getDeviceInfo();
        aParams.put("e_build", String.valueOf(DeviceProfile.getBuildNumber()));
        aParams.put("e_feversion", getAppVersion());
    }

    private static String getAppVersion() {
        // Reads the application's MIDlet-Version property, falling back to "UNKNOWN" when it is
        // absent.
        String property = AppMIDlet.getInstance().getProperty("MIDlet-Version");
        return property == null ? "UNKNOWN" : property;
    }

    public final Hashtable sendNetworkSupport() {
        Hashtable params = new ApiParams("network_support");
        params.put("e_version", "J2ME2");
        addCommonParams(params, false);
        params.put("e_network", "MASTER");
        enqueue(params);
        return params;
    }

    public final Hashtable sendRequestDyk() {
        Hashtable params = new ApiParams("request_dyk");
        params.put("e_version", "J2ME2");
        addCommonParams(params, false);
        params.put("e_locale", mMessengerController.getSettings().getLanguage().replace('_', '-'));
        enqueue(params);
        return params;
    }

    public final void logoutSession(Buddy aAccount) {
        // Only an enabled account with a non-empty session hash is logged out; others are skipped
        // without a request.
        if (aAccount.isEnabled() && aAccount.getHash() != null && !aAccount.getHash().equals("")) {
            Hashtable params = new ApiParams("logout");
            params.put("e_hash", aAccount.getHash());
            params.put("e_network", aAccount.getNetwork().toString().toUpperCase());
            enqueue(params);
        }
    }

    /**
     * Queues the master logout and clears the stored credentials straight away, without waiting
     * for the reply.
     */
    public final void logout() {
        Hashtable params = new ApiParams("logout");
        params.put("e_network", "MASTER");
        enqueue(params);
        mMessengerController.clearCredentials();
    }

    /**
     * Fills the remaining profile fields with fixed values and stores the credentials like
     * sendEaLogin, but keeps existing cookies.
     */
    public final Hashtable registerMaster(MasterAccount aAccount) {
        Hashtable params = new ApiParams("ea_create");
        params.put("e_user", aAccount.getUsername());
        params.put("e_password", aAccount.getPassword());
        params.put("e_network", "MASTER");
        params.put("e_email", "placeholder@mail.example");
        params.put("e_gender", "F");
        params.put("e_dob", "1-1-1800");
        params.put("e_terms", "true");
        params.put("e_newsletter", "true");
        params.put("e_version", "J2ME2");
        addCommonParams(params, true);
        String phoneId = mMessengerController.getSettings().getUuid();
        if (phoneId != null) {
            params.put("e_phone_uuid", phoneId);
        }
        storeLoginCredentials(aAccount.getUsername(), aAccount.getPassword(), "MASTER", null, null);
        enqueue(params);
        return params;
    }

    /**
     * The account is registered locally under its key right after the request is queued, before
     * the server answers.
     */
    public final void sendEaAddLogin(Buddy aAccount, MasterAccount aMaster) {
        Hashtable params = new ApiParams("ea_add_login");
        params.put("e_network", "MASTER");
        params.put("e_user", aAccount.getUsername());
        params.put("e_password", aAccount.getPassword());
        params.put("e_service", aAccount.getNetwork().toString().toUpperCase());
        params.put("e_initial", aAccount.getPresenceValue().getCode());
        params.put("e_signin", "true");
        params.put("e_version", "J2ME2");
        addCommonParams(params, false);
        params.put("e_hash", aMaster.getHash());
        if (aAccount.getNetwork().requiresAuthLogin()) {
            params.put("e_authlogin", "true");
        }
        enqueue(params);
        mMessengerController.putSessionByKey(aAccount.getKeyPrefix(), aAccount.getUsername(), aAccount);
    }

    public final void loginSession(Buddy aAccount, MasterAccount aMaster, String aNewUsername) {
        ApiParams params = new ApiParams("ea_update_login");
        fillUpdateLoginParams(aAccount, aMaster, aNewUsername, (Hashtable) params);
        enqueue((Hashtable) params);
    }

    /**
     * The password, and e_authlogin where the network requires it, are sent only when the password
     * is non-empty. e_newuser is sent only for a rename.
     */
    private static void fillUpdateLoginParams(Buddy aAccount, MasterAccount aMaster, String aNewUsername, Hashtable aParams) {
        aParams.put("e_network", "MASTER");
        aParams.put("e_user", aAccount.getUsername());
        if (aNewUsername != null) {
            aParams.put("e_newuser", aNewUsername);
        }
        if (aAccount.getPassword() != null && !aAccount.getPassword().equals("")) {
            aParams.put("e_password", aAccount.getPassword());
            if (aAccount.getNetwork().requiresAuthLogin()) {
                aParams.put("e_authlogin", "true");
            }
        }
        aParams.put("e_service", aAccount.getNetwork().toString().toUpperCase());
        aParams.put("e_signin", aAccount.isSubscribed() ? "true" : "false");
        aParams.put("e_hash", aMaster.getHash());
    }

    public final void sendEaRemoveLogin(Buddy aAccount) {
        Hashtable params = new ApiParams("ea_remove_login");
        params.put("e_network", "MASTER");
        params.put("e_user", aAccount.getUsername());
        params.put("e_service", aAccount.getNetwork().toString().toUpperCase());
        enqueue(params);
    }

    public final void sendEaGetProfile() {
        Hashtable params = new ApiParams("ea_get_profile");
        params.put("e_network", "MASTER");
        enqueue(params);
    }

    public final void sendScreen(Buddy aAccount, String aScreenName) {
        // Null or empty screen names are not sent.
        if (aScreenName != null && aScreenName.length() > 0) {
            Hashtable params = new ApiParams("screen");
            params.put("e_screen", aScreenName);
            params.put("e_hash", aAccount.getHash());
            params.put("e_network", aAccount.getNetwork().toString().toUpperCase());
            enqueue(params);
        }
    }

    public final void sendSaveProfile(MasterAccount aAccount, String aXml) {
        Hashtable params = new ApiParams("save_profile");
        params.put("e_profile", aXml);
        params.put("e_network", "MASTER");
        params.put("e_hash", aAccount.getHash());
        enqueue(params);
    }

    public final void sendStatus(MasterAccount aAccount) {
        Hashtable params = new ApiParams("status");
        params.put("e_status", aAccount.getOverallStatus().getCode());
        params.put("e_message", aAccount.getCustomMessage(false));
        params.put("e_network", "MASTER");
        params.put("e_hash", aAccount.getHash());
        enqueue(params);
    }

    public final void sendStatusMessage(Buddy aAccount, PresenceStatus aStatus, String aText) {
        Hashtable params = new ApiParams("status");
        params.put("e_status", aStatus.getCode());
        params.put("e_network", aAccount.getNetwork().toString().toUpperCase());
        params.put("e_hash", aAccount.getHash());
        // Invisible status always sends an empty message. e_busy follows the status icon name.
        params.put("e_message", aStatus == PresenceStatus.INVISIBLE ? "" : aText);
        params.put("e_busy", aStatus.getIconName().equals("status_busy") ? "true" : "false");
        enqueue(params);
    }

    public final void sendInviteContact(Buddy aAccount, String aRoom, String aContact, String aMessage) {
        Hashtable params = new ApiParams("invite_contact");
        params.put("e_user", aContact);
        params.put("e_room", aRoom);
        params.put("e_message", aMessage);
        params.put("e_hash", aAccount.getHash());
        params.put("e_network", aAccount.getNetwork().toString().toUpperCase());
        enqueue(params);
    }

    public final void sendAddContact(Buddy aAccount, String aUsername, String aGroupName) {
        Hashtable params = new ApiParams("add_contact");
        params.put("e_user", aUsername);
        params.put("e_group", aGroupName);
        params.put("e_hash", aAccount.getHash());
        params.put("e_network", aAccount.getNetwork().toString().toUpperCase());
        enqueue(params);
    }

    public final void sendDeleteContact(Contact aBuddy) {
        Hashtable params = new ApiParams("delete_contact");
        params.put("e_user", aBuddy.getLoginName());
        params.put("e_network", aBuddy.getAccount().getNetwork().toString().toUpperCase());
        params.put("e_hash", aBuddy.getAccount().getHash());
        enqueue(params);
    }

    public final void sendAcceptContact(Buddy aAccount, String aUsername, boolean requestAccepted) {
        Hashtable params = new ApiParams("accept_contact");
        params.put("e_user", aUsername);
        // e_add and e_block are always opposite, so declining a request also blocks.
        params.put("e_add", requestAccepted ? "true" : "false");
        params.put("e_block", requestAccepted ? "false" : "true");
        params.put("e_network", aAccount.getNetwork().toString().toUpperCase());
        params.put("e_hash", aAccount.getHash());
        enqueue(params);
    }

    public final void sendBlockContact(Contact aBuddy) {
        // The action follows the contact's current blocked state, so the contact must already be
        // updated before this call.
        Hashtable params = new ApiParams(aBuddy.isBlocked() ? "block_contact" : "unblock_contact");
        params.put("e_user", aBuddy.getLoginName());
        params.put("e_network", aBuddy.getAccount().getNetwork().toString().toUpperCase());
        params.put("e_hash", aBuddy.getAccount().getHash());
        enqueue(params);
    }

    public final void sendBuzz(ChatRoom aChatroom) {
        Hashtable params;
        // A room chat, marked by non-null status text, is addressed by room; otherwise it goes to
        // the peer id.
        if (aChatroom.getStatusText() != null) {
            params = new ApiParams("buzz_room");
            params.put("e_room", aChatroom.getStatusText());
        } else {
            params = new ApiParams("buzz");
            params.put("e_user", aChatroom.getPeerId());
        }
        params.put("e_network", aChatroom.getAccount().getNetwork().toString().toUpperCase());
        params.put("e_hash", aChatroom.getAccount().getHash());
        enqueue(params);
    }

    public final void sendRequestPicture(Contact aBuddy) {
        Hashtable params = new ApiParams("request_picture");
        params.put("e_user", aBuddy.getLoginName());
        params.put("e_network", aBuddy.getAccount().getNetwork().toString().toUpperCase());
        params.put("e_hash", aBuddy.getAccount().getHash());
        enqueue(params);
    }

    public final void sendGetBanner(int aWidth, int aHeight, String aFormat, int aType, int aArea) {
        Hashtable params = new ApiParams("get_banner");
        params.put("e_width", String.valueOf(aWidth));
        params.put("e_height", String.valueOf(aHeight));
        params.put("e_format", aFormat);
        params.put("e_version", "J2ME2");
        addCommonParams(params, true);
        // Area 1 and area 2 are named in the request, other values send no area, and type 0 is
        // omitted.
        if (aArea == 1) {
            params.put("e_area", "logout");
        } else if (aArea == 2) {
            params.put("e_area", "chat");
        }
        if (aType != 0) {
            params.put("e_type", String.valueOf(aType));
        }
        enqueue(params);
    }

    /**
     * The holder is queued and cleared when sent, after a garbage collection to free memory for
     * encoding.
     */
    public final void sendSetPicture(ValueHolder aData) {
        System.gc();
        Hashtable params = new ApiParams("set_picture");
        params.put("e_network", "MASTER");
        params.put("e_data", aData);
        enqueue(params);
    }

    /**
     * Registers the listener before queueing, so this upload's progress goes to it. It returns the
     * request's e_cid value, which the send_file reply handling passes to the callbacks.
     */
    public final String sendFile(ValueHolder aData, Contact aAccount, StreamCallback aButcherCallback) {
        synchronized (this) {
            mUploadListener = aButcherCallback;
        }
        System.gc();
        int length = Base64.encodedLength((byte[]) aData.get());
        Hashtable params = new ApiParams("send_file");
        params.put("e_file", "image.jpg");
        params.put("e_user", aAccount.getLoginName());
        params.put("e_network", aAccount.getAccount().getNetwork().toString().toUpperCase());
        params.put("e_hash", aAccount.getAccount().getHash());
        params.put("e_length", String.valueOf(length));
        params.put("e_data", aData);
        enqueue(params);
        return (String) params.get("e_cid");
    }

    public final void sendRetrieveFile(String aFileUrl, String aGuess, int aFileType, String aOut) {
        Hashtable params = new ApiParams("retrieve_file");
        params.put("e_url", aFileUrl);
        params.put("e_user", aGuess);
        params.put("e_max", String.valueOf(aFileType));
        params.put("e_format", aOut);
        params.put("e_network", "MASTER");
        enqueue(params);
    }

    /**
     * e_data is an empty text field, so this request carries no binary part.
     */
    public final void sendProxy(String aUrl) {
        Hashtable params = new ApiParams("proxy");
        params.put("e_url", aUrl);
        params.put("e_data", "");
        enqueue(params);
    }

    public final void sendProxyConvert(String aUrl, int aArg, int aAnother, String aAContent, String aAText) {
        Hashtable params = new ApiParams("proxy_convert");
        params.put("e_height", String.valueOf(aAnother));
        params.put("e_width", String.valueOf(aArg));
        params.put("e_format", aAContent);
        params.put("e_url", aUrl);
        if (aAText != null) {
            params.put("e_hash", aAText);
        }
        enqueue(params);
    }

    public final void sendChatMessage(ChatRoom aChatroom, String aMessage) {
        Hashtable params;
        if (aChatroom.getStatusText() != null) {
            params = new ApiParams("send_message_room");
            params.put("e_room", aChatroom.getStatusText());
        } else {
            params = new ApiParams("send_message");
            params.put("e_user", aChatroom.getPeerId());
        }
        params.put("e_message", aMessage);
        params.put("e_network", aChatroom.getAccount().getNetwork().toString().toUpperCase());
        params.put("e_hash", aChatroom.getAccount().getHash());
        enqueue(params);
    }

    public final void sendMessage(Contact aBuddy, String aMessage) {
        Hashtable params = new ApiParams("send_message");
        params.put("e_user", aBuddy.getLoginName());
        params.put("e_message", aMessage);
        params.put("e_network", aBuddy.getAccount().getNetwork().toString().toUpperCase());
        params.put("e_hash", aBuddy.getAccount().getHash());
        enqueue(params);
    }

    public final void sendLeaveRoom(ChatRoom aChatroom) {
        Hashtable params;
        if (aChatroom.getStatusText() != null) {
            params = new ApiParams("leave_room");
            params.put("e_room", aChatroom.getStatusText());
        } else {
            params = new ApiParams("leave");
            params.put("e_user", aChatroom.getPeerId());
        }
        params.put("e_network", aChatroom.getAccount().getNetwork().toString().toUpperCase());
        params.put("e_hash", aChatroom.getAccount().getHash());
        enqueue(params);
    }

    public final void sendAcceptInvitation(Buddy aAccount, String aRoomName) {
        Hashtable params = new ApiParams("accept_invitation");
        params.put("e_room", aRoomName);
        params.put("e_network", aAccount.getNetwork().toString().toUpperCase());
        params.put("e_hash", aAccount.getHash());
        enqueue(params);
    }

    public final void sendDeclineInvitation(Buddy aAccount, String aRoomName) {
        Hashtable params = new ApiParams("decline_invitation");
        params.put("e_room", aRoomName);
        params.put("e_network", aAccount.getNetwork().toString().toUpperCase());
        params.put("e_hash", aAccount.getHash());
        params.put("e_message", "Declined.");
        enqueue(params);
    }

    private void sendPoll() {
        Hashtable params = new ApiParams("poll");
        params.put("e_format", "EMF");
        params.put("e_timeout", "5000");
        // Sends "0" as the time while no server time is known.
        params.put("e_time", mTimeStamp != null && !mTimeStamp.equals("") ? mTimeStamp : "0");
        enqueue(params);
    }

    public final void requestServerSwitch() {
        enqueue((Hashtable) new ApiParams("migrate"));
    }

    // Line format: code:time:field2:field3:key=value;key=value;...
    public final void parseTextResponse(StringBuffer aEmfResponse, boolean aIsInsideBatch) {
        Hashtable params;
        if (aEmfResponse == null) {
            return;
        }
        mCallback.onDisconnected();
        // Splits the line into five fields; a null result drops the line without any other effect.
        String[] elements = Utils.splitFixed(aEmfResponse, ':', "", 5);
        if (elements == null) {
            return;
        }
        params = new Hashtable();
        int start = 0;
        // Parses key=value pairs from the fifth field. A key without '=' gets an empty value, and
        // values are url-decoded with backquotes turned into apostrophes. The loop stops once
        // fewer than three characters remain, so in "a=1;b" only a is read, because the tail
        // starts at 4, which is not below 5 - 2.
        for (; start < elements[4].length() - 2; ) {
            int semicolonPos = elements[4].indexOf(';', start);
            if (semicolonPos < 0) {
                semicolonPos = elements[4].length();
            }
            int equalsPos = elements[4].indexOf('=', start);
            if (equalsPos < 0 || equalsPos > semicolonPos) {
                equalsPos = semicolonPos;
            }
            String key = elements[4].substring(start, equalsPos);
            String unencoded = equalsPos < semicolonPos ? elements[4].substring(equalsPos + 1, semicolonPos) : "";
            String value = Utils.urlDecode(unencoded).replace('`', '\'');
            params.put(key, value);
            start = semicolonPos + 1;
        }
        // Every message resets the server time, the sequence counter and the poll backoff. The
        // time field must be numeric, since it is parsed as a long for the listener.
        setServerTime(elements[1]);
        mRetryDelay = 2000;
        int messageCode = Integer.parseInt(elements[0]);
        // Code 36 is not passed to the listener. Every code other than 21 sets mWasOffline, and
        // code 37 also wakes the worker.
        if (messageCode != 36) {
            mCallback.onMessage(messageCode, elements[2], elements[3], params, aIsInsideBatch, Long.parseLong(mTimeStamp));
        }
        if (messageCode != 21) {
            mWasOffline = true;
            if (messageCode == 37) {
                synchronized (mRequestQueue) {
                    mRequestQueue.notify();
                }
            }
        }
    }

    /**
     * Parses a raw message. Four header fields end at each separator byte, and the rest holds
     * pairs whose keys end at one delimiter byte and whose values end at another. The content
     * field for codes 35 and 36 is not copied; only its offset and length are kept.
     */
    public final void parseBinaryResponse(byte[] data) {
        mCallback.onDisconnected();
        Hashtable httpParams = new Hashtable();
        int msgcode = -1;
        int count = 0;
        int startPos = -1;
        int lastEndPos = -1;
        boolean foundMsgStart = false;
        StringBuffer outPtr = new StringBuffer();
        String[] headers = new String[4];
        int start = 0;
        for (; start < data.length; start++) {
            byte val = data[start];
            if (val == 58) {
                headers[count++] = outPtr.toString();
                if (count == 4) {
                    break;
                }
                outPtr = new StringBuffer();
                continue;
            }
            outPtr.append((char) val);
        }

        // Skips the separator that ended the fourth header. If fewer than four headers were found,
        // headers[0] may be null and parseInt fails.
        start = start + 1;
        outPtr = new StringBuffer();
        msgcode = Integer.parseInt(headers[0]);
        String content_key = "";
        if (msgcode == 35) {
            content_key = "content_base64";
        } else if (msgcode == 36) {
            content_key = "content";
        }
        String key = "";
        String value = "";
        // the content value is left in place; only its offset and length are recorded
        for (int i = start; i < data.length; i++) {
            byte curr = data[i];
            // Once the content key is seen, bytes are no longer collected. Its length is recorded
            // at the next pair delimiter, or at the end of the data, relative to startPos.
            if (curr == 61) {
                key = outPtr.toString();
                outPtr = new StringBuffer();
                if (key.equals(content_key)) {
                    foundMsgStart = true;
                    startPos = i + 1;
                }
            }
            else if (curr == 59) {
                if (!foundMsgStart) {
                    value = Utils.urlDecode(outPtr.toString()).replace('`', '\'');
                    httpParams.put(key, value);
                    outPtr = new StringBuffer();
                } else {
                    lastEndPos = i - startPos;
                }
                foundMsgStart = false;
            }
            else if (!foundMsgStart) {
                outPtr.append((char) curr);
            }
            // At the last byte, an unterminated pair is still stored, or the content length is
            // taken up to the end.
            if (i == data.length - 1 && curr != ';') {
                if (!foundMsgStart) {
                    value = Utils.urlDecode(outPtr.toString()).replace('`', '\'');
                    httpParams.put(key, value);
                } else {
                    lastEndPos = data.length - startPos;
                }
            }
        }
        setServerTime(headers[1]);
        mRetryDelay = 2000;
        // Code 36 content is decoded as a batch of text lines. Code 35 content goes to the
        // listener as a Base64InputStream over the original array, under key content_base64. Empty
        // content is skipped.
        if (msgcode == 36) {
            if (lastEndPos > 0 && startPos > -1) {
                parseZippedBatch(new ByteArrayInputStream(data, startPos, lastEndPos));
                mCallback.onFinished();
            }
        } else if (msgcode == 35) {
            if (lastEndPos > 0 && startPos > -1) {
                httpParams.put(content_key, new Base64InputStream(new ByteArrayInputStream(data, startPos, lastEndPos), true));
            }
            String params = "Msg35: parameter map = " + httpParams.toString();
            mCallback.onMessage(msgcode, headers[2], headers[3], httpParams, false, Long.parseLong(mTimeStamp));
        }
        if (msgcode != 21) {
            mWasOffline = true;
            if (msgcode == 37) {
                synchronized (mRequestQueue) {
                    mRequestQueue.notify();
                }
            }
        }
    }

    /**
     * Reads the content as characters through Base64InputStream and a 4096-byte buffer, trying
     * UTF-8 spellings until one is accepted and otherwise the default charset. Each newline-ended
     * line goes to parseTextResponse as part of a batch. A final unterminated line is parsed only
     * when longer than five characters, and a read error ends the batch with earlier lines already
     * applied.
     */
    private void parseZippedBatch(ByteArrayInputStream zippedStream) {
        String str = "Zipped batch message size = " + zippedStream.available();
        InputStreamReader reader = null;
        try {
            BufferedStream bufferedStream = new BufferedStream(new Base64InputStream(zippedStream, true), 4096);
            String[] charsets = {"UTF-8", "utf-8", "UTF8", "utf8"};
            for (int i = 0; i < charsets.length; i++) {
                try {
                    reader = new InputStreamReader(bufferedStream, charsets[i]);
                    break;
                } catch (UnsupportedEncodingException e) {
                    continue;
                }
            }
            if (reader == null) {
                reader = new InputStreamReader(bufferedStream);
            }
            StringBuffer sbuf = new StringBuffer(100);
            int iC;
            while ((iC = reader.read()) != -1) {
                char cC = (char) iC;
                if (cC == '\n') {
                    parseTextResponse(sbuf, true);
                    sbuf = new StringBuffer(100);
                } else {
                    sbuf.append(cC);
                }
            }
            if (sbuf.length() > 5) {
                parseTextResponse(sbuf, true);
            }
        } catch (IOException ioexception) {
            return;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            try {
                zippedStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * While a recovery is pending, queuing anything but ping, logout or typing notifies the
     * listener and sets mPendingSignal. After stop it returns false. Handshakes go to the front
     * and all other requests to the back, and every waiter is woken.
     */
    public final boolean enqueue(Hashtable aRequest) {
        String requestedAction = (String) aRequest.get("e_action");
        if (getPendingCount() > 0 && !"ping".equals(requestedAction) && !"logout".equals(requestedAction) && !"typing".equals(requestedAction)) {
            mCallback.onRosterUpdated();
            synchronized (this) {
                mPendingSignal = true;
            }
        }
        synchronized (mRequestQueue) {
            if (mStopped) {
                return false;
            }
            if ("handshake".equals(requestedAction)) {
                mRequestQueue.addFirst(aRequest);
            } else {
                mRequestQueue.addLast(aRequest);
            }
            mRequestQueue.notifyAll();
            return true;
        }
    }

    /**
     * Optionally drops queued requests. The worker sends whatever is left and then exits.
     */
    public final void stop(boolean clearRequests) {
        synchronized (mRequestQueue) {
            if (clearRequests) {
                mRequestQueue.clear();
            }
            mStopped = true;
            mRequestQueue.notifyAll();
        }
    }

    public final void clearQueue() {
        synchronized (mRequestQueue) {
            mRequestQueue.clear();
            mRequestQueue.notifyAll();
        }
    }

    /**
     * Returns the head request without removing it.
     */
    public final Hashtable pollQueued() {
        synchronized (mRequestQueue) {
            return (Hashtable) mRequestQueue.peekFirst();
        }
    }

    /**
     * Stops the reader and closes the output stream and the connection, ignoring close errors. All
     * socket fields are nulled, so a later reconnectSocket starts from nothing.
     */
    private void close() {
        if (mSocketReader != null) {
            mSocketReader.stop();
        }
        mSocketReader = null;
        try {
            if (mSocketOutputStream != null) {
                mSocketOutputStream.close();
            }
        } catch (IOException e) {
        }
        mSocketOutputStream = null;
        try {
            if (mConnection != null) {
                mConnection.close();
            }
        } catch (IOException e) {
        }
        mConnection = null;
        mConnected = false;
    }

    public final synchronized boolean isClosed() {
        return mSessionEnded;
    }

    public final int getTransport() {
        return mConnectionType;
    }

    public final synchronized String getUpdateUrl() {
        return mUrl;
    }

    private synchronized boolean isPaused() {
        return mPaused;
    }

    /**
     * While true, processLoop sends nothing.
     */
    public final synchronized void setReconnecting(boolean aMarker) {
        mPaused = aMarker;
    }

    private synchronized void setPendingCount(int aNewValue) {
        mPendingOps = aNewValue;
    }

    private synchronized int getPendingCount() {
        return mPendingOps;
    }

    private synchronized long getReconnectTime() {
        return mReconnectTime;
    }

    private synchronized void setReconnectTime(long anMs) {
        mReconnectTime = anMs;
    }

    public final String getHost() {
        return mHost;
    }

    public final String getPort() {
        return mPort;
    }

    public final String getServerTime() {
        return mTimeStamp;
    }

    /**
     * Returns 1 on the first call after each server time change.
     */
    public final int nextSequence() {
        return ++mSequenceNumber;
    }

    /**
     * Does nothing when the host is unchanged, and mHost must be non-null. The port changes only
     * when one is given. With immediate set, the socket is reopened at once and a forced recover
     * with the shared credentials is queued.
     */
    public final synchronized void switchServer(String aServer, String aPort, boolean immediate) {
        if (!mHost.equals(aServer)) {
            synchronized (mRequestQueue) {
                mHost = aServer;
                if (aPort != null) {
                    mPort = aPort;
                }
                if (immediate) {
                    reconnectSocket(socketUrl(mHost, mPort));
                    recover(g_USERNAME, g_PASSWORD, g_SESSION, g_PHONEID, g_NETWORK, false, true);
                }
            }
        }
    }

    /**
     * Any change of server time restarts the sequence counter.
     */
    private void setServerTime(String aObject) {
        mTimeStamp = aObject;
        mSequenceNumber = 0;
    }
}
