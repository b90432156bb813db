package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Single-selection dropdown. Items are kept as char arrays in insertion order, and the index in
 * option is what paint, key handling and getSelectedValue use.
 */
public final class ComboBox extends BaseComponent {
    /**
     * Keyed by the char array instance, which uses identity hashing, so lookups only work with the
     * exact array stored in items, never with an equal label.
     */
    private Hashtable itemData = new Hashtable();   // maps each item label to its value
    private Vector items = new Vector();             // item display strings (char arrays)
    private boolean expanded = false;               // whether the dropdown list is expanded
    private boolean animDone = true;                // true when animation has finished
    private boolean dirty = false;                  // forces a repaint on the next update
    private int padding = 3;                        // inner padding for text/icons
    private int option = 0;                         // currently selected option index
    private int scrollOffset = 0;                   // scroll offset for rendering list
    private int dragX;                              // x offset last passed to handleTouch
    private int dragY;                              // y offset of the box
    private int boxHeight = 0;                      // current height of dropdown box
    private int width = -1;                         // width of the combo box
    private boolean selectionChanged = false;       // true after the highlighted item moved
    private int visibleCount = 3;                   // number of options visible in expanded list
    private Integer fontId;                     // font used for text rendering
    private int fixedX = -1;                        // optional fixed x position (override)
    private boolean hasIcon = false;                // whether this combo box shows an icon
    private int textWidth = -1;                     // width of the text area if icon present
    private int iconSize = -1;                      // size of the icon (square assumed)
    private int itemWidth = -1;                     // width of the item box
    private int iconGap;                        // gap between icon and text
    private ByteIndex[] icons = null;               // array of icons
    private ByteIndex currentIcon;                  // the currently active icon
    private int iconCount = 0;                      // total number of icons stored
    private int focusColor;                         // background color when focused
    private int normalColor;                        // normal background color
    private boolean layoutDirty;                    // marks if layout should be recalculated
    private int tickOffset;                         // offset used in drawing dropdown arrow
    private Listener listener = null;               // selection change callback
    /**
     * Set by handleTouch: 1 during each collapse step, back to 2 when the collapse ends or the
     * list expands.
     */
    public int state = 2;                           // animation state: 1 while collapsing, 2 otherwise

    /**
     * Constructor with width, icon support flag, and font.
     */
    public ComboBox(int id, int width, boolean hasIcon, Integer fontId) {
        this.width = width;          // set width of combo box
        this.align = 0;       // centered
        this.hasIcon = hasIcon;        // enable icon usage if true
        this.fontId = fontId;         // set font
        if (hasIcon) {                 // if icon is enabled
            // Icon square matches one row height, e.g. font height 12 with padding 3 gives 18.
            iconSize = TextFonts.fontHeight(fontId) + 2 * padding;
            iconGap = 3;            // spacing between icon and text
            // Text area shrinks by icon plus gap, so a width of 120 leaves 120 - 18 - 3 = 99.
            textWidth = this.width - iconSize - iconGap; // adjust width for icon
            // Fixed capacity: addIcon throws once more than seven icons are added.
            this.icons = new ByteIndex[7]; // allocate icon array
        }

        this.focusColor = 12244462;     // background when focused
        this.normalColor = 14412023;    // background when not focused
    }

    /**
     * Sets listener callback for selections.
     */
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Sets focus state of the combo box.
     */
    public final void setFocus(boolean focused) {
        this.focused = focused;
        this.dirty = true;
    }

    /**
     * Returns whether the combo is currently focused.
     */
    public final boolean isFocused() {
        return this.focused;
    }

    /**
     * Returns number of options.
     */
    public final int size() {
        return this.items.size();
    }

    /**
     * Sets the current selected option.
     * Adjusts scroll offset if needed.
     */
    public final void setOption(int option) {
        this.dirty = true;
        this.option = option;
        // Only scrolls down so the option becomes the last visible row; an option above
        // scrollOffset leaves the offset unchanged. With visibleCount 3, option 5 and offset 0 the
        // offset becomes 3.
        if (this.option - this.scrollOffset > this.visibleCount - 1) {
            this.scrollOffset = this.option - this.visibleCount + 1;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        }
    }

    /**
     * Adds a new item with display label and associated data value.
     */
    public final void addItem(String label, Object value) {
        if (label == null) {
            return;
        } else {
            char[] chars = label.toCharArray();   // convert to char array for rendering
            this.items.addElement(chars);        // store string
            // Duplicate labels get separate entries because each call makes a new array key.
            this.itemData.put(chars, value);      // map label to data value
        }
    }

    /**
     * Finds the index of the first item whose label is a prefix of the given string.
     * Returns -1 if not found.
     */
    public final int indexOf(String label) {
        if (label == null) {
            return -1;
        } else {
            char[] query = label.toCharArray();
            int count = this.items.size();

            for (int index = 0; index < count; ++index) {
                char[] item = (char[]) this.items.elementAt(index);
                char[] other = query;
                char[] candidate = item;
                boolean matches = true;
                int pos = 0;

                while (true) {
                    if (pos < candidate.length) {
                        // Stops at the end of the query so a shorter query cannot index past it.
                        if (pos != other.length && candidate[pos] == other[pos]) {
                            ++pos;
                            continue;
                        }

                        matches = false;
                    }

                    if (matches) {
                        return index;
                    }
                    break;
                }
            }

            return -1;
        }
    }

    /**
     * Returns data associated with currently selected item.
     */
    public final Object getSelectedValue() {
        // Throws when there are no items or option is out of range.
        return this.itemData.get(this.items.elementAt(this.option));
    }

    /**
     * Handles a key press: up/down move the highlight while expanded,
     * fire expands or collapses the list. Returns true if the key was used.
     */
    public final boolean handleKey(int keyCode) {
        if (this.enabled && this.focused) {
            int gameAction = this.getGameAction(keyCode);
            if (this.expanded) {
                if (gameAction == Canvas.DOWN) {
                    ++this.option;
                    // Upper bound comes from the map size, which equals the item count only while
                    // every label is a distinct array.
                    if (this.itemData.size() <= this.option) {
                        --this.option;
                    } else {
                        int visible;
                        // A list shorter than visibleCount scrolls against its own length.
                        if ((visible = this.visibleCount) > this.items.size()) {
                            visible = this.items.size();
                        }

                        if (this.option - this.scrollOffset > visible - 1) {
                            ++this.scrollOffset;
                        }

                        this.selectionChanged = true;
                    }

                    return true;
                }

                if (gameAction == Canvas.UP) {
                    --this.option;
                    if (this.option < 0) {
                        ++this.option;
                    } else {
                        if (this.option - this.scrollOffset < 0) {
                            --this.scrollOffset;
                        }

                        this.selectionChanged = true;
                    }

                    return true;
                }
            }

            if (gameAction == Canvas.FIRE) {
                if (this.expanded) {
                    this.expanded = false;
                    this.animDone = false;
                    // Throws if no listener was set. The listener runs before the icon updates.
                    this.listener.onSelect(this);
                    if (this.icons != null) {
                        // The selected value must be an Integer index into icons, or this cast or
                        // lookup fails.
                        this.currentIcon = this.icons[((Integer) getSelectedValue()).intValue()];
                    }
                } else {
                    // Becoming the current display lets the expanded list draw over other content;
                    // the collapse animation clears it again.
                    MainCanvas.instance.setDisplay(this);
                    this.expanded = true;
                    this.animDone = false;
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns inner height including padding.
     */
    public final int getInnerHeight() {
        return TextFonts.fontHeight(this.fontId) + (this.padding << 1);
    }

    /**
     * Returns inner width of component.
     */
    public final int getInnerWidth() {
        return this.width;
    }

    /**
     * Returns preferred height (always 0).
     */
    public final int getPreferredHeight(Widget widget) {
        return 0;
    }

    /**
     * Returns preferred width (always 0).
     */
    public final int getPreferredWidth(Widget widget) {
        return 0;
    }

    /**
     * Paints the combo box (closed state or expanded list).
     */
    public final void paint(Graphics g) {
        // skip while shown as the current display and translated
        if (MainCanvas.instance.currentDisplay == this && g.getTranslateY() != 0) {
            return;
        }

        int cw = this.width;  // component width
        int availableW = this.getAvailableWidth();  // available width

        // store clip rect
        int clipX, clipY, clipW, clipH;
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();

        int x = 0;

        // alignment handling
        if (this.align == 2) {
            x = availableW - cw - 20;
        } else if (this.align == 0) {
            // Centres the box, e.g. available width 176 and box width 120 give x = 28.
            x = (availableW - cw) >> 1;
        } else if (this.align == 1) {
            x = 20;
        }

        // adjust for icon
        if (this.hasIcon) {
            // The icon sits to the left, so the text box starts past it and uses the narrower
            // textWidth.
            x += iconSize + iconGap;
            itemWidth = textWidth;
        } else {
            itemWidth = cw;
        }

        if (this.fixedX != -1) {
            x = fixedX;
        }

        int fontHeight = TextFonts.fontHeight(this.fontId);

        // availableW is recomputed after this point, but x was already derived from the earlier
        // value.
        if (availableW == -1 || layoutDirty) {
            availableW = getAvailableWidth();
            layoutDirty = false;
        }

        // closed state
        if (!this.expanded && animDone && !this.selectionChanged) {

            // draw icon if enabled
            if (this.icons != null) {
                g.setColor(normalColor);
                g.fillRoundRect((availableW - cw) >> 1, 0, iconSize, iconSize, 5, 5);
                // Icon placement uses the frame size of icons[0] for every icon, so all icons are
                // assumed to share one size.
                int iconX = ((availableW - cw) >> 1) + (iconSize - SpriteRegistry.getFrameWidth(this.icons[0].code) >> 1);
                int iconY = iconSize - SpriteRegistry.getFrameHeight(this.icons[0].code) >> 1;
                SpriteRegistry.drawFrame(g, currentIcon, iconX, iconY);
            }

            if (boxHeight == 0) {
                boxHeight = fontHeight + 2 * this.padding;
            }

            // draw background
            if (this.focused) {
                g.setColor(this.focusColor);
            } else {
                g.setColor(this.normalColor);
            }
            g.fillRoundRect(x, 0, itemWidth, boxHeight, 5, 5);

            // arrow background
            int arrowSize = fontHeight + 2 * this.padding;

            g.setColor(16777215);
            g.fillRoundRect(x + itemWidth - arrowSize + 3, 1, arrowSize - 5,
                    arrowSize - 2, 5, 5);
            g.setColor(5870788);

            // arrow icon lines
            if (PlatformInfo.getInstance().isModel("w580")
                    || PlatformInfo.getInstance().isModel("t818")
                    || PlatformInfo.getInstance().isModel("t715")) {
                tickOffset = 6;
            } else {
                tickOffset = 7;
            }

            // The four lines draw a two-pixel-thick V whose apex is near the centre of the arrow
            // square.
            g.drawLine(x + itemWidth - arrowSize + tickOffset, 8, x + itemWidth + (1 - arrowSize >> 1), (arrowSize - 2 >> 1) + 3);
            g.drawLine(x + itemWidth - arrowSize + tickOffset, 9, x + itemWidth + (1 - arrowSize >> 1), 1 + (arrowSize - 2 >> 1) + 3);
            g.drawLine(x + itemWidth - 6, 8, x + itemWidth + (1 - arrowSize >> 1), (arrowSize - 2 >> 1) + 3);
            g.drawLine(x + itemWidth - 6, 9, x + itemWidth + (1 - arrowSize >> 1), 1 + (arrowSize - 2 >> 1) + 3);

            g.setColor(0);
            TextFonts.drawAligned((char[]) this.items.elementAt(this.option), null, g, x + this.padding, this.padding,
                    itemWidth - arrowSize - 4, fontHeight + 2 * this.padding, this.fontId);

        } else {
            // expanded state
            if (this.fixedX != -1) {
                x = this.fixedX;
            } else if (this.align == 2) {
                x = availableW - this.dragX - cw - 16;
            } else if (this.align == 0) {
                x = availableW - cw >> 1;
            }

            if (this.hasIcon && this.fixedX == -1 && this.align != 1) {
                x += this.iconSize + this.iconGap;
            }

            // Clips to the animated box height so rows beyond the current height stay hidden.
            g.setClip(x, this.dragY, this.itemWidth + this.dragX, this.boxHeight);
            g.setColor(this.normalColor);
            g.fillRoundRect(x + this.dragX, this.dragY, this.itemWidth, this.boxHeight, 5, 5);
            int arrowSize = fontHeight + 2 * this.padding;
            g.setColor(this.focusColor);
            // Highlight row sits at option minus scrollOffset rows down; each row is fontHeight +
            // 2*padding tall.
            g.fillRoundRect(x + this.dragX + 1, this.dragY + 1
                            + (fontHeight + 2 * this.padding) * (this.option - this.scrollOffset),
                    this.itemWidth - 2, fontHeight + 2 * this.padding - 2, 8, 8);
            g.setColor(16777215);
            g.fillRoundRect(x + this.dragX + this.itemWidth - arrowSize + 3, 1
                            + this.dragY, arrowSize - 5, arrowSize - 2, 5, 5);
            g.setColor(5870788);
            if (PlatformInfo.getInstance().isModel(
                    "w580")
                    || PlatformInfo.getInstance().isModel(
                            "t818")
                    || PlatformInfo.getInstance().isModel(
                            "t715")) {
                this.tickOffset = 6;
            } else {
                this.tickOffset = 7;
            }

            g.drawLine(this.dragX + x + this.itemWidth - arrowSize + this.tickOffset, this.dragY
                            + (arrowSize - 2 >> 1) + 3, this.dragX + x + this.itemWidth
                            + (1 - arrowSize >> 1),
                    this.dragY + 8);
            g.drawLine(this.dragX + x + this.itemWidth - arrowSize + this.tickOffset, this.dragY
                            + 1 + (arrowSize - 2 >> 1) + 3, this.dragX + x + this.itemWidth
                            + (1 - arrowSize >> 1),
                    this.dragY + 9);
            g.drawLine(this.dragX + x + this.itemWidth - 6, this.dragY
                            + (arrowSize - 2 >> 1) + 3, this.dragX + x + this.itemWidth
                            + (1 - arrowSize >> 1),
                    this.dragY + 8);
            g.drawLine(this.dragX + x + this.itemWidth - 6, this.dragY
                            + 1 + (arrowSize - 2 >> 1) + 3, this.dragX + x + this.itemWidth
                            + (1 - arrowSize >> 1),
                    this.dragY + 9);
            g.setColor(0);
            int visible;
            // Caps rows at the item count so elementAt does not go past the end.
            if ((visible = this.visibleCount) > this.items.size()) {
                visible = this.items.size();
            }

            // The first visible row is narrowed to leave room for the arrow, and later rows use
            // the full width minus 4.
            TextFonts.drawAligned((char[]) this.items.elementAt(this.scrollOffset), null, g, x + this.padding + this.dragX,
                    this.dragY + this.padding, this.itemWidth - arrowSize - 4, this.boxHeight,
                    this.fontId);

            int n = this.scrollOffset + visible;
            for (int index = this.scrollOffset + 1; index < n; ++index) {
                TextFonts.drawAligned((char[]) this.items.elementAt(index), null, g, x + this.padding + this.dragX,
                        this.dragY + this.padding + (index - this.scrollOffset)
                                * (fontHeight + 2 * this.padding),
                        this.itemWidth - 4, this.boxHeight
                                - (index - this.scrollOffset)
                                * (fontHeight + 2 * this.padding),
                        this.fontId);
            }

            // Restores the caller's clip saved at the start.
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Resets animation and state after collapse.
     */
    public final void reset() {
        // Collapses immediately to one row height. With animDone false the next update still runs
        // a collapse step and ends it.
        boxHeight = 2 * padding + TextFonts.fontHeight(fontId);
        expanded = false;
        selectionChanged = false;
        animDone = false;
    }

    /**
     * Adds an icon to the icon array.
     */
    public final void addIcon(ByteIndex icon) {
        // No bounds check; this requires icons to be allocated (hasIcon true) and fewer than seven
        // entries.
        this.icons[this.iconCount] = icon;
        ++this.iconCount;
    }

    /**
     * Sets the current icon to display.
     */
    public final void setCurrentIcon(ByteIndex icon) {
        this.currentIcon = icon;
    }

    /**
     * Steps the expand/collapse animation and adds the area
     * that needs repainting to the given rect.
     */
    public final boolean handleTouch(Rect area, int x, int y) {
        // A zero offset means no position is known yet, so nothing is done.
        if (x == 0 && y == 0) {   // no offset
            return false;
        } else if (!this.animDone && this.dragY == 0) { // first update: remember the offsets
            this.dragX = x;
            this.dragY = y;
            return false;
        } else {
            // compute base x position
            int baseX = 0;
            if (this.fixedX != -1) {
                baseX = this.fixedX;
            } else if (this.align == 2) {
                baseX = this.getAvailableWidth() - this.width - 20;
            } else if (this.align == 0) {
                baseX = this.getAvailableWidth() - this.width >> 1;
            } else if (this.align == 1) {
                baseX = 20;
            }

            if (this.hasIcon) {
                baseX += this.iconSize + this.iconGap;
                this.itemWidth = this.textWidth;
            } else {
                this.itemWidth = this.width;
            }

            int oldY = this.dragY;
            int oldHeight = this.boxHeight;
            // A forced repaint takes priority and delays the animation step by one call.
            if (this.dirty) {    // forced repaint
                this.dirty = false;
                area.include(baseX + x, y, this.itemWidth, this.boxHeight);
                return true;
            } else if (!this.animDone || this.selectionChanged) {
                this.dragX = x;
                this.dragY = y;
                int fontHeight = TextFonts.fontHeight(this.fontId);
                if (!this.selectionChanged) {
                    if (this.expanded) {
                        this.boxHeight += 50;   // animate expand
                        int visible;
                        if ((visible = this.visibleCount) > this.items.size()) {
                            visible = this.items.size();
                        }

                        if (this.boxHeight > (fontHeight + 2 * this.padding) * visible) {
                            // Clamps to the full height of the visible rows, e.g. 3 rows of 18
                            // gives 54, and ends the expansion.
                            this.boxHeight = (fontHeight + 2 * this.padding) * visible;
                            this.animDone = true;
                        }

                        this.state = 2;
                    } else {               // animate collapse
                        this.state = 1;
                        this.boxHeight -= 50;
                        if (this.boxHeight < fontHeight + 2 * this.padding) {
                            this.boxHeight = fontHeight + 2 * this.padding;
                            this.animDone = true;
                            this.state = 2;
                            // Leaving display mode at the end of the collapse re-enables normal
                            // painting in paint.
                            MainCanvas.instance.setDisplay((BaseComponent) null);
                        }
                    }

                    // keep the box on screen
                    if (this.dragY + this.boxHeight > MainCanvas.instance.getHeight2()) {
                        this.dragY += MainCanvas.instance.getHeight2() - (this.dragY + this.boxHeight);
                    }
                } else {
                    // A highlight move keeps the position and just repaints the list.
                    this.dragY = oldY;
                    this.selectionChanged = false;
                }

                if (!this.expanded && !this.selectionChanged) {
                    // A collapse repaints the old, larger area with a 10-pixel margin above and
                    // below so the shrunk list leaves no trail.
                    area.include(baseX + this.dragX, oldY - 10, this.itemWidth + 1, oldHeight + 20);
                } else {
                    area.include(baseX + this.dragX, this.dragY, this.itemWidth + 1, this.boxHeight + 1);
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Recomputes the width from the menu width.
     */
    public final void invalidate() {
        // Width follows the menu width. layoutDirty makes the next paint recompute the available
        // width.
        this.width = MainCanvas.instance.getMenuWidth();
        if (this.hasIcon) {
            this.textWidth = this.width - this.iconSize - this.iconGap;
        }

        this.layoutDirty = true;
    }
}
