/*
 * Draws a label with an icon on its left and its text wrapped into lines to the right, on a
 * rounded background whose color shows the enabled and focused state. getInnerHeight wraps the
 * text into segments and caches the height. paint calls it first and then draws from those
 * segments, so both use the same line layout. invalidate marks the cache dirty and takes a new
 * width from the main canvas, which forces the next height query to rewrap.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Special kind of label that uses an Image for display.
 */
public final class IconTextItem extends FocusableItem {

	private char[] text;
	private Integer font = TextFonts.SIZE_MEDIUM_PLAIN;
	public int selectedColor;
	public int normalColor;
	private int maxWidth;
	private int size;
	/**
	 * Cached result of getInnerHeight; -1, or any value that is not positive, means it still has
	 * to be computed.
	 */
	private int cachedHeight = -1;
	/**
	 * Line ranges from TextFonts.wrapText; each element is an int array whose first two entries
	 * are passed to drawClipped to pick out the characters of one line.
	 */
	private Vector segments;

	public static int iconPadding = 2;
	public static int labelGap = 4;

	private boolean dirty = false;

	/**
	 * Creates an item with its own icons.
	 */
	public IconTextItem(String text, int align, int dstW, Image image0, Image image1, Integer font) {
		if (text != null) {
			this.text = text.toCharArray();
		}
		this.maxWidth = dstW;
		this.align = align;
		this.iconImage = image0;
		this.altImage = image1;
		this.font = font;

		initColors();
	}

	/**
	 * Creates an item with the default icons.
	 */
	public IconTextItem(String text, int align, int height, Integer font) {
		if (text != null) {
			this.text = text.toCharArray();
		}
		this.size = height;
		this.maxWidth = height;
		this.align = align;
		this.iconImage = null;
		this.altImage = null;
		this.font = font;

		initColors();
	}

	private void initColors() {
		// Packs RGB components as 0xRRGGBB: 186, 213, 238 gives 0xBAD5EE for the focused
		// background, and 219, 232, 247 gives 0xDBE8F7 for the normal one.
		selectedColor = (186 << 16) | (213 << 8) | (238);
		normalColor = (219 << 16) | (232 << 8) | (247);
	}

	public final void requestRepaint(boolean focused) {
		this.toggleable = true;
	}

	public final void refreshIfActive() {
		if (!this.enabled) {
			return;
		}
		this.activate();
	}

	public final int getPreferredHeight(Widget widget) {
		int prefH = 0;

		prefH = super.getPreferredHeight(widget);

		return prefH;
	}

	public final boolean handleKey(int action) {
		// fast skip if we're not enabled
		if (!this.enabled) {
			return false;
		}

		return super.handleKey(action);
	}

	public final int getInnerHeight() {
		if (cachedHeight > 0 && !dirty) {
			return cachedHeight;
		}

		int iconH;

		Image icon = null;
		if (iconImage != null) {
			icon = iconImage;
		} else {
			icon = focusIcon;
		}
		// Width left for text after the icon, its left padding and the gap; with maxWidth 176 and
		// a 32-pixel icon this is 176 - 32 - 2 - 4 = 138.
		int remain = maxWidth - icon.getWidth() - iconPadding - labelGap ;

		dirty = false;
		int fontH = TextFonts.fontHeight(font);
		iconH = icon.getHeight();

		segments = TextFonts.wrapText(text, remain, maxWidth, font);

		// No lines gives the icon height. One line gives the taller of font and icon, plus 2.
		// Several lines give 1 plus fontH+1 per line, the same stride paint advances y by; with
		// fontH 14 and 3 lines that is 1 + 15 * 3 = 46.
		if (segments.size() == 0) {
			cachedHeight = iconH;
		}

		else if (segments.size() == 1) {
			if (fontH > iconH) {
				cachedHeight =  fontH + 2 ;
			} else {
				cachedHeight = iconH + 2;
			}
		}

		else {
			cachedHeight = 1 + ((fontH + 1) * segments.size());
		}

		return cachedHeight;
	}

	public final int getInnerWidth() {
		return maxWidth;
	}

	public final int getWidth() {
		return size;
	}

	public final void paint(Graphics g) {
		int x = 0, y = 1, hpos = 0;
		int width = maxWidth;
		int height = getInnerHeight();
		Image icon;

		// Checked items show the item's own icon or else the focus icon; unchecked ones show the
		// alternate icon or else the normal icon.
		if (checked) {
			if (iconImage != null) {
				icon = iconImage;
			} else {
				icon = focusIcon;
			}
		} else {
			if (altImage != null) {
				icon = altImage;
			} else {
				icon = normalIcon;
			}
		}

		// align right or center
		if (align == 2) {
			x = getAvailableWidth() - width - 20;
		} else if (align == 0) {
			x = (getAvailableWidth() - width) >> 1;
		}

		// A selectedIndex other than -1 replaces the aligned x position.
		if (selectedIndex != -1) {
			x = selectedIndex;
		}

		int fontH = TextFonts.fontHeight(font), iconH = icon.getHeight(), iconW = icon.getWidth();

		if (segments.size() > 0) {
			if (!enabled) {
				g.setColor(0xcccccc);
			}
			else if (focused) {
				g.setColor(selectedColor);
			} else {
				g.setColor(normalColor);
			}
			g.fillRoundRect(x, 0, width, height, 5, 5);

			if (iconH > fontH) {
				hpos = 1;
			} else {
				hpos = 1 + ((fontH - iconH) >> 1);
			}

			if (segments.size() == 1) {
				// A single line is centered vertically; with height 34 and fontH 14, y = (34 - 14)
				// >> 1 = 10.
				y = (height - fontH) >> 1;
			}
		}

		g.drawImage(icon, x + iconPadding, hpos, Graphics.LEFT | Graphics.TOP);
		g.setColor(0);

		int nSegments = segments.size();
		int[] seg;

		for (int i = 0; i < nSegments; i++) {
			hpos = x;

			// Only the first line is shifted past the icon; later lines start at iconPadding and
			// so run beneath it.
			if (i == 0) {
				hpos += iconPadding + iconW + labelGap;
			}
			else {
				hpos += iconPadding;
			}

			seg = (int[])segments.elementAt(i);
			TextFonts.drawClipped(text, seg[0], seg[1], null, g, hpos, y, width, font);

			y += fontH + 1;
		}
	}

	public final boolean handleTouch(Rect dirtyRegion, int offsetX, int offsetY) {
		// Adds the item's area to dirtyRegion only once per repaint request, clearing needRepaint
		// so the next call returns false.
		if (!needRepaint) {
			return false;
		}
		needRepaint = false;

		int x = 0 ;
		int width = maxWidth;

		// align right or center
		if (align == 2) {
			x = getAvailableWidth() - width - 20;
		}
		else if (align == 0) {
			x = (getAvailableWidth() - width) / 2;
		}

		dirtyRegion.include(x + offsetX, offsetY, width, getInnerHeight());

		return true;
	}

	public final void invalidate() {
		dirty = true;
		this.maxWidth = MainCanvas.instance.getMenuWidth();
	}

	/** MailScreen's name for requestRepaint: makes the item a check box. */
	public final void setFramed(boolean framed) {
		requestRepaint(framed);
	}
}
