/*
 * Splits chat text into a sequence of elements: emoticon images for registered emoticon keys,
 * values for backtick tags, and plain text runs between them. parseAll walks the whole text from
 * the start and can drop trailing blank text. With keepTokens, each element is wrapped in a
 * ParsedToken carrying its raw source text, which TextWrapper uses to rebuild lines. fitLines
 * flattens line breaks, parses, then shortens the result from the end to fit a width and appends
 * the toolkit's shared trailing tokens.
 */
package com.ralnerex.messenger;

import java.util.NoSuchElementException;
import java.util.Vector;

import unnamed.AnimatedImage;
import unnamed.FrameImage;

public final class StringParser {

    /**
     * Its sorted keys are tried in order at each position, so the first key in that order that
     * matches wins.
     */
    private final EmoticonManager tokenTable;
    private final String text;
    private int position;
    /**
     * Text length, or -1 when the text is null, which makes hasMoreElements false at once.
     */
    private int length;
    /**
     * When true, elements are ParsedToken pairs of value and source substring.
     */
    private final boolean keepTokens;

    public StringParser(String string) {
        this(string, (Network) null);
    }

    public StringParser(String string, Network network) {
        this(string, network, false);
    }

    public StringParser(String string, Network network, boolean keepTokens) {
        text = string;
        // The code allows this table to be null, in which case no emoticons are matched.
        tokenTable = EmoticonManager.getInstance(network);
        reset();
        this.keepTokens = keepTokens;
    }

    private boolean hasMoreElements() {
        return position < length;
    }

    /**
     * Returns the element starting at position and advances past it; at the end it throws
     * NoSuchElementException.
     */
    private Object nextElement() {
        if (position < length) {
            Vector sortedKeys = null;
            if (tokenTable != null) {
                sortedKeys = tokenTable.getSortedKeys();
                // Emoticon keys are checked before backtick tags.
                for (int k = 0; k < sortedKeys.size(); k++) {
                    // is a registered tag?
                    if (text.startsWith((String) sortedKeys.elementAt(k), position)) {
                        int startIndex = position;
                        position += ((String) sortedKeys.elementAt(k)).length();
                        int endIndex = position;
                        AnimatedImage value = tokenTable.getEmoticon((Object) ((String) sortedKeys.elementAt(k)));
                        // For example, with key ":)" at position 4, position becomes 6 and the
                        // token's text is the two matched characters.
                        return keepTokens ? new ParsedToken(value, text.substring(startIndex, endIndex)) : (Object)value;
                    }
                }
            }
            // Tag values default to the empty string, which is what an unknown tag letter or a
            // non-hex colour yields.
            Object value = "";
            int endIndex = 0;
            if (text.startsWith("`", position)) {
                int startIndex = position;
                // A tag runs to the next backtick. With none, it runs to the end of the text, and
                // position then moves one past length.
                int tagEnd = text.indexOf('`', position + 1);
                if (tagEnd < 0) {
                    tagEnd = length;
                }
                // A lone backtick at the very end yields an empty-string element.
                if (position + 1 >= length) {
                    position = tagEnd + 1;
                    endIndex = position;
                }
                else if (text.charAt(position+1) == 'f') {
                    // "`ftrue`" gives Boolean true; any other flag text gives false.
                    String flag = text.substring(position + 2, tagEnd);
                    position = tagEnd + 1;
                    endIndex = position;
                    value = new Boolean("true".equals(flag));
                }
                else if (text.charAt(position + 1) == 'c') {
                    // `cFF0000 gives 0xFF0000; text that is not hex leaves the empty string.
                    try {
                        value = Integer.valueOf(text.substring(position + 2, tagEnd), 16);
                    } catch (NumberFormatException e) {
                    }
                    position = tagEnd + 1;
                    endIndex = position;
                }
                else if (text.charAt(position + 1) == 'v') {
                    position = tagEnd + 1;
                    endIndex = position;
                    // A v tag inserts the application version.
                    value = AppController.getInstance2().getVersion();
                }
                else if (text.charAt(position + 1) == 'n') {
                    position = tagEnd + 1;
                    endIndex = position;
                    // An n tag inserts a newline string.
                    value = "\n";
                } else if (text.charAt(position + 1) == 'i') {
                    // Image tag text is a name with an optional .speed and /frame spec. For
                    // example, "smile.3/2" gives name "smile", speed 3, frame 2 and no animation,
                    // while "smile.3" gives speed 3 with animation on.
                    String string = text.substring(position + 2, tagEnd);
                    boolean animated = false;
                    int animationSpeed = 1;
                    int frameIndex = 0;

                    // check for animation speed specification
                    int speedStart = string.indexOf('.');
                    if (speedStart >= 0) {
                        int specEnd = speedStart + 1;
                        while (specEnd < string.length() && string.charAt(specEnd) >= '0' && string.charAt(specEnd) <= '9') {
                            ++specEnd;
                        }

                        if (specEnd > speedStart + 1) {
                            // With no digits after the dot, the speed stays 1.
                            animationSpeed = Integer.parseInt(string.substring(speedStart + 1, specEnd));
                        }

                        int frameSlash = string.indexOf('/', specEnd);
                        if (frameSlash >= 0) {
                            specEnd = frameSlash + 1;
                            while (specEnd < string.length() && string.charAt(specEnd) >= '0' && string.charAt(specEnd) <= '9') {
                                ++specEnd;
                            }
                            frameIndex = Integer.parseInt(string.substring(frameSlash + 1, specEnd));

                        }
                        else animated = true; // no / indicates animation

                        // remove the speed and frame specification
                        string = string.substring(0, speedStart) + string.substring(specEnd);
                    }

                    FrameImage frameImage = new FrameImage(string, animationSpeed, UiToolkit.getInstance());
                    frameImage.setAnimated(animated);
                    frameImage.setFrameIndex(frameIndex);
                    position = tagEnd + 1;
                    endIndex = position;
                    value = frameImage;
                } else {
                    // Unknown tag letters are consumed and yield the empty string.
                    position = tagEnd + 1;
                    endIndex = position;
                }
            // Math.min keeps the raw-text slice inside the text when an unclosed tag moved
            // position past its end.
            return keepTokens ? new ParsedToken(value, text.substring(startIndex, Math.min(endIndex, length))) : value;
            } else {
                // plain text up to the next tag or emoticon
                int tickIndex = text.indexOf('`', position);
                int stopIndex = -1;
                if (tokenTable != null && sortedKeys != null) {
                    // find the nearest emoticon key
                    for (int i = 0; i < sortedKeys.size(); i++) {
                        // Finds the earliest occurrence of any emoticon key at or after position.
                        int nextMatchStart = text.indexOf((String) sortedKeys.elementAt(i), position);
                        if (nextMatchStart >= 0) {
                            if ((nextMatchStart < stopIndex) || (stopIndex == -1)) {
                                stopIndex = nextMatchStart;
                            }
                        }
                    }
                }
                // Get smallest tag thats next
                if (stopIndex < 0) {
                    stopIndex = tickIndex;
                }
                // The run ends at the nearer of the next backtick and the next emoticon. For
                // example, "ab`n`:)" parsed from 0 ends its run at 2.
                if ((stopIndex >= 0) && (tickIndex >= 0)) {
                    if (tickIndex < stopIndex) {
                        stopIndex = tickIndex;
                    }
                }
                int startPos = position;
                int endPos;
                // With neither ahead, the rest of the text is one run.
                if (stopIndex < 0) {
                    position = length;
                    endPos = length;
                } else {
                    position = stopIndex;
                    endPos = stopIndex;
                }
                String text2 = text.substring(startPos, endPos);
                return keepTokens ? new ParsedToken(text2, this.text.substring(startPos, endPos)) : (Object)text2;
            }
        } else {
            throw new NoSuchElementException("StringParser");
        }
    }

    private void reset() {
        position = 0;
        if (text != null) {
            length = text.length();
        } else {
            length = -1;
        }
    }

    /**
     * Parse all elements of this string parser and return them in
     * an array.
     *
     * @param dropTrailingWhitespace true to remove trailing text elements
     *      that hold only whitespace.
     * @return array of the parsed elements.
     */
    public final Object[] parseAll(boolean dropTrailingWhitespace) {
        Vector elements = new Vector();
        // Position is saved and restored, so parseAll always starts from index 0 and leaves the
        // parser where it was.
        int currentPos = position;
        position = 0;
        while (hasMoreElements()) {
            elements.addElement(nextElement());
        }
        Object[] result = new Object[elements.size()];
        elements.copyInto(result);
        position = currentPos;

        if (dropTrailingWhitespace) {
            // Only trailing String elements are checked; with keepTokens the elements are
            // ParsedToken, so nothing is dropped then.
            while (result.length > 0 && result[result.length - 1] instanceof String) {
                String trailer = (String) result[result.length - 1];
                if (trailer.trim().length() == 0) {
                    // delete element
                    result = dropLastElement(result);
                } else {
                    // Only discard whitespace
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Copies all but the last element into a new array one shorter.
     */
    private static Object[] dropLastElement(Object[] input) {
        Object[] shortened = new Object[input.length - 1];
        System.arraycopy(input, 0, shortened, 0, shortened.length);
        return shortened;
    }

    /**
     * Parses the text with its rich markup into a single line of elements,
     * shortened to fit the given width.
     *
     * @param textToParse the text to parse and layout.
     * @return array of objects; String for normal text, others for icons and such.
     */
    public static Object[] layout(int glyphset, UiToolkit font, int widthLimit, String textToParse) {
        // Same as fitLines, using the UNKNOWN network for emoticon lookup.
        return fitLines(glyphset, font, widthLimit, textToParse, Network.UNKNOWN);
    }

    /**
     * width is total width plus baseline minus widthLimit, so the test below holds exactly when
     * the elements are wider than widthLimit. For example, total 120, baseline 10 and limit 100
     * give 30 > 10, and 30 must be freed.
     */
    public static Object[] fitLines(int glyphset, ChatScreen font, int widthLimit, String text, Network source) {
        String cleanText = text.replace('\n', ' ').replace('\r', ' ');
        StringParser parser = new StringParser(cleanText, source);
        Object[] outputLine = parser.parseAll(/* dropTrailingWhitespace */ true);
        int width = font.totalWidth(outputLine, glyphset) + UiToolkit.sharedBaselines[glyphset] - widthLimit;
        // too wide: drop or shorten elements from the end, then append the shared trailing tokens
        if (outputLine.length > 0 && width > UiToolkit.sharedBaselines[glyphset]) {
            int droppedItems = 0;
            // Walks back from the last element while excess remains. Non-text elements, and text
            // narrower than the excess, are dropped and their width subtracted. Otherwise the text
            // is cut to its longest prefix narrower than its width minus the excess, which ends
            // the walk. For example, with excess 30 and a 50-wide text, the prefix must be
            // narrower than 20.
            for (int i = outputLine.length - 1; i >= 0 && width >= 1; i--) {
                Object curElement = outputLine[i];
                int curElementWidth = font.elementWidth(curElement, glyphset);
                if (width > curElementWidth || !(curElement instanceof String)) {
                    droppedItems++;
                    width -= curElementWidth;
                } else {
                    String elementText = (String) curElement;
                    for (int j = elementText.length() - 1; j > 0; --j) {
                        String smallerTextElement = elementText.substring(0, j);
                        if (curElementWidth - width > font.elementWidth(smallerTextElement, glyphset)) {
                            // found a prefix that leaves enough room
                            outputLine[i] = smallerTextElement;
                            // Don't check anything further
                            width = -1;
                            break;
                        }
                    }
                }
            }
            // The array is resized only when the dropped count differs from the number of shared
            // tokens; when they are equal, the tokens overwrite the dropped slots in place.
            if (droppedItems != UiToolkit.sharedTokens.length) {
                Object[] newStuff = new Object[outputLine.length - droppedItems + UiToolkit.sharedTokens.length];
                System.arraycopy(outputLine, 0, newStuff, 0, outputLine.length - droppedItems);
                outputLine = newStuff;
            }
            // Shared tokens fill the last slots, after the kept elements.
            System.arraycopy(UiToolkit.sharedTokens, 0, outputLine, outputLine.length - UiToolkit.sharedTokens.length, UiToolkit.sharedTokens.length);
        }
        return outputLine;
    }

    /**
     * A token whose value and raw text are the same string, used when markup is not parsed.
     */
    public static ParsedToken plain(String text) {
        return new ParsedToken(text, text);
    }
}
