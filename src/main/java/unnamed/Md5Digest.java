/*
 * Computes an MD5 digest of the bytes of an object's string form and returns it as 32 lowercase
 * hex characters. Input goes through update, which buffers partial 64-byte blocks in an Md5State
 * and runs transformBlock on each full block. finish pads a copy of the state with the length
 * trailer, so the running state stays unpadded. It caches the result in finalState until update
 * clears it. digestHex calls finish and hex-encodes its 16 bytes, and both constructors reach
 * reset to start from a fresh state.
 */
package unnamed;

/**
 * This class implements the MD5 hashing algorithm.
 */
public final class Md5Digest {


	//~ Static fields/initializers

	private static byte[] PADDING = {
		(byte) 0x80, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
			(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
			(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
			(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
			(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
			(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
			(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0
	};
	/**
	 * Indexed by a 4-bit value to give one lowercase hex character.
	 */
	private static final char[] HEX_DIGITS = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
			'a', 'b', 'c', 'd', 'e', 'f'
	};


	//~ Instance fields

	private Md5State finalState;
	/**
	 * Running state that input is hashed into; finish never pads it directly, and finalState
	 * beside it holds the padded copy or null.
	 */
	private Md5State state;


	//~ Methods

	/**
	 * Reads sixteen little-endian 32-bit words from the buffer.
	 *
	 * @param buffer byte array from which the words are read
	 * @param offset the offset of the first byte to read
	 * @param workBuffer the array that receives the words
	 */
	private static void readWords(final byte[] buffer, final int offset, final int[] workBuffer) {

		// Each word packs four bytes low byte first. The & 255 stops sign extension of the lower
		// three bytes, and the top byte needs no mask because << 24 pushes its sign bits out.
		// Bytes 01 02 03 04 give 0x04030201. offset + 63 must lie inside buffer.
		workBuffer[0] = buffer[offset] & 255 | (buffer[offset + 1] & 255) << 8 | (buffer[offset + 2] & 255) << 16 |
			(buffer[offset + 3]) << 24;
		workBuffer[1] = buffer[offset + 4] & 255 | (buffer[offset + 5] & 255) << 8 | (buffer[offset + 6] & 255) << 16 |
			(buffer[offset + 7]) << 24;
		workBuffer[2] = buffer[offset + 8] & 255 | (buffer[offset + 9] & 255) << 8 | (buffer[offset + 10] & 255) << 16 |
			(buffer[offset + 11]) << 24;
		workBuffer[3] = buffer[offset + 12] & 255 | (buffer[offset + 13] & 255) << 8 | (buffer[offset + 14] & 255) << 16 |
			(buffer[offset + 15]) << 24;
		workBuffer[4] = buffer[offset + 16] & 255 | (buffer[offset + 17] & 255) << 8 | (buffer[offset + 18] & 255) << 16 |
			(buffer[offset + 19]) << 24;
		workBuffer[5] = buffer[offset + 20] & 255 | (buffer[offset + 21] & 255) << 8 | (buffer[offset + 22] & 255) << 16 |
			(buffer[offset + 23]) << 24;
		workBuffer[6] = buffer[offset + 24] & 255 | (buffer[offset + 25] & 255) << 8 | (buffer[offset + 26] & 255) << 16 |
			(buffer[offset + 27]) << 24;
		workBuffer[7] = buffer[offset + 28] & 255 | (buffer[offset + 29] & 255) << 8 | (buffer[offset + 30] & 255) << 16 |
			(buffer[offset + 31]) << 24;
		workBuffer[8] = buffer[offset + 32] & 255 | (buffer[offset + 33] & 255) << 8 | (buffer[offset + 34] & 255) << 16 |
			(buffer[offset + 35]) << 24;
		workBuffer[9] = buffer[offset + 36] & 255 | (buffer[offset + 37] & 255) << 8 | (buffer[offset + 38] & 255) << 16 |
			(buffer[offset + 39]) << 24;
		workBuffer[10] = buffer[offset + 40] & 255 | (buffer[offset + 41] & 255) << 8 | (buffer[offset + 42] & 255) << 16 |
			(buffer[offset + 43]) << 24;
		workBuffer[11] = buffer[offset + 44] & 255 | (buffer[offset + 45] & 255) << 8 | (buffer[offset + 46] & 255) << 16 |
			(buffer[offset + 47]) << 24;
		workBuffer[12] = buffer[offset + 48] & 255 | (buffer[offset + 49] & 255) << 8 | (buffer[offset + 50] & 255) << 16 |
			(buffer[offset + 51]) << 24;
		workBuffer[13] = buffer[offset + 52] & 255 | (buffer[offset + 53] & 255) << 8 | (buffer[offset + 54] & 255) << 16 |
			(buffer[offset + 55]) << 24;
		workBuffer[14] = buffer[offset + 56] & 255 | (buffer[offset + 57] & 255) << 8 | (buffer[offset + 58] & 255) << 16 |
			(buffer[offset + 59]) << 24;
		workBuffer[15] = buffer[offset + 60] & 255 | (buffer[offset + 61] & 255) << 8 | (buffer[offset + 62] & 255) << 16 |
			(buffer[offset + 63]) << 24;
	}

	/**
	 * Starts with no input, so digestHex then gives the digest of zero bytes.
	 */
	public Md5Digest() {
		reset();
	}

	/**
	 * Creates a digest that has already consumed the bytes of the object's string form.
	 */
	public Md5Digest(final Object salt) {
		this();
		// A null salt throws NullPointerException here; getBytes uses the platform default
		// charset, so the bytes hashed depend on that charset.
		final String saltString = salt.toString();
		final byte[] stringAsBytes = saltString.getBytes();
		final int saltSize = stringAsBytes.length;
		// Feeds the whole string into the running state; nothing is padded until digestHex asks
		// for the result.
		update(this.state, stringAsBytes, 0, saltSize);
	}

	/**
	 * Mixes one 64-byte block into the given state.
	 */
	private void transformBlock(final Md5State state, final byte[] buffer, final int offset, final int[] workBuffer) {
		// Keeps the starting words so the round results can be added back into state.words at the
		// end; every intermediate is a separate final local rather than a reassigned variable.
		final int aw = state.words[0];
		final int bw = state.words[1];
		final int cw = state.words[2];
		final int dw = state.words[3];

		// update reuses workBuffer across blocks, so each call overwrites all sixteen entries.
		readWords(buffer, offset, workBuffer);

		//-- The first mixing
		int count1 = aw + (bw & cw | ~bw & dw) + workBuffer[0] - 680876936;
		// The << 7 and >>> 25 pair rotates left by 7 bits. The unsigned shift is needed, since >>
		// would copy the sign bit into the low bits the rotation fills. This round rotates by 7,
		// 12, 17 and 22.
		int count2 = count1 << 7 | count1 >>> 25;
		// Each step adds the word before it in the chain after rotating, and the updated word
		// cycles a, d, c, b.
		final int aw1 = count2 + bw;
		// Constants are written as signed int literals; since int addition wraps modulo 2 to the
		// 32, adding a negative literal gives the same bits as its unsigned form.
		int count3 = dw + (aw1 & bw | ~aw1 & cw) + workBuffer[1] - 389564586;
		int count4 = count3 << 12 | count3 >>> 20;
		final int dw1 = count4 + aw1;
		int count5 = cw + (dw1 & aw1 | ~dw1 & bw) + workBuffer[2] + 606105819;
		final int cw1 = (count5 << 17 | count5 >>> 15) + dw1;
		int count6 = bw + (cw1 & dw1 | ~cw1 & aw1) + workBuffer[3] - 1044525330;
		int count7 = count6 << 22 | count6 >>> 10;
		final int bw1 = count7 + cw1;

		// The first round reads message words 0 to 15 in order with (b & c) | (~b & d), which
		// takes each bit from c where b is 1 and from d where b is 0.
		int count13 = aw1 + (bw1 & cw1 | ~bw1 & dw1) + workBuffer[4] - 176418897;
		int count14 = count13 << 7 | count13 >>> 25;
		final int aw2 = count14 + bw1;
		int count15 = dw1 + (aw2 & bw1 | ~aw2 & cw1) + workBuffer[5] + 1200080426;
		int count16 = count15 << 12 | count15 >>> 20;
		final int dw2 = count16 + aw2;
		int count17 = cw1 + (dw2 & aw2 | ~dw2 & bw1) + workBuffer[6] - 1473231341;
		int count18 = count17 << 17 | count17 >>> 15;
		final int cw2 = count18 + dw2;
		int count19 = bw1 + (cw2 & dw2 | ~cw2 & aw2) + workBuffer[7] - 45705983;
		int count20 = count19 << 22 | count19 >>> 10;
		final int bw2 = count20 + cw2;

		int count21 = aw2 + (bw2 & cw2 | ~bw2 & dw2) + workBuffer[8] + 1770035416;
		int count22 = count21 << 7 | count21 >>> 25;
		final int aw3 = count22 + bw2;
		int count23 = dw2 + (aw3 & bw2 | ~aw3 & cw2) + workBuffer[9] - 1958414417;
		int count24 = count23 << 12 | count23 >>> 20;
		final int dw3 = count24 + aw3;
		int count25 = cw2 + (dw3 & aw3 | ~dw3 & bw2) + workBuffer[10] - 42063;
		int count26 = count25 << 17 | count25 >>> 15;
		final int cw3 = count26 + dw3;
		int count27 = bw2 + (cw3 & dw3 | ~cw3 & aw3) + workBuffer[11] - 1990404162;
		int count28 = count27 << 22 | count27 >>> 10;
		final int bw3 = count28 + cw3;

		int count29 = aw3 + (bw3 & cw3 | ~bw3 & dw3) + workBuffer[12] + 1804603682;
		int count30 = count29 << 7 | count29 >>> 25;
		final int aw4 = count30 + bw3;
		int count31 = dw3 + (aw4 & bw3 | ~aw4 & cw3) + workBuffer[13] - 40341101;
		int count32 = count31 << 12 | count31 >>> 20;
		final int dw4 = count32 + aw4;
		int count33 = cw3 + (dw4 & aw4 | ~dw4 & bw3) + workBuffer[14] - 1502002290;
		int count34 = count33 << 17 | count33 >>> 15;
		final int cw4 = count34 + dw4;
		int count35 = bw3 + (cw4 & dw4 | ~cw4 & aw4) + workBuffer[15] + 1236535329;
		int count36 = count35 << 22 | count35 >>> 10;
		final int bw4 = count36 + cw4;

		//-- The second mixing
		int count37 = aw4 + (bw4 & dw4 | cw4 & ~dw4) + workBuffer[1] - 165796510;
		// The second round takes bits from b where d is 1 and from c where d is 0, reads message
		// words at (1 + 5i) mod 16, starting 1, 6, 11, 0, and rotates by 5, 9, 14 and 20.
		int count38 = count37 << 5 | count37 >>> 27;
		final int aw5 = count38 + bw4;
		int count39 = dw4 + (aw5 & cw4 | bw4 & ~cw4) + workBuffer[6] - 1069501632;
		int count40 = count39 << 9 | count39 >>> 23;
		final int dw5 = count40 + aw5;
		int count41 = cw4 + (dw5 & bw4 | aw5 & ~bw4) + workBuffer[11] + 643717713;
		int count42 = count41 << 14 | count41 >>> 18;
		final int cw5 = count42 + dw5;
		int count43 = bw4 + (cw5 & aw5 | dw5 & ~aw5) + workBuffer[0] - 373897302;
		int count44 = count43 << 20 | count43 >>> 12;
		final int bw5 = count44 + cw5;

		int count45 = aw5 + (bw5 & dw5 | cw5 & ~dw5) + workBuffer[5] - 701558691;
		int count46 = count45 << 5 | count45 >>> 27;
		final int aw6 = count46 + bw5;
		int count47 = dw5 + (aw6 & cw5 | bw5 & ~cw5) + workBuffer[10] + 38016083;
		int count48 = count47 << 9 | count47 >>> 23;
		final int dw6 = count48 + aw6;
		int count49 = cw5 + (dw6 & bw5 | aw6 & ~bw5) + workBuffer[15] - 660478335;
		int count50 = count49 << 14 | count49 >>> 18;
		final int cw6 = count50 + dw6;
		int count51 = bw5 + (cw6 & aw6 | dw6 & ~aw6) + workBuffer[4] - 405537848;
		int count52 = count51 << 20 | count51 >>> 12;
		final int bw6 = count52 + cw6;

		int count53 = aw6 + (bw6 & dw6 | cw6 & ~dw6) + workBuffer[9] + 568446438;
		int count54 = count53 << 5 | count53 >>> 27;
		final int aw7 = count54 + bw6;
		int count55 = dw6 + (aw7 & cw6 | bw6 & ~cw6) + workBuffer[14] - 1019803690;
		int count56 = count55 << 9 | count55 >>> 23;
		final int dw7 = count56 + aw7;
		int count57 = cw6 + (dw7 & bw6 | aw7 & ~bw6) + workBuffer[3] - 187363961;
		int count58 = count57 << 14 | count57 >>> 18;
		final int cw7 = count58 + dw7;
		int count59 = bw6 + (cw7 & aw7 | dw7 & ~aw7) + workBuffer[8] + 1163531501;
		int count60 = count59 << 20 | count59 >>> 12;
		final int bw7 = count60 + cw7;

		int count61 = aw7 + (bw7 & dw7 | cw7 & ~dw7) + workBuffer[13] - 1444681467;
		int count62 = count61 << 5 | count61 >>> 27;
		final int aw8 = count62 + bw7;
		int count63 = dw7 + (aw8 & cw7 | bw7 & ~cw7) + workBuffer[2] - 51403784;
		int count64 = count63 << 9 | count63 >>> 23;
		final int dw8 = count64 + aw8;
		int count65 = cw7 + (dw8 & bw7 | aw8 & ~bw7) + workBuffer[7] + 1735328473;
		int count66 = count65 << 14 | count65 >>> 18;
		final int cw8 = count66 + dw8;
		int count67 = bw7 + (cw8 & aw8 | dw8 & ~aw8) + workBuffer[12] - 1926607734;
		int count68 = count67 << 20 | count67 >>> 12;
		final int bw8 = count68 + cw8;

		//-- The third mixing
		int count69 = aw8 + (bw8 ^ cw8 ^ dw8) + workBuffer[5] - 378558;
		// The third round uses a plain three-way XOR, reads message words at (5 + 3i) mod 16,
		// starting 5, 8, 11, 14, and rotates by 4, 11, 16 and 23.
		int count70 = count69 << 4 | count69 >>> 28;
		final int aw9 = count70 + bw8;
		int count71 = dw8 + (aw9 ^ bw8 ^ cw8) + workBuffer[8] - 2022574463;
		int count72 = count71 << 11 | count71 >>> 21;
		final int dw9 = count72 + aw9;
		int count73 = cw8 + (dw9 ^ aw9 ^ bw8) + workBuffer[11] + 1839030562;
		int count74 = count73 << 16 | count73 >>> 16;
		final int cw9 = count74 + dw9;
		// Operands appear in a different order here and in later steps, which changes nothing
		// because XOR is commutative and associative.
		int count75 = bw8 + (dw9 ^ cw9 ^ aw9) + workBuffer[14] - 35309556;
		int count76 = count75 << 23 | count75 >>> 9;
		final int bw9 = count76 + cw9;

		int count77 = aw9 + (bw9 ^ cw9 ^ dw9) + workBuffer[1] - 1530992060;
		int count78 = count77 << 4 | count77 >>> 28;
		final int aw10 = count78 + bw9;
		int count79 = dw9 + (aw10 ^ bw9 ^ cw9) + workBuffer[4] + 1272893353;
		int count80 = count79 << 11 | count79 >>> 21;
		final int dw10 = count80 + aw10;
		int count81 = cw9 + (aw10 ^ bw9 ^ dw10) + workBuffer[7] - 155497632;
		int count82 = count81 << 16 | count81 >>> 16;
		final int cw10 = count82 + dw10;
		int count83 = bw9 + (dw10 ^ aw10 ^ cw10) + workBuffer[10] - 1094730640;
		int count84 = count83 << 23 | count83 >>> 9;
		final int bw10 = count84 + cw10;

		int count85 = aw10 + (dw10 ^ bw10 ^ cw10) + workBuffer[13] + 681279174;
		int count86 = count85 << 4 | count85 >>> 28;
		final int aw11 = count86 + bw10;
		int count87 = dw10 + (aw11 ^ bw10 ^ cw10) + workBuffer[0] - 358537222;
		int count88 = count87 << 11 | count87 >>> 21;
		final int dw11 = count88 + aw11;
		int count89 = cw10 + (aw11 ^ bw10 ^ dw11) + workBuffer[3] - 722521979;
		int count90 = count89 << 16 | count89 >>> 16;
		final int cw11 = count90 + dw11;
		int count91 = bw10 + (dw11 ^ aw11 ^ cw11) + workBuffer[6] + 76029189;
		int count92 = count91 << 23 | count91 >>> 9;
		final int bw11 = count92 + cw11;

		int count93 = aw11 + (dw11 ^ bw11 ^ cw11) + workBuffer[9] - 640364487;
		int count94 = count93 << 4 | count93 >>> 28;
		final int aw12 = count94 + bw11;
		int count95 = dw11 + (aw12 ^ bw11 ^ cw11) + workBuffer[12] - 421815835;
		int count96 = count95 << 11 | count95 >>> 21;
		final int dw12 = count96 + aw12;
		int count97 = cw11 + (aw12 ^ bw11 ^ dw12) + workBuffer[15] + 530742520;
		int count98 = count97 << 16 | count97 >>> 16;
		final int cw12 = count98 + dw12;
		int count99 = bw11 + (dw12 ^ aw12 ^ cw12) + workBuffer[2] - 995338651;
		int count100 = count99 << 23 | count99 >>> 9;
		final int bw12 = count100 + cw12;

		//-- The fourth mixing
		int count101 = aw12 + (cw12 ^ (bw12 | ~dw12)) + workBuffer[0] - 198630844;
		// The fourth round uses c ^ (b | ~d) in rotating roles, reads message words at 7i mod 16,
		// starting 0, 7, 14, 5, and rotates by 6, 10, 15 and 21.
		int count102 = count101 << 6 | count101 >>> 26;
		final int aw13 = count102 + bw12;
		int count103 = dw12 + (bw12 ^ (aw13 | ~cw12)) + workBuffer[7] + 1126891415;
		int count104 = count103 << 10 | count103 >>> 22;
		final int dw13 = count104 + aw13;
		int count105 = cw12 + (aw13 ^ (dw13 | ~bw12)) + workBuffer[14] - 1416354905;
		int count106 = count105 << 15 | count105 >>> 17;
		final int cw13 = count106 + dw13;
		int count107 = bw12 + (dw13 ^ (cw13 | ~aw13)) + workBuffer[5] - 57434055;
		int count108 = count107 << 21 | count107 >>> 11;
		final int bw13 = count108 + cw13;

		int count109 = aw13 + (cw13 ^ (bw13 | ~dw13)) + workBuffer[12] + 1700485571;
		int count110 = count109 << 6 | count109 >>> 26;
		final int aw14 = count110 + bw13;
		int count111 = dw13 + (bw13 ^ (aw14 | ~cw13)) + workBuffer[3] - 1894986606;
		int count112 = count111 << 10 | count111 >>> 22;
		final int dw14 = count112 + aw14;
		int count113 = cw13 + (aw14 ^ (dw14 | ~bw13)) + workBuffer[10] - 1051523;
		int count114 = count113 << 15 | count113 >>> 17;
		final int cw14 = count114 + dw14;
		int count115 = bw13 + (dw14 ^ (cw14 | ~aw14)) + workBuffer[1] - 2054922799;
		int count116 = count115 << 21 | count115 >>> 11;
		final int bw14 = count116 + cw14;

		int count117 = aw14 + (cw14 ^ (bw14 | ~dw14)) + workBuffer[8] + 1873313359;
		int count118 = count117 << 6 | count117 >>> 26;
		final int aw15 = count118 + bw14;
		int count119 = dw14 + (bw14 ^ (aw15 | ~cw14)) + workBuffer[15] - 30611744;
		int count120 = count119 << 10 | count119 >>> 22;
		final int dw15 = count120 + aw15;
		int count121 = cw14 + (aw15 ^ (dw15 | ~bw14)) + workBuffer[6] - 1560198380;
		int count122 = count121 << 15 | count121 >>> 17;
		final int cw15 = count122 + dw15;
		int count123 = bw14 + (dw15 ^ (cw15 | ~aw15)) + workBuffer[13] + 1309151649;
		int count124 = count123 << 21 | count123 >>> 11;
		final int bw15 = count124 + cw15;

		int count125 = aw15 + (cw15 ^ (bw15 | ~dw15)) + workBuffer[4] - 145523070;
		int count126 = count125 << 6 | count125 >>> 26;
		final int aw16 = count126 + bw15;
		int count127 = dw15 + (bw15 ^ (aw16 | ~cw15)) + workBuffer[11] - 1120210379;
		int count128 = count127 << 10 | count127 >>> 22;
		final int dw16 = count128 + aw16;
		int count129 = cw15 + (aw16 ^ (dw16 | ~bw15)) + workBuffer[2] + 718787259;
		int count130 = count129 << 15 | count129 >>> 17;
		final int cw16 = count130 + dw16;
		int count131 = bw15 + (dw16 ^ (cw16 | ~aw16)) + workBuffer[9] - 343485551;
		int count132 = count131 << 21 | count131 >>> 11;
		final int bw16 = count132 + cw16;

		// Adds the round output to the words held before this block, with wrapping addition; this
		// is how one block's result carries into the next.
		state.words[0] += aw16;
		state.words[1] += bw16;
		state.words[2] += cw16;
		state.words[3] += dw16;
	}

	private synchronized void reset() {
		// Replaces the state object rather than clearing it, and drops any cached final state so
		// the next finish starts from zero input.
		this.state = new Md5State(this);
		this.finalState = null;
	}

	/**
	 * Feeds up to size bytes of the buffer into the given state.
	 */
	private void update(final Md5State state, final byte[] buffer, final int offset, final int size) {

		// Any new input invalidates the cached digest; finish relies on this, which is why it
		// assigns finalState only after its own update calls.
		this.finalState = null;

		// Lengths beyond the array are cut to buffer.length, so the loops below never index past
		// its end.
		final int savedSize = size > buffer.length ? buffer.length : size;
		// byteCount mod 64 is the number of bytes already waiting in state.buffer; it must be read
		// before byteCount grows on the next line.
		int savedBufferOffset = (int) (state.byteCount & 63);
		state.byteCount += savedSize;

		// chunksize is how many new bytes complete the pending block; with 10 bytes pending it is
		// 54.
		int chunksize = 64 - savedBufferOffset;
		int thisStartOffset = 0;

		// A transform runs only when the input can fill the pending block; smaller input just goes
		// to the buffer below.
		if (savedSize >= chunksize) {
			final int[] inputWords = new int[16];
			if (chunksize == 64) {
				// nothing is pending, so whole blocks start at the beginning of the input
				chunksize = 0;
			} else {
				// Tops up the pending block from the start of the input and hashes it as one unit.
				for (int i = 0; i < chunksize; i++) {
					state.buffer[savedBufferOffset + i] = buffer[i];
				}

				transformBlock(state, state.buffer, 0, inputWords);
			}
			thisStartOffset = chunksize;

			// Hashes each remaining whole 64-byte block straight from the input. Example: 10
			// pending plus 100 new bytes, 54 complete the first block, thisStartOffset becomes 54,
			// and 54 + 63 is not below 100, so the loop is skipped with 46 bytes left.
			while (thisStartOffset + 63 < savedSize) {
				transformBlock(state, buffer, thisStartOffset, inputWords);
				thisStartOffset += 64;
			}

			// After any block is hashed, pending data starts over at position 0.
			savedBufferOffset = 0;
		}
		// Stores the tail that did not fill a block at the pending offset; in the example the 46
		// bytes land at 0, matching 110 mod 64 = 46 for the next call.
		if (thisStartOffset < savedSize) {
			final int thisStart = thisStartOffset;
			for (int i = thisStartOffset; i < savedSize; i++) {
				state.buffer[savedBufferOffset + i - thisStart] = buffer[i];
			}
		}
	}

	/**
	 * Writes the words as little-endian bytes.
	 */
	private static byte[] wordsToBytes(final int[] words, final int outSize) {
		// outSize needs to be a multiple of 4 and at most four times words.length; finish passes 8
		// for the two-word bit count and 16 for the digest.
		final byte[] out = new byte[outSize];

		for (int i = 0, bpos = 0; i < outSize; i += 4, bpos++) {
			// The byte cast keeps the low 8 bits, so word 0x04030201 becomes bytes 01, 02, 03, 04.
			out[i] = (byte) words[bpos];
			out[i + 1] = (byte) (words[bpos] >> 8 & 0xFF);
			out[i + 2] = (byte) (words[bpos] >> 16 & 0xFF);
			out[i + 3] = (byte) (words[bpos] >> 24 & 0xFF);
		}
		return out;
	}

	/**
	 * Pads a copy of the current state once and returns the 16-byte digest.
	 */
	private synchronized byte[] finish() {
		byte[] output;
		// The padded result is rebuilt only after reset or update has cleared finalState.
		if (this.finalState == null) {
			// Padding goes into a copy so this.state keeps its unpadded bytes and count.
			final Md5State tempState = new Md5State(this, this.state);

			// Message length in bits as two 32-bit halves: the low word is byteCount times 8,
			// truncated, and the high word is byteCount >> 29. For 3 bytes that is 24 and 0. It is
			// taken before padding changes byteCount.
			final int[] bitCounts = { (int) (tempState.byteCount << 3), (int) (tempState.byteCount >> 29) };
			output = wordsToBytes(bitCounts, 8);

			final int index = (int) (tempState.byteCount & 63);
			// Pads to 56 mod 64 so the 8-byte length ends a block. With 3 bytes, index 3 gives 53
			// pad bytes, for 56 in all; with 60 bytes, 60 pad bytes reach 120, and the trailer
			// ends at 128. padLen always lies from 1 to 64.
			final int padLen = index < 56 ? 56 - index : 120 - index;
			update(tempState, PADDING, 0, padLen);
			// The length trailer completes the final block, so tempState.words now hold the
			// digest.
			update(tempState, output, 0, 8);

			// Assigned after the two update calls because each of them resets finalState to null.
			this.finalState = tempState;
		}

		// Writes the four chaining words out little-endian as 16 bytes; each call returns a new
		// array built from the cached state.
		output = wordsToBytes(this.finalState.words, 16);
		return output;
	}

	/**
	 * Returns the digest as a lowercase hex string.
	 */
	public final String digestHex() {
		final byte[] rawDigest = finish();
		// Two hex characters per byte, so 32 for a 16-byte digest.
		final char[] resultBuffer = new char[rawDigest.length << 1];
		int resultBufferIndex = 0;
		for (int i = 0; i < rawDigest.length; i++) {
			// The byte widens to a sign-extended int, but masking after the shift still isolates
			// the high nibble; byte 0xAB gives 10 then 11, printed as ab.
			resultBuffer[resultBufferIndex++] = HEX_DIGITS[rawDigest[i] >>> 4 & 0x0F];
			resultBuffer[resultBufferIndex++] = HEX_DIGITS[rawDigest[i] & 0x0F];
		}
		return new String(resultBuffer);
	}
}
