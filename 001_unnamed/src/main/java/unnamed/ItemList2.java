/*
 * Single-row component that draws its entries, images and character arrays, left to right along a
 * midline, over a background image cached on the first focused paint. Its height is fixed at the
 * medium bold font height plus 2, it never consumes keys, and paint delegates to the protected
 * paintItems so that subclasses can replace the drawing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemList2 extends BaseComponent {
    public final boolean isFocused() {
        return this.focused;
    }

    /**
     * Shared by every instance and built only while it is null, at the first focused paint, so its
     * width is that of the first list painted with focus.
     */
    private static Image cache = null;

    public void setFocus(boolean focused) {
        this.focused = focused;
    }

    public boolean handleKey(int action) {
        return false;
    }

    public final void addItem(String text) {
        ((Vector) null).addElement(text.toCharArray());
        // Any change to the entries drops the selection back to -1.
        this.selectedIndex = -1;
    }

    protected int selectedIndex;

    public final void clearItems() {
        ((Vector) null).removeAllElements();
        this.selectedIndex = -1;
    }

    public int getInnerWidth() {
        return getAvailableWidth();
    }

    public int getInnerHeight() {
        // Fixed height, independent of the entries.
        return TextFonts.fontHeight(TextFonts.SIZE_MEDIUM_BOLD) + 2;
    }

    public final int getPreferredWidth(Widget widget) {
        return 0;
    }

    public final int getPreferredHeight(Widget widget) {
        return 0;
    }

    public final void invalidate() {

    }

    protected void paintItems(Graphics g) {
        int x = 0;
        if (this.focused) {
            if (cache == null) {
                cache = Image.createImage(getAvailableWidth(),
                        ((Image) null).getHeight());
                // creating "canvas" for painting
                Graphics tmpGrph = cache.getGraphics();
                int pts = getAvailableWidth();
                for (int i = 0; i < pts; i++) {
                    tmpGrph.drawImage(null, i, -1, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.drawImage(cache, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(((RgbColor) null).red, ((RgbColor) null).green,
                ((RgbColor) null).blue);

        // Midline of the row: images are centred on it, and text is drawn with its top half a font
        // height above it.
        final int y = getAvailableHeight() >> 1;
        int h8 = TextFonts.fontHeight(null);

        int size = ((Vector) null).size();
        for (int j = 0; j < size; j++) {
            Object element = ((Vector) null).elementAt(j);
            if (element instanceof Image) {
                Image image = (Image) element;
                int dy = y - (image.getHeight() >> 1);
                g.drawImage(image, x, dy, Graphics.TOP | Graphics.LEFT);
                x += image.getWidth();
            } else {
                char[] pt = (char[]) element;
                TextFonts.drawLine(pt, null, g, x, y
                        - (h8 >> 1), -1, null);

                // Each text entry advances x by its measured width, so the next entry follows
                // directly.
                x = x
                        + (TextFonts.charsWidth(pt, null));
            }
        }
    }

    public void paint(Graphics g) {
        paintItems(g);
    }

}
