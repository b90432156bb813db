/*
 * Draws an icon with optional text, in one of two modes chosen by the constructor. In the default
 * mode the text sits on a line above the icon, the icon is centred in its box, and the item is
 * placed left, centred or right within the width the parent offers; a rounded background box can
 * be sized around both. In icon-only mode the item has a fixed width, the icon sits at its left
 * edge and the text follows on the same row, cut with an ellipsis. Focus raises a repaint flag
 * that handleTouch consumes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconLabel extends FocusableItem
{
    private static Integer font;
    private Image icon;
    private boolean drawBackground;
    private int backgroundWidth;
    private int backgroundHeight;
    private int fixedX;
    public int backgroundColor;
    private char[] text;
    private int focusColor;
    /**
     * True only after the three-argument constructor; it puts the text beside the icon and makes
     * the width come from fixedWidth.
     */
    private boolean iconOnly;
    private static int iconGap;
    private int fixedWidth;
    
    static {
        IconLabel.font = TextFonts.SIZE_MEDIUM_PLAIN;
        IconLabel.iconGap = 3;
    }
    
    public IconLabel(final String s, final Image icon, final int align, final boolean b, final boolean b2) {
        this.drawBackground = true;
        this.fixedX = -1;
        this.iconOnly = false;
        this.fixedWidth = 0;
        if (s != null) {
            this.text = s.toCharArray();
        }
        this.icon = icon;
        this.drawBackground = false;
        this.align = align;
        // b2 sizes a background box at the icon size plus 6 each way, widened to the text width if
        // that is larger; a 24-pixel icon with 40-pixel text gives a 40 by 30 box.
        if (b2) {
            this.backgroundWidth = 6 + icon.getWidth();
            this.backgroundHeight = 6 + icon.getHeight();
            if (s != null) {
                final int stringWidth2 = TextFonts.stringWidth2(s, IconLabel.font);
                if (stringWidth2 > this.backgroundWidth) {
                    this.backgroundWidth = stringWidth2;
                }
            }
        }
        this.focusColor = 12244462;
    }
    
    public IconLabel(final String s, final Image icon, final int fixedWidth) {
        this.drawBackground = true;
        this.fixedX = -1;
        this.iconOnly = false;
        this.fixedWidth = 0;
        if (s != null) {
            this.text = s.toCharArray();
        }
        this.icon = icon;
        this.drawBackground = false;
        this.align = 0;
        this.fixedWidth = fixedWidth;
        this.iconOnly = true;
        this.focusColor = 12244462;
    }
    
    public final void setFocus(final boolean focused) {
        this.focused = focused;
        this.needRepaint = true;
    }
    
    public final boolean isFocused() {
        return this.focused;
    }
    
    public final int getInnerWidth() {
        // Icon-only labels without text fall through to the icon width, because that constructor
        // never sets a background size.
        if (this.iconOnly && this.text != null) {
            return this.fixedWidth;
        }
        if (this.backgroundWidth > 0) {
            return this.backgroundWidth;
        }
        return this.icon.getWidth();
    }
    
    public final int getInnerHeight() {
        final int n = 0;
        int n2;
        // A text line above the icon adds font height plus 2, matching the offset paint uses (1 +
        // font height + 1).
        if (this.text != null && !this.iconOnly) {
            n2 = n + (TextFonts.fontHeight(IconLabel.font) + 2);
        }
        else {
            n2 = n;
        }
        if (this.backgroundHeight > 0) {
            return n2 + this.backgroundHeight;
        }
        return n2 + this.icon.getHeight();
    }
    
    /**
     * Asks the parent for its preferred width for this item, and falls back to the item's own
     * width when it has no parent.
     */
    public final int getAvailableWidth() {
        if (this.parent != null) {
            return this.parent.getPreferredWidth(this);
        }
        return this.getWidth();
    }
    
    public final int getAvailableHeight() {
        if (this.parent != null) {
            return this.parent.getPreferredHeight(this);
        }
        return this.getHeight();
    }
    
    /**
     * Only affects layout in icon-only mode with text; otherwise getInnerWidth ignores it.
     */
    public final void setFixedWidth(final int fixedWidth) {
        this.fixedWidth = fixedWidth;
    }
    
    public final int getPreferredHeight(final Widget widget) {
        return 0;
    }
    
    public final int getPreferredWidth(final Widget widget) {
        return 0;
    }
    
    /**
     * Disabled labels pass no keys to the superclass handler.
     */
    public final boolean handleKey(final int n) {
        return this.enabled && super.handleKey(n);
    }
    
    public final void paint(final Graphics graphics) {
        final int n = 0;
        int n2 = 0;
        final int innerWidth = this.getInnerWidth();
        final int innerHeight = this.getInnerHeight();
        int n3;
        // -1 means no fixed position; align 0 centres, 2 right-aligns leaving 20 pixels, and any
        // other value keeps x at 0. With 240 available and inner width 40, centring gives 100 and
        // right alignment 180.
        if (this.fixedX != -1) {
            n3 = this.fixedX;
        }
        else if (this.align == 0) {
            n3 = this.getAvailableWidth() - innerWidth >> 1;
        }
        else if (this.align == 2) {
            n3 = this.getAvailableWidth() - innerWidth - 20;
        }
        else {
            n3 = n;
        }
        if (this.text != null && !this.iconOnly) {
            TextFonts.drawLine(this.text, null, graphics, n3, 1, innerWidth, IconLabel.font);
            n2 = 1 + (TextFonts.fontHeight(IconLabel.font) + 1);
        }
        else {
            n2 = 0;
        }
        if (this.drawBackground) {
            graphics.setColor(235, 235, 235);
            graphics.fillRect(n3, n2, this.getAvailableWidth(), 2 + this.icon.getHeight());
        }
        if (this.backgroundWidth > 0 || this.backgroundHeight > 0) {
            graphics.setColor(this.backgroundColor);
            graphics.fillRoundRect(n3, n2, this.backgroundWidth, this.backgroundHeight, 5, 5);
        }
        final int width = this.icon.getWidth();
        final int height = this.icon.getHeight();
        if (!this.iconOnly) {
            // In the default mode the icon is centred within the inner width; in icon-only mode it
            // stays at the left edge so the text can follow it.
            n3 += innerWidth - width >> 1;
        }
        // Centres the icon in the space below the text: a 16-pixel text row (font 14), a 30-pixel
        // background and a 24-pixel icon give innerHeight 46 and y = 16 + ((46 - 40) >> 1) = 19.
        final int n4 = n2 + (innerHeight - (n2 + height) >> 1);
        // The focus highlight sits behind the icon, inset 1 pixel at the sides and 3 pixels
        // shorter.
        if (this.focused) {
            graphics.setColor(this.focusColor);
            graphics.fillRoundRect(n3 + 1, n4, width - 2, height - 3, 5, 5);
        }
        graphics.drawImage(this.icon, n3, n4, Graphics.TOP | Graphics.LEFT);
        if (this.iconOnly) {
            // Text starts iconGap (3) pixels right of the icon and gets the rest of the inner
            // width.
            TextFonts.drawLine(this.text, TextFonts.ELLIPSIS_CHARS, graphics, n3 + IconLabel.iconGap + width, n4, innerWidth - width - IconLabel.iconGap, IconLabel.font);
        }
    }
    
    /**
     * If a repaint is pending, clears the flag, passes the row to rect.include with height twice
     * the inherited size, and returns true; otherwise returns false.
     */
    public final boolean handleTouch(final Rect rect, final int n, final int n2) {
        if (!this.needRepaint) {
            return false;
        }
        this.needRepaint = false;
        rect.include(n, n2, this.getAvailableWidth(), 2 * super.size);
        return true;
    }

    // MailScreen's names for getInnerWidth and setFixedWidth.
    public final int getIconWidth() {
        return getInnerWidth();
    }

    public final void setWidth(final int width) {
        setFixedWidth(width);
    }
}
