/*
 * Defines a fixed set of presence statuses, each with a short protocol code, a localization key
 * for its display name and an icon name. A private constructor numbers the instances in creation
 * order. statusTable lists every status in row 0, which fromCode searches, and one row per network
 * type, which statusAt and PresenceStatusEnumeration use to offer the statuses that network
 * supports.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;

/**
 * This class represents a presence status.
 *
 */
public final class PresenceStatus {
    private final int            index;

    private final String         code;

    /**
     * Declared before the constants so the counter is initialized before they are created; the
     * instances get indices 0 to 14 in declaration order.
     */
    private static int           instanceCount      = 0;

    public static final PresenceStatus ONLINE   = new PresenceStatus("NLN",
                                                         "%TXT_ONLINE%",
                                                         "status_normal");

    public static final PresenceStatus AWAY   = new PresenceStatus("AWY",
                                                         "%TXT_AWAY%",
                                                         "status_busy");

    public static final PresenceStatus BUSY   = new PresenceStatus("BSY",
                                                         "%TXT_BUSY%",
                                                         "status_busy");

    public static final PresenceStatus BE_RIGHT_BACK = new PresenceStatus("BRB",
                                                         "%TXT_BERIGHTBACK%",
                                                         "status_busy");
    public static final PresenceStatus ON_PHONE = new PresenceStatus("PHN",
                                                         "%TXT_ONPHONE%",
                                                         "status_busy");
    private static PresenceStatus OUT_TO_LUNCH = new PresenceStatus("LUN",
                                                         "%TXT_OUTLUNCH%",
                                                         "status_busy");

    public static final PresenceStatus INVISIBLE = new PresenceStatus("HDN",
                                                        "%TXT_INVISIBLE%",
                                                        "status_offline");

    public static final PresenceStatus OFFLINE = new PresenceStatus("FLN",
                                                        "%TXT_OFFLINE%",
                                                        "status_offline");

    private static PresenceStatus STEPPED_OUT = new PresenceStatus("STO",
                                                        "%TXT_STEPPEDOUT%",
                                                        "status_busy");
    private static PresenceStatus NOT_AT_DESK = new PresenceStatus("NAD",
                                                        "%TXT_NOTATDESK%",
                                                        "status_busy");

    private static PresenceStatus NOT_AT_HOME = new PresenceStatus("NAH",
                                                        "%TXT_NOTATHOME%",
                                                        "status_busy");

    private static PresenceStatus NOT_IN_OFFICE = new PresenceStatus("NIO",
                                                        "%TXT_NOTINOFF%",
                                                        "status_busy");

    private static PresenceStatus ON_VACATION = new PresenceStatus("ONV",
                                                        "%TXT_ONVACATION%",
                                                        "status_busy");

    public static final PresenceStatus CUSTOM = new PresenceStatus("CUS",
                                                        "",
                                                        "status_normal");
    public static final PresenceStatus CUSTOM_BUSY = new PresenceStatus("CUB",
                                                        "",
                                                        "status_busy");

    // rows after the first are indexed by network ordinal + 1; the last row is used without a network
    private static final PresenceStatus[][] statusTable = new PresenceStatus[][] {
        // all statuses
        {
                PresenceStatus.ONLINE, PresenceStatus.AWAY, PresenceStatus.BUSY,
                PresenceStatus.BE_RIGHT_BACK,
                PresenceStatus.ON_PHONE, PresenceStatus.OUT_TO_LUNCH,
                PresenceStatus.INVISIBLE, PresenceStatus.STEPPED_OUT,
                PresenceStatus.NOT_AT_DESK,
                PresenceStatus.NOT_AT_HOME, PresenceStatus.NOT_IN_OFFICE,
                PresenceStatus.ON_VACATION, PresenceStatus.OFFLINE,
                PresenceStatus.CUSTOM, PresenceStatus.CUSTOM_BUSY
        },
        {
                PresenceStatus.ONLINE, PresenceStatus.AWAY, PresenceStatus.BUSY,
                PresenceStatus.BE_RIGHT_BACK,
                PresenceStatus.ON_PHONE, PresenceStatus.OUT_TO_LUNCH,
                PresenceStatus.INVISIBLE, PresenceStatus.OFFLINE
        },
        {
                PresenceStatus.ONLINE, PresenceStatus.STEPPED_OUT,
                PresenceStatus.BUSY, PresenceStatus.BE_RIGHT_BACK,
                PresenceStatus.NOT_AT_DESK, PresenceStatus.NOT_AT_HOME,
                PresenceStatus.NOT_IN_OFFICE, PresenceStatus.ON_VACATION,
                PresenceStatus.INVISIBLE, PresenceStatus.OFFLINE
        },
        { PresenceStatus.ONLINE, PresenceStatus.AWAY, PresenceStatus.OFFLINE },
        {
                PresenceStatus.ONLINE, PresenceStatus.AWAY, PresenceStatus.BUSY,
                PresenceStatus.OFFLINE
        },
        { PresenceStatus.ONLINE, PresenceStatus.AWAY, PresenceStatus.OFFLINE },
        { PresenceStatus.ONLINE, PresenceStatus.AWAY, PresenceStatus.OFFLINE },
        { PresenceStatus.ONLINE, PresenceStatus.BUSY, PresenceStatus.BE_RIGHT_BACK,
            PresenceStatus.ON_PHONE,  PresenceStatus.AWAY, PresenceStatus.INVISIBLE }
    };

    /**
     * Returns the shared array itself, so changes made by a caller are seen everywhere.
     */
    static PresenceStatus[][] getStatusTable() {
        return statusTable;
    }

    private final String         name;

    private final String         iconName;

    private PresenceStatus(final String code, final String name,
            final String iconName) {
        this.index = instanceCount++;
        this.code = code;
        this.name = name;
        this.iconName = iconName;
    }

    /**
     * Each call returns a new enumeration starting at the first status of the network's row.
     */
    public static Enumeration statusEnumeration(final Network network) {
        return new PresenceStatusEnumeration(network);
    }

    /**
     * Searches only row 0 in order; "BSY" returns BUSY. A null code matches nothing and also
     * yields ONLINE.
     */
    public static PresenceStatus fromCode(final String code) {
        for (int i = 0; i < statusTable[0].length; i++) {
            if (statusTable[0][i].getCode().equals(code)) {
                return statusTable[0][i];
            }
        }
        // unknown code: fall back to online
        return PresenceStatus.ONLINE;
    }

    public final String getCode() {
        return this.code;
    }

    /**
     * The stored name is a localization key that is resolved on each call.
     */
    public final String getName() {
        return UiToolkit.getInstance().lookup(this.name);
    }

    public final String getIconName() {
        return this.iconName;
    }

    /**
     * A network with ordinal 2 uses row 3, {ONLINE, AWAY, OFFLINE}, so statusAt(1, network) is
     * AWAY and statusAt(5, network) falls back to ONLINE. A null network uses the last row.
     */
    public static PresenceStatus statusAt(final int i, final Network network) {
        final int pos = (network != null) ? (network.getOrdinal() + 1)
                : (PresenceStatus.statusTable.length - 1);
        if (PresenceStatus.statusTable[pos].length > i) {
            return PresenceStatus.statusTable[pos][i];
        }
        return PresenceStatus.ONLINE;
    }

}
