/*
 * Holds one UI event with final fields: a source component, an integer type, data and optional
 * extra data, passed to a UiEventListener. Type ids come from a static counter while the class
 * initializes, in declaration order, so each EVENT_n holds n and the named ids fill the gaps (EXIT
 * is 2, DIALOG_OK 6). The later alias block reuses those ids under screen-specific names, so
 * several names share one value and a listener cannot tell them apart. Equality compares type,
 * extra, data and source, while the hash code mixes only type, data and extra.
 */
package unnamed;

/**
 * The <code>UiEvent</code> class represents a disposable event that carries the source component, a type,
 * the event data and optional extra data.
 *
 */
public final class UiEvent {

    /**
     * Event counter used to generate an unique ID for all subtypes of the
     * <code>UiEvent</code> object by incrementing it before assigning its
     * value to the event ID field.
     */
    private static int eventCounter = 0;

    /**
     * This is the first id handed out. The counter starts at 0 and nextEventId pre-increments it,
     * so this is 1. The initializers run in textual order, so inserting or moving a line here
     * renumbers every id below it.
     */
    public static final int EVENT_1 = nextEventId();

    /**
     * ID representing the exit event. */
    public static final int EXIT = nextEventId();

    public static final int EVENT_3 = nextEventId();

    /**
     * Value 4; the named ids from here through PICTURE_FROM_PHONE_MEMORY take 4 to 13 in order.
     */
    public static final int MENU_SELECT = nextEventId();

    public static final int MENU_CLOSE = nextEventId();

    public static final int DIALOG_OK = nextEventId();

    public static final int DIALOG_CANCEL = nextEventId();

    public static final int DIALOG_YES = nextEventId();

    public static final int DIALOG_NO = nextEventId();

    public static final int DIALOG_DONT_SHOW = nextEventId();

    public static final int DIALOG_VISIT_AD = nextEventId();

    public static final int PICTURE_FROM_CAMERA = nextEventId();

    public static final int PICTURE_FROM_PHONE_MEMORY = nextEventId();

    public static final int EVENT_14 = nextEventId();

    public static final int EVENT_15 = nextEventId();

    public static final int EVENT_16 = nextEventId();

    public static final int EVENT_17 = nextEventId();

    public static final int EVENT_18 = nextEventId();

    public static final int EVENT_19 = nextEventId();

    public static final int EVENT_20 = nextEventId();

    public static final int EVENT_21 = nextEventId();

    public static final int EVENT_22 = nextEventId();

    public static final int EVENT_23 = nextEventId();

    public static final int EVENT_24 = nextEventId();

    public static final int EVENT_25 = nextEventId();

    public static final int EVENT_26 = nextEventId();

    public static final int EVENT_27 = nextEventId();

    public static final int EVENT_28 = nextEventId();

    public static final int EVENT_29 = nextEventId();

    public static final int EVENT_30 = nextEventId();

    public static final int EVENT_31 = nextEventId();

    public static final int EVENT_32 = nextEventId();

    public static final int EVENT_33 = nextEventId();

    public static final int EVENT_34 = nextEventId();

    public static final int EVENT_35 = nextEventId();

    public static final int EVENT_36 = nextEventId();

    public static final int EVENT_37 = nextEventId();

    public static final int EVENT_38 = nextEventId();

    public static final int EVENT_39 = nextEventId();

    public static final int EVENT_40 = nextEventId();

    /**
     * Gets 41, between EVENT_40 and EVENT_42, so the numbered names keep matching their values.
     */
    public static final int DIALOG_RETRY_CONNECTION = nextEventId();

    public static final int EVENT_42 = nextEventId();

    public static final int EVENT_43 = nextEventId();

    /**
     * Value 44.
     */
    public static final int DIALOG_GOTO = nextEventId();

    public static final int EVENT_45 = nextEventId();

    public static final int EVENT_46 = nextEventId();

    /**
     * DIALOG_RETRY is 47 and DIALOG_QUIT below it is 48.
     */
    public static final int DIALOG_RETRY = nextEventId();

    public static final int DIALOG_QUIT = nextEventId();

    public static final int EVENT_49 = nextEventId();

    public static final int EVENT_50 = nextEventId();

    public static final int EVENT_51 = nextEventId();

    public static final int EVENT_52 = nextEventId();

    public static final int EVENT_53 = nextEventId();

    public static final int EVENT_54 = nextEventId();

    public static final int EVENT_55 = nextEventId();

    public static final int EVENT_56 = nextEventId();

    public static final int EVENT_57 = nextEventId();

    public static final int EVENT_58 = nextEventId();

    public static final int EVENT_59 = nextEventId();

    public static final int EVENT_60 = nextEventId();

    public static final int EVENT_61 = nextEventId();

    public static final int EVENT_62 = nextEventId();

    public static final int EVENT_63 = nextEventId();

    public static final int EVENT_64 = nextEventId();

    public static final int EVENT_65 = nextEventId();

    public static final int EVENT_66 = nextEventId();

    public static final int EVENT_67 = nextEventId();

    public static final int EVENT_68 = nextEventId();

    public static final int EVENT_69 = nextEventId();

    public static final int EVENT_70 = nextEventId();

    public static final int EVENT_71 = nextEventId();

    public static final int EVENT_72 = nextEventId();

    public static final int EVENT_73 = nextEventId();

    public static final int EVENT_74 = nextEventId();

    public static final int EVENT_75 = nextEventId();

    public static final int EVENT_76 = nextEventId();

    public static final int EVENT_77 = nextEventId();

    public static final int EVENT_78 = nextEventId();

    public static final int EVENT_79 = nextEventId();

    /**
     * SMS_SENT is 80 and SMS_FAILED is 81.
     */
    public static final int SMS_SENT = nextEventId();

    public static final int SMS_FAILED = nextEventId();

    public static final int EVENT_82 = nextEventId();

    public static final int EVENT_83 = nextEventId();

    public static final int EVENT_84 = nextEventId();

    public static final int EVENT_85 = nextEventId();

    public static final int EVENT_86 = nextEventId();

    public static final int EVENT_87 = nextEventId();

    public static final int EVENT_88 = nextEventId();

    /**
     * Value 89.
     */
    public static final int HELP = nextEventId();

    public static final int EVENT_90 = nextEventId();

    public static final int EVENT_91 = nextEventId();

    public static final int EVENT_92 = nextEventId();

    public static final int EVENT_93 = nextEventId();

    public static final int EVENT_94 = nextEventId();

    public static final int EVENT_95 = nextEventId();

    public static final int EVENT_96 = nextEventId();

    public static final int EVENT_97 = nextEventId();

    public static final int EVENT_98 = nextEventId();

    public static final int EVENT_99 = nextEventId();

    public static final int EVENT_100 = nextEventId();

    public static final int EVENT_101 = nextEventId();

    public static final int EVENT_102 = nextEventId();

    public static final int EVENT_103 = nextEventId();

    public static final int EVENT_104 = nextEventId();

    public static final int EVENT_105 = nextEventId();

    public static final int EVENT_106 = nextEventId();

    public static final int EVENT_107 = nextEventId();

    public static final int EVENT_108 = nextEventId();

    public static final int EVENT_109 = nextEventId();

    public static final int EVENT_110 = nextEventId();

    public static final int EVENT_111 = nextEventId();

    /**
     * Last counter-assigned id, 112. nextEventId is private and only called by these initializers,
     * so eventCounter stays at 112 afterwards.
     */
    public static final int EVENT_112 = nextEventId();

    /*
     * Names under which the screens and menus send the ids above. They are not compile-time
     * constants, so they cannot label a switch case.
     */

    /*
     * Soft keys of the first-run, sign-in and error screens (the connection-error keys are those of
     * the PopupManager dialog with the same labels).
     */
    public static final int NOTICE_OK = EVENT_3;
    /**
     * The order is reversed: LEFT_KEY is 16 and RIGHT_KEY is 14.
     */
    public static final int LEFT_KEY = EVENT_16;
    public static final int RIGHT_KEY = EVENT_14;
    public static final int GOTO = DIALOG_GOTO;
    public static final int RETRY_CONNECTION = DIALOG_RETRY_CONNECTION;
    public static final int QUIT_ERROR = DIALOG_QUIT;
    public static final int RETRY = DIALOG_RETRY;
    /**
     * Same value as EXIT, which is 2, so a listener matching EXIT also reacts to this key.
     */
    public static final int QUIT_OFFLINE = EXIT;
    public static final int CONNECT = EVENT_45;
    public static final int WAITING_CANCEL = EVENT_24;
    public static final int REQUEST_CANCEL = EVENT_30;
    public static final int PROGRESS_CANCEL = EVENT_26;
    public static final int CONFIRM_OK = EVENT_25;
    public static final int CONFIRM_YES = EVENT_36;
    public static final int CONFIRM_CANCEL = EVENT_37;
    public static final int INFO_BACK = EVENT_27;
    public static final int BROWSER_BACK = EVENT_42;
    public static final int NETWORK_CANCEL = EVENT_43;
    public static final int ABOUT = EVENT_38;
    public static final int SWITCH_USER = EVENT_29;
    /**
     * EVENT_SWITCH_USER, SWITCH_USER and EVENT_29 are all 29. An alias must be declared after the
     * constant it copies, because a simple-name forward reference in a static initializer does not
     * compile.
     */
    public static final int EVENT_SWITCH_USER = SWITCH_USER;
    public static final int SIGN_IN = EVENT_51;
    public static final int SELECT_NETWORK = EVENT_103;
    public static final int OPEN_LOGIN_NETWORK = EVENT_104;
    public static final int SUBMIT_AGE_GENDER = EVENT_106;
    public static final int SKIP_AGE_GENDER = EVENT_107;
    public static final int CAMERA_SNAP = EVENT_18;
    public static final int CAMERA_CANCEL = EVENT_19;
    public static final int CAPTURE_SNAP = EVENT_39;
    public static final int CAPTURE_CANCEL = EVENT_40;
    public static final int SNAPSHOT_TAKEN = EVENT_74;

    /* Soft keys and options of the contact list, chats and their panels. */
    public static final int SETTINGS = EVENT_65;
    public static final int LOGOUT = EVENT_46;
    /**
     * EVENT_LOGOUT, LOGOUT and EVENT_46 all hold 46.
     */
    public static final int EVENT_LOGOUT = LOGOUT;
    public static final int MINIMIZE = EVENT_52;
    /**
     * Value 95.
     */
    public static final int NO_ACTION = EVENT_95;
    public static final int VISIT_AD = DIALOG_VISIT_AD;
    public static final int TOGGLE_GROUP = EVENT_54;
    public static final int ADD_BUDDY = EVENT_49;
    public static final int ADD_BUDDY_CONFIRM = EVENT_72;
    public static final int ADD_BUDDY_BACK = EVENT_73;
    public static final int SMS_A_FRIEND = EVENT_50;
    public static final int SMS_SEND = EVENT_78;
    public static final int SMS_BACK = EVENT_79;
    public static final int VIEW_PROFILE = EVENT_59;
    public static final int PROFILE_BACK = EVENT_71;
    public static final int TOGGLE_BLOCK = EVENT_62;
    public static final int DELETE_CONTACT = EVENT_63;
    public static final int CHAT = EVENT_20;
    /**
     * EVENT_CONTACT and CHAT are both 20.
     */
    public static final int EVENT_CONTACT = CHAT;
    public static final int SEND_TEXT_MESSAGE = EVENT_60;
    public static final int SEND_OFFLINE_MESSAGE = EVENT_64;
    public static final int SEND_MESSAGE = EVENT_15;
    /**
     * EVENT_SEND_TEXT equals SEND_MESSAGE, which is 15. It is distinct from SEND_TEXT_MESSAGE,
     * which is 60.
     */
    public static final int EVENT_SEND_TEXT = SEND_MESSAGE;
    public static final int DELETE_MESSAGE = EVENT_111;
    public static final int SEND_NUDGE = EVENT_99;
    public static final int SEND_IMAGE = EVENT_100;
    public static final int DOWNLOAD_FILE = EVENT_110;
    public static final int INSERT_EMOTICON = EVENT_101;
    public static final int EMOTICON_SELECT = EVENT_66;
    public static final int EMOTICON_BACK = EVENT_67;
    public static final int INSERT_QUICKTEXT = EVENT_105;
    public static final int QUICKTEXT_INSERT = EVENT_70;
    public static final int QUICKTEXT_EDIT = EVENT_68;
    public static final int QUICKTEXT_BACK = EVENT_69;
    public static final int INVITE = EVENT_61;
    public static final int INVITE_CONFIRM = EVENT_76;
    public static final int INVITE_BACK = EVENT_77;
    public static final int VIEW_PARTICIPANTS = EVENT_108;
    public static final int PARTICIPANTS_BACK = EVENT_98;
    public static final int CLOSE_CHAT = EVENT_109;
    public static final int FILE_OPEN = EVENT_82;
    public static final int FILE_REFRESH = EVENT_83;
    public static final int FILE_CANCEL = EVENT_84;
    public static final int PROMO_MORE = EVENT_97;
    public static final int PROMO_CLOSE = EVENT_96;

    /* Lifestream soft keys and options. */
    public static final int LIFESTREAM_REFRESH = EVENT_92;
    public static final int VIEW_DETAILS = EVENT_93;
    /**
     * POST_SELECTED and VIEW_DETAILS are both 93.
     */
    public static final int POST_SELECTED = VIEW_DETAILS;
    public static final int VIEW_POST = EVENT_86;
    /**
     * TEXT_POST_SELECTED and VIEW_POST are both 86.
     */
    public static final int TEXT_POST_SELECTED = VIEW_POST;
    public static final int DETAILS_BACK = EVENT_91;
    public static final int OPEN_ATTACHMENT = EVENT_85;
    public static final int LIKE = EVENT_28;
    public static final int UNLIKE = EVENT_88;
    public static final int MENU_BACK = EVENT_102;
    public static final int CLOSE_OPTIONS = EVENT_94;

    /* Settings soft keys and the account list. */
    public static final int CONFIRM_SETTINGS = EVENT_17;
    public static final int CLOSE_SETTINGS = EVENT_87;
    public static final int CLOSE_ABOUT = EVENT_75;
    public static final int CHECK_UPDATE = EVENT_90;
    public static final int SAVE_PRESENCE = EVENT_56;
    public static final int SAVE_NETWORK = EVENT_58;
    public static final int CANCEL_EDIT = EVENT_57;
    public static final int CLOSE_UNSUPPORTED = EVENT_112;
    public static final int CLOSE_ADD_ACCOUNT = EVENT_55;
    /**
     * EVENT_ADD_ACCOUNT is 53, while CLOSE_ADD_ACCOUNT above is 55.
     */
    public static final int EVENT_ADD_ACCOUNT = EVENT_53;
    /**
     * Shares 1, the smallest id, with EVENT_1.
     */
    public static final int EVENT_ACCOUNT_SELECTED = EVENT_1;

    /** Reference to the component that triggered the event. */
    private final UiComponent source;

    /** The type of the event, defined in this class. */
    private final int type;

    /** Object carrying the event data. */
    private final Object data;

    /** Object carrying additional data about the event. */
    private final Object extra;

    /**
     * Constructs a new disposable event with a type and associated data.
     *
     * @param source the component that triggered the event
     * @param type the type of the event
     * @param data the associated data
     */
    public UiEvent(UiComponent source, int type, Object data){
        this.source = source;
        this.type = type;
        this.data = data;
        // Extra is fixed to null here; equals treats it as matching only another null extra, and
        // hashCode counts it as 0.
        this.extra = null;
    }

    /**
     * Constructs a new disposable event with a type and associated data.
     *
     * @param source the component that triggered the event
     * @param type the type of the event
     * @param data the associated data
     * @param extra the extra data object
     */
    public UiEvent(UiComponent source, int type, Object data, Object extra) {
        // No argument is checked, so source, data and extra may all be null.
        this.source = source;
        this.type = type;
        this.data = data;
        this.extra = extra;
    }

    /**
     * Returns the source (the originator) of the event.
     *
     * @return the source of the event
     * @see #getData()
     * @see #getExtra()
     */
    public final UiComponent getSource(){
        return source;
    }

    /**
     * Gets the type of the event.
     *
     * @return the type identifier of the event
     */
    public final int getType(){
        return type;
    }

    /**
     * Returns the associated data (the first data carrier of the event).
     *
     */
    public final Object getData(){
        return data;
    }

    /**
     * Returns the additional data carrier. If the event was constructed without any explicit extra data object, returns
     * <code>null</code>.
     *
     */
    public final Object getExtra(){
        return extra;
    }

    private static int nextEventId() {
        // Pre-increment makes the first id 1, so no event type ever gets 0.
        return ++eventCounter;
    }

    public final String toString() {
        // Prints only the type, for example CEvt [type=6] for DIALOG_OK; source and data are left
        // out.
        return new StringBuffer().append("CEvt [type=").append(type).append("]").toString();
    }

    public final boolean equals(final Object aRhs) {
        if (this == aRhs) {
            return true;
        }

        // The class is final, so this check accepts only UiEvent instances, and null is rejected
        // before the cast.
        if (aRhs == null || getClass() != aRhs.getClass()) {
            return false;
        }

        final UiEvent rhs = (UiEvent)aRhs;

        if (type != rhs.type) {
            return false;
        }

        // Two nulls count as equal and one null as different; otherwise the extra object's own
        // equals decides.
        if (extra != null ? !extra.equals(rhs.extra) : rhs.extra != null) {
            return false;
        }

        if (data != null ? !data.equals(rhs.data) : rhs.data != null) {
            return false;
        }

        // The source is compared last, with the same null rules, using the source's equals.
        if (source != null ? !source.equals(rhs.source) : rhs.source != null) {
            return false;
        }

        return true;
    }

    public final int hashCode() {
        // The source is left out of the hash, yet equal events still get equal hashes, because
        // equality also requires equal type, data and extra. For example, type 6 with no data and
        // no extra gives 31 * (31 * 6) = 5766.
        int result = type;
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + (extra != null ? extra.hashCode() : 0);
        return result;
    }
}
