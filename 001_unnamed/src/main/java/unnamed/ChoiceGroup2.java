/*
 * Shows a vertical list of text choices beside an optional sprite frame or image, and moves a
 * selection among them with the up and down keys, skipping items whose active flag is off. Items
 * are TextHolder objects kept in a Vector in insertion order. setFocus, handleKey and setItemText
 * change their selected and active flags, and paint reads those flags to choose the color and font
 * of each row. Focus changes and up or down keys set needRepaint, which handleTouch consumes to
 * grow the dirty rectangle and report that a redraw is due. getInnerHeight measures once and keeps
 * the result.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceGroup2 extends BaseComponent {

	/**
	 * With iconField null, paint reads this image's width for every row, so it must be set before
	 * rows are painted; it is drawn while focused, and normalImage otherwise.
	 */
	public Image focusImage;
	public Image normalImage;
	/**
	 * When set, its sprite frame is drawn instead of either image, and rows sit 15 pixels apart
	 * instead of 20.
	 */
	public ByteIndex iconField;
	private ProgressListener listener;
	private boolean wrapped;
	/**
	 * Pixels between the icon and the text, and also the icon's offset from the top.
	 */
	private int gap;

	/**
	 * Set by setFocus and by up or down keys; cleared by handleTouch, which returns true only
	 * while it is set.
	 */
	private boolean needRepaint;
	private int align;
	private int padding;
	private Vector items;
	public boolean locked;
	/**
	 * Starts at 0, and setFocus and handleKey read the item at this index, so the list must hold
	 * at least one item before either is called.
	 */
	private int selectedIndex;
	/**
	 * Zero means not yet measured. Once it is nonzero, getInnerHeight returns it unchanged, so
	 * later item or focus changes do not alter the height.
	 */
	private int cachedHeight;

	public ChoiceGroup2() {
		wrapped = false;
		gap = 3;
		normalImage = null;
		focusImage = null;
		iconField = null;
		needRepaint = false;
		align = 0;
		padding = 12;
		items = new Vector();
		selectedIndex = 0;
		listener = null;
		cachedHeight = 0;
		locked = false;
	}

	public final void setListener(ProgressListener l) {
		listener = l;
	}

	/**
	 * The item's fourth flag is always false; text, checked, align and style reach the TextHolder
	 * unchanged.
	 */
	public final void addItem(String text, boolean checked, boolean matchedPart, Integer align, Integer style) {
		TextHolder item = new TextHolder(this, text, checked, false, align, style);
		items.addElement(item);
	}

	public final void setItemText(int idx, String text, boolean align, boolean highlight) {
		TextHolder item = (TextHolder) items.elementAt(idx);
		// Clearing active makes up and down skip this item and makes paint draw it in black; null
		// text keeps the old characters but still clears both flags.
		TextHolder.setSelected(item, false);
		TextHolder.setActive(item, false);
		if (text != null) {
			TextHolder.setChars(item, text.toCharArray());
		}
	}

	public final void setFocus(boolean focused) {
		// The item at selectedIndex mirrors focus, so it uses its selected font only while the
		// list has focus.
		this.focused = focused;
		needRepaint = true;
		TextHolder b = (TextHolder) items.elementAt(selectedIndex);
		TextHolder.setSelected(b, focused);
	}

	public final boolean isFocused() {
		return focused;
	}

	public final int getInnerHeight() {
		// Result is the larger of the rows' total height and the icon's height plus gap. Example
		// without an icon, with three items and a last-row font height of 14: h2 = 2 + 20 + 20 +
		// 14 = 56.
		if (cachedHeight == 0) {
			int h2 = 2;
			int n = items.size();
			int itemContentH = 0;
			for (int i = 0; i < n; i++) {
				TextHolder item = (TextHolder) items.elementAt(i);
				// Active unselected rows are measured with the max-value font, as paint draws
				// them; all other rows use the min-value font.
				if (TextHolder.isActive(item) && !TextHolder.isSelected(item)) {
					itemContentH += TextFonts.fontHeight(TextHolder.getMaxValue(item));
				} else {
					itemContentH += TextFonts.fontHeight(TextHolder.getMinValue(item));
				}
				if (i < n - 1) {
					// Every row but the last takes the item spacing, as paint steps them; the last
					// adds its own text height.
					h2 += getItemSpacing();
					itemContentH = 0;
				} else {
					h2 += itemContentH;
				}
			}
			if (iconField != null) {
				cachedHeight += SpriteRegistry.getFrameHeight(iconField.code) + gap;
			} else if (focusImage != null) {
				if (focused) {
					cachedHeight += focusImage.getHeight() + gap;
				} else {
					cachedHeight += normalImage.getHeight() + gap;
				}
			}
			if (h2 > cachedHeight) {
				cachedHeight = h2;
			}
		}
		return cachedHeight;
	}

	private int getItemSpacing() {
		return iconField != null ? 15 : 20;
	}

	public final int getInnerWidth() {
		return getAvailableWidth();
	}

	public final int getPreferredHeight(Widget hint) {
		return 0;
	}

	public final int getPreferredWidth(Widget hint) {
		return 0;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	// fire notifies the listener; up/down move the selection to the next active item
	public final boolean handleKey(int keyCode) {
		if (!enabled) {
			return false;
		}
		int keyAction = getGameAction(keyCode);
		boolean result;
		if (keyAction == Canvas.FIRE) {
			if (listener != null) {
				listener.onProgress2(0);
			}
			result = true;
			return result;
		}
		result = false;
		// At the last item DOWN returns false so the key can be handled elsewhere, after the item
		// has already been deselected unless locked.
		if (keyAction == Canvas.DOWN) {
			TextHolder lastItem = (TextHolder) items.elementAt(selectedIndex);
			if (!locked) {
				TextHolder.setSelected(lastItem, false);
			}
			if (selectedIndex == items.size() - 1) {
				return false;
			}
			result = true;
		} else if (keyAction == Canvas.UP) {
			TextHolder firstItem = (TextHolder) items.elementAt(selectedIndex);
			// UP on the last item of a list with more than one item deselects it and goes on;
			// otherwise UP at index 0 returns false and leaves the selection as it is.
			if (!(selectedIndex == items.size() - 1 && items.size() != 1)) {
				if (selectedIndex == 0) {
					return false;
				}
				TextHolder.setSelected(firstItem, false);
			} else {
				TextHolder.setSelected(firstItem, false);
			}
			result = true;
		}
		// Each search steps toward the list's end and stops at the first active item. If none is
		// found, selectedIndex stays put and result becomes false. Example: with items active,
		// inactive, inactive, index 0 and DOWN, indices 1 and 2 are skipped, so the result is
		// false and item 0 stays current.
		switch (keyAction) {
		case Canvas.UP:
			if (selectedIndex > 0) {
				int i = selectedIndex - 1;
				boolean found = false;
				while (i >= 0 && !found) {
					TextHolder item = (TextHolder) items.elementAt(i);
					if (TextHolder.isActive(item)) {
						found = true;
						selectedIndex = i;
					}
					i--;
				}
				if (!found) {
					result = false;
				}
			}
			break;
		case Canvas.DOWN:
			if (selectedIndex < items.size() - 1) {
				int i = selectedIndex + 1;
				boolean found = false;
				while (i < items.size() && !found) {
					TextHolder item = (TextHolder) items.elementAt(i);
					if (TextHolder.isActive(item)) {
						found = true;
						selectedIndex = i;
					}
					i++;
				}
				if (!found) {
					result = false;
				}
			}
			break;
		default:
			break;
		}
		// The current item is marked selected again whether or not the index moved, restoring the
		// flag cleared above.
		if (keyAction == Canvas.UP || keyAction == Canvas.DOWN) {
			TextHolder firstItem = (TextHolder) items.elementAt(selectedIndex);
			TextHolder.setSelected(firstItem, true);
			needRepaint = true;
		}
		return result;
	}

	/**
	 * Rows start at y 2 and step by getItemSpacing. Active rows use the highlight color and
	 * inactive rows black, and the icon is drawn last at padding plus gap. Without an icon, text
	 * starts at padding + image width + 2 * gap, for example 12 + 20 + 6 = 38, and gets maxWidth -
	 * 38 pixels.
	 */
	public final void paint(Graphics g) {
		int itemIndex = 0;
		int itemCount = items.size();
		int baseY = 2;
		int maxWidth = getAvailableWidth();
		while (itemIndex < itemCount) {
			TextHolder item = (TextHolder) items.elementAt(itemIndex);
			char[] nameChars = TextHolder.getChars(item);
			if (TextHolder.isActive(item)) {
				g.setColor(0x5994C4);
				if (iconField != null) {
					if (TextHolder.isSelected(item)) {
						// Active rows beside a sprite frame are clipped to 100 pixels wide.
						TextFonts.drawLine(nameChars, TextFonts.ELLIPSIS_CHARS, g, padding
								+ SpriteRegistry.getFrameWidth(iconField.code) + gap,
								baseY, 100, TextHolder.getMinValue(item));
					} else {
						TextFonts.drawLine(nameChars, TextFonts.ELLIPSIS_CHARS, g, padding
								+ SpriteRegistry.getFrameWidth(iconField.code) + gap,
								baseY, 100, TextHolder.getMaxValue(item));
					}
				} else {
					int textX = padding + focusImage.getWidth() + 2 * gap;
					TextFonts.drawLine(nameChars, TextFonts.ELLIPSIS_CHARS, g, textX, baseY, maxWidth - textX,
							TextHolder.isSelected(item) ? TextHolder.getMinValue(item) : TextHolder.getMaxValue(item));
				}
			} else {
				g.setColor(0, 0, 0);
				if (iconField != null) {
					TextFonts.drawLine(nameChars, TextFonts.ELLIPSIS_CHARS, g, padding
							+ SpriteRegistry.getFrameWidth(iconField.code) + gap,
							baseY, maxWidth - (gap + SpriteRegistry.getFrameWidth(iconField.code) + 2 * padding),
							TextHolder.getMinValue(item));
				} else {
					TextFonts.drawLine(nameChars, TextFonts.ELLIPSIS_CHARS, g, padding + focusImage.getWidth() + 2
							* gap, baseY, maxWidth - (gap + focusImage.getWidth() + padding + 10),
							TextHolder.getMinValue(item));
				}
			}
			baseY += getItemSpacing();
			itemIndex++;
		}
		if (iconField != null) {
			SpriteRegistry.drawFrame(g, iconField, gap + padding, gap);
		} else if (focusImage != null) {
			if (focused) {
				g.drawImage(focusImage, padding + gap, gap, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(this.normalImage, padding + gap, gap, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final boolean handleTouch(Rect dirty, int touchX, int touchY) {
		if (!needRepaint) {
			return false;
		}
		needRepaint = false;
		int maxWidth = getAvailableWidth();
		// Both widths come from the same call, so x is 0 whenever it returns the same value twice.
		int x = (getAvailableWidth() - maxWidth) >> 1;
		dirty.include(x + touchX, touchY, maxWidth, getInnerHeight());
		return true;
	}

	public final void invalidate() {
	}

}
