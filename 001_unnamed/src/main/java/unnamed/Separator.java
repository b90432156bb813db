/*
 * Divider as wide as the available width that draws one horizontal line along the top edge of its
 * area, from x = 10 to 15 pixels short of the available width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Separator extends BaseComponent {
    private int height = 4;

    public final int getPreferredHeight(Widget widget) {
        // Asks for 10 pixels of height, while getInnerHeight reports 4.
        return 10;
    }

    public final int getPreferredWidth(Widget widget) {
        return this.getAvailableWidth();
    }

    public final int getInnerWidth() {
        return this.getAvailableWidth();
    }

    public final int getInnerHeight() {
        return this.height;
    }

    public final boolean handleKey(int keyCode) {
        return false;
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(5870788);
        graphics.drawLine(10, 0, this.getAvailableWidth() - 15, 0);
    }

    public final void invalidate() {
    }
}
