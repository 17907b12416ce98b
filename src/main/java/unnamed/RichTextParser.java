/*
 * Turns a markup string into a sequence of tokens. Plain text runs come back as String, smileys
 * and backtick icon tags as Drawable, and color tags as Integer. A newline tag gives "\n", a
 * version tag gives the app's version info, and unknown tags give an empty string. nextElement
 * reads one token at position and moves past it. toArray rewinds, collects every token and
 * restores position. A null text sets length to -1, so it yields nothing.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Parses a text string for embedded icon and color tags and smileys.<br>
 * 
 */
public final class RichTextParser implements Enumeration {
	private String text;
	private int position;
	private int length;

	/**
	 * Each entry pairs the typed text with an icon name. At a given position, the first entry in
	 * table order that matches is used.
	 */
	private static final String[][] SMILEYS = {
		{":-)",  "Smile"},
		{":)",   "Smile"},
		{":-(",  "Unhappy"},
		{":(",   "Unhappy"},
		{":-!",  "LipsSealed"},
		{":-|",  "LipsSealed"},
		{":|",   "LipsSealed"},
		{";-)",  "Winking"},
		{";)",   "Winking"},
		{":-D",  "Ecstatic"},
		{":D",   "Ecstatic"},
		{"(H)",  "Cool"},
		{"8-)",  "Cool"},
		{"B-)",  "Cool"},
		{":-$",  "Embarrased"},
		{":-[",  "Embarrased"},
		{":\">", "Embarrased"},
		{":-O",  "Surprised"},
		{"=-O",  "Surprised"},
		{"8o|",  "Yelling"},
		{">:o",  "Yelling"},
		{"X(",   "Yelling"},
		{"x-(",  "Yelling"},
		{"+o(",  "FootMouth"},
		{":-X",  "FootMouth"},
		{":-&",  "FootMouth"},
		{"(A)",  "Innocent"},
		{"O:-)", "Innocent"},
		{"O:)",  "Innocent"},
		{"(K)",  "Kiss"},
		{":-*",  "Kiss"},
		{"<3",   "Kiss"},
		{":P",   "TongueOut"},
		{":-P",  "TongueOut"}
	};

	/**
	 * Creates a new instance of this class and parses the given string.
	 * 
	 * @param string the string to parse
	 */
	public RichTextParser(String string) {
		text = string;
		reset();
	}

	/**
	 * Returns the status of this enumeration-style iterator.
	 * 
	 * @return <code>true</code> if there are more objects to return, <code>false</code> otherwise
	 */
	public final boolean hasMoreElements() {
		return position < length;
	}

	/**
	 * Returns the next item of this enumeration-style iterator.
	 * 
	 * @return the next item
	 * @throws NoSuchElementException If there are no more items to return
	 */
	public final Object nextElement() throws NoSuchElementException {
		if(position < length) {
			for(int i = 0; i < SMILEYS.length; ++i) {
				// look for smileys
				if(text.startsWith(SMILEYS[i][0], position)) {
					position += SMILEYS[i][0].length();
					return new Drawable(SMILEYS[i][1], 1);
				}
			}
			if(text.startsWith("`", position)) {
				// tag
				int end = text.indexOf((int) '`', position + 1);
				if(end < 0)
					end = length;
				if(position + 1 >= length) {
					// lone backtick at the end: skip it
					position = length;
					return "";
				}
				if(text.charAt(position + 1) == 'c') {
					// color
					String color = text.substring(position + 2, end);
					position = end + 1;
					try {
						return Integer.valueOf(color, 16);
					} catch(NumberFormatException e) {
						// malformed color: skip the tag
						return "";
					}
				} else if(text.charAt(position + 1) == 'v') {
					// version info
					position = end + 1;
					return AppCore.getInstance().versionInfo;
				} else if(text.charAt(position + 1) == 'n') {
					// new line
					position = end + 1;
					return "\n";
				} else if(text.charAt(position + 1) == 'i') {
					// icon
					String spec = text.substring(position + 2, end);
					int frames = 1;
					boolean animated = false;
					int curFrame = 0;
					int dot = spec.indexOf('.');
					if(dot >= 0) {
						int del = dot + 1;
						while(del < spec.length() && spec.charAt(del) >= '0' && spec.charAt(del) <= '9')
							++del;
						if(del > dot + 1)
							frames = Integer.parseInt(spec.substring(dot + 1, del));
						int slash = spec.indexOf('/', del);
						if(slash >= 0) {
							del = slash + 1;
							while(del < spec.length() && spec.charAt(del) >= '0' && spec.charAt(del) <= '9')
								++del;
							curFrame = Integer.parseInt(spec.substring(slash + 1, del));
						} else {
							animated = true;
						}
						spec = spec.substring(0, dot) + spec.substring(del);
					}
					Drawable icon = new Drawable(spec, frames);
					icon.animated = animated;
					icon.currentFrame = curFrame;
					position = end + 1;
					return icon;
				} else {
					// unknown tag: skip it
					position = end + 1;
					return "";
				}
			} else {
				// look for next tag
				int nl = text.indexOf('`', position);
				int first = -1;
				for(int i = 0; i < SMILEYS.length; ++i) {
					int pos = text.indexOf(SMILEYS[i][0], position);
					if(pos >= 0 && (pos < first || first == -1))
						first = pos;
				}
				if(first < 0) {
					first = nl;
				}
				if(first >= 0 && nl >= 0) {
					if(first < nl) {
						// found a smiley
					} else {
						// found a tag
						first = nl;
					}
				}
				if(first < 0) {
					int start = position;
					position = length;
					return text.substring(start);
				} else {
					int start = position;
					position = first;
					return text.substring(start, first);
				}
			}
		} else {
			throw new NoSuchElementException("StringParser");
		}
	}

	/**
	 * Resets this string parser object.
	 */
	private void reset() {
		position = 0;
		if(text != null)
			length = text.length();
		else
			length = -1;
	}

	/**
	 * Returns an array containing all elements produced by this iterator.
	 * 
	 * @param trim trim trailing whitespace flag
	 * @return objects returned by this iterator
	 */
	public final Object[] toArray(boolean trim) {
		// Walks from the start whatever the current position is, and puts it back afterwards, so
		// it can be called partway through an enumeration.
		Vector vector = new Vector();
		int save = position;
		position = 0;
		while(hasMoreElements()) {
			vector.addElement(nextElement());
		}
		Object[] result = new Object[vector.size()];
		vector.copyInto(result);
		position = save;
		// Drops trailing strings that are blank after trim, including "\n" tokens, and stops at
		// the first item that is not a string or not blank. For example, [icon, "hi", " "] becomes
		// [icon, "hi"].
		while(trim && result.length > 0 && result[result.length - 1] instanceof String) {
			// remove empty items at the end
			String str = (String) result[result.length - 1];
			if(str.trim().length() == 0) {
				Object[] newArray = new Object[result.length - 1];
				System.arraycopy(result, 0, newArray, 0, newArray.length);
				result = newArray;
			} else break;
		}
		return result;
	}
}
