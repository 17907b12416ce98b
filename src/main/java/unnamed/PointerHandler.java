package unnamed;

/**
 * Contract for items that take pointer input and report their content size and item positions.
 */
public interface PointerHandler {
    int getContentWidth();

    int getContentHeight();

    void pointerEvent(int x, int y, int type);

    int getItemX(int index);

    int getItemY(int index);
}
