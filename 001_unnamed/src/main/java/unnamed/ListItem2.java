/*
 * Holds one row of an ItemListBox: its text as a char array, an optional icon, a linked Widget,
 * and flags for selection and visibility. The width methods add up the owner's gap, the icon width
 * and the text width measured in the owner's font. drawItem paints the row from left to right: a
 * leading cap, an optional icon over a filled strip, a filled strip behind the text, the text
 * itself, and a mirrored closing cap. When the text is wider than the space left in the
 * right-aligned style, index becomes a scroll position that drawItem advances, timed by the
 * owner's frame counters.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class ListItem2 {

    private final ItemListBox owner;
    private Widget entry;
    public int index;
    public boolean selected;
    public boolean visible;

    private char[] chars;
    private Image image;
    /**
     * Text width in pixels, cached by drawItem; -1 means it has not been measured yet.
     */
    private int cachedWidth;

    public ListItem2(ItemListBox owner,
                     String text,
                     Image image,
                     Widget entry,
                     boolean visible) {

        this.owner = owner;

        this.index = 0;
        this.selected = false;
        this.visible = true;

        // Starting at -1 makes the first drawItem call measure the text.
        this.cachedWidth = -1;

        if (text != null) {
            this.chars = text.toCharArray();
        }

        this.entry = entry;
        this.image = image;
        this.visible = visible;
    }

    public final Widget getEntry() {
        return entry;
    }

    public final void invalidateWidth() {
        cachedWidth = -1;
    }

    /**
     * Sums one gap, the icon plus two gaps when there is an icon, the text plus two gaps, and
     * twice the indicator width. For example, gap 2, icon 16, text 40 and indicator 5 give 2 + 20
     * + 44 + 10 = 76.
     */
    public final int getPreferredWidth(boolean preferred) {
        int width = ItemListBox.getGap(owner);

        if (image != null) {
            width += image.getWidth() + 2 * ItemListBox.getGap(owner);
        }

        width += TextFonts.charsWidth(chars, ItemListBox.getFont()) +
            2 * ItemListBox.getGap(owner);
        // The shift doubles the indicator width, leaving room for a cap at each end of the row.
        width += owner.indicatorImage.getWidth() << 1;

        return width;
    }

    /**
     * Icon, text, two gaps, one left cap and one indicator. For example, 16 + 40 + 4 + 6 + 5 = 71.
     */
    public final int getMinWidth() {
        int width = image == null ? 0 : image.getWidth();

        width += TextFonts.charsWidth(chars, ItemListBox.getFont());
        width += 2 * ItemListBox.getGap(owner);

        width += owner.itemLeftImage.getWidth() + owner.indicatorImage.getWidth();

        return width;
    }

    /**
     * A width of -1 means the row's natural width is used. rightAligned picks the itemLeftImage
     * and background style; otherwise the indicator and corner style is used.
     */
    public final void drawItem(Graphics g,
                               int offsetX,
                               int offsetY, int width,
                               boolean rightAligned) {

        final int fontHeight = TextFonts.fontHeight(ItemListBox.getFont());
        // Keeps the starting offsetX, because offsetX moves right as each piece is drawn; this
        // value is later passed to setSingleRepaintY.
        final int x = offsetX;
        int available;
        int n;

        if (cachedWidth == -1) {
            cachedWidth = TextFonts.charsWidth(chars, ItemListBox.getFont());
        }

        int wordWidth = cachedWidth;
        int totalWidth;

        g.setColor(0);

        // totalWidth is the space left for the icon and text, and each drawn piece subtracts its
        // own width from it.
        if (width == -1) {

            totalWidth = image == null ? 0 : image.getWidth();
            totalWidth += TextFonts.charsWidth(chars, ItemListBox.getFont());
            totalWidth += 2 * ItemListBox.getGap(owner);
        }
        else {
            totalWidth = width - 2 * ItemListBox.getGap(owner);
        }

        // The leading cap moves both offsetX and totalWidth, so later pieces start after it.
        if (rightAligned) {

            g.drawImage(owner.itemLeftImage, offsetX, offsetY,
                    Graphics.TOP | Graphics.LEFT);

            offsetX += owner.itemLeftImage.getWidth();
            totalWidth -= owner.itemLeftImage.getWidth();
        }
        else {

            // An unselected row shows the indicator. A selected row shows iconImage only when
            // cornerImageB is set. In both cases the same indicator width plus 1 is reserved.
            if (!selected) {
                if (owner.indicatorImage != null) {

                    g.drawImage(owner.indicatorImage, offsetX + 1, offsetY,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            else if (owner.cornerImageB != null) {

                g.drawImage(owner.iconImage, offsetX + 1, offsetY,
                            Graphics.TOP | Graphics.LEFT);
            }

            offsetX += owner.indicatorImage.getWidth() + 1;

            totalWidth -= owner.indicatorImage.getWidth() + 1;
        }

        if (image != null) {

            // The icon is drawn only if it fits in totalWidth; otherwise it is skipped and the
            // text gets all of the space.
            if ((n = image.getWidth()) <= totalWidth) {

                // The strip behind the icon is filled one pixel column at a time, icon width plus
                // gap wide. The icon is then drawn at the strip's start, offset - n - gap.
                int total = n + ItemListBox.getGap(owner);
                int offset = offsetX;
                int imageY;

                if (rightAligned) {

                    for (int i = 0; i < total; i++) {

                        g.drawImage(ItemListBox.getBackgroundImage(owner), offset,
                                offsetY, Graphics.TOP | Graphics.LEFT);

                        offset++;
                    }
                }
                else {

                    for (int i = 0; i < total; i++) {
                        g.drawImage(owner.cornerImageA, offset, offsetY,
                                    Graphics.TOP | Graphics.LEFT);
                        offset++;
                    }
                }

                if (rightAligned) {

                    // Centres the icon against the cap height, then moves it down 1 pixel. With a
                    // cap of 20 and an icon of 16, (20 - 16) >> 1 = 2, plus 1 gives offsetY + 3.
                    imageY = offsetY +
                            (((owner.itemLeftImage.getHeight() - image.getHeight()) >> 1) +
                             1);
                }
                else {

                    imageY = offsetY +
                            (((owner.indicatorImage.getHeight() - image.getHeight()) >> 1) + 1);
                }

                g.drawImage(image, offset - n - ItemListBox.getGap(owner), imageY,
                            Graphics.TOP | Graphics.LEFT);

                totalWidth -= n + ItemListBox.getGap(owner);
                offsetX = offset;
            }
        }

        // available is the text width and n is the strip width, text plus gap. Both are clamped to
        // totalWidth when the text does not fit. With text 60, gap 2 and totalWidth 50, both
        // become 50.
        available = wordWidth;
        n = wordWidth + ItemListBox.getGap(owner);

        if (n > totalWidth) {

            available = totalWidth;
            n = totalWidth;
        }

        // After the strip is filled, offsetX sits at its right end, so the text is drawn at
        // offsetX - available, the strip's start.
        if (rightAligned) {

            for (int i = 0; i < n; i++) {
                g.drawImage(ItemListBox.getBackgroundImage(owner), offsetX,
                        offsetY, Graphics.TOP | Graphics.LEFT);

                offsetX++;
            }
        }
        else {

            for (int i = 0; i < n; i++) {

                if (!selected) {
                    g.drawImage(owner.cornerImageA, offsetX, offsetY,
                                Graphics.TOP | Graphics.LEFT);
                }
                else {

                    g.drawImage(owner.cornerImageB, offsetX, offsetY,
                                Graphics.TOP | Graphics.LEFT);
                }

                offsetX++;
            }

            // A selected row also gets one cornerImageB at the strip's end, 2 pixels lower.
            if (selected) {

                g.drawImage(owner.cornerImageB, offsetX, offsetY + 2,
                            Graphics.TOP | Graphics.LEFT);
            }
        }

        // Centres the text against the cap height; the listed models get 2 more pixels.
        int textY = offsetY + ((owner.itemLeftImage.getHeight() - fontHeight) >> 1);

        if (PlatformInfo.getInstance().isModel("w580") ||
            PlatformInfo.getInstance().isModel("t818") ||
            PlatformInfo.getInstance().isModel("t715")) {

            textY += 2;
        }

        // Text wider than the space left scrolls one character per step
        if (cachedWidth > totalWidth && rightAligned) {

            // Draws the characters from index to the end, clipped to totalWidth.
            TextFonts.drawClipped(chars, index, chars.length - index, null, g,
                    offsetX - available, textY, totalWidth, ItemListBox.getFont());

            // Once frame counter A has run out, index moves one character and wraps to 0 only
            // after passing chars.length, so one step shows no characters. Otherwise counter B is
            // reset to 6 when items are selected and B is 0.
            if (ItemListBox.getFrameCountA(owner) <= 0) {

                index++;

                if (index > chars.length) {
                    index = 0;
                }
            }
            else if (ItemListBox.getSelectedItems(owner).size() > 0 &&
                     ItemListBox.getFrameCountB(owner) == 0) {

                ItemListBox.resetFrameCountB(owner, 6);
            }

            ItemListBox.markSelectionChanged(owner, true);

            // At index 0 the whole text is drawn from its start and counter A is set to 80, so the
            // start stays visible longer. Steps inside the text set A to 6. For a 10-character
            // text that is ten short steps, then one long pause.
            if (index == 0) {

                TextFonts.drawAligned(chars, null, g, offsetX - available,
                                       textY, totalWidth,
                                       Graphics.TOP | Graphics.LEFT,
                                       ItemListBox.getFont());

                if (ItemListBox.getFrameCountA(owner) <= 0) {

                    ItemListBox.setFrameCountA(owner, 80);
                    ItemListBox.setSingleRepaintY(owner, x);
                }
            }
            else {

                if (ItemListBox.getFrameCountA(owner) <= 0) {

                    ItemListBox.setFrameCountA(owner, 6);
                    ItemListBox.setSingleRepaintY(owner, x);
                }
            }
        }
        else {

            // The text fits here, so it is drawn without scrolling, and only when space remains.
            if (totalWidth > 0) {

                TextFonts.drawAligned(chars, null, g, offsetX - available,
                                       textY, totalWidth,
                                       Graphics.TOP | Graphics.LEFT,
                                       ItemListBox.getFont());
            }

            if (ItemListBox.getSelectedItems(owner).size() > 0) {

                ItemListBox.markSelectionChanged(owner, true);

                if (ItemListBox.getSelectedItems(owner).size() > 0 &&
                    ItemListBox.getFrameCountB(owner) == 0) {

                    ItemListBox.resetFrameCountB(owner, 6);
                }
            }
        }

        // The closing cap is the leading cap mirrored, drawn at the strip's end with the same
        // image choice.
        if (rightAligned) {

            g.drawRegion(owner.itemLeftImage, 0, 0, owner.itemLeftImage.getWidth(),
                         owner.itemLeftImage.getHeight(),
                         Sprite.TRANS_MIRROR, offsetX, offsetY,
                         Graphics.TOP | Graphics.LEFT);
        }
        else {
            if (!selected) {
                if (owner.indicatorImage != null) {

                    g.drawRegion(owner.indicatorImage, 0, 0,
                                 owner.indicatorImage.getWidth(),
                                 owner.indicatorImage.getHeight(),
                                 Sprite.TRANS_MIRROR, offsetX,
                                 offsetY, Graphics.TOP | Graphics.LEFT);
                }

            }
            else if (owner.cornerImageB != null) {

                g.drawRegion(owner.iconImage, 0, 0, owner.iconImage.getWidth(),
                             owner.iconImage.getHeight(),
                             Sprite.TRANS_MIRROR, offsetX, offsetY,
                             Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Static accessors that work on a given item; each setter returns the value it assigned.
     */
    static Widget getEntryOf(ListItem2 item) {
        return item.entry;
    }

    /**
     * drawItem keeps using cachedWidth for new chars until invalidateWidth is called.
     */
    static char[] setChars(ListItem2 item, char[] value) {
        item.chars = value;
        return value;
    }

    static Image setImage(ListItem2 item, Image value) {
        item.image = value;
        return value;
    }

    static Widget setEntry(ListItem2 item, Widget value) {
        item.entry = value;
        return value;
    }

}
