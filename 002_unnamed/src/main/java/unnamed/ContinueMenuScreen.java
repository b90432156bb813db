/*
 * Shows a titled panel with a wrapped, scrollable message above a one-entry popup menu. Keys 15
 * and 16 scroll the message, and key 17 hides the panel and passes canvas status 7 and then state
 * 4 to the controller.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Panel showing a scrollable message with a single "Continuar" menu entry.
 */
public final class ContinueMenuScreen extends TitledPanel implements ScreenListener {
	
	private WrappedText message = null;
	private RadioController controller;
	private PopupMenu menu = null;
	private Vector menuItems;
	
	public ContinueMenuScreen(String title, String str, int w, int h) {
		super(title, w, h, true);
		controller = RadioController.getInstance();
		

		menuItems = new Vector();
		menuItems.addElement(new MenuItem("Continuar", true));
		menu = new PopupMenu("Menu", menuItems, w, h);
		menu.setPosition(w / 2, h);
		
		// message fills the space between the header and the menu
		int msgHeight = h - headerHeight - menu.itemHeight;
		int msgY = headerHeight + 2;

		message = new WrappedText(str, w, msgHeight, false);
		message.setOrigin(0, msgY);
		}

	public final void handleKey(int key) {
		switch (key) {
		case 15:
			message.scrollUp();
			break;
		case 16:
			message.scrollDown();
			break;
		case 17:
			this.visible = false;
			controller.updateCanvasStatus(7);
			controller.setState(4);
			break;
		}
	}

	public final void paint(Graphics g) {
		super.paint(g);
		message.paintText(g);
		menu.paint(g);
		
	}

	public final void show() {
	}

	public final void hide() {
		
	}
}
