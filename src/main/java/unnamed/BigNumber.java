/*
 * Draws a random value by keeping the low numBits bits of a random long, or all 64, and prints it
 * in a radix as an unsigned number.
 */
package unnamed;

import java.util.Random;

/**
 * A non-negative random number of up to 64 bits, printed unsigned in a given radix.
 */
public final class BigNumber {

    private final long value;

    public BigNumber(int numBits, Random rnd) {
        long bits = rnd.nextLong();
        if (numBits < 64) {
            bits &= (1L << numBits) - 1;
        }
        value = bits;
    }

    public String toString(int radix) {
        if (value >= 0) {
            return Long.toString(value, radix);
        }
        // A negative value has bit 63 set, so it is halved unsigned with >>>, divided, then
        // doubled back; the remainder is below twice the radix, and one correction brings it under
        // the radix.
        long quotient = ((value >>> 1) / radix) << 1;
        long remainder = value - quotient * radix;
        if (remainder >= radix) {
            quotient++;
            remainder -= radix;
        }
        return Long.toString(quotient, radix) + Character.forDigit((int) remainder, radix);
    }
}
