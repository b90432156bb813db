/*
 * A multi-tap phone-keypad text field. keyPressed turns key codes into edits of a character
 * buffer, adjustView keeps a window [viewStart, viewEnd) of that buffer that fits the field width,
 * and paint draws that window with a caret, a mode icon and a highlight on the character still
 * being cycled. Pressing the same digit key again within one second replaces the last typed
 * character with the next one on that key's list; lastKey, repeatIndex and lastKeyTime carry that
 * cycle between calls. In password input the text is drawn as asterisks, except that while dirty
 * is false the character before the caret is shown. A WorkerThread started through wakeTimer gets
 * this instance, and the static accessors at the end expose the dirty, waiting and notified flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class T9TextInput extends ThemeBase {

    // Timing
    private short lastKey;
    /**
     * Index into currentChars of the character being typed. It is incremented on each repeat of
     * the same digit within a second, and wraps to 0 when it passes the end of the key's list.
     */
    private short repeatIndex;
    /**
     * Time of the last digit press that started or continued a cycle. Navigation and
     * cancelKeyRepeat subtract 1000 ms from it, so the next press of the same key starts a new
     * character. paint also uses it to end the pending highlight after one second.
     */
    private long lastKeyTime;
    /**
     * Used only in password mode, to decide whether a repeat of the same key restarts the masking
     * timer.
     */
    private long lastCycleTime;

    // Case mode: 1=lowercase, 2=uppercase, 3=numeric
    private short caseMode;
    /**
     * Shared by every instance. While it is 1, '*', '#' and the digits have their multi-tap
     * meaning. It becomes 2 on key code 10, on a positive delete code or on any other typed code.
     * After that, presses of those keys insert their raw character and paint hides the mode icon.
     * The constructor, init and resetLayout set it back to 1.
     */
    private static short keyState = 1;
    /**
     * Character chosen by the current key press. It is written into the buffer either by replacing
     * the character before the caret or by inserting it at the caret.
     */
    private char pendingChar;

    // Text buffer and editing cursor
    private StringBuffer textBuffer;
    /**
     * Caret index into textBuffer. Characters are inserted and deleted here. Navigation moves it
     * only inside [viewStart, viewEnd], and paint pulls it back to viewEnd if it lies beyond.
     */
    private short cursor;
    /**
     * First buffer index drawn in the field.
     */
    private short viewStart;
    /**
     * Exclusive end of the drawn slice. paint splits the text into substring(viewStart, cursor)
     * and substring(cursor, viewEnd).
     */
    private short viewEnd;
    /**
     * In password input, false shows the character just before the caret in clear and true masks
     * all of it. Each insert or multi-tap edit clears it. Navigation, negative-code deletes,
     * setDirty and markDirty set it, and the constructor starts password fields with it set.
     */
    private boolean dirty;

    // Timer thread for password masking
    private Thread timerThread;
    /**
     * Read and set only through the static isNotified and markNotified accessors.
     */
    private boolean notified;
    /**
     * Cleared by wakeTimer before it notifies the thread; otherwise read and set through isWaiting
     * and setWaiting.
     */
    private boolean waiting;

    // Platform detection
    private static String platform;

    /**
     * Previous key code of any kind. The max-length gate lets a repeat of this code through, so a
     * full buffer can still cycle its last character. Password mode compares against it to decide
     * whether to restart the timer.
     */
    private int lastKeyCode;
    /**
     * True from a key press until paint finds one second has passed, or until cancelKeyRepeat
     * runs. While it is true and the field is selected, paint highlights the character before the
     * caret.
     */
    private boolean pending;

    // Characters of the last pressed key
    private char[] currentChars;
    /**
     * Fill colours for a plain-style field whose state is not enabled, chosen by whether it is
     * focused.
     */
    private int activeColor;
    private int inactiveColor;

    // Active key layout
    private char[] zeroChars;
    /**
     * List for the '0' key on platforms whose name does not start with nokia or jbed; zeroChars is
     * used on those that do.
     */
    private char[] zeroAltChars;
    private char[] oneChars;
    private char[] twoChars;
    private char[] threeChars;
    private char[] fourChars;
    private char[] fiveChars;
    private char[] sixChars;
    private char[] sevenChars;
    private char[] eightChars;
    private char[] nineChars;

    // Default layout
    private static final char[] defaultSpaceZero = {' ', '0'};
    private static final char[] defaultPlusZero = {'+', '0'};
    /**
     * The '1' key's list holds punctuation and symbols, with '1' in third place, so three quick
     * presses reach the digit.
     */
    private static final char[] defaultSymbols = {'.', ',', '1', '@', '\u00bf', '?', '\u00a1', '!', '`', ':', ';', '/', '(', ')', '+', '-', '|', '\'', '~', '"', '^', '*', '=', '\\', '&', '%', '<', '>', '#', '_', '$', '[', ']', '{', '}'};
    /**
     * Each letter key's list ends with its digit. Input type 3 outside numeric mode takes that
     * last entry.
     */
    private static final char[] abcTwoKeys = {'a', 'b', 'c', '2'};
    private static final char[] defChreeKeys = {'d', 'e', 'f', '3'};
    private static final char[] ghiFourKeys = {'g', 'h', 'i', '4'};
    private static final char[] jklFiveKeys = {'j', 'k', 'l', '5'};
    private static final char[] mnoSixKeys = {'m', 'n', 'o', '6'};
    private static final char[] pqrsSevenKeys = {'p', 'q', 'r', 's', '7'};
    private static final char[] tuvEightKeys = {'t', 'u', 'v', '8'};
    private static final char[] wxyzNineKeys = {'w', 'x', 'y', 'z', '9'};
    private static final char[] starPairKeys = {'.', '*'};
    private static final char[] spaceHashKeys = {' ', '#'};

    // Layout 2 (accented)
    private static final char[] altSpaceZero = {' ', '0'};
    private static final char[] altPlusZero = {'+', '0'};
    private static final char[] altSymbols = {'.', ',', '1', '@', '\u00bf', '?', '\u00a1', '!', '`', ':', ';', '/', '(', ')', '+', '-', '|', '\'', '~', '"', '^', '*', '=', '\\', '&', '%', '<', '>', '#', '_', '$', '[', ']', '{', '}'};
    /**
     * Accented letters sit between a key's plain letters and its digit, so the digit needs more
     * presses on this layout.
     */
    private static final char[] accentAbcKeys = {'a', 'b', 'c', '\u00e1', '2'};
    private static final char[] accentDefKeys = {'d', 'e', 'f', '\u00e9', '3'};
    private static final char[] accentGhiKeys = {'g', 'h', 'i', '\u00ed', '4'};
    private static final char[] accentJklKeys = {'j', 'k', 'l', '5'};
    private static final char[] accentMnoKeys = {'m', 'n', 'o', '\u00f3', '\u00f1', '6'};
    private static final char[] accentPqrsKeys = {'p', 'q', 'r', 's', '7'};
    private static final char[] accentTuvKeys = {'t', 'u', 'v', '\u00fa', '8'};
    private static final char[] accentWxyzKeys = {'w', 'x', 'y', 'z', '9'};
    private static final char[] altStarPairKeys = {'.', '*'};
    private static final char[] altSpaceHashKeys = {' ', '#'};

    // Layout 3 (cedilla / umlaut)
    private static final char[] altSpaceZeroKeys = {' ', '0'};
    private static final char[] altPlusZeroKeys = {'+', '0'};
    private static final char[] altSymbolKeys = {'.', ',', '1', '@', '\u00bf', '?', '\u00a1', '!', '`', ':', ';', '/', '(', ')', '+', '-', '|', '\'', '~', '"', '^', '*', '=', '\\', '&', '%', '<', '>', '#', '_', '$', '[', ']', '{', '}'};
    private static final char[] cedillaAbcKeys = {'a', 'b', 'c', '\u00e7', '2'};
    private static final char[] eAcuteDefKeys = {'d', 'e', 'f', '\u00e9', '3'};
    private static final char[] ghiFourAltKeys = {'g', 'h', 'i', '4'};
    private static final char[] jklFiveAltKeys = {'j', 'k', 'l', '5'};
    private static final char[] nTildeMnoKeys = {'m', 'n', 'o', '\u00f1', '6'};
    private static final char[] pqrsSevenAltKeys = {'p', 'q', 'r', 's', '7'};
    private static final char[] uUmlautTuvKeys = {'t', 'u', 'v', '\u00fc', '8'};
    private static final char[] wxyzNineAltKeys = {'w', 'x', 'y', 'z', '9'};
    private static final char[] starOnlyKeys = {'.', '*'};
    private static final char[] hashOnlyKeys = {' ', '#'};

    // Numeric-only layout (digits 0-9)
    private static final char[] digit0Keys = {'0'};
    /**
     * One entry per key: numeric mode types the digit at index 0.
     */
    private static final char[] digit1Keys = {'1'};
    private static final char[] digit2Keys = {'2'};
    private static final char[] digit3Keys = {'3'};
    private static final char[] digit4Keys = {'4'};
    private static final char[] digit5Keys = {'5'};
    private static final char[] digit6Keys = {'6'};
    private static final char[] digit7Keys = {'7'};
    private static final char[] digit8Keys = {'8'};
    private static final char[] digit9Keys = {'9'};

    /**
     * 2 masks the text as a password and 3 forces numeric mode; the default is 1.
     */
    private byte inputType;
    /**
     * Buffer length at which new characters are refused. Deletes still pass the gate.
     */
    private int maxLength;
    /**
     * Set when a press is refused because the buffer is full. While it is set, even a repeat of
     * the last key is refused; any delete clears it.
     */
    private boolean maxReached;
    /**
     * Chooses the rounded frame look. setPlainStyle switches to the plain look, and nothing in
     * this class switches back.
     */
    private boolean roundedStyle;
    /**
     * Maps raw key codes to action values in keyPressed. It is asked to update after deletes,
     * after setText, and when a pending cycle ends.
     */
    private Timed callback;

    /**
     * Sets the defaults, then applies the type. Type 3 starts in numeric mode, and type 2 starts
     * with dirty set so no character is revealed. Layout 2 or 3 selects the accented key lists;
     * any other value selects the default lists. x becomes the left margin and y - 1 the top of
     * the box.
     */
    public T9TextInput(byte type, Timed timedObj, int x, int y, int layout) {
        this.inputType = 1;
        this.maxLength = 129;
        this.lastKey = 0;
        this.repeatIndex = 0;
        this.lastKeyTime = 0L;
        this.lastCycleTime = 0L;
        this.caseMode = 1;
        T9TextInput.keyState = 1;
        this.pendingChar = 0;
        this.textBuffer = new StringBuffer();
        this.cursor = 0;
        this.viewStart = 0;
        this.viewEnd = 0;
        this.dirty = false;
        this.notified = false;
        this.waiting = false;
        this.roundedStyle = true;
        this.marginX = x;
        this.itemHeight = y - 1;
        this.callback = timedObj;
        this.inputType = type;
        if (this.inputType == 3) {
            this.caseMode = 3;
        }
        if (this.inputType == 2) {
            this.dirty = true;
        }
        switch (layout) {
            case 2:
                this.zeroChars = altSpaceZero;
                this.zeroAltChars = altPlusZero;
                this.oneChars = altSymbols;
                this.twoChars = accentAbcKeys;
                this.threeChars = accentDefKeys;
                this.fourChars = accentGhiKeys;
                this.fiveChars = accentJklKeys;
                this.sixChars = accentMnoKeys;
                this.sevenChars = accentPqrsKeys;
                this.eightChars = accentTuvKeys;
                this.nineChars = accentWxyzKeys;
                break;
            case 3:
                this.zeroChars = altSpaceZeroKeys;
                this.zeroAltChars = altPlusZeroKeys;
                this.oneChars = altSymbolKeys;
                this.twoChars = cedillaAbcKeys;
                this.threeChars = eAcuteDefKeys;
                this.fourChars = ghiFourAltKeys;
                this.fiveChars = jklFiveAltKeys;
                this.sixChars = nTildeMnoKeys;
                this.sevenChars = pqrsSevenAltKeys;
                this.eightChars = uUmlautTuvKeys;
                this.nineChars = wxyzNineAltKeys;
                break;
            default:
                this.zeroChars = defaultSpaceZero;
                this.zeroAltChars = defaultPlusZero;
                this.oneChars = defaultSymbols;
                this.twoChars = abcTwoKeys;
                this.threeChars = defChreeKeys;
                this.fourChars = ghiFourKeys;
                this.fiveChars = jklFiveKeys;
                this.sixChars = mnoSixKeys;
                this.sevenChars = pqrsSevenKeys;
                this.eightChars = tuvEightKeys;
                this.nineChars = wxyzNineKeys;
                break;
        }
        // init derives maxWidth from marginX, so it must run after the margin is stored above.
        this.init();
        this.activeColor = 12244462;
        this.inactiveColor = 14412023;
    }

    /**
     * The text width is the screen width less the margin on both sides, e.g. 240 - 2 * 10 = 220.
     * labelY, two pixels more than valueY, is the height of the rounded background that paint
     * fills.
     */
    private void init() {
        this.maxWidth = ThemeBase.screenWidth - 2 * this.marginX;
        this.labelY = this.valueY + 2;
        T9TextInput.keyState = 1;
    }

    public final void paint(final Graphics g) {
        // In plain style, a selected field is widened by the three icon widths plus 8 px so the
        // icons fit inside it. setWidth subtracts the same amount.
        int width = this.maxWidth;
        if (!this.roundedStyle && this.isSelectedState()) {
            width = this.maxWidth + ThemeBase.rightIconPlain.getWidth() + ThemeBase.modeIconPlain.getWidth() + 8 + ThemeBase.leftIconPlain.getWidth();
        }
        try {
            // On these two models the callback is updated on every paint.
            if (PlatformInfo.getInstance().isModel("w380") || PlatformInfo.getInstance().isModel("w580")) {
                this.callback.update();
            }
            // One second after the last key, the pending cycle ends: the highlight is dropped and
            // the callback is updated. Exceptions from the callback are swallowed so painting
            // still goes on.
            if (System.currentTimeMillis() - this.lastKeyTime > 1000L && this.pending) {
                this.pending = false;
                this.callback.update();
            }
        } catch (Exception ex) {
        }
        if (this.roundedStyle) {
            g.setColor(5870788);
            g.fillRect(0, this.itemHeight, ThemeBase.screenWidth, this.labelY);
            g.setColor(16777215);
            g.fillRect(2, this.itemHeight - 3, ThemeBase.screenWidth - 4, this.labelY + 6);
            // The two strips sit at the right and left edges, bottom-aligned to the box.
            g.drawRegion(ThemeBase.bgStrip, 0, 0, ThemeBase.bgStrip.getWidth(), ThemeBase.bgStrip.getHeight(), 0, ThemeBase.screenWidth - 2, this.itemHeight + this.labelY, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawRegion(ThemeBase.bgStrip, 0, 0, ThemeBase.bgStrip.getWidth(), ThemeBase.bgStrip.getHeight(), 2, 2, this.itemHeight + this.labelY, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setColor(0);
        g.setFont(ThemeBase.defaultFont);
        final int itemHeight = this.itemHeight;
        boolean clipSaved = false;
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        // A password field with text is clipped to the box and mode-tab area, except on this one
        // model. The previous clip is saved here and restored at the end of paint.
        if (this.textBuffer.length() > 0 && this.inputType == 2 && !PlatformInfo.getInstance().isModel("sgh-t459")) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipHeight = g.getClipHeight();
            clipWidth = g.getClipWidth();
            clipSaved = true;
            g.setClip(this.marginX, itemHeight - ThemeBase.modeIconDefault.getHeight(), width, this.valueY + ThemeBase.modeIconDefault.getHeight());
        }
        // When the state is not enabled, the box is filled. Rounded style uses the highlight
        // colour; plain style uses the active or inactive colour by focus. A disabled field
        // (visibleFlag) overrides both with its own fixed colours.
        if (!this.isEnabledState()) {
            if (this.roundedStyle) {
                g.setColor(ThemeBase.highlightColor);
            } else if (this.isFocusedState()) {
                g.setColor(this.activeColor);
            } else {
                g.setColor(this.inactiveColor);
            }
            if (this.visibleFlag) {
                if (this.roundedStyle) {
                    g.setColor(14737632);
                } else {
                    g.setColor(13421772);
                }
            }
            if (this.roundedStyle) {
                g.fillRoundRect(this.marginX, itemHeight + 1, width, this.valueY - 2, 8, 8);
            } else {
                g.fillRect(this.marginX, itemHeight + 1, width, this.valueY - 2);
            }
        }
        // Border: a focused, enabled field gets the selected colour, and in plain style only when
        // it is also selected. A disabled rounded field gets a fixed-colour outline.
        if (!this.visibleFlag) {
            if (this.isFocusedState()) {
                if (this.roundedStyle) {
                    g.setColor(ThemeBase.selectedColor);
                    g.drawRoundRect(this.marginX + 1, itemHeight + 1, width - 2, this.valueY - 2, 4, 4);
                } else if (this.isSelectedState()) {
                    g.setColor(ThemeBase.selectedColor);
                    g.drawRect(this.marginX + 1, itemHeight + 1, width - 2, this.valueY - 2);
                }
            } else {
                g.setColor(ThemeBase.whiteColor);
            }
        } else if (this.roundedStyle) {
            g.setColor(9342606);
            g.drawRoundRect(this.marginX + 1, itemHeight + 1, width - 2, this.valueY - 2, 4, 4);
        } else {
            g.setColor(ThemeBase.disabledColor);
        }
        // Text is black while enabled and drawn in the disabled colour otherwise.
        if (!this.visibleFlag) {
            g.setColor(0);
        } else {
            g.setColor(ThemeBase.disabledColor);
        }
        g.setFont(ThemeBase.defaultFont);
        // The labelled block lets the plain style leave early when the field is focused but not
        // selected, so no tab is drawn.
        Label_19:
        {
            // The mode tab shows the icon for caseMode (3 numeric, 2 upper case, otherwise the
            // default icon) and appears only while keyState is not 2. In rounded style the right
            // cap, the mode icon and the middle piece are placed right to left, starting 8 px
            // inside the right edge. A 3-pixel band of highlight colour is then filled across the
            // tab, 3 px in from each end.
            if (this.isFocusedState() && !this.visibleFlag && T9TextInput.keyState != 2) {
                if (this.roundedStyle) {
                    Image image = ThemeBase.modeIconDefault;
                    if (this.caseMode == 3) {
                        image = ThemeBase.modeIconNum;
                    } else if (this.caseMode == 2) {
                        image = ThemeBase.modeIconCase;
                    }
                    g.drawImage(ThemeBase.rightIconSmall, this.marginX + width - 8, this.itemHeight + 3, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawImage(image, this.marginX + width - ThemeBase.rightIconSmall.getWidth() - 8, this.itemHeight + 3, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawImage(ThemeBase.midIconSmall, this.marginX + width - ThemeBase.rightIconSmall.getWidth() - image.getWidth() - 8, this.itemHeight + 3, Graphics.BOTTOM | Graphics.RIGHT);
                    g.setColor(ThemeBase.highlightColor);
                    g.fillRect(this.marginX + width - ThemeBase.rightIconSmall.getWidth() - image.getWidth() - 8 - ThemeBase.midIconSmall.getWidth() + 3, this.itemHeight + 1, ThemeBase.midIconSmall.getWidth() + image.getWidth() + ThemeBase.rightIconSmall.getWidth() - 6, 3);
                } else {
                    if (!this.isSelectedState()) {
                        break Label_19;
                    }
                    Image image2 = ThemeBase.modeIconPlain;
                    if (this.caseMode == 3) {
                        image2 = ThemeBase.modeIconPlainNum;
                    } else if (this.caseMode == 2) {
                        image2 = ThemeBase.modeIconPlainCase;
                    }
                    g.drawImage(ThemeBase.rightIconPlain, this.marginX + width - 5, this.itemHeight + 1, 16 | 8);
                    g.drawImage(image2, this.marginX + width - ThemeBase.rightIconPlain.getWidth() - 5, this.itemHeight + 1, 16 | 8);
                    g.drawImage(ThemeBase.leftIconPlain, this.marginX + width - ThemeBase.rightIconPlain.getWidth() - image2.getWidth() - 5, this.itemHeight + 1, 16 | 8);
                }
            } else if (T9TextInput.keyState != 2 && this.roundedStyle) {
                Image image3 = ThemeBase.modeIconSquare;
                if (this.caseMode == 3) {
                    image3 = ThemeBase.modeIconSquareNum;
                } else if (this.caseMode == 2) {
                    image3 = ThemeBase.modeIconSquareCase;
                }
                g.drawImage(ThemeBase.rightIconSquare, this.marginX + width - 8, this.itemHeight + 3, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawImage(image3, this.marginX + width - ThemeBase.rightIconSquare.getWidth() - 8, this.itemHeight + 3, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawImage(ThemeBase.midIconSquare, this.marginX + width - ThemeBase.rightIconSquare.getWidth() - image3.getWidth() - 8, this.itemHeight + 3, Graphics.BOTTOM | Graphics.RIGHT);
                g.setColor(14737632);
                g.fillRect(this.marginX + width - ThemeBase.rightIconSquare.getWidth() - image3.getWidth() - 8 - ThemeBase.midIconSquare.getWidth() + 3, this.itemHeight + 1, ThemeBase.midIconSquare.getWidth() + image3.getWidth() + ThemeBase.rightIconSquare.getWidth() - 6, 3);
            }
        }
        g.setColor(0);
        final int textBottom = this.valueY - 1;
        if (this.textBuffer.length() > 0) {
            try {
                final String string = this.textBuffer.toString();
                // The drawn copy in password mode turns every character into '*'. While dirty is
                // false, the character before the caret keeps its real value: "abc" with the caret
                // at 3 shows "**c".
                StringBuffer sb = new StringBuffer(string);
                if (this.inputType == 2) {
                    final int length = sb.length();
                    for (int i = 0; i < length; ++i) {
                        sb.setCharAt(i, '*');
                    }
                    if (!this.dirty && this.cursor > 0) {
                        sb.setCharAt(this.cursor - 1, this.textBuffer.charAt(this.cursor - 1));
                    }
                }
                // caretX is the pixel just after the visible text that lies between viewStart and
                // the caret.
                int caretX = this.marginX + this.itemGap + ThemeBase.defaultFont.stringWidth(sb.toString().substring(this.viewStart, this.cursor));
                // While a cycle is pending, a box as wide as the current candidate character is
                // filled just left of the caret, behind the character being cycled. The width is
                // measured on the upper-cased character in mode 2.
                if (this.pending && this.isSelectedState()) {
                    g.setColor(82, 175, 220);
                    String currentChar = new StringBuffer().append("").append(this.currentChars[this.repeatIndex]).toString();
                    if (this.caseMode == 2) {
                        currentChar = currentChar.toUpperCase();
                    }
                    g.fillRect(caretX - ThemeBase.defaultFont.stringWidth(currentChar) - 1, itemHeight + 2, ThemeBase.defaultFont.stringWidth(currentChar) + 1, ThemeBase.defaultFont.getHeight() + 1);
                }
                g.setColor(0);
                g.drawString(sb.toString().substring(this.viewStart, this.cursor), this.marginX + this.itemGap, itemHeight + textBottom - 1, Graphics.BOTTOM | Graphics.LEFT);
                // The caret is a 1-pixel bar, drawn only for a selected, enabled field. The text
                // after it starts 2 px further right.
                if (this.isSelectedState() && !this.visibleFlag) {
                    g.setColor(ThemeBase.darkColor);
                    g.fillRect(caretX, itemHeight + 2, 1, ThemeBase.defaultFont.getHeight() + 1);
                    caretX += 2;
                }
                g.setColor(0);
                // A caret past the window end is pulled back to viewEnd here. This changes the
                // stored cursor, not just the drawing.
                if (this.cursor > this.viewEnd) {
                    this.cursor = this.viewEnd;
                }
                g.drawString(sb.toString().substring(this.cursor, this.viewEnd), caretX, itemHeight + textBottom - 1, Graphics.BOTTOM | Graphics.LEFT);
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        } else {
            // With no text, only the caret is drawn, one pixel in from where text would start.
            int caretX = this.marginX + this.itemGap + 1;
            if (this.isSelectedState() && !this.visibleFlag) {
                g.setColor(ThemeBase.darkColor);
                g.fillRect(caretX, itemHeight + 2, 1, ThemeBase.defaultFont.getHeight() + 1);
            }
        }
        if (clipSaved) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Handles one key code. Negative codes mapped to 2 or 5 move the caret left or right, and a
     * mapping of 8 is only recorded. Other presses pass the max-length gate and are then sorted
     * into deletes, mode keys, multi-tap digits and raw characters. The edit itself is applied
     * after the try block. Deletes return early; inserts go at the caret. The common tail then
     * clears dirty, refits the window and, in password mode, may restart the timer.
     */
    public final void keyPressed(final int keyCode) {
        // A disabled field (visibleFlag set through setDisabled) ignores keys entirely.
        if (this.visibleFlag) {
            return;
        }
        boolean insertChar = false;
        boolean deleteChar = false;
        // Every press that gets this far starts a pending highlight, including ones that later
        // return without editing.
        this.pending = true;
        try {
            int mapValue = 0;
            try {
                // If mapping fails, mapValue stays 0, which matches no navigation case.
                mapValue = this.callback.mapValue(keyCode);
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
            String.valueOf(keyCode);
            String.valueOf(mapValue);
            if (keyCode < 0) {
                switch (mapValue) {
                    case 2:
                    case 5:
                        // Left moves only while the caret is right of viewStart, and right only
                        // while it is left of viewEnd. At an edge the caret stays put and
                        // adjustView(false) scrolls the window instead.
                        if (mapValue == 2 && this.cursor > 0 && this.cursor - this.viewStart != 0) {
                            --this.cursor;
                        } else if (mapValue == 5 && this.cursor < this.textBuffer.length() && this.cursor - this.viewEnd != 0) {
                            ++this.cursor;
                        }
                        this.adjustView(false);
                        // Navigating masks a password fully. Moving lastKeyTime back one second
                        // ends any cycle, so the next digit starts a fresh character.
                        if (!this.dirty) {
                            this.dirty = true;
                        }
                        this.lastKeyCode = keyCode;
                        this.lastKeyTime -= 1000L;
                        return;
                    case 8:
                        this.lastKeyCode = keyCode;
                        this.lastKeyTime -= 1000L;
                        return;
                    default:
                        break;
                }
            }
            // The full-buffer gate passes the delete codes -8, -204, 8, -16 and 127. It also
            // passes a repeat of the previous key, so the last character can still be cycled at
            // maxLength. Once maxReached is set, repeats are stopped too. Example: with 129
            // characters and '2' last pressed, another '2' goes on but '3' returns here.
            if (this.maxLength <= this.textBuffer.length() && keyCode != -8 && keyCode != -204 && keyCode != 8 && keyCode != -16 && keyCode != 127 && (keyCode != this.lastKeyCode || this.maxReached)) {
                this.lastKeyCode = keyCode;
                return;
            }
            if (keyCode < 0) {
                // Among negative codes only -8, -16 and -204 act, as delete. Every other negative
                // code is only recorded as the last key.
                if (keyCode != -8 && keyCode != -16 && keyCode != -204) {
                    this.lastKeyCode = keyCode;
                    return;
                }
                // A delete ends any cycle and updates the callback; the character is removed after
                // the try block.
                this.cancelKeyRepeat(false);
                this.callback.update();
                deleteChar = true;
                this.maxReached = false;
                if (!this.dirty) {
                    this.dirty = true;
                }
            } else {
                // Code 10 switches keyState to 2 and ends the cycle without editing.
                if (keyCode == 10) {
                    T9TextInput.keyState = 2;
                    this.lastKeyCode = keyCode;
                    this.cancelKeyRepeat(false);
                    this.callback.update();
                    return;
                }
                // A positive delete code also switches keyState to 2.
                if (keyCode == 8 || keyCode == -204 || keyCode == -16) {
                    deleteChar = true;
                    this.maxReached = false;
                    T9TextInput.keyState = 2;
                } else if (keyCode == 35 && T9TextInput.keyState == 1) {
                    if (this.inputType == 3) {
                        this.lastKeyCode = keyCode;
                        return;
                    }
                    if (PlatformInfo.getInstance().isModel("u10a")) {
                        ++this.caseMode;
                        if (this.caseMode > 3) {
                            this.caseMode = 1;
                        }
                        return;
                    }
                    this.pendingChar = ' ';
                    insertChar = true;
                    this.lastKey = (short) keyCode;
                    if (this.textBuffer.length() >= this.maxLength) {
                        this.maxReached = true;
                        return;
                    }
                } else if (keyCode == 42 && T9TextInput.keyState == 1) {
                    if (!T9TextInput.platform.startsWith("nokia") && !T9TextInput.platform.startsWith("jbed")) {
                    }
                    if (this.inputType == 3) {
                        this.lastKeyCode = keyCode;
                        return;
                    }
                    if (!PlatformInfo.getInstance().isModel("u10a")) {
                        ++this.caseMode;
                        if (this.caseMode > 3) {
                            this.caseMode = 1;
                        }
                        return;
                    }
                } else if ((keyCode == 48 || keyCode == 49 || keyCode == 50 || keyCode == 51 || keyCode == 52 || keyCode == 53 || keyCode == 54 || keyCode == 55 || keyCode == 56 || keyCode == 57) && T9TextInput.keyState == 1) {
                    boolean repeated = false;
                    // Numeric mode does not track repeats, so each digit press is a new character.
                    if (this.caseMode != 3) {
                        // Same key pressed again within a second cycles through its characters
                        final long currentTimeMillis = System.currentTimeMillis();
                        boolean sameKey;
                        if (this.lastKey == keyCode && currentTimeMillis - this.lastKeyTime < 1000L) {
                            sameKey = true;
                            ++this.repeatIndex;
                        } else {
                            sameKey = false;
                            this.repeatIndex = 0;
                        }
                        this.lastKeyTime = currentTimeMillis;
                        this.lastKey = (short) keyCode;
                        repeated = sameKey;
                    }
                    char typed = 0;
                    // Numeric mode picks the one-digit list and index 0.
                    if (this.caseMode == 3 || this.caseMode == 3) {
                        char[] keys = null;
                        switch (keyCode) {
                            case 48:
                                keys = T9TextInput.digit0Keys;
                                break;
                            case 49:
                                keys = T9TextInput.digit1Keys;
                                break;
                            case 50:
                                keys = T9TextInput.digit2Keys;
                                break;
                            case 51:
                                keys = T9TextInput.digit3Keys;
                                break;
                            case 52:
                                keys = T9TextInput.digit4Keys;
                                break;
                            case 53:
                                keys = T9TextInput.digit5Keys;
                                break;
                            case 54:
                                keys = T9TextInput.digit6Keys;
                                break;
                            case 55:
                                keys = T9TextInput.digit7Keys;
                                break;
                            case 56:
                                keys = T9TextInput.digit8Keys;
                                break;
                            case 57:
                                keys = T9TextInput.digit9Keys;
                                break;
                        }
                        this.currentChars = keys;
                        this.repeatIndex = 0;
                        typed = this.currentChars[this.repeatIndex];
                    } else {
                        // Text modes pick the active layout's list for the key.
                        char[] keys = null;
                        switch (keyCode) {
                            case 48:
                                if (T9TextInput.platform.startsWith("nokia") || T9TextInput.platform.startsWith("jbed")) {
                                    keys = this.zeroChars;
                                    break;
                                }
                                keys = this.zeroAltChars;
                                break;
                            case 49:
                                keys = this.oneChars;
                                break;
                            case 50:
                                keys = this.twoChars;
                                break;
                            case 51:
                                keys = this.threeChars;
                                break;
                            case 52:
                                keys = this.fourChars;
                                break;
                            case 53:
                                keys = this.fiveChars;
                                break;
                            case 54:
                                keys = this.sixChars;
                                break;
                            case 55:
                                keys = this.sevenChars;
                                break;
                            case 56:
                                keys = this.eightChars;
                                break;
                            case 57:
                                keys = this.nineChars;
                                break;
                        }
                        // Wrap example with the default '2' list a, b, c, 2: presses one to four
                        // within a second give a, b, c, 2. A fifth makes repeatIndex 4, which
                        // resets to 0 and gives a.
                        if (this.repeatIndex >= keys.length) {
                            this.repeatIndex = 0;
                        }
                        this.currentChars = keys;
                        // Upper case applies in mode 2 for text and password input. Input type 3
                        // in a non-numeric mode takes the last entry of the list, which is the
                        // key's digit.
                        if (this.caseMode == 2 && (this.inputType == 1 || this.inputType == 2)) {
                            typed = String.valueOf(keys[this.repeatIndex]).toUpperCase().charAt(0);
                        } else {
                            if (this.caseMode == 3 || this.inputType == 3) {
                                this.repeatIndex = (short) (keys.length - 1);
                            }
                            typed = keys[this.repeatIndex];
                        }
                    }
                    this.pendingChar = typed;
                    // A new character is refused once the buffer is full. A repeat is allowed
                    // because it only replaces the character before the caret.
                    if (!repeated && this.textBuffer.length() >= this.maxLength) {
                        this.maxReached = true;
                        return;
                    }
                    // On u10a, key 0 in text modes types a space instead of the chosen list
                    // character.
                    if (PlatformInfo.getInstance().isModel("u10a") && keyCode == 48 && this.caseMode != 3) {
                        this.pendingChar = ' ';
                        insertChar = true;
                        this.lastKey = (short) keyCode;
                        if (this.textBuffer.length() >= this.maxLength) {
                            this.maxReached = true;
                            return;
                        }
                    }
                    // In an empty buffer, the character is appended and the window set to cover
                    // it. A repeat replaces the character before the caret in place, so the length
                    // does not change, and password mode restarts the timer. Any other case is an
                    // insert.
                    if (this.textBuffer.length() == 0) {
                        this.textBuffer.append(this.pendingChar);
                        this.cursor = 1;
                        this.viewEnd = 1;
                    } else if (repeated) {
                        this.textBuffer.setCharAt(this.cursor - 1, this.pendingChar);
                        if (this.inputType == 2) {
                            this.wakeTimer();
                        }
                    } else {
                        insertChar = true;
                    }
                } else if (keyCode != 63499) {
                    this.pendingChar = (char) keyCode;
                    T9TextInput.keyState = 2;
                    insertChar = true;
                    if (this.textBuffer.length() >= this.maxLength) {
                        this.maxReached = true;
                        return;
                    }
                }
            }
        } catch (Exception ex3) {
            ex3.printStackTrace();
        }
        if (deleteChar) {
            // The window end shrinks by one. The caret steps back unless it sits at viewStart, and
            // if that leaves an empty window at the caret, viewStart steps back too so text stays
            // visible. Example: "abc" with the caret at 3 and window 0..3 gives viewEnd 2 and
            // caret 2; index 2 is removed, leaving "ab". The method returns before dirty is
            // cleared. An empty buffer or a caret at 0 skips removal and falls into the common
            // tail.
            if (this.textBuffer.length() != 0 && this.cursor > 0) {
                --this.viewEnd;
                if (this.cursor - this.viewStart != 0) {
                    --this.cursor;
                    if (this.viewStart > 0 && this.cursor == this.viewEnd && this.viewEnd - this.viewStart < 1) {
                        --this.viewStart;
                    }
                }
                this.textBuffer.deleteCharAt(this.cursor);
                this.adjustView(false);
                this.lastKeyCode = keyCode;
                return;
            }
        } else if (insertChar) {
            // The character goes in at the caret, and both the caret and the window end move one
            // place right.
            this.textBuffer.insert(this.cursor, this.pendingChar);
            ++this.cursor;
            ++this.viewEnd;
        }
        // Clearing dirty reveals the character before the caret in password mode. adjustView(true)
        // then trims the window so the new text fits.
        this.dirty = false;
        this.adjustView(true);
        // The password timer restarts when the key differs from the last one, or when the same key
        // comes at least one second after the previous same-key press.
        if (this.inputType == 2) {
            boolean restartTimer;
            if (keyCode != this.lastKeyCode) {
                restartTimer = true;
            } else {
                final long currentTimeMillis2;
                if ((currentTimeMillis2 = System.currentTimeMillis()) - this.lastCycleTime < 1000L) {
                    restartTimer = false;
                } else {
                    restartTimer = true;
                }
                this.lastCycleTime = currentTimeMillis2;
            }
            if (restartTimer) {
                this.wakeTimer();
            }
        }
        // Recorded for the max-length gate and for the password timer check on the next press.
        this.lastKeyCode = keyCode;
    }

    /**
     * Refits [viewStart, viewEnd) to maxWidth less itemGap on each side. After an edit, characters
     * are dropped from one end until the slice plus a '|' fits. After navigation, the window
     * scrolls when the caret sits on one of its edges.
     */
    private void adjustView(final boolean afterEdit) {
        final short length = (short) this.textBuffer.length();
        // Only the first negative index found is reset to 0 in a single call.
        if (this.cursor < 0) {
            this.cursor = 0;
        } else if (this.viewEnd < 0) {
            this.viewEnd = 0;
        } else if (this.viewStart < 0) {
            this.viewStart = 0;
        }
        ThemeBase.defaultFont.stringWidth(new StringBuffer().append(this.textBuffer.toString().substring(this.viewStart, this.viewEnd)).append("|").toString());
        if (length > 0) {
            if (afterEdit) {
                // A caret at 1 with more text after it resets the window to the start of the text.
                if (this.cursor == 1 && length > 1) {
                    this.viewStart = 0;
                }
                boolean cursorAtEnd = false;
                // The caret counts as at the end when it equals viewEnd or is one before it, or
                // when it equals viewEnd and there is more than one character.
                if (this.cursor + 1 == this.viewEnd || (this.cursor == this.viewEnd && this.textBuffer.length() > 1)) {
                    cursorAtEnd = true;
                }
                StringBuffer sb = new StringBuffer();
                // The measured string matches what paint draws, so password mode is measured with
                // masked characters.
                if (this.inputType == 2) {
                    sb.append(this.textBuffer.toString());
                    if (this.inputType == 2) {
                        final int bufferLength = sb.length();
                        for (int i = 0; i < bufferLength; ++i) {
                            sb.setCharAt(i, '*');
                        }
                        if (!this.dirty && this.cursor > 0) {
                            sb.setCharAt(this.cursor - 1, this.textBuffer.charAt(this.cursor - 1));
                        }
                    }
                } else {
                    sb = this.textBuffer;
                }
                // While the slice is too wide, a caret at the end of the text or window drops
                // characters from the left so it stays visible; otherwise characters are dropped
                // from the right. The loop stops if the window becomes empty.
                while (ThemeBase.defaultFont.stringWidth(new StringBuffer().append(sb.toString().substring(this.viewStart, this.viewEnd)).append("|").toString()) > this.maxWidth - (this.itemGap << 1)) {
                    if (this.viewStart == this.viewEnd) {
                        break;
                    }
                    if (this.cursor != length && !cursorAtEnd) {
                        --this.viewEnd;
                    } else {
                        ++this.viewStart;
                    }
                }
            } else if (this.cursor == this.viewEnd && this.cursor < length) {
                final short half = (short) ((this.viewEnd - this.viewStart) / 2);
                if (this.viewStart + half < length) {
                    this.viewStart += half;
                    this.extendSelection();
                }
            } else if (this.cursor == this.viewStart && this.cursor > 0) {
                short step = (short) ((this.viewEnd - this.viewStart) / 3);
                if (this.viewStart - step > 0) {
                    if (step == 0 || step == 1) {
                        step = 3;
                        this.viewStart -= step;
                        if (this.viewStart < 0) {
                            this.viewStart = 0;
                        }
                    } else {
                        this.viewStart -= step;
                    }
                } else {
                    this.viewStart = 0;
                }
                // The end is then pulled in while the slice without its last character, plus "||",
                // is still too wide.
                while (ThemeBase.defaultFont.stringWidth(new StringBuffer().append(this.textBuffer.toString().substring(this.viewStart, this.viewEnd - 1)).append("||").toString()) > this.maxWidth - (this.itemGap << 1) && this.viewEnd > 0) {
                    if (this.viewStart == 0 && this.viewEnd == 0) {
                        break;
                    }
                    --this.viewEnd;
                }
            } else {
                // In any other position the window only grows to fill the width.
                this.extendSelection();
            }
        }
    }

    /**
     * Moves viewEnd right one character at a time while the slice plus "||" is narrower than the
     * text area and text remains, so the window fills up to the field width.
     */
    private void extendSelection() {
        final int length = this.textBuffer.length();
        while (ThemeBase.defaultFont.stringWidth(new StringBuffer().append(this.textBuffer.toString().substring(this.viewStart, this.viewEnd)).append("||").toString()) < this.maxWidth - (this.itemGap << 1) && this.viewEnd != length) {
            ++this.viewEnd;
        }
    }

    /**
     * Reads the screen width again into the shared static ThemeBase.screenWidth, then recomputes
     * maxWidth and labelY through init and resets keyState.
     */
    public final void resetLayout() {
        ThemeBase.screenWidth = MainCanvas.instance.getWidth2();
        T9TextInput.keyState = 1;
        this.init();
    }

    /**
     * Empties the buffer and puts the caret and window at 0. It also clears maxReached and zeroes
     * lastKeyTime so the next digit cannot count as a repeat. dirty, pending and caseMode are left
     * as they are.
     */
    public final void clear() {
        try {
            if (this.textBuffer != null) {
                this.textBuffer.delete(0, this.textBuffer.length());
            }
            this.cursor = 0;
            this.viewStart = 0;
            this.viewEnd = 0;
            this.maxReached = false;
            this.lastKeyTime = 0L;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Acts only for password input. The first call creates and starts a WorkerThread with this
     * instance. Later calls clear waiting and notify that thread, which requires holding its
     * monitor; hence the synchronized block, since notify outside it throws
     * IllegalMonitorStateException. Any exception is ignored.
     */
    private void wakeTimer() {
        if (this.inputType == 2) {
            if (this.timerThread != null) {
                try {
                    synchronized (this.timerThread) {
                        this.waiting = false;
                        this.timerThread.notify();
                    }
                } catch (Exception ex) {
                }
            } else {
                this.timerThread = new WorkerThread(this);
                this.timerThread.start();
            }
        }
    }

    /**
     * Same position rule as the constructor: the top is itemHeight - 1 and labelY is valueY + 2.
     * maxWidth is not recomputed here.
     */
    public final void setPosition(final int marginX, final int itemHeight) {
        this.marginX = marginX;
        this.itemHeight = itemHeight - 1;
        this.labelY = this.valueY + 2;
    }

    /**
     * An empty string clears the field instead. Otherwise the buffer is replaced, with caret and
     * window end at its length. viewStart then slides right until the slice without its last
     * character, plus "||", fits within the text area less 12 px, so the tail and caret are
     * visible.
     */
    public final void setText(final String value) {
        if (value.equals("")) {
            this.clear();
            return;
        }
        this.cursor = 0;
        this.viewStart = 0;
        this.textBuffer = null;
        this.textBuffer = new StringBuffer(value);
        this.viewStart = 0;
        final short length = (short) value.length();
        this.cursor = length;
        this.viewEnd = length;
        while (ThemeBase.defaultFont.stringWidth(new StringBuffer().append(this.textBuffer.toString().substring(this.viewStart, this.viewEnd - 1)).append("||").toString()) > this.maxWidth - (this.itemGap << 1) - 12) {
            if (this.viewEnd <= 0) {
                break;
            }
            ++this.viewStart;
        }
        this.callback.update();
    }

    /**
     * Shows the text from its start without moving the caret. If the whole text fits within the
     * text area less 8 px, the window covers all of it. Otherwise characters are counted from the
     * start while the slice plus "||" stays narrower than that. Example: if six characters plus
     * "||" reach the limit, viewEnd is 6. paint later pulls a caret that lies past viewEnd back to
     * it.
     */
    public final void setTextTrimmed(final String value, final short ignored) {
        if (value.equals("")) {
            this.clear();
            return;
        }
        this.viewStart = 0;
        this.textBuffer = new StringBuffer(value);
        int textWidth;
        if ((textWidth = ThemeBase.defaultFont.stringWidth(this.textBuffer.toString())) > this.maxWidth - (this.itemGap << 1) - 8) {
            short count = 0;
            while (ThemeBase.defaultFont.stringWidth(new StringBuffer().append(this.textBuffer.toString().substring(this.viewStart, this.viewStart + count)).append("||").toString()) < this.maxWidth - (this.itemGap << 1) - 8 && count < this.textBuffer.length()) {
                ++count;
            }
            this.viewEnd = (short) (this.viewStart + count);
        } else {
            this.viewEnd = (short) this.textBuffer.length();
        }
        this.callback.update();
    }

    /**
     * Returns the real, unmasked characters, also in password mode.
     */
    public final String getText() {
        return this.textBuffer.toString();
    }

    /**
     * The flag is stored in visibleFlag, which keyPressed and paint treat as the disabled state.
     */
    public final void setDisabled(final boolean visibleFlag) {
        this.visibleFlag = visibleFlag;
    }

    public final boolean isDisabled() {
        return this.visibleFlag;
    }

    /**
     * Applies the same icon deduction that paint adds for a selected plain field. If the width
     * changed, the text is reflowed: setText when selected, which moves the caret to the end, and
     * setTextTrimmed otherwise. Both update the callback.
     */
    public final void setWidth(int maxWidth) {
        if (!this.roundedStyle && this.isSelectedState()) {
            maxWidth = maxWidth - ThemeBase.rightIconPlain.getWidth() - ThemeBase.modeIconPlain.getWidth() - 8 - ThemeBase.leftIconPlain.getWidth();
        }
        boolean changed = false;
        if (this.maxWidth != maxWidth) {
            changed = true;
        }
        this.maxWidth = maxWidth;
        if (this.textBuffer != null && changed) {
            if (this.isSelectedState()) {
                this.setText(this.textBuffer.toString());
            } else {
                this.setTextTrimmed(this.textBuffer.toString(), (short) 0);
            }
        }
    }

    /**
     * Inserts one character at a time at the caret and refits after each, so the window follows
     * the caret through the inserted text.
     */
    public final void insertText(final String text) {
        for (int i = 0, length = text.length(); i < length; ++i) {
            this.textBuffer.insert(this.cursor, text.charAt(i));
            ++this.cursor;
            ++this.viewEnd;
            this.adjustView(true);
        }
    }

    /**
     * Masks every character of a password field from the next paint.
     */
    public final void setDirty() {
        this.dirty = true;
    }

    /**
     * Type 3 switches to numeric mode; any other type returns to lower case. dirty is not touched.
     */
    public final void setInputType(final byte inputType) {
        this.inputType = inputType;
        if (this.inputType == 3) {
            this.caseMode = 3;
        } else {
            this.caseMode = 1;
        }
    }

    @Override
    public final void setFocus(final boolean focus) {
        super.setFocus(focus);
    }

    /**
     * Also true while the field is disabled.
     */
    public final boolean isAtStart() {
        return this.visibleFlag || this.cursor == 0;
    }

    /**
     * Also true while the field is disabled.
     */
    public final boolean isAtEnd() {
        return this.visibleFlag || this.cursor == this.textBuffer.length();
    }

    /**
     * Switches to the plain look whatever the argument is.
     */
    public final void setPlainStyle(final boolean ignored) {
        this.roundedStyle = false;
    }

    public final boolean isPending() {
        return this.pending;
    }

    /**
     * Ends the pending highlight and moves lastKeyTime back a second, so the next press of the
     * same digit starts a new character.
     */
    public final void cancelKeyRepeat(final boolean ignored) {
        this.pending = false;
        this.lastKeyTime -= 1000L;
    }

    /**
     * Static accessors that let other classes in the package read and set this instance's private
     * flags; markNotified returns true.
     */
    static boolean markNotified(final T9TextInput input, final boolean ignored) {
        input.notified = true;
        return true;
    }

    static boolean isNotified(final T9TextInput input) {
        return input.notified;
    }

    static boolean isWaiting(final T9TextInput input) {
        return input.waiting;
    }

    /**
     * Stores the flag and returns the value stored.
     */
    static boolean setWaiting(final T9TextInput input, final boolean waiting) {
        input.waiting = waiting;
        return waiting;
    }

    /**
     * Masks the whole password from the next paint and returns true.
     */
    static boolean markDirty(final T9TextInput input, final boolean ignored) {
        input.dirty = true;
        return true;
    }

    static Timed getCallback(final T9TextInput input) {
        return input.callback;
    }

    static {
        // The platform string is read once, lower-cased, for the nokia and jbed checks on key 0. A
        // platform that reports no such property gives an empty string.
        String p = System.getProperty("microedition.platform");
        T9TextInput.platform = (p == null ? "" : p.toLowerCase());
    }
}
