/*
 * Draws a header above a child component and forwards input and state queries to that child. The
 * header is a top bar of a mirrored corner image and a repeated bar image. When caption text is
 * set, a caption row follows with a title, an optional subtitle, an optional sprite frame or
 * prefix image, and an optional right-hand image. The child is painted below with the graphics
 * origin shifted by the header height, and handleTouch and getPreferredHeight use that same
 * offset. The static corner, bar and arrow images must be assigned before painting or measuring.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TitledContainer extends BaseComponent {

	public static Image cornerImage;
	public static Image barImage;
	public static Image arrowImage;

	/**
	 * Null hides the whole caption row, which shrinks the header to the bar alone.
	 */
	private char[] text;
	private char[] subText;
	private int rowHeight;

	/**
	 * Right-hand image in the caption row; its width is kept clear of the caption text.
	 */
	public Image image = null;
	public Image leadingImage = null;

	public BaseComponent child;

	public boolean highlighted;
	public ByteIndex inputField;
	public Image prefixImage;

	/**
	 * The body must be a ScrollableItemList or the cast throws ClassCastException; the
	 * one-argument constructor skips the cast and leaves the caption null.
	 */
	public TitledContainer(String captionChars, String subText, BaseComponent body) {
		this.rowHeight = 45;
		this.inputField = null;
		this.prefixImage = null;
		this.highlighted = false;

		this.text = captionChars != null ? captionChars.toCharArray() : null;
		this.subText = subText != null ? subText.toCharArray() : null;
		this.child = body;
		this.child.parent = this;
		((ScrollableItemList) this.child).drawSideCaps = false;
	}

	public TitledContainer(BaseComponent body) {
		this.rowHeight = 45;
		this.inputField = null;
		this.prefixImage = null;
		this.highlighted = false;

		this.child = body;
		this.child.parent = this;
	}

	public final void setText(String label) {
		// setText also casts the child, so it has the same requirement as the three-argument
		// constructor.
		this.text = label != null ? label.toCharArray() : null;
		((ScrollableItemList) this.child).drawSideCaps = false;
	}

	public final void setSubText(String subtext) {
		this.subText = subtext != null ? subtext.toCharArray() : null;
	}

	public final boolean handleKey(int dir) {
		return child.handleKey(dir);
	}

	public final int getInnerHeight() {
		return getAvailableHeight();
	}

	public final int getInnerWidth() {
		return getAvailableWidth();
	}

	public final int getPreferredHeight(Widget hint) {
		// Header height is bar height minus arrow height, plus rowHeight + 2 when a caption is
		// set. With a 12 pixel bar, a 4 pixel arrow and a caption, that is 12 - 4 + 47 = 55, so
		// the child gets the available height minus 55.
		return getAvailableHeight()
				- (barImage.getHeight() - arrowImage.getHeight() + ((text == null) ? 0 : (rowHeight + 2)));
	}

	public final int getPreferredWidth(Widget hint) {
		return getAvailableWidth();
	}

	public final void reset2() {
		child.reset2();
	}

	public final void paint(Graphics g) {
		int width = getAvailableWidth();
		int height = getAvailableHeight();
		int cornerW = cornerImage.getWidth();
		int cornerH = cornerImage.getHeight();
		int bodyInnerW = width - 8;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.drawImage(cornerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(cornerImage, 0, 0, cornerW, cornerH, Sprite.TRANS_MIRROR, width - cornerW, 0,
				Graphics.TOP | Graphics.LEFT);
		int i = cornerW;
		int endX = width - cornerW;
		// The bar image is drawn at every x between the two corners, advancing one pixel at a time
		// whatever its width.
		while (i < endX) {
			g.drawImage(barImage, i, 0, Graphics.TOP | Graphics.LEFT);
			i++;
		}
		int arrowW = arrowImage.getWidth();
		int arrowH = arrowImage.getHeight();
		// The caption row starts where the arrow's bottom lines up with the bar's bottom.
		int arrowTop = 0 + (barImage.getHeight() - arrowH);
		int rowY = arrowTop;
		if (text != null) {
			g.setColor(0x5994C4);
			g.fillRect(2, rowY, arrowW, arrowH);
			g.fillRect(width - arrowW - 2, rowY, arrowW, arrowH);
			g.drawRegion(arrowImage, 0, 0, arrowW, arrowH, Sprite.TRANS_MIRROR_ROT90, 2, rowY,
					Graphics.TOP | Graphics.LEFT);
			g.drawRegion(arrowImage, 0, 0, arrowW, arrowH, Sprite.TRANS_MIRROR_ROT180, width - arrowW - 2, rowY,
					Graphics.TOP | Graphics.LEFT);
			// Two-pixel side strips run down the caption row height plus the arrow height, joining
			// the arrows to the row.
			g.fillRect(0, rowY, 2, rowHeight + arrowH);
			g.fillRect(width - 2, rowY, 2, rowHeight + arrowH);
			rowY += 2;
			g.setColor(0xDBE8F7);
			// The rounded box starts 2 pixels lower, 4 pixels from the left, and is width - 8
			// wide.
			g.fillRoundRect(4, rowY, bodyInnerW, rowHeight, 5, 5);
			int filtW = image == null ? 0 : image.getWidth();
			int filtH = image == null ? 0 : image.getHeight();
			int scrollInset = 9;
			int xPad = 8;
			int headerH = TextFonts.fontHeight(TextFonts.SIZE_SMALL_BOLD);
			int subH = TextFonts.fontHeight(TextFonts.SIZE_SMALL_PLAIN);
			if (subText == null) {
				// Single title line centered in the row: with rowHeight 45 and a bold font height
				// of 15, textY is rowY + 15.
				int textY = rowY + (rowHeight - headerH >> 1);
				g.setColor(0);
				if (inputField == null) {
					TextFonts.drawLine(text, TextFonts.ELLIPSIS_CHARS, g, scrollInset, textY,
							bodyInnerW - (filtW + scrollInset + xPad), TextFonts.SIZE_SMALL_BOLD);
				} else {
					SpriteRegistry.drawFrame(g, inputField, scrollInset, textY);
					int fw = SpriteRegistry.getFrameWidth(inputField.code);
					TextFonts.drawLine(text, TextFonts.ELLIPSIS_CHARS, g, fw + scrollInset, textY + 2,
							bodyInnerW - (fw + scrollInset), TextFonts.SIZE_SMALL_BOLD);
				}
			} else {
				// Two lines split the leftover height into thirds. With rowHeight 45, a title
				// height of 15 and a subtitle height of 13, gap is 5, so the title sits at rowY +
				// 5 and the subtitle at rowY + 25.
				int gap = (rowHeight - headerH - subH) / 3;
				int ty = rowY + gap;
				g.setColor(0);
				if (inputField == null) {
					TextFonts.drawLine(text, null, g, scrollInset, ty, bodyInnerW - scrollInset - filtW,
							TextFonts.SIZE_SMALL_BOLD);
				} else {
					int fw = SpriteRegistry.getFrameWidth(inputField.code);
					int startX;
					int clipBase;
					// The prefix image comes first, then the sprite frame, then the text; without
					// a prefix image the frame starts at x 11.
					if (prefixImage != null) {
						g.drawImage(prefixImage, scrollInset, ty + 2, Graphics.TOP | Graphics.LEFT);
						clipBase = scrollInset + prefixImage.getWidth() + 2;
						startX = clipBase + fw;
					} else {
						clipBase = 11;
						startX = clipBase + fw;
					}
					SpriteRegistry.drawFrame(g, inputField, clipBase, ty + 2);
					TextFonts.drawLine(text, TextFonts.ELLIPSIS_CHARS, g, startX,
							ty + 2, bodyInnerW - filtW - startX - 11, TextFonts.SIZE_SMALL_BOLD);
				}
				ty += headerH + gap;
				if (leadingImage != null) {
					g.drawImage(leadingImage, scrollInset, ty, Graphics.TOP | Graphics.LEFT);
					TextFonts.drawAligned(subText, TextFonts.ELLIPSIS_CHARS, g, scrollInset + leadingImage.getWidth() + 5,
							ty, bodyInnerW - (leadingImage.getWidth() + 5) - filtW - 4 - 5 - 10 - 8, 30,
							TextFonts.SIZE_SMALL_PLAIN);
				} else if (image != null) {
					TextFonts.drawAligned(subText, TextFonts.ELLIPSIS_CHARS, g, scrollInset, ty,
							bodyInnerW - scrollInset - filtW - 8 - 2, 30, TextFonts.SIZE_SMALL_PLAIN);
				} else {
					TextFonts.drawLine(subText, TextFonts.ELLIPSIS_CHARS, g, scrollInset, ty, bodyInnerW - scrollInset,
							TextFonts.SIZE_SMALL_PLAIN);
				}
			}
			// The image sits 8 pixels inside the box's right end and is centered vertically in the
			// row. highlighted surrounds it with two rounded layers, 3 and 2 pixels wider on each
			// side.
			if (image != null) {
				int imgX = image == null ? 0 : bodyInnerW - filtW - 8;
				int imgY = rowHeight - filtH >> 1;
				if (highlighted) {
					g.setColor(0xB4B4B4);
					g.fillRoundRect(imgX - 3, (rowY + imgY) - 3, filtW + 6, filtH + 6, 8, 8);
					g.setColor(0xFFFFFF);
					g.fillRoundRect(imgX - 2, (rowY + imgY) - 2, filtW + 4, filtH + 4, 8, 8);
				}
				g.drawImage(image, imgX, rowY + imgY, Graphics.TOP | Graphics.LEFT);
			}
			// rowY now equals the header height used by getPreferredHeight and handleTouch, and
			// becomes the child's origin.
			rowY += rowHeight;
		}
		// Restoring the translation in finally keeps g unshifted for later drawing even if the
		// child throws.
		g.translate(0, rowY);
		try {
			child.paint(g);
		} finally {
			g.translate(0, -rowY);
		}
	}

	public final boolean handleTouch(Rect dirty, int touchX, int touchY) {
		// The y position moves down by the same header height that paint uses, so the child sees
		// its own coordinates.
		int bodyBasePos = touchY
				+ (barImage.getHeight() - arrowImage.getHeight() + ((text == null) ? 0 : (rowHeight + 2)));
		return child.handleTouch(dirty, touchX, bodyBasePos);
	}

	public final void invalidate() {
		try {
			// Any Throwable from the child's invalidate is swallowed.
			child.invalidate();
		} catch (Throwable t) {
		}
	}

	public final boolean isDirty() {
		return child.isDirty();
	}
}
