/*
 * A typed set of screen identifiers in the pre-enum pattern: each constant takes a sequential
 * ordinal from a static counter and is put in a Hashtable under that ordinal, which elements()
 * exposes. The second block adds alias names that refer to the same instances, so they add no
 * entries and compare equal by reference with their originals. Textual order matters because
 * static fields initialise top to bottom.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ScreenId {
    /**
     * Must stay declared above the constants, because each constructor call puts into this table
     * while the class initialises.
     */
    private static final Hashtable registry = new Hashtable();
    public static final ScreenId TAB = new ScreenId("tab");
    public static final ScreenId EDIT_TEXT = new ScreenId("edittext");
    public static final ScreenId SETTINGS = new ScreenId("settings");
    public static final ScreenId ABOUT_PANEL = new ScreenId("aboutpanel");
    private static ScreenId SEND_SMS = new ScreenId("send_sms");
    public static final ScreenId CT_IN_PROGRESS = new ScreenId("ct_inprogress");
    public static final ScreenId LANG = new ScreenId("lang");
    public static final ScreenId LANG_INSTALL = new ScreenId("langinstall");
    public static final ScreenId EA_SIGNIN = new ScreenId("ea_signin");
    public static final ScreenId LOGIN_FAILED = new ScreenId("login_failed");
    public static final ScreenId DP_VIEW = new ScreenId("dp_view");
    public static final ScreenId EMODL_CHECK = new ScreenId("emodl_check");
    public static final ScreenId EMODL_SURE = new ScreenId("emodl_sure");
    public static final ScreenId CT_FAILED = new ScreenId("ct_failed");
    public static final ScreenId TAKE_PICTURE = new ScreenId("takepicture");
    public static final ScreenId KEYTEST_WARNING = new ScreenId("keytest_warning");
    public static final ScreenId KEYTEST_LEFT = new ScreenId("keytest_left");
    public static final ScreenId KEYTEST_RIGHT = new ScreenId("keytest_right");
    public static final ScreenId SELECT_NETWORK = new ScreenId("select_network");
    public static final ScreenId HELP_PANEL = new ScreenId("helppanel");
    public static final ScreenId LOGIN_NETWORK = new ScreenId("login_network");
    public static final ScreenId LOGIN_NETWORK_SPINNER = new ScreenId("login_network_spinner");
    public static final ScreenId AGE_GENDER = new ScreenId("age_gender");
    public static final ScreenId FULLSCREEN_PICTURE = new ScreenId("fullscreen_picture");
    /*
     * Names under which the screens are shown and their soft keys set.
     */
    public static final ScreenId MAIN = TAB;
    public static final ScreenId COMPOSE = EDIT_TEXT;
    public static final ScreenId LOGIN = EA_SIGNIN;
    public static final ScreenId NOTICE = KEYTEST_WARNING;
    public static final ScreenId LEFT_KEY_PROMPT = KEYTEST_LEFT;
    public static final ScreenId RIGHT_KEY_PROMPT = KEYTEST_RIGHT;
    public static final ScreenId REQUEST = CT_IN_PROGRESS;
    public static final ScreenId CONNECTION_ERROR = CT_FAILED;
    public static final ScreenId CONFIRM_CHANGE = LANG;
    public static final ScreenId PROGRESS = LANG_INSTALL;
    public static final ScreenId RETRY_PROMPT = LOGIN_FAILED;
    public static final ScreenId QUIT = SELECT_NETWORK;
    public static final ScreenId NETWORK = LOGIN_NETWORK;
    public static final ScreenId WAITING = LOGIN_NETWORK_SPINNER;
    public static final ScreenId BROWSER = ABOUT_PANEL;
    public static final ScreenId INFO = HELP_PANEL;
    public static final ScreenId CONFIRM = EMODL_SURE;
    public static final ScreenId CAMERA = DP_VIEW;
    public static final ScreenId IMAGE_CAPTURE = TAKE_PICTURE;
    public static final ScreenId AVATAR = FULLSCREEN_PICTURE;
    /**
     * This initialiser runs after all constants above are built, so during their construction the
     * counter is read from its default 0 and hands out ordinals 0 to 23 to the 24 constants; only
     * then is it set back to 0.
     */
    private static int nextOrdinal = 0;
    /**
     * The field initialiser reads and bumps the shared counter before the constructor body runs,
     * so ordinal is already set when it is used as the registry key.
     */
    private final int ordinal = nextOrdinal++;
    private final String name;

    private ScreenId(String name) {
        this.name = name;
        // Keyed by the boxed ordinal; since each constant gets a distinct ordinal, the table holds
        // one entry per constant.
        registry.put(new Integer(this.ordinal), this);
    }

    /**
     * Hashtable enumeration order is unspecified, so callers cannot rely on declaration order.
     */
    public static Enumeration elements() {
        return registry.elements();
    }

    public final String getName() {
        return this.name;
    }

    public final String toString() {
        return this.name;
    }
}
