package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Measuring, clipping and wrapping that every list, dialog and mail view rests on. */
public class TextFontsTest {
    private static final Integer FONT = TextFonts.SIZE_SMALL_PLAIN;

    @BeforeClass
    public static void emulator() {
        EmulatorSupport.init();
    }

    private static String[] wrap(String text, int first, int other) {
        char[] chars = text.toCharArray();
        Vector lines = TextFonts.wrapText(chars, first, other, FONT);
        String[] out = new String[lines.size()];
        for (int i = 0; i < out.length; i++) {
            int[] r = (int[]) lines.elementAt(i);
            out[i] = new String(chars, r[0], r[1]);
            assertTrue(out[i], TextFonts.charsWidth(out[i].toCharArray(), FONT) <= (i == 0 ? first : other));
        }
        return out;
    }

    @Test
    public void wrapsAtSpacesAndLineBreaksWithinTheWidths() {
        String text = "one two three four five six seven eight";
        int w = TextFonts.stringWidth2("one two three", FONT);
        String[] lines = wrap(text, w, w);
        assertEquals("a line is filled up to its last fitting word", "one two three", lines[0]);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue("no blank at the line ends: '" + lines[i] + "'",
                    !lines[i].startsWith(" ") && !lines[i].endsWith(" "));
            joined.append(i > 0 ? " " : "").append(lines[i]);
        }
        assertEquals(text, joined.toString());

        // The first line may be narrower than the rest (text beside an icon).
        lines = wrap(text, TextFonts.stringWidth2("one", FONT), 1000);
        assertEquals(2, lines.length);
        assertEquals("one", lines[0]);

        // '\n' and the mail text's line-break token end a line and are not shown.
        lines = wrap("first\nsecond" + Rect.lineBreaks(1) + "third", 1000, 1000);
        assertEquals(3, lines.length);
        assertEquals("first", lines[0]);
        assertEquals("second", lines[1].trim());
        assertEquals("third", lines[2].trim());

        // A word wider than the line is cut, nothing is lost.
        lines = wrap("abcdefghijklmnopqrstuvwxyz", TextFonts.stringWidth2("abcde", FONT), TextFonts.stringWidth2("abcde", FONT));
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i].length() > 0);
            all.append(lines[i]);
        }
        assertEquals("abcdefghijklmnopqrstuvwxyz", all.toString());
        assertEquals(0, TextFonts.wrapText(null, 100, 100, FONT).size());
    }

    @Test
    public void drawLineClipsWithEllipsisAndReturnsTheEnd() {
        Image image = Image.createImage(300, 40);
        char[] text = "a rather long line of text".toCharArray();
        int full = TextFonts.charsWidth(text, FONT);
        assertEquals(0, TextFonts.charsWidth(null, FONT));
        assertEquals(10 + full, TextFonts.drawLine(text, TextFonts.ELLIPSIS_CHARS, image.getGraphics(), 10, 0, -1, FONT));
        assertEquals(10, TextFonts.drawLine(null, null, image.getGraphics(), 10, 0, 50, FONT));

        int max = full / 2;
        int end = TextFonts.drawLine(text, TextFonts.ELLIPSIS_CHARS, image.getGraphics(), 10, 0, max, FONT);
        assertTrue(end <= 10 + max);
        assertTrue(end > 10 + TextFonts.charsWidth(TextFonts.ELLIPSIS_CHARS, FONT));
    }
}
