/*
 * Validates the fields of a signup form, recording each field's outcome as a state through
 * setIndex and a localized message through setTitle2. Fields are told apart by their toString
 * name, and they are checked only when the widget returned by getProgressBar prints as
 * "ea_signup". A username that passes the local checks is queued in a shared static list and sent
 * to the connection manager as an availability request; applyUsernameError later sets the outcome
 * for a queued field. findFirstError walks a widget tree, validates open fields that are still
 * unchecked and returns the first one in error.
 */
package unnamed;

import com.ralnerex.messenger.MessengerCore;
import com.ralnerex.messenger.UiManager;

import java.util.Vector;

public final class SignupValidator {

    /**
     * Username fields waiting for an availability answer; shared by every form and emptied by
     * clearPending.
     */
    private static Vector pendingFields = new Vector();

    /**
     * States used here: 0 means validate again, 1 is an error and 2 is valid; 3 is set first and
     * left in place for fields outside the signup form and for a username waiting for its answer.
     */
    public static void validateField(final ContactView cur) {
        // Runs only for a field in state 0; any other state is kept.
        if (cur.getCount() != 0) {
            return;
        }

        // Clears any earlier message and marks the field 3 before deciding.
        cur.setTitle2(null);
        cur.setIndex(3);
        final Widget tab = cur.getProgressBar();
        if (!"ea_signup".equals(tab.toString())) {
            return;
        }

        if ("username".equals(cur.toString())) {

            final String username = ((TextInputField) cur).getText();
            // Empty text is an error. If a given character appears after the first position, the
            // text is cut before it and the field returns to state 0 with a hint and regains
            // focus. Lengths outside 5 to 20 are errors, and any other name goes to the server.
            if (username.equals("")) {
                cur.setTitle2(UiManager.getInstance().localize("%TXT_USERNAME_EMPTY%"));
                cur.setIndex(1);
            } else if (username.indexOf(64) > 0) {
                ((TextInputField) cur).setText(username.substring(0, username.indexOf(64)));
                // State 0 makes the shortened name get validated again on the next pass.
                cur.setIndex(0);
                cur.setTitle2(UiManager.getInstance().localize("%TXT_LOGINNAME_EMAIL%"));
                ((TextInputField) cur).setPaintBackground(true);
                MessengerCore.getInstance2().getDisplay().focusWidget((Widget) cur, false);
            } else if (username.length() < 5 || username.length() > 20) {
                cur.setTitle2(UiManager.getInstance().localize("%TXT_LOGINNAME_LENGTH%"));
                cur.setIndex(1);
            } else {
                // The field stays in state 3 until applyUsernameError or removePending changes it.
                pendingFields.addElement(cur);
                final Vector events;
                (events = MessengerCore.getInstance2().getEvents()).removeAllElements();
                // The event list was emptied first, so this availability request is its only
                // entry; the connection manager is created if needed before use.
                MessengerCore.getInstance2().ensureConnectionManager();
                events.addElement(MessengerCore.getInstance2().getConnectionManager().checkAvailability(username));
            }
        } else if ("password".equals(cur.toString())) {

            final String password = ((TextInputField) cur).getText();
            // Lengths from 6 to 16, inclusive, pass.
            if (password.length() < 6 || password.length() > 16) {
                cur.setTitle2(UiManager.getInstance().localize("%TXT_PASSWORD_LENGTH%"));
                cur.setIndex(1);
            } else {
                cur.setIndex(2);
            }
        } else if ("password2".equals(cur.toString())) {

            final TextInputField password1 = (TextInputField) tab.findChild("password");
            if (!password1.getText().equals(((TextInputField) cur).getText())) {
                cur.setTitle2(UiManager.getInstance().localize("%TXT_INVALID_PASSWORDS%"));
                cur.setIndex(1);
            } else if (password1.getCount() != 2) {
                cur.setIndex(0);
            } else {
                cur.setIndex(2);
            }
        } else if ("email".equals(cur.toString())) {
            // Validate email
            final String email = ((TextInputField) cur).getText();

            if (isValidEmail(email)) {
                cur.setIndex(2);
            } else {
                cur.setIndex(1);
                cur.setTitle2(UiManager.getInstance().localize("%TXT_INVALID_EMAIL%"));
            }
        } else if ("gender".equals(cur.toString())) {

            if (((RadioGroup) cur).getValue() != null) {
                cur.setIndex(2);
            } else {
                cur.setIndex(1);
                cur.setTitle2(UiManager.getInstance().localize("%TXT_CHOOSE_GENDER%"));
            }
        } else if ("age".equals(cur.toString())) {

            Integer age = null;
            try {
                // Text that is not a number makes parseInt throw and leaves age null; "0" and
                // "abc" fail, while "42" falls in the 1 to 99 range and passes.
                age = new Integer(Integer.parseInt(((TextInputField) cur).getText()));
            } catch (Exception e) {
            }
            if (age != null && age.intValue() >= 1 && age.intValue() <= 99) {
                cur.setIndex(2);
            } else {
                cur.setIndex(1);
                cur.setTitle2(UiManager.getInstance().localize("%TXT_AGE_INVALID%"));
            }
        } else {
            // Fields with any other name pass without checks.
            cur.setIndex(2);
        }
    }

    /**
     * Resets every queued username field to state 0 so each is checked again, then forgets them
     * all.
     */
    public static void clearPending() {
        for (int i = 0; i < pendingFields.size(); ++i) {
            final ContactView field;
            (field = (ContactView) pendingFields.elementAt(i)).setIndex(0);
        }
        pendingFields.removeAllElements();
    }

    /**
     * Acts only on a field that is still queued, belongs to the signup form and is named username.
     * A null error means the name is free, two codes get their own message, and any other code
     * reports the name as taken. The field stays in the queue afterwards.
     */
    public static void applyUsernameError(final ContactView cur, final String error) {
        if (pendingFields.contains(cur) && "ea_signup".equals(cur.getProgressBar().toString()) && "username".equals(cur.toString())) {
            if (error == null) {
                cur.setIndex(2);
            } else if (error.equals("BLACKLISTED")) {
                cur.setIndex(1);
                cur.setTitle2(UiManager.getInstance().localize("%TXT_BLACKLISTED%"));
            } else if (error.equals("LOGINNAME_INVALID")) {
                cur.setIndex(1);
                cur.setTitle2(UiManager.getInstance().localize("%TXT_LOGINNAME_INVALID%"));
            } else {
                cur.setIndex(1);
                cur.setTitle2(UiManager.getInstance().localize("%TXT_USERNAMETAKEN%"));
            }
        }
    }

    /**
     * Depth-first over visible children, where a child's descendants are searched before the child
     * itself. The first error found is kept while the walk continues, so every open field still in
     * state 0 gets validated.
     */
    public static Widget findFirstError(final Widget w) {
        Widget ret = null;
        final Vector children = w.getChildren();

        int i;
        for (i = 0; i < children.size(); ++i) {
            Widget child = (Widget) children.elementAt(i);
            if (child.isVisible()) {
                if (child.getChildren().size() > 0) {
                    Widget found;
                    if ((found = findFirstError(child)) != null && ret == null) {
                        ret = found;
                    }
                }

                // Closed fields are skipped; state 1 or 3 counts as an error, which includes a
                // username still waiting for its answer.
                if (child instanceof ContactView && ((ContactView) child).isOpen()) {
                    switch (((ContactView) child).getCount()) {
                        case 0:
                            validateField((ContactView) child);
                            int count;
                            if (((count = ((ContactView) child).getCount()) == 1 || count == 3) && ret == null) {
                                ret = child;
                            }
                            break;
                        case 1:
                        case 3:
                            if (ret == null) {
                                ret = child;
                            }
                        case 2:
                        default:
                            break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Drops one field from the queue and marks it for validation again.
     */
    public static void removePending(final ContactView cur) {
        pendingFields.removeElement(cur);
        cur.setIndex(0);
    }

    /**
     * Null and lengths outside 5 to 99 fail. A fixed set of characters and consecutive dots are
     * rejected outright, and the address structure is checked after that.
     */
    public static boolean isValidEmail(final String email) {
        if (email != null) {
            if (email.length() < 5 || email.length() >= 100) {
                return false;
            }
            if (email.indexOf(':') != -1) {
                return false;
            }
            if (email.indexOf(38) != -1 || email.indexOf(8364) != -1 || email.indexOf(63) != -1) {
                return false;
            }
            if (email.indexOf(59) != -1 || email.indexOf(33) != -1 || email.indexOf(35) != -1) {
                return false;
            }
            if (email.indexOf(42) != -1 || email.indexOf(47) != -1 || email.indexOf(125) != -1) {
                return false;
            }
            if (email.indexOf(123) != -1 || email.indexOf(93) != -1 || email.indexOf(91) != -1) {
                return false;
            }
            if (email.indexOf(37) != -1 || email.indexOf(96) != -1 || email.indexOf(36) != -1) {
                return false;
            }
            if (email.indexOf('=') != -1 || email.indexOf(43) != -1 || email.indexOf(8356) != -1) {
                return false;
            }
            if (email.indexOf(182) != -1 || email.indexOf(10) != -1 || email.indexOf(124) != -1) {
                return false;
            }
            if (email.indexOf(191) != -1 || email.indexOf(167) != -1 || email.indexOf('\u00a3') != -1 || email.indexOf(60) != -1 || email.indexOf(62) != -1) {
                return false;
            }
            if (email.indexOf(39) != -1 || email.indexOf(34) != -1 || email.indexOf(165) != -1 || email.indexOf(126) != -1) {
                return false;
            }
            if (email.indexOf(164) != -1 || email.indexOf(161) != -1 || email.indexOf(167) != -1 || email.indexOf(166) != -1 || email.indexOf(40) != -1 || email.indexOf(41) != -1) {
                return false;
            }
            if (email.indexOf(94) != -1 || email.indexOf(92) != -1 || email.indexOf(44) != -1) {
                return false;
            }
            if (email.indexOf("..") != -1 || email.trim().indexOf(32) != -1) {
                return false;
            }

            final int atPos = email.indexOf('@');
            if (atPos <= 0 || atPos + 1 >= email.length() || email.indexOf('@', atPos + 1) != -1) {
                return false;
            }

            // A dot may not start or end the address or sit directly on either side of the '@'.
            if (email.charAt(0) == '.' || email.charAt(email.length() - 1) == '.' ||
                email.charAt(atPos + 1) == '.' || email.charAt(atPos - 1) == '.') {
                return false;
            }
            // The domain needs a dot, and its last dot needs at least two characters after it.
            final int lastDotPos = email.lastIndexOf('.');
            return lastDotPos >= atPos + 2 &&
                   lastDotPos < email.length() - 2;
        }
        return false;
    }
}
