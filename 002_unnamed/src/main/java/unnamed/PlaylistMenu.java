package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Menú contextual de la lista de géneros.
 */
public final class PlaylistMenu extends BaseScreen {
	
	// Indice del elemento seleccionado
	private int selectedIndex = 0;
	
	// Altura del item del menu
	private int itemHeight = TextUtils.fontBoldSmall.getHeight();
	
	// Componente que maneja los eventos de este menu
	private MyMixScreen owner = null;

	/**
	 * Constructor
	 */
	public PlaylistMenu(Graphics g, ScreenListener listener, MyMixScreen max) {
		// Necesitamos el listener para enviarle las ordenes
		super(g, listener);

		// Room for four rows plus padding; rows are in fact spaced itemHeight + 2 apart.
		height = itemHeight * 4 + 12;
		
		// El origen está fijo
		posY = originY = (g.getClipHeight() - height) / 2;
		
		owner = max;
	}
	
	
	public final void paint(Graphics g) {
		super.paint(g);
		
		// El origen está fijo
		int x = originX+4;
		int y = originY+2;
		int color;
		
		color =  (selectedIndex == 0)?0xffffff:0x808080;
		g.setFont(TextUtils.fontBoldSmall);
		g.setColor(color);
		g.drawString("Expandir/Contraer", x, y, Graphics.TOP | Graphics.LEFT);
		y += itemHeight + 2;

		color =  (selectedIndex == 1)?0xffffff:0x808080;
		g.setColor(color);
		g.drawString("Marcar", x, y, Graphics.TOP | Graphics.LEFT);

		y += itemHeight + 2;
		color =  (selectedIndex == 2)?0xffffff:0x808080;
		g.setColor(color);
		g.drawString("Reproducir", x, y, Graphics.TOP | Graphics.LEFT);

		y += itemHeight + 2;
		GraphicsUtil.drawButton(g, "Cerrar", x, y, Graphics.TOP | Graphics.LEFT, selectedIndex==3);
	}

	public final void handleKey(int key) {
		
		// Up/left and down/right both move the selection; the wrap at the end keeps the index
		// between 0 and 3.
		switch (key) {
		case 13:
			selectedIndex--;
			break;
		case 14:
			selectedIndex++;
			break;
		case 15:
			selectedIndex--;
			break;
		case 16:
			selectedIndex++;
			break;	
		case 17:
			// Ejecuta
			if (selectedIndex == 2) {
				// "Reproducir" closes the menu, sends key -1 to the listener, turns off loading,
				// then reloads the channel, in that order.
				listener.unfocus();
				listener.handleKey(-1);
				listener.setLoading(false);
				controller.reloadChannel();
				controller.updateCanvasStatus(0);
			}
			// Expande o contrae el elemento seleccionado
			else if (selectedIndex == 0) {
				owner.expandOrCollapse();
			}
			// Marca el elemento seleccionado
			else if (selectedIndex == 1) {
				owner.markSelected();
			}
			// Cierra el menú
			else if (selectedIndex == 3)
				listener.unfocus();
			break;
		}
		
		// Wraps around, e.g. going up from 0 lands on 3 (Cerrar).
		if (selectedIndex > 3)
			selectedIndex = 0;
		else if (selectedIndex < 0)
			selectedIndex = 3;
	}
}
