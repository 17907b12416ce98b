/*
 * Defines a fixed set of presence statuses, each holding a three-letter protocol code, a text key
 * resolved at display time, and an icon name. All of them are created once in the static
 * initializer and arranged into statusGroups: group 0 lists every status and is what fromCode
 * searches, while the later groups are the subsets that StatusEnumerator walks, chosen by a
 * network's ordinal plus one or by the last group when no network is given.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;

public final class Status {
    /**
     * Counts constructor calls; the static initializer creates fifteen instances.
     */
    private static int instanceCount;
    public static final Status online;
    public static final Status away;
    public static final Status busy;
    public static final Status beRightBack;
    public static final Status onPhone;
    private static Status outToLunch;
    public static final Status invisible;
    public static final Status offline;
    private static Status steppedOut;
    private static Status notAtDesk;
    private static Status notAtHome;
    private static Status notInOffice;
    private static Status onVacation;
    public static final Status customOnline;
    public static final Status customBusy;
    /**
     * Shared by fromCode, fromIndex and StatusEnumerator; the last row is the default list when
     * there is no network.
     */
    private static final Status[][] statusGroups;
    private final String code;
    private final String name;
    private final String iconName;

    static {
        online = new Status("NLN", "%TXT_ONLINE%", "status_normal");
        away = new Status("AWY", "%TXT_AWAY%", "status_busy");
        busy = new Status("BSY", "%TXT_BUSY%", "status_busy");
        beRightBack = new Status("BRB", "%TXT_BERIGHTBACK%", "status_busy");
        onPhone = new Status("PHN", "%TXT_ONPHONE%", "status_busy");
        outToLunch = new Status("LUN", "%TXT_OUTLUNCH%", "status_busy");
        invisible = new Status("HDN", "%TXT_INVISIBLE%", "status_offline");
        offline = new Status("FLN", "%TXT_OFFLINE%", "status_offline");
        steppedOut = new Status("STO", "%TXT_STEPPEDOUT%", "status_busy");
        notAtDesk = new Status("NAD", "%TXT_NOTATDESK%", "status_busy");
        notAtHome = new Status("NAH", "%TXT_NOTATHOME%", "status_busy");
        notInOffice = new Status("NIO", "%TXT_NOTINOFF%", "status_busy");
        onVacation = new Status("ONV", "%TXT_ONVACATION%", "status_busy");
        customOnline = new Status("CUS", "", "status_normal");
        customBusy = new Status("CUB", "", "status_busy");
        statusGroups = new Status[][]{{online, away, busy, beRightBack, onPhone, outToLunch, invisible, steppedOut, notAtDesk, notAtHome, notInOffice, onVacation, offline, customOnline, customBusy}, {online, away, busy, beRightBack, onPhone, outToLunch, invisible, offline}, {online, steppedOut, busy, beRightBack, notAtDesk, notAtHome, notInOffice, onVacation, invisible, offline}, {online, away, offline}, {online, away, busy, offline}, {online, away, offline}, {online, away, offline}, {online, away, offline}, {online, busy, beRightBack, onPhone, away, invisible}};
    }

    private Status(String code, String name, String iconName) {
        ++instanceCount;
        this.code = code;
        this.name = name;
        this.iconName = iconName;
    }

    public static Enumeration enumerateStatuses(Network network) {
        return new StatusEnumerator((Network) null);
    }

    /**
     * Scans group 0 only; an unknown or null code matches nothing and yields online.
     */
    public static Status fromCode(String code) {
        for (int i = 0; i < statusGroups[0].length; i++) {
            Status status;
            if ((status = statusGroups[0][i]).code.equals(code)) {
                return statusGroups[0][i];
            }
        }

        return online;
    }

    public final String getCode() {
        return this.code;
    }

    /**
     * The stored name is a text key resolved through UiToolkit; the two custom statuses hold an
     * empty key.
     */
    public final String getName() {
        return UiToolkit.getInstance().lookup(this.name);
    }

    public final String getIconName() {
        return this.iconName;
    }

    /**
     * Looks up position i in the last group, the same one StatusEnumerator walks with no network;
     * an i at or past its six entries yields online.
     */
    public static Status fromIndex(int i, Network network) {
        int lastGroup = statusGroups.length - 1;
        if (statusGroups[lastGroup].length > i) {
            return statusGroups[lastGroup][i];
        } else {
            return online;
        }
    }

    /**
     * Hands out the shared array itself, so callers must not modify it.
     */
    static Status[][] getStatusGroups() {
        return statusGroups;
    }
}
