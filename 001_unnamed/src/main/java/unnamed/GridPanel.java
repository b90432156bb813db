/*
 * Lays out equal cells in a scrollable grid, holding either sprite items or a fixed set of
 * one-character strings. The user moves a cursor with game keys, and a scroll bar sits on the
 * right edge. Layout is worked out lazily: columns stays -1 until getInnerWidth, getInnerHeight or
 * paint derives columns, lastRow and lastColumnCount from the free width and the item count.
 * setItems sets columns back to -1. Key moves update the cursor and the scroll row and set
 * needRepaint, which handleTouch consumes to report a dirty area. FIRE sends a state code to the
 * navigator that depends on the mode.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GridPanel extends BaseComponent {
    private static int instanceCount = 0;
    private Vector items;
    /**
     * Cell size is static, so every GridPanel shares it, and each call to updateCellSize
     * overwrites it for all instances.
     */
    private static int cellWidth = 20;
    private static int cellHeight = 20;
    private int cursorCol = 0;
    private int cursorRow = 0;
    /**
     * Zero-based index of the last completely filled row. A partial row after it, if there is one,
     * holds lastColumnCount + 1 items.
     */
    private int lastRow = 0;
    /**
     * -1 means the layout must be worked out again before use.
     */
    private int columns = -1;
    private int lastColumnCount;
    /**
     * Used only in the DOWN scroll test, where each row counts as cellHeight + 2 * padding.
     */
    private int padding = 2;
    /**
     * First visible row; painting starts at item scrollRow * columns.
     */
    private int scrollRow = 0;
    private boolean needRepaint = false;
    private ProgressListener navigator = null;
    // 1 = special characters, 2 = sprite items
    private int mode = 2;
    private Vector textItems;
    /**
     * Characters offered in mode 1. The constructor turns each one into a one-character string in
     * textItems.
     */
    private char[] specialChars = new char[]{'?', '!', ',', ':', ';', '.', '+', '-', '|', '`', '\'', '~',
            '\"', '^', '/', '(', ')', '*', '=', '\\', '@', '&', '%', '<', '>', '#', '_', '$', '¿', '¡', '[', ']',
            '{', '}'};
    private int scrollOffset = 0;
    private ScrollBar2 scrollBar;
    /**
     * Cached result of getScrollMax. -1 forces a new computation, which happens after UP, DOWN and
     * invalidate.
     */
    private int cachedScrollMax = -1;
    /**
     * Set to 1 by DOWN and to -1 by UP. Once it is nonzero, paint derives the scroll offset from
     * scrollRow.
     */
    private int scrollDirection = 0;

    public GridPanel(Vector items) {
        this.items = items;
        // Runs in the default mode 2, which reads the first item, so the vector passed in needs at
        // least one element.
        this.updateCellSize();
        this.columns = -1;
        this.needRepaint = true;
        this.textItems = new Vector(1, 1);

        for(int index = 0; index < this.specialChars.length; ++index) {
            this.textItems.addElement(new String(new StringBuffer().append("").append(this.specialChars[index]).toString()));
        }

        this.scrollBar = new ScrollBar();
    }

    public final void setNavigator(ProgressListener navigator) {
        this.navigator = navigator;
    }

    public final void setItems(Vector items) {
        this.items = items;
        this.updateCellSize();
        this.columns = -1;
        this.needRepaint = true;
    }

    public final int getInnerWidth() {
        if(this.columns == -1) {
            int gridWidth = this.getInnerWidth2();
            int count = 0;
            if(this.mode == 2) {
                count = this.items.size();
            } else if(this.mode == 1) {
                count = this.textItems.size();
            }

            this.updateCellSize();
            // Example: 34 items, a grid width of 200 and a cell width of 20 give columns = 192 /
            // 20 = 9, lastRow = 34 / 9 - 1 = 2 and lastColumnCount = 34 - 27 - 1 = 6. Rows 0 to 2
            // are full and row 3 holds columns 0 to 6. When the count divides evenly,
            // lastColumnCount is -1.
            this.columns = (gridWidth - 8) / cellWidth;
            this.lastRow = count / this.columns - 1;
            this.lastColumnCount = count - count / this.columns * this.columns - 1;
        }

        // Width of whole cells only; leftover pixels and the scroll bar are not counted.
        return this.columns * cellWidth;
    }

    private int getInnerWidth2() {
        int width = this.getAvailableWidth();
        if(this.scrollBar != null) {
            // Leaves room for the bar plus a 3-pixel gap between grid and bar.
            width -= this.scrollBar.getInnerWidth() + 3;
        }

        return width;
    }

    public final int getInnerHeight() {
        int count = 0;
        if(this.mode == 2) {
            count = this.items.size();
        } else if(this.mode == 1) {
            count = this.textItems.size();
        }

        this.updateCellSize();
        if(this.columns == -1) {
            this.columns = (this.getInnerWidth2() - 8) / cellWidth;
            this.lastRow = count / this.columns - 1;
            this.lastColumnCount = count - count / this.columns * this.columns - 1;
        }

        // Adds one row because lastRow is zero-based, one more if there is a partial row, and 4
        // pixels. With the example above this is (2 + 2) * cellHeight + 4.
        return (this.lastRow + (count - count / this.columns * this.columns == 0?1:2)) * cellHeight + 4;
    }

    public final int getPreferredHeight(Widget widget) {
        return 0;
    }

    public final int getPreferredWidth(Widget widget) {
        return 0;
    }

    public final void paint(Graphics graphics) {
        int gridWidth = this.getInnerWidth2();
        int height = this.getAvailableHeight();
        Vector source = this.items;
        if(this.mode == 1) {
            source = this.textItems;
        }

        int count = source.size();
        if(this.columns == -1) {
            this.updateCellSize();
            this.columns = (gridWidth - 8) / cellWidth;
            this.lastRow = count / this.columns - 1;
            this.lastColumnCount = count - count / this.columns * this.columns - 1;
        }

        // The highlight is drawn before the items so they appear on top of it. Its y is moved up
        // by the rows scrolled out of view.
        int highlightX = cellWidth * this.cursorCol;
        int highlightY = cellHeight * this.cursorRow - cellHeight * this.scrollRow;
        graphics.setColor(14412023);
        graphics.fillRoundRect(highlightX, highlightY, cellWidth, cellHeight, 4, 4);
        graphics.setColor(5870788);
        graphics.drawRoundRect(highlightX + 1, highlightY + 1, cellWidth - 2, cellHeight - 2, 4, 4);

        int x = 2;
        int y = 2;
        graphics.setColor(0);
        graphics.setFont(TextFonts.getFont(TextFonts.SIZE_MEDIUM_BOLD));

        // Starts at the first item of the first visible row. x and y begin at 2, x wraps to a new
        // row after columns cells, and drawing stops once y passes the available height.
        for(int index = this.scrollRow * this.columns; index < count; ++index) {
            ByteIndex item;
            if(this.mode == 2) {
                // A null sprite entry is skipped without taking up a cell.
                if((item = (ByteIndex)source.elementAt(index)) == null) {
                    continue;
                }

                SpriteRegistry.drawFrame(graphics, item, x, y);
                if((x += cellWidth) >= this.columns * cellWidth) {
                    x = 2;
                    y += cellHeight;
                }

                if(y > height) {
                    break;
                }
            } else {
                String text;
                if(this.mode != 1 || (text = (String)source.elementAt(index)) == null) {
                    continue;
                }

                // Centers the glyph in the cell.
                graphics.drawString(text, x + (cellWidth - TextFonts.getFont(TextFonts.SIZE_MEDIUM_BOLD).stringWidth(text)) / 2 - 1, y + (cellHeight - TextFonts.getFont(TextFonts.SIZE_MEDIUM_BOLD)
                        .getHeight()) / 2 - 1, Graphics.TOP | Graphics.LEFT);
                if((x += cellWidth) >= this.columns * cellWidth) {
                    x = 2;
                    y += cellHeight;
                }

                if(y > height) {
                    break;
                }
            }
        }

        if(this.scrollBar != null) {
            this.scrollBar.setTrackHeight(height);
            this.scrollBar.setRange(this.getScrollMax());
            ScrollBar2 bar = this.scrollBar;
            // After a vertical move the offset follows the scroll row in whole cells. It is then
            // clamped to scrollMax so the thumb stays inside the track.
            if(this.scrollDirection == 1) {
                this.scrollOffset = this.scrollRow * cellHeight;
            } else if(this.scrollDirection == -1) {
                this.scrollOffset = this.scrollRow * cellHeight;
            }

            int scrollMax = this.getScrollMax();
            if(this.scrollOffset > scrollMax) {
                this.scrollOffset = scrollMax;
            }

            bar.setOffset(this.scrollOffset);
            // Moves the origin to the right of the grid so the bar paints at its own x = 0. The
            // finally block restores the origin even if painting throws.
            graphics.translate(gridWidth, 0);

            try {
                this.scrollBar.paint(graphics);
            } finally {
                graphics.translate(-gridWidth, 0);
            }

        }
    }

    public final boolean handleKey(int keyCode) {
        if(!this.enabled) {
            return false;
        } else {
            return this.handleAction(this.getGameAction(keyCode));
        }
    }

    /**
     * FIRE activates, and DOWN, UP, LEFT and RIGHT move; each move marks the grid for repaint.
     */
    private boolean handleAction(int action) {
        if(!this.enabled) {
            return false;
        } else if(action == Canvas.FIRE) {
            this.activate();
            return true;
        } else if(action == Canvas.DOWN) {
            // From the last full row, a cursor past the end of the partial row drops to its last
            // column. Example: row 2, column 8 and lastColumnCount 6 give row 3, column 6. When
            // there is no partial row, lastColumnCount is -1 and the cursor stays where it is.
            if(this.cursorRow <= this.lastRow) {
                if(this.cursorRow == this.lastRow && this.lastColumnCount > 0 && this.cursorCol > this.lastColumnCount) {
                    ++this.cursorRow;
                    this.cursorCol = this.lastColumnCount;
                } else if(this.cursorRow != this.lastRow || this.cursorCol <= this.lastColumnCount) {
                    ++this.cursorRow;
                }
            }

            // Advances the first visible row until the cursor row, counted in steps of cellHeight
            // + 2 * padding, fits within the available height.
            while(this.cursorRow * (cellHeight + 2 * this.padding) > this.getAvailableHeight() + this.scrollRow * (cellHeight + 2 * this.padding)) {
                ++this.scrollRow;
            }

            this.scrollDirection = 1;
            this.cachedScrollMax = -1;
            this.needRepaint = true;
            return true;
        } else if(action == Canvas.UP) {
            if(this.cursorRow > 0) {
                --this.cursorRow;
            }

            // Keeps the cursor row visible when it moves above the top of the view.
            if(this.scrollRow > this.cursorRow) {
                this.scrollRow = this.cursorRow;
            }

            this.needRepaint = true;
            this.scrollDirection = -1;
            this.cachedScrollMax = -1;
            return true;
        } else if(action == Canvas.LEFT) {
            if(this.cursorCol > 0) {
                --this.cursorCol;
            }

            this.needRepaint = true;
            return true;
        } else if(action == Canvas.RIGHT) {
            // On full rows the cursor may go right up to the last column. On the partial row,
            // which lies past lastRow, it may go only up to lastColumnCount.
            if(this.cursorCol < this.columns - 1 && this.cursorRow <= this.lastRow || this.cursorCol < this.lastColumnCount) {
                ++this.cursorCol;
            }

            this.needRepaint = true;
            return true;
        } else {
            return false;
        }
    }

    public final void activate() {
        if(this.navigator != null) {
            if(this.mode == 2) {
                // Sprite mode reports STATE_PAUSED and text mode reports STATE_DONE. Any other
                // mode sends nothing.
                this.navigator.onProgress2(StateConstants.STATE_PAUSED);
            } else if(this.mode == 1) {
                this.navigator.onProgress2(StateConstants.STATE_DONE);
            }
        }

    }

    public final int getCursorIndex() {
        // Row-major index. For example, row 3, column 6 with 9 columns gives 33.
        return this.cursorRow * this.columns + this.cursorCol;
    }

    public final void reset() {
        this.cursorRow = 0;
        this.cursorCol = 0;
        // 1 is Canvas.UP. With the cursor at row 0, this pulls scrollRow back to 0, clears the
        // cached scroll maximum and marks the grid for repaint.
        this.handleAction(1);
    }

    public final boolean handleTouch(Rect dirty, int x, int y) {
        // Returns true once for each pending repaint, adding the grid's area at (x, y) to dirty.
        // Later calls return false until another change sets needRepaint.
        if(!this.needRepaint) {
            return false;
        } else {
            this.needRepaint = false;
            dirty.include(x, y, this.getInnerWidth(), this.getInnerHeight());
            return true;
        }
    }

    public final void invalidate() {
        int gridWidth = this.getInnerWidth2();
        int count = 0;
        if(this.mode == 2) {
            count = this.items.size();
        } else if(this.mode == 1) {
            count = this.textItems.size();
        }

        // Works out the layout at once instead of lazily, and puts the cursor and scroll position
        // back at the origin.
        this.columns = (gridWidth - 8) / cellWidth;
        this.lastRow = count / this.columns - 1;
        this.lastColumnCount = count - count / this.columns * this.columns - 1;
        this.cursorRow = 0;
        this.cursorCol = 0;
        this.scrollRow = 0;
        this.scrollOffset = 0;
        this.cachedScrollMax = -1;
        this.needRepaint = true;
    }

    public final String getSelectedText() {
        // Meaningful in text mode only: it uses the same row-major index as getCursorIndex,
        // applied to textItems.
        return (String)this.textItems.elementAt(this.cursorRow * this.columns + this.cursorCol);
    }

    public final void setMode(int mode) {
        // Does not reset columns, lastRow or lastColumnCount. Those pick up the new mode's item
        // count when setItems or invalidate runs.
        this.mode = mode;
    }

    public final int getMode() {
        return this.mode;
    }

    private int getScrollMax() {
        if(this.cachedScrollMax >= 0) {
            return this.cachedScrollMax;
        } else {
            int contentHeight = this.getInnerHeight();
            int viewHeight = this.getAvailableHeight();
            // Example: content 300 pixels high in a 200-pixel view gives 100. Content no taller
            // than the view gives 0.
            return this.cachedScrollMax = contentHeight > viewHeight ? contentHeight - viewHeight : 0;
        }
    }

    private void updateCellSize() {
        if(this.mode == 1) {
            // Text mode sizes a cell to fit a "W" plus 3 pixels on each side, and the font height
            // plus 2 pixels above and below.
            cellWidth = TextFonts.stringWidth2("W", TextFonts.SIZE_MEDIUM_BOLD) + 3 * 2;
            cellHeight = TextFonts.fontHeight(TextFonts.SIZE_MEDIUM_BOLD) + 2 * 2;
        } else if(this.mode == 2) {
            ByteIndex first;
            // Sprite mode sizes cells from the first item's frame plus 3 pixels, so items must not
            // be empty in this mode.
            cellWidth = SpriteRegistry.getFrameWidth((first = (ByteIndex)this.items.elementAt(0)).code) + 3;
            cellHeight = SpriteRegistry.getFrameHeight(first.code) + 3;
        }

    }
}
