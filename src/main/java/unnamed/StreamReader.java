package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

/**
 * Stream reader, is responsible for reading the response of the server and
 * splitting the input into lines, which are dispatched to the registered
 * listener.
 */
public final class StreamReader implements Runnable {
    private final ChatConnection listener;
    private final InputStream input;
    private final HttpConnection connection;
    private volatile boolean closed = false;
    private long lastActivity = -1;
    private volatile boolean binaryMode = false;
    private byte[] binaryBuffer;
    private int binaryPos;
    private Hashtable binaryHeaders;
    private boolean isHttp = false;
    private boolean notifyOnEnd = true;
    
    public StreamReader(InputStream theInput, ChatConnection theListener,
        HttpConnection connection) {
        this.input = theInput;
        this.listener = theListener;
        lastActivity = System.currentTimeMillis();
        if (connection != null) {
            this.isHttp = true;
            this.connection = connection;
        } else {
            this.connection = null;
        }
    }
    
    public final synchronized void cancel(boolean wasTerminated) {
        this.closed = true;
    }
    
    /**
     * Closes the stream.
     * 
     * @param notify
     *            <code>true</code> if the host should be notified
     */
    private synchronized void closeStream(boolean notify) {
        if (!this.closed) {
            try {
                this.input.close();
            } catch (IOException e) {
            }
            if (notify)
                this.listener.markDisconnected();
        }
    }
    
    /**
     * Starts transfer of binary data - does this by changing into a binary
     * reading mode.
     * 
     * @param length
     *            length of the binary response
     */
    public final void startBinary(int length, Hashtable theHeaders) {
        if (length > 0) {
            this.binaryMode = true;
            this.binaryPos = 0;
            this.binaryBuffer = new byte[length];
            this.binaryHeaders = theHeaders;
        }
    }
    
    /**
     * Starts the receiver thread.
     */
    public final void start3(boolean parallel) {
        if (parallel)
            new Thread(this).start();
        else
            this.run();
    }
    
    public final synchronized long getLastActivity() {
        return this.lastActivity;
    }
    
    public final void run() {
        int c = 0, dataBufferNum = 0, dataBufferSize = 0;
        StringBuffer dataStringBuffer = new StringBuffer();
        byte[] dataBuffer = new byte[2048];
        this.lastActivity = System.currentTimeMillis();
        int trafficLevel = 0;
        ConnectionWatchdog watchdog = ConnectionWatchdog.getInstance();
        // read stream till EOF
        while (c != -1 && !this.closed) {
            try {
                if (dataBufferNum >= dataBufferSize) {
                    dataBufferSize = this.input.read(dataBuffer, 0, dataBuffer.length);
                    dataBufferNum = 0;
                    // EOF
                    if (dataBufferSize == -1)
                        break;
                }
                c = (int) dataBuffer[dataBufferNum++] & 0xff;
                // watchdog check
                try {
                    if (isHttp)
                        watchdog.checkOwner(Thread.currentThread());
                } catch (StateException ex) {
                    // watchdog has killed this thread
                    return;
                }
            } catch (IOException e) {
                // watchdog check
                try {
                    if (isHttp)
                        watchdog.checkOwner(Thread.currentThread());
                } catch (StateException ex) {
                    // watchdog has killed this thread, so just
                    // close the stream
                    this.closeStream(false);
                    return;
                }
                // I/O error
                this.closeStream(true);
                return;
            }
            if (c != -1) {
                // make traffic notification every 100 bytes
                if (trafficLevel++ > 100) {
                    trafficLevel = 0;
                    // update last activity (updates asap to minimize the risk
                    // of connection aborts)
                    synchronized (this) {
                        this.lastActivity = System.currentTimeMillis();
                    }
                    if (isHttp)
                        watchdog.start2(Thread.currentThread(), connection);
                }
                // exact byte counting in binary mode
                if (this.binaryMode) {
                    this.binaryBuffer[this.binaryPos++] = (byte) c;
                    // done
                    if (this.binaryPos == this.binaryBuffer.length) {
                        // notify listener
                        this.listener.deliver(this.binaryBuffer, this.binaryHeaders);
                        this.binaryMode = false;
                        this.binaryBuffer = null;
                    }
                    continue;
                }
                // end of line
                if (c == '\n') {
                    if (dataStringBuffer.length() > 0) {
                        // a control message
                        if (dataStringBuffer.charAt(0) == '#') {
                            // parse line into a hashtable
                            String line = dataStringBuffer.toString();
                            Hashtable hash = new Hashtable();
                            for (int i = 0, length = line.length(); i < length;) {
                                // parse key
                                int keyStart = ++i;
                                while (i < length && line.charAt(i) != '=')
                                    i++;
                                int keyEnd = i;
                                // parse value
                                int valueStart = ++i;
                                while (i < length && line.charAt(i) != ';')
                                    i++;
                                int valueEnd = i;
                                String key, value;
                                // sanity check
                                if (!(keyStart < length && keyEnd < length && valueStart < length && valueEnd < length))
                                    break;
                                key = line.substring(keyStart, keyEnd);
                                value = ChatConnection.urlDecode(line.substring(valueStart, valueEnd)).replace(
                                    '`', '\'');
                                hash.put(key, value);
                            }
                            if (!this.closed)
                                this.listener.handleResponse(hash);
                        } else {
                            // a chat message
                            if (!this.closed)
                                this.listener.handleIncoming(dataStringBuffer.toString());
                            // give other threads a chance to run
                            Thread.yield();
                        }
                        // prepare for next message
                        dataStringBuffer.delete(0, dataStringBuffer.length());
                        // update app activity
                        synchronized (this) {
                            this.lastActivity = System.currentTimeMillis();
                        }
                        if (isHttp)
                            watchdog.start2(Thread.currentThread(), connection);
                    }
                } else {
                    // store current char
                    dataStringBuffer.append((char) c);
                }
            }
        }
        // close stream, notifying the listener if requested
        this.closeStream(this.notifyOnEnd);
    }
}
