/*
 * Rating field drawing maxStars star icons as markup text, gold up to the chosen rating and silver
 * after it. It builds on SelectableTextPanel's index selection, where index i means rating i + 1.
 * zeroRating records that the field started with no rating and clears once buildText sees a
 * positive rating. Validation state lives on the header label, and once the field is checked,
 * input made after a rating exists resets it through FieldValidator.
 */
package unnamed;

import com.ralnerex.messenger.UiToolkit;

public final class StarRatingItem extends SelectableTextPanel implements ValidatedField {

    private final String goldStarMarkup = "`istar_icon_gold`";
    private final String silverStarMarkup = "`istar_silver_icon`";
    private final int maxStars;
    private boolean notifyOnChange;
    private TextItem2 errorLabel;
    private boolean zeroRating = false;

    public StarRatingItem(String name, String title, int maxStars, UiEventListener listener, int initialRating) {
        super(name, title, listener);
        this.maxStars = maxStars;
        setFocusable(true);
        offsetX = 4;

        // Clamps to 0..maxStars: -2 becomes 0 and selects index -1; 9 with maxStars 7 becomes 7
        // and selects index 6.
        if (initialRating < 0) {
            initialRating = 0;
        }
        if (initialRating > maxStars) {
            initialRating = maxStars;
        }
        setSelectedIndex(initialRating - 1);
        if (getSelectedIndex() == -1) {
            // With no star selected, the text is refreshed here so the all-silver row shows from
            // the start.
            refreshText();
        }
        if (initialRating < 1) {
            zeroRating = true;
        }
    }

    protected final int getEntryCount() {
        return maxStars;
    }

    public final int getRating() {
        return getSelectedIndex() + 1;
    }

    /**
     * Example: rating 2 of 5 yields two gold and three silver markups, each followed by the
     * panel's spacer. A positive rating also clears zeroRating as a side effect.
     */
    protected final String buildText() {
        int rating = getRating();
        if (rating > 0 && zeroRating) {
            zeroRating = false;
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 1; i <= rating; i++) {
            buf.append(goldStarMarkup);
            buf.append(SelectableTextPanel.getSpacer());
        }
        for (int i = rating + 1; i <= maxStars; i++) {
            buf.append(silverStarMarkup);
            buf.append(SelectableTextPanel.getSpacer());
        }
        return buf.toString();
    }

    public final int getState() {
        return headerLabel.getValidationState();
    }

    public final void setState(int state) {
        // The header state is always updated; the filled and error changes apply only while an
        // error label exists.
        headerLabel.setValidationState(state);
        if (errorLabel != null) {
            if (state == 1) {
                setFilled(true);
            } else {
                setError(null);
                setFilled(false);
            }
        }
    }

    public final void layoutChildren() {
        super.layoutChildren();
        if (errorLabel != null) {
            contentHeight += errorLabel.getHeight();
            // Adds the error label's height to the content, plus half of it again as bottom
            // padding; e.g. content 40 with a 14-pixel error becomes 54, and viewHeight becomes
            // 61.
            viewHeight = contentHeight + errorLabel.getHeight() / 2;
            height = viewHeight;
            errorLabel.offsetX = 2;
        }
    }

    /**
     * Creates, updates or removes the red error label like the radio group does, but calls
     * getComponent() without a null check, so the item must be inside a component.
     */
    public final void setError(String string) {
        if (string != null && string.length() > 0) {
            if (errorLabel == null) {
                errorLabel = new TextItem2("error", string, listener, UiToolkit.getInstance());
                errorLabel.setFocusable(false);
                errorLabel.setTextColor(0x9e0b0f);
                errorLabel.setFontIndex(1);
                addChild(errorLabel);
            } else {
                errorLabel.setText(string);
            }
            getComponent().layoutChildren();
        } else if (errorLabel != null) {
            removeChild(errorLabel);
            errorLabel = null;
            getComponent().layoutChildren();
        }
    }

    public final boolean isZeroRating() {
        return zeroRating;
    }

    public final boolean onKeyScroll(int dir, int type) {
        // A type 8 event the parent did not consume is retried as type 5, so select moves the
        // rating like a down step. After any key, a checked field that has a rating resets
        // validation.
        boolean result = super.onKeyScroll(dir, type);
        if (result && (type == 8)) {
            result = super.onKeyScroll(dir, 5);
        }
        if (isChecked() && !zeroRating) {
            FieldValidator.reset(this);
        }
        return result;
    }

    public final void pointerEvent(int x, int y, int type) {
        super.pointerEvent(x, y, type);
        if (isChecked() && !zeroRating) {
            FieldValidator.reset(this);
        }
    }

    public final boolean isChecked() {
        return notifyOnChange;
    }

    public final void setChecked(boolean checked) {
        notifyOnChange = checked;
    }
}
