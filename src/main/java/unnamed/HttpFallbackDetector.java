/*
 * Tracks key presses against a fixed code sequence and keeps how far it has matched in matchIndex.
 * A key that continues the sequence returns false and any other key returns true. Completing the
 * sequence calls useAltHost on the app controller and starts matching over.
 */
package unnamed;

public final class HttpFallbackDetector implements Filter
{
    private final int[] pattern;
    private int matchIndex;
    
    public HttpFallbackDetector()
    {
        this(new int[] { 35, 52, 56, 56, 55, 35 });
    }
    
    private HttpFallbackDetector(final int[] pattern)
    {
        this.matchIndex = 0;
        this.pattern = pattern;
    }
    
    // Typing the whole key sequence switches the connection to HTTP.
    @Override
    public final boolean accepts(final int key)
    {
        boolean consume = true;
        // Only the pass where i equals matchIndex acts, so each key is checked just against the
        // next expected code. A miss resets to 0 without retrying that key as a first code.
        for (int i = 0; i < this.pattern.length; ++i)
        {
            if (this.matchIndex != i)
            {
                continue;
            }
            if (key == this.pattern[i])
            {
                consume = false;
                ++this.matchIndex;
                break;
            }
            this.matchIndex = 0;
            break;
        }
        if (this.matchIndex == this.pattern.length)
        {
            com.ralnerex.messenger.AppController.getInstance2().useAltHost();
            this.matchIndex = 0;
        }
        return consume;
    }
}
