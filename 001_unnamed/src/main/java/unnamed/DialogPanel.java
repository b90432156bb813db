/*
 * Draws a header panel: a title line with an optional icon, then up to five labelled fields, each
 * wrapped over several lines on a rounded background. Optional left and right arrow images make
 * the panel consume arrow keys. getInnerHeight wraps every field into line vectors and caches the
 * total height. paint calls getInnerHeight before drawing, so the vectors exist by the time they
 * are read. invalidate forces a full rewrap, and textDirty asks for an incremental one.
 * handleTouch reports the panel area once for each repaint request. The labels are static, so
 * every instance shares them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogPanel extends BaseComponent {

    // Text fragments and labels
    private static char[] titleText;
    private static char[] group1Label;
    private static char[] group2Label;
    private static char[] group3Label;
    private static char[] group4Label;
    private static char[] group5Label;

    private Integer labelFont = TextFonts.SIZE_SMALL_BOLD;
    private Integer textFont = TextFonts.SIZE_SMALL_PLAIN;
    private boolean needRepaint = false;

    private char[] mainText;
    private char[] text1;
    private char[] text2;
    private char[] text3;
    private char[] text4;
    private char[] text5;

    private int padding;
    private int gap = 2;

    private Vector mainLines;
    private Vector lines1;
    private Vector lines2;
    private Vector lines3;
    private Vector lines4;
    private Vector lines5;

    /**
     * -1 means no height has been computed; getInnerHeight does a full wrap while this is not
     * positive.
     */
    private int cachedHeight = -1;

    private ByteIndex icon;

    /**
     * getInnerHeight and paint read this image's width without a null check, so it must be set
     * before the panel is measured or drawn.
     */
    public Image indicatorImage;
    /**
     * Callers set this after changing text1, text2 or text5, because the setters do not mark
     * anything dirty themselves.
     */
    public boolean textDirty = false;
    private int labelColor = 0x5994C4;
    public Image leftKeyImage = null;
    public Image rightKeyImage = null;

    // External listener
    public ProgressListener listener = null;

    private int topMargin = 5;

    // Dirty flags
    private boolean layoutDirty = false;

    public static void setLabels(String title, String group1, String group2, 
                                  String group3, String group4, String group5) {
        if (title != null) titleText = title.toCharArray();
        if (group1 != null) group1Label = group1.toCharArray();
        if (group2 != null) group2Label = group2.toCharArray();
        if (group3 != null) group3Label = group3.toCharArray();
        if (group4 != null) group4Label = group4.toCharArray();
        if (group5 != null) group5Label = group5.toCharArray();
    }

    /**
     * A null string leaves its field null. Null fields 2 and 5 are skipped in layout and drawing,
     * and an empty or null field 1 still shows its label.
     */
    public DialogPanel(String mainString, String text1String, String text2String, 
                       String text3String, String text4String, String text5String, ByteIndex icon) {
        if (mainString != null) mainText = mainString.toCharArray();
        if (text1String != null) text1 = text1String.toCharArray();
        if (text2String != null) text2 = text2String.toCharArray();
        if (text3String != null) text3 = text3String.toCharArray();
        if (text4String != null) text4 = text4String.toCharArray();
        if (text5String != null) text5 = text5String.toCharArray();
        
        this.icon = icon;
        this.padding = 10;
    }

    /**
     * A null argument keeps the current text; the lines already wrapped are not cleared here.
     */
    public final void setText1(String s) {
        if (s != null) text1 = s.toCharArray();
    }

    public final void setText2(String s) {
        if (s != null) text2 = s.toCharArray();
    }

    public final void setText5(String s) {
        if (s != null) text5 = s.toCharArray();
    }

    public final String getText5() {
        return text5 == null ? null : new String(text5);
    }

    public final void setFocus(boolean focused) {
        this.focused = focused;
        this.needRepaint = true;
    }

    public final int getPreferredHeight(Widget parent) {
        return 0;
    }

    public final int getPreferredWidth(Widget parent) {
        return 0;
    }

    public final boolean handleKey(int key) {
        // A disabled panel consumes no keys. When an arrow image is set, listener must be
        // non-null, because handleKey calls it unchecked.
        if (!enabled) return false;
        int action = getGameAction(key);

        // A key is consumed only when the matching arrow image is shown, and the listener then
        // receives 0 for left and 1 for right.
        switch (action) {
            case Canvas.LEFT:
                if (leftKeyImage != null) {
                    listener.onProgress2(0);
                    return true;
                }
                break;
            case Canvas.RIGHT:
                if (rightKeyImage != null) {
                    listener.onProgress2(1);
                    return true;
                }
                break;
        }
        return false;
    }

    public final synchronized int getInnerHeight() {
        int width = getInnerWidth();
        // The first line of each field starts after its label, so it gets contentWidth less the
        // label, gap and padding. Later lines get wrapWidth. With width 200 and padding 10,
        // contentWidth is 190 and wrapWidth is 180; a 40px label with gap 2 leaves 190-40-2-10 =
        // 138 for the first line.
        int contentWidth = width - padding;
        int wrapWidth = width - 2 * padding;

        // Calculate available widths
        int mainLineWidth = 0;
        mainLineWidth = contentWidth - TextFonts.charsWidth(titleText, labelFont) - gap;
        
        int textWidth = 0;
        if (icon != null) {
            textWidth = SpriteRegistry.getFrameWidth(icon.code);
        }
        // The first main line also sits beside the title and icon, so the icon frame width and a
        // second gap are taken off, matching the x offset used in paint.
        mainLineWidth = (mainLineWidth - textWidth) - padding - gap;

        int line1Width = contentWidth - TextFonts.charsWidth(group1Label, labelFont) - gap - padding;
        int line2Width = contentWidth - TextFonts.charsWidth(group2Label, labelFont) - gap - padding;
        int line3Width = contentWidth - TextFonts.charsWidth(group3Label, labelFont) - gap - padding;
        int line4Width = contentWidth - TextFonts.charsWidth(group4Label, labelFont) - gap - padding;
        // The first line of field 5 also leaves room for the indicator image drawn after its
        // label.
        int line5Width = contentWidth - TextFonts.charsWidth(group5Label, labelFont) - gap - padding - indicatorImage.getWidth();

        // Incremental path. Fields 1 and 2 are wrapped only if they have no lines yet; field 5 is
        // always rewrapped and only the change in its line count is added. For example, with a
        // font height of 12 (spacing 14), field 5 growing from 1 to 3 lines adds 28.
        if (cachedHeight > 0) {
            if (textDirty || layoutDirty) {
                if (text1 != null && text1.length > 0 && lines1 == null) {
                    lines1 = TextFonts.wrapText(text1, line1Width, wrapWidth, textFont);
                    // Subtracts one line because the full calculation already counted one line for
                    // the bare label of an empty field 1.
                    cachedHeight += (TextFonts.fontHeight(labelFont) + 2) * (lines1.size() - 1);
                }
                
                if (text2 != null && text2.length > 0 && lines2 == null) {
                    lines2 = TextFonts.wrapText(text2, line2Width, wrapWidth, textFont);
                    cachedHeight += (TextFonts.fontHeight(labelFont) + 2) * lines2.size();
                }
                
                if (text5 != null) {
                    int oldSize = 0;
                    if (lines5 != null) {
                        oldSize = lines5.size();
                    }
                    lines5 = TextFonts.wrapText(text5, line5Width, wrapWidth, textFont);
                    cachedHeight += (TextFonts.fontHeight(labelFont) + 2) * (lines5.size() - oldSize);
                }
                
                textDirty = false;
            }

            // With layoutDirty set, control falls through and a full recalculation replaces any
            // incremental change made above.
            if (!layoutDirty) return cachedHeight;
        }

        // Full height calculation
        int totalLines = 0;

        // The main text and fields 3 and 4 are wrapped on every full pass, whether or not they are
        // empty.
        mainLines = TextFonts.wrapText(mainText, mainLineWidth, wrapWidth, textFont);

        if (text1 != null && text1.length > 0) {
            lines1 = TextFonts.wrapText(text1, line1Width, wrapWidth, textFont);
            totalLines += lines1.size();
        } else {
            // An empty field 1 still takes one line for its label, matching the else branch in
            // paint.
            totalLines += 1;
        }

        if (text2 != null && text2.length > 0) {
            lines2 = TextFonts.wrapText(text2, line2Width, wrapWidth, textFont);
            totalLines += lines2.size();
        }

        if (text5 != null) {
            lines5 = TextFonts.wrapText(text5, line5Width, wrapWidth, textFont);
            totalLines += lines5.size();
        }

        lines3 = TextFonts.wrapText(text3, line3Width, wrapWidth, textFont);
        lines4 = TextFonts.wrapText(text4, line4Width, wrapWidth, textFont);
        totalLines += mainLines.size() + lines3.size() + lines4.size();

        // Every line uses the label font height plus 2, the same spacing paint uses. For example,
        // topMargin 5, font height 12 and 6 lines give 5 + 14*6 = 89.
        cachedHeight = topMargin + (TextFonts.fontHeight(labelFont) + 2) * totalLines;
        layoutDirty = false;
        return cachedHeight;
    }

    public final int getInnerWidth() {
        return getAvailableWidth() - 7;
    }

    public final synchronized void paint(Graphics g) {
        int width = getInnerWidth();
        int x = 0;
        int y = topMargin;

        // Background
        g.setColor(0xDBE8F7);
        // Besides sizing the background, this call makes sure every line vector paint reads below
        // exists and is current; both methods share the lock.
        int bgHeight = getInnerHeight();
        g.fillRoundRect(x, 0, width, bgHeight, 10, 10);

        if (leftKeyImage != null) {
            g.drawImage(leftKeyImage, 2, 10, Graphics.TOP | Graphics.LEFT);
        }
        if (rightKeyImage != null) {
            g.drawImage(rightKeyImage, width - 2 - rightKeyImage.getWidth(), 10, Graphics.TOP | Graphics.LEFT);
        }

        // Title
        int currentX = x;
        g.setColor(labelColor);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        TextFonts.drawLine(titleText, null, g, currentX + padding, y, width, 20, labelFont);
        currentX += padding + TextFonts.charsWidth(titleText, labelFont) + gap;

        g.setColor(0);
        if (icon != null) {
            SpriteRegistry.drawFrame(g, icon, currentX, y - 2);
        }

        int fontHeight = TextFonts.fontHeight(labelFont);
        int lineSpacing = fontHeight + 2;

        // Main lines
        int lineCount = mainLines.size();
        for (int i = 0; i < lineCount; i++) {
            currentX = x + padding;
            // Only the first main line is shifted past the title and icon; later lines start at
            // the padding.
            if (i == 0) {
                currentX += TextFonts.charsWidth(titleText, labelFont) + gap
                        + (icon != null ? SpriteRegistry.getFrameWidth(icon.code) : 0) + gap;
            }
            // Each wrapped line is a pair of ints into mainText, passed to drawClipped as the
            // range to draw.
            int[] line = (int[]) mainLines.elementAt(i);
            TextFonts.drawClipped(mainText, line[0], line[1], null, g, currentX, y, width, textFont);
            y += lineSpacing;
        }

        // Attribute 1
        if (lines1 != null) {
            g.setColor(labelColor);
            TextFonts.drawLine(group1Label, null, g, x + padding, y, width, 20, labelFont);
            
            g.setColor(0);
            lineCount = lines1.size();
            for (int i = 0; i < lineCount; i++) {
                currentX = x + padding;
                if (i == 0) {
                    currentX += TextFonts.charsWidth(group1Label, labelFont) + gap;
                }
                int[] line = (int[]) lines1.elementAt(i);
                TextFonts.drawClipped(text1, line[0], line[1], null, g, currentX, y, width, textFont);
                y += lineSpacing;
            }
        } else {
            g.setColor(labelColor);
            TextFonts.drawLine(group1Label, null, g, x + padding, y, width, 20, labelFont);
            y += lineSpacing;
        }

        // Attribute 2
        if (lines2 != null) {
            g.setColor(labelColor);
            TextFonts.drawLine(group2Label, null, g, x + padding, y, width, 20, labelFont);
            
            g.setColor(0);
            lineCount = lines2.size();
            for (int i = 0; i < lineCount; i++) {
                currentX = x + padding;
                if (i == 0) {
                    currentX += TextFonts.charsWidth(group2Label, labelFont) + gap;
                }
                int[] line = (int[]) lines2.elementAt(i);
                TextFonts.drawClipped(text2, line[0], line[1], null, g, currentX, y, width, textFont);
                y += lineSpacing;
            }
        }

        // Attribute 3
        g.setColor(labelColor);
        TextFonts.drawLine(group3Label, null, g, x + padding, y, width, 20, labelFont);
        
        g.setColor(0);
        lineCount = lines3.size();
        for (int i = 0; i < lineCount; i++) {
            currentX = x + padding;
            if (i == 0) {
                currentX += TextFonts.charsWidth(group3Label, labelFont) + gap;
            }
            int[] line = (int[]) lines3.elementAt(i);
            TextFonts.drawClipped(text3, line[0], line[1], null, g, currentX, y, width, textFont);
            y += lineSpacing;
        }

        // Attribute 4
        g.setColor(labelColor);
        TextFonts.drawLine(group4Label, null, g, x + padding, y, width, 20, labelFont);
        
        g.setColor(0);
        lineCount = lines4.size();
        for (int i = 0; i < lineCount; i++) {
            currentX = x + padding;
            if (i == 0) {
                currentX += TextFonts.charsWidth(group4Label, labelFont) + gap;
            }
            int[] line = (int[]) lines4.elementAt(i);
            TextFonts.drawClipped(text4, line[0], line[1], null, g, currentX, y, width, textFont);
            y += lineSpacing;
        }

        // Attribute 5 (optional)
        if (lines5 != null) {
            g.setColor(labelColor);
            TextFonts.drawLine(group5Label, null, g, x + padding, y, width, 20, labelFont);
            currentX = x + padding + TextFonts.charsWidth(group5Label, labelFont) + gap;
            g.drawImage(indicatorImage, currentX, y + 1, Graphics.TOP | Graphics.LEFT);
            currentX += indicatorImage.getWidth();
            
            g.setColor(0);
            lineCount = lines5.size();
            for (int i = 0; i < lineCount; i++) {
                currentX = i > 0 ? (x + padding) : currentX;
                int[] line = (int[]) lines5.elementAt(i);
                TextFonts.drawClipped(text5, line[0], line[1], null, g, currentX + gap, y, width, textFont);
                y += lineSpacing;
            }
        }
    }

    public final boolean handleTouch(Rect rect, int x, int y) {
        // Returns true only once per repaint request: it adds the panel area to rect and clears
        // the flag.
        if (!needRepaint) return false;

        needRepaint = false;
        rect.include(x, y, getInnerWidth(), getInnerHeight());
        return true;
    }

    public final void reset2() {
        needRepaint = true;
    }

    /**
     * Notifies the listener with code 3, if one is set, and makes the next getInnerHeight rewrap
     * everything.
     */
    public final void invalidate() {
        if (listener != null) {
            listener.onProgress2(3);
        }
        layoutDirty = true;
        needRepaint = true;
    }

    // MailScreen's names for the header setters.
    public final void setTo(String s) {
        setText1(s);
    }

    public final void setCc(String s) {
        setText2(s);
    }

    /**
     * Attachments use field 5, the field that draws the indicator image.
     */
    public final void setAttachments(String s) {
        setText5(s);
    }

    public final String getAttachments() {
        return getText5();
    }
}
