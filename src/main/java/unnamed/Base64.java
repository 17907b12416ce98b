/*
 * Decodes groups of four encoded symbols into bytes through a reverse lookup table, which the
 * static block builds once from the 64-entry ALPHABET. It also gives the padded output length for
 * encoding and single symbols by index. decode sizes its result by counting trailing bytes equal
 * to 61, and Base64InputStream calls it once per four-byte group.
 */
package unnamed;

public final class Base64 {
    private static final byte[] ALPHABET = {65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47};
    private static final byte[] DECODE_TABLE;

    static {
        // The table has 128 slots, so bytes outside the alphabet map to 0 and negative bytes
        // throw.
        DECODE_TABLE = new byte[128];
        for (byte b = 0; b < ALPHABET.length; b = (byte) (b + 1)) {
            DECODE_TABLE[ALPHABET[b]] = b;
        }
    }

    public static int encodedLength(byte[] bArr) {
        // Rounds up to whole groups: 4 input bytes give (4+2)/3=2 groups, so 8.
        return ((bArr.length + 2) / 3) * 4;
    }

    public static byte encodeSymbol(int i) {
        return ALPHABET[i];
    }

    public static byte[] decode(byte[] bArr) {
        byte b;
        int i = 0;
        // Each of the last two bytes equal to 61 removes one output byte, so input shorter than 2
        // bytes throws.
        for (int i2 = 1; i2 <= 2; i2++) {
            if (bArr[bArr.length - i2] == 61) {
                b = (byte) 1;
            } else {
                b = (byte) 0;
            }
            i += b;
        }
        int length = bArr.length / 4;
        // Example: 8 input bytes ending in one 61 give 2*3-1=5 output bytes.
        byte[] bArr2 = new byte[(length * 3) - i];
        int i3 = 0;
        int i4 = 0;
        for (int i5 = 0; i5 < length; i5++) {
            int i6 = 0;
            for (int i7 = 0; i7 < 4; i7++) {
                // Packs four 6-bit values into 24 bits, with the first symbol in the highest bits.
                i6 |= DECODE_TABLE[bArr[i3]] << ((3 - i7) * 6);
                i3++;
            }
            for (int i8 = 0; i8 < 3; i8++) {
                bArr2[i4] = (byte) ((i6 >> ((2 - i8) * 8)) & 255);
                i4++;
                // Stops once the result is full, which drops the padding bytes of the last group.
                if (i4 == bArr2.length) {
                    break;
                }
            }
        }
        return bArr2;
    }
}
