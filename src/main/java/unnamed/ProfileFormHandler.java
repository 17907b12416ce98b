/*
 * Validates the steps of a profile form and checks e-mail text. validateStep records each step's
 * outcome in its index (2 valid, 1 invalid, 3 when no rule matched) and puts any error text in
 * title2 through UiTheme lookups. removeStep takes a step out of the static pending list and
 * resets its index to 0.
 */
package unnamed;

import java.util.Vector;

import com.ralnerex.messenger.UiTheme;

public final class ProfileFormHandler {
    private static Vector pendingSteps = new Vector();

    public static void validateStep(ListHost step) {
        // Only steps whose getCount is zero are validated; other steps keep their index and
        // message.
        if (step.getCount() == 0) {
            step.setTitle2(null); // clear error message
            // Clearing the message and setting 3 first means that a step matching no rule ends
            // with index 3 and no message.
            step.setIndex(3);
            ListHost stepCopy = step;
            UiComponent currentItem;
            String currentName = (currentItem = step.getCurrentItem()).toString();
            String stepName = stepCopy.toString();
            
            // Steps named gender must be RadioGroups, age and comment steps LabeledTextFields, and
            // ratings steps RatingItems, or the casts throw ClassCastException.
            if ("age_gender".equals(currentName)) {
                if ("gender".equals(stepName)) {
                    String value;
                    if ((value = ((RadioGroup)stepCopy).getValue()) != null) {
                        stepCopy.setIndex(2);
                        return;
                    }
                    
                    stepCopy.setIndex(1);
                    stepCopy.setTitle2(UiTheme.getInstance().getTextOrKey("%TXT_CHOOSE_GENDER%"));
                } else if ("age".equals(stepName)) {
                    Integer age = null;
                    try {
                        age = new Integer(Integer.parseInt(((LabeledTextField)stepCopy).getText()));
                    } catch (Exception e) {}
                    
                    // Accepted ages are 1 to 99; non-numeric or empty text leaves age null and
                    // fails.
                    if (age != null && age.intValue() > 0 && age.intValue() <= 99) {
                        stepCopy.setIndex(2);
                        return;
                    }
                    
                    stepCopy.setIndex(1);
                    stepCopy.setTitle2(UiTheme.getInstance().getTextOrKey("%TXT_AGE_INVALID%"));
                } else if ("ratings".equals(stepName)) {
                    RatingItem ratingItem;
                    if (!(ratingItem = (RatingItem)stepCopy).isZeroSelected()) {
                        stepCopy.setIndex(2);
                        return;
                    }
                    
                    stepCopy.setIndex(1);
                    stepCopy.setTitle2(UiTheme.getInstance().getTextOrKey("%TXT_GIVE_RATING%"));
                }
            } else if ("comment".equals(stepName)) {
                String text;
                // The comment rule applies only when the current item is not age_gender; blank or
                // whitespace-only text sets 1 without a message.
                if ((text = ((LabeledTextField)stepCopy).getText()) == null || text.trim().length() == 0) {
                    stepCopy.setIndex(1);
                    return;
                }
                stepCopy.setIndex(2);
            }
        }
    }

    public static void removeStep(ListHost step) {
        pendingSteps.removeElement(step);
        step.setIndex(0);
    }

    public static boolean isValidEmail(String email) {
        if (email != null) {
            int atIndex;
            int dotIndex;
            if (email.length() >= 5 && email.length() < 100 && email.indexOf(':') == -1 && email.indexOf('&') == -1 && email.indexOf('\u20ac') == -1 && email.indexOf('?') == -1 && email.indexOf(';') == -1 && email.indexOf('!') == -1 && email.indexOf('#') == -1 && email.indexOf('*') == -1 && email.indexOf('/') == -1 && email.indexOf('}') == -1 && email.indexOf('{') == -1 && email.indexOf(']') == -1 && email.indexOf('[') == -1 && email.indexOf('%') == -1 && email.indexOf('`') == -1 && email.indexOf('$') == -1 && email.indexOf('=') == -1 && email.indexOf('+') == -1 && email.indexOf('\u20a4') == -1 && email.indexOf('\u00b6') == -1 && email.indexOf('\n') == -1 && email.indexOf('|') == -1 && email.indexOf('\u00bf') == -1 && email.indexOf('\u00a7') == -1 && email.indexOf('\u00a3') == -1 && email.indexOf('<') == -1 && email.indexOf('>') == -1 && email.indexOf('\'') == -1 && email.indexOf('\"') == -1 && email.indexOf('\u00a5') == -1 && email.indexOf('~') == -1 && email.indexOf('\u00a4') == -1 && email.indexOf('\u00a1') == -1 && email.indexOf('\u00a7') == -1 && email.indexOf('\u00a6') == -1 && email.indexOf('(') == -1 && email.indexOf(')') == -1 && email.indexOf('^') == -1 && email.indexOf('\\') == -1 && email.indexOf(',') == -1 && email.indexOf("..") == -1 && email.trim().indexOf(' ') == -1 && (atIndex = email.indexOf(64)) > 0 && atIndex + 1 < email.length() && email.indexOf(64, atIndex + 1) == -1 && email.charAt(0) != 46 && email.charAt(email.length() - 1) != 46 && email.charAt(atIndex + 1) != 46 && email.charAt(atIndex - 1) != 46 && (dotIndex = email.lastIndexOf(46)) >= atIndex + 2 && dotIndex < email.length() - 2) {
                return true;
            }
            return false;
        }
        return false;
    }
}
