/*
 * Paints one list row: an optional sprite icon, then the items vector laid out left to right,
 * where each element is an Image, a sprite frame (ByteIndex), a CharArrayPair or otherwise a
 * String. Row height follows the wide flag and the layout (1 or 2), and wide rows grow when
 * focused. A focused layout-2 row draws a framed highlight box, and a wide one also frames its
 * image at the box's right end and stops text before it. A focused wide row adds a second line
 * from trailingItems; most DisplayItem members are fixed stubs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListItem extends BaseComponent implements DisplayItem
{
    private static int PADDING = 3;
    private static int iconGap = 1;
    private static Integer selectedFont;
    private static Integer font;
    /**
     * Heights come from font metrics: a single line is bold height + 6, expanded is plain height +
     * 12, and focused expanded adds one more bold line.
     */
    private static int singleLineHeight;
    private int twoLineHeight;
    private static int expandedHeight;
    private static int focusedExpandedHeight;
    private ByteIndex icon = null;
    private Image image = null;
    /**
     * Drawn in order; anything that is not an Image, ByteIndex or CharArrayPair is cast to String,
     * so other types throw ClassCastException in paint.
     */
    public Vector items = null;
    private boolean wide = false;
    /**
     * Second-line elements, painted only for wide rows while focused.
     */
    public Vector trailingItems = null;
    /**
     * Values 1 and 2 select a row height in getInnerHeight; any other value gives height 0 unless
     * the row is wide.
     */
    private int layout;
    
    static {
        selectedFont = TextFonts.SIZE_SMALL_BOLD;
        font = TextFonts.SIZE_SMALL_PLAIN;
        singleLineHeight = 6 + TextFonts.fontHeight(ListItem.selectedFont);
        ListItem.expandedHeight = 12 + TextFonts.fontHeight(ListItem.font);
        ListItem.focusedExpandedHeight = ListItem.expandedHeight + TextFonts.fontHeight(ListItem.selectedFont);
    }
    
    public ListItem(final ByteIndex icon, final boolean b, final int layout) {
        this.icon = icon;
        this.wide = b;
        this.layout = layout;
        // Two-line layout height is bold font height plus 8.
        this.twoLineHeight = 8 + TextFonts.fontHeight(ListItem.selectedFont);
    }
    
    public final boolean handleKey(final int n) {
        return false;
    }
    
    public final int getPreferredHeight(final Widget widget) {
        return 0;
    }
    
    public final int getPreferredWidth(final Widget widget) {
        return 0;
    }
    
    public final void setIcon(final ByteIndex icon) {
        this.icon = icon;
    }
    
    public final void setImage(final Image image) {
        this.image = image;
    }
    
    /**
     * Sets no repaint flag; for wide rows focus switches getInnerHeight between expandedHeight and
     * focusedExpandedHeight.
     */
    public final void setFocus(final boolean focused) {
        this.focused = focused;
    }
    
    public final boolean isFocused() {
        return this.focused;
    }
    
    public final int getInnerWidth() {
        // Leaves 7 pixels of the available width unused.
        return this.getAvailableWidth() - 7;
    }
    
    public final int getInnerHeight() {
        if (this.wide) {
            return this.focused ? ListItem.focusedExpandedHeight : ListItem.expandedHeight;
        }
        switch (this.layout) {
            case 1: {
                return ListItem.singleLineHeight;
            }
            case 2: {
                return this.twoLineHeight;
            }
            default: {
                return 0;
            }
        }
    }
    
    public final void invalidate() {
    }
    
    public final void paint(final Graphics graphics) {
        int boxHeight = 0;
        int boxTop = 0;
        final Integer textFont = this.focused ? ListItem.selectedFont : ListItem.font;
        final int fontHeight = TextFonts.fontHeight(textFont);
        final int innerHeight = this.getInnerHeight();
        final int innerWidth = this.getInnerWidth();
        int right = innerWidth;
        if (this.focused && this.layout == 2) {
            // Focused highlight box, drawn as three nested rounded rectangles
            boxHeight = innerHeight;
            int boxWidth = innerWidth;
            graphics.setColor(11842740);
            ++boxTop;
            graphics.fillRoundRect(0, 0, boxWidth, boxHeight, 8, 8);
            boxHeight -= 2;
            boxWidth -= 2;
            graphics.setColor(16777215);
            ++boxTop;
            graphics.fillRoundRect(1, 1, boxWidth, boxHeight, 8, 8);
            boxHeight -= 2;
            boxWidth -= 2;
            graphics.setColor(14609139);
            graphics.fillRoundRect(2, 2, boxWidth, boxHeight, 8, 8);
            right = boxWidth;
            if (this.wide && this.image != null) {
                // Framed image at the right end of the highlight box
                final int imageMargin = boxHeight - (this.image.getHeight() + 6) >> 1;
                int frameX = boxWidth + 2 - imageMargin - (this.image.getWidth() + 6);
                // boxTop and boxHeight are reused for the frame here; the box-centred branches
                // below run only for non-wide rows, so they never see these values.
                boxTop = imageMargin + 2;
                boxHeight = this.image.getHeight() + 6;
                int frameWidth = this.image.getWidth() + 6;
                right = frameX;
                graphics.setColor(11842740);
                graphics.fillRoundRect(frameX, boxTop, frameWidth, boxHeight, 8, 8);
                ++frameX;
                ++boxTop;
                boxHeight -= 2;
                frameWidth -= 2;
                graphics.setColor(16777215);
                graphics.fillRoundRect(frameX, boxTop, frameWidth, boxHeight, 8, 8);
                // The image ends up 3 pixels inside the outer frame on both axes.
                frameX += 2;
                boxTop += 2;
                graphics.drawImage(this.image, frameX, boxTop, Graphics.TOP | Graphics.LEFT);
            }
        }
        int x = ListItem.PADDING;
        if (this.icon != null) {
            final int iconWidth = SpriteRegistry.getFrameWidth(this.icon.code);
            int iconY;
            if (this.wide) {
                iconY = 4;
            }
            else {
                // Non-wide rows centre the icon vertically; wide rows pin it 4 pixels down, level
                // with the first text line.
                iconY = innerHeight - SpriteRegistry.getFrameHeight(this.icon.code) >> 1;
            }
            SpriteRegistry.drawFrame(graphics, this.icon, x, iconY);
            x += iconWidth + ListItem.iconGap;
        }
        // Without items only the icon is drawn, and the trailing line is skipped as well.
        if (this.items == null) {
            return;
        }
        // Text top is 3 pixels normally and 4 for wide or two-line rows.
        int y = 3;
        if (this.wide || this.layout == 2) {
            y = 4;
        }
        // Text starts black; a focused pair or a focused layout-1 string switches the colour, and
        // the change carries over to later elements.
        graphics.setColor(0);
        for (int size = this.items.size(), i = 0; i < size; ++i) {
            final Object element = this.items.elementAt(i);
            int elementWidth;
            if (element instanceof Image) {
                final Image image = (Image)element;
                elementWidth = image.getWidth();
                graphics.drawImage(image, x, y + (innerHeight - elementWidth >> 1), Graphics.TOP | Graphics.LEFT);
            }
            else if (element instanceof ByteIndex) {
                final ByteIndex byteIndex = (ByteIndex)element;
                final int frameWidth = SpriteRegistry.getFrameWidth(byteIndex.code);
                final int frameHeight = SpriteRegistry.getFrameHeight(byteIndex.code);
                // Stops when the sprite plus padding would pass the right limit; the ellipsis is
                // drawn only if it fits, and break skips all later items but not the trailing
                // line.
                if (right - (x + frameWidth + ListItem.PADDING) < 0) {
                    // No room left: show an ellipsis if it fits and stop
                    if (x + TextFonts.charsWidth(TextFonts.ELLIPSIS_CHARS, textFont) + ListItem.PADDING <= right) {
                        TextFonts.drawLine(TextFonts.ELLIPSIS_CHARS, null, graphics, x, y, -1, textFont);
                    }
                    break;
                }
                else if (this.wide || !this.focused || this.layout != 2) {
                    // Centred on the text line when the font is taller than the sprite, otherwise
                    // top-aligned with it.
                    SpriteRegistry.drawFrame(graphics, byteIndex, x, y + ((fontHeight > frameHeight) ? (fontHeight - frameHeight >> 1) : 0));
                }
                else {
                    // Focused non-wide layout-2 rows centre the sprite in the highlight box (top
                    // 2, height innerHeight - 4).
                    SpriteRegistry.drawFrame(graphics, byteIndex, x, boxTop + (boxHeight - frameHeight >> 1));
                }
                elementWidth = frameWidth;
            }
            else if (element instanceof CharArrayPair) {
                final CharArrayPair charArrayPair = (CharArrayPair)element;
                final char[] firstChars = charArrayPair.firstChars;
                final char[] secondChars = charArrayPair.secondChars;
                final int firstWidth = TextFonts.charsWidth(firstChars, textFont);
                final int secondWidth = TextFonts.charsWidth(secondChars, textFont);
                if (this.focused) {
                    graphics.setColor(5870788);
                }
                // The first part is cut with an ellipsis to leave room for the second; with right
                // 200, x 20 and second width 30 it gets 150. If it fits, the second follows it,
                // otherwise the second is pinned at right - 30 - 3.
                TextFonts.drawLine(firstChars, TextFonts.ELLIPSIS_CHARS, graphics, x, y, right - x - secondWidth, textFont);
                if (firstWidth < right - x - secondWidth) {
                    TextFonts.drawLine(secondChars, null, graphics, x + firstWidth, y, -1, textFont);
                }
                else {
                    TextFonts.drawLine(secondChars, null, graphics, right - secondWidth - ListItem.PADDING, y, -1, textFont);
                }
                // x advances by the first part's width only.
                elementWidth = firstWidth;
            }
            else {
                final char[] chars = ((String)this.items.elementAt(i)).toCharArray();
                // The advance uses the full text width even when drawLine truncates the text.
                elementWidth = TextFonts.charsWidth(chars, textFont);
                if (this.focused) {
                    if (this.layout == 1) {
                        graphics.setColor(5870788);
                        TextFonts.drawLine(chars, TextFonts.ELLIPSIS_CHARS, graphics, x, y, right - x, textFont);
                    }
                    else if (this.wide) {
                        TextFonts.drawLine(chars, TextFonts.ELLIPSIS_CHARS, graphics, x, y, right - x, textFont);
                    }
                    else {
                        // Focused rows that are neither layout 1 nor wide centre the text in the
                        // highlight box.
                        final int centeredY = boxTop + (boxHeight - TextFonts.fontHeight(textFont) >> 1);
                        TextFonts.drawLine(chars, TextFonts.ELLIPSIS_CHARS, graphics, x, centeredY, right - x, textFont);
                    }
                }
                else if (this.wide) {
                    TextFonts.drawLine(chars, TextFonts.ELLIPSIS_CHARS, graphics, x, y, right - x, textFont);
                }
                else {
                    // Unfocused narrow rows sit one pixel lower.
                    TextFonts.drawLine(chars, TextFonts.ELLIPSIS_CHARS, graphics, x, y + 1, right - x, textFont);
                }
            }
            x += elementWidth;
        }
        if (!this.wide) {
            return;
        }
        // Second line, shown only when a wide item is focused
        if (this.focused && this.trailingItems != null) {
            final int smallFontHeight = TextFonts.fontHeight(ListItem.font);
            // The second line starts 8 pixels below one plain line, after the icon and padding.
            final int trailingY = smallFontHeight + 8;
            int trailingX = ListItem.iconGap;
            if (this.icon != null) {
                trailingX += SpriteRegistry.getFrameWidth(this.icon.code) + ListItem.PADDING;
            }
            for (int size = this.trailingItems.size(), j = 0; j < size; ++j) {
                final Object element = this.trailingItems.elementAt(j);
                if (element instanceof Image) {
                    final Image image = (Image)element;
                    // Images are centred on trailingY rather than placed below it.
                    graphics.drawImage(image, trailingX, trailingY - (image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    trailingX += image.getWidth();
                }
                else if (element instanceof ByteIndex) {
                    final ByteIndex byteIndex = (ByteIndex)element;
                    final int frameWidth = SpriteRegistry.getFrameWidth(byteIndex.code);
                    final int frameHeight = SpriteRegistry.getFrameHeight(byteIndex.code);
                    // Overflow ends painting entirely: the ellipsis is drawn if it fits, then the
                    // method returns.
                    if (right - (trailingX + frameWidth + ListItem.PADDING) < 0) {
                        if (trailingX + TextFonts.charsWidth(TextFonts.ELLIPSIS_CHARS, textFont) + ListItem.PADDING <= right) {
                            TextFonts.drawLine(TextFonts.ELLIPSIS_CHARS, null, graphics, trailingX, trailingY, -1, ListItem.font);
                            return;
                        }
                        return;
                    }
                    SpriteRegistry.drawFrame(graphics, byteIndex, trailingX, trailingY + ((smallFontHeight > frameHeight) ? (smallFontHeight - frameHeight >> 1) : 0));
                    // Only the first sprite gets padding after it.
                    trailingX += frameWidth + ((j == 0) ? ListItem.PADDING : 0);
                }
                else {
                    final char[] chars = ((String)element).toCharArray();
                    // Strings are cut to the remaining width and measured with the plain font.
                    TextFonts.drawLine(chars, TextFonts.ELLIPSIS_CHARS, graphics, trailingX, trailingY, right - trailingX, ListItem.font);
                    trailingX += TextFonts.charsWidth(chars, ListItem.font);
                }
            }
        }
    }
    
    /**
     * DisplayItem members from here on return fixed values or do nothing, apart from getEntries,
     * setEntries and setChildren.
     */
    public final Widget getContent() {
        return null;
    }
    
    public final String getText() {
        return null;
    }
    
    public final boolean isExpanded() {
        return false;
    }
    
    public final boolean isVisible() {
        return true;
    }
    
    public final void setSelected(final boolean b) {
    }
    
    public final void setVisible(final boolean b) {
    }
    
    public final void toggle() {
    }
    
    public final Vector getEntries() {
        // Created on first call so callers can append without calling setEntries first.
        if (this.items == null) {
            this.items = new Vector();
        }
        return this.items;
    }
    
    public final void setContent(final Widget widget) {
    }
    
    public final void setText(final String s) {
    }
    
    public final void setEntries(final Vector items) {
        // Null is accepted; paint then draws only the icon.
        this.items = items;
    }
    
    public final boolean updateState(final boolean b, final String s) {
        return false;
    }
    
    public final void setChildren(final Vector trailingItems) {
        this.trailingItems = trailingItems;
    }
}
