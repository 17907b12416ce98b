/*
 * Reads an HTTP response stream and splits it into messages for an AdRenderer. Newline-terminated
 * lines go to onLine, lines starting with '#' are parsed and sent to onCommand, and lines starting
 * with "35:" are gathered as raw bytes for onBannerData. After expectBinary, a fixed-size block
 * goes to onBinaryData. When built with a connection, the loop keeps the current thread registered
 * as ConnectionGuard owner and stops quietly once another owner appears. close sets a flag that
 * suppresses further callbacks and ends the loop.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

import com.ralnerex.messenger.MessengerController2;

public final class LineReader implements Runnable
{

	 private final InputStream input;

	    private final AdRenderer listener;

	    /**
	     * Set by close and checked by the loop and before each callback, so a closed reader
	     * delivers nothing more.
	     */
	    private volatile boolean closed = false;

	    /**
	     * Time of the last delivered message or 102-byte stretch; writes in the loop hold this
	     * object's lock, like getLastActivity.
	     */
	    private long lastActivity = -1;

	    private volatile boolean binaryMode = false;

	    private byte binaryBuffer[];

	    private int binaryCount;

	    private Hashtable headers;

	    private boolean timeoutEnabled = false;
	    private final HttpConnection connection;
	    /**
	     * Never changed in this class, so the final close notifies the listener unless close
	     * already ran.
	     */
	    private volatile boolean notifyOnFinish = true;

	    /**
	     * Creates the reader.
	     * 
	     * @param input The InputStream.
	     * @param listener The listener.
	     * @param connection The HttpConnection instance.
	     */
	    public LineReader(final InputStream input, final AdRenderer listener,
	            final HttpConnection connection)
	    {
	        this.input = input;
	        this.listener = listener;
	        lastActivity = MessengerController2.currentTimeMillis();

	        // Guard ownership checks run only when a connection is given.
	        if (connection != null)
	        {
	            timeoutEnabled = true;
	            this.connection = connection;
	        }
	        else
	        {
	            this.connection = null;
	        }

	    }

	    /**
	     * Marks the reader as closed and closes the input stream.
	     * 
	     * @param notifyOnClose Unused.
	     */
	    public synchronized void close(final boolean notifyOnClose)
	    {
	        closed = true;
	        TextUtils.closeQuietly(input);
	    }

	    /**
	     * Directly close the input-stream, unless the reader was already closed.
	     * 
	     * @param notify Whether to call notifyClosed() on the handler.
	     */
	    private synchronized void closeStream(final boolean notify)
	    {
	        if (!closed)
	        {
	            TextUtils.closeQuietly(input);
	            if (notify)
	            {
	                listener.notifyClosed();
	            }
	        }
	    }

	    /**
	     * Puts the reader in binary mode, i.e. expects to read a byte array of
	     * given size.
	     * 
	     * @param size The expected number of bytes.
	     * @param headers The data headers associated with this binary data.
	     */
	    public void expectBinary(final int size, final Hashtable headers)
	    {
	        // A size of zero or less leaves the reader in text mode.
	        if (size > 0)
	        {
	            binaryMode = true;
	            binaryCount = 0;
	            binaryBuffer = new byte[size];
	            this.headers = headers;
	        }
	    }

	    /**
	     * Starts the reader, in a new thread if requested or in the current thread
	     * if not.
	     * 
	     * @param inNewThread Whether to run the reader in a new thread.
	     */
	    public void start(final boolean inNewThread)
	    {
	        if (inNewThread)
	        {
	            new Thread(this).start();
	        }
	        else
	        {
	            run();
	        }
	    }

	    public synchronized long getLastActivity()
	    {
	        return lastActivity;
	    }

	    // ///////////////////////////////////////
	    // Internal: READ LOOP
	    // ///////////////////////////////////////
	    public void run()
	    {
	    	  final int CHUNK_SIZE = 2048;
		        final boolean buffering = MessengerController2.getCore().isBufferedInput();
		        // With buffered input the stream is read in 2048-byte chunks kept in inbuf between
		        // inpos and inlen. Otherwise each read takes one byte and inbuf stays unused.
		        final byte[] inbuf = buffering ? new byte[CHUNK_SIZE] : new byte[1];
		        int inpos = 0;
		        int inlen = 0;
		        StringBuffer line = new StringBuffer();

		        int value = 0;

		        ByteArrayOutputStream out = null;
		        int counter = 0;
		        lastActivity = MessengerController2.currentTimeMillis();
		        final ConnectionGuard guard = ConnectionGuard.getInstance();

		        while (value != -1 && !closed)
		        {
		            try
		            {
		                if (binaryMode)
		                {
		                    // Binary data mode. Read bytes.
		                    int avail = 0;
		                    // Bytes already buffered past the last text byte start the binary
		                    // block. If they fit, they are copied first and the rest is read until
		                    // the buffer is full. Example: for size 1000 with 300 buffered bytes,
		                    // 300 are copied and up to 700 more are read. Running out early sets
		                    // value to -1, which ends the loop without delivery.
		                    if ((inlen - inpos) <= binaryBuffer.length)
		                    {
		                        System.arraycopy(inbuf, inpos, binaryBuffer, 0,
		                                avail = (inlen - inpos));
		                        inpos += avail;
		                        binaryCount += avail;
		                        while ((avail = input.read(binaryBuffer, binaryCount,
		                                binaryBuffer.length - binaryCount)) != -1)
		                        {
		                            binaryCount += avail;
		                            if (binaryCount == binaryBuffer.length)
		                            {
		                                break;
		                            }
		                        }
		                        if (binaryCount < binaryBuffer.length)
		                        {
		                            value = -1;
		                        }
		                    }
		                    else
		                    {
		                        // More bytes are buffered than the block needs, so only its length
		                        // is taken and the remainder stays in inbuf for text mode.
		                        System.arraycopy(inbuf, inpos, binaryBuffer, 0,
		                                binaryBuffer.length);
		                        inpos += binaryBuffer.length;
		                    }
		                }
		                else
		                {
		                    // Text mode
		                    if (!buffering)
		                    {
		                        value = input.read();
		                    }
		                    else
		                    {
		                        if (inpos >= inlen)
		                        {
		                            inlen = input.read(inbuf, 0, inbuf.length);
		                            inpos = 0;
		                            // End of stream in buffered mode leaves the loop straight for
		                            // the final closeStream.
		                            if (inlen == -1)
		                            {
		                                break;
		                            }
		                        }
		                        // Masking yields 0 to 255, so no data byte can be mistaken for the
		                        // -1 end marker.
		                        value = inbuf[inpos++] & 0xFF;
		                    }
		                }

		                if (timeoutEnabled)
		                {
		                    try
		                    {
		                        // On every pass this thread must already own the guard through an
		                        // earlier watch. If the guard timed out or another reader took
		                        // over, the stream is closed silently and the loop ends.
		                        guard.checkOwner(Thread.currentThread());
		                    }
		                    catch (final ConnectionTimeoutException e)
		                    {
		                        closeStream(false);
		                        return;
		                    }
		                }
		            }
		            catch (final IOException e)
		            {
		                // A read error is reported as a close with notification only while this
		                // thread still owns the guard. Once ownership is lost, it is taken as the
		                // guard's timeout and the close is silent.
		                if (timeoutEnabled)
		                {
		                    try
		                    {
		                        guard.checkOwner(Thread.currentThread());
		                        closeStream(true);
		                    }
		                    catch (final ConnectionTimeoutException e2)
		                    {
		                        // Thread not the owner. That's okay.
		                        closeStream(false);
		                    }
		                }
		                else
		                {
		                    closeStream(true);
		                }
		                return;
		            }
		            if (value != -1)
		            {
		                // Post-increment makes this run on every 102nd byte: counter is compared
		                // at 0 through 101 and reset after 101. Renewing watch restarts the
		                // guard's timer during long messages.
		                if (counter++ > 100)
		                {
		                    counter = 0;
		                    synchronized (this)
		                    {
		                        lastActivity = MessengerController2.currentTimeMillis();
		                    }
		                    if (timeoutEnabled)
		                    {
		                        guard.watch(Thread.currentThread(), connection);
		                    }
		                }
		                // A short binary read set value to -1, so reaching here means the block is
		                // full. It is delivered, and the loop returns to text mode.
		                if (binaryMode)
		                {
		                    // End of binary mode
		                    listener.onBinaryData(binaryBuffer, headers);
		                    binaryMode = false;
		                    binaryBuffer = null;
		                    continue;
		                }

		                // Lines end only at '\n', so a preceding '\r' stays in the line. An empty
		                // line outside a banner is ignored.
		                if (value == '\n')
		                {
		                    if (line.length() > 0)
		                    {
		                        if (line.charAt(0) == '#')
		                        {
		                            final String cmd = line.toString();
		                            // The whole line, leading '#' included, is passed to
		                            // TextUtils.parseQuery.
		                            final Hashtable data = TextUtils.parseQuery(cmd);
		                            if (!closed)
		                            {
		                                listener.onCommand(data);
		                            }
		                        }
		                        else
		                        {
		                            if (!closed)
		                            {
		                                listener.onLine(line, false);
		                            }
		                            Thread.yield();
		                        }
		                        // Reset StringBuffer
		                        line.delete(0, line.length());
		                        synchronized (this)
		                        {
		                            lastActivity = MessengerController2.currentTimeMillis();
		                        }
		                        if (timeoutEnabled)
		                        {
		                            guard.watch(Thread.currentThread(), connection);
		                        }
		                    }
		                    else if (out != null)
		                    {
		                        // TYPE_BANNER_DATA
		                        if (!closed)
		                        {
		                            // A '\n' arriving with an empty line and an open byte stream
		                            // ends a banner. The bytes handed over still begin with the
		                            // "35:" prefix.
		                            listener.onBannerData(out.toByteArray());
		                        }
		                        // Reset ByteStream
		                        out = null;
		                        synchronized (this)
		                        {
		                            lastActivity = MessengerController2.currentTimeMillis();
		                        }
		                        if (timeoutEnabled)
		                        {
		                            guard.watch(Thread.currentThread(), connection);
		                        }
		                    }
		                }
		                else
		                {
		                    // If the line starts with "35:", stream the byte data
		                    // into an outputstream rather than buffers
		                    if (out != null)
		                    {
		                        // Inside a banner every byte except '\n' is kept raw.
		                        out.write((byte) value);
		                    }
		                    else
		                    {
		                        // Each byte becomes one char of the same value, with no multi-byte
		                        // decoding.
		                        line.append((char) value);
		                        // The test matches only when the third char arrives, so "35:" is
		                        // recognised only at a line start. The prefix then moves from the
		                        // line into the new byte stream.
		                        if (line.length() == 3
		                                && line.toString().equals(
		                                        String.valueOf(35)
		                                                + ":"))
		                        {
		                            try
		                            {
		                                out = new ByteArrayOutputStream(4096);
		                                out.write(line.toString().getBytes());
		                                line.delete(0, line.length());
		                            }
		                            catch (final IOException ex)
		                            {
		                                MessengerController2.log("LineReader",
		                                        "Error processing line for TYPE_BANNER_DATA ", ex);
		                            }
		                        }
		                    }
		                }
		            }
		        }
		        // Reached at end of stream or after close. closeStream does nothing if close
		        // already ran; otherwise it closes the input and notifies the listener.
		        closeStream(notifyOnFinish);
	}

}
