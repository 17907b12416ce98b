/*
 * Accumulates a hash code with the rule hash = hash * 37 + part, starting from 17, so the result
 * depends on the order of the appended values. append dispatches on the runtime type: null only
 * multiplies by 37, non-array objects contribute their hashCode(), primitive arrays feed each
 * element through a typed helper, and object arrays recurse element by element through append.
 * getHashCode returns the running value, and int overflow wraps silently.
 */
package unnamed;

public final class HashCodeBuilder {
    private int hash = 0;
    private final int multiplier;

    public HashCodeBuilder() {
        this.multiplier = 37;
        this.hash = 17;
    }

    /**
     * Arrays hash by content, not identity: new int[]{1, 2} gives 17*37+1 = 630, then 630*37+2 =
     * 23312. An empty array leaves the hash unchanged, whereas null multiplies it by 37.
     */
    public final HashCodeBuilder append(Object object) {
        if (object == null) {
            this.hash *= this.multiplier;
        } else if (!object.getClass().isArray()) {
            this.hash = this.hash * this.multiplier + object.hashCode();
        } else if (object instanceof long[]) {
            appendLongArray((long[]) object);
        } else if (object instanceof int[]) {
            appendIntArray((int[]) object);
        } else if (object instanceof short[]) {
            appendShortArray((short[]) object);
        } else if (object instanceof char[]) {
            appendCharArray((char[]) object);
        } else if (object instanceof byte[]) {
            appendByteArray((byte[]) object);
        } else if (object instanceof boolean[]) {
            appendBooleanArray((boolean[]) object);
        } else {
            // Nested arrays such as int[][] are Object[] and reach this branch; each inner array
            // then goes back through append.
            appendObjectArray((Object[]) object);
        }

        return this;
    }

    private HashCodeBuilder appendLong(long value) {
        // The high half is folded into the low half with XOR. Because >> is an arithmetic shift,
        // -1L gives -1 ^ -1 = 0 and contributes nothing.
        this.hash = this.hash * this.multiplier + (int) (value ^ value >> 32);
        return this;
    }

    public final HashCodeBuilder appendInt(int value) {
        this.hash = this.hash * this.multiplier + value;
        return this;
    }

    private HashCodeBuilder appendShort(short value) {
        this.hash = this.hash * this.multiplier + value;
        return this;
    }

    private HashCodeBuilder appendChar(char value) {
        this.hash = this.hash * this.multiplier + value;
        return this;
    }

    private HashCodeBuilder appendByte(byte value) {
        this.hash = this.hash * this.multiplier + value;
        return this;
    }

    public final HashCodeBuilder appendBoolean(boolean value) {
        // true adds 0 and false adds 1, so appending true to a fresh builder gives 17*37 = 629.
        this.hash = this.hash * this.multiplier + (value ? 0 : 1);
        return this;
    }

    private HashCodeBuilder appendObjectArray(Object[] objectArray) {
        if (objectArray == null) {
            this.hash *= this.multiplier;
        } else {
            for (int i = 0; i < objectArray.length; i++) {
                append(objectArray[i]);
            }
        }
        return this;
    }

    private HashCodeBuilder appendLongArray(long[] longArray) {
        if (longArray == null) {
            this.hash *= this.multiplier;
        } else {
            for (int i = 0; i < longArray.length; i++) {
                appendLong(longArray[i]);
            }
        }
        return this;
    }

    private HashCodeBuilder appendIntArray(int[] intArray) {
        if (intArray == null) {
            this.hash *= this.multiplier;
        } else {
            for (int i = 0; i < intArray.length; i++) {
                appendInt(intArray[i]);
            }
        }
        return this;
    }

    private HashCodeBuilder appendShortArray(short[] shortArray) {
        if (shortArray == null) {
            this.hash *= this.multiplier;
        } else {
            for (int i = 0; i < shortArray.length; i++) {
                appendShort(shortArray[i]);
            }
        }
        return this;
    }

    private HashCodeBuilder appendCharArray(char[] charArray) {
        if (charArray == null) {
            this.hash *= this.multiplier;
        } else {
            for (int i = 0; i < charArray.length; i++) {
                appendChar(charArray[i]);
            }
        }
        return this;
    }

    private HashCodeBuilder appendByteArray(byte[] byteArray) {
        if (byteArray == null) {
            this.hash *= this.multiplier;
        } else {
            for (int i = 0; i < byteArray.length; i++) {
                appendByte(byteArray[i]);
            }
        }
        return this;
    }

    private HashCodeBuilder appendBooleanArray(boolean[] booleanArray) {
        if (booleanArray == null) {
            this.hash *= this.multiplier;
        } else {
            for (int i = 0; i < booleanArray.length; i++) {
                appendBoolean(booleanArray[i]);
            }
        }
        return this;
    }

    public final int getHashCode() {
        return hash;
    }
}
