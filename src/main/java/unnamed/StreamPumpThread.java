/*
 * Reads the LogConsole's redirect stream on a background thread, in chunks of up to 256 bytes,
 * until stopPumping clears the volatile running flag or a read throws.
 */
package unnamed;

/**
 * Copies data from input stream to lines in background.
 */
final class StreamPumpThread extends Thread {

    private final byte[] buffer;

    private volatile boolean running;

    private final LogConsole owner;

    public StreamPumpThread(LogConsole console) {
        super();
        this.owner = console;
        running = true;
        buffer = new byte[256];
    }

    final void stopPumping() {
        running = false;
    }

    public final void run() {
        try {
            StringBuffer line = new StringBuffer();
            int count = 0;
            while(running) {
                // When no bytes are waiting, the bytes gathered so far are appended and the
                // builder starts afresh. A buffer filled to 256 bytes is appended whole.
                if(LogConsole.getInput(owner).available() <= 0) {
                    line.append(new String(buffer, 0, count));
                    line.toString();
                    count = 0;
                    line = new StringBuffer();
                }

                count += LogConsole.getInput(owner).read(buffer, count, buffer.length - count);
                if(count == buffer.length) {
                    line.append(new String(buffer));
                    count = 0;
                }
            }
        }
        catch(Exception e) {
        }
    }
}
