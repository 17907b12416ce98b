package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.Drawable;

/**
 * Wraps text, possibly containing markup tokens such as icons, into lines
 * that fit a given width.
 */
public class TextWrapper {
    /**
     * Supplies character and element widths; the int font argument selects which font is measured.
     */
    private final ChatScreen font;

    public TextWrapper(ChatScreen font) {
        this.font = font;
    }

    /**
     * The base version always recomputes; CachedTextWrapper overrides this to reuse results.
     */
    public String[] wrap(String string, int width, Network network, int font, boolean computeMarkup) {
        return wrapUncached(string, width, network, font, computeMarkup);
    }

    private String[] wrapUncached(String string, int width, Network network, int font, boolean computeMarkup) {
        // Null, empty or non-positive width gives one empty line, never an empty array.
        if (string == null || string.length() == 0 || width <= 0) {
            return new String[] {""};
        }
        Object[] parsedString = null;
        if (computeMarkup) {
            StringParser parser = new StringParser(string, network, true);
            parsedString = parser.parseAll(/* trimTail */ false);
        } else {
            // Without markup the whole string is one text token, so backticks and emoticon keys
            // are measured as plain characters.
            parsedString = new Object[] {StringParser.plain(string)};
        }

        String[] result = layoutParts(parsedString, /* =start */ 0, /* =end */ parsedString.length, font, width);
        return result;
    }

    private String[] layoutParts(Object[] parsedString, int start, int end, int font, int width) {
        // set default end (end < 0 means end)
        if (end == -1) {
            end = parsedString.length;
        }
        // loop through string, counting width and splitting text at stops
        int curLineWidth = 0;
        Vector stringVector = new Vector();
        StringBuffer curText = new StringBuffer();

        for (int i = start; i < end; ++i) {
            ParsedToken element = (ParsedToken) parsedString[i];
            if (element.value instanceof Drawable) {
                // its an icon, just put it on the line
                curLineWidth = wrapObject(element, width, font, curLineWidth, stringVector, curText);
            } else if (element.value instanceof String) {
                curLineWidth = wrapText(element, width, font, curLineWidth, stringVector, curText);
            } else {
                // other tokens: keep their raw text on the line
                curText.append(element.text);
            }
        }
        // handle end of string
        if (curLineWidth > 0) {
            // A final line that has no width is not emitted.
            stringVector.addElement(curText.toString());
        }
        String[] textLines = new String[stringVector.size()];
        stringVector.copyInto(textLines);
        return textLines;
    }

    /**
     * Wraps the given text by looking for space delimiters in the text.
     */
    private int wrapText(ParsedToken span, int width, int font, int lineWidth, Vector stringVector, StringBuffer curText) {
        String rawText = span.text;
        int start = 0;
        // length of text already in the buffer from earlier tokens
        int offset = curText.length();
        // stores index of last whitespace
        int lastWhiteEnd = start;
        // stores line width at the last whitespace
        int lastWhiteWidth = lineWidth;
        // i advances only when a character is consumed or a line break skipped; after a wrap the
        // same character is measured again on the new line.
        for (int i = start; i < rawText.length();) {
            char curChar = rawText.charAt(i);
            int glyphWidth = this.font.measureChar(curChar, font);
            if ((curChar == '\r') || (curChar == '\n')) {
                stringVector.addElement(curText.toString());
                curText.delete(0, curText.length());
                if (i + 1 < rawText.length() && (curChar == '\r') && (rawText.charAt(i + 1) == '\n')) {
                    // skip next char
                    i = i + 2;
                } else {
                    ++i;
                }
                start = i;
                lastWhiteEnd = start;
                lastWhiteWidth = lineWidth = offset = 0;
            } else {
                if (curChar == ' ') {
                    // Spaces at the start of a line are skipped, not drawn.
                    if (offset == 0 && lineWidth == 0) {
                        start = ++i;
                        lastWhiteEnd = start;
                        continue;
                    }
                    // we found whitespace: keep track of its position and width
                    lastWhiteWidth = lineWidth;
                    lastWhiteEnd = i;
                }
                if (lineWidth + glyphWidth > width && lineWidth > 0) {
                    // no whitespace to cut at: break the line here
                    if (lastWhiteEnd == start && offset <= 0) {
                        if (offset == 0) {
                            start = i;
                            lastWhiteEnd = i;
                            // A word with no space to cut at is broken before the current
                            // character.
                            stringVector.addElement(curText.toString());
                            curText.delete(0, curText.length());
                            offset = 0;
                            lastWhiteWidth = 0;
                            lineWidth = 0;
                        }
                        continue;
                    }
                    // cut off at the last whitespace
                    stringVector.addElement(curText.toString().substring(0, offset + lastWhiteEnd - start));
                    if (rawText.charAt(lastWhiteEnd) == ' ') {
                        // delete whitespace character after wrap
                        curText.delete(0, offset + lastWhiteEnd - start + 1);
                        if (i > lastWhiteEnd) {
                            lineWidth -= this.font.measureChar(' ', font);
                        }
                        lastWhiteEnd++;
                    } else {
                        curText.delete(0, offset + lastWhiteEnd - start);
                    }
                    start = lastWhiteEnd;
                    offset = 0;
                    // every text added after this will be
                    // adjacent to text preceding the break
                    lineWidth -= lastWhiteWidth;
                } else {
                    lineWidth += glyphWidth;
                    curText.append(curChar);
                    ++i;
                }
            }
        }
        return lineWidth;
    }

    /**
     * Icons are never split: they join the line, start a new one, or are dropped when wider than
     * width.
     */
    private int wrapObject(ParsedToken span, int width, int font, int lineWidth, Vector stringVector, StringBuffer curText) {
        String rawText = span.text;
        int glyphWidth = this.font.elementWidth(span.value, font);
        // Strict comparison moves an icon that exactly fills the remaining space of a non-empty line
        // to the next line.
        if (lineWidth + glyphWidth < width || (lineWidth == 0 && glyphWidth == width)) {
            curText.append(rawText);
            lineWidth += glyphWidth;
        } else if (glyphWidth <= width) {
            // start a new line with it
            stringVector.addElement(curText.toString());
            curText.delete(0, curText.length());
            curText.append(rawText);
            lineWidth = glyphWidth;
        }
        return lineWidth;
    }
}
