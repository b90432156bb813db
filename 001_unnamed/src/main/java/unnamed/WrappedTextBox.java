/*
 * Lays out a mixed run of images, sprite frames and strings as word-wrapped rows and paints them
 * inside a rounded box, with an optional header strip of the same item kinds plus a right-aligned
 * title. getInnerHeight does the wrapping and caches both the row list and the resulting height;
 * paint only draws what that list holds. Wrapping empties the item Vector given to the
 * constructor, but a private copy survives so that invalidate can restore it and force a re-wrap
 * on the next measure.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WrappedTextBox extends BaseComponent {
    /**
     * Wrapped output: each element is a Vector holding the Images, ByteIndex sprites and String
     * pieces of one row. Only getInnerHeight builds it.
     */
    private Vector lines;
    private Vector items;
    /**
     * Snapshot taken after wrapping, which invalidate uses to refill items.
     */
    private Vector itemsCopy;
    private int padding = 4;
    private RgbColor textColor;
    private RgbColor backColor;
    private RgbColor headerColor;
    private RgbColor headerTextColor;
    private Vector header;
    private char[] title;

    private static Integer headerFont = TextFonts.SIZE_MEDIUM_BOLD;
    private static Integer bodyFont = TextFonts.SIZE_SMALL_PLAIN;

    /**
     * -1 until the first measure; returned directly while it is positive and dirty is false.
     */
    private int cachedHeight = -1;
    private boolean dirty = false;

    /**
     * items may hold Image, ByteIndex and String elements; anything else fails the String cast
     * during wrapping.
     */
    public WrappedTextBox(Vector header, Vector items, RgbColor textColor, RgbColor backColor, RgbColor headerColor, RgbColor headerTextColor, String text) {
        this.header = header;
        this.items = items;
        this.textColor = textColor;
        this.backColor = backColor;
        this.headerColor = headerColor;
        if (text != null) {
            this.title = text.toCharArray();
        }
        this.headerTextColor = headerTextColor;
    }

    /**
     * Same as the other constructor but without a title; headerText becomes the header text color.
     */
    public WrappedTextBox(Vector header, Vector items, RgbColor textColor, RgbColor backColor, RgbColor titleBackground, RgbColor headerText) {
        this.header = header;
        this.items = items;
        this.textColor = textColor;
        this.backColor = backColor;
        this.headerColor = titleBackground;
        this.title = null;
        this.headerTextColor = backColor;
        this.headerTextColor = headerText;
    }

    public final int getInnerWidth() {
        return getAvailableWidth() - 6;
    }

    public final int getInnerHeight() {
        if (cachedHeight > 0 && !dirty) {
            return cachedHeight;
        }

        // Re-wraps on the first measure or after invalidate, using the inner width at that moment.
        if (lines == null || dirty) {
            dirty = false;
            lines = new Vector();

            if (items != null) {
                // Leaves padding plus 2 pixels on each side: an inner width of 114 with padding 4
                // gives 114 - 12 = 102.
                int maxWidth = getInnerWidth() - ((padding + 2) << 1);
                int currentWidth = 0;
                Vector currentLine = new Vector();

                int count = items.size();
                for (int i = 0; i < count; i++) {
                    Object item = items.elementAt(i);

                    if (item instanceof Image) {
                        Image img = (Image) item;
                        int w = img.getWidth();

                        // An image or sprite that would overflow starts a new row, and that row's
                        // width begins at the item's own width.
                        if (currentWidth + w > maxWidth) {
                            currentWidth = w;
                            lines.addElement(currentLine);
                            currentLine = new Vector();
                        } else {
                            currentWidth += w;
                        }
                        currentLine.addElement(img);

                    } else if (item instanceof ByteIndex) {
                        ByteIndex sprite = (ByteIndex) item;
                        int w = SpriteRegistry.getFrameWidth(sprite.code);

                        if (currentWidth + w > maxWidth) {
                            currentWidth = w;
                            lines.addElement(currentLine);
                            currentLine = new Vector();
                        } else {
                            currentWidth += w;
                        }
                        currentLine.addElement(sprite);

                    } else {
                        String str = (String) item;
                        // len is the last index; an empty string yields one empty piece and no
                        // break.
                        int len = str.length() - 1;
                        Font font = TextFonts.getFont(bodyFont);

                        // start begins at -1 because each pass increments it first; after a break
                        // it is set to the break index, so the next piece starts one past it.
                        int start = -1;
                        int end;

                        // Break at the last space that still fits, or mid-word if there is none.
                        do {
                            start++;
                            end = len;
                            int lastSpace = -1;

                            for (int p = start; p < len + 1; p++) {
                                char ch = str.charAt(p);
                                // currentWidth carries the width of earlier items on the same row,
                                // so the text continues where an image or a previous string ended.
                                currentWidth += font.charWidth(ch);

                                if (currentWidth <= maxWidth) {
                                    if (ch == ' ') {
                                        lastSpace = p;
                                    }
                                } else {
                                    // Breaking at a space keeps that space at the end of the
                                    // finished piece. Example with 6-pixel characters and maxWidth
                                    // 30: in "ab cd ef" the overflow comes at index 5 and
                                    // lastSpace is 2, so "ab " ends the row and "cd ef" fills the
                                    // next row at exactly 30.
                                    end = (lastSpace == -1) ? (p - 1) : lastSpace;
                                    break;
                                }
                            }

                            currentLine.addElement(str.substring(start, end + 1));

                            // Only a break closes the row and resets the width; a piece that
                            // reaches the end of its string leaves the row open for the items that
                            // follow.
                            if (end < len) {
                                lines.addElement(currentLine);
                                currentLine = new Vector();
                                currentWidth = 0;
                            }

                            start = end;
                        } while (end < len);
                    }
                }

                if (currentLine.size() > 0) {
                    lines.addElement(currentLine);
                }

                // items is the caller's own Vector, so emptying it clears the caller's list as
                // well; the shallow copy keeps the elements for a later re-wrap.
                itemsCopy = copyVector(items);
                items.removeAllElements();
                items = null;
            }
        }

        int height = 2;
        if (header != null) {
            height += TextFonts.fontHeight(headerFont) + 2;
        }

        int lineHeight = TextFonts.fontHeight(bodyFont);
        // Height is 2 + header (font height + 2) + (body font height + 1) per row + 2. With header
        // font 14, body font 12 and 3 rows: 2 + 16 + 39 + 2 = 59.
        cachedHeight = height + (lineHeight + 1) * lines.size() + 2;

        return cachedHeight;
    }

    public final int getPreferredWidth(Widget parent) {
        return 0;
    }

    public final int getPreferredHeight(Widget parent) {
        return 0;
    }

    /**
     * Shallow copy taken while holding the source's lock, so other synchronized Vector calls
     * cannot change the source during the loop.
     */
    private static Vector copyVector(Vector source) {
        Vector copy = new Vector();
        synchronized (source) {
            int count = source.size();
            for (int i = 0; i < count; i++) {
                copy.addElement(source.elementAt(i));
            }
        }
        return copy;
    }

    /**
     * Draws from lines, which only getInnerHeight builds. With backColor set, paint measures
     * first; otherwise a measure must already have run.
     */
    public final void paint(Graphics g) {
        int x = 0;
        int y = 0;

        if (backColor != null) {
            // The frame is narrower than the inner width by padding, and the background is inset 2
            // pixels on each side of it.
            int innerWidth = getInnerWidth() - padding;
            int innerHeight = getInnerHeight();

            g.setColor(0xCCCCCC);
            g.drawRoundRect(x, y, innerWidth, innerHeight, 5, 5);

            x += 2;
            y += 2;
            innerWidth -= 4;
            innerHeight -= 4;

            g.setColor(backColor.red, backColor.green, backColor.blue);
            g.fillRoundRect(x, y, innerWidth, innerHeight, 5, 5);

            if (header != null) {
                int headerHeight = TextFonts.fontHeight(headerFont);

                g.setColor(headerColor.red, headerColor.green, headerColor.blue);
                g.fillRoundRect(x, y, innerWidth, headerHeight + 2, 5, 5);
                // A square block over the lower 4 pixels of the rounded strip hides its bottom
                // corners, so only the top of the strip looks rounded.
                g.fillRect(x, headerHeight + y - 2, innerWidth, 4);

                x += 2;
                g.setColor(headerTextColor.red, headerTextColor.green, headerTextColor.blue);

                int titleWidth = 0;
                if (title != null) {
                    // The title is right-aligned against the inner edge, and its width plus 2 is
                    // taken out of every header item's available width.
                    titleWidth = TextFonts.charsWidth(title, headerFont) + 2;
                    TextFonts.drawLine(title, TextFonts.ELLIPSIS_CHARS, g,
                            x + innerWidth - titleWidth, y + 1,
                            titleWidth, headerFont);
                }

                int ellipsisWidth = TextFonts.charsWidth(TextFonts.ELLIPSIS_CHARS, headerFont);
                int count = header.size();

                for (int i = 0; i < count; i++) {
                    Object item = header.elementAt(i);
                    // Recomputed for each item because x advances, so the available width shrinks
                    // as items are drawn.
                    int availableWidth = innerWidth - (titleWidth + x);

                    if (item instanceof Image) {
                        Image img = (Image) item;
                        // An image or sprite is drawn only if it fits with room left for an
                        // ellipsis; otherwise the ellipsis is drawn and the rest of the header is
                        // skipped.
                        if ((availableWidth - ellipsisWidth) <= img.getWidth()) {
                            TextFonts.drawLine(TextFonts.ELLIPSIS_CHARS, null, g, x, y + 1, -1, headerFont);
                            break;
                        }
                        g.drawImage(img, x, y + 1, Graphics.TOP | Graphics.LEFT);
                        x += img.getWidth();

                    } else if (item instanceof ByteIndex) {
                        ByteIndex sprite = (ByteIndex) item;
                        if ((availableWidth - ellipsisWidth) <= SpriteRegistry.getFrameWidth(sprite.code)) {
                            TextFonts.drawLine(TextFonts.ELLIPSIS_CHARS, null, g, x, y + 1, -1, headerFont);
                            break;
                        }
                        int frameHeight = SpriteRegistry.getFrameHeight(sprite.code);
                        // Centers shorter frames vertically: header height 14 and frame height 10
                        // give an offset of 2. Taller frames align to the top.
                        int offsetY = (headerHeight > frameHeight) ? ((headerHeight - frameHeight) >> 1) : 0;
                        SpriteRegistry.drawFrame(g, sprite, x, y + 1 + offsetY);
                        x += SpriteRegistry.getFrameWidth(sprite.code);

                    } else {
                        char[] chars = ((String) header.elementAt(i)).toCharArray();
                        TextFonts.drawLine(chars, TextFonts.ELLIPSIS_CHARS, g, x, y + 1, availableWidth, headerFont);
                        x += TextFonts.charsWidth(chars, headerFont);
                    }
                }

                // Moves below the header: y grows by the header font height plus 2.
                y = y + 1 + (headerHeight + 1);
            }
        }

        int offsetY = y;
        g.setColor(textColor.red, textColor.green, textColor.blue);
        int lineHeight = TextFonts.fontHeight(bodyFont);
        // Each row starts 4 pixels from the left, and rows are spaced body font height + 1 apart,
        // which matches getInnerHeight.
        int cx = 4;
        offsetY += 1;

        int lineCount = lines.size();
        for (int i = 0; i < lineCount; i++) {
            Vector line = (Vector) lines.elementAt(i);
            x = cx;

            int itemCount = line.size();
            for (int j = 0; j < itemCount; j++) {
                Object item = line.elementAt(j);

                if (item instanceof Image) {
                    Image img = (Image) item;
                    g.drawImage(img, x, offsetY, Graphics.TOP | Graphics.LEFT);
                    x += img.getWidth();

                } else if (item instanceof ByteIndex) {
                    ByteIndex sprite = (ByteIndex) item;
                    int frameHeight = SpriteRegistry.getFrameHeight(sprite.code);
                    int oy = (lineHeight > frameHeight) ? ((lineHeight - frameHeight) >> 1) : 0;
                    SpriteRegistry.drawFrame(g, sprite, x, offsetY + oy);
                    x += SpriteRegistry.getFrameWidth(sprite.code);

                } else {
                    char[] text = ((String) item).toCharArray();
                    g.setColor(0);
                    TextFonts.drawLine(text, null, g, x, offsetY, -1, bodyFont);
                    x += TextFonts.charsWidth(text, bodyFont);
                }
            }

            offsetY += lineHeight + 1;
        }
    }

    public final boolean handleKey(int dragged) {
        return false;
    }

    /**
     * Marks the layout stale and restores the saved items, so the next getInnerHeight re-wraps at
     * the current width instead of returning the cached height.
     */
    public final void invalidate() {
        dirty = true;
        if (itemsCopy != null) {
            items = itemsCopy;
        }
    }
}
