/*
 * A form item that shows a fixed row of digit cells, split into groups, and lets the user
 * overwrite them one at a time from the keypad while the cursor wraps around. The group sizes fix
 * the total cell count. paint draws each group as boxes with a short dash between groups, and
 * outlines the cursor cell in orange when the item is fit to parent and in its blink phase. A
 * label above the cells holds the title, and setTitle2 adds or removes a red error line below
 * them, which setWidth counts into the height. setIndex turns editing on or off; while editing is
 * on, each typed digit also calls ProfileFormHandler.removeStep on this item.
 */
package unnamed;

import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiTheme;

import javax.microedition.lcdui.Graphics;

public class DigitEntryField extends BaseAdView implements ListHost {
	protected final TextItem label;
	protected final StringBuffer digits;
	protected final int[] groupSizes;
	protected final int cellHeight;
	protected int cellWidth;
	protected int digitCount;
	protected int cursor;
	private TextItem errorLabel;
	private boolean editing;

	// Maps the number keys and the letter keys bound to them to a digit;
	// any other key yields 'a'.
	static char toDigitChar(int keyCode) {
		switch (keyCode) {
		case 48:
		case 109:
			return '0';

		case 49:
		case 114:
			return '1';

		case 50:
		case 116:
			return '2';

		case 51:
		case 121:
			return '3';

		case 52:
		case 102:
			return '4';

		case 53:
		case 103:
			return '5';

		case 54:
		case 104:
			return '6';

		case 55:
		case 118:
			return '7';

		case 56:
		case 98:
			return '8';

		case 57:
		case 110:
			return '9';
		}
		// 'a' is not a digit, so handleKey moves on to check the action code.
		return 'a';
	}

	public DigitEntryField(String name, String title,
			UiEventListener listener, int[] groupSizes, String digits) {
		super(name, listener);
		cursor = 0;
		this.groupSizes = groupSizes;
		// digitCount is the sum of the group sizes; for example {3, 3, 4} gives 10 cells.
		for (int index = 0; index < groupSizes.length; index++) {
			digitCount += groupSizes[index];
		}
		this.digits = new StringBuffer(digitCount);
		// handleKey and paint index this buffer from 0 to digitCount - 1, so the initial string
		// must be at least that long.
		this.digits.append(digits);
		cellHeight = UiTheme.getInstance().getLineHeight(0);
		// A cell is as wide as a "0" in the theme font plus 6 pixels.
		cellWidth = UiTheme.getInstance().measureText("0", Network.unknown, 0)
				+ 6;
		setMode(0);
		setFocusable(true);
		innerLeft = 4;
		innerTop = 2;
		label = new TextItem("", title, null);
		label.setColor(0x666666);
		label.setFontSize(1);
		label.setFocusable(false);
		label.innerLeft = 0;
		addChild(label);
	}

	public final void setWidth(int width) {
		super.setWidth(width);
		layoutChildren();
		// The inner height is the label's bottom plus one cell row plus 5. The error line adds its
		// own height plus 2, and the outer height adds 4 more.
		viewHeight = label.top + label.height + cellHeight + 5;
		if (errorLabel != null)
			viewHeight += errorLabel.height + 2;
		height = 4 + viewHeight;
	}

	public final void layoutChildren() {
		super.layoutChildren();
		if (errorLabel != null){
			// The error line sits just below the cell row, at the same offset setWidth uses for
			// the height.
			errorLabel.top = label.top + label.height + cellHeight + 5;
		}
	}

	public boolean handleKey(int keyCode, int action) {
		// A digit key overwrites the cell at the cursor and moves right, wrapping around. With 10
		// cells, typing at cursor 9 moves the cursor to 0; action 2 moves it left, from 0 to 9;
		// action 5 moves it right. These cases return false, and any other key returns true.
		char c = toDigitChar(keyCode);
		if (Character.isDigit(c)) {
			if(editing){
				ProfileFormHandler.removeStep(this);
			}			
			digits.setCharAt(cursor, c);
			cursor = (cursor + 1) % digitCount;
			return false;
		} else if (action == 2) {
			cursor = (cursor - 1) < 0 ? digitCount - 1 : cursor - 1;
			return false;
		} else if (action == 5) {
			cursor = (cursor + 1) % digitCount;
			return false;
		}
		return true;
	}

	public void paint(Graphics g) {
		super.paint(g);
		// DateField instances keep only the base painting and skip the cells.
		if ((this instanceof DateField)) {
			return;
		}
		int left = this.left + innerLeft;
		int top = this.top + innerTop + label.height + 2;
		if (isFitToParent()) {
			UiTheme.drawGradient(g, this.left, top - 2, width, cellHeight + 5,
					app.getColor(UiTheme.classicPalette), app
							.getColor(UiTheme.nightPalette));
		}
		UiTheme ui = UiTheme.getInstance();
		// The cursor shows only while bit 9 of the elapsed time is clear, so it blinks as that bit
		// flips.
		boolean showCursor = (AppCanvas.getElapsed() & 512) == 0;
		int cellIndex = 0;
		for (int groupIndex = 0; groupIndex < groupSizes.length; groupIndex++) {
			// From the second group on, a short grey dash is drawn in the 6-pixel gap left after
			// the group before.
			if (groupIndex > 0) {
				g.setColor(0x999999);
				g.drawLine(left - 6, top + cellHeight / 2, left - 3, top
						+ cellHeight / 2);
			}
			for (int digitIndex = 0; digitIndex < groupSizes[groupIndex]; digitIndex++) {
				g.setColor(0xffffff);
				g.fillRect(left + 1, top + 1, cellWidth - 1, cellHeight - 1);
				int cellColor = 0x666666;
				if (isFitToParent()) {
					if (cellIndex == cursor && showCursor) {
						cellColor = 0xfa5800;
					}
				}
				g.setColor(cellColor);
				g.drawRect(left, top, cellWidth, cellHeight);
				if (isFitToParent()
						&& cellIndex == cursor && showCursor) {
					g.drawRect(left - 1, top - 1, cellWidth + 2,
							cellHeight + 2);
				}
				// Digits are drawn dark grey, and any other character in the buffer is drawn
				// lighter.
				if (Character.isDigit(digits.charAt(cellIndex))) {
					ui.setTextColor(0x666666);
				} else {
					ui.setTextColor(0x999999);
				}
				ui.drawChar(g, digits.charAt(cellIndex++), left + 3,
						top);
				// Each cell moves the pen right by its width plus 3, and each group adds 6 more.
				left += cellWidth + 3;
			}
			left += 6;
		}
	}

	public final int getCount() {
		// The count is the label's variant, which setIndex stores.
		return label.getVariant();
	}

	public final void setIndex(int index) {
		label.setVariant(index);
		// Index 1 turns editing on. Any other index turns it off and also clears the error line.
		if (index == 1) {
			setEditing(true);
		} else {
			setEditing(false);
			setTitle2(null);
		}
	}

	public final boolean isEnabled() {
		return editing;
	}

	public final void setVisible(boolean visible) {
		// This only sets the editing flag that isEnabled and handleKey read; it does not hide the
		// item.
		editing = visible;
	}

	public final void setTitle2(java.lang.String title2) {
		// A non-empty message creates the error line or updates its text, and null or empty
		// removes it; the current item is then laid out again. The height is only recounted on the
		// next setWidth.
		if (title2 != null && title2.length() > 0) {
			if (errorLabel == null) {
				errorLabel = new TextItem("", title2, listener);
				errorLabel.setFocusable(false);
				errorLabel.setColor(0x9e0b0f);
				errorLabel.setFontSize(1);
				errorLabel.innerLeft = 4;
				addChild(errorLabel);
			} else {
				errorLabel.setText(title2);
			}
			if (getCurrentItem() != null) {
				getCurrentItem().layoutChildren();
			}
		} else {
			if (errorLabel != null) {
				removeChild(errorLabel);
				errorLabel = null;
				if (getCurrentItem() != null) {
					getCurrentItem().layoutChildren();
				}
			}
		}
	}

}
