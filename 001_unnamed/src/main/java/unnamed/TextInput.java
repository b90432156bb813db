/*
 * Single-line text field that either hands editing to a T9TextInput editor or, with editing off,
 * draws its stored text in a coloured rounded box, optionally masked with asterisks. The static
 * editMode flag, shared by every instance, picks the path in getText, handleKey and paint, and
 * lock forces the plain path for one field. In edit mode a FIRE key with a negative code toggles
 * the editor's selection, calling the listener's onSelect on entry and onToggle on exit; while the
 * editor is selected, other keys go to it. needRepaint records changes and is consumed by
 * handleTouch, which reports the field's bounds.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextInput extends BaseComponent implements Timed {
    private boolean masked = false;
    /**
     * Last text given to setText, trimmed; this is what shows when the editor is not in use.
     */
    private char[] text = new char[0];
    /**
     * Asterisk copy of text, rebuilt in paint after setText sets it to null.
     */
    private char[] maskedText = new char[0];

    private static Integer font = TextFonts.SIZE_MEDIUM_PLAIN;
    private Listener listener = null;
    private boolean needRepaint = false;
    public int width;
    private char[] label;
    private int focusColor;
    private int blurColor;
    private T9TextInput editor;
    /**
     * Editor text captured when selection starts or ends; onToggle receives whether the editor
     * text still equals it.
     */
    private String lastText = "";
    private static boolean globalEditing = false;
    /**
     * Shared by all fields, this switches them between editor-driven input and plain drawing.
     */
    public static boolean editMode = false;
    /**
     * Once lock sets this, getText, setText, handleKey and paint bypass the editor for this field.
     */
    private boolean locked;
    /**
     * When true, paint sizes the editor to the menu width instead of width.
     */
    public boolean useDisplayWidth = true;
    public boolean isFocused() {
        return this.focused;
    }

    public boolean isLocked() {
        return this.locked;
    }

    /**
     * This constructor sets align to 0, the centred layout in paint and handleTouch, and takes the
     * listener directly.
     */
    public TextInput(String s, int align, int width, Listener listener) {
        if (s != null) {
            this.label = s.toCharArray();
        }
        this.align = 0;
        this.width = width;
        this.listener = listener;
        initColors();
        this.editor = new T9TextInput((byte) 1, this, 0, 0,
                ThemeBase.scrollOffset);
        this.editor.setPlainStyle(false);
    }

    /**
     * Same setup as the constructor above, but it keeps the given align and leaves the listener
     * null until setListener is called.
     */
    public TextInput(String label, int align, int width) {
        if (label != null) {
            this.label = label.toCharArray();
        }
        this.align = align;
        this.width = width;
        initColors();
        this.editor = new T9TextInput((byte) 1, this, 0, 0,
                ThemeBase.scrollOffset);
        this.editor.setPlainStyle(false);
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    public void stopEditing() {
        this.editor.setSelected(false);
    }

    private void initColors() {
        this.focusColor = 0xBAD5EE;
        this.blurColor = 0xDBE8F7;
    }

    /**
     * Resets the width to the canvas menu width, replacing the width given at construction.
     */
    public void invalidate() {
        this.width = MainCanvas.instance.getMenuWidth();
    }

    public void prepareEdit() {
        this.editor.setInputType((byte) 2);
    }

    public String getText() {
        // In edit mode an unlocked field reads the live editor text; otherwise the trimmed copy
        // from setText is returned, which stays empty until setText runs with non-null text.
        return editMode && !this.locked ? this.editor.getText() : new String(
                this.text);
    }

    public void setText(String text) {
        if (!this.locked) {
            // A selected editor receives the text unchanged and an idle one receives it through
            // setTextTrimmed; locked fields skip the editor but still store the text below.
            if (this.editor.isSelectedState()) {
                this.editor.setText(text);
            } else {
                this.editor.setTextTrimmed(text, (short) 0);
            }
        }
        this.maskedText = null; // forcing renew text if nessessary
        // Null leaves the previous text in place, although maskedText has still been cleared and
        // will be rebuilt from it.
        if (text != null) {
            this.text = text.trim().toCharArray();
        }
        this.needRepaint = true;
    }

    public int mapValue(int keyCode) {
        return getGameAction(keyCode);
    }

    public void lock() {
        this.locked = true;
    }

    public void startMasking(boolean mode) {
        this.editor.setDirty();
        // Masking affects only the plain drawing path in paint, which then shows asterisks instead
        // of the text.
        this.masked = true;
    }

    public int getInnerHeight() {
        // A label adds a row of fontHeight + 2 above the box: with a 12-pixel font the height is
        // 30 instead of 16, and the box under the label is 16 tall either way.
        return this.label == null ? TextFonts.fontHeight(font) + 4
                : (TextFonts.fontHeight(font) << 1) + 6;
    }

    public int getInnerWidth() {
        return this.width;
    }

    public int getPreferredWidth(Widget widget) {
        return 0;
    }

    public int getPreferredHeight(Widget widget) {
        return 0;
    }

    /**
     * Handles a key and reports whether it was consumed.
     */
    public boolean handleKey(int key) {
        int action;
        if (!enabled) {
            return false;
        }
        // Only unlocked fields in edit mode reach the editor; locked ones fall through to the
        // focused branch below.
        if (editMode && !this.locked) {
            action = 0;
            // getGameAction throws IllegalArgumentException for a key code with no meaning, so the
            // action falls back to 0.
            try {
                action = getGameAction(key);
            } catch (Exception e) {
            }
            // Only FIRE from a negative key code, such as the -8 that keyPressed sends, toggles
            // editing; the editor width is reset first so both branches work at the field's own
            // width.
            if (action == Canvas.FIRE && key < 0) {
                this.editor.setWidth(this.width);
                // Leaving edit: deselect, tell the listener whether the text is unchanged (true
                // when it equals lastText), remember the new text and store it trimmed.
                if (this.editor.isSelectedState()) {
                    this.editor.setSelected(false);

                    if (editMode) {
                        if (this.listener != null && this.enabled) {
                            this.listener.onToggle(this, this.lastText
                                    .equals(this.editor.getText()));
                        }
                        this.lastText = this.editor.getText();
                    }

                    this.editor.setTextTrimmed(this.editor.getText(),
                            (short) 0);
                } else {
                    // Entering edit: onSelect fires before selection, lastText snapshots the
                    // current text so the exit can detect changes, and the text is set again on
                    // the now-selected editor.
                    if (this.listener != null && this.enabled) {
                        this.listener.onSelect(this);
                    }
                    this.editor.setSelected(true);
                    this.lastText = this.editor.getText();
                    this.editor.setText(this.editor.getText());
                }

                // update marks the field for repaint and asks the parent to reset.
                update();
                return true;
            } else if (this.editor.isSelectedState()) {
                this.editor.keyPressed(key);
                this.needRepaint = true;
                return true;
            }
            return false;
        } else if (this.focused) {
            int action2 = 0;
            try {
                action2 = getGameAction(key);
            } catch (Exception e2) {
            }
            // Digits, star, pound and the four directions are left unconsumed so that navigation
            // and number keys pass through; any other key, FIRE included, fires onSelect and is
            // consumed.
            int rawKeyMask = (key == Canvas.KEY_NUM0 ? 1 : 0)
                    | (key == Canvas.KEY_NUM1 ? 1 : 0)
                    | (key == Canvas.KEY_NUM2 ? 1 : 0)
                    | (key == Canvas.KEY_NUM3 ? 1 : 0)
                    | (key == Canvas.KEY_NUM4 ? 1 : 0)
                    | (key == Canvas.KEY_NUM5 ? 1 : 0)
                    | (key == Canvas.KEY_NUM6 ? 1 : 0)
                    | (key == Canvas.KEY_NUM7 ? 1 : 0)
                    | (key == Canvas.KEY_NUM8 ? 1 : 0)
                    | (key == Canvas.KEY_NUM9 ? 1 : 0)
                    | (key == Canvas.KEY_STAR ? 1 : 0)
                    | (key == Canvas.KEY_POUND ? 1 : 0);
            if ((rawKeyMask | (action2 == Canvas.UP ? 1 : 0)
                    | (action2 == Canvas.RIGHT ? 1 : 0)
                    | (action2 == Canvas.DOWN ? 1 : 0) | (action2 == Canvas.LEFT ? 1
                    : 0)) != 0) {
                return false;
            }
            TextInput self = this;
            if (self.listener != null) {
                self.listener.onSelect(self);
            }
            return true;
        } else {
            return false;
        }
    }

    public void keyPressed(int key) {
        // Whatever key arrives, handleKey is called with -8, so the result depends on which game
        // action the device maps to that code.
        handleKey(-8);
    }

    public void setFocus(boolean focused) {
        this.focused = focused;
        this.needRepaint = true;
        // In edit mode focus is mirrored to the editor, and losing focus also ends editing,
        // without the onToggle call that commitText makes.
        if (editMode) {
            this.editor.setFocus(focused);
            if (!focused) {
                this.editor.setSelected(false);
            }
        }
    }

    public void paint(Graphics g) {
        int fontHeight = TextFonts.fontHeight(font);
        int yDelta;
        if (editMode && !this.locked) {
            int width = TextInput.this.width;
            int availableWidth = getAvailableWidth();
            int xOffset2 = 0;
            int y = 0;
            // Alignment 0 centres the field and 2 ends it 20 pixels short of the right edge; with
            // 240 available and width 200, both give an offset of 20.
            if (TextInput.this.align == 0) {
                xOffset2 = (availableWidth - width) >> 1;
            } else if (TextInput.this.align == 2) {
                xOffset2 = (availableWidth - width) - 20;
            }
            if (this.label != null) {
                g.setColor(0);

                TextFonts.drawLine(this.label,
                        TextFonts.ELLIPSIS_CHARS, g, xOffset2, 1, width,
                        font);
                // The editor starts below the label row, at fontHeight + 2.
                y = 1 + (fontHeight + 1);
            }

            this.editor.setDisabled(!this.enabled);
            this.editor.setPosition(xOffset2, y);
            if (this.useDisplayWidth) {
                this.editor.setWidth(MainCanvas.instance.getMenuWidth());
            } else {
                this.editor.setWidth(this.width);
            }
            this.editor.paint(g);
        } else {
            int width2 = TextInput.this.width;
            int availableWidth2 = getAvailableWidth();
            int xOffset3 = 0;
            int y2 = 0;
            if (TextInput.this.align == 0) {
                xOffset3 = (availableWidth2 - width2) >> 1;
            } else if (TextInput.this.align == 2) {
                xOffset3 = (availableWidth2 - width2) - 20;
            }
            if (this.label != null) {
                g.setColor(0);

                TextFonts.drawLine(this.label,
                        TextFonts.ELLIPSIS_CHARS, g, xOffset3, 1, width2,
                        font);
                y2 = 1 + (fontHeight + 1);
            }
            // Box colour is grey when disabled, focusColor when focused and blurColor otherwise.
            if (!this.enabled) {
                g.setColor(0xCCCCCC);
            } else if (this.focused) {
                g.setColor(this.focusColor);
            } else {
                g.setColor(this.blurColor);
            }

            g.fillRoundRect(xOffset3, y2, width2, getInnerHeight()
                    - y2, 5, 5);
            // Text sits inside the box, two pixels in here and two more in the drawAligned call,
            // with the width reduced by 4.
            xOffset3 += (1 + 1);
            yDelta = y2 + (1 + 1);
            g.setColor(0);

            if (this.masked) {
                // The asterisk array is rebuilt only after setText has cleared it, so it holds one
                // '*' for each character of text.
                if (this.text.length > 0 && this.maskedText == null) {
                    this.maskedText = new char[this.text.length];
                    for (int i = 0; i < this.maskedText.length; i++) {
                        this.maskedText[i] = '*';
                    }
                }
                if (this.text.length > 0) {
                    TextFonts.drawAligned(this.maskedText, null, g,
                            xOffset3 + (1 + 1),
                            yDelta, width2 - 4, Graphics.TOP | Graphics.LEFT,
                            font);
                    TextFonts.charsWidth(this.maskedText, font);
                }
            } else {
                TextFonts.drawAligned(this.text, null, g, xOffset3 + (1 + 1),
                        yDelta, width2 - 4,
                        Graphics.TOP | Graphics.LEFT, font);
                TextFonts.charsWidth(this.text, font);
            }
        }
    }

    public boolean handleTouch(Rect clickBounds, int clickX, int clickY) {
        // Outside edit mode the bounds are reported once per change, since needRepaint must be set
        // and is cleared here; in edit mode they are reported on every call.
        if (!editMode) {
            if (!this.needRepaint) {
                return false;
            }
            this.needRepaint = false;
        }
        TextInput self = TextInput.this;
        int width = self.width;
        int availableWidth = getAvailableWidth();
        int xOffset = 0;
        // Align 0 centres as in paint, and align 2 places the field flush at availableWidth -
        // width.
        if (self.align == 0) {
            xOffset = (availableWidth - width)
                    >> 1;
        } else if (self.align == 2) {
            xOffset = availableWidth - width;
        }

        // Reports the field's rectangle, shifted by the alignment offset, through
        // clickBounds.include; the result on this path is always true.
        clickBounds.include(clickX + xOffset, clickY, width, getInnerHeight());

        return true;

    }

    public void update() {
        this.needRepaint = true;
        if (this.parent != null) {
            this.parent.reset2();
        }
    }

    public boolean isDirty() {
        // True while the editor is selected, that is, while an edit is in progress.
        return this.editor.isSelectedState();
    }

    public void commitText() {
        // Ends editing the same way the FIRE key does in handleKey, including the onToggle call in
        // edit mode, but without update's repaint flag and parent reset.
        this.editor.setWidth(this.width);
        this.editor.setSelected(false);
        if (editMode) {
            if (this.listener != null && this.enabled) {
                this.listener.onToggle(this, this.lastText
                        .equals(this.editor.getText()));
            }
            this.lastText = this.editor.getText();
        }

        this.editor.setTextTrimmed(this.editor.getText(), (short) 0);
    }

    /** MailScreen asks for the text to be applied on submit only, which is how onToggle reports it already. */
    public void requireSubmit() {
    }
}
