/*
 * Item for laying out a mix of images and wrapped text. It consumes only the FIRE game action, and
 * only while enabled and focused. It reuses selectedIndex to cache its computed height.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Item that draws mixed text and icons.
 */
public final class MixedTextItem extends ItemList2 {

	public final boolean handleKey(int action) {
		if (!enabled || !focused) {
			return false;
		}

		// Converts the key code to a game action, so FIRE is recognized on whichever key the
		// device maps to it.
		action = getGameAction(action);

		// select on keypress
		if (action == Canvas.FIRE) {
			return true;
		}

		// not selectable otherwise
		return false;
	}

	protected final void paintItems(Graphics g) {
		int lineHeight;
		int x = 0, y = 0;
		int maxWidth = getAvailableWidth();
		getAvailableHeight();

		lineHeight = TextFonts.fontHeight(null);

		if (focused) {
			g.setColor(((RgbColor) null).red, ((RgbColor) null).green, ((RgbColor) null).blue);
		}

		g.setColor(((RgbColor) null).red, ((RgbColor) null).green, ((RgbColor) null).blue);

		char[] line = null;

		int size = ((Vector) null).size();

		for (int i = 0; i < size; i++) {
			Object o = ((Vector) null).elementAt(i);

			if (o instanceof Image) {
				Image i1 = (Image)o;

				g.drawImage(i1, x, y, Graphics.LEFT | Graphics.TOP);
				x += i1.getWidth();
			}
			else {
				char[] chars = (char[])o;

				Vector lines = TextFonts.wrapLines(chars, maxWidth, null);
				int nLines = lines.size();

				for (int j = 0; j < nLines; j++) {
					line = (char[])lines.elementAt(j);
					TextFonts.drawLine(line, null, g, 0, y, -1, null);
					y += lineHeight;
				}

				x += TextFonts.charsWidth(line, null);
			}
		}
	}

	public final int getInnerWidth() {
		return getAvailableWidth();
	}

	public final int getInnerHeight() {
		// A positive selectedIndex is the height stored by an earlier call, so the wrap is done
		// only once; zero or a negative value triggers the calculation.
		if (selectedIndex > 0) {
			return selectedIndex;
		}

		int lineHeight;
		lineHeight = TextFonts.fontHeight(null);

		Vector lines = TextFonts.wrapLines(((String)((Vector) null).firstElement()).toCharArray(), getAvailableWidth(), null);
		// Height is the wrapped line count times the font height: 3 lines at 15 pixels gives 45.
		selectedIndex = lines.size()  * lineHeight;

		return selectedIndex;
	}

	public final void setFocus(boolean focus) {
		this.focused = focus;
	}
}
