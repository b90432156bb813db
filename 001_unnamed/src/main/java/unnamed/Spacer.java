/*
 * Reserves blank vertical space in a layout: its height is the constructor value, or 4 by default,
 * and its width is whatever width is available. It paints nothing and never consumes a key.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Spacer extends BaseComponent
{
    private int height;
    
    public Spacer(final int height) {
        this.height = 4;
        this.height = height;
    }
    
    public Spacer() {
        this.height = 4;
    }
    
    public final boolean handleKey(final int n) {
        return false;
    }
    
    public final int getPreferredHeight(final Widget widget) {
        return this.height;
    }
    
    public final int getPreferredWidth(final Widget widget) {
        return this.getAvailableWidth();
    }
    
    public final int getInnerWidth() {
        return this.getAvailableWidth();
    }
    
    public final int getInnerHeight() {
        return this.height;
    }
    
    public final void invalidate() {
    }
    
    public final void paint(final Graphics graphics) {
    }
}
