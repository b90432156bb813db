package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for positioned, sized drawable elements.
 */
public abstract class BaseCanvas extends Canvas {
	public int posX;
	public int posY;
	public int width;
	public int height;
	public boolean focused = false;
	public boolean repaintPending = false;
	public MainMenuScreen mainMenu = null;

	public RadioController app;
	public boolean visible = true;

	/**
	 * @param w
	 * @param h
	 */
	public BaseCanvas(int w, int h) {
	    // Sizes go through the setters, so a negative width or height throws
	    // IllegalArgumentException from the constructor.
	    setWidth(w);
	    setHeight(h);
	}

	/**
	 * 
	 * @param posX
	 * @param posY
	 */
	public final void setPosition(int posX, int posY) {
		this.posX = posX;
		this.posY = posY;
		
	}

	/**
	 * Moves the element by the given offsets.
	 * 
	 * @param posX
	 * @param posY
	 */
	public final void movePosition(int posX, int posY) {
		// The arguments are offsets added to the current position, not absolute coordinates.
		this.posX += posX;
		this.posY += posY;
	}

	/**
	 * Get the element width
	 * 
	 * @return int
	 */
	public final int getWidth() {
		return width;
	}

	/**
	 * Get the element height
	 * 
	 * @return int
	 */
	public final int getHeight() {
		return height;
	}

	
	/**
	 * Sets the visibility flag.
	 * 
	 * @param visible
	 */
	public final void setLoading(boolean visible) {
		// Only the visibility flag changes; nothing is repainted here.
		this.visible = visible;
	}

	public abstract void paint(javax.microedition.lcdui.Graphics g);

	
	
	/**
	 * @param w non-negative width
	 */
	public final void setWidth(int w) {
		// Zero is accepted; only negative values are rejected.
		if (w < 0) {
			throw new IllegalArgumentException();
		}

		this.width = w;
	}

	/**
	 * @param h non-negative height
	 */
	public final void setHeight(int h) {
		if (h < 0) {
			throw new IllegalArgumentException();
		}

		this.height = h;
	}
}
