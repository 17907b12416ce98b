/*
 * Defines four chat networks as fixed instances, each with a display name, color and protocol
 * string. Ordinals come from a static counter in declaration order, and ALL lists the instances in
 * that same order, so fromOrdinal and the ordinal field agree.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class Network {

    /**
     * Must stay above the constants: static initializers run in text order, so declaring it later
     * would reset it to 0 after the constructors had counted to 4.
     */
    private static int nextOrdinal = 0;

    public final static Network MSN = new Network("MSN", 0x1B80B4, "msn");
    public final static Network YAHOO = new Network("Yahoo", 0x9C2DB4, "yahoo");
    public final static Network AOL = new Network("AOL", 0xCC0033, "aim");
    public final static Network GTALK = new Network("GTalk", 0x2FAB3F, "gtalk");

    private static final Network[] ALL = new Network[]{
        MSN,
        YAHOO,
        AOL,
        GTALK
    };

    public final String name;
    public final int color;
    public final String protocol;

    /**
     * MSN is 0, YAHOO 1, AOL 2 and GTALK 3.
     */
    public final int ordinal;

    private Network(final String name, final int color, final String protocol) {
        this.ordinal = nextOrdinal++;
        this.name = name;
        this.color = color;
        this.protocol = protocol;
    }

    /**
     * Each call starts a new pass over ALL; nextElement past the end throws
     * NoSuchElementException.
     */
    public static Enumeration elements() {
        return new Enumeration() {
            private int index = 0;

            public final boolean hasMoreElements() {
                int enumLen = Network.getValues().length;
                if (index < enumLen) {
                    return true;
                }
                return false;
            }

            public final Object nextElement() {
                try {
                    return Network.getValues()[index++];
                } catch (IndexOutOfBoundsException e) {
                    throw new NoSuchElementException();
                }
            }
        };
    }

    // finds the network whose name occurs in the given text
    public static Network fromProtocol(final String protocol) {
        // Matches on name, not protocol, ignoring case, and returns the first hit in ALL order:
        // "aim" gives null, "GTalk chat" gives GTALK.
        for (int i = 0; i < ALL.length; ++i) {
            Network item = ALL[i];
            if (protocol.toLowerCase().indexOf(item.name.toLowerCase()) != -1) {
                return item;
            }
        }
        return null;
    }

    public static Network fromOrdinal(final int ordinal) {
        // An out-of-range ordinal throws ArrayIndexOutOfBoundsException.
        return ALL[ordinal];
    }

    public static int getNextOrdinal() {
        return nextOrdinal;
    }

    public final String toString() {
        return name;
    }

    public static Network[] getValues() {
        // Returns the shared array itself, so a write to it changes what every caller sees.
        return ALL;
    }
}
