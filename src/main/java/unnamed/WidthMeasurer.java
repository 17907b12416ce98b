/*
 * Measures the width of a string or char at a font size.
 */
package unnamed;

public interface WidthMeasurer {

    int stringWidth(String text, int fontSize);

    int charWidth(char ch, int fontSize);
}
