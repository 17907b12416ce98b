/*
 * Processes a server stream one byte at a time and splits it into messages for a ServerConnection.
 * Newline-ended lines starting with '#' are parsed as query pairs, other lines go to the text
 * parser, lines starting with "35:" or "36:" are collected as raw bytes, and a size set through
 * expectBlock is read as one binary block. When a connection is given, each read checks that this
 * thread still owns the ConnectionMonitor, and the reader re-registers to reset the watchdog. It
 * quits silently once ownership is lost.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

import com.ralnerex.messenger.AppController;

public final class HttpStreamReader implements Runnable {

    private final ServerConnection listener;
    private final InputStream input;
    private final HttpConnection connection;
    private volatile boolean stopped = false;
    private volatile long lastActivity = -1;

    private volatile boolean expectingBlock = false;
    private byte[] blockBuffer;
    private int blockPos;
    private Hashtable blockHeaders;

    /**
     * Set only when a connection is supplied; without one, no ownership checks or watchdog
     * registrations happen.
     */
    private boolean hasConnection = false;
    private final boolean useBuffer;

    public HttpStreamReader(InputStream input, ServerConnection listener, HttpConnection connection) {
        this(input, listener, connection, AppController.getDeviceInfo().isBufferedReadEnabled());
    }

    private HttpStreamReader(InputStream input, ServerConnection listener, HttpConnection connection, boolean useBuffer) {
        this.input = input;
        this.listener = listener;
        lastActivity = AppController.currentTimeMillis();
        if (connection != null) {
            hasConnection = true;
            this.connection = connection;
        } else {
            this.connection = null;
        }
        this.useBuffer = useBuffer;
    }

    /**
     * Because stopped is set first, closeStream does nothing afterwards: an explicit stop never
     * triggers markDisconnected, and the query and text callbacks are suppressed.
     */
    public synchronized void stop() {
        stopped = true;
        Utils.closeQuietly(input);
    }

    /**
     * notify is false when ownership was lost, so a superseded reader closes without reporting a
     * disconnect.
     */
    private synchronized void closeStream(boolean notify) {
        if (!stopped) {
            Utils.closeQuietly(input);
            if (notify) {
                listener.markDisconnected();
            }
        }
    }

    /**
     * A size of zero or less is ignored. Otherwise the next bytes the run loop reads fill the
     * block ahead of any line parsing, and the block goes to deliverBinary with these headers.
     */
    public void expectBlock(int bytes, Hashtable headers) {
        if (bytes > 0) {
            expectingBlock = true;
            blockPos = 0;
            blockBuffer = new byte[bytes];
            blockHeaders = headers;
        }
    }

    /**
     * Runs the reader, in a different thread if requested
     *
     * @param run true to run in a new thread, false to run in the calling thread
     */
    public void start2(boolean run) {
        if (run) {
            (new Thread(this)).start();
        } else {
            run();
        }
    }

    public synchronized long getLastActivityTime() {
        return lastActivity;
    }

    public void run() {
        int ch;
        byte[] bin = new byte[(useBuffer) ? 2048 : 1];
        int binIdx = 0, binLen = 0;
        StringBuffer sb = new StringBuffer();
        ByteArrayOutputStream bout = null;
        ch = 0;
        lastActivity = AppController.currentTimeMillis();
        ConnectionMonitor owner = ConnectionMonitor.getInstance();
        int cnt = 0;
        while (ch != -1 && !stopped) {
            try {
                if (expectingBlock) {
                    // Bytes that are buffered but not yet parsed go into the block first. For a
                    // 100-byte block with 30 buffered bytes, those 30 are copied and the other 70
                    // are read directly from the stream. In unbuffered mode nothing is buffered,
                    // so all block bytes come from direct reads.
                    int toRead = binLen - binIdx;
                    if (toRead <= blockBuffer.length) {
                        System.arraycopy(bin, binIdx, blockBuffer, 0, toRead);
                        binIdx += toRead;
                        blockPos += toRead;
                        while (true) {
                            int len = input.read(blockBuffer, blockPos, blockBuffer.length - blockPos);
                            // If the stream ends before the block is full, ch becomes -1, which
                            // ends the loop without delivering the partial block.
                            if (len == -1) {
                                ch = -1;
                                break;
                            } else {
                                blockPos += len;
                                if (blockPos == blockBuffer.length) {
                                    break;
                                }
                            }
                        }
                    } else {
                        // When more bytes are buffered than the block needs, only the block's
                        // length is taken and the rest stays in bin for line parsing.
                        System.arraycopy(bin, binIdx, blockBuffer, 0, blockBuffer.length);
                        binIdx += blockBuffer.length;
                    }
                } else if (!useBuffer) {
                    ch = input.read();
                } else {
                    if (binIdx >= binLen) {
                        binLen = input.read(bin, 0, bin.length);
                        binIdx = 0;
                        if (binLen == -1) {
                            break;
                        }
                    }

                    // Masking keeps bytes 128 to 255 positive, so no data byte can be mistaken for
                    // the -1 end marker.
                    ch = bin[binIdx++] & 0xff;

                }
                // monitor
                if (hasConnection) {
                    // Ownership is lost when another thread registers or checkTimeout clears the
                    // monitor; the stream is then closed without notifying.
                    try {
                        owner.verifyOwner(Thread.currentThread());
                    } catch (ConnectionException ex) {
                        // signaled to close, but do not notify
                        closeStream(false);
                        return;
                    }
                }
            } catch (IOException e) {
                // The same ownership check decides whether the failure is reported: a superseded
                // reader closes silently, otherwise the listener is marked disconnected.
                if (hasConnection) {
                    try {
                        owner.verifyOwner(Thread.currentThread());
                    } catch (ConnectionException ex) {
                        closeStream(false);
                        return;
                    }
                }
                closeStream(true);
                return;
            }

            if (ch == -1) {
                continue;
            }
            // Because of the post-increment, the refresh fires on every 102nd processed byte,
            // which keeps the watchdog tick fresh during long messages without a register call for
            // each byte.
            if (cnt++ > 100) {
                // reset
                cnt = 0;
                lastActivity = AppController.currentTimeMillis();
                if (hasConnection) {
                    owner.register(Thread.currentThread(), connection);
                }
            }

            // The whole block arrived in this pass, so it is delivered at once and the reader
            // returns to line mode.
            if (expectingBlock) {
                listener.deliverBinary(blockBuffer, blockHeaders);
                expectingBlock = false;
                blockBuffer = null;
            } else {
                // A newline ends the current text line; when the text buffer is empty it ends a
                // pending binary message instead, and the newline itself is not part of the
                // payload.
                if (ch == '\n') {
                    if (sb.length() > 0) {
                        if (sb.charAt(0) == '#') {
                            String m = sb.toString();
                            Hashtable h = Utils.parseQuery(m);
                            if (!stopped) {
                                listener.handleResult(h);
                            }
                        } else {
                            if (!stopped) {
                                listener.parseTextResponse(sb, false);
                            }
                        }
                        sb.delete(0, sb.length());
                        lastActivity = AppController.currentTimeMillis();
                        if (hasConnection) {
                            owner.register(Thread.currentThread(), connection);
                        }
                    } else {
                        if (bout != null) {
                            if (!stopped) {
                                listener.parseBinaryResponse(bout.toByteArray());
                            }
                            bout = null;
                            lastActivity = AppController.currentTimeMillis();
                            if (hasConnection) {
                                owner.register(Thread.currentThread(), connection);
                            }
                        }
                    }

                } else if (bout != null) {
                    bout.write((byte) ch);
                } else {
                    sb.append((char) ch);
                    // The check happens only at exactly three chars, so the prefix counts only at
                    // the start of a line. The prefix bytes stay at the front of the binary
                    // payload, and later bytes up to the next newline are appended.
                    if (sb.length() == 3) {
                        if (sb.toString().equals("35:") || sb.toString().equals("36:")) {
                            try {
                                bout = new ByteArrayOutputStream(4096);
                                bout.write(sb.toString().getBytes());
                                sb.delete(0, sb.length());
                            } catch (IOException e) {
                            }
                        }
                    }

                }
            }

        }
        // Reached at end of stream or after stop; closeStream does nothing if stop already ran.
        closeStream(true);
    }

}
