package unnamed;

import com.ralnerex.messenger.AppController;

/**
 *  Detects a special sequence of key presses. The sequence is like
 * a regular series of key presses, but it does not block or route
 * anywhere.
 */

public final class CodeSequenceDetector implements Filter
{
	
	/**
	 *  The key codes expected in a row.
	 */
	
	private final int[] sequence;
	
	
	/**
	 *  The index of the character that we last detected. This is
	 * the index in the {@link #sequence}.
	 */
	
	private int matchIndex;
	
	
	/**
	 *  Make a new detector.
	 */
	
	public CodeSequenceDetector()
	{
		// The default key sequence to detect.
		this(new int[] {'#', '4', '8', '8', '7', '#'});
	}
	
	/**
	 *  Make a new detector.
	 * 
	 * @param sequence the sequence to detect.
	 */
	
	private CodeSequenceDetector(int[] sequence)
	{
		// Initialize.
		
		this.sequence = sequence;
		this.matchIndex = 0;
	}
	
	
	// Inherited
	
	public final boolean accepts(int charCode)
	{
		// Check all.
		
		boolean accept = true;
		for (int loop = 0; loop < sequence.length; loop++)
		{
			// Only the element at matchIndex is compared; the loop just reaches it.
			if (matchIndex == loop)
			{
				if (charCode == sequence[loop])
				{
					// Keys that match are consumed (the method returns false). Any other key
					// passes through.
					accept = false;
					matchIndex++;
					
					// Trace text; built but not output.
					
				}
				else
				{
					// A mismatch resets to the start without checking the key against the first
					// element. So "##4887#" does not match.
					matchIndex = 0;
				}
				break;
			}
		}
		
		
		// Execute the sequence, or not.
		
		if (matchIndex == sequence.length)
		{
			// Resets after firing so the sequence can match again.
			onSequenceMatched();
			matchIndex = 0;
		}
		return accept;
	}
	
	
	/**
	 *  Handle the fact that a full sequence has been made.
	 */
	
	private static void onSequenceMatched()
	{
		// Activate the alternative host.
		
		AppController.getInstance2().useAltHost();
	}
	
}
