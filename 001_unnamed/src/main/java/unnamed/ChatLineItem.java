package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list row showing a leading icon, a line of text, emoticon and image items,
 * an optional embedded widget and optional extra text lines below.
 */
public final class ChatLineItem extends BaseComponent implements
        DisplayItem {

    /**
     * Horizontal padding of the row content.
     */
    private static int padding = 3;
    /**
     * Font key giving the line height when the item is not highlighted.
     */
    private static Integer bgColor = TextFonts.SIZE_SMALL_PLAIN;
    /**
     * Font key used for the text.
     */
    private static Integer textColor = TextFonts.SIZE_SMALL_PLAIN;
    /**
     * Font key used to compute the item height.
     */
    private static Integer fontKey = TextFonts.SIZE_SMALL_BOLD;
    static {
        // Calls made only for their side effect on TextFonts, fetching these heights once when the
        // class loads.
        TextFonts.fontHeight(bgColor);
        TextFonts.fontHeight(textColor);
    }

    // Height of the item.
    private int itemHeight;
    private Image background = null;
    private Widget content = null;
    private int state;
    private Vector extraLines = null;
    private Vector items = null;
    private String tag = "";
    private boolean visible = true;
    private boolean highlighted = false;

    /**
     * Creates the item. Only the background image is used.
     * @param dropShadow not used
     * @param bgColor not used
     * @param icon not used
     * @param background the image drawn along the bottom edge when focused
     */
    public ChatLineItem(final boolean dropShadow, final int bgColor, final Image icon, Image background) {
        this.highlighted = false;
        this.state = 2;
        this.background = background;
        // Room for two font lines and four paddings: with a 14-pixel font, 3*4 + 14*2 = 40.
        this.itemHeight = padding * 4 + TextFonts.fontHeight(fontKey) * 2;
    }

    /**
     * Set whether this item has the focus.
     * @param focused the focus to be set
     */
    public void setFocus(boolean focused) {
        this.focused = focused;
    }

    /**
     * Return whether the content is an IconTextItem that is checked.
     * @return true if the content item is checked
     */
    public boolean isExpanded() {
        if (content != null && content instanceof IconTextItem) {
            return ((IconTextItem) content).isChecked();
        } else {
            return false;
        }
    }

    /**
     * Forwards to the content when it is an IconTextItem.
     */
    public void toggle() {
        if (content != null && content instanceof IconTextItem) {
            IconTextItem ics = (IconTextItem) content;
            ics.refreshIfActive();
        }
    }

    /**
     * Sets the content widget and makes this item its parent.
     * @param content the content widget or null.
     */
    public void setContent(Widget content) {
        // The content is painted inside this row and is the target of the focus check.
        this.content = content;
        if (content != null) {
            content.attachChild(this);
        }
    }

    /**
     * Retrieve the content of this item.
     * @return the content
     */
    public Widget getContent() {
        return this.content;
    }

    /**
     * Set the extra text lines drawn below the main line.
     * @param items the extra lines
     */
    public void setChildren(Vector items) {
        this.extraLines = items;
    }

    /**
     * Set the entries of the main line: the icon first, then text,
     * emoticon and image items.
     */
    public void setEntries(Vector items) {
        this.items = items;
    }

    /**
     * Return the entries of the main line.
     */
    public Vector getEntries() {
        return this.items;
    }

    /**
     * Set the image to be used by the widget.
     */
    public void setImage(Image m) {
    }

    /**
     * Set the icon for the current widget.
     * @param icon the icon
     */
    public void setIcon(ByteIndex icon) {
    }

    /**
     * Return whether this component is focusable.
     * @param direction
     * @return true if the component is focusable
     */
    public boolean handleKey(int direction) {
        if (!enabled) {
            return false;
        }

        if (content != null) {
            return content.handleKey(direction);
        } else {
            return false;
        }
    }

    /**
     * Return the height for this item.
     * @return the height of the inner content
     */
    public int getInnerHeight() {
        return this.itemHeight;
    }

    /**
     * Return the width for this item.
     * @return the width of the inner content
     */
    public int getInnerWidth() {
        // Leaves 6 pixels of margin; paint uses the same width.
        return getAvailableWidth() - 6;
    }

    /**
     * Return the preferred height for this widget.
     * @return always 0
     */
    public int getPreferredHeight(Widget caller) {
        return 0;
    }

    /**
     * Return the preferred width for this widget.
     * @return always 0
     */
    public int getPreferredWidth(Widget caller) {
        return 0;
    }

    /**
     * Paint the item: background, icon, main line, embedded content and
     * extra lines.
     *
     * @param g a graphic instance to Draw
     * @see Widget
     */
    public void paint(final Graphics g) {
        if (!visible) {
            return;
        }

        Integer c = textColor;
        int fontHeight = highlighted ? TextFonts.fontHeight(textColor) : TextFonts.fontHeight(bgColor);
        final int iHeight = itemHeight;
        final int iWidth = getAvailableWidth() - 6;
        Image imageBg = null;

        // background
        if (focused) {
            g.setColor(0xD7F0F7);
            g.fillRect(0, 0, iWidth, iHeight);
            imageBg = this.background;
            g.setColor(0xC4D1E4);
        } else {
            g.setColor(0xffffff);
            g.fillRect(0, 0, iWidth, iHeight);
            g.setColor(0xDDDDDD);
        }

        // One-pixel separator along the bottom edge, in the colour chosen above.
        g.fillRect(0, iHeight - 1, iWidth, 1);

        // tile the background image along the bottom edge
        int height = iHeight;
        if (imageBg != null) {
            // The image sits on the bottom edge and is clamped to 0 when taller than the row.
            // height is then used to centre main-line images.
            height = iHeight - imageBg.getHeight() < 0 ? 0 : iHeight - imageBg.getHeight();
            // Draws the image at every x offset, one pixel apart, so the strip is redrawn iWidth
            // times.
            for (int i = 0, x = 0; i < iWidth; i++) {
                g.drawImage(imageBg, x, height, Graphics.TOP | Graphics.LEFT);
                x++;
            }
        }

        int x = padding;
        g.setColor(0x00);

        // items must hold at least one element; firstElement throws on an empty vector, and a null
        // vector also throws.
        Object o = items.firstElement();
        if (o instanceof Image) {
            Image m = (Image) o;
            int xh = m.getHeight();
            g.drawImage(m, x - 3, 1 - (fontHeight > xh ? ((fontHeight - xh) >> 1) : 0), Graphics.TOP | Graphics.LEFT);
            x = x + m.getWidth() + padding;
        } else if (o instanceof ByteIndex) {
            ByteIndex m = (ByteIndex) o;
            int xw = SpriteRegistry.getFrameWidth(m.code);
            int xh = SpriteRegistry.getFrameHeight(m.code);
            // Relies on background being set whenever the leading entry is an emoticon.
            SpriteRegistry.drawFrame(g, m, x, (background.getHeight() / 2 - xh) / 2);
            x = x + xw + padding + 2;
        }

        x -= 2;
        int initX = x;
        int s = items.size();
        // leftSpace is measured from the start of the text area, yet it is compared below against
        // absolute x positions.
        int leftSpace = iWidth - (x - padding);
        for (int i = 1; i < s; i++) {
            o = items.elementAt(i);
            if (o instanceof Image) {
                Image m = (Image) o;
                int xw = m.getWidth();
                g.drawImage(m, x, 4 + ((height - xw) >> 1), Graphics.TOP | Graphics.LEFT);
                x = x + xw;
            } else if (o instanceof ByteIndex) {
                // stop with an ellipsis when the emoticon does not fit
                ByteIndex m = (ByteIndex) o;
                int xw = SpriteRegistry.getFrameWidth(m.code);
                int xh = SpriteRegistry.getFrameHeight(m.code);
                if (leftSpace - (x + xw + padding) < 0) {
                    // The ellipsis is drawn only when it still fits; the loop stops either way.
                    if (x + TextFonts.charsWidth(TextFonts.ELLIPSIS_CHARS, c) + padding <= leftSpace) {
                        TextFonts.drawLine(TextFonts.ELLIPSIS_CHARS, null, g, x, 1, -1, c);
                    }
                    break;
                }
                SpriteRegistry.drawFrame(g, m, x, 1 + (fontHeight > xh ? ((fontHeight - xh) >> 1) : 0));
                x = x + xw;
            } else {
                char[] item = ((String) items.elementAt(i)).toCharArray();
                int largo = TextFonts.charsWidth(item, c);
                if (focused && state == 1) {
                    g.setColor(0x5994C4);
                }
                TextFonts.drawLine(item, TextFonts.ELLIPSIS_CHARS, g, x, 4, leftSpace - x, c);
                x = x + largo;
            }
        }

        if (content != null) {
            // temporarily move the origin for the content and restore it afterwards
            g.translate(1, fontHeight + 4 + 2);
            try {
                content.paint(g);
            } finally {
                g.translate(-1, -(fontHeight + 4 + 2));
            }
        }

        // draw the extra lines
        if (extraLines != null) {
            // Extra lines continue one after another on a single row below the main line, starting
            // at the text column.
            int y = 4 + fontHeight + 10;
            x = initX;
            s = extraLines.size();
            for (int i = 0; i < s; i++) {
                char[] item = ((String) extraLines.elementAt(i)).toCharArray();
                TextFonts.drawLine(item, TextFonts.ELLIPSIS_CHARS, g, x, y - (fontHeight >> 1), (leftSpace) - x, c);
                x = x + TextFonts.charsWidth(item, c);
            }
        }
    }

    /**
     * Set the selection state if the given tag is the tag of this item.
     * @param selected the selection state
     * @param tag the tag to be marked
     * @return true if the tag matched, false otherwise
     */
    public boolean updateState(boolean selected, String tag) {
        if (this.tag.equals(tag)) {
            setSelected(selected);
            return true;
        }
        return false;
    }

    /**
     * Set the selection mark for this item.
     * @param selected to mark the selection
     */
    public void setSelected(boolean selected) {
        if (content != null && content instanceof IconTextItem) {
            ((IconTextItem) content).setChecked(selected);
        }
    }

    /**
     * Retrieve the tag of this entry.
     * @return the tag
     */
    public String getText() {
        return tag;
    }

    /**
     * Set the tag of this entry.
     * @param text the tag
     */
    public void setText(String text) {
        this.tag = text;
    }

    /**
     * Set whether the item is painted.
     * @param visible flag indicating the visibility
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Return whether the item is painted.
     * @return the visibility flag
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Invalidate the view of this widget.
     */
    public void invalidate() {
    }
}
