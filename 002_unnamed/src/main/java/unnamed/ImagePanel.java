/*
 * Shows one image centred on a black background, in a canvas sized to the image itself.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImagePanel extends BaseCanvas {
	
	private Image image;
	
	public ImagePanel(Image image){
		super(image.getWidth(), image.getHeight());
		this.image = image;
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		// Centring uses the clip size, so a 240 by 320 clip puts the image centre at 120, 160.
		g.drawImage(this.image, g.getClipWidth()/2, g.getClipHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
	}
}
