/*
 * Shows one image per row of SMILEY_TABLE in a grid and lets keys or taps move a single focused
 * cell. Column 0 of each row names the image, and columns 1 to 4 are text variants of the same
 * emoticon; setVariant chooses which column FIRE sends and getSelectedCode returns. layout fits as
 * many equal cells per row as the inner width allows, centres the grid, and stores the column
 * count that up and down moves rely on. The constructor measures the largest image first, so the
 * cell size is fixed before any layout.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;

public final class EmoticonSelector extends BaseItem implements EventListener {
    /**
     * Every row must have the same length as row 0, since setVariant checks column indexes against
     * that row only.
     */
    private static final String[][] SMILEY_TABLE = {
       { "Smile", ":-)", ":)", ":-)", ":-)" },
       { "Unhappy", ":-(", ":(", ":-(", ":(" },
       { "LipsSealed", ":-|", ":|", ":-X", ":-|" },
       { "Winking", ";-)", ";)", ";-)", ";)" },
       { "Ecstatic", ":-D", ":D", ":-D", ":D" },
       { "Cool", "(H)", "B-)", "8-)", "B-)" },
       { "Embarrased", ":-$", ":\">", ":-[", ":-[" },
       { "Surprised", ":-O", ":-O", "=-O", ":-O" },
       { "Yelling", "8o|", "X(", ">:o", "x-(" },
       { "FootMouth", "+o(", ":-&", ":-!", "=D" },
       { "Innocent", "(A)", "O:-)", "O:-)", "O:-)" },
       { "Kiss", "(K)", ":-*", ":-*", "<3" },
       { "TongueOut", ":-P", ":-P", ":-P", ":P" },
    };

    private int columns;
    private int gap = 4;
    private int cellWidth;
    private int cellHeight;
    private int selectedIndex;
    /**
     * Starts at 0, the image-name column, until setVariant is called.
     */
    private int variantIndex;

    public EmoticonSelector(String id, EventListener listener) {
        super(id, listener);

        layoutMode = 1;
        offsetX = 10;
        offsetY = 2;

        // Cells are as wide and tall as the largest image so every image fits in the grid.
        for (int i = 0; i < SMILEY_TABLE.length; i++) {
            ImageItem smiley = new ImageItem("", SMILEY_TABLE[i][0], this);
            smiley.selectable = false;
            addChild(smiley);

            if (smiley.width > cellWidth) {
              cellWidth = smiley.width;
            }

            if (smiley.height > cellHeight) {
              cellHeight = smiley.height;
            }
        }

        // selectItem clears focus on the current selectedIndex (0 here) first, so the table must
        // not be empty.
        selectItem(0);
    }

    public final void layout() {
        // Example: innerWidth 100, cells 16 by 16 and gap 4 give 5 columns; 13 items make 2 full
        // rows plus a partial one, so contentHeight = 20 * 3 - 4 = 56.
        columns = innerWidth / (cellWidth + gap);
        contentHeight = (cellHeight + gap) * (SMILEY_TABLE.length / columns);
        if (SMILEY_TABLE.length % columns != 0) {
          contentHeight += cellHeight + gap;
        }
        contentHeight -= gap;

        int rowWidth = columns * cellWidth + (columns - 1) * gap;
        // The row is 5 * 16 + 4 * 4 = 96 wide, so each row starts at (100 - 96) / 2 = 2; the grid
        // is centred vertically only when it fits.
        int columnX = ((innerWidth - rowWidth) >> 1);
        int columnY = 0 + (contentHeight <= innerHeight ?
                           ((innerHeight - contentHeight) >> 1) :
                           0);
        int nextX = columns;

        Enumeration it = children.elements();
        while (it.hasMoreElements()) {
            Widget smiley = (Widget) it.nextElement();
            smiley.setX(columnX);
            smiley.setY(columnY);
            columnX += cellWidth + gap;
            // Counts down the cells left in the row; at zero the x position resets and y moves
            // down one cell plus gap.
            if (--nextX == 0) {
                columnX = ((innerWidth - rowWidth) >> 1);
                columnY += cellHeight + gap;
                nextX = columns;
            }
        }
    }

    public final void setVariant(int index) {
        // Argument 0 to 3 picks text columns 1 to 4; anything that reaches 5 or more wraps back to
        // column 1.
        variantIndex = index + 1;
        if (variantIndex >= SMILEY_TABLE[0].length) {
          variantIndex = 1;
        }
    }

    public final String getSelectedCode() {
        return SMILEY_TABLE[selectedIndex][variantIndex];
    }

    private void selectItem(int index) {
        Widget item;
        ((Widget) children.elementAt(selectedIndex)).focused = false;
        selectedIndex = index;
        item = (Widget) children.elementAt(selectedIndex);
        item.focused = true;

        scrollTo(item.y + (item.height >> 1));
    }

        /**
         * A code 1 event from one of the images focuses that image, found by equals among the
         * children.
         */
        public final void onEvent(Event event) {
            if (event.target instanceof ImageItem) {
                switch (event.code) {
                    case 1:
                        int index = 0;
                        Enumeration en = children.elements();
                        while (en.hasMoreElements()) {
                            Widget item = (Widget) en.nextElement();
                            if (item.equals(event.target)) {
                                selectItem(index);
                                break;
                            }
                            index++;
                        }
                        break;
                }
            }
        }

        public final boolean handleKey(int code, int action) {
            int newSelectedIndex = selectedIndex;
            if (action == Canvas.LEFT) {
              newSelectedIndex--;
              if (newSelectedIndex < 0) {
                  newSelectedIndex = SMILEY_TABLE.length - 1;
              }
            } else if (action == Canvas.RIGHT) {
              newSelectedIndex++;
              if (newSelectedIndex >= SMILEY_TABLE.length) {
                  newSelectedIndex = 0;
              }
            } else if (action == Canvas.UP) {
              // Going up from the top row lands in the same column of the last row. With 13 items
              // and 5 columns, index 1 becomes 1 - 5 + 15 = 11, while index 4 becomes 14, which is
              // past the end, and drops one row to 9.
              newSelectedIndex -= columns;
              if (newSelectedIndex < 0) {
                newSelectedIndex += SMILEY_TABLE.length / columns * columns + columns;
                if (newSelectedIndex >= SMILEY_TABLE.length) {
                  newSelectedIndex -= columns;
                }
              }
            } else if (action == Canvas.DOWN) {
                // Going down past the end wraps to the top row in the same column: index 11
                // becomes 16, and 16 % 5 = 1.
                newSelectedIndex += columns;
                if (newSelectedIndex >= SMILEY_TABLE.length) {
                  newSelectedIndex %= columns;
                }
            } else if (action == Canvas.FIRE) {
                // Sends code 1 with the text of the chosen variant as the payload; the selection
                // does not move.
                listener.onEvent(new Event(this, 1, SMILEY_TABLE[selectedIndex][variantIndex]));
            }

            if (newSelectedIndex != selectedIndex) {
                selectItem(newSelectedIndex);
            }

            // Returns false for every key.
            return false;
        }
    }
