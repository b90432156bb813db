/*
 * Draws a centred busy animation. Each handleTouch call steps to the next sprite frame once
 * FRAME_TIME has passed since the last step, and widens the given Rect to the icon band so only
 * that band is redrawn. paint draws the background image, then the current frame centred over it,
 * then an optional one-line label below. The height is the taller of the image and the first
 * frame, plus a small-font line and a 4-pixel gap when a label is set; the width is whatever the
 * parent offers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The busy animation of the loading and closing screens: the frames of one sprite sheet shown in
 * turn over a background image, with a label below.
 */
public final class AnimatedIcon extends BaseComponent {
    /** Frame time in milliseconds. */
    private static final int FRAME_TIME = 100;

    public Image image;
    private final ByteIndex[] frames;
    /**
     * Index into frames, kept in 0..frames.length-1 by the modulo in handleTouch.
     */
    private int frame;
    /**
     * Starts at 0, so the first handleTouch always advances: now minus 0 is far above 100.
     */
    private long lastFrameTime;
    private char[] label;
    private int labelColor;

    public AnimatedIcon(ByteIndex[] frames) {
        this.frames = frames;
    }

    public final void setLabel(String text, int rgb) {
        this.label = text == null ? null : text.toCharArray();
        this.labelColor = rgb;
    }

    public final boolean handleKey(int event) {
        return false;
    }

    private int iconHeight() {
        // The first frame's height stands for every frame; with no frames only the image counts.
        int h = frames.length > 0 ? SpriteRegistry.getFrameHeight(frames[0].code) : 0;
        return image != null && image.getHeight() > h ? image.getHeight() : h;
    }

    public final int getInnerHeight() {
        // The 4 here matches the h + 4 label offset in paint, so the label fits inside the
        // reported height.
        return iconHeight() + (label != null ? TextFonts.fontHeight(TextFonts.SIZE_SMALL_PLAIN) + 4 : 0);
    }

    public final int getInnerWidth() {
        return getAvailableWidth();
    }

    public final int getPreferredHeight(Widget child) {
        return getInnerHeight();
    }

    public final int getPreferredWidth(Widget child) {
        return getAvailableWidth();
    }

    public final void invalidate() {
    }

    /** Advances the frame when its time is up and reports the area to redraw. */
    public final boolean handleTouch(Rect area, int x, int y) {
        long now = System.currentTimeMillis();
        // Example: last step at 1000 ms and a call at 1050 ms gives 50 < 100, so nothing changes
        // and false is returned.
        if (frames.length == 0 || now - lastFrameTime < FRAME_TIME) {
            return false;
        }
        lastFrameTime = now;
        // Wraps around; with 8 frames, index 7 goes back to 0.
        frame = (frame + 1) % frames.length;
        area.include(x, y, getAvailableWidth(), iconHeight());
        return true;
    }

    public final void paint(Graphics g) {
        int width = getAvailableWidth();
        int h = iconHeight();
        if (image != null) {
            g.drawImage(image, width / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (frames.length > 0) {
            ByteIndex f = frames[frame];
            SpriteRegistry.drawFrame(g, f, (width - SpriteRegistry.getFrameWidth(f.code)) / 2,
                    (h - SpriteRegistry.getFrameHeight(f.code)) / 2);
        }
        if (label != null) {
            g.setColor(labelColor);
            int x = (width - TextFonts.charsWidth(label, TextFonts.SIZE_SMALL_PLAIN)) / 2;
            // The label is centred but clamped to x = 0 when it is wider than the component.
            TextFonts.drawLine(label, TextFonts.ELLIPSIS_CHARS, g, x < 0 ? 0 : x, h + 4, width, TextFonts.SIZE_SMALL_PLAIN);
        }
    }
}
