package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The program's fonts, named by Integer keys (size in the high byte, style in the low byte), and
 * the text drawing and measuring built on them: single lines clipped with an ellipsis, and word
 * wrapping into {offset, length} ranges. A font is made on first use, so static initialisers may
 * use these before init() runs.
 */
public final class TextFonts {
    /**
     * Keys pack size into the high byte and style into the low byte; getFont unpacks them as v >>
     * 8 and v & 0xFF.
     */
    public static final Integer SIZE_SMALL_PLAIN = new Integer(Font.SIZE_SMALL << 8 | Font.STYLE_PLAIN);
    public static final Integer SIZE_SMALL_BOLD = new Integer(Font.SIZE_SMALL << 8 | Font.STYLE_BOLD);
    public static final Integer SIZE_MEDIUM_PLAIN = new Integer(Font.SIZE_MEDIUM << 8 | Font.STYLE_PLAIN);
    public static final Integer SIZE_MEDIUM_BOLD = new Integer(Font.SIZE_MEDIUM << 8 | Font.STYLE_BOLD);
    public static final Integer SIZE_MEDIUM_BOLD_UNDERLINED =
            new Integer(Font.SIZE_MEDIUM << 8 | Font.STYLE_BOLD | Font.STYLE_UNDERLINED);
    public static Integer defaultFont = SIZE_SMALL_PLAIN;
    public static final char[] ELLIPSIS_CHARS = "...".toCharArray();
    /** The line-break token kept in mail text (see Rect.lineBreaks). */
    private static final char[] LINE_BREAK = "&#xD;".toCharArray();

    /**
     * One Font per key, made on first request and then reused.
     */
    private static final java.util.Hashtable fonts = new java.util.Hashtable();

    private TextFonts() {
    }

    /** Makes the fonts the screens use first. */
    public static void init() {
        getFont(SIZE_SMALL_PLAIN);
        getFont(SIZE_SMALL_BOLD);
        getFont(SIZE_MEDIUM_PLAIN);
        getFont(SIZE_MEDIUM_BOLD);
    }

    public static Font getFont(Integer key) {
        if (key == null) {
            // A null key takes defaultFont, which is public and can be changed at run time.
            key = defaultFont;
        }
        Font font = (Font) fonts.get(key);
        if (font == null) {
            int v = key.intValue();
            font = Font.getFont(Font.FACE_PROPORTIONAL, v & 0xFF, v >> 8);
            fonts.put(key, font);
        }
        return font;
    }

    public static int fontHeight(Integer key) {
        return getFont(key).getHeight();
    }

    public static int charsWidth(char[] text, Integer key) {
        return text == null ? 0 : getFont(key).charsWidth(text, 0, text.length);
    }

    public static int stringWidth2(String text, Integer key) {
        return text == null ? 0 : getFont(key).stringWidth(text);
    }

    /** Draws text at x, y (top left); past maxWidth (-1: no limit) it is cut and ends with ellipsis. Returns the x after it. */
    public static int drawLine(char[] text, char[] ellipsis, Graphics g, int x, int y, int maxWidth, Integer key) {
        return text == null ? x : drawRange(text, 0, text.length, ellipsis, g, x, y, maxWidth, key);
    }

    /** As drawLine; the anchor argument is passed by callers but the text is always drawn from its top left. */
    public static int drawLine(char[] text, char[] ellipsis, Graphics g, int x, int y, int maxWidth, int anchor, Integer key) {
        return drawLine(text, ellipsis, g, x, y, maxWidth, key);
    }

    public static void drawAligned(char[] text, char[] ellipsis, Graphics g, int x, int y, int width, int anchor, Integer key) {
        drawLine(text, ellipsis, g, x, y, width, key);
    }

    public static void drawClipped(char[] text, int offset, int length, char[] ellipsis, Graphics g, int x, int y,
            int maxWidth, Integer key) {
        if (text != null) {
            drawRange(text, offset, length, ellipsis, g, x, y, maxWidth, key);
        }
    }

    /** Draws the range so that it ends at x + width. */
    public static void drawRightAligned(char[] text, int offset, int length, char[] ellipsis, Graphics g, int x, int y,
            int width, Integer key) {
        if (text == null) {
            return;
        }
        int w = getFont(key).charsWidth(text, offset, length);
        // A range wider than width starts at x and is cut by drawRange, rather than starting left
        // of x.
        drawRange(text, offset, length, ellipsis, g, w > width ? x : x + width - w, y, width, key);
    }

    private static int drawRange(char[] text, int offset, int length, char[] ellipsis, Graphics g, int x, int y,
            int maxWidth, Integer key) {
        Font font = getFont(key);
        g.setFont(font);
        int w = font.charsWidth(text, offset, length);
        if (maxWidth < 0 || w <= maxWidth) {
            g.drawChars(text, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
            return x + w;
        }
        // Room left once the ellipsis is reserved. It can be negative; then n falls to 0 and only
        // the ellipsis is drawn.
        int room = maxWidth - (ellipsis == null ? 0 : font.charsWidth(ellipsis, 0, ellipsis.length));
        int n = length;
        // Shrinks one character at a time, measuring the prefix again on each step.
        while (n > 0 && font.charsWidth(text, offset, n) > room) {
            n--;
        }
        g.drawChars(text, offset, n, x, y, Graphics.TOP | Graphics.LEFT);
        int end = x + font.charsWidth(text, offset, n);
        if (ellipsis != null) {
            g.drawChars(ellipsis, 0, ellipsis.length, end, y, Graphics.TOP | Graphics.LEFT);
            end += font.charsWidth(ellipsis, 0, ellipsis.length);
        }
        return end;
    }

    public static Vector wrapLines(char[] text, int width, Integer key) {
        return wrapText(text, width, width, key);
    }

    /**
     * Breaks text into lines no wider than firstLineWidth (the first line) and otherLinesWidth
     * (the rest), at spaces where it can, at '\n' and at the line-break token. Each line is an
     * int[]{offset, length}.
     */
    public static Vector wrapText(char[] text, int firstLineWidth, int otherLinesWidth, Integer key) {
        Vector lines = new Vector();
        if (text == null) {
            return lines;
        }
        Font font = getFont(key);
        int start = 0;
        int width = firstLineWidth;
        // An empty array gives no lines, and text ending in a break gives no empty last line.
        while (start < text.length) {
            int end = start;
            int lastSpace = -1;
            int next = -1;
            while (end < text.length) {
                // A '\n' or the line-break token ends the line; next skips past it, so it is drawn
                // in neither line.
                if (text[end] == '\n') {
                    next = end + 1;
                    break;
                }
                if (isLineBreak(text, end)) {
                    next = end + LINE_BREAK.length;
                    break;
                }
                // Measures from start through end inclusive, so end stops at the first character
                // that would overflow.
                if (font.charsWidth(text, start, end - start + 1) > width) {
                    break;
                }
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (next < 0 && end < text.length) {
                // If the overflowing character is a space, the line breaks there and the space is
                // dropped. With "ab cd" and room for "ab", the lines are {0,2} and {3,2}.
                if (text[end] == ' ') {
                    next = end + 1;
                } else if (lastSpace > start) {
                    end = lastSpace;
                    next = lastSpace + 1;
                } else {
                    // If not even one character fits, one is taken anyway so that start always
                    // advances.
                    if (end == start) {
                        end++;
                    }
                    next = end;
                }
            } else if (next < 0) {
                // End of text: the rest is the last line.
                next = end;
            }
            lines.addElement(new int[] {start, end - start});
            start = next;
            // Only the first line uses firstLineWidth.
            width = otherLinesWidth;
        }
        return lines;
    }

    private static boolean isLineBreak(char[] text, int at) {
        // The whole token must fit before the end, so the loop below never reads past the array.
        if (at + LINE_BREAK.length > text.length) {
            return false;
        }
        for (int i = 0; i < LINE_BREAK.length; i++) {
            if (text[at + i] != LINE_BREAK[i]) {
                return false;
            }
        }
        return true;
    }
}
