/*
 * Draws a column of MenuItem labels centered on posX that slides up toward the bottom edge of the
 * clip area while opening and down past it while closing, moving two item heights per paint. The
 * selection lives in selectedIndex, and moveSelection moves the closable flag from the old item to
 * the new one. Keys 15 and 16 move the selection, and keys 13 and 14 start closing.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Sliding popup menu of MenuItem entries.
 */
public final class PopupMenu extends BaseCanvas implements ScreenListener {
	private boolean opening = false;
	private boolean closing = false;
	private boolean opened = false;
	private boolean selectedOnly = false;
	private Vector items;
	public int itemHeight;
	public int selectedIndex = 0;

	public PopupMenu(String title, Vector v, int width, int height) {
		super(width, height);

		items = v;
		
		Font font = TextUtils.fontPlain;

		// assign a proper height for this menu items
		if (width > 292) {
			itemHeight = 32;
		} else if (width > 208) {
			itemHeight = 24;
		} else {
			itemHeight = 16;
		}

		if (v != null) {
			// The height is one row less than the item count, e.g. 3 items at 24 give 48. An empty
			// Vector gives a negative value, which setHeight rejects with
			// IllegalArgumentException.
			setHeight((v.size() * itemHeight) - itemHeight);

			int maxWidth = 0;
			Enumeration items;

			// calculate width based on most wide item
			if ((items = v.elements()) != null) {
				while (items.hasMoreElements()) {
					MenuItem mi = (MenuItem) items.nextElement();

					maxWidth = (font.stringWidth(mi.label) > maxWidth)
							? font.stringWidth(mi.label) : maxWidth;
				}
			}

			// The width becomes the widest label plus 2, replacing the width passed in, unless
			// every label measures 0.
			if (maxWidth > 0) {
				setWidth(maxWidth + 2);
			}
		}
	}

	public final void handleKey(int key) {
		switch (key) {
		case 15:
			selectNext();
			break;
		case 16:
			selectPrevious();
			break;
		case 13:
		case 14:
			startClosing();
			break;
		}
	}

	public final void paint(Graphics g) {
		if (opening || closing) {
			if (opening) {
				movePosition(0, -itemHeight * 2);

				// Opening ends once the top reaches clip height minus menu height, and the menu
				// then snaps there to undo any overshoot from the two-row step.
				if (posY <= (g.getClipHeight() - height)) {
					opening = false;
					opened = true;
				}

				if (posY <= (g.getClipHeight() - height)) {
					setPosition(posX, (g.getClipHeight() - height));
				}
			} else if (closing) {
				movePosition(0, (itemHeight * 2));

				// Each closing frame also steps the selection twice toward index 0.
				selectNext();
				selectNext();

				if (posY >= g.getClipHeight()) {
					closing = false;

					setPosition(posX, g.getClipHeight());
				}
			}

		}

		g.setFont(TextUtils.fontPlain);

		int rh = itemHeight;

		if (items != null) {
			int count = 0;

			for (Enumeration menuItems = items.elements();
					menuItems.hasMoreElements(); ) {

				MenuItem mi = (MenuItem) menuItems.nextElement();

				// change item rect background color
				if (opening || closing || opened) {
					g.setColor(0x000000);
					// Item count is drawn at posY + rh * (count - 1), so the first row sits one
					// item height above posY.
					g.fillRect(posX - (width / 2), posY + (rh * count) - rh,
							width, rh);
					g.setColor(0x222222);
					g.drawRect(posX - (width / 2), posY + (rh * count) - rh,
							width, rh);
				}

				// highlighted item gets a shadow and an orange label
				if ((mi.closable && opened) || (selectedOnly && !opened)) {
					g.setColor(0x222222);
					g.drawString(mi.label, posX + 1, posY + (rh * count) - rh
							+ 1 + 1, Graphics.HCENTER | Graphics.TOP);
					g.setColor(0xFF8C00);
				} else {
					g.setColor(0xFFFFFF);
				}

				g.drawString(mi.label, posX, posY + (rh * count) - rh + 1,
						Graphics.HCENTER | Graphics.TOP);

				count++;
			}
		}
	}

	private void startClosing() {
		closing = true;
		opened = false;
	}

	private boolean selectNext() {
		return moveSelection(true);
	}

	private boolean selectPrevious() {
		return moveSelection(false);
	}

	/**
	 * Moves the selected index: down the list when next is false,
	 * up the list when next is true.
	 *
	 * @param next
	 *
	 * @return whether the selection changed
	 */
	private boolean moveSelection(boolean next) {
		if (items != null) {
			int itemCount = items.size();

			// Each branch stops at the list ends, e.g. with 3 items index 2 cannot increase and
			// index 0 cannot decrease, and both cases return false.
			if (!next && (selectedIndex < (itemCount - 1))) { // Select
																// next
																// item
				// take item off selection
				MenuItem itemi = (MenuItem) items.elementAt(selectedIndex);

				itemi.closable = false;

				++selectedIndex;

				itemi = (MenuItem) items.elementAt(selectedIndex);
				itemi.closable = true;

				return true;
			} else if (!next || (selectedIndex <= 0)) {
				return false;
			} else { // Select previous item
				// take item off selection
				MenuItem itemi = (MenuItem) items.elementAt(selectedIndex);

				itemi.closable = false;

				--selectedIndex;

				itemi = (MenuItem) items.elementAt(selectedIndex);
				itemi.closable = true;
			}

			return true;
		} else {
			return false;
		}
	}

	public final void show() {
	}

	public final void unfocus() {
	}

	public final void hide() {
		
	}
}
