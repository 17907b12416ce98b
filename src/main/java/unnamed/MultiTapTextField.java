/*
 * Implements a single-line text input that turns key presses into characters, including multi-tap
 * entry on the digit keys, and draws the text with a scrolling view and a blinking caret. The
 * first instance picks a key map from the core's device checks and the Settings mode, and stores
 * it in static fields shared by every instance. handleKey edits a StringBuffer through appendChar
 * and deleteLastChar, which treat the theme's placeholder text as empty. A pending multi-tap has a
 * deadline that only paint enforces, by clearing lastKey.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.MessengerController;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Settings;
import com.ralnerex.messenger.UiTheme;

/**
 * Text field that supports multi-tap input and other keys.
 */
public final class MultiTapTextField extends BaseAdView
{

	/** Key that toggles upper case. */
	private static int firstSpecialKey;

	/** Key that deletes the last character. */
	private static int secondSpecialKey;
	/**
	 * Key that inserts a space; set to Integer.MIN_VALUE in the Settings.isMode1 branch.
	 */
	private static int thirdSpecialKey;
	/**
	 * Key that calls the submit listener; assigned only in the Settings.isMode1 branch.
	 */
	private static int submitKey;
	/**
	 * The key map is static, so the first instance works it out once and all later instances share
	 * it.
	 */
	private static boolean keyMapInitialized = false;
	/**
	 * When true, the case toggle key is ignored and digit keys are typed as their own characters
	 * instead of cycling.
	 */
	private static boolean multiTapDisabled = false;
	/**
	 * Set from the core's first device check; it also enables the space-key test that runs before
	 * digit decoding.
	 */
	private static boolean clearKeyEnabled = false;
	private OnSubmitListener submitListener;

	/** Multi-tap letters. */
	private static final char[][] multiTapChars = {
		{' ', '0'},
		{'1', '.', ',', '!', '?'},
		{'a', 'b', 'c', '2'},
		{'d', 'e', 'f', '3'},
		{'g', 'h', 'i', '4'},
		{'j', 'k', 'l', '5'},
		{'m', 'n', 'o', '6'},
		{'p', 'q', 'r', 's', '7'},
		{'t', 'u', 'v', '8'},
		{'w', 'x', 'y', 'z', '9'}
	};

	private final StringBuffer text;
	private boolean uppercase = false;
	private boolean readOnly = false;

	/**
	 * Deadline after which a repeat of lastKey starts a new character; it is set 1000 past the
	 * press time.
	 */
	private long lastKeyTime;
	/**
	 * Digit of the pending multi-tap press, or -1 when the next digit must start a new character.
	 */
	private int lastKey = -1;
	private int multiTapIndex;
	private int fieldHeight;

	public MultiTapTextField (final String name, final UiEventListener listener)
	{
		super (name, listener);
		setLayoutMode (4);
		innerLeft = 8;
		innerTop = 3;

		text = new StringBuffer ();
		// The field starts out showing the theme's placeholder text, which getText reports as
		// empty.
		setText (UiTheme.getInstance ().getTextOrKey ("%TXT_DTI_DEFAULT_TEXT%"));

		if (!keyMapInitialized)
		{
			UiTheme.getInstance ();
			clearKeyEnabled = MessengerController.getCore ().isSonyEricsson ();
			boolean isNokia = MessengerController.getCore ().isNokia ();
			boolean isSamsung = MessengerController.getCore ().isSamsung ();
			// First device check: star toggles case, hash types a space and -8 deletes. Mode 1: 8
			// deletes, 10 submits and multi-tap is off. Second device check: hash toggles case and
			// star deletes. The third device check and the default case: star toggles case and
			// hash types a space.
			if (clearKeyEnabled)
			{
				firstSpecialKey = '*';
				thirdSpecialKey = '#';
				secondSpecialKey = -8;
			}
			else if (!isSamsung)
			{
				MessengerController.getInstance ().getSettings ();
				if (Settings.isMode1 ())
				{
					secondSpecialKey = 8;
					submitKey = 10;
					thirdSpecialKey = Integer.MIN_VALUE;
					multiTapDisabled = true;
				}
				else
				{
					if (isNokia)
					{
						firstSpecialKey = '#';
						secondSpecialKey = '*';
					}
					else
					{
						firstSpecialKey = '*';
						thirdSpecialKey = '#';
					}
				}
			}
			else
			{
				firstSpecialKey = '*';
				thirdSpecialKey = '#';
			}
			keyMapInitialized = true;
		}
	}

	/** The height follows the theme's line height. */
	public final void setWidth (final int width)
	{
		super.setWidth (width);
		fieldHeight = UiTheme.getInstance ().getLineHeight (0);
		setHeight (fieldHeight + 8);
	}

	public final void setText (final String s)
	{
		// Clearing the text also ends any pending multi-tap, so the next digit starts a fresh
		// character.
		if ("".equals (s))
		{
			lastKey = -1;
		}
		text.delete (0, text.length ());
		text.append (s);
	}

	public final String getText ()
	{
		// The placeholder counts as empty input.
		return isDefaultText () ? "" : text.toString ();
	}

	private boolean isDefaultText ()
	{
		return text.toString ().equals (UiTheme.getInstance ().getTextOrKey ("%TXT_DTI_DEFAULT_TEXT%"));
	}

	/**
	 * Keys are tested in order: case toggle, delete, space, digit, printable code, space, submit.
	 * Returns false after acting on a key and true when it took no action; a read-only field takes
	 * no action on any key.
	 */
	public final boolean handleKey (final int key, final int type)
	{
		if (readOnly)
		{
			return true;
		}
		if (!multiTapDisabled && key == firstSpecialKey)
		{
			uppercase = !uppercase;
			return false;
		}
		else if (key == secondSpecialKey || key == -8)
		{
			backspace ();
			return false;
		}

		if (clearKeyEnabled && key == thirdSpecialKey)
		{
			appendChar (' ');
			lastKey = -1; // we reset multitap on space
			return false;
		}

		int d = -1;
		switch (key)
		{
			case Canvas.KEY_NUM0:
				d = 0;
				break;
			case Canvas.KEY_NUM1:
				d = 1;
				break;
			case Canvas.KEY_NUM2:
				d = 2;
				break;
			case Canvas.KEY_NUM3:
				d = 3;
				break;
			case Canvas.KEY_NUM4:
				d = 4;
				break;
			case Canvas.KEY_NUM5:
				d = 5;
				break;
			case Canvas.KEY_NUM6:
				d = 6;
				break;
			case Canvas.KEY_NUM7:
				d = 7;
				break;
			case Canvas.KEY_NUM8:
				d = 8;
				break;
			case Canvas.KEY_NUM9:
				d = 9;
				break;
			default:
				break;
		}
		// With multi-tap off, digit codes fall through to the printable branch and are typed as
		// '0' to '9'.
		if (multiTapDisabled)
			d = -1;
		if (d != -1)
		{
			// Example: pressing 2 three times within the deadline gives 'a', then 'b' in place of
			// 'a', then 'c' in place of 'b'. A fifth press wraps back to 'a'.
			if (d != lastKey)
			{
				appendChar (multiTapChars[d][0]);
				lastKey = d;
				multiTapIndex = 0;
			}
			else
			{
				int index = multiTapIndex;
				multiTapIndex = (multiTapIndex + 1) % multiTapChars[d].length;
				// For rows longer than one entry the index always changes, so the previous
				// candidate is replaced instead of kept.
				if (index != multiTapIndex)
				{
					deleteLastChar ();
				}
				appendChar (multiTapChars[d][multiTapIndex]);
			}
			// paint clears lastKey once this deadline has passed.
			lastKeyTime = MessengerController.currentTimeMillis () + 1000;
			return false;
		}
		else if (key >= 32 && key <= 125 && key != 96 && key != thirdSpecialKey)
		{
			appendChar ((char) key);
			lastKey = -1;
			return false;
		}
		else if (key == thirdSpecialKey)
		{
			appendChar (' ');
			lastKey = -1;
			return false;
		}
		else if (submitListener != null && key == submitKey)
		{
			submitListener.onSubmit ();
			lastKey = -1;
			return false;
		}
		return true;
	}

	public final void backspace ()
	{
		deleteLastChar ();
		lastKey = -1;
	}

	/**
	 * Never deletes from the placeholder, so backspace on an untouched field leaves it in place.
	 */
	private void deleteLastChar ()
	{
		if (!isDefaultText () && text.length () > 0)
		{
			text.deleteCharAt (text.length () - 1);
		}
	}

	private void appendChar (final char c)
	{
		// Typing over the placeholder replaces it with the typed character.
		if (isDefaultText ())
		{
			text.delete (0, text.length ());
		}
		// Case is applied per character at the moment it is typed.
		char ch = uppercase ? Character.toUpperCase (c) : c;
		text.append (ch);
	}

	public final void appendText (final String s)
	{
		// Unlike appendChar, the uppercase flag is not applied to appended text.
		if (isDefaultText ())
		{
			text.delete (0, text.length ());
		}
		text.append (s);
	}

	public final void paint (final Graphics g)
	{
		long currentTime = MessengerController.currentTimeMillis ();
		// The multi-tap timeout is checked only here, so it takes effect on the next repaint.
		if (lastKey != -1 && lastKeyTime - currentTime < 0)
		{
			lastKey = -1;
		}

		final int tx = left + innerLeft;
		final int ty = top + innerTop;
		// The gradient comes from the theme palettes only when the field is fit to its parent and
		// editable; otherwise fixed colours are used.
		final int c1 = isFitToParent () && !readOnly ? theme.pickByMode (UiTheme.classicPalette) : 0x6dd0f7;
		final int c2 = isFitToParent () && !readOnly ? theme.pickByMode (UiTheme.nightPalette) : 0xb6e7fb;
		UiTheme.drawGradient (g, left, top, width, height, c1, c2);

		super.paint (g);

		String s = text.toString ();
		int textWidth = theme.measureText (s, Network.textStyle, 0);

		int clipWidth = innerWidth + 2;

		int scrollOffset = 0;
		// Saves the caller's clip so it can be restored after drawing into the narrower text area.
		int pClipX = g.getClipX ();
		int pClipY = g.getClipY ();
		int pClipWidth = g.getClipWidth ();
		int pClipHeight = g.getClipHeight ();
		g.clipRect (tx, ty, clipWidth, height);
		// Example: with textWidth 120 and clipWidth 100, scrollOffset is 23, so the text starts 23
		// px left and its end plus caret stays visible.
		if (textWidth + 3 > clipWidth)
		{
			scrollOffset = textWidth + 3 - clipWidth;
		}

		// Placeholder, read-only, or not fit to parent text is drawn grey; otherwise it is black.
		theme.setTextColor (isFitToParent () && !isDefaultText () && !readOnly ? 0 : 0x999999);
		theme.drawText (g, s, tx - scrollOffset, ty + 1, false, false, Network.textStyle);

		if (isFitToParent () && !readOnly)
		{
			// The caret is drawn only in the first half of each 1000 count, so it blinks.
			if ((currentTime % 1000) < 500)
			{
				g.setColor (0);
				g.drawLine (tx - scrollOffset + textWidth + 1, top + 4, tx - scrollOffset + textWidth + 1, top + height - 4 - 1);
			}
		}
		g.setClip (pClipX, pClipY, pClipWidth, pClipHeight);
	}

	public final boolean isReadOnly ()
	{
		return readOnly;
	}

	public final void setReadOnly (final boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	public final void setSubmitListener (final OnSubmitListener listener)
	{
		submitListener = listener;
	}
}
