/*
 * Splits markup text into display tokens: emoticon images matched from the owner's Emoticons
 * table, backtick commands, and runs of plain text. nextElement reads one token at position and
 * advances past it. parseAll runs nextElement over the whole text, and wrapLines uses parseAll
 * with UiTheme widths to cut a token list to one line. With keepSource, each token is wrapped in a
 * TextToken that also holds the exact source substring it came from.
 */
package com.ralnerex.messenger;

import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import unnamed.FrameImage;
import unnamed.ImageSprite;

public final class MarkupParser {
    private final String text;
    private int position;
    private int length;
    private final Emoticons tokenTable;
    private final boolean keepSource;

    public MarkupParser(String text) {
        this(text, null);
    }

    public MarkupParser(String text, TextStyle owner) {
        this(text, owner, false);
    }

    public MarkupParser(String text, TextStyle owner, boolean keepSource) {
        this.text = text;
        this.tokenTable = Emoticons.forOwner(owner);
        this.position = 0;
        if (this.text != null) {
            this.length = this.text.length();
        } else {
            // The -1 makes position < length false for null text, so parseAll returns an empty
            // array and nextElement throws.
            this.length = -1;
        }
        this.keepSource = keepSource;
    }

    private Object nextElement() {
        if (this.position < this.length) {
            Vector sortedKeys = null;
            if (this.tokenTable != null) {
                sortedKeys = this.tokenTable.getSortedKeys();

                int i = 0;
                // Keys are tried in getSortedKeys order and the first key that matches at position
                // wins. That order decides between overlapping keys, for example when one key is a
                // prefix of another.
                while (i < sortedKeys.size()) {
                    if (this.text.startsWith((String) sortedKeys.elementAt(i), this.position)) {
                        int tokenStart = this.position;
                        String emoticonKey = (String) sortedKeys.elementAt(i);
                        this.position += emoticonKey.length();
                        int tokenEnd = this.position;
                        FrameImage emoticon = this.tokenTable.findEmoticon((Object) emoticonKey);
                        Object parsedToken;
                        if (this.keepSource) {
                            parsedToken = new TextToken(emoticon, this.text.substring(tokenStart, tokenEnd), (byte) 0);
                        } else {
                            parsedToken = emoticon;
                        }
                        return parsedToken;
                    }
                    ++i;
                }
            }

            Object parsedToken2 = "";
            int tokenEnd2 = 0;
            if (this.text.startsWith("`", this.position)) {
                int tokenStart2 = this.position;
                int closeIndex;
                // If there is no closing backtick, the command runs to the end of the text, and
                // position later becomes length + 1.
                if ((closeIndex = this.text.indexOf("`", this.position + 1)) < 0) {
                    closeIndex = this.length;
                }

                // A lone backtick as the last character gives an empty string token.
                if (this.position + 1 >= this.length) {
                    this.position = this.length;
                    tokenEnd2 = this.position;
                } else if (this.text.charAt(this.position + 1) == 102) {
                    String boolValue = this.text.substring(this.position + 2, closeIndex);
                    this.position = closeIndex + 1;
                    tokenEnd2 = this.position;
                    parsedToken2 = new Boolean("true".equals(boolValue));
                } else if (this.text.charAt(this.position + 1) == 99) {
                    String colorValue = this.text.substring(this.position + 2, closeIndex);
                    this.position = closeIndex + 1;
                    tokenEnd2 = this.position;
                    try {
                        parsedToken2 = Integer.valueOf(colorValue, 16);
                    } catch (NumberFormatException e) {
                        parsedToken2 = "";
                    }
                } else if (this.text.charAt(this.position + 1) == 118) {
                    this.position = closeIndex + 1;
                    tokenEnd2 = this.position;
                    parsedToken2 = MessengerController2.getInstance2().getVersion();
                } else if (this.text.charAt(this.position + 1) == 110) {
                    this.position = closeIndex + 1;
                    tokenEnd2 = this.position;
                    parsedToken2 = "\n";
                } else if (this.text.charAt(this.position + 1) == 105) {
                    // image spec: name[.frameCount[/frame]]
                    String imageSpec = this.text.substring(this.position + 2, closeIndex);
                    // Code 105 is 'i'. The spec smile.4/2 gives 4 frames showing frame 2, not
                    // animated, and smile.4 gives 4 animated frames. A spec with no dot gives one
                    // static frame, frame 0.
                    boolean animated = false;
                    int frameCount = 1;
                    int frame = 0;
                    int dotIndex;
                    if ((dotIndex = imageSpec.indexOf('.')) >= 0) {
                        int digitsEnd;
                        for (digitsEnd = dotIndex + 1; digitsEnd < imageSpec.length() && imageSpec.charAt(digitsEnd) >= '0' && imageSpec.charAt(digitsEnd) <= '9'; digitsEnd++) {
                        }
                        if (digitsEnd > dotIndex + 1) {
                            frameCount = Integer.parseInt(imageSpec.substring(dotIndex + 1, digitsEnd));
                        }
                        int slashIndex;
                        if ((slashIndex = imageSpec.indexOf('/', digitsEnd)) >= 0) {
                            for (digitsEnd = slashIndex + 1; digitsEnd < imageSpec.length() && imageSpec.charAt(digitsEnd) >= '0' && imageSpec.charAt(digitsEnd) <= '9'; digitsEnd++) {
                            }
                            frame = Integer.parseInt(imageSpec.substring(slashIndex + 1, digitsEnd));
                            animated = false;
                        } else {
                            animated = true;
                        }

                        // The dot and its digits are cut from the name, so both smile.4/2 and
                        // smile.4 load the sprite named smile.
                        imageSpec = imageSpec.substring(0, dotIndex) + imageSpec.substring(digitsEnd);
                    }

                    ImageSprite imageSprite = new ImageSprite(imageSpec, frameCount);
                    imageSprite.setAnimated(animated);
                    imageSprite.setFrame(frame);
                    this.position = closeIndex + 1;
                    tokenEnd2 = this.position;
                    parsedToken2 = imageSprite;
                } else {
                    // An unknown command letter is skipped up to the closing backtick and yields
                    // an empty string. The min keeps position inside the text.
                    this.position = Math.min(closeIndex + 1, this.length);
                    tokenEnd2 = this.position;
                }

                if (this.keepSource) {
                    // The source end is clamped because position can be length + 1 when the
                    // closing backtick is missing.
                    return new TextToken(parsedToken2, this.text.substring(tokenStart2, Math.min(tokenEnd2, this.length)), (byte) 0);
                }

                return parsedToken2;
            } else {
                // A text run stops at the nearest backtick or emoticon key, whichever comes first.
                // Neither can start at position, because both cases were handled above, so each
                // run is non-empty. For example, in "hi :) `n`" with key ":)", the key at index 3
                // comes before the backtick at index 6, giving "hi ".
                int backtickIndex = this.text.indexOf("`", this.position);
                int nearestKey = -1;
                if (this.tokenTable != null && sortedKeys != null) {
                    int i4 = 0;
                    while (sortedKeys.size() > i4) {
                        int keyIndex = this.text.indexOf((String) sortedKeys.elementAt(i4), this.position);
                        if (keyIndex >= 0 && (keyIndex < nearestKey || nearestKey == -1)) {
                            nearestKey = keyIndex;
                        }

                        ++i4;
                    }
                }

                int textEnd = nearestKey < 0 ? backtickIndex : nearestKey;
                if (nearestKey >= 0 && backtickIndex >= 0) {
                    textEnd = nearestKey < backtickIndex ? nearestKey : backtickIndex;
                }

                String textValue;
                int sourceStart;
                int sourceEnd;
                if (textEnd < 0) {
                    sourceStart = this.position;
                    this.position = this.length;
                    textValue = this.text.substring(sourceStart);
                    sourceEnd = this.length;
                } else {
                    sourceStart = this.position;
                    sourceEnd = textEnd;
                    this.position = textEnd;
                    textValue = this.text.substring(sourceStart, textEnd);
                }

                if (this.keepSource) {
                    return new TextToken(textValue, this.text.substring(sourceStart, sourceEnd), (byte) 0);
                }

                return textValue;
            }
        } else {
            throw new NoSuchElementException("StringParser");
        }
    }

    /**
     * Parses from the start whatever the current position is, and restores position afterwards, so
     * calling it does not change what nextElement reads next.
     */
    public final Object[] parseAll(boolean trim) {
        Vector queueName = new Vector();
        int endPos = this.position;
        this.position = 0;

        while (this.position < this.length) {
            queueName.addElement(this.nextElement());
        }

        Object[] elements = new Object[queueName.size()];
        queueName.copyInto(elements);
        this.position = endPos;
        // Trimming drops trailing strings that are blank after trim(). TextToken elements, which
        // keepSource produces, are not String, so they are never dropped.
        if (trim) {
            while (elements.length > 0 && elements[elements.length - 1] instanceof String && ((String) elements[elements.length - 1]).trim().length() == 0) {
                Object[] newElements = new Object[elements.length - 1];
                System.arraycopy(elements, 0, newElements, 0, newElements.length);
                elements = newElements;
            }
        }

        return elements;
    }

    /**
     * Returns the tokens of text with line breaks turned into spaces. When the tokens are too wide
     * for lineWidth they are cut, and UiTheme.defaultLayout is appended after the cut.
     */
    public static Object[] wrapLines(int kind, UiTheme theme, int lineWidth, String text, TextStyle style) {
        int maxWidth = lineWidth;
        text = text.replace('\n', ' ');
        text = text.replace('\r', ' ');
        Object[] elements = (new MarkupParser(text, style)).parseAll(true);
        // Holds the overflow plus metrics[kind], the width reserved for the appended layout, so
        // cutting starts only when the content is wider than lineWidth. For example, content 130,
        // metrics 10 and lineWidth 100 give 40, which is more than 10, so cutting starts.
        int totalWidth = theme.totalWidth(elements, kind) + UiTheme.metrics[kind] - maxWidth;
        if (elements.length > 0 && totalWidth > UiTheme.metrics[kind]) {
            int elementsToRemove = 0;
            int metricsLength = elements.length - 1;

            while (metricsLength >= 0 && totalWidth > 0) {
                Object element = elements[metricsLength];
                int elementWidth = theme.measureWidth(element, kind);
                // A last string at least as wide as the remaining overflow is shortened instead of
                // dropped.
                if (totalWidth <= elementWidth && element instanceof String) {
                    String trimmedString = (String) element;
                    Font fontForMeasurement = theme.getFont(kind);

                    for (int i = trimmedString.length() - 1; i > 0; --i) {
                        // Chooses the longest prefix narrower than the element width minus the
                        // overflow; with width 50 and overflow 40, the prefix must be narrower
                        // than 10. Setting totalWidth to -1 ends the outer loop.
                        if (elementWidth - totalWidth > fontForMeasurement.substringWidth(trimmedString, 0, i)) {
                            totalWidth = -1;
                            elements[metricsLength] = trimmedString.substring(0, i);
                            break;
                        }
                    }
                } else {
                    // Other elements, and strings narrower than the overflow, are dropped whole
                    // from the end, and their width is subtracted from the overflow.
                    ++elementsToRemove;
                    totalWidth -= elementWidth;
                }

                --metricsLength;
            }

            Object[] fullArray;
            // When exactly as many elements were dropped as the layout has, the array is reused
            // and its tail is overwritten. Otherwise a new array keeps the surviving prefix and
            // leaves room for the layout.
            if (elementsToRemove == UiTheme.defaultLayout.length) {
                fullArray = elements;
            } else {
                fullArray = new Object[elements.length - elementsToRemove + UiTheme.defaultLayout.length];
                System.arraycopy(elements, 0, fullArray, 0, elements.length - elementsToRemove);
            }

            System.arraycopy(UiTheme.defaultLayout, 0, fullArray, fullArray.length - UiTheme.defaultLayout.length, UiTheme.defaultLayout.length);
            elements = fullArray;
        }

        return elements;
    }
}
