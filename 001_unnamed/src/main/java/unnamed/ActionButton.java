/*
 * Draws a button centred within the available width: a rounded background when focused (in another
 * colour if disabled), a text label, and an icon in a two-ring frame at its right end. Pressing
 * FIRE while enabled and focused calls the listener's onSelect. setFocus and invalidate raise a
 * repaint flag that handleTouch clears, passing the 44-pixel-high row to the given Rect.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActionButton extends BaseComponent
{
    private static int size;
    private char[] label;
    private static Integer font;
    private Listener listener;
    /**
     * Set by setFocus and invalidate and cleared by handleTouch, so the row area is reported once
     * per change.
     */
    private boolean needRepaint;
    private int charWidth;
    private int lineHeight;
    private Image icon;
    private int width;
    private int focusColor;
    
    static {
        ActionButton.size = 14;
        ActionButton.font = TextFonts.SIZE_MEDIUM_PLAIN;
    }
    
    public ActionButton(final String s, final Image icon, final int width) {
        this.listener = null;
        this.needRepaint = false;
        this.charWidth = -1;
        this.lineHeight = -1;
        if (s != null) {
            this.label = s.toCharArray();
        }
        this.icon = icon;
        TextFonts.fontHeight(ActionButton.font);
        // The label's width budget in paint is the width of "M" times size (14) minus 8, not the
        // width of the label itself.
        this.charWidth = TextFonts.stringWidth2("M", ActionButton.font);
        this.lineHeight = TextFonts.fontHeight(ActionButton.font);
        this.width = width;
        this.focusColor = 12244462;
    }
    
    public final void setListener(final Listener listener) {
        this.listener = listener;
    }
    
    public final int getInnerHeight() {
        return 44;
    }
    
    public final int getInnerWidth() {
        return this.width;
    }
    
    public final int getPreferredHeight(final Widget widget) {
        return 0;
    }
    
    public final int getPreferredWidth(final Widget widget) {
        return 0;
    }
    
    /**
     * Only FIRE is consumed, and only when enabled and focused; the listener is optional, so FIRE
     * still returns true when none is set.
     */
    public final boolean handleKey(final int n) {
        if (!this.enabled || !this.focused) {
            return false;
        }
        if (this.getGameAction(n) == Canvas.FIRE) {
            if (this.listener != null) {
                this.listener.onSelect(this);
            }
            return true;
        }
        return false;
    }
    
    public final void paint(final Graphics graphics) {
        final int width = this.icon.getWidth();
        final int height = this.icon.getHeight();
        // Left edge that centres the button: subtraction binds tighter than >>, so 240 available
        // and width 200 give (240 - 200) >> 1 = 20.
        final int n = this.getAvailableWidth() - this.width >> 1;
        // Button height is the icon height plus 6 for the frame and 2 more, so a 32-pixel icon
        // gives 40.
        final int n2 = height + 6 + 2;
        if (this.focused) {
            if (this.enabled) {
                graphics.setColor(this.focusColor);
            }
            else {
                graphics.setColor(13421772);
            }
            graphics.fillRoundRect(n, 0, this.width, n2, 8, 8);
        }
        graphics.setColor(0);
        TextFonts.drawAligned(this.label, null, graphics, 2 + n, n2 - this.lineHeight >> 1, this.charWidth * ActionButton.size - 8, 30, ActionButton.font);
        graphics.setColor(11842740);
        // The outer ring is 6 wider than the icon and the inner ring 4 wider, and the icon ends 4
        // pixels before the button's right edge; with width 200 and a 32-pixel icon it is drawn at
        // n + 164.
        graphics.fillRoundRect(n + this.width - width - 4 - 3, 1, 6 + width, 6 + height, 8, 8);
        graphics.setColor(16777215);
        graphics.fillRoundRect(n + this.width - width - 4 - 2, 2, 4 + width, 4 + height, 8, 8);
        graphics.drawImage(this.icon, n + this.width - width - 4, 4, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * If a repaint is pending, clears the flag, passes the full available width and height 44 to
     * rect.include, and returns true; otherwise returns false.
     */
    public final boolean handleTouch(final Rect rect, final int n, final int n2) {
        if (!this.needRepaint) {
            return false;
        }
        this.needRepaint = false;
        rect.include(n, n2, this.getAvailableWidth(), 44);
        return true;
    }
    
    public final void setFocus(final boolean focused) {
        this.focused = focused;
        this.needRepaint = true;
    }
    
    public final boolean isFocused() {
        return this.focused;
    }
    
    /**
     * Width follows the canvas menu width from now on, replacing the constructor value.
     */
    public final void invalidate() {
        this.width = MainCanvas.instance.getMenuWidth();
        this.needRepaint = true;
    }
}
