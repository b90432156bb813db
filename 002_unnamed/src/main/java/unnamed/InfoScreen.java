/*
 * Shows a titled panel with a scrollable wrapped text and a single close entry at the bottom. It
 * reacts to three key codes: 15 scrolls the text up, 16 scrolls it down, and 17 clears visible and
 * asks the controller to repaint the canvas.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class InfoScreen extends TitledPanel implements ScreenListener {

    private RadioController midlet;
	private WrappedText textPanel = null;
	private PopupMenu closeMenu;
	private Vector menuItems;

    public InfoScreen(String str, String details, int width, int height) {
        super(str, width, height, true);
		midlet = RadioController.getInstance();
		menuItems = new Vector();
        menuItems.addElement(new MenuItem("Cerrar", true));
        closeMenu = new PopupMenu("Cerrar", menuItems, width, height);
        closeMenu.setPosition(width / 2, height);
		// Text fills the height left between the header and one menu row; for example, a height of
		// 200, a header of 20 and an item height of 18 give 162.
		int textHeight = height - super.headerHeight - closeMenu.itemHeight;
        int textTop = super.headerHeight + 2;
		textPanel = new WrappedText(details, width, textHeight, false);
		textPanel.setOrigin(0, textTop);
    }
    
    public final void handleKey(int keyCode) {
    	switch(keyCode){
    		case 15:
				textPanel.scrollUp();
    			break;
    		case 16:
				textPanel.scrollDown();
    			break;
    		case 17:
				visible = false;
				midlet.refreshCanvas();
    			break;
    		default:
    	}
    }
    
    public final void paint(Graphics g) {
        super.paint(g);
        textPanel.paintText(g);
		closeMenu.paint(g);
    }
    
    /**
     * show and hide do nothing; closing works only through key 17 clearing visible.
     */
    public final void show() {
    }

    public final void hide() {
    }
}
