/*
 * Draws a single line of text aligned left, center or right within an available width, and takes
 * no input. That width comes from a fixed value if one is set, else from the parent's preferred
 * width for this label, else from the component's own width. setFocus and invalidate raise
 * needRepaint, which handleTouch consumes once to report the label's area as dirty.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Internal display-only segment.
 * <p>
 * Displays the given text and takes no user input.
 * </p>
 */
public final class TextLabel extends BaseComponent {

	private char[] text;
	private boolean truncated = false;
	private int cachedWidth = -1;
	private int lineHeight = 0;
	private int fixedWidth = 70;
	private Integer fontId = TextFonts.SIZE_MEDIUM_PLAIN;
	private int textColor = -1;

	private boolean highlighted;

	private boolean needRepaint = false;

	private static boolean verbose = false;

	public final void setFocus(boolean focused) {
		this.focused = focused;
		this.needRepaint = true;
	}

	/**
	 * @param label The label.
	 */
	public TextLabel(String label, int align, int width, Integer fontId, boolean type) {
		if (label != null) {
			this.text = label.toCharArray();
		}
		this.align = align;
		// Overrides the field default of 70, so width comes from the parent or getWidth until
		// fixedWidth is set again.
		this.fixedWidth = -1 ;
		this.fontId = fontId;
		lineHeight = TextFonts.fontHeight(this.fontId);
		highlighted = false ;
	}

	public final int getAvailableWidth() {
		if (fixedWidth > -1) {
			return fixedWidth;
		} else {
			if (parent != null) {
				return parent.getPreferredWidth(this);
			} else {
				return getWidth();
			}

		}
	}

	public final int getInnerWidth() {
		// Computed once and kept; the result is the right edge of the aligned text. Center
		// example: maxWidth 100 and len 40 give x = 30 and width 70; right alignment gives 100,
		// left gives 40.
		if (this.cachedWidth > -1) {
			return cachedWidth;
		}

		int x = 0;
		int maxWidth = getAvailableWidth();
		int len = TextFonts.charsWidth(this.text, fontId);

		// align center text
		if (align == 0) {
			x = (maxWidth - len) >> 1;
		}

		// align left text
		if (align == 1) {
			x = 0;
		}

		// align right text
		if (align == 2) {
			x = maxWidth - len;
		}

		cachedWidth = x + len;

		if (fixedWidth > -1) {
			cachedWidth = fixedWidth;
		}

		return cachedWidth;
	}

	public final int getInnerHeight() {
		return lineHeight;
	}

	public final int getPreferredWidth(Widget widget) {
		return 0;
	}

	public final int getPreferredHeight(Widget widget) {
		return 0;
	}

	public final boolean handleKey(int action) {
		return false;
	}

	public final void paint(Graphics graphics) {
		// default
		if (!focused) {
			graphics.setColor(0, 0, 0);
		} else {
			graphics.setColor((89 << 16) | (148 << 8) | (196));
		}

		// A textColor other than -1 overrides both the focused and unfocused colors.
		if (textColor != -1) {
			graphics.setColor(textColor);
		}

		// align
		int x = 0;

		// align center text
		if (align == 0) {
			x = (getAvailableWidth() - TextFonts.charsWidth(this.text, fontId)) >> 1;
		}

		// align left text
		else if (align == 1) {
			x = 0;
		}

		// align right text
		else if (align == 2) {
			x = getAvailableWidth() - TextFonts.charsWidth(this.text, fontId);
		}

		if (highlighted) {
			graphics.setColor((89 << 16) | (148 << 8) | (196));
			if (focused) {
				TextFonts.drawLine(text, null, graphics, x, 0, -1, TextFonts.SIZE_MEDIUM_BOLD_UNDERLINED);
			} else {
				TextFonts.drawLine(text, null, graphics, x, 0, -1, fontId);
			}
		} else {
			// Once getInnerWidth has run, text is clipped with an ellipsis to that width; before
			// then it is drawn unclipped.
			if (cachedWidth > -1) {
				TextFonts.drawAligned(text, TextFonts.ELLIPSIS_CHARS, graphics, x, 0, cachedWidth, 25, fontId);
			} else {
				TextFonts.drawLine(text, null, graphics, x, 0, -1, fontId);
			}
		}
	}

	public final boolean handleTouch(Rect dirtyRegion, int offsetX, int offsetY) {
		if (!needRepaint) {
			return false;
		}
		needRepaint = false;
		int x = 0;
		int width = getAvailableWidth();

		// align center text
		if (align == 0) {
			// Width equals the available width here, so x works out to 0 for every alignment and
			// the dirty area is the whole available width starting at offsetX.
			x = (getAvailableWidth() - width) / 2;
		}

		// align left text
		else if (align == 1) {
			x = 0;
		}

		// align right text
		else if (align == 2) {
			x = getAvailableWidth() - width;
		}

		dirtyRegion.include(x + offsetX, offsetY, width, getAvailableHeight());

		return true;
	}

	public final void invalidate() {
		this.fixedWidth = -1;

		needRepaint = true;
	}
}
