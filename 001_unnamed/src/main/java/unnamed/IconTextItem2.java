package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Row showing an image or state icon, then mixed text, icon and image content, with an optional
 * trailing icon. Content access is synchronized on the content vector.
 */
public final class IconTextItem2 extends BaseComponent {
    public static int margin = 2;
    public static int spacing = 1;

    private static int innerPadding = 5;

    public int state = 0;  // Selects which state icon is drawn

    private Vector content = new Vector();   // Content items

    public Image imageIdle = null;     // Image for image mode 0
    public Image imageActive = null;   // Image for image mode 1
    public ByteIndex iconOff = null;   // Icon for state 0
    /**
     * Chosen by state in paint; states outside 0 to 6 get no icon, and then nothing besides the
     * background is drawn.
     */
    public ByteIndex iconOn = null;    // Icon for states 1 and 4
    public ByteIndex iconBusy = null;  // Icon for states 2, 3 and 5
    public ByteIndex iconAlert = null; // Icon for state 6

    public ByteIndex trailingIcon = null;   // Optional icon at the right end
    public boolean showTrailingIcon = true; // Whether trailing icon should be shown

    private byte imageMode;  // Determines which image (idle/active) to show
    private Integer font;
    private boolean needRepaint = false;  // Whether item needs to redraw
    private boolean multiline;            // Whether the text should wrap into multiple lines
    private int cachedHeight = -1;        // Cache for calculated height
    private Vector lines;                 // Store wrapped lines for multiline mode
    private boolean sizeDirty = false;    // Whether size calculation needs to be redone

    public IconTextItem2(boolean multiline) {
        this.font = TextFonts.SIZE_SMALL_PLAIN;
        this.multiline = multiline;
    }

    // Preferred height of the item
    public final int getPreferredHeight(Widget widget) {
        return 0;
    }


    // Preferred width of the item
    public final int getPreferredWidth(Widget widget) {
        return 0;
    }

    public final boolean handleKey(int keyCode) {
        return enabled ? true : false;
    }


    // Height of the content area (single or multiline)
    public final int getInnerHeight() {
        // A cached height of 0 is never reused, so empty content is recomputed on every call.
        if (cachedHeight > 0 && !sizeDirty) {
            return cachedHeight;
        } else {
            this.sizeDirty = false;
            return computeHeight();
        }
    }

    private int computeHeight() {
        if (!this.multiline) {
            synchronized (this.content) {
                int count = this.content.size();
                // The null check comes after size() has already been called, so it can never catch
                // a null here.
                if (this.content == null || count == 0) {
                    return 0;
                }

                int maxHeight = 0;
                int fontHeight = TextFonts.fontHeight(this.font);

                for (int i = 0; i < count; ++i) {
                    Object item;
                    if ((item = this.content.elementAt(i)) instanceof ByteIndex) {
                        int iconHeight;
                        if ((iconHeight = SpriteRegistry.getFrameHeight(((ByteIndex) item).code)) > maxHeight) {
                            maxHeight = iconHeight;
                        }
                    } else if (fontHeight > maxHeight) {
                        maxHeight = fontHeight;
                    }
                }

                // Tallest icon or font height plus 2, e.g. font 12 with a 16-pixel icon gives 18.
                this.cachedHeight = maxHeight + 2;
            }
        } else {
            char[] text;
            synchronized (this.content) {
                // Multiline mode wraps only the first content element, which must be a char array,
                // and iconOff must be set.
                if (this.content.size() == 0) {
                    this.lines = new Vector();
                    this.cachedHeight = 0;
                    return 0;
                }
                text = (char[]) this.content.elementAt(0);
            }

            this.lines = TextFonts.wrapLines(text, this.getInnerWidth() - (SpriteRegistry.getFrameWidth(this.iconOff.code)
                    + 3 * innerPadding), this.font);
            // Each wrapped line is font height plus 2, so 3 lines at font 12 give 42.
            this.cachedHeight = this.lines.size() * (TextFonts.fontHeight(this.font) + 2);
        }

        return this.cachedHeight;
    }

    // Width of the item’s content area
    public final int getInnerWidth() {
        return this.getAvailableWidth() - (margin << 1);
    }

    // Clear all content
    public final void clear() {
        this.setContent(null, (byte) 0);  // Reset content and mode
    }

    // Set content to Vector and select image mode
    public final void setContent(Vector items, byte mode) {

        synchronized (this.content) {
            if (items == null) {
                this.content.removeAllElements();  // Clear existing elements
                return;
            }

            // Copy elements into temporary array
            Object[] tempArr = new Object[items.size()];
            // Copies the caller's vector first, so later changes to it do not affect this item.
            items.copyInto(tempArr);

            // Clear old content
            this.content.removeAllElements();

            // Store content into internal vector
            for (int i = 0; i < tempArr.length; ++i) {
                Object item;

                if ((item = tempArr[i]) instanceof String) {
                    // Convert String to char[]
                    this.content.addElement(((String) item).toCharArray());
                } else {
                    // Store item as-is
                    this.content.addElement(item);
                }
            }

            // Save selected image mode
            this.imageMode = mode;
        }

        // Force height recalculation 
        this.cachedHeight = -1;

        // Notify UI that content has changed
        this.reset2();
    }

    // Return current content Vector 
    public final Vector getContent() {
        Vector result;
        synchronized (this.content) {
            // Returns the live internal vector, which callers share with this item.
            result = this.content;
        }

        // Return content vector
        return result;
    }

    // Marks the item for repainting
    public final void reset2() {
        this.needRepaint = true;

        // Propagate to the parent unless it is a scrollable list
        if (this.parent != null & !(this.parent instanceof ScrollableItemList)) {
            this.parent.reset2();
        }
    }


    public final void paint(Graphics g) {
        int left = margin;

        int width = this.getInnerWidth();  // Available width for drawing icon + text
        int height = this.getInnerHeight();  // Available height of the item

        g.setColor(16773544);  // Light background
        g.fillRoundRect(left, 0, width, height, 5, 5);  // Rounded rectangle background


        // Select image according to image mode
        Image image = null;
        if (this.imageMode == 1) {
            image = this.imageActive;
        }
        if (this.imageMode == 0) {
            image = this.imageIdle;
        }


        // Select icon according to state
        ByteIndex icon = null;

        if (this.state == 0) {
            icon = this.iconOff;
        }
        if (this.state == 1) {
            icon = this.iconOn;
        }
        if (this.state == 2) {
            icon = this.iconBusy;
        }
        if (this.state == 3) {
            icon = this.iconBusy;
        }
        if (this.state == 4) {
            icon = this.iconOn;
        }
        if (this.state == 5) {
            icon = this.iconBusy;
        }
        if (this.state == 6) {
            icon = this.iconAlert;
        }


        // Draw image (if imageMode is set) 
        if (image != null) {
            int y = 0 + (height - image.getHeight() >> 1);  // Center vertically
            g.drawImage(image, left + innerPadding, y, 20);  // Draw selected image

            // Active image mode moves the text 2 pixels down.
            y = this.imageMode == 1 ? y + 2 : y;  // Slight shift for active mode  
            g.setColor(0);

            // Draw text (from content) beside image  
            this.drawContent(g, left + image.getWidth() + 3 * innerPadding, y);

        } else if (icon != null) {
            // Else → draw icon (not image)

            int y = 0 + (height - SpriteRegistry.getFrameHeight(icon.code) >> 1);  // Center vertically
            SpriteRegistry.drawFrame(g, icon, left + innerPadding, y);        // Draw icon

            g.setColor(0);

            // With a single wrapped line, the text is centred like single-line text.
            if (this.multiline && this.lines.size() != 1) {
                // If text wraps to multiple lines -> draw content starting at y=2
                y = 2;
                this.drawContent(g, left + SpriteRegistry.getFrameWidth(icon.code) + 3 * innerPadding, y);

            } else {
                // If single line -> center text vertically 
                y = 0 + (height - TextFonts.fontHeight(this.font) >> 1);
                this.drawContent(g, left + SpriteRegistry.getFrameWidth(icon.code) + 3 * innerPadding, y);
            }
        }
    }

    /**
     * Reports a repaint once per reset2 call, then clears the flag; area is left unchanged.
     */
    public final boolean handleTouch(Rect area, int x, int y) {
        if (!this.needRepaint) {
            return false;
        } else {
            this.needRepaint = false;
            return true;
        }
    }

    /**
     * Draws content left to right, advancing startX. Icons that would cross limit stop the loop,
     * and an ellipsis is drawn in their place if it fits.
     */
    private void drawContent(Graphics g, int startX, int startY) {
        int fontHeight = TextFonts.fontHeight(font);
        int reserved, limit;

        synchronized (content) {
            if (content.size() > 0) {

                // Calculate reserved pixels for padding and the trailing icon
                if (trailingIcon != null && showTrailingIcon) {
                    reserved = 3 * innerPadding // normal padding
                            + SpriteRegistry.getFrameWidth(trailingIcon.code) // width of trailing icon
                            + 3; // extra buffer

                } else {
                    reserved = 3 * innerPadding + 3;
                }

                limit = getInnerWidth() - reserved;
                int sz = content.size();

                // Loop over all items in content vector
                for (int i = 0; i < sz; i++) {

                    Object item = content.elementAt(i);

                    // ---------------- Image ----------------
                    if (item instanceof Image) {
                        Image img = (Image) item;
                        int w = img.getWidth();

                        // Draw image vertically centered
                        g.drawImage(img, startX, startY + (getInnerHeight() - img.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                        startX += w;
                    }

                    // ---------------- Icon ----------------
                    else if (item instanceof ByteIndex) {
                        ByteIndex icon = (ByteIndex) item;

                        int iconW = SpriteRegistry.getFrameWidth(icon.code);
                        int iconH = SpriteRegistry.getFrameHeight(icon.code);

                        // reserved is counted again here even though limit already excludes it, so
                        // icons stop 2*reserved short of the inner width.
                        if (limit - (startX + iconW + reserved) < 0) {
                            // Out of space -> draw an ellipsis instead if it fits
                            if (startX + TextFonts.charsWidth(TextFonts.ELLIPSIS_CHARS, font) + reserved <= limit) {
                                TextFonts.drawLine(TextFonts.ELLIPSIS_CHARS, null, g, startX, startY, -1, font);
                            }
                            break;
                        }

                        // Draw icon, slightly vertically adjusted 
                        SpriteRegistry.drawFrame(g, icon, startX,
                                1 + (fontHeight > iconH ? fontHeight - iconH >> 1 : 0));

                        startX += iconW;
                    }

                    // ---------------- Multiline text ----------------
                    else if (multiline) {
                        int lineY = startY;
                        int lineCount;

                        if (lines != null && (lineCount = lines.size()) > 0) {
                            // Draw each wrapped line of a multiline text
                            for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {

                                int[] lineInfo = (int[]) lines.elementAt(lineIndex);

                                // Draw the part of the text described by this wrapped line
                                TextFonts.drawRightAligned((char[]) item, lineInfo[0], lineInfo[1],
                                        null, g, startX, lineY, -1, font);

                                // Move to next line position
                                lineY += fontHeight + 2;
                            }
                        }
                    }

                    // ---------------- Single-line text ----------------
                    else {
                        char[] text = (char[]) content.elementAt(i);

                        int w = TextFonts.charsWidth(text, font); // width of text

                        // Draw text line, clipped to available space
                        TextFonts.drawLine(
                                text,
                                TextFonts.ELLIPSIS_CHARS, // appended ellipsis if necessary
                                g,
                                startX,
                                startY,
                                limit + innerPadding - startX,
                                font);

                        // Advances by the full text width even when it was cut, so content after
                        // long text lands past the limit.
                        startX += w;
                    }
                }

                // ---------------- Draw trailing icon at the right edge ----------------
                if (trailingIcon != null && showTrailingIcon) {

                    // Placed 5 pixels from the right edge and centred vertically, independent of
                    // startX.
                    int tx = getInnerWidth() - SpriteRegistry.getFrameWidth(trailingIcon.code) - 5;
                    int ty = (getInnerHeight() - SpriteRegistry.getFrameHeight(trailingIcon.code)) / 2;

                    SpriteRegistry.drawFrame(g, trailingIcon, tx, ty);
                }
            }
        }
    }

    public final void invalidate() {
        this.sizeDirty = true;
    }

    /** Attaches the bar to the box it is shown in (it sizes itself from there). */
    public final void setTarget(Widget box) {
        attachChild(box);
    }
}
