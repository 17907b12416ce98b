/*
 * Runs one background worker that carries a messaging client's requests to a server, either as
 * HTTP POSTs or over a persistent socket, depending on the transport value. Public methods build a
 * Request keyed by "e_action" and append it to messageQueue through enqueue. The worker thread
 * started by the constructor first sends a "check" request to learn the server host and port, then
 * pollLoop peeks at the queue head, sends it and removes it only after a successful send. Each
 * sent request is stored in pendingRequests under its cid, and handleResponse later matches the
 * reply by "e_cid" and dispatches on the action to the listener and the app. Cookies and login
 * credentials are static and shared by every instance, while lastActivity and retryCount decide
 * when recover reconnects and queues a handshake plus a "recover" request ahead of everything
 * else.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;

import java.io.ByteArrayInputStream;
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
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so that run() becomes the body of the worker thread the constructor starts;
 * the whole connection lifecycle happens on that thread.
 */
public final class MessengerConnection implements Runnable {

   private static final String AUTH_KEY = null;

   /**
    * The two URLs below are built once, when the class loads, from the Environment's server
    * address; checkServer uses them only for the initial "check" request, and the session
    * afterwards uses the host and port that come back in the reply.
    */
   private static final Environment environment = Environment.getInstance();
   private static final String SERVER_URL_HTTPS = (new StringBuffer("http://")).append(environment.getServerAddress(false)).toString();
   private static final String SERVER_URL_SOCKET = (new StringBuffer("socket://")).append(environment.getServerAddress(true)).toString();

   /**
    * Login credentials are static, so every instance shares them under each instance's own
    * monitor. loginMaster and createAccount set them, handleResponse sets loginHash when an
    * ea_login or ea_create succeeds, and recover copies all four into a "recover" request.
    */
   private static String loginUser;
   private static String loginPassword;
   private static String loginNetwork;
   private static String loginHash;
   /**
    * Session cookies keyed by lower-cased name, holding the raw text after '='. They are cleared
    * by loginMaster, filled by storeCookies and handleResponse, and sent both in the URL and the
    * Cookie header (HTTP) or as a "Cookie" field (socket).
    */
   private static final Hashtable cookies = new Hashtable();
   private final String operatorName;
   private final String userAgent;
   private final MessageQueue messageQueue;
   private final PendingRequests pendingRequests;
   /**
    * Milliseconds the HTTP loop waits on an empty queue before queuing a poll. Each idle wait adds
    * 5000 while the value is below 40000, so from 2000 it runs 7000, 12000 … 37000, 42000 and then
    * stops growing. Non-poll sends, incoming messages, retries and recover set it back to 2000.
    */
   private int pollDelay;
   /**
    * Counts recovery attempts since the last successful send; pollLoop resets it to 0 after a
    * success, and only the attempt that raises it to 1 queues the recover requests.
    */
   private int retryCount = 0;
   /**
    * Set by enqueue while a retry is in progress, and cleared with onReconnected after the next
    * successful send.
    */
   private boolean reconnectPending;
   /**
    * Once true, enqueue refuses new requests and pollLoop exits as soon as the queue is empty;
    * runSession also sets it when the session ends.
    */
   private volatile boolean stopped = false;
   private volatile boolean finished;
   private boolean suspended;
   /**
    * True only between a successful connectSocket and the next close or markDisconnected;
    * sendSocketRequest refuses to write while it is false.
    */
   private volatile boolean connected = false;
   /**
    * Becomes true after a successful login; only then does the HTTP transport wait and queue
    * "poll" requests instead of idling.
    */
   private volatile boolean pollActive = false;
   /**
    * Stays "" until the first reply carrying "e_time". After that processIncoming overwrites it
    * with each server message's time, and it is attached to outgoing requests as "e_time".
    */
   private String serverTime;
   /**
    * Host and port are written by the "check" reply under the messageQueue lock and remain null
    * until then; checkServer waits for the host to become non-null.
    */
   private String serverHost;
   private String serverPort;
   private String updateUrl;
   /**
    * Time at which a socket request awaiting a reply was sent, or -1 when no such wait is running.
    * pollLoop calls recover when it is more than 20 seconds old and the socket has been quiet.
    */
   private long lastActivity = -1L;
   private final ConnectionListener listener;
   private Connection socket;
   private OutputStream socketOutput;
   private HttpConnection httpConnection;
   private ResponseReader socketReader;
   private ResponseReader httpReader;
   private final Random random;
   /**
    * Transport mode: 1 sends through sendHttpRequest, 2 uses the socket; the code checks for
    * exactly these two values.
    */
   private final int transport;
   /**
    * At most one TypingSender is live; each typing call aborts the current one before it may start
    * another.
    */
   private TypingSender typingSender;
   private final com.ralnerex.messenger.MessengerApp app;
   /**
    * Set by sendFile and postImage just before enqueueing, and cleared under this object's lock
    * once the upload has been written, so only one upload's progress is tracked at a time.
    */
   private UploadProgress uploadProgress;
   /**
    * Set by tryAbortUpload from another thread and checked between chunks in writeChunked;
    * writeChunked resets it when it finishes.
    */
   private volatile boolean uploadAborted;
   /**
    * Reused for every incoming message and cleared at the start of each one. The listener receives
    * this same instance, so its contents are valid only until the next processIncoming call,
    * including a nested batched call.
    */
   private final Hashtable parameters = new Hashtable();
   /**
    * Set after an incoming message; pollLoop then queues a ping on the socket transport right
    * away, without waiting out the 60-second interval.
    */
   private volatile boolean pingRequested;


   /**
    * Every final field is assigned before the thread starts, because run() can begin before the
    * constructor returns. Operator name and user agent come from the app singleton, not from the
    * app parameter.
    */
   public MessengerConnection(com.ralnerex.messenger.MessengerApp app, int transport, ConnectionListener listener) {
      this.transport = transport;
      this.listener = listener;
      this.app = app;
      this.messageQueue = new MessageQueue();
      this.pendingRequests = new PendingRequests();
      this.operatorName = com.ralnerex.messenger.MessengerApp.getInstance().getOperatorName();
      this.userAgent = com.ralnerex.messenger.MessengerApp.getInstance().getUserAgent();
      this.random = new Random();
      this.serverTime = "";
      (new Thread(this)).start();
   }

   /**
    * Sends one request as a form-encoded POST and treats the response headers as the reply. It
    * returns true only when an "e_result" header arrives, after handleResponse has processed it;
    * it returns false on IO or security errors, and pollLoop then calls recover.
    */
   private boolean sendHttpRequest(Request request, String url) {
      String action = (String)request.get("e_action");
      boolean isPoll = "poll".equals(action);
      // Any non-poll request brings the poll back-off down to 2 seconds, so the replies that
      // follow are polled for quickly.
      if(request != null && !isPoll) {
         this.pollDelay = 2000;
      }

      Hashtable headers = new Hashtable();
      this.listener.onRequestStarted();
      if(this.serverTime != null && !this.serverTime.equals("")) {
         request.set("e_time", this.serverTime);
      }

      // Every stored cookie is also copied into the body as an ordinary field, on top of the
      // Cookie header set further down.
      if(!cookies.isEmpty()) {
         Enumeration cookieNames = cookies.keys();

         while(cookieNames.hasMoreElements()) {
            String cookieName = (String)cookieNames.nextElement();
            request.set(cookieName, cookies.get(cookieName));
         }
      }

      StringBuffer body = new StringBuffer();
      boolean first = true;
      // Poll, send_file and set_picture count as uploads and get a timeout multiplier of 10 below.
      // A poll is never treated as send_file.
      boolean isSendFile = !isPoll && "send_file".equals(action);
      boolean isUpload = isPoll || isSendFile || "set_picture".equals(action);
      Enumeration keys = request.keys();

      while(keys.hasMoreElements()) {
         if(!first) {
            body.append('&');
         } else {
            first = false;
         }

         String key = (String)keys.nextElement();
         Object value = request.get(key);
         String text = null;
         // Binary values are Base64-encoded in full and then cleared, with a GC request, so the
         // raw bytes can be released while the body keeps growing.
         if(value instanceof BinaryData) {
            BinaryData data = (BinaryData)value;
            Object content = data.getValue();
            if(content instanceof byte[]) {
               text = new String(Base64Codec.encode((byte[])content));
            }

            data.clear();
            System.gc();
         } else {
            text = (String)value;
         }

         // A key whose value yields no text (null, or binary content that is not a byte array)
         // adds no key=value pair.
         if(text != null) {
            body.append(key).append('=').append(UrlCodec.encode(text));
         }
      }

      byte[] bytes = body.toString().getBytes();
      NetworkMonitor monitor = NetworkMonitor.getInstance();
      Thread thread = Thread.currentThread();
      OutputStream output = null;

      try {
         // The thread is registered with the NetworkMonitor for the whole exchange and touched
         // after each blocking step; the finally block always releases it.
         monitor.watch(thread, (Connection)null);
         if(isUpload) {
            monitor.setTimeoutMultiplier(10);
         }

         // The random nonce gives every request URL a distinct "cnt" value. Cookies go between the
         // path and the query: with sid=abc and nonce 42 the URL becomes
         // ".../dispatch;sid=abc?cnt=42".
         long nonce = this.random.nextLong();
         String cookieHeader = buildCookieHeader();
         String cookieSuffix = cookies.isEmpty()?"":(new StringBuffer(";")).append(cookieHeader).toString();
         String requestUrl = (new StringBuffer()).append(url).append(cookieSuffix).append("?cnt=").append(nonce).toString();
         // Mode 3 is Connector.READ_WRITE, and the last argument asks for timeout exceptions.
         this.httpConnection = (HttpConnection)Connector.open(requestUrl, 3, true);
         this.httpConnection.setRequestMethod("POST");
         this.httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
         this.httpConnection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
         this.httpConnection.setRequestProperty("Cache-Control", "no-store, no-cache, no-transform");
         if(!cookies.isEmpty()) {
            this.httpConnection.setRequestProperty("Cookie", cookieHeader);
         }

         monitor.touch(thread);
         output = ((OutputConnection)this.httpConnection).openOutputStream();
         monitor.touch(thread);
         UploadProgress progress;
         // For send_file with a progress listener, the whole body goes out in one write and the
         // listener gets onFinished only, with no intermediate percentages on HTTP.
         synchronized(this) {
            progress = this.uploadProgress;
         }

         if(isSendFile && progress != null) {
            output.write(bytes);
            synchronized(this) {
               this.uploadProgress = null;
            }

            progress.onFinished();
         } else {
            output.write(bytes);
         }

         output.flush();
         output.close();
         output = null;
         monitor.touch(thread);
         // The reader wraps the response stream so handleResponse can pull a body of known length
         // for the content-returning actions listed next. For every other action keep-alive is
         // turned off here; for those actions handleResponse turns it off after reading.
         this.httpReader = new ResponseReader(((InputConnection)this.httpConnection).openInputStream(), this, this.httpConnection);
         Object requestAction = request.get("e_action");
         boolean streamsContent = "retrieve_file".equals(requestAction) || "proxy".equals(requestAction) || "proxy_convert".equals(requestAction) || "get_contacts".equals(requestAction);
         if(!streamsContent) {
            this.httpReader.setKeepAlive(false);
         }

         monitor.touch(thread);
         int index = 0;
         String fieldKey;
         Vector setCookies = new Vector();

         // Header fields are walked by index until a null key appears. Names are lower-cased; a
         // repeated ordinary header overwrites the earlier value, while Set-Cookie values are
         // collected separately, without duplicates.
         while((fieldKey = this.httpConnection.getHeaderFieldKey(index)) != null) {
            String fieldName = fieldKey.toLowerCase();
            String fieldValue = this.httpConnection.getHeaderField(index++);
            if("set-cookie".equals(fieldName)) {
               if(!setCookies.contains(fieldValue)) {
                  setCookies.addElement(fieldValue);
               }
            } else {
               headers.put(fieldName, fieldValue);
            }
         }

         storeCookies(setCookies);
         // A reply without "e_result" counts as a failed send. The request is never registered, it
         // stays at the head of the queue, and recover runs.
         if(headers.get("e_result") == null) {
            return false;
         }

         // The request is registered just before handleResponse, which removes it again by cid. If
         // the server omitted "e_cid", the request's own cid is filled in so that the lookup
         // succeeds.
         this.registerRequest(request);
         if(headers.get("e_cid") == null) {
            headers.put("e_cid", request.getCid());
         }

         this.handleResponse(headers);
         return true;
      } catch (IOException e) {
         return false;
      } catch (SecurityException e) {
         return false;
      } finally {
         // Runs on success and on every failure: it releases the monitor and drops httpReader,
         // which handleResponse has finished with by this point. It also closes an output left
         // open by a failed write, then closes and forgets the connection.
         monitor.release(thread);
         this.httpReader = null;
         if(output != null) {
            try {
               output.close();
            } catch (IOException e) {
               ;
            }
         }

         if(this.httpConnection != null) {
            try {
               this.httpConnection.close();
            } catch (IOException e) {
               ;
            }

            this.httpConnection = null;
         }
      }
   }

   /**
    * Pending requests are keyed by cid; handleResponse removes an entry when its reply arrives,
    * and pollLoop may move entries back into the queue after a timeout.
    */
   private void registerRequest(Request request) {
      this.pendingRequests.put(request.getCid(), request);
   }

   /**
    * Walks the list from last to first, so when a name repeats the first header wins:
    * ["a=1","a=2"] stores a=2 and then overwrites it with a=1. Attributes after the first ';' are
    * dropped and names are trimmed and lower-cased, but values keep their spacing. A value of
    * "deleted" removes the cookie.
    */
   private static void storeCookies(Vector setCookies) {
      if(setCookies != null) {
         for(int i = setCookies.size() - 1; i >= 0; --i) {
            String cookie = (String)setCookies.elementAt(i);
            int index = cookie.indexOf(59);
            if(index >= 0) {
               cookie = cookie.substring(0, index);
            }

            index = cookie.indexOf(61);
            // An entry with no '=' or starting with '=' has no usable name and is skipped.
            if(index > 0) {
               String name = cookie.substring(0, index).toLowerCase().trim();
               String value = cookie.substring(index + 1);
               if("deleted".equals(value.trim())) {
                  cookies.remove(name);
               } else {
                  cookies.put(name, value);
               }
            }
         }

      }
   }

   /**
    * Joins the cookies as name=value pairs separated by ';' with no spaces, in Hashtable
    * enumeration order, for example "sid=abc;lang=en". It returns "" when there are none.
    */
   private static String buildCookieHeader() {
      if(cookies.isEmpty()) {
         return "";
      } else {
         StringBuffer header = new StringBuffer();
         Enumeration names = cookies.keys();
         Object name = names.nextElement();
         header.append(name);
         header.append('=');
         header.append(cookies.get(name));

         while(names.hasMoreElements()) {
            Object nextName = names.nextElement();
            header.append(';');
            header.append(nextName);
            header.append('=');
            header.append(cookies.get(nextName));
         }

         return header.toString();
      }
   }

   /**
    * Writes one request as a single line: string fields as key=urlencoded-value; binary fields
    * through writeChunked; a newline at the end. It returns true once the line is flushed. The
    * reply arrives later through the socket reader, which is handed this object.
    */
   private boolean sendSocketRequest(Request request) {
      this.listener.onRequestStarted();
      // The 20-second reply timer starts only when none is running and the reader has read nothing
      // for over 10 seconds; the listed actions never start it.
      boolean readerIdle = this.socketReader == null || com.ralnerex.messenger.MessengerApp.currentTimeMillis() - this.socketReader.getLastReadTime() > 10000L;
      if(this.getLastActivity() == -1L && readerIdle && !request.get("e_action").equals("ea_login") && !request.get("e_action").equals("get_contacts") && !request.get("e_action").equals("ea_get_profile") && !request.get("e_action").equals("logout") && !request.get("e_action").equals("check") && !request.get("e_action").equals("send_file") && !request.get("e_action").equals("set_picture") && !request.get("e_action").equals("ea_create")) {
         this.setLastActivity(com.ralnerex.messenger.MessengerApp.currentTimeMillis());
      }

      // When not connected, the request is not registered and false is returned; pollLoop then
      // recovers and the request stays at the head of the queue.
      if(!this.connected) {
         return false;
      } else {
         // Registered before any byte is written so that a fast reply can be matched; if writing
         // throws, the registration is undone.
         this.registerRequest(request);

         try {
            if(this.serverTime != null && !this.serverTime.equals("")) {
               request.set("e_time", this.serverTime);
            }

            // On the socket, cookies travel as a "Cookie" field inside the request line rather
            // than as a header.
            if(!cookies.isEmpty()) {
               request.set("Cookie", buildCookieHeader());
            }

            UploadProgress progress;
            synchronized(this) {
               progress = this.uploadProgress;
            }

            Enumeration keys = request.keys();

            while(keys.hasMoreElements()) {
               String key = (String)keys.nextElement();
               Object value = request.get(key);
               byte[] data = null;
               String text = null;
               if(value instanceof BinaryData) {
                  BinaryData binary = (BinaryData)value;
                  data = (byte[])binary.getValue();
                  binary.clear();
               } else {
                  text = (String)value;
               }

               // A binary field is written as "key=" followed by the escaped Base64 text;
               // writeChunked appends the closing ';' on the socket transport.
               if(data != null) {
                  byte[] prefix = (new StringBuffer()).append(key).append("=").toString().getBytes();
                  this.socketOutput.write(prefix);
                  this.writeChunked(data, this.socketOutput);
                  System.gc();
               } else if(text != null) {
                  byte[] field = (new StringBuffer()).append(key).append("=").append(UrlCodec.encode(text)).append(";").toString().getBytes();
                  this.socketOutput.write(field);
               }
            }

            byte[] newline = "\n".getBytes();
            this.socketOutput.write(newline);
            this.socketOutput.flush();
            return true;
         } catch (IOException e) {
            this.pendingRequests.remove(request.getCid());
            return false;
         }
      }
   }

   // Writes the data Base64-encoded in 12-byte chunks, escaping '+' and '=' for the form body and reporting upload progress.
   private synchronized void writeChunked(byte[] data, OutputStream output) throws IOException {
      // Worked sizes: 25 bytes give (25+11)/12 = 3 chunks. The progress step is 10% of the chunk
      // count (100 chunks report every 10th); under 10 chunks the step is 0 and every chunk
      // reports.
      boolean isSocket = this.transport == 2;
      int chunkCount = (data.length + 11) / 12;
      int progressStep = chunkCount * 10 / 100;
      boolean hasProgress = this.uploadProgress != null;
      // Each 12-byte chunk yields at most 16 Base64 digits, and a digit escaped as "%2B" takes 3
      // bytes, so 48 bytes always suffice.
      byte[] encoded = new byte[48];

      for(int chunk = 0; chunk < chunkCount; ++chunk) {
         int length = 0;
         int offset = chunk * 12;

         // Each group packs up to three bytes into 24 bits, shifting them by 16, 8 and 0; bytes
         // past the end count as zero.
         for(int group = 0; group < 4 && offset < data.length; ++group) {
            int triple = 0;
            int start = offset;

            int i;
            for(i = 0; i < 3; ++i) {
               byte b = 0;
               if(offset < data.length) {
                  b = data[offset++];
               }

               triple |= (255 & b) << (2 - i << 3);
            }

            // A group that consumed n bytes emits n+1 digits (3→4, 2→3, 1→2); the missing '='
            // padding is written once after the loop.
            for(i = 0; i < offset - start + 1; ++i) {
               int sextet = triple >> (3 - i) * 6 & 63;
               byte digit = Base64Codec.encodeDigit(sextet);
               // A '+' digit becomes "%2B" so that it survives URL-decoding on the server.
               if(digit == 43) {
                  encoded[length++] = '%';
                  encoded[length++] = '2';
                  encoded[length++] = 'B';
               } else {
                  encoded[length++] = digit;
               }
            }
         }

         // An abort is honoured only on the socket, only while progress is tracked, and only after
         // the first chunk has been written. After the break, the padding and the closing ';' are
         // still written.
         if(hasProgress && this.uploadAborted && isSocket && chunk > 0) {
            this.uploadProgress.onAborted();
            break;
         }

         output.write(encoded, 0, length);
         if(hasProgress) {
            // Percent is 10 + chunk*100/chunkCount: chunk 5 of 10 gives 60, and chunk 19 of 20
            // gives 105, so reported values run from 10 to just under 110.
            if(progressStep == 0 || chunk % progressStep == 0) {
               int percent = 10 + chunk * 100 / chunkCount;
               this.uploadProgress.onProgress(percent);
            }
         }

         // Outside socket mode, the thread is re-registered with the monitor against the HTTP
         // connection after every chunk.
         if(!isSocket) {
            NetworkMonitor monitor = NetworkMonitor.getInstance();
            monitor.watch(Thread.currentThread(), this.httpConnection);
         }
      }

      // Padding follows the byte count: 10 bytes leave 10 % 3 = 1, so 2 URL-encoded '=' signs are
      // written; lengths divisible by 3 add none.
      int padding = data.length % 3 == 0?0:3 - data.length % 3;

      for(int i = 0; i < padding; ++i) {
         output.write("%3D".getBytes());
      }

      if(isSocket) {
         output.write(";".getBytes());
      }

      // onFinished is sent unless a socket upload was aborted. Both upload fields are then reset
      // so the next upload starts clean.
      if(hasProgress && (!this.uploadAborted || !isSocket)) {
         this.uploadProgress.onFinished();
      }

      this.uploadAborted = false;
      this.uploadProgress = null;
   }

   /**
    * Only clears the flag and leaves the socket open; the next sendSocketRequest then fails, which
    * makes pollLoop recover and reconnect.
    */
   public final synchronized void markDisconnected() {
      this.connected = false;
   }

   /**
    * Always closes the previous socket and stops the reply timer first. On an IO or security
    * failure, connected stays false and whatever was opened is left for the next close().
    */
   private void connectSocket(String url) {
      this.close();
      this.setLastActivity(-1L);

      try {
         this.socket = Connector.open(url);
         this.socketReader = new ResponseReader(((StreamConnection)this.socket).openInputStream(), this, (Connection)null);
         this.socketReader.setKeepAlive(true);
         this.socketOutput = ((StreamConnection)this.socket).openOutputStream();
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
    * Called with a reply map from sendHttpRequest and from the socket reader. A missing or unknown
    * cid ends processing right away, before cookies and server time are looked at. Otherwise it
    * dispatches on the original request's action.
    */
   final void handleResponse(Hashtable response) {
      String cid = (String)response.get("e_cid");
      if(cid == null) {
         return;
      }

      Hashtable request = (Request)this.pendingRequests.remove(cid);
      if(request == null) {
         return;
      }

      Object action = request.get("e_action");
      boolean ok = "OK".equals(response.get("e_result"));
      // Any OK reply, and any reply to "recover", stops the socket reply timer.
      if(ok || action.equals("recover")) {
         this.setLastActivity(-1L);
      }

      // ea_login and ea_create are handled in the final else branch further down.
      if(!action.equals("ea_login") && !action.equals("ea_create")) {
         if(action.equals("login")) {
            if(ok) {
               this.onLoginSuccess();
            } else {
               this.app.setStatusText("");
               this.app.getDisplayManager().show(new InfoScreen(this.app.getUi(), InfoScreen.SWITCH_USER, com.ralnerex.messenger.Localization.getInstance().getText("%TXT_SWITCH_USER%")));
            }
         } else if(action.equals("check")) {
            // Host and port are stored, and checkServer's wait is woken, even for a non-OK check
            // reply, so any reply that carries "e_server" counts as finding the server.
            synchronized(this.messageQueue) {
               this.serverHost = (String)response.get("e_server");
               this.serverPort = (String)response.get("e_port");
               this.messageQueue.notifyAll();
            }

            if(ok) {
               String status = (String)response.get("e_status");
               String error = (String)response.get("e_error");
               boolean updateAvailable = "true".equals(response.get("e_updateavailable"));
               this.app.setUpdateAvailable(updateAvailable);
               synchronized(this) {
                  this.updateUrl = (String)response.get("e_update");
               }

               // Status "1" shows the error only when there is one, status "2" always shows it
               // with the flag set to true, and any other status shows nothing.
               if(status.equals("1")) {
                  if(error != null) {
                     this.listener.showServerMessage(error, false);
                  }
               } else if(status.equals("2")) {
                  this.listener.showServerMessage(error, true);
               }
            }
         } else if(action.equals("recover")) {
            if(!ok) {
               this.listener.onRecoverFailed();
            }
         } else if(action.equals("poll")) {
            if(!ok) {
               String error = (String)response.get("e_error");
               this.listener.showServerMessage(error, true);
            }
         } else if(!action.equals("proxy") && !action.equals("proxy_convert")) {
            if(action.equals("retrieve_file")) {
               Hashtable download = new Hashtable();
               download.put("url", request.get("e_url"));
               download.put("command", "retrieve_file");
               if(ok) {
                  int length;
                  // HTTP takes the body length from the lower-cased Content-Length header, the
                  // socket from "e_length". The matching reader then reads that many bytes, with
                  // the download map as context.
                  if(this.getTransport() == 1) {
                     length = Integer.parseInt((String)response.get("content-length"));
                     this.httpReader.readContent(length, download);
                     this.httpReader.setKeepAlive(false);
                  } else {
                     length = Integer.parseInt((String)response.get("e_length"));
                     this.socketReader.readContent(length, download);
                  }
               } else {
                  this.setLastActivity(-1L);
                  com.ralnerex.messenger.Localization localization = com.ralnerex.messenger.Localization.getInstance();
                  String message = (new StringBuffer()).append(localization.getText("%TXT_REC_FAILED%")).append(": ").append((String)response.get("e_error")).toString();
                  this.listener.showServerMessage(message, false);
                  this.listener.onDownloadFailed(download);
               }
            } else if(action.equals("get_banner")) {
               if(ok) {
                  String timeout = (String)response.get("e_timeout");
                  String bannerId = (String)response.get("e_banner_id");
                  // The banner timeout is parsed as an integer; a failed banner request clears the
                  // banner id.
                  this.app.getBannerManager().setBannerTimeout(Integer.parseInt(timeout));
                  this.app.getBannerManager().setBannerId(bannerId);
               } else {
                  this.app.getBannerManager().setBannerId((String)null);
                  this.setLastActivity(-1L);
               }
            } else if(action.equals("send_file")) {
               if(!ok) {
                  this.setLastActivity(-1L);
                  com.ralnerex.messenger.Localization localization = com.ralnerex.messenger.Localization.getInstance();
                  String error = (String)response.get("e_error");
                  // A size mismatch gets its own callback instead of the generic localized failure
                  // message.
                  if(!"FILE_TRANSFER_SIZE_MISMATCH".equals(error)) {
                     String message = (new StringBuffer()).append(localization.getText("%TXT_SEND_FAILED%")).append(": ").append(error).toString();
                     this.listener.onSendFileFailed(message);
                  } else {
                     this.listener.onSendFileSizeMismatch();
                  }
               } else {
                  this.listener.onFileSent();
               }
            } else if(action.equals("add_contact")) {
               if(!ok) {
                  this.setLastActivity(-1L);
                  String error = (String)response.get("e_error");
                  this.listener.onAddContactFailed(error);
               }
            } else if(action.equals("request_survey")) {
               if(ok) {
                  boolean enabled = "true".equals(response.get("e_enabled"));
                  if(enabled) {
                     String surveyUrl = (String)response.get("e_url");
                     String surveyName = (String)response.get("e_name");
                     this.app.showSurvey(surveyUrl, surveyName);
                  }
               } else {
                  this.setLastActivity(-1L);
               }
            } else if(action.equals("request_dyk")) {
               if(ok) {
                  String didYouKnow = (String)response.get("e_dyk");
                  this.listener.onDidYouKnow(didYouKnow);
               } else {
                  this.setLastActivity(-1L);
               }
            } else if(action.equals("network_support")) {
               if(ok) {
                  String networks = (String)response.get("e_networks");
                  this.listener.onNetworkSupport(networks);
               } else {
                  this.listener.onNetworkSupport((String)null);
                  this.setLastActivity(-1L);
               }
            } else if(action.equals("enable_lifestream")) {
               // The feed is refreshed only when enabling succeeded; disabling, and any failure,
               // only stops the reply timer.
               if(ok && ((String)request.get("e_enabled")).equals("1")) {
                  this.app.getLifestream().getFeed().refresh();
               } else {
                  this.setLastActivity(-1L);
               }
            } else if(action.equals("ea_remove_login")) {
               if(ok && this.app.getUi().isScreenActive("edit_presence")) {
                  this.app.getUi().showScreen("settings_accounts", "settings_accounts_main");
                  this.app.saveSettings();
               }
            } else if(!action.equals("comment")) {
               if(action.equals("post_message")) {
                  if(ok) {
                     ModalDialog dialog = new ModalDialog("modal_comment_posted", com.ralnerex.messenger.Localization.getInstance().getText("%TXT_LIFESTREAM_POSTED%"), "Success", this.app.getDisplayManager(), null, this.app.getUi().getModalLayer());
                     this.app.getUi().getModalLayer().showModal(dialog);
                  }
               } else if(action.equals("targeting")) {
                  if(ok) {
                     this.listener.onTargetingSaved();
                  }
               } else if(action.equals("post_image")) {
                  this.app.onImagePosted();
               }
            }
         } else {
            Hashtable download = new Hashtable();
            download.put("url", (String)request.get("e_url"));
            download.put("command", action);
            if(ok) {
               int length;
               if(this.getTransport() == 1) {
                  length = Integer.parseInt((String)response.get("content-length"));
                  this.httpReader.readContent(length, download);
                  this.httpReader.setKeepAlive(false);
               } else {
                  length = Integer.parseInt((String)response.get("e_length"));
                  this.socketReader.readContent(length, download);
               }
            } else {
               this.listener.onDownloadFailed(download);
               this.setLastActivity(-1L);
            }
         }
      } else {
         // A phone UUID from the server is stored and saved only when none is stored yet.
         com.ralnerex.messenger.Settings settings = this.app.getSettings();
         if(settings.getPhoneUuid() == null) {
            String phoneUuid = (String)response.get("e_phone_uuid");
            if(phoneUuid != null) {
               settings.setPhoneUuid(phoneUuid);
               this.app.saveSettings();
            }
         }

         // The returned hash is kept in loginHash; recover needs it to restore the session.
         if(ok) {
            this.onLoginSuccess();
            synchronized(this) {
               loginHash = (String)response.get("e_hash");
            }
         }

         // For the master account, the hash goes to the app, and ads are disabled when "e_paid" is
         // "true".
         if(request.get("e_network").equals("MASTER")) {
            if(ok) {
               if(response.containsKey("e_hash")) {
                  this.app.setMasterHash((String)response.get("e_hash"));
               }

               this.app.getBannerManager().setAdsEnabled(!"true".equals(response.get("e_paid")));
            } else {
               this.setLastActivity(-1L);
               String error = (String)response.get("e_error");
               // A failed ea_login that is not MASTER_INVALID is retried once through loginMaster,
               // using the account's retried flag. Only when that flag is already set, or the
               // login was invalid, is the failure reported.
               if(action.equals("ea_login")) {
                  boolean invalid = false;
                  if("MASTER_INVALID".equals(response.get("e_code"))) {
                     invalid = true;
                  }

                  boolean retried = false;
                  if(!invalid) {
                     com.ralnerex.messenger.MasterAccount master = this.app.getMasterAccount();
                     if(!master.isLoginRetried()) {
                        master.setLoginRetried(true);
                        this.loginMaster(master);
                        retried = true;
                     }
                  }

                  if(!retried) {
                     this.app.onMasterLoginFailed(invalid, error);
                  }
               } else if(action.equals("ea_create")) {
                  this.listener.onAccountCreateFailed((new StringBuffer("KO_")).append(error).toString());
               }
            }
         } else {
            // For any other network, a failed login marks the matching account as disconnected.
            com.ralnerex.messenger.NetworkType network = com.ralnerex.messenger.NetworkType.fromName((String)request.get("e_network"));
            Account account = this.app.findAccount((String)request.get("e_user"), network);
            if(!ok) {
               this.listener.setAccountConnected(account, false);
            }
         }
      }

      // Handles a single "set-cookie" entry in the reply map, parsed the same way as in
      // storeCookies. HTTP replies never carry it here, because sendHttpRequest keeps Set-Cookie
      // out of the header map.
      String cookie = (String)response.get("set-cookie");
      if(cookie != null) {
         int index = cookie.indexOf(59);
         if(index >= 0) {
            cookie = cookie.substring(0, index);
         }

         index = cookie.indexOf(61);
         if(index > 0) {
            String name = cookie.substring(0, index).toLowerCase().trim();
            String value = cookie.substring(index + 1);
            synchronized(this) {
               if("deleted".equals(value.trim())) {
                  cookies.remove(name);
               } else {
                  cookies.put(name, value);
               }
            }
         }
      }

      // A reply sets the server time only while it is still empty; from then on processIncoming
      // keeps it current.
      synchronized(this) {
         String time = (String)response.get("e_time");
         if(time != null && this.serverTime.equals("")) {
            this.serverTime = time;
         }
      }
   }

   /**
    * Marks the session as logged in and lets the HTTP loop start polling.
    */
   private void onLoginSuccess() {
      this.app.getSession().onLoggedIn();
      this.pollActive = true;
   }

   public final void onDataReceived(byte[] data, Hashtable info) {
      this.listener.onDataReceived(data, info);
   }

   /**
    * Sends the first "check" request. Over HTTP the reply is processed synchronously inside
    * sendHttpRequest. Over the socket it opens the fixed socket URL, sends, and waits on
    * messageQueue for handleResponse to store the host; the socket is then closed, because the
    * session reconnects to the returned address.
    */
   private boolean checkServer() {
      Request request = new Request("check");
      request.set("e_version", "J2ME2");
      this.addCommonParams(request, false);
      if(this.app.getMasterAccount() != null) {
         request.set("e_user", this.app.getMasterAccount().getUser());
      }

      request.set("e_network", "MASTER");
      boolean ok;
      if(this.transport == 1) {
         ok = this.sendHttpRequest(request, SERVER_URL_HTTPS);
      } else {
         this.connectSocket(SERVER_URL_SOCKET);
         ok = this.sendSocketRequest(request);
         if(ok) {
            long start = com.ralnerex.messenger.MessengerApp.currentTimeMillis();
            synchronized(this.messageQueue) {
               // Wait up to about 20 seconds for the check response to deliver the server address.
               for(long elapsed = 0L; !this.stopped && this.serverHost == null && elapsed < 19500L; elapsed = com.ralnerex.messenger.MessengerApp.currentTimeMillis() - start) {
                  try {
                     // Each wait lasts only the time remaining. The loop stops at 19.5 seconds so
                     // the wait argument never reaches 0, which would wait with no limit.
                     this.messageQueue.wait(20000L - elapsed);
                  } catch (InterruptedException e) {
                     ;
                  }
               }

               // No host after the wait, or after a stop, counts as failure even though the
               // request was sent.
               if(this.serverHost == null) {
                  ok = false;
               }
            }
         }

         this.close();
      }

      return ok;
   }

   /**
    * Worker thread body: the check result decides whether runSession starts a session or reports a
    * connection failure.
    */
   public final void run() {
      boolean ok = this.checkServer();
      this.runSession(ok);
   }

   /**
    * Runs a whole new session on the caller's thread, reusing the host and port from the earlier
    * check. The raised retry count makes enqueue report reconnecting and pollLoop report
    * onReconnected.
    */
   public final void retryConnection() {
      this.setRetryCount(this.getRetryCount() + 1);
      this.pollDelay = 2000;
      this.runSession(true);
   }

   /**
    * Builds the socket and dispatch URLs from the checked host, opens the socket on transport 2,
    * and runs pollLoop until it returns. Afterwards it closes everything and marks the connection
    * finished; only when the check failed and no stop was requested does it report a connect
    * failure.
    */
   private void runSession(boolean serverFound) {
      boolean socketFailed = false;
      boolean httpFailed = false;
      if(serverFound) {
         String dispatchUrl;
         String socketUrl;
         synchronized(this.messageQueue) {
            socketUrl = (new StringBuffer("socket://")).append(this.serverHost).append(":").append(this.serverPort).toString();
            dispatchUrl = (new StringBuffer("http://")).append(this.serverHost).append("/dispatch").toString();
         }

         if(this.transport == 2 && !this.stopped) {
            this.connectSocket(socketUrl);
         }

         // The handshake is appended, so requests already queued, such as a login, go out before
         // it.
         this.enqueue(handshakeRequest());
         this.pollLoop(dispatchUrl, socketUrl);
      } else if(this.transport == 2) {
         socketFailed = true;
      } else if(this.transport == 1) {
         httpFailed = true;
      }

      this.close();
      this.finished = true;
      if(socketFailed && !this.stopped) {
         this.listener.onSocketConnectFailed();
      } else if(httpFailed && !this.stopped) {
         this.listener.onHttpConnectFailed();
      }

      this.stopped = true;
   }

   /**
    * Repeats until stopped with an empty queue. Each pass may queue a poll or a ping, checks the
    * socket reply timeout, peeks at the queue head or waits, and then sends it. The head is
    * removed only after a successful send, so a failed send retries it after recovery.
    */
   private void pollLoop(String dispatchUrl, String socketUrl) {
      boolean pollDue = false;
      long lastPing = com.ralnerex.messenger.MessengerApp.currentTimeMillis();

      while(!this.stopped || !this.messageQueue.isEmpty()) {
         Request next = null;
         // A due poll asks for the EMF format and a 5-second timeout, and carries the last server
         // time or "0".
         if(pollDue) {
            Request poll = new Request("poll");
            poll.put("e_format", "EMF");
            poll.put("e_timeout", "5000");
            poll.put("e_time", this.serverTime != null && !this.serverTime.equals("")?this.serverTime:"0");
            this.enqueue(poll);
            pollDue = false;
         }

         long now = com.ralnerex.messenger.MessengerApp.currentTimeMillis();
         // Parsed as (60 s since the last ping and queue empty) or pingRequested. On HTTP, the
         // timer and the flag are reset without sending anything.
         if(now - lastPing >= 60000L && this.messageQueue.isEmpty() || this.pingRequested) {
            if(this.transport == 2) {
               this.enqueue(new Request("ping"));
            }

            lastPing = now;
            this.pingRequested = false;
         }

         if(this.transport == 2) {
            long activity = this.getLastActivity();
            boolean readerIdle = this.socketReader == null || com.ralnerex.messenger.MessengerApp.currentTimeMillis() - this.socketReader.getLastReadTime() > 5000L;
            // No answer for a pending request within 20 seconds: reconnect and resend everything pending.
            if(activity != -1L && now - activity > 20000L && readerIdle) {
               this.recover(socketUrl);

               while(!this.pendingRequests.isEmpty()) {
                  this.enqueue((Hashtable)this.pendingRequests.takeNext());
               }
            }
         }

         // The head is only peeked at. With HTTP polling active, the loop waits pollDelay, raises
         // the delay and marks a poll due; otherwise it waits up to 20 seconds or until enqueue or
         // stop notifies.
         synchronized(this.messageQueue) {
            if(this.stopped && this.messageQueue.isEmpty()) {
               return;
            }

            if(this.messageQueue.size() > 0) {
               next = (Request)this.messageQueue.peek();
            } else if(this.transport == 1 && this.pollActive) {
               try {
                  this.messageQueue.wait((long)this.pollDelay);
               } catch (InterruptedException e) {
                  ;
               }

               if(this.pollDelay < 40000) {
                  this.pollDelay += 5000;
               }

               pollDue = true;
            } else {
               try {
                  this.messageQueue.wait((long)Math.min(60000, 20000));
               } catch (InterruptedException e) {
                  ;
               }
            }
         }

         // While suspended, nothing is sent; the loop sleeps 3 seconds and the head stays queued.
         if(this.isSuspended()) {
            try {
               Thread.sleep(3000L);
            } catch (InterruptedException e) {
               ;
            }
         } else if(next != null) {
            boolean sent;
            if(this.transport == 1) {
               sent = this.sendHttpRequest(next, dispatchUrl);
            } else {
               sent = this.sendSocketRequest(next);
            }

            if(sent) {
               synchronized(this.messageQueue) {
                  // The emptiness check covers clearQueue or stop(true) having emptied the queue
                  // while the send was in progress.
                  if(!this.messageQueue.isEmpty()) {
                     this.messageQueue.removeFirst();
                  }
               }

               // The first success after retries reports reconnection once and resets the retry
               // count.
               if(this.getRetryCount() > 0) {
                  if(this.reconnectPending) {
                     this.listener.onReconnected();
                     this.reconnectPending = false;
                  }

                  this.setRetryCount(0);
               }
            } else {
               // When a send fails, recover runs and all in-flight requests are dropped. Unlike
               // the timeout path, only the unsent head stays queued, behind any prepended
               // recovery requests.
               if(this.stopped) {
                  return;
               }

               this.recover(socketUrl);
               this.pendingRequests.clear();
            }
         }
      }

   }

   /**
    * Does nothing once stopped. Without a loginHash it only sleeps. Otherwise, only the first
    * attempt prepends requests; prepending recover and then handshake leaves the queue starting
    * handshake, recover. Every attempt reconnects the socket or resets the HTTP poll delay, and
    * ends with a 7-second sleep.
    */
   private void recover(String socketUrl) {
      if(!this.stopped) {
         if(loginHash != null) {
            this.setRetryCount(this.getRetryCount() + 1);
            if(this.getRetryCount() == 1) {
               Request request;
               synchronized(this) {
                  Request recoverRequest = new Request("recover");
                  recoverRequest.put("e_hash", loginHash);
                  recoverRequest.put("e_network", loginNetwork);
                  recoverRequest.put("e_time", this.serverTime);
                  recoverRequest.put("e_user", loginUser);
                  recoverRequest.put("e_password", loginPassword);
                  request = recoverRequest;
               }

               this.messageQueue.prepend(request);
               this.messageQueue.prepend(handshakeRequest());
            }

            if(this.transport == 2) {
               this.connectSocket(socketUrl);
            } else {
               this.pollDelay = 2000;
            }
         }

         try {
            Thread.sleep(7000L);
         } catch (InterruptedException e) {
            ;
         }
      }

   }

   /**
    * Networks with a typing mode get a single on/off request. For other networks, any running
    * TypingSender is aborted and, when typing starts, a new one is started with the request;
    * stopping typing sends nothing further.
    */
   public final void sendTyping(Contact contact, boolean typing) {
      Request request = new Request("typing");
      request.put("e_hash", contact.getAccount().getHash());
      request.put("e_user", contact.getUserId());
      request.put("e_network", contact.getAccount().getNetwork().toString().toUpperCase());
      if(contact.getAccount().getNetwork().supportsTypingMode()) {
         request.put("e_mode", typing?"on":"off");
         this.enqueue(request);
      } else {
         if(this.typingSender != null) {
            this.typingSender.abort();
            this.typingSender = null;
         }

         if(typing) {
            this.typingSender = new TypingSender(this, request, (byte)0);
            this.typingSender.start();
         }

      }
   }

   public final void sendTargeting(int age, String gender, int ratings) {
      Request request = new Request("targeting");
      request.put("e_gender", gender);
      request.put("e_age", String.valueOf(age));
      request.put("e_ratings", String.valueOf(ratings));
      this.enqueue(request);
   }

   /**
    * Only socket uploads can be aborted; writeChunked notices the flag at its next chunk boundary.
    */
   public final boolean tryAbortUpload() {
      if(this.uploadProgress != null && this.transport == 2) {
         this.uploadAborted = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Does nothing for networks without room typing. It shares typingSender with sendTyping, so
    * starting room typing aborts contact typing.
    */
   public final void sendRoomTyping(com.ralnerex.messenger.Conversation conversation, boolean typing) {
      if(conversation.getAccount().getNetwork().supportsRoomTyping()) {
         Request request = new Request("typing_room");
         request.put("e_hash", conversation.getAccount().getHash());
         request.put("e_room", conversation.getRoom());
         request.put("e_network", conversation.getAccount().getNetwork().toString().toUpperCase());
         if(this.typingSender != null) {
            this.typingSender.abort();
            this.typingSender = null;
         }

         if(typing) {
            this.typingSender = new TypingSender(this, request, (byte)0);
            this.typingSender.start();
         }

      }
   }

   private static Hashtable handshakeRequest() {
      return new Request("handshake").set("e_protocol", "2.20").set("e_nokey", "1");
   }

   /**
    * Clears every cookie before a new master login and stores the credentials statically so
    * recover can use them later. It returns the queued request itself.
    */
   public final Hashtable loginMaster(com.ralnerex.messenger.MasterAccount master) {
      cookies.clear();
      Request request = new Request("ea_login");
      request.put("e_user", master.getUser());
      request.put("e_password", master.getPassword());
      request.put("e_version", "J2ME2");
      request.put("e_status", master.isHidden()?"HDN":"NLN");
      request.put("e_network", "MASTER");
      request.put("e_service", com.ralnerex.messenger.NetworkType.getServiceName());
      request.put("e_authlogin", "true");
      this.addCommonParams(request, true);
      String phoneUuid = this.app.getSettings().getPhoneUuid();
      if(phoneUuid != null) {
         request.put("e_phone_uuid", phoneUuid);
      }

      synchronized(this) {
         loginUser = master.getUser();
         loginPassword = master.getPassword();
         loginNetwork = "MASTER";
      }

      this.enqueue(request);
      return request;
   }

   public final void sendLifestreamEnabled(Account account, boolean enabled, int limit) {
      Request request = new Request("enable_lifestream");
      request.put("e_hash", account.getHash());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      request.put("e_enabled", enabled?"1":"0");
      request.put("e_format", "xml");
      request.put("e_lifestream_types", "txt,link,photo,video");
      request.put("e_limit", String.valueOf(limit));
      this.enqueue(request);
   }

   public final void postComment(Account account, String entry, String comment) {
      Request request = new Request("comment");
      request.put("e_hash", account.getHash());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      request.put("e_comment", comment);
      request.put("e_entry", entry);
      this.enqueue(request);
   }

   public final void sendLike(Account account, String entry, boolean enabled) {
      Request request = new Request("like");
      request.put("e_hash", account.getHash());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      request.put("e_entry", entry);
      request.put("e_enabled", enabled?"1":"0");
      this.enqueue(request);
   }

   public final void postMessage(Account account, String message) {
      Request request = new Request("post_message");
      request.put("e_hash", account.getHash());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      request.put("e_message", message);
      this.enqueue(request);
   }

   /**
    * The image BinaryData goes into the request as is, so the Base64 encoding happens at send
    * time. "e_length" announces the encoded size, and the progress listener is set under lock
    * before the request is queued.
    */
   public final void postImage(Account account, BinaryData data, UploadProgress progress) {
      synchronized(this) {
         this.uploadProgress = progress;
      }

      System.gc();
      // The payload holds the image data and its optional description.
      Object payload = data.getValue();
      BinaryData image = (BinaryData)((Object[])payload)[0];
      String description = (String)((Object[])payload)[1];
      Request request = new Request("post_image");
      request.put("e_hash", account.getHash());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      request.put("e_length", String.valueOf(Base64Codec.encodedLength((byte[])image.getValue())));
      if(description != null) {
         request.put("e_description", description);
      }

      request.put("e_data", image);
      this.enqueue(request);
   }

   public final void updateStream(Account account) {
      Request request = new Request("update_stream");
      request.put("e_hash", account.getHash());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      this.enqueue(request);
   }

   /**
    * The account's network name travels as "e_service", while "e_network" is MASTER.
    */
   public final void loginNetwork(Account account, com.ralnerex.messenger.Status status) {
      Request request = new Request("ea_login_network");
      request.put("e_status", status.getCode());
      request.put("e_user", account.getUser());
      request.put("e_service", account.getNetwork().toString().toUpperCase());
      request.put("e_version", "J2ME2");
      this.addCommonParams(request, true);
      request.put("e_network", "MASTER");
      this.enqueue(request);
   }

   public final Hashtable loginAccount(Account account, com.ralnerex.messenger.Status status, boolean loginAll) {
      Request request = new Request("login");
      request.put("e_user", account.getUser());
      request.put("e_service", com.ralnerex.messenger.NetworkType.getServiceName());
      request.put("e_password", account.getPassword());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      request.put("e_version", "J2ME2");
      request.put("e_status", status.getCode());
      request.put("e_encoding", "plaintext");
      request.put("e_login_all", loginAll?"1":"0");
      if(account.getNetwork().supportsAuthLogin()) {
         request.put("e_authlogin", "true");
      }

      this.addCommonParams(request, true);
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      this.enqueue(request);
      return request;
   }

   public final void requestSurvey(com.ralnerex.messenger.MasterAccount master) {
      Request request = new Request("request_survey");
      request.put("e_version", "J2ME2");
      String locale = this.app.getSettings().getLocale();
      // Locale underscores become hyphens, so "en_US" is sent as "en-US".
      String tag = locale.replace('_', '-');
      request.put("e_locale", tag);
      request.put("e_hash", master.getHash());
      request.put("e_network", "MASTER");
      this.addCommonParams(request, false);
      this.enqueue(request);
   }

   /**
    * Adds device, operator, build and MIDlet-Version fields. The user agent is added only when
    * requested and known.
    */
   private void addCommonParams(Hashtable request, boolean withUserAgent) {
      if(withUserAgent && this.userAgent != null) {
         request.put("e_user-agent", this.userAgent);
      }

      com.ralnerex.messenger.MessengerApp.getInstance();
      request.put("e_device", DeviceInfo.getDeviceName());
      request.put("e_operator", this.operatorName);
      com.ralnerex.messenger.MessengerApp.getInstance();
      request.put("e_build", String.valueOf(DeviceInfo.getBuildNumber()));
      request.put("e_feversion", ((MIDlet)AppMIDlet.getInstance()).getAppProperty("MIDlet-Version"));
   }

   public final Hashtable requestNetworkSupport() {
      Request request = new Request("network_support");
      request.put("e_version", "J2ME2");
      this.addCommonParams(request, false);
      request.put("e_network", "MASTER");
      this.enqueue(request);
      return request;
   }

   public final Hashtable requestDyk() {
      Request request = new Request("request_dyk");
      request.put("e_version", "J2ME2");
      this.addCommonParams(request, false);
      String locale = this.app.getSettings().getLocale().replace('_', '-');
      request.put("e_locale", locale);
      this.enqueue(request);
      return request;
   }

   /**
    * Disabled accounts, and accounts without a hash, send nothing.
    */
   public final void logout(Account account) {
      if(account.isEnabled()) {
         String hash = account.getHash();
         if(hash != null && !hash.equals("")) {
            Request request = new Request("logout");
            request.put("e_hash", account.getHash());
            request.put("e_network", account.getNetwork().toString().toUpperCase());
            this.enqueue(request);
         }
      }
   }

   public final void logoutMaster() {
      Request request = new Request("logout");
      request.put("e_network", "MASTER");
      this.enqueue(request);
   }

   public final void featureLog(com.ralnerex.messenger.MasterAccount master, String log) {
      Request request = new Request("feature_log");
      request.put("e_log", log);
      request.put("e_version", "J2ME2");
      request.put("e_network", "MASTER");
      String hash = master.getHash();
      request.put("e_hash", hash);
      this.enqueue(request);
   }

   public final Hashtable createAccount(com.ralnerex.messenger.MasterAccount master) {
      Request request = new Request("ea_create");
      request.put("e_user", master.getUser());
      request.put("e_password", master.getPassword());
      request.put("e_network", "MASTER");
      request.put("e_email", master.getEmail());
      request.put("e_gender", String.valueOf(master.getGender()));
      request.put("e_dob", master.getDateOfBirth());
      request.put("e_terms", "true");
      String newsletter = master.wantsNewsletter()?"true":"false";
      request.put("e_newsletter", newsletter);
      request.put("e_version", "J2ME2");
      this.addCommonParams(request, true);
      String phoneUuid = this.app.getSettings().getPhoneUuid();
      if(phoneUuid != null) {
         request.put("e_phone_uuid", phoneUuid);
      }

      synchronized(this) {
         loginUser = master.getUser();
         loginPassword = master.getPassword();
         loginNetwork = "MASTER";
      }

      this.enqueue(request);
      return request;
   }

   public final void addLogin(Account account, com.ralnerex.messenger.MasterAccount master) {
      Request request = new Request("ea_add_login");
      request.put("e_network", "MASTER");
      request.put("e_user", account.getUser());
      request.put("e_password", account.getPassword());
      request.put("e_service", account.getNetwork().toString().toUpperCase());
      request.put("e_initial", account.getInitialStatus().getCode());
      request.put("e_signin", "true");
      request.put("e_version", "J2ME2");
      this.addCommonParams(request, false);
      String hash = master.getHash();
      request.put("e_hash", hash);
      if(account.getNetwork().supportsAuthLogin()) {
         request.put("e_authlogin", "true");
      }

      this.enqueue(request);
      String networkId = account.getNetworkId();
      this.app.registerAccount(networkId, account.getUser(), account);
   }

   public final void updateLogin(Account account, com.ralnerex.messenger.MasterAccount master, String newUser) {
      Request request = new Request("ea_update_login");
      request.put("e_network", "MASTER");
      request.put("e_user", account.getUser());
      if(newUser != null) {
         request.put("e_newuser", newUser);
      }

      String password = account.getPassword();
      if(password != null && !password.equals("")) {
         request.put("e_password", account.getPassword());
         if(account.getNetwork().supportsAuthLogin()) {
            request.put("e_authlogin", "true");
         }
      }

      request.put("e_service", account.getNetwork().toString().toUpperCase());
      String signIn = account.isAutoSignIn()?"true":"false";
      request.put("e_signin", signIn);
      String hash = master.getHash();
      request.put("e_hash", hash);
      this.enqueue(request);
   }

   public final void removeLogin(Account account) {
      Request request = new Request("ea_remove_login");
      request.put("e_network", "MASTER");
      request.put("e_user", account.getUser());
      request.put("e_service", account.getNetwork().toString().toUpperCase());
      this.enqueue(request);
   }

   public final void getProfile() {
      Request request = new Request("ea_get_profile");
      request.put("e_network", "MASTER");
      this.enqueue(request);
   }

   public final void sendScreen(Account account, String screen) {
      if(screen != null && screen.length() > 0) {
         Request request = new Request("screen");
         request.put("e_screen", screen);
         request.put("e_hash", account.getHash());
         request.put("e_network", account.getNetwork().toString().toUpperCase());
         this.enqueue(request);
      }
   }

   public final void saveProfile(com.ralnerex.messenger.MasterAccount master, String profile) {
      Request request = new Request("save_profile");
      request.put("e_profile", profile);
      request.put("e_network", "MASTER");
      request.put("e_hash", master.getHash());
      this.enqueue(request);
   }

   public final void sendStatus(com.ralnerex.messenger.MasterAccount master) {
      Request request = new Request("status");
      request.put("e_status", master.getStatus().getCode());
      request.put("e_message", master.getStatusMessage(false));
      request.put("e_network", "MASTER");
      request.put("e_hash", master.getHash());
      this.enqueue(request);
   }

   public final void sendStatusMessage(Account account, com.ralnerex.messenger.Status status, String message) {
      Request request = new Request("status");
      request.put("e_status", status.getCode());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      request.put("e_hash", account.getHash());
      // Invisible status sends an empty message, and "e_busy" is "true" only for the status_busy
      // key.
      request.put("e_message", status == com.ralnerex.messenger.Status.INVISIBLE?"":message);
      String busy = status.getKey().equals("status_busy")?"true":"false";
      request.put("e_busy", busy);
      this.enqueue(request);
   }

   public final void inviteContact(Account account, String room, String user, String message) {
      Request request = new Request("invite_contact");
      request.put("e_user", user);
      request.put("e_room", room);
      request.put("e_message", message);
      request.put("e_hash", account.getHash());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      this.enqueue(request);
   }

   public final void addContact(Account account, String user, String group) {
      Request request = new Request("add_contact");
      request.put("e_user", user);
      request.put("e_group", group);
      request.put("e_hash", account.getHash());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      this.enqueue(request);
   }

   public final void deleteContact(Contact contact) {
      Request request = new Request("delete_contact");
      request.put("e_user", contact.getUserId());
      request.put("e_network", contact.getAccount().getNetwork().toString().toUpperCase());
      request.put("e_hash", contact.getAccount().getHash());
      this.enqueue(request);
   }

   public final void acceptContact(Account account, String user, boolean add) {
      Request request = new Request("accept_contact");
      request.put("e_user", user);
      request.put("e_add", add?"true":"false");
      // "e_block" is always the opposite of "e_add".
      request.put("e_block", add?"false":"true");
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      request.put("e_hash", account.getHash());
      this.enqueue(request);
   }

   public final void setContactBlocked(Contact contact) {
      // Sends block_contact when the contact's flag is already set to blocked, and unblock_contact
      // otherwise.
      Request request = contact.isBlocked()?new Request("block_contact"):new Request("unblock_contact");
      request.put("e_user", contact.getUserId());
      request.put("e_network", contact.getAccount().getNetwork().toString().toUpperCase());
      request.put("e_hash", contact.getAccount().getHash());
      this.enqueue(request);
   }

   public final void sendBuzz(com.ralnerex.messenger.Conversation conversation) {
      Request request;
      if(conversation.getRoom() != null) {
         request = new Request("buzz_room");
         request.put("e_room", conversation.getRoom());
      } else {
         request = new Request("buzz");
         request.put("e_user", conversation.getUser());
      }

      request.put("e_network", conversation.getAccount().getNetwork().toString().toUpperCase());
      request.put("e_hash", conversation.getAccount().getHash());
      this.enqueue(request);
   }

   public final void requestPicture(Contact contact) {
      Request request = new Request("request_picture");
      request.put("e_user", contact.getUserId());
      request.put("e_network", contact.getAccount().getNetwork().toString().toUpperCase());
      request.put("e_hash", contact.getAccount().getHash());
      this.enqueue(request);
   }

   /**
    * Area 1 maps to "logout" and 2 to "chat", and any other area omits the field; type 0 omits
    * "e_type".
    */
   public final void requestBanner(int width, int height, String format, int type, int area) {
      Request request = new Request("get_banner");
      request.put("e_width", String.valueOf(width));
      request.put("e_height", String.valueOf(height));
      request.put("e_format", format);
      request.put("e_version", "J2ME2");
      this.addCommonParams(request, true);
      if(area == 1) {
         request.put("e_area", "logout");
      } else if(area == 2) {
         request.put("e_area", "chat");
      }

      if(type != 0) {
         request.put("e_type", String.valueOf(type));
      }

      this.enqueue(request);
   }

   public final void setPicture(BinaryData picture) {
      System.gc();
      Request request = new Request("set_picture");
      request.put("e_network", "MASTER");
      request.put("e_data", picture);
      this.enqueue(request);
   }

   /**
    * The file is always named "image.jpg". "e_length" is the Base64 length of the data, and the
    * progress listener is registered before the request is queued.
    */
   public final void sendFile(BinaryData file, Contact contact, UploadProgress progress) {
      synchronized(this) {
         this.uploadProgress = progress;
      }

      System.gc();
      byte[] data = (byte[])file.getValue();
      int length = Base64Codec.encodedLength(data);
      Request request = new Request("send_file");
      request.put("e_file", "image.jpg");
      request.put("e_user", contact.getUserId());
      request.put("e_network", contact.getAccount().getNetwork().toString().toUpperCase());
      request.put("e_hash", contact.getAccount().getHash());
      request.put("e_length", String.valueOf(length));
      request.put("e_data", file);
      this.enqueue(request);
   }

   public final void retrieveFile(String url, String user, int maxSize, String format) {
      Request request = new Request("retrieve_file");
      request.put("e_url", url);
      request.put("e_user", user);
      request.put("e_max", String.valueOf(maxSize));
      request.put("e_format", format);
      request.put("e_network", "MASTER");
      this.enqueue(request);
   }

   public final void proxyRequest(String url) {
      Request request = new Request("proxy");
      request.put("e_url", url);
      request.put("e_data", "");
      this.enqueue(request);
   }

   public final void proxyConvert(String url, int width, int height, String format, String hash) {
      Request request = new Request("proxy_convert");
      request.put("e_height", String.valueOf(height));
      request.put("e_width", String.valueOf(width));
      request.put("e_format", format);
      request.put("e_url", url);
      if(hash != null) {
         request.put("e_hash", hash);
      }

      this.enqueue(request);
   }

   public final void sendRoomMessage(com.ralnerex.messenger.Conversation conversation, String message) {
      Request request;
      if(conversation.getRoom() != null) {
         request = new Request("send_message_room");
         request.put("e_room", conversation.getRoom());
      } else {
         request = new Request("send_message");
         request.put("e_user", conversation.getUser());
      }

      request.put("e_message", message);
      request.put("e_network", conversation.getAccount().getNetwork().toString().toUpperCase());
      request.put("e_hash", conversation.getAccount().getHash());
      this.enqueue(request);
   }

   public final void sendMessage(Contact contact, String message) {
      Request request = new Request("send_message");
      request.put("e_user", contact.getUserId());
      request.put("e_message", message);
      request.put("e_network", contact.getAccount().getNetwork().toString().toUpperCase());
      request.put("e_hash", contact.getAccount().getHash());
      this.enqueue(request);
   }

   public final void leaveRoom(com.ralnerex.messenger.Conversation conversation) {
      Request request;
      if(conversation.getRoom() != null) {
         request = new Request("leave_room");
         request.put("e_room", conversation.getRoom());
      } else {
         request = new Request("leave");
         request.put("e_user", conversation.getUser());
      }

      request.put("e_network", conversation.getAccount().getNetwork().toString().toUpperCase());
      request.put("e_hash", conversation.getAccount().getHash());
      this.enqueue(request);
   }

   public final void acceptInvitation(Account account, String room) {
      Request request = new Request("accept_invitation");
      request.put("e_room", room);
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      request.put("e_hash", account.getHash());
      this.enqueue(request);
   }

   public final void declineInvitation(Account account, String room) {
      Request request = new Request("decline_invitation");
      request.put("e_room", room);
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      request.put("e_hash", account.getHash());
      request.put("e_message", "Declined.");
      this.enqueue(request);
   }

   // A server message has five ':'-separated parts: type, time, two fields and ';'-separated key=value parameters.
   public final void processIncoming(String message, boolean batched) {
      // Exactly four ':' characters are required; any other count drops the whole message. For
      // example, "5:1234:a:b:k=v;" splits into type 5, time 1234, fields a and b, and parameter
      // k=v.
      if(message != null) {
         this.listener.onServerMessage();
         int separators = 0;

         for(int i = 0; i < message.length(); ++i) {
            char c = message.charAt(i);
            if(c == ':') {
               ++separators;
            }
         }

         if(separators == 4) {
            String[] parts = UrlCodec.split(message, ':', "", 5);
            this.parameters.clear();

            int end;
            // The loop stops when 2 or fewer characters remain: in "k=v;x" the "x" is dropped. A
            // key without '=' gets "". Values are URL-decoded, then backticks become apostrophes.
            for(int start = 0; start < parts[4].length() - 2; start = end + 1) {
               end = parts[4].indexOf(59, start);
               if(end < 0) {
                  end = parts[4].length();
               }

               int equals = parts[4].indexOf(61, start);
               if(equals < 0 || equals > end) {
                  equals = end;
               }

               String key = parts[4].substring(start, equals);
               String rawValue;
               if(equals < end) {
                  rawValue = parts[4].substring(equals + 1, end);
               } else {
                  rawValue = "";
               }

               String decoded = UrlCodec.decode(rawValue);
               String value = decoded.replace('`', '\'');
               this.parameters.put(key, value);
            }

            // Every accepted message, batched ones included, replaces the server time with its own
            // time part and brings the HTTP poll delay back to 2 seconds.
            synchronized(this) {
               this.serverTime = parts[1];
               this.pollDelay = 2000;
            }

            // A non-numeric type throws NumberFormatException out of this method.
            int type = Integer.parseInt(parts[0]);
            if(type == 36) {
               // Type 36 carries a compressed batch of newline-separated messages.
               String content = (String)this.parameters.get("content");
               if(content != null) {
                  // The content is Base64-decoded, inflated and read as UTF-8, trying several
                  // spellings of the encoding name and then the platform default.
                  byte[] compressed = Base64Codec.decode(content.getBytes());
                  ByteArrayInputStream input = new ByteArrayInputStream(compressed);
                  InputStreamReader reader = null;

                  try {
                     InflaterStream inflater = new InflaterStream(input);
                     String[] encodings = new String[]{"UTF-8", "utf-8", "UTF8", "utf8"};

                     for(int i = 0; i < encodings.length; ++i) {
                        try {
                           reader = new InputStreamReader(inflater, encodings[i]);
                           break;
                        } catch (UnsupportedEncodingException e) {
                           ;
                        }
                     }

                     if(reader == null) {
                        reader = new InputStreamReader(inflater);
                     }

                     StringBuffer line = new StringBuffer(100);

                     // The inflated text is split on newlines and each line is processed with
                     // batched true. A final line without a newline is processed only when longer
                     // than 5 characters.
                     while(true) {
                        int read = reader.read();
                        if(read == -1) {
                           if(line.length() > 5) {
                              this.processIncoming(line.toString(), true);
                           }
                           break;
                        }

                        char c = (char)read;
                        if(c == '\n') {
                           this.processIncoming(line.toString(), true);
                           line = new StringBuffer(100);
                        } else {
                           line.append(c);
                        }
                     }
                  } catch (IOException e) {
                     ;
                  } finally {
                     if(reader != null) {
                        try {
                           reader.close();
                        } catch (IOException e) {
                           ;
                        }
                     }

                     try {
                        input.close();
                     } catch (IOException e) {
                        ;
                     }

                  }

                  // Called after the batch ends, even when reading stopped on an IOException.
                  this.listener.onBatchProcessed();
               }
            } else {
               this.listener.handleEvent(type, parts[2], parts[3], this.parameters, batched);
            }

            // Every message except type 21, including a batch of type 36, asks pollLoop for an
            // immediate ping.
            if(type != 21) {
               this.pingRequested = true;
            }

         }
      }
   }

   /**
    * While a retry is in progress, every request other than ping, logout and typing reports
    * reconnecting. It returns false without queuing once stopped; otherwise it appends and wakes
    * pollLoop.
    */
   public final boolean enqueue(Hashtable request) {
      if(this.getRetryCount() > 0 && !((String)request.get("e_action")).equals("ping") && !((String)request.get("e_action")).equals("logout") && !((String)request.get("e_action")).equals("typing")) {
         this.listener.onReconnecting();
         synchronized(this) {
            this.reconnectPending = true;
         }
      }

      synchronized(this.messageQueue) {
         if(this.stopped) {
            return false;
         } else {
            this.messageQueue.append(request);
            this.messageQueue.notifyAll();
            return true;
         }
      }
   }

   /**
    * With clear false, pollLoop still sends everything already queued before it exits.
    */
   public final void stop(boolean clear) {
      synchronized(this.messageQueue) {
         if(clear) {
            this.messageQueue.clear();
         }

         this.stopped = true;
         this.messageQueue.notifyAll();
      }
   }

   /**
    * A request being sent at this moment is not affected; pollLoop only removes it if the queue is
    * non-empty.
    */
   public final void clearQueue() {
      synchronized(this.messageQueue) {
         this.messageQueue.clear();
         this.messageQueue.notifyAll();
      }
   }

   /**
    * Returns the current queue head without removing it, or null when the queue is empty.
    */
   public final Hashtable nextMessage() {
      synchronized(this.messageQueue) {
         return (Hashtable)this.messageQueue.peek();
      }
   }

   /**
    * Stops the socket reader, closes the output and the socket while ignoring errors, and nulls
    * every field, so repeated calls do no harm.
    */
   private void close() {
      if(this.socketReader != null) {
         this.socketReader.stop(true);
      }

      this.socketReader = null;

      try {
         if(this.socketOutput != null) {
            this.socketOutput.close();
         }
      } catch (IOException e) {
         ;
      }

      this.socketOutput = null;

      try {
         if(this.socket != null) {
            this.socket.close();
         }
      } catch (IOException e) {
         ;
      }

      this.socket = null;
      this.connected = false;
   }

   public final synchronized boolean isFinished() {
      return this.finished;
   }

   public final int getTransport() {
      return this.transport;
   }

   public final synchronized String getUpdateUrl() {
      return this.updateUrl;
   }

   private synchronized boolean isSuspended() {
      return this.suspended;
   }

   public final synchronized void setSuspended(boolean suspended) {
      this.suspended = suspended;
   }

   private synchronized void setRetryCount(int retryCount) {
      this.retryCount = retryCount;
   }

   private synchronized int getRetryCount() {
      return this.retryCount;
   }

   private synchronized long getLastActivity() {
      return this.lastActivity;
   }

   private synchronized void setLastActivity(long lastActivity) {
      this.lastActivity = lastActivity;
   }

   /**
    * These three getters read without locking, unlike most other accessors here.
    */
   public final String getServerHost() {
      return this.serverHost;
   }

   public final String getServerPort() {
      return this.serverPort;
   }

   public final String getServerTime() {
      return this.serverTime;
   }
}
