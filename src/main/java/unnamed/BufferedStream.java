/*
 * Inflates a deflate stream, raw or behind a two-byte zlib header, into one byte array on the
 * first read or available call, then serves bytes from that array. inflate reads each block header
 * and hands the block to storedBlock, codedBlock or dynamicBlock. All of them pull input through
 * the LSB-first bit reader bits and emit output through put, which also fills the 32768-byte
 * back-reference window. The nested Huffman class builds canonical decoding tables and reads one
 * code at a time through the same bit reader. The bit buffer, output buffer and window are shared
 * state, released once the whole stream is inflated.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unpacks a deflate compressed stream (RFC 1951, with or without the two byte zlib header). The
 * whole input is inflated on the first read; the size is only the initial capacity of the output.
 */
public final class BufferedStream extends InputStream {

    private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27,
            31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
    private static final int[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3,
            3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
    private static final int[] DIST_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129,
            193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
    private static final int[] DIST_EXTRA = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7,
            8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
    private static final int[] CODE_LENGTH_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3,
            13, 2, 14, 1, 15 };

    private final InputStream in;
    /**
     * Only the starting capacity of the output buffer; the result grows past it as needed.
     */
    private final int size;
    /**
     * Null until inflate has run, which is how read and available know to inflate first.
     */
    private byte[] data;
    private int count;
    private int pos;

    /**
     * Pending input bits, consumed from the least significant end; bitCount says how many of them
     * are valid.
     */
    private int bitBuffer;
    private int bitCount;
    private ByteArrayOutputStream out;
    private byte[] window;
    /**
     * Total bytes output so far; masked, it indexes the ring-shaped window, and it bounds how far
     * back a distance may reach.
     */
    private int written;

    public BufferedStream(InputStream in, int size) {
        this.in = in;
        this.size = size;
    }

    public int read() throws IOException {
        if (data == null) {
            inflate();
        }
        // Masking to 0..255 keeps a byte 0xFF apart from the -1 end marker.
        return pos < count ? data[pos++] & 0xff : -1;
    }

    public int available() throws IOException {
        if (data == null) {
            inflate();
        }
        return count - pos;
    }

    public void close() throws IOException {
        // Closes only the wrapped stream; bytes already inflated stay readable.
        in.close();
    }

    private void inflate() throws IOException {
        out = new ByteArrayOutputStream(size);
        window = new byte[32768];
        int first = in.read();
        int second = in.read();
        if (first == -1 || second == -1) {
            throw new IOException("empty stream");
        }
        // A zlib header has method 8 in the low nibble and forms a 16-bit value divisible by 31;
        // otherwise the two bytes are raw deflate data and go back into the bit buffer, low byte
        // first.
        if ((first & 0x0f) == 8 && ((first << 8) | second) % 31 == 0) {
            // zlib header; the adler checksum at the end is not read
        } else {
            bitBuffer = first | (second << 8);
            bitCount = 16;
        }
        boolean last;
        do {
            // Each block starts with a final-block flag and a two-bit type; the loop ends after
            // the block flagged last.
            last = bits(1) == 1;
            int type = bits(2);
            if (type == 0) {
                storedBlock();
            } else if (type == 1) {
                // Fixed codes: literal lengths 8, 9, 7 and 8 for symbols 0-143, 144-255, 256-279
                // and 280-287, then 32 five-bit distance codes stored after them in the same
                // array.
                int[] lengths = new int[320];
                for (int i = 0; i < 288; i++) {
                    lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
                }
                for (int i = 288; i < 320; i++) {
                    lengths[i] = 5;
                }
                codedBlock(new Huffman(lengths, 0, 288), new Huffman(lengths, 288, 32));
            } else if (type == 2) {
                dynamicBlock();
            } else {
                throw new IOException("bad block type");
            }
        } while (!last);
        // Drops the working buffers so only the inflated bytes stay in memory.
        data = out.toByteArray();
        count = data.length;
        out = null;
        window = null;
    }

    /**
     * Returns need bits with the first read bit lowest; bits(0) returns 0 without reading, which
     * covers length and distance codes with no extra bits. Example: with buffer 0b1011 and need 2
     * it returns 0b11 and leaves 0b10.
     */
    private int bits(int need) throws IOException {
        while (bitCount < need) {
            int b = in.read();
            if (b == -1) {
                throw new IOException("unexpected end");
            }
            bitBuffer |= b << bitCount;
            bitCount += 8;
        }
        int value = bitBuffer & ((1 << need) - 1);
        bitBuffer >>>= need;
        bitCount -= need;
        return value;
    }

    private void put(int b) {
        out.write(b);
        // The window keeps the last 32768 bytes; written & 32767 wraps the index around.
        window[written++ & 32767] = (byte) b;
    }

    private void storedBlock() throws IOException {
        // Stored blocks start on a byte boundary, so the rest of the current byte is dropped; then
        // LEN is read, NLEN is read and discarded, and LEN raw bytes follow.
        bits(bitCount & 7);
        int len = bits(16);
        bits(16);
        for (int i = 0; i < len; i++) {
            put(bits(8));
        }
    }

    private void dynamicBlock() throws IOException {
        // Header counts: 257-288 literal/length codes, 1-32 distance codes and 4-19 code-length
        // codes, the last given in CODE_LENGTH_ORDER.
        int literals = bits(5) + 257;
        int distances = bits(5) + 1;
        int codes = bits(4) + 4;
        int[] codeLengths = new int[19];
        for (int i = 0; i < codes; i++) {
            codeLengths[CODE_LENGTH_ORDER[i]] = bits(3);
        }
        Huffman codeCode = new Huffman(codeLengths, 0, 19);
        int[] lengths = new int[literals + distances];
        int i = 0;
        while (i < lengths.length) {
            // Symbols 0-15 are lengths; 16 repeats the previous length 3-6 times, 17 writes 3-10
            // zeros and 18 writes 11-138 zeros, e.g. 18 with extra bits 127 gives 138 zeros. A run
            // may cross from the literal lengths into the distance lengths.
            int symbol = codeCode.decode(this);
            if (symbol < 16) {
                lengths[i++] = symbol;
                continue;
            }
            int repeat;
            int value = 0;
            if (symbol == 16) {
                if (i == 0) {
                    throw new IOException("bad repeat");
                }
                value = lengths[i - 1];
                repeat = 3 + bits(2);
            } else if (symbol == 17) {
                repeat = 3 + bits(3);
            } else {
                repeat = 11 + bits(7);
            }
            if (i + repeat > lengths.length) {
                throw new IOException("bad lengths");
            }
            while (repeat-- > 0) {
                lengths[i++] = value;
            }
        }
        // Both tables read the same lengths array: literals first, distances from offset literals.
        codedBlock(new Huffman(lengths, 0, literals), new Huffman(lengths, literals, distances));
    }

    private void codedBlock(Huffman literal, Huffman distance) throws IOException {
        while (true) {
            int symbol = literal.decode(this);
            if (symbol < 256) {
                put(symbol);
            } else if (symbol == 256) {
                return;
            } else {
                // Length symbols 257-285 become a base plus extra bits; e.g. symbol 266 is index
                // 9, base 13 with one extra bit, so a length of 13 or 14.
                symbol -= 257;
                if (symbol >= 29) {
                    throw new IOException("bad length");
                }
                int length = LENGTH_BASE[symbol] + bits(LENGTH_EXTRA[symbol]);
                int d = distance.decode(this);
                if (d >= 30) {
                    throw new IOException("bad distance");
                }
                int dist = DIST_BASE[d] + bits(DIST_EXTRA[d]);
                if (dist > written) {
                    throw new IOException("distance too far");
                }
                // Copying one byte at a time makes overlapping copies work: with dist 1 and length
                // 5 each put feeds the next read, so the last byte repeats five times.
                for (int k = 0; k < length; k++) {
                    put(window[(written - dist) & 32767]);
                }
            }
        }
    }

    /** Canonical Huffman code, decoded bit by bit. */
    private static final class Huffman {
        /**
         * counts[len] is how many symbols have code length len; symbols lists the coded symbols
         * sorted by length, then by value.
         */
        private final int[] counts = new int[16];
        private final int[] symbols;

        Huffman(int[] lengths, int offset, int n) {
            symbols = new int[n];
            for (int i = 0; i < n; i++) {
                counts[lengths[offset + i]]++;
            }
            // Zero-length symbols have no code, so they are left out of the counts.
            counts[0] = 0;
            int[] offs = new int[16];
            for (int len = 1; len < 16; len++) {
                // offs[len] is the first slot in symbols for codes of that length.
                offs[len] = offs[len - 1] + counts[len - 1];
            }
            for (int i = 0; i < n; i++) {
                if (lengths[offset + i] != 0) {
                    symbols[offs[lengths[offset + i]]++] = i;
                }
            }
        }

        /**
         * Builds the code MSB first, one bit per step; first is the smallest code of the current
         * length and index the slot of its symbol. Example: lengths {2, 1, 2} give symbols [1, 0,
         * 2]; bit 0 returns 1, bits 10 return 0 and bits 11 return 2.
         */
        int decode(BufferedStream stream) throws IOException {
            int code = 0;
            int first = 0;
            int index = 0;
            for (int len = 1; len < 16; len++) {
                code |= stream.bits(1);
                int count = counts[len];
                if (code - count < first) {
                    return symbols[index + (code - first)];
                }
                index += count;
                first += count;
                first <<= 1;
                code <<= 1;
            }
            // After 15 bits without a match the input fits no code in this table.
            throw new IOException("bad code");
        }
    }
}
