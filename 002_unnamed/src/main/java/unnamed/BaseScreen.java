/*
 * Lays out a dialog panel centered in the clip area of the Graphics given at construction, and
 * paints it as a black rounded rectangle with a grey outline over a translucent shadow box.
 * Subclasses place their content from originX and originY, which the constructor sets to the
 * centered top-left corner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Centered dialog panel with a rounded border.
 */
public abstract class BaseScreen extends BaseCanvas {

	public int marginX;
	public int marginY;
	public int originX = 0;
	public int originY = 0;
	public ScreenListener listener = null;
	public static String pcid = "0";

	public RadioController controller;

	public static final int titleHeight;

	static {
		TextUtils.fontSmall.getHeight();
		titleHeight = TextUtils.fontBoldSmall.getHeight();
	}

	/**
	 * @param gc
	 * @param sl
	 */
	public BaseScreen(Graphics gc, ScreenListener sl) {
		super(0, 0);

		this.listener = sl;

		// Clips up to 240 wide get a panel three quarters as wide, e.g. 240 gives 180; wider clips
		// get a fixed 220.
		if (gc.getClipWidth() <= 240) {
			width = (gc.getClipWidth() * 3) / 4;
		} else {
			width = 220;
		}

		height = (gc.getClipHeight() * 1) / 2;
		posX = originX = (gc.getClipWidth() - width) / 2;
		posY = originY = (gc.getClipHeight() - height) / 2;

		this.controller = RadioController.getInstance();
	}

	public void paint(Graphics g) {

		// The shadow box starts 2 left of and 2 below the panel and is 4 larger each way.
		int origin2X 	= posX - 2;
		int origin2Y 	= posY + 2;
		int extWidth 	= width + (2 * 2);
		int extHeight 	= height + (2 * 2);

		int arc = 8;

		// border shadow
		GraphicsUtil.drawTranslucentBox(g, origin2X, origin2Y, extWidth, extHeight, Graphics.TOP | Graphics.LEFT);

		// draw inner rect
		g.setColor(0x000000);
		g.fillRoundRect(posX, posY, width, height, arc, arc);

		// border effects
		g.setColor(0x666666);
		g.drawRoundRect(posX, posY, width, height, arc, arc);
	}
}
