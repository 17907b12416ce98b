package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import com.ralnerex.messenger.UiTheme;

/**
 * A menu of selectable options.
 */
public final class ChoiceMenu extends SlidingPanel
  implements UiEventListener, ScreenItem {

  /**
   * Values corresponding to list items.
   */
  private final Vector values;
	
  /**
   * Is the list numbered?
   */
  private final boolean numbered;
	
  /**
   * Index of the selected list item.
   */
  private int selectedIndex;

  /**
   * Width of items in the menu. This is initialized to -1. When set
   * to anything other than -1, items will always be set to this width.
   */
  private int itemWidth = -1;

  /**
   * Should we try to keep the selected item visible?
   */
  private boolean autoScroll = true;
	
  /**
   * Array of events corresponding to each list choice.
   */
  private final UiEvent[] actions;
	
  public ChoiceMenu(String id, String[] choices, UiEvent[] actions,
                    UiEventListener listener, boolean numbered, int style,
                    MainScreen app) {
    super(id, listener, app);
    if (style == 1) {
      setColors(0xffffff, 0xffffff,
                0xffffff, 0, 0xffffff, 0x666666, -1);
      useSquareFrame(false);
      setAnimating(false);
    }	
    else {
      setColors(app.getColor(UiTheme.altPalette),
                app.getColor(UiTheme.altPalette),
                app.getColor(UiTheme.altPalette), 0, 0x333333, 0xffffff, 1);
    }
    this.numbered = numbered;
    this.actions = actions;
    values = new Vector(0);
    if (choices != null) {
      for (int i=0; i<choices.length; i++) {
        addItem(choices[i]);
      }
    }
  }
	
  /**
   * A choice menu listens to the TappableLabel instances corresponding to
   * each of the choice rows, so when the user taps one of them we know
   * which one it was.
   */
  public final void onEvent(UiEvent ev) {
    if (ev.getSource() instanceof TextItem == false)
      return;
    int i=0;
    for (Enumeration e = getChildren().elements(); e.hasMoreElements();) {
      final TextItem itm = (TextItem)e.nextElement();
      if (itm == ev.getSource()) {
        select(i);
        return;
      }
      ++i;
    }
  }
	
  /**
   * Clear the list of items.
   */
  public final void clear() {
    removeAllChildren();
    values.removeAllElements();
  }
	
  /**
   * Adds an item to the menu.
   * 
   * @param text The display text for the item.
   */
  public final void addItem(String text) {
    final int size = getChildren().size();
    String s = "";
    if (size<=8 && numbered)
      s = "`iquickbutton.10/"+size+"`  ";
    final TappableLabel itm = new TappableLabel(String.valueOf(getChildren().size()),
                                                s+text, this);
    if (numbered)
      itm.setStyle(2);
    itm.setFontIndex(7);
    itm.setBackgroundColor(0xffffff);
    itm.setColor(0x000000);
    super.addChild(itm);
    if (getChildren().size()==1)
      select(0);
  }
	
  /**
   * Adds a value to the value list, so that when a particular item is
   * chosen, the underlying value associated with that item is available.
   * The item corresponding to the associated value is added to the list.
   * 
   * @param text The display text.
   * @param value The associated value.
   */
  public final void addItemWithValue(String text, Object value) {
    addItem(text);
    this.values.addElement(value);
  }
	
  /**
   * Selects the item at the given zero-based index.
   * 
   * @param itemIndex Index of the item to select.
   * @return True if the index is within bounds, false otherwise.
   */
  public final boolean select(int itemIndex) {
    if (itemIndex<0 || itemIndex>=getChildren().size())
      return false;
    int i=0;
    for (Enumeration e = getChildren().elements(); e.hasMoreElements();) {
      final TextItem itm = (TextItem)e.nextElement();
      if (itemIndex==i++) {
        itm.setFitToParent(true);
        if (autoScroll) {
          itm.updateFocusState();
          scrollTo(itm.getY()+(itm.getHeight()>>1));
        }
      }
      else {
        itm.setFitToParent(false);
        itm.updateFocusState();
      }
    }
    this.selectedIndex = itemIndex;
    return true;
  }
	
  public final void reset() {
    itemWidth = AppCanvas.getScreenWidth()*80/100;
    setLeft(1);
    layoutChildren();
  }
  
  protected final void layoutPanel() {
    viewHeight = contentHeight;
    if (itemWidth!=-1) {
      int maxWidth = 0;
      for (Enumeration e = getChildren().elements(); e.hasMoreElements();) {
        final TextItem c = (TextItem)e.nextElement();
        c.setWidth(itemWidth);
        final int w = c.getTextWidth();
        if (w>maxWidth)
          maxWidth = w;
      }
      width = maxWidth+6+innerLeft+5;
    }
    super.layoutPanel();
    select(selectedIndex);
  }
	
  public final void setSpacing(int sp) {
    bottomMargin = sp;
  }
	
  /**
   * Handles a pointer event by checking if it falls within the bounds of
   * the menu and passing it on to the list items.
   * 
   * @param x The x co-ordinate of the touched point
   * @param y The y co-ordinate of the touched point
   * @param type Type of pointer event.
   */
  public final void pointerEvent(int x, int y, int type) {
    autoScroll = true;
    if (type==1||type==2)
      autoScroll = false;
    if (containsPoint(x, y)) {
      super.pointerEvent(x-left, y-top, type);
      if (type==3&&isVisible()) {
        handleKey(-1, 8);
      }
    }
  }
	
  /**
   * Fires a list selection event.
   */
  private void fireSelection() {
    if (actions==null) {
      listener.onEvent(new UiEvent(this, 1,
                       getChildren().elementAt(selectedIndex)));
    }
    else {
      listener.onEvent(actions[selectedIndex]);
    }
  }
	
  /**
   * Previous and next keys cycle through the list, and emulate user
   * scrolling it by one item. Number keys 1-9 select and fire the matching
   * item. Center key brings up a selection event.    
   */
  public final boolean handleKey(int key, int action) {
    autoScroll = true;
    if (action==8) {
      fireSelection();
      return false;
    }
    if (action == 1 || action == 6) {
      final int count = getChildren().size();
      if (count==0)
        return false;
      int tries = 0;
      do {
        selectedIndex += (action == 1 ? -1 : 1);
        if (selectedIndex<0)
          selectedIndex = getChildren().size()-1;
        if (selectedIndex>=getChildren().size())
          selectedIndex = 0;
      } while (++tries<count
               && !((TextItem)getChildren().elementAt(selectedIndex)).isVisible());
      select(selectedIndex);
      return false;
    }
    else if (key>='1'&&key<='9') { 
      if (select(key-'1'))
        fireSelection();
      return false;
    }
    else if (action==2 || action==5) {
      return false;
    }
    return true;
  }
	
  public final int getSelectedIndex() {
    return selectedIndex;
  }
	
  public final Object getSelectedValue() {
    if (selectedIndex<values.size())
      return values.elementAt(selectedIndex);
    return null;
  }
	
  public final boolean selectValue(Object value) {
    if (value!=null)
      for(int i=0; i<values.size(); ++i)
        if (value.equals(values.elementAt(i))) {
          select(i);
          return true;
        }
    return false;
  }
	
  public final Object getValue(int i) {
    return values.elementAt(i);
  }
	
  public final Object getPayload() {
    return null;
  }
	
  public final void setItemWidth(int itmWidth) {
    this.itemWidth = itmWidth;
  }
	
}
