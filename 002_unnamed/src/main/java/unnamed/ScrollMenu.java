package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * Horizontal menu with the main sections. Shows the selected item between its neighbours
 * and notifies the app controller when an item is chosen.
 */
public final class ScrollMenu extends BaseCanvas {
	
	private RadioController controller = null;
	/**
	 * Holds the most recently built menu; getInstance returns null until one exists.
	 */
	private static ScrollMenu instance = null;
	
	//Main menu options
	private final static String[] items = {
		"Ideas Radio",  "Estaciones", "Mi Estación",
		"Lo Nuevo", "Historial",
		"Búsquedas", "Mis Listas"
	};

	private static final Font font = TextUtils.fontBoldLarge;
	private static final Font selectedFont = TextUtils.fontBoldMedium;
	
	// the item actually selected
	public int selectedIndex = 0;
	public boolean focused2 = false;
	
	public static int getItemHeight(){
		// Four pixels of padding are added; the constructor uses the same height for the panel.
		return font.getHeight()+4;
	}
	

	public ScrollMenu(int width, int height){
		super(width, height);
		// The passed height is ignored; the bar is always one text line high.
		super.height = font.getHeight()+4;
		this.controller = RadioController.getInstance();
		instance = this;
	}
	
	
	public static ScrollMenu getInstance(){
		return instance;
	}
	
	
	public final void paint(Graphics g){
		int textWidth;
		String selectedItem;
		int textX, textY;
		
		try{
			// Get the real text to draw:
			int prevItem = (this.selectedIndex == 0) ? ScrollMenu.items.length-1 : this.selectedIndex - 1;
			int nextItem = (this.selectedIndex == ScrollMenu.items.length-1) ? 0 : this.selectedIndex + 1;
	
			// Draw the background
			g.setColor(0);
			g.fillRect(0, 0, super.width, super.height);
			
			/* define new coordinates to draw the text */
			selectedItem = ScrollMenu.items[this.selectedIndex];
			textWidth = font.stringWidth(selectedItem);
			textY = font.getBaselinePosition()+2;
			
			// Neighbours are placed 8 px out from the selected text's edges, measured with the
			// larger font so they don't overlap it.
			textX = (super.width>>1) - (textWidth>>1) - 8;
			g.setFont(selectedFont);
			g.setColor(0x00808080);
			g.drawString(ScrollMenu.items[prevItem], textX, textY, Graphics.RIGHT | Graphics.BASELINE);
	
			textX = (super.width>>1) + (textWidth>>1) + 8;
			g.drawString(ScrollMenu.items[nextItem], textX, textY, Graphics.LEFT | Graphics.BASELINE);
	
			g.setFont(font);
			// Without focus the selected item keeps the grey used for its neighbours.
			if (this.focused2)
				g.setColor(0x00FFFFFF);
			g.drawString(selectedItem, super.width>>1, textY, Graphics.HCENTER | Graphics.BASELINE);
		} catch (Exception e){
            DebugLog.remember("**scroll menu ex: "+e);
		}
	}
	
	
	/* 
	 * Handles the key codes: previous item, next item and select
	 */
	public final void handleKey(int e) {
		switch (e) {
			// Key code 13 goes back, 14 forward, 17 opens the section at the current index.
			case 13:
				this.selectPrevious();
				break;
				
			case 14:
				this.selectNext();
				break;

			case 17:
				this.controller.openSection(this.selectedIndex);
				break;
	
			default:
				break;
		}
	}

	
	/*
	 * Selects the previous item in the Menu, wrapping to the last one
	 */
	private void selectPrevious() {
		if (this.selectedIndex > 0)
			this.selectedIndex--;
		else
			this.selectedIndex = ScrollMenu.items.length - 1;
	}
	
	/*
	 * Selects the next item in the Menu, wrapping to the first one
	 */
	private void selectNext() {
		if (this.selectedIndex < ScrollMenu.items.length - 1)
			this.selectedIndex++;
		else
			this.selectedIndex = 0;
	}
}
