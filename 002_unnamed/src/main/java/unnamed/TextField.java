package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One-line text box drawn on the canvas. Digit keys (1-9, 10 for '0') add a digit; '*' (12)
 * deletes the last character. Mode 1 is text (typed elsewhere, shown here), mode 2 a number.
 */
public final class TextField extends BaseCanvas {

    public String text = "";
    public Font font = TextUtils.fontPlain;
    public boolean selected = false;
    public int maxLength = 0;
    public int inputMode;

    public TextField(int x, int y, int w, int h, String initial, int mode) {
        super(w, h);
        setPosition(x, y);
        inputMode = mode;
        if (initial != null)
            text = initial;
    }

    public void setText(String s) {
        // Null clears the field.
        text = s != null ? s : "";
    }

    public void handleKey(int key) {
        // '*' on an empty field is ignored.
        if (key == 12 && text.length() > 0) {
            text = text.substring(0, text.length() - 1);
        } else if (key >= 1 && key <= 10 && (maxLength <= 0 || text.length() < maxLength)) {
            // key % 10 keeps 1-9 as they are and turns 10 into '0'.
            text = text + (key % 10);
        }
    }

    public void paint(Graphics g) {
        // A focused field and a selected field are both framed in white.
        g.setColor(focused || selected ? 0xffffff : 0x666666);
        g.drawRect(posX, posY, width, height);
        g.setFont(font);
        g.drawString(text, posX + 2, posY + 1, Graphics.TOP | Graphics.LEFT);
    }
}
