package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image together with its position.
 */
public final class ImagePosition {

	/**
	 * The image assigned to this position.
	 */
	public Image image;

	/**
	 * X-position of the image.
	 */
	public int x;

	/**
	 * Y-position of the image.
	 */
	public int y;

	/**
	 * Creates a new position for the given icon.
	 */
	public ImagePosition(SpriteRegistry ms, Image image, int x, int y) {
		// The registry argument is not stored.
		this.image = image;
		this.x = x;
		this.y = y;
	}
}
