/*
 * Wraps a source stream of encoded text and serves decoded bytes, optionally undoing %XX escapes
 * first when urlEncoded is set. Raw input collects in buffer between bufStart and bufEnd. fillQuad
 * moves the next four bytes into quad, Base64.decode turns them into decoded, and the read methods
 * walk decodedPos through that array before fetching the next group. If the source ends on a
 * four-byte boundary, eof is set and every later read returns -1; a leftover partial group throws
 * IOException instead.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class Base64InputStream extends InputStream {
    /**
     * bufStart..bufEnd is the span of buffer not yet moved into quad.
     */
    private int bufEnd;
    private int bufStart;
    /**
     * Holds the bytes of the last decoded group; decodedPos -1 means no group has been decoded
     * yet.
     */
    private byte[] decoded;
    private int decodedPos;
    private final InputStream source;
    private final byte[] buffer;
    private final byte[] quad;
    /**
     * Counts the bytes left to deliver when a length is known; -1 means unknown, which is what the
     * public constructor sets.
     */
    private int remaining;
    private final boolean urlEncoded;
    private boolean eof = false;

    /**
     * Uses a four-byte buffer and an unknown length.
     */
    public Base64InputStream(InputStream inputStream, boolean z) {
        this(inputStream, z, 4);
    }

    private Base64InputStream(InputStream inputStream, boolean z, int i) {
        this(inputStream, -1, i, z);
    }

    private Base64InputStream(InputStream inputStream, int i, int i2, boolean z) {
        this.quad = new byte[4];
        this.decodedPos = -1;
        this.bufStart = 0;
        this.bufEnd = 0;
        this.source = inputStream;
        // The buffer must hold at least one whole group, or fillQuad could never return 4.
        if (i2 < 4) {
            throw new IllegalArgumentException("The buffer size should be atleast 4 ");
        }
        this.buffer = new byte[i2];
        this.remaining = i;
        this.urlEncoded = z;
    }

    @Override
    public final int read() throws IOException {
        if (this.eof) {
            return -1;
        }
        // Serves bytes from the current decoded group before reading more input.
        if (this.decodedPos >= 0 && this.decodedPos < this.decoded.length) {
            int b = this.decoded[this.decodedPos];
            this.decodedPos++;
            // Maps the signed byte to 0..255, as InputStream.read requires.
            if (b < 0) {
                b = b + 256;
            }
            if (this.remaining > -1) {
                this.remaining--;
            }
            return b;
        }
        // With true, fillQuad keeps reading until it has a full group or the input ends, so it
        // returns 4 or -1 here.
        int fillQuad = fillQuad(true);
        if (fillQuad == 4) {
            this.decoded = Base64.decode(this.quad);
            this.decodedPos = 0;
            int i2 = this.decoded[this.decodedPos];
            this.decodedPos++;
            if (i2 < 0) {
                i2 = i2 + 256;
            }
            if (this.remaining > -1) {
                this.remaining--;
            }
            return i2;
        } else if (fillQuad == -1) {
            this.remaining = 0;
            return -1;
        } else {
            throw new IllegalStateException(new StringBuffer().append("read() should not have  bytes read=").append(fillQuad).toString());
        }
    }

    /**
     * Returns 4 after copying the next group into quad, or -1 at a clean end. When z is false it
     * returns 0 as soon as a source read adds no bytes.
     */
    private int fillQuad(boolean z) throws IOException {
        int readUrlEncoded;
        do {
            if (this.bufEnd - this.bufStart < 4) {
                int i = 0;
                // Moves the 1 to 3 unread bytes to the front so that the next read appends after
                // them. Example: bufStart 2 and bufEnd 4 copy two bytes, and the read starts at
                // offset 2.
                if (this.bufStart != this.bufEnd) {
                    if (this.bufStart != 0) {
                        int i2 = this.bufStart;
                        int i3 = 0;
                        while (i2 < this.bufEnd) {
                            this.buffer[i3] = this.buffer[i2];
                            i2++;
                            i3++;
                        }
                        i = i3;
                    } else {
                        i = this.bufEnd;
                    }
                }
                this.bufStart = 0;
                if (this.urlEncoded) {
                    readUrlEncoded = readUrlEncoded(i);
                } else {
                    readUrlEncoded = readRaw(i);
                }
                if (readUrlEncoded != -1) {
                    this.bufEnd = i + readUrlEncoded;
                } else if (i % 4 != 0) {
                    throw new IOException("Base64 encoded data is corrupted");
                } else {
                    this.eof = true;
                    return -1;
                }
            } else {
                System.arraycopy(this.buffer, this.bufStart, this.quad, 0, 4);
                this.bufStart += 4;
                return 4;
            }
        } while (z || readUrlEncoded != 0);
        return 0;
    }

    @Override
    public final int read(byte[] bArr, int i, int i2) throws IOException {
        if (this.eof) {
            return -1;
        }
        int i3 = 0;
        for (int i4 = 0; i4 < i2; i4++) {
            if (this.decodedPos >= 0 && this.decodedPos < this.decoded.length) {
                bArr[i] = this.decoded[this.decodedPos];
                this.decodedPos++;
                i3++;
                i++;
            } else {
                int fillQuad = fillQuad(false);
                if (fillQuad == 4) {
                    this.decoded = Base64.decode(this.quad);
                    this.decodedPos = 0;
                    bArr[i] = this.decoded[this.decodedPos];
                    this.decodedPos++;
                    i3++;
                    i++;
                } else if (fillQuad == 0) {
                    break;
                } else {
                    // At end of input it returns -1 only if this call copied nothing; otherwise it
                    // returns the count, and the next call sees eof.
                    if (fillQuad == -1) {
                        if (i3 == 0) {
                            i3 = -1;
                        }
                        break;
                    }
                }
            }
        }
        // When a length is known, remaining is reduced by the count copied, or set to 0 at end of
        // input.
        if (i3 >= 0) {
            if (this.remaining > -1) {
                this.remaining -= i3;
            }
        } else if (this.remaining > -1) {
            this.remaining = 0;
        }
        return i3;
    }

    @Override
    public final int available() throws IOException {
        // A known length is returned as is. Otherwise it sums undelivered decoded bytes, buffered
        // raw bytes (counted as encoded, not decoded, bytes) and the source's own estimate.
        if (this.remaining > -1) {
            return this.remaining;
        }
        if (this.decoded != null) {
            return (this.decoded.length - this.decodedPos) + (this.bufEnd - this.bufStart) + this.source.available();
        }
        return this.source.available();
    }

    private int readRaw(int i) throws IOException {
        // Fills the buffer from offset i to its end and returns the source's count, or -1 at its
        // end.
        return this.source.read(this.buffer, i, this.buffer.length - i);
    }

    // Reads into the buffer and decodes %XX escapes in place; returns the number of bytes kept.
    private int readUrlEncoded(int i) throws IOException {
        byte b;
        int read = this.source.read(this.buffer, i, this.buffer.length - i);
        int i2 = read;
        int i3 = i;
        // i3 is the write position and i5 the read position; writing never gets ahead of reading,
        // so the decoding can happen in place.
        int i4 = read + i;
        int i5 = i;
        while (i5 < i4) {
            byte b2 = this.buffer[i5];
            // Byte 37 opens a three-byte escape, and i2 drops by two for each complete escape.
            // Example: 4 bytes read containing one complete escape give back 2.
            if (b2 == 37) {
                if (i5 + 2 < i4) {
                    b2 = this.buffer[i5 + 1];
                    b = this.buffer[i5 + 2];
                    i2 -= 2;
                    i5 += 3;
                } else if (i5 + 1 < i4) {
                    b2 = this.buffer[i5 + 1];
                    int read2 = this.source.read();
                    if (read2 == -1) {
                        throw new IOException("Corrupted URLEncoded data");
                    }
                    b = (byte) read2;
                    i2--;
                    i5 += 2;
                } else {
                    int read3 = this.source.read();
                    int read4 = this.source.read();
                    if (read3 == -1 || read4 == -1) {
                        throw new IOException("Corrupted URLEncoded data");
                    }
                    b2 = (byte) read3;
                    b = (byte) read4;
                    i2 += 0;
                    i5++;
                }
                // Folds the two digit bytes into one byte: the high nibble is (b2-48)&15, and the
                // low nibble is (lowercased b+10-97)&15.
                b2 = (byte) ((((b2 - 48) & 15) << 4) | ((((10 + Character.toLowerCase((char) b)) - 97) & 15) << 0));
            } else {
                i5++;
            }
            this.buffer[i3] = b2;
            i3++;
        }
        return i2;
    }
}
