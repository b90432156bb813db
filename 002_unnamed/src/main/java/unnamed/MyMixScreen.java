package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * En esta pantalla el usuario podrá seleccionar de una lista de géneros cuales
 * quiere en su canal. Al salir la selección se manda al servidor.
 */
public final class MyMixScreen extends TitledPanel {
	
	// Modo de la pantalla
	private int mode = 0;
	
	// Opciones de ajustes
	private ScrollMenu scrollMenu = null;
	
	// Lista de todos los géneros del servidor.
	private GenreList serverPlaylist = null;
	
	// Controles que muestran y permiten manipular la lista de géneros
	private CheckTreeView playlistView = null;

	// Menu contextual de la lista
	private PlaylistMenu menu = null;
	
	// Imagen que se dibuja al pie de la pantalla
	private Image logoImage = null;
	
	// Indica si se modificó la selección de algo
	private boolean modified = false;
	
	/**
	 * Built only when the genre list could not be fetched; paint() draws it until playlistView
	 * exists.
	 */
	private WrappedText messageBox = null;
	
	/**
	 * Prepara la pantalla con la lista de géneros que se puede escuchar.
	 */
	public MyMixScreen(String title, int width, int height, boolean hasHeader)
	{
		super(title, width, height, hasHeader);

		// Every later use of app assumes this succeeds.
		app = RadioController.getInstance();
		scrollMenu = ScrollMenu.getInstance();
		
		// A missing or unreadable logo is tolerated; paint() and loadPlaylist() both check
		// logoImage for null.
		try {
			logoImage = Image.createImage("/mymix.png");
		}
		catch (Exception e) {}
		
		// A null list leaves playlistView null, and paint() then retries the fetch on every
		// repaint.
		serverPlaylist = app.getGenres();
		if (serverPlaylist != null) {
			loadPlaylist(serverPlaylist);
		}
		else {
			String msg = "No se logró obtener la información del servidor de música. Por favor revise sus ajustes de conexión a Internet.";
			int msgW = width;
			// The message fills the area below the header and starts 2 pixels under it.
			int msgH = height - headerHeight;
			int msgX = 0;
			int msgY = headerHeight + 2;
			
			messageBox = new WrappedText(msg, msgW, msgH, false);
			messageBox.setOrigin(msgX, msgY);
		}
	}
	
	
	/* (non-Javadoc)
	 * @see unnamed.TitledPanel#paint(javax.microedition.lcdui.Graphics)
	 */
	public final void paint(Graphics g) {
		// Dibuja el título de la pantalla
		super.paint(g);
		
		g.setColor(0xffffff);

		// Retrying here means a late server answer replaces the error text on the next repaint
		// without reopening the screen.
		if (playlistView != null)
			playlistView.paint(g);
		else {
			// Insertar si volvimos a obtener los datos
			serverPlaylist = app.getGenres();
			if (serverPlaylist != null) {
				loadPlaylist(serverPlaylist);
			}
			
			// Pinta aviso de error
			if (messageBox!=null)
				messageBox.paintText(g);
		}
		
		// Centred 8 pixels above the bottom edge, so its half height is subtracted from the y
		// coordinate.
		if (logoImage != null)
			g.drawImage(logoImage,
					width/2,
					height - logoImage.getHeight() / 2 - 8,
					Graphics.VCENTER | Graphics.HCENTER);
		

		// The context menu is created lazily from the current Graphics and dropped when not
		// pending, so each opening starts at its first item.
		if (super.repaintPending) {
			if (menu==null)
				menu = new PlaylistMenu(g, this, this);
			menu.paint(g);
		}
		else if (menu != null)
			menu =null;			


		// The same lazy create-and-drop pattern applies to the main menu overlay while the screen is
		// focused.
		if (focused) {
			if (mainMenu == null)
			    mainMenu = new MainMenuScreen(g, this);
			mainMenu.paint(g);
		}
		else if (mainMenu != null)
			mainMenu = null;
	}

	public final void handleKey(int key) {
		System.out.println("KEY PRESSED IN MY MIX "+key);
		
		// Key 20 shows the screen before the usual routing, whatever the mode.
		if (key == 20)
			show();
			
		// menu is only non-null after a paint while pending; a key arriving before that paint
		// would reach a null menu.
		if (super.repaintPending)
			menu.handleKey(key);
		else
		if (focused) {
			if (mainMenu != null)
				mainMenu.handleKey(key);
		}
		else
		if (mode==0) {
			// Mode 0 means the scroll menu has the keys; up or down moves focus into the list
			// (mode 1).
			switch (key) {
			case 15:
				scrollMenu.selectedIndex = 2;
				mode = 1;					
				break;

			case 16:
				scrollMenu.selectedIndex = 2;
				mode = 1;					
				break;
				
			// Selection is sent only if something changed and the list exists, then the flag is
			// reset.
			case 17:
				// Si se modificó el playlist se debe salvar			
				if (modified && playlistView != null)
					app.setGenreSelection(getSelectedSongs());
				modified = false;
				visible = false;
			// Case 17 falls through on purpose, so scrollMenu also receives the key after saving.
			default:
				scrollMenu.handleKey(key);
			    break;
			}			
		}
		else {
			// Mode 1 means the list has the keys; going past either end returns focus to scrollMenu.
			switch (key) {
			case 15:
				if (playlistView != null) {
					if (playlistView.isAtFirst())
						mode = 0;
					else
						playlistView.selectPrevious();
				}
				break;
			case 16:
				if (playlistView != null) {
					if (playlistView.isAtLast())
						mode = 0;
					else
						playlistView.selectNext();
				}
				break;
			case 17:
				if (playlistView != null) {
					// On an expanded group, the action key opens the context menu instead of
					// toggling the check.
					if (playlistView.isSelectedExpanded()) {
						focus();					
					}
					else {
						playlistView.activateSelected();
						modified = true;
					}
				}
				break;
			default:
				break;						
			}
		}
		
		// scrollMenu.focused2 is kept in step with mode after every key.
		if (mode==0) {
			scrollMenu.focused2 = true;						
		}
		else
			scrollMenu.focused2 = false;			
	}
	
	/**
	 * Crea los controles necesarios para mostrar los géneros en la pantalla.
	 */
	private void loadPlaylist(GenreList genres)
	{
		try {
			Enumeration items = null;
			
			if (genres != null)
				items = genres.elements();
			
			// The view is created only when there are elements and is shortened to leave room for
			// the logo.
			if (items != null) {
				if (logoImage != null)
					playlistView = new CheckTreeView(posX, headerHeight,
							          width, height - headerHeight - logoImage.getHeight() - 8, 1);
				else
					playlistView = new CheckTreeView(posX, headerHeight,
							          width, height - headerHeight, 1);
				playlistView.setOwner(this);
			}
			
			// La lógica para desplegar subgrupos de géneros recae en la vista.
			while (items != null && items.hasMoreElements()) {
				CachedEntry item = (CachedEntry)items.nextElement();
				String mainGroup = item.url;
				String groupID = item.key;
				// An entry with a null or empty url is a main group; the others are reached only
				// through getGroup of their parent.
				boolean maingroup = (mainGroup==null || mainGroup.compareTo("") == 0)?true: false;
				
				// Si es grupo secundario ignóralo
				if (!maingroup)
					continue;
				
				// Busca si tiene subgrupos
				Enumeration subgroups = genres.getGroup(groupID);
				
				boolean expandable = (subgroups != null && subgroups.hasMoreElements())?true: false;
				
				// Grupo principal
				playlistView.addItem(item.label, item.active, expandable, Integer.parseInt(groupID), -1, null);
				
				// Subgrupo, si lo hay
				while (subgroups!=null && subgroups.hasMoreElements()) {
					CachedEntry subitem = (CachedEntry)subgroups.nextElement();
					// Subitems carry their parent's id and can't expand themselves.
					playlistView.addItem(subitem.label, subitem.active, false, Integer.parseInt(subitem.key), Integer.parseInt(groupID), null);
				}
			}
		}
		catch (Exception ex) {
			DebugLog.remember("**Ex playlist screen "+ex);
		}
	}
	
	
	/**
	 * Hace un Vector con la información de todos las opciones seleccionadas en
	 * el playlist. Es la orden de guardado.
	 */
	private Vector getSelectedSongs()
	{
		// Null when no list was built.
		if (playlistView == null)
			return null;
			
		return playlistView.getCheckedIds();
	}
	
	
	// Comandos del menu de contexto
	public final void expandOrCollapse()
	{
		if (playlistView != null) {
			playlistView.toggleExpanded();
			modified = true;
		}
	}
	
	public final void markSelected()
	{
		if (playlistView != null) {
			playlistView.activateSelected();
			modified = true;
		}
	}
}
