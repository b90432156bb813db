/*
 * Draws a spinning loading indicator. A strip of square frames from /loader.png is cycled, and
 * each pass through the strip is drawn with a further quarter turn, centred on a translucent box
 * in the middle of the clip area. Callers step the animation with advanceFrame and then repaint.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class LoaderAnimation extends BaseCanvas {

	private int frameIndex;
	private int frameSize;
	private int frameTotal;
	private Image loaderImage;
	private int width2;
	private int height2;

	public LoaderAnimation(int width, int height) {
		super(width, height);
		width2 = width;
		height2 = height;
		try {
			loaderImage = Image.createImage("/loader.png");
			frameSize = loaderImage.getHeight();
			// Frames are square, one per image height across the width, and the count is
			// multiplied by four for the four rotations; a 240x40 strip gives 6 columns and 24
			// frames.
			frameTotal = (loaderImage.getWidth() / frameSize) * 4;
			// The backing box is 10 pixels taller than a frame.
			height2 = loaderImage.getHeight() + 10;
		} 
		catch (IOException e) {
			DebugLog.remember("**Exception loading image: " + e);
		}
	}

	public final void paint(Graphics g) { 
		GraphicsUtil.drawTranslucentBox(g, g.getClipWidth() / 2, g.getClipHeight() / 2, 
                           									width2, height2, Graphics.VCENTER | Graphics.HCENTER);
		// Splits the frame index into a column and a rotation row; with 6 columns, index 14 gives
		// column 2 and row 2, a 180 degree turn.
		int col = frameIndex % (frameTotal / 4);
		int x = col * frameSize; 
		int row = (frameIndex - col) / (frameTotal / 4);
		int trans = Sprite.TRANS_NONE;
		if (row == 1) {
		    trans = Sprite.TRANS_ROT90;
		}
		if (row == 2) {
		    trans = Sprite.TRANS_ROT180;
		}
		if (row == 3) {
		    trans = Sprite.TRANS_ROT270;
		}
		int centerX = g.getClipWidth();
		int centerY = g.getClipHeight();
		g.drawRegion(loaderImage, x, 0, frameSize, frameSize, 
			    trans, centerX / 2, centerY / 2, 
			    Graphics.VCENTER | Graphics.HCENTER);
	  }
  
	  public final void advanceFrame() {
		  // Wraps to 0 after the last rotated frame.
		  frameIndex = (frameIndex + 1) % frameTotal;
	  }
}
