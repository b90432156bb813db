/*
 * Draws a title line above body text wrapped to the item's width. getInnerHeight wraps the body
 * and caches both the line ranges and the height, and paint draws from those ranges.
 * getInnerHeight must therefore run before the first paint. invalidate makes the next
 * getInnerHeight wrap the body again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WrappedTextItem extends BaseComponent {
    private char[] titleChars;
    private char[] bodyChars;
    private int highlightWidth = -1;
    private int lineHeight = 0;
    private Integer titleFont;
    private Integer bodyFont;
    private int spacing = 2;
    private int marginLeft;
    public int bodyColor = -1;
    public int titleColor = -1;
    private Vector wrappedLines;
    private int cachedHeight = -1;
    private boolean heightDirty = false;

    public WrappedTextItem(String titleText, String bodyText, int width, int height,
                           Integer titleFont, Integer bodyFont) {
        if (titleText != null) {
            titleChars = titleText.toCharArray();
        }
        if (bodyText != null) {
            bodyChars = bodyText.toCharArray();
        }
        align = 1;
        this.titleFont = titleFont;
        this.bodyFont = bodyFont;
        lineHeight = TextFonts.fontHeight(this.titleFont);
        marginLeft = 5;
    }

    public final int getInnerWidth() {
        return getAvailableWidth() - 4;
    }

    public final int getInnerHeight() {
        int viewWidth = getAvailableWidth() - 4;
        if (cachedHeight <= 0 || heightDirty) {
            heightDirty = false;
            // The wrap width leaves marginLeft on each side. Example: an available width of 124
            // gives a view of 120 and a wrap width of 110.
            int wrapWidth = viewWidth - 2 * marginLeft;
            int wrapWidth2 = viewWidth - 2 * marginLeft;
            wrappedLines = TextFonts.wrapText(bodyChars, wrapWidth, wrapWidth2, bodyFont);
            int lines;
            if (wrappedLines.size() == 0) {
                lines = 1;
            } else {
                lines = 1 + wrappedLines.size();
            }
            // Rows are counted at the title font's height plus 2, the title row included. Example:
            // height 12 with 3 body lines gives 14 × 4 = 56; with no body lines the result is 14.
            cachedHeight = (lineHeight + 2) * lines;
            return cachedHeight;
        }
        return cachedHeight;
    }

    public final int getPreferredWidth(Widget parent) {
        return 0;
    }

    public final int getPreferredHeight(Widget parent) {
        return 0;
    }

    public final boolean handleKey(int direction) {
        return false;
    }

    public final void paint(Graphics g) {
        int yPos = 0;
        int x = 0;
        int viewWidth = getAvailableWidth() - 4;
        // A color of -1 leaves the Graphics color as it was.
        if (titleColor != -1) {
            g.setColor(titleColor);
        }
        // When highlightWidth is set, the title goes through drawAligned with
        // TextFonts.ELLIPSIS_CHARS and that width; otherwise it is drawn in full.
        if (highlightWidth > -1) {
            TextFonts.drawAligned(titleChars, TextFonts.ELLIPSIS_CHARS, g,
                    x + marginLeft, yPos, highlightWidth, 25, titleFont);
        } else {
            TextFonts.drawLine(titleChars, null, g, x + marginLeft, yPos, -1, titleFont);
        }
        yPos += TextFonts.fontHeight(titleFont) + 2;
        if (bodyColor != -1) {
            g.setColor(bodyColor);
        }
        int lines = wrappedLines.size();
        for (int i = 0; i < lines; i++) {
            int lineIdx = i;
            x = 0 + marginLeft;
            int[] range = (int[]) wrappedLines.elementAt(i);
            // range[0] and range[1] come from wrapText and select this line's slice of bodyChars,
            // drawn clipped to the view width.
            TextFonts.drawClipped(bodyChars, range[0], range[1], null, g, x, yPos, viewWidth, bodyFont);
            // Each body row advances by the body font's height plus the 2-pixel gap.
            yPos += TextFonts.fontHeight(bodyFont) + 2;
        }
    }

    public final void invalidate() {
        heightDirty = true;
    }
}
