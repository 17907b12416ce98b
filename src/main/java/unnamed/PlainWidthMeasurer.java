/*
 * WidthMeasurer that forwards every string and char width query straight to the TextRenderer,
 * storing nothing between calls.
 */
package unnamed;

public final class PlainWidthMeasurer implements WidthMeasurer {

    private final com.ralnerex.messenger.TextRenderer renderer;

    public PlainWidthMeasurer(com.ralnerex.messenger.TextRenderer renderer) {
        this.renderer = renderer;
    }

    public final int stringWidth(String value, int fontSize) {
        return renderer.stringWidth(value, fontSize);
    }

    public final int charWidth(char value, int fontSize) {
        return renderer.charWidth(value, fontSize);
    }
}
