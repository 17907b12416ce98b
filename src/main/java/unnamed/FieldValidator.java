/*
 * Validates form fields by state. validate runs the rules only on fields in state 0; it first sets
 * them to 3, then to 1 with a looked-up message when a rule fails, or to 2 when it passes. The
 * rules pick a field by its component's toString and its own toString, then cast it to the
 * matching item type. reset puts a field back to state 0 so it can be checked again. isValidEmail
 * is a standalone syntax check.
 */
package unnamed;

import java.util.Vector;

public final class FieldValidator {
    private static Vector registry = new Vector();

    public static void validate(ValidatedField field) {
        // Fields in any other state are skipped until reset is called on them.
        if (field.getState() == 0) {
            field.setError(null);
            // State 3 remains when no rule below matches the field's names.
            field.setState(3);
            applyRules(field);
        }
    }

    private static void applyRules(ValidatedField field) {
        // Both names come from toString, so they must match these literals exactly.
        String group = field.getComponent().toString();
        String fieldName = field.toString();
        if ("age_gender".equals(group)) {
            if ("gender".equals(fieldName)) {
                // Each cast assumes the named field has that item type; any other type throws
                // ClassCastException.
                if (((RadioGroupItem) field).getValue() == null) {
                    field.setState(1);
                    field.setError(com.ralnerex.messenger.UiToolkit.getInstance().lookup("%TXT_CHOOSE_GENDER%"));
                } else {
                    field.setState(2);
                }
            } else if ("age".equals(fieldName)) {
                Integer num = null;
                try {
                    // Any parse failure leaves num null. Accepted ages are 1 to 99, so 0 and 100
                    // both fail.
                    num = new Integer(Integer.parseInt(((InputItem) field).getText()));
                } catch (Exception e) {
                }
                if (num == null || num.intValue() < 1 || num.intValue() > 99) {
                    field.setState(1);
                    field.setError(com.ralnerex.messenger.UiToolkit.getInstance().lookup("%TXT_AGE_INVALID%"));
                } else {
                    field.setState(2);
                }
            } else if ("ratings".equals(fieldName)) {
                if (((StarRatingItem) field).isZeroRating()) {
                    field.setState(1);
                    field.setError(com.ralnerex.messenger.UiToolkit.getInstance().lookup("%TXT_GIVE_RATING%"));
                } else {
                    field.setState(2);
                }
            }
        } else if ("comment".equals(fieldName)) {
            String text = ((InputItem) field).getText();
            if (text == null || text.trim().length() == 0) {
                field.setState(1);
            } else {
                field.setState(2);
            }
        }
    }

    public static void reset(ValidatedField field) {
        // Drops the field from the registry if it is there, then clears its state.
        registry.removeElement(field);
        field.setState(0);
    }

    public static boolean isValidEmail(String str) {
        int i;
        // Rejects null, lengths outside 5..99, any character from a fixed set, two consecutive
        // dots, and char 32 inside the trimmed text.
        if (str == null || str.length() < 5 || str.length() >= 100 || str.indexOf(58) != -1 || str.indexOf(38) != -1 || str.indexOf(8364) != -1 || str.indexOf(63) != -1 || str.indexOf(59) != -1 || str.indexOf(33) != -1 || str.indexOf(35) != -1 || str.indexOf(42) != -1 || str.indexOf(47) != -1 || str.indexOf(125) != -1 || str.indexOf(123) != -1 || str.indexOf(93) != -1 || str.indexOf(91) != -1 || str.indexOf(37) != -1 || str.indexOf(96) != -1 || str.indexOf(36) != -1 || str.indexOf(61) != -1 || str.indexOf(43) != -1 || str.indexOf(8356) != -1 || str.indexOf(182) != -1 || str.indexOf(10) != -1 || str.indexOf(124) != -1 || str.indexOf(191) != -1 || str.indexOf(167) != -1 || str.indexOf(163) != -1 || str.indexOf(60) != -1 || str.indexOf(62) != -1 || str.indexOf(39) != -1 || str.indexOf(34) != -1 || str.indexOf(165) != -1 || str.indexOf(126) != -1 || str.indexOf(164) != -1 || str.indexOf(161) != -1 || str.indexOf(167) != -1 || str.indexOf(166) != -1 || str.indexOf(40) != -1 || str.indexOf(41) != -1 || str.indexOf(94) != -1 || str.indexOf(92) != -1 || str.indexOf(44) != -1 || str.indexOf("..") != -1 || str.trim().indexOf(32) != -1) {
            return false;
        }
        // Requires exactly one char 64, not first or last, with no dot (char 46) at either side of
        // it and no dot at the start or end of the string.
        int indexOf = str.indexOf(64);
        if (indexOf <= 0 || indexOf + 1 >= str.length() || str.indexOf(64, indexOf + 1) != -1 || str.charAt(0) == '.' || str.charAt(str.length() - 1) == '.' || str.charAt(indexOf + 1) == '.' || str.charAt(indexOf - 1) == '.') {
            return false;
        }
        i = indexOf + 2;
        int indexOf2 = str.lastIndexOf(46);
        // The last dot must be at least two chars after char 64 and have at least two chars after
        // it. Example: length 7 with char 64 at index 1 allows the last dot only at index 3 or 4.
        if (indexOf2 < i || indexOf2 >= str.length() - 2) {
            return false;
        }
        return true;
    }
}
