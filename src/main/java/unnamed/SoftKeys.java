/*
 * Describes a soft key bar whose slots are addressed by index; SoftKeyHandler uses 0 for left, 1
 * for middle and 2 for right. Each label carries a command id, -1 when there is none, and optional
 * events.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An abstract representation of a soft key bar.
 */
public interface SoftKeys extends PointerTarget {
	
  public void init();
  public boolean handleLeftRight(int i);
  public boolean activateCenter();
  public int getBarHeight();
  public void setLabel(int i, String str, int id, UiEvent[] actions);
  public void resizeToScreen();
  public boolean isInitialized();
  public void resetAll();
  public void paint(Graphics g);
  /**
   * Works like setLabel but also attaches an object to the slot.
   */
  public void setLabelWithData(int i, String str, int id, UiEvent[] actions,
                               Object data);
  public void clearLabelState(int i, int state);
  public boolean handlePointer(int x, int y, int type);
  public int getCommandId(int i);
	
}
