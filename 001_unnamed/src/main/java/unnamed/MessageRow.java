/*
 * Draws one list row from a vector of parts: a flag that selects the highlighted background, a
 * leading icon, a name aligned to the right, then inline images, sprite frames and strings laid
 * out from left to right. When the row is expanded, a second line drawn from a separate vector of
 * extra parts follows. A nested widget can also be painted on top, shifted three pixels down. Keys
 * go to the nested widget, and isExpanded and toggle delegate to it when it is an IconTextItem.
 * The DisplayItem setters at the end do nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu item where the value is a text and a label.
 */
public final class MessageRow extends BaseComponent implements DisplayItem {

	/**
	 * Icon drawn behind the row while it has focus.
	 */
	private Image focusIcon = null;

	/**
	 * Nested widget drawn inside this row.
	 */
	private Widget child = null;

	/**
	 * The mode that this menu is running in.
	 */
	private int mode;

	/**
	 * Icon drawn behind the row when it is selected.
	 */
	private Image highlightIcon;

	/**
	 * Second-line parts used when expanded: element 0 must be an Image, element 1 a string drawn
	 * aligned to the right, and the remaining elements strings.
	 */
	private Vector extraParts = null;

	/**
	 * Row parts read by paint. Element 0 is compared as text with "1" to pick the highlighted
	 * background, element 1 is an Image or ByteIndex icon, and element 2 is the string drawn at
	 * the right edge. Later elements are Images, ByteIndex frames or strings.
	 */
	private Vector parts = null;

	/**
	 * Flag to toggle expanded mode for this container.
	 */
	private boolean expanded = false;

	/**
	 * Added small padding between elements for clearer display.
	 */
	private static int padding = 3;

	/**
	 * Fonts for display of labels and values.
	 */
	private static Integer baseFont, normalFont = TextFonts.SIZE_SMALL_BOLD,
	selectedFont = TextFonts.SIZE_SMALL_PLAIN;

	static {
		baseFont = normalFont;
		TextFonts.fontHeight(normalFont);
		TextFonts.fontHeight(selectedFont);
	}

	/**
	 * Minimum height of this item.
	 */
	private int minHeight;

	/**
	 * Creates an expanded row with the given background icons.
	 */
	public MessageRow(boolean highlight, int enabled, Image selIcon, Image focusIcon) {

		expanded = true;
		mode = 2;

		highlightIcon = selIcon;
		this.focusIcon = focusIcon;

		// Room for two lines plus four paddings; with a 12-pixel font that is 2 * 12 + 4 * 3 = 36.
		minHeight = (2 * TextFonts.fontHeight(baseFont)) +  4 * padding;
	}

	public final void setFocus(boolean focused) {
		this.focused = focused;
	}

	public final boolean isExpanded() {
		// Reports the nested item's checked state rather than the expanded field; any other child,
		// or none, gives false.
		if (child != null && child instanceof IconTextItem) {
			return ((IconTextItem)child).isChecked();
		}

		return false;
	}

	public final void toggle() {
		if (this.child != null && this.child instanceof IconTextItem) {
			IconTextItem it = (IconTextItem)this.child;
			it.refreshIfActive();
		}
	}

	public final void setContent(Widget cList) {
		// Stores a nested widget and makes this row its parent.
		this.child = cList;

		if (cList != null) {
			cList.attachChild(this);
		}
	}

	public final Widget getContent() {
		return child;
	}

	public final void setChildren(Vector items) {
		extraParts = items;
	}

	public final void setEntries(Vector entries) {
		this.parts = entries;
	}

	public final Vector getEntries() {
		return parts;
	}

	public final void setImage(Image i) {
	}

	public final boolean handleKey(int action) {
		if (!this.enabled) {
			return false;
		}

		if (child != null) {
			return child.handleKey(action);
		}

		return false;
	}

	public final int getInnerHeight() {
		// Returns the taller of minHeight and the highlight icon, so highlightIcon must be
		// non-null before layout or paint.
		if (minHeight < highlightIcon.getHeight()) {
			return highlightIcon.getHeight();
		}
		return minHeight;
	}

	public final int getInnerWidth() {
		return getAvailableWidth() - 7;
	}

	public final int getPreferredHeight(Widget widget) {
		return 0;
	}

	public final int getPreferredWidth(Widget widget) {
		return 0;
	}

	public final void paint(Graphics g) {
		Image img = null;
		int height;
		int mwidth;
		int w;
		int x;
		int y = 0;
		int line = 0;

		Integer newBaseFont = baseFont;
		if (this.expanded) {
			newBaseFont = selectedFont;
		} else {
			newBaseFont = normalFont;
		}
		line = expanded ? TextFonts.fontHeight(selectedFont)
				: TextFonts.fontHeight(normalFont);

		height = getInnerHeight();
		mwidth = getInnerWidth();

		boolean sel = String.valueOf(parts.firstElement()).equals("1");

		if (focused) {
			g.setColor(0xD7F0F7);
			g.fillRect(0, 0, mwidth, height);
			img = focusIcon;
		} else if (sel) {
			img = highlightIcon;
			g.setColor(0xffffff);
			g.fillRect(0, 0, mwidth, height);
		}

		if (img != null) {
			Image selHi = img;
			int min = 0;
			// Anchors the background image to the bottom of the row, clamped to 0 when the image
			// is taller than the row.
			y = (height - img.getHeight()) < 0 ? 0 : (height - img.getHeight());

			// Draws the image once per pixel column, shifting one pixel each time, so a narrow
			// image is smeared across the full row width.
			for (int i = 0; i < mwidth; i++) {
				g.drawImage(selHi, min, y, Graphics.LEFT | Graphics.TOP);
				min++;
			}
		}

		g.setColor(0xdddddd);
		g.drawLine(0, height - 1, mwidth, height - 1);

		x = padding;

		// RGB color
		g.setColor(0x000000);
		Object part = null;


		// width of the leading icon plus padding
		int labelWidth = 0;
		// icon
		if ((part = (parts.elementAt(1))) instanceof Image) {
			img = (Image) part;
			labelWidth = img.getWidth();
			if (child == null) {
				int imgH = img.getHeight();
				// Centers the icon within the upper half of the highlight icon's height: with a
				// 40-pixel highlight icon and a 16-pixel image, offset = (20 - 16) / 2 = 2. The
				// icon is drawn only when there is no nested child.
				int offset = (highlightIcon.getHeight() / 2 - imgH) / 2;
				if (child == null) {
					g.drawImage(img, x - 3, offset, Graphics.LEFT | Graphics.TOP);
				}
			}
			labelWidth += padding;
		} else if (part instanceof ByteIndex) {
			ByteIndex ms = (ByteIndex) part;
			labelWidth = SpriteRegistry.getFrameWidth(ms.code);

			if (child == null) {
				int imgH = SpriteRegistry.getFrameHeight(ms.code);
				int offset = (highlightIcon.getHeight() / 2 - imgH) / 2;
				SpriteRegistry.drawFrame(g, ms, x, offset);
			}
			labelWidth += padding;
		}
		int newX = x + labelWidth;



		int nameWidth = TextFonts.charsWidth(((String)parts.elementAt(2)).toCharArray(), selectedFont);
		// Width left for the middle parts, between the leading icon and the name on the right.
		int maxWidth = mwidth - (nameWidth + newX + padding);

		int tempX = mwidth - (nameWidth + padding);
		TextFonts.drawLine(((String)parts.elementAt(2)).toCharArray(), TextFonts.ELLIPSIS_CHARS,
				g, tempX, 4, -1, newBaseFont);
		x = newX;

		for (int i = 3, n = parts.size(); i < n; i++) {
			if ((part = parts.elementAt(i)) instanceof Image) {
				// Baseline image from vector
				img = (Image) part;
				w = img.getWidth();

				g.drawImage(img, x, 4 + ((height - w) >> 1),
						Graphics.LEFT | Graphics.TOP);

				x += w;
			} else if (part instanceof ByteIndex) {
				ByteIndex ms = (ByteIndex) part;

				int msy = 1;
				w = SpriteRegistry.getFrameWidth(ms.code);
				int frameH = SpriteRegistry.getFrameHeight(ms.code);

				// If there is too little space for the icon
				if (((maxWidth) - (padding + x + w)) < 0) {
					if ((padding + x + TextFonts.charsWidth(TextFonts.ELLIPSIS_CHARS, newBaseFont) )
							<= maxWidth) {
						TextFonts.drawLine(TextFonts.ELLIPSIS_CHARS, null, g, x,
								msy, -1, newBaseFont);
					}
					break;
				}

				if (line > frameH) {
					msy += (line - frameH) >> 1;
				}

				SpriteRegistry.drawFrame(g, ms, x, msy);
				x += w;
			} else {

				char[] titem = ((String) (parts.elementAt(i))).toCharArray();
				int mlen = TextFonts.charsWidth(titem, newBaseFont);

				if (this.focused && (this.mode == 1)) {
					g.setColor(0x5994c4);
				}

				TextFonts.drawLine(titem, TextFonts.ELLIPSIS_CHARS, g, x, 4, maxWidth - padding, newBaseFont);

				x += mlen;
			}
		}

		if (child != null) {
			g.translate(0, 3);
			// The translate is undone in finally, so later drawing and the caller keep their
			// coordinate origin even if the child's paint throws.
			try {
				child.paint(g);
			} finally {
				g.translate(0, -3);
			}
		}

		if (!expanded) {
			return;
		}
		if (extraParts != null) {
			x = padding;
			y = 4 + (line + 10);
			int d = line + 14;

			img = (Image) (extraParts.firstElement());
			g.drawImage(img, x - 1, d - (img.getHeight() >> 1), Graphics.LEFT
					| Graphics.TOP);
			// Reuses the first line's icon width so second-line text lines up with first-line
			// text.
			x += labelWidth;

			nameWidth = TextFonts
					.charsWidth(((String) extraParts.elementAt(1))
							.toCharArray(), selectedFont);
			maxWidth = mwidth - (x + nameWidth - padding);
			tempX = mwidth - (nameWidth + padding);
			TextFonts.drawLine(((String) extraParts.elementAt(1)).toCharArray(), TextFonts.ELLIPSIS_CHARS,
					g, tempX, y - (line >> 1), maxWidth - x , newBaseFont);
			for (int i = 2, n = extraParts.size(); i < n; i++) {
				char[] titem = ((String) (extraParts.elementAt(i))).toCharArray();
				int mlen = TextFonts.charsWidth(titem, newBaseFont);

				TextFonts.drawLine(titem, TextFonts.ELLIPSIS_CHARS, g, x, y
						- (line >> 1), maxWidth - x, newBaseFont);
				x += mlen;
			}

		}

	}

	/**
	 * The DisplayItem methods from here on do nothing or return fixed answers; isVisible always
	 * reports true.
	 */
	public final boolean updateState(boolean selected, String message) {
		return false;
	}

	public final String getText() {
		return null;
	}

	public final void setText(String message) {
	}

	public final void setSelected(boolean selected) {
	}

	public final void setVisible(boolean visible) {
	}

	public final boolean isVisible() {
		return true;
	}

	public final void invalidate() {
	}

	public final void setIcon(ByteIndex msIcon) {
	}
}
