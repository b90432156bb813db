/*
 * Draws one entry of a choice list as a row of sprites, images and text, with an optional child
 * widget at its left and, when focused, a rounded highlight box. The main row's entries come from
 * setEntries and a second row's from setChildren; paint lays both out left to right and stops with
 * an ellipsis where a sprite no longer fits inside maxWidth. Height depends on the selected and
 * focused flags through getInnerHeight, and paint uses that same value to centre the child. Keys
 * reach the child only while the item is enabled, and setContent links the child back to this item
 * through attachChild.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceItem extends BaseComponent implements DisplayItem {
    public void setIcon(ByteIndex newIcon) {
    }

    /**
     * Gap in pixels used around entries; each row height below reserves four of these, 12 pixels,
     * on top of the font height.
     */
    private static int padding = 3;
    private static Integer normalStyle = TextFonts.SIZE_SMALL_BOLD;
    private static Integer selectedStyle = TextFonts.SIZE_SMALL_PLAIN;
    private static Integer focusedStyle = TextFonts.SIZE_SMALL_BOLD;

    /**
     * Height when not selected, computed per instance at construction: with a 10-pixel font it is
     * 12 + 10 = 22.
     */
    private int normalHeight = 4 * padding + TextFonts.fontHeight(normalStyle);
    private static int selectedHeight = 4 * padding
            + TextFonts.fontHeight(selectedStyle);
    /**
     * The focused and selected height leaves room for two text lines, the entry row and the second
     * row that paint draws below it; a 10-pixel font gives 12 + 20 = 32.
     */
    private static int focusedHeight = 4 * padding
            + 2 * TextFonts.fontHeight(focusedStyle);
    public boolean isFocused() {
        return this.focused;
    }

    private Widget child = null;
    private Image icon = null;
    private int mode;

    /**
     * True only for an IconTextItem child that reports itself checked; a null child or any other
     * widget counts as collapsed.
     */
    public boolean isExpanded() {
        return (this.child != null) && (this.child instanceof IconTextItem)
                && ((IconTextItem) this.child).isChecked();
    }

    private Vector secondaryItems = null;

    private Vector items = null;

    private boolean selected = false;

    public void setFocus(boolean focused) {
        this.focused = focused;
    }

    /**
     * Only an IconTextItem child is refreshed; with any other child or none, the call does
     * nothing.
     */
    public void toggle() {
        if ((this.child != null)) {
            if ((this.child instanceof IconTextItem)) {
                IconTextItem checkIconTextItem = (IconTextItem) this.child;
                checkIconTextItem.refreshIfActive();
            }
        }
    }

    public Widget getContent() {
        return this.child;
    }

    /**
     * Besides storing the widget, this registers the item with it through attachChild; passing
     * null clears the child without that call.
     */
    public void setContent(Widget component) {
        this.child = component;
        if (component != null) {
            component.attachChild(this);
        }
    }

    /**
     * Stores the entries of the second row, which paint draws only while the item is selected and
     * focused.
     */
    public void setChildren(Vector items) {
        this.secondaryItems = items;
    }

    /**
     * Main-row entries are read in order by paint as Image, ByteIndex or, for anything else,
     * String; paint calls size on this Vector, so it must be set before the first paint.
     */
    public void setEntries(Vector items) {
        this.items = items;
    }

    public Vector getEntries() {
        return this.items;
    }

    public void setSelected(boolean selected) {

    }

    public void setVisible(boolean visible) {

    }

    public boolean isVisible() {
        return true;
    }

    public void invalidate() {

    }

    /**
     * Starts unselected and in mode 2, the mode in which paint draws the rounded focus box.
     */
    public ChoiceItem(boolean selected, int align) {
        this.selected = false;
        this.mode = 2;
    }

    public void setImage(Image icon) {
        this.icon = icon;
    }

    /**
     * The height follows the state flags so that the focus box and the child's vertical centring
     * in paint match the current layout.
     */
    public int getInnerHeight() {
        if (this.selected) {
            return this.focused ? focusedHeight : selectedHeight;
        } else {
            return this.normalHeight;
        }
    }

    /**
     * A disabled item, or one without a child, reports the key as unhandled by returning false.
     */
    public boolean handleKey(int action) {
        if (enabled) {
            if (this.child != null) {
                return this.child.handleKey(action);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public void setText(String text) {

    }

    public String getText() {
        return null;
    }

    /**
     * Six pixels narrower than the available width, the same value paint uses as cWidth for the
     * focus box.
     */
    public int getInnerWidth() {
        return getAvailableWidth() - 6;
    }

    public int getPreferredWidth(Widget widget) {
        return 0;
    }

    public int getPreferredHeight(Widget widget) {
        return 0;
    }

    public void paint(Graphics g) {
        Integer fontStyle = (this.selected) ? selectedStyle : normalStyle;
        int fontHeight = (this.selected) ? TextFonts
                .fontHeight(selectedStyle) : TextFonts.fontHeight(normalStyle);
        int innerHeight = getInnerHeight();

        int cWidth = getAvailableWidth() - 6;
        ChoiceItem _this = this;
        int maxWidth = cWidth;

        // Three nested rounded rectangles, each inset by one pixel and two pixels smaller, give a
        // grey border, a white line and a light-blue fill; with cWidth 200 and height 22 they
        // measure 200x22, 198x20 and 196x18, and maxWidth becomes 196 so text stays inside the
        // fill.
        if (this.focused && (this.mode == 2)) {
            int boxHeight = innerHeight;
            int boxWidth = cWidth;
            g.setColor(0xB4B4B4);
            g.fillRoundRect(0, 0, boxWidth, boxHeight, 8, 8);
            boxHeight -= 2;
            boxWidth -= 2;
            g.setColor(0xffffff);
            g.fillRoundRect(1, 1, boxWidth, boxHeight, 8, 8);
            boxHeight -= 2;
            boxWidth -= 2;
            g.setColor(0xdeeaf3);
            g.fillRoundRect(2, 2, boxWidth, boxHeight, 8, 8);
            maxWidth = boxWidth;

            if (this.selected) {
                if (this.icon != null) {
                    // icon box at the right edge, vertically centered
                    int margin = (boxHeight - (this.icon.getHeight() + 2 * 3)) >> 1;
                    // The icon sits in a box six pixels larger than the image; with boxHeight 28
                    // and a 16-pixel icon the box is 22, margin is (28 - 22) >> 1 = 3, and with
                    // boxWidth 196 imgX is 196 + 2 - 3 - 22 = 173.
                    int imgX = boxWidth + 2 - margin
                            - (this.icon.getWidth() + 2 * 3);
                    int imgY = margin + 2;
                    int imgHeight = this.icon.getHeight() + 2 * 3;
                    int imgWidth = this.icon.getWidth() + 2 * 3;
                    // Text must end before the icon box, so the clip width shrinks to the box's
                    // left edge.
                    maxWidth = imgX;

                    g.setColor(0xB4B4B4);
                    g.fillRoundRect(imgX, imgY, imgWidth, imgHeight, 8, 8);
                    // The white inner box is inset by one pixel, and the image is drawn two pixels
                    // further in, three from the outer box corner.
                    imgX++;
                    imgY++;
                    imgHeight -= 2;
                    imgWidth -= 2;
                    g.setColor(0xffffff);
                    g.fillRoundRect(imgX, imgY, imgWidth, imgHeight, 8, 8);
                    imgX += 2;
                    imgY += 2;
                    g.drawImage(this.icon, imgX, imgY, Graphics.TOP
                            | Graphics.LEFT);
                }

            }

        }

        int x = padding;
        if (this.child != null) {
            // Entries start after the child's width plus a 10-pixel gap.
            x += (this.child.getWidth() + 10);
            // The child is centred vertically by translating the origin; the finally block undoes
            // the translation even if the child's paint throws, so later drawing keeps its
            // coordinates.
            int yDif = (innerHeight - this.child.getInnerHeight()) / 2;
            g.translate(0, yDif);
            try {
                this.child.paint(g);
            } finally {
                g.translate(0, -yDif);
            }

        }
        // Text starts 2 pixels down, or 4 in the taller selected layout.
        int y = 2;
        if (this.selected) {
            y = 4;
        }
        // Entries are drawn in black; a focused mode-1 string below changes the colour, and that
        // change carries over to every later entry.
        g.setColor(0);

        int size = this.items.size();
        for (int i = 0; i < size; i++) {
            Object obj = this.items.elementAt(i);
            if (obj instanceof Image) {
                Image img = (Image) obj;
                int w = img.getWidth();
                g.drawImage(img, x, y + ((innerHeight - w) >> 1),
                        Graphics.TOP | Graphics.LEFT);
                x += w;

            } else {
                int w2;
                if (obj instanceof ByteIndex) {
                    ByteIndex spriteCode = (ByteIndex) obj;
                    int frameWidth = SpriteRegistry
                            .getFrameWidth(spriteCode.code);
                    int frameHeight = SpriteRegistry
                            .getFrameHeight(spriteCode.code);
                    // A sprite that would pass maxWidth once padding is added stops the row: the
                    // ellipsis is drawn only if it and the padding still fit, and break skips the
                    // remaining entries but not the second row.
                    if (maxWidth - (x + frameWidth + padding) < 0) {
                        // no room left: draw an ellipsis if it still fits
                        if (x + TextFonts.charsWidth(TextFonts.ELLIPSIS_CHARS,
                                fontStyle) + padding <= maxWidth) {
                            TextFonts.drawLine(TextFonts.ELLIPSIS_CHARS, null,
                                    g, x, y, -1, fontStyle);
                        }
                        break;
                    }
                    // A sprite shorter than the font is shifted down by half the difference; a
                    // 12-pixel font and an 8-pixel frame give a 2-pixel offset, while taller
                    // frames get none.
                    int yDif2 = (fontHeight > frameHeight) ? ((fontHeight - frameHeight) >> 1)
                            : 0;
                    SpriteRegistry.drawFrame(g, spriteCode, x, y + yDif2);
                    // Only the first entry gets extra padding after it, separating a leading
                    // sprite from what follows.
                    w2 = frameWidth + ((i == 0) ? padding : 0);
                } else {
                    // Any entry that is neither Image nor ByteIndex is cast to String, so other
                    // types raise ClassCastException here.
                    char[] cText = ((String) this.items.elementAt(i))
                            .toCharArray();
                    // x advances by the full measured width, not by the clipped width that
                    // drawLine renders within maxWidth - x.
                    w2 = TextFonts.charsWidth(cText, fontStyle);
                    // Focused text uses the blue colour and the row style in mode 1, or
                    // focusedStyle otherwise; unfocused text uses selectedStyle.
                    if (this.focused) {
                        if (this.mode == 1) {
                            g.setColor(0x5994C4);
                            TextFonts.drawLine(cText,
                                    TextFonts.ELLIPSIS_CHARS, g, x, y,
                                    maxWidth - x, fontStyle);
                        } else {
                            TextFonts.drawLine(cText,
                                    TextFonts.ELLIPSIS_CHARS, g, x, y,
                                    maxWidth - x, focusedStyle);
                        }
                    } else {
                        TextFonts.drawLine(cText, TextFonts.ELLIPSIS_CHARS,
                                g, x, y, maxWidth - x, selectedStyle);
                    }
                }
                x += w2;
            }

        }

        if (this.selected) {
            // The second row appears only for a selected, focused item with secondary entries,
            // placed one font height plus 8 pixels below the top.
            if (this.focused && this.secondaryItems != null) {
                y = fontHeight + 8;
                x = padding;
                // When the main row starts with a sprite, the second row is indented by that
                // sprite's width plus padding so it lines up after the icon; firstElement throws
                // on an empty Vector, so items must hold at least one entry here.
                if (this.items.firstElement() instanceof ByteIndex) {
                    int w3 = SpriteRegistry
                            .getFrameWidth(((ByteIndex) this.items
                                    .firstElement()).code);
                    x += (w3 + padding);
                }

                int size2 = this.secondaryItems.size();
                for (int i2 = 0; i2 < size2; i2++) {
                    Object obj2 = this.secondaryItems.elementAt(i2);
                    if (obj2 instanceof Image) {
                        Image spriteCode2 = (Image) obj2;
                        // Images in this row are centred on y rather than hung from it.
                        g.drawImage(spriteCode2, x, y
                                - (spriteCode2.getHeight() >> 1), Graphics.TOP
                                | Graphics.LEFT);
                        x += spriteCode2.getWidth();
                    } else {
                        if (obj2 instanceof ByteIndex) {
                            ByteIndex ByteIndex = (ByteIndex) obj2;
                            int frameWidth2 = SpriteRegistry
                                    .getFrameWidth(ByteIndex.code);
                            int frameHeight2 = SpriteRegistry
                                    .getFrameHeight(ByteIndex.code);
                            // Unlike the main row, running out of room here ends paint itself with
                            // return, after drawing an ellipsis if it fits.
                            if (maxWidth - (x + frameWidth2 + padding) < 0) {
                                if (x + TextFonts.charsWidth(
                                        TextFonts.ELLIPSIS_CHARS, fontStyle)
                                        + padding <= maxWidth) {
                                    TextFonts.drawLine(TextFonts.ELLIPSIS_CHARS,
                                            null, g, x, y, -1, fontStyle);
                                    return;
                                }
                                return;
                            }
                            int yDif2 = (fontHeight > frameHeight2) ? ((fontHeight - frameHeight2) >> 1)
                                    : 0;
                            SpriteRegistry.drawFrame(g, ByteIndex, x, y + yDif2);
                            x += (frameWidth2 + ((i2 == 0) ? padding : 0));
                        } else {
                            String text = (String) this.secondaryItems
                                    .elementAt(i2);
                            char[] cText2 = text.toCharArray();
                            // Second-row text uses the row's fontStyle and the same clip to
                            // maxWidth.
                            TextFonts.drawLine(cText2, TextFonts.ELLIPSIS_CHARS,
                                    g, x, y, maxWidth - x, fontStyle);
                            x += TextFonts.charsWidth(cText2, fontStyle);
                        }
                    }

                }

            }

        }
    }

    public boolean updateState(boolean flag, String data) {
        return false;
    }

}
