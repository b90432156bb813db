package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Word-wrapped multi-line text: a mail body, an alert text. The text is held by a TextInput, which
 * edits it once a listener is set (the compose body); a quoted text may follow it in grey.
 */
public final class TextArea extends BaseComponent {
    public TextInput editor;
    private char[] quoted;
    private Vector lines;
    private Vector quotedLines;
    private char[] text;
    private int width;
    /**
     * -1 means no valid wrap; wrap() redoes the lines whenever this differs from the current text
     * width.
     */
    private int wrappedWidth = -1;
    private boolean editable;
    private static final Integer font = TextFonts.SIZE_SMALL_PLAIN;

    public TextArea(String text, int width) {
        this.width = width;
        editor = new TextInput(null, 0, width);
        editor.attachChild(this);
        setText(text);
    }

    /**
     * The alert screen also passes a style name and two flags, which this widget does not use.
     */
    public TextArea(String text, int width, String style, boolean flag1, boolean flag2) {
        this(text, width);
    }

    /** Makes the text editable: keys go to the editor, which reports to l. */
    public void setListener(Listener l) {
        editable = l != null;
        editor.setListener(l);
    }

    public void setText(String s) {
        setContent(s, true);
    }

    public void setContent(String s, boolean rewrap) {
        // Null is stored as empty text.
        editor.setText(s == null ? "" : s);
        if (rewrap) {
            refresh();
        }
    }

    public void setQuotedText(String s) {
        quoted = s == null ? null : s.toCharArray();
        refresh();
    }

    /** Takes the editor's text again and rewraps at the next layout. */
    public void refresh() {
        text = editor.getText().toCharArray();
        wrappedWidth = -1;
    }

    private int textWidth() {
        int w = getAvailableWidth();
        // Before layout gives an available width, the constructor width is used. Eight pixels are
        // kept for the margins, as lines are drawn from x = 4; a width of 120 leaves 112 for text.
        return (w > 0 ? w : width) - 8;
    }

    private void wrap() {
        int w = textWidth();
        if (w != wrappedWidth) {
            lines = TextFonts.wrapText(text, w, w, font);
            // A null quoted text wraps to an empty Vector, so it adds no lines.
            quotedLines = TextFonts.wrapText(quoted, w, w, font);
            wrappedWidth = w;
        }
    }

    public int getInnerWidth() {
        return textWidth() + 8;
    }

    public int getInnerHeight() {
        wrap();
        // Each line takes the font height plus 2 pixels, plus 4 in all: 3 body and 2 quoted lines
        // at font height 12 give 5 * 14 + 4 = 74.
        return (lines.size() + quotedLines.size()) * (TextFonts.fontHeight(font) + 2) + 4;
    }

    public int getPreferredWidth(Widget child) {
        return 0;
    }

    public int getPreferredHeight(Widget child) {
        return 0;
    }

    public boolean handleKey(int key) {
        // A read-only area consumes no key and returns false.
        return editable && editor.handleKey(key);
    }

    public void setFocus(boolean focused) {
        this.focused = focused;
        editor.setFocus(focused);
    }

    public void invalidate() {
        wrappedWidth = -1;
    }

    public void paint(Graphics g) {
        // the text being typed shows as it is typed
        if (editable && focused && !editor.getText().equals(new String(text))) {
            refresh();
        }
        wrap();
        if (editable && focused) {
            g.setColor(0xBAD5EE);
            g.drawRect(1, 0, textWidth() + 5, getInnerHeight() - 1);
        }
        int y = 2;
        g.setColor(0);
        y = paintLines(g, text, lines, y);
        g.setColor(0x808080);
        // paintLines returns the y after the last body line, so the quoted text starts right below
        // it.
        paintLines(g, quoted, quotedLines, y);
    }

    private int paintLines(Graphics g, char[] chars, Vector wrapped, int y) {
        for (int i = 0; i < wrapped.size(); i++) {
            int[] range = (int[]) wrapped.elementAt(i);
            TextFonts.drawClipped(chars, range[0], range[1], null, g, 4, y, textWidth(), font);
            y += TextFonts.fontHeight(font) + 2;
        }
        return y;
    }
}
