/*
 * Draws a rounded box of text lines with a progress bar beneath them, and can add a percentage
 * label just after the last line. addLine and removeLine edit the line list and mark the panel
 * changed, setProgress updates both the bar fill and the label digits, and getInnerHeight reports
 * the height that paint fills.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ProgressPanel extends BaseComponent {
    private Vector lines = new Vector();
    /**
     * Six-character label buffer: slots 2 to 4 hold hundreds, tens and units, and unused leading
     * slots stay blank, so 45 reads as colon, two spaces, 45, percent.
     */
    private char[] percentText = {':', ' ', ' ', ' ', '0', '%'};
    private boolean labelShown = false;
    private int progress;
    /**
     * Set by addLine and removeLine and reported by handleTouch; this class never clears it.
     */
    private boolean changed = false;
    private static Integer font = TextFonts.SIZE_SMALL_PLAIN;
    public boolean interactive = false;

    public final void addLine(String text) {
        if (text == null) return;
        this.lines.addElement(text.toCharArray());
        this.changed = true;
    }

    /**
     * Drops the newest line; with no lines Vector throws ArrayIndexOutOfBoundsException for index
     * -1.
     */
    public final void removeLine() {
        this.lines.removeElementAt(this.lines.size() - 1);
        this.changed = true;
    }

    /**
     * The label shows only the last three digits, while the bar uses the full value as a
     * percentage of its width.
     */
    public final void setProgress(int progress) {
        this.progress = progress;
        this.percentText[4] = Integer.toString(progress % 10).charAt(0);
        if (progress > 9)
            this.percentText[3] = Integer.toString(progress / 10 % 10).charAt(0);
        else
            this.percentText[3] = ' ';
        if (progress > 99)
            this.percentText[2] = Integer.toString(progress / 100 % 10).charAt(0);
        else
            this.percentText[2] = ' ';
    }

    public final void showLabel() {
        this.labelShown = true;
    }

    public final void hideLabel() {
        this.labelShown = false;
    }

    public final boolean handleKey(int dragged) {
        return false;
    }

    public final int getInnerHeight() {
        // 11 covers the 2-pixel top offset, the 6-pixel bar and a spare margin; each text line
        // takes its font height plus a 1-pixel gap.
        return 11 + (TextFonts.fontHeight(font) + 1) * this.lines.size();
    }

    public final int getInnerWidth() {
        return getAvailableWidth() - 6;
    }

    public final int getPreferredHeight(Widget parent) {
        return 0;
    }

    public final int getPreferredWidth(Widget parent) {
        return 0;
    }

    public final void paint(Graphics g) {
        int width = this.getInnerWidth() - 4;
        int height = this.getInnerHeight();
        int textWidth = 0;
        if (this.labelShown) {
            textWidth = TextFonts.charsWidth(this.percentText, font);
        }

        int offsetY = 0;
        g.setColor(13421772);
        g.drawRoundRect(0, 0, width, height, 5, 5);
        g.setColor(0);

        offsetY += 2;
        // Keeps lines clear of the label's width plus 8 pixels, so a long line is cut with an
        // ellipsis before it.
        int availableWidth = width - textWidth - 8;
        int fontHeight = TextFonts.fontHeight(font);

        char[] lastLine = null;
        int cnt = this.lines.size();
        for (int i = 0; i < cnt; i++) {
            char[] text = (char[]) this.lines.elementAt(i);
            lastLine = text;
            TextFonts.drawLine(text, TextFonts.ELLIPSIS_CHARS, g, 4, offsetY, availableWidth, font);
            offsetY += fontHeight + 1;
        }

        if (this.labelShown) {
            int labelWidth = TextFonts.charsWidth(lastLine, font);
            // The label sits 3 pixels after the last line's text, or at the cut-off point when
            // that line was truncated, and it reuses that line's row.
            int labelX = (labelWidth > availableWidth) ? availableWidth : labelWidth + 3;
            int labelY = offsetY - (fontHeight + 1);
            TextFonts.drawLine(this.percentText, null, g, labelX, labelY, -1, font);
            offsetY = labelY + (fontHeight + 1);
        }

        g.setColor(13421772);
        g.fillRoundRect(2, offsetY, width - 4, 6, 5, 5);
        offsetY++;
        g.setColor(12251076);
        // The fill scales a track 6 pixels narrower than width: width 100 and progress 45 give
        // 94*45/100 = 42 pixels.
        g.fillRoundRect(3, offsetY, (width - 6) * this.progress / 100, 4, 5, 5);
    }

    public final boolean handleTouch(Rect target, int finalInnerW, int finalInnerH) {
        if (this.interactive) {
            // Only an interactive panel claims the touch and hands its inner size to
            // target.include; otherwise the result just reports whether lines were edited.
            target.include(finalInnerW, finalInnerH, this.getInnerWidth(), this.getInnerHeight());
            return true;
        }
        return this.changed;
    }

    public final void invalidate() {
    }
}
