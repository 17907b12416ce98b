/*
 * Holds one running MD5 state: four chaining words, the 64-byte block of pending input and the
 * total bytes consumed.
 */
package unnamed;

final class Md5State {

	byte[] buffer = new byte[64];
	long byteCount = 0;
	int[] words = new int[4];

	public Md5State(final Md5Digest thisDigest) {
		this.words[0] = 1732584193;
		this.words[1] = -271733879;
		this.words[2] = -1732584194;
		this.words[3] = 271733878;
	}

	/**
	 * Copy state
	 */
	public Md5State(final Md5Digest thisDigest, final Md5State that) {
		// Starts from fresh words, then overwrites all three fields, so the copy shares no arrays
		// with the source.
		this(thisDigest);

		//-- Copy the buffer.
		for (int i = 0; i < this.buffer.length; i++) {
			this.buffer[i] = that.buffer[i];
		}

		//-- Copy the state words.
		for (int i = 0; i < this.words.length; i++) {
			this.words[i] = that.words[i];
		}

		//-- Copy the byte count.
		this.byteCount = that.byteCount;
	}


}
