package unnamed;

/**
 * Enumerations of push timeout type.
 */
public final class PushTimeout {
    /** Short timeout (180). */
    public final static PushTimeout SHORT = new PushTimeout(0, "%TXT_SHORT%", 180);
    /** Medium timeout (360). */
    public final static PushTimeout MEDIUM = new PushTimeout(1, "%TXT_MEDIUM%", 360);
    /** Long timeout (720). */
    public final static PushTimeout LONG = new PushTimeout(2, "%TXT_LONG%", 720);

    /** the preset of the enum. */
    private static PushTimeout[] VALUES = {SHORT, MEDIUM, LONG};

    // the name of push type.
    private final String name;
    // the value of push type.
    private final int value;
    // the index in the preset list.
    private final int index;

    /**
     * Constructor.
     *
     * @param name - the name of push type.
     * @param value - the value of push type.
     * @param index - the index in the preset list.
     */
    private PushTimeout(int index, String name, int value) {
        // The argument order is (index, name, value).
        this.name = name;
        this.value = value;
        this.index = index;
    }

    /**
     * Obtain the value of this enum.
     *
     * @return - the value of this enum.
     */
    public final int getValue() {
        return this.value;
    }

    /**
     * Obtain the name of this enum.
     *
     * @return - the name of this enum.
     */
    public final String getName() {
        return name;
    }

    /**
     * Obtain the index of this enum in the preset list.
     *
     * @return - the index of this enum in the preset list.
     */
    public final int getIndex() {
        return index;
    }

    public static PushTimeout fromIndex(int idx){
        // idx must be 0 to 2, or the array access throws. Each constant's index equals its
        // position in VALUES, so fromIndex(t.getIndex()) returns t.
        return VALUES[idx];
    }

     public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("PushTimeout [");
        buf.append("name=");
        buf.append(name);
        buf.append(", value=");
        buf.append(value);
        buf.append(", getValue()=");
        // The value appears twice, once from the field and once through getValue.
        buf.append(getValue());
        buf.append("]");
        return buf.toString();
    }
}
