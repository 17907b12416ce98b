/*
 * Contract for components that report their size and cell geometry and receive pointer events.
 */
package unnamed;

public interface PointerTarget
{
    public int getWidth2();
    public int getHeight2();

    public void pointerEvent(int x, int y, int type);

    public int getCellOffset(int x);
    public int getCellSize(int x);
}
