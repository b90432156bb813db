/*
 * Thin rounded scroll bar. When the range is positive it paints a track and a thumb placed at the
 * offset. handleTouch reports a change only when the offset differs from the one seen at the
 * previous call. Its track height comes from setTrackHeight, and its width is fixed at 5 pixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends ScrollBar2 {
    /**
     * Starts at -1, so the first check with any non-negative offset reports a change.
     */
    private int lastOffset = -1;

    public ScrollBar() {
        this.width = 5;
    }

    public final void paint(Graphics graphics) {
        if(this.range > 0) {
            graphics.setColor(13816530);
            // The track is inset 2 pixels at the top and bottom. The thumb sits 1 pixel in from
            // each side and starts at 2 + offset.
            graphics.fillRoundRect(0, 2, this.width, this.height - 2 * 2, 5, 5);
            graphics.setColor(4226739);
            graphics.fillRoundRect(1, 2 + this.offset, this.width - 2, this.thumbLength, 5, 5);
        }

    }

    public final boolean handleTouch(Rect dirty, int x, int y) {
        // A negative range never reports a change; a zero range still tracks the offset.
        if(this.range < 0) {
            return false;
        } else if(this.offset != this.lastOffset) {
            this.lastOffset = this.offset;
            return true;
        } else {
            return false;
        }
    }

    public final boolean handleKey(int keyCode) {
        return false;
    }

    public final void invalidate() {
    }

    public final int getPreferredHeight(Widget widget) {
        return 0;
    }

    public final int getPreferredWidth(Widget widget) {
        return 0;
    }

    /**
     * Sets the track height in pixels.
     */
    public final void setTrackHeight(int height) {
        this.height = height;
    }
}
