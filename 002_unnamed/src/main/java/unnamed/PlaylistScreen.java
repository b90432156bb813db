/*
 * Shows the user's custom playlists as a tree of playlists and their tracks, below a name field
 * and Create and Update buttons. The mode field moves key focus among these: 0 leaves keys to the
 * shared ScrollMenu, 1 is the name field, 2 Create, 3 Update and 4 the tree. Names are typed in a
 * separate TextBox whose OK command copies the text into the field. Create then adds the playlist
 * on a background thread and rebuilds the tree. show sets focused so that paint draws the main
 * menu over the panel.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class PlaylistScreen extends TitledPanel implements CommandListener {

	private RadioController midlet;
    /**
     * Focus position, with key 15 stepping back and key 16 forward through 0, 1, 2, 3, 4 in a
     * ring; 4 is skipped while there is no tree.
     */
    private int mode = 0;
    private TextField header = null;
    private int headerY;
    private int createY;
    private int updateY;
    private int listY;
	private Hashtable playlists = null;	
	private CheckTreeView playlistView = null;
	private SongOptionsScreen nowPlaying = null; 
	private WrappedText messageBox = null;
	private ScrollMenu keyController = null;
	private String currentTitle = null;
	private String currentNumber = null;
	private String currentUrl = null;
	
    private Display display;
    private TextBox nameBox;
    private Command acceptCommand;
	
    public PlaylistScreen(String title, int width, int height, boolean visible) {
        super(title, width, height, visible);
		midlet = RadioController.getInstance();
		keyController = ScrollMenu.getInstance();
        // Each row sits one title bar height plus 2 pixels below the previous one; with a header
        // of 20 and a title bar of 16, the rows fall at 22, 40 and 58 and the list starts at 76.
        headerY = super.headerHeight + 2;
        createY = headerY + TitledPanel.titleBarHeight + 2;
        updateY = createY + TitledPanel.titleBarHeight + 2;
        listY = updateY + TitledPanel.titleBarHeight + 2;
        header = createHeaderLabel("");
		// When this is null, a wrapped message takes the tree's place, and paint retries the
		// lookup on each call while the tree is absent.
		playlists = midlet.getCustomPlaylists();
        if(playlists != null) {
			populatePlaylists(playlists);
		} 
		else{
			String msg = "No se logró obtener la información del servidor de música. " +
			"Por favor revise sus ajustes de conexión a Internet.";
			int msgHeight = height - super.headerHeight;
			int msgTop = super.headerHeight + 2;
			messageBox = new WrappedText(msg, width, msgHeight, false);
			messageBox.setOrigin(0, msgTop);
        }
		// Input is limited to 25 characters, the same as the header field's maxLength.
		nameBox = new TextBox("Nueva lista", "", 25, 0);
        acceptCommand = new Command("Aceptar", Command.OK, 1);
        nameBox.addCommand(acceptCommand);
        nameBox.setCommandListener(this);
    }
	
    public final void paint(Graphics g) {
        super.paint(g);
        // The name field is drawn highlighted only in mode 1, and each button only in its own
        // mode.
        if(mode == 1){
            header.selected = true;
        }
        else{
            header.selected = false;
        }
        header.paint(g);
        GraphicsUtil.drawButton(g, "Crear", 4, createY, Graphics.TOP | Graphics.LEFT, (mode == 2));
        GraphicsUtil.drawButton(g, "Actualizar", 4, updateY, Graphics.TOP | Graphics.LEFT, (mode == 3));
        g.setColor(0xffffff);
		// While there is no tree, each paint asks the controller for playlists again and builds
		// the tree once some exist; a null or empty table leaves it null.
		if(playlistView != null){
			updateCurrentTitle();
			playlistView.paint(g);
		}
		else{
			playlists = midlet.getCustomPlaylists();
			if(playlists != null) {
				populatePlaylists(playlists);
			} 
			if(messageBox != null){
				messageBox.paintText(g);
			}
		}
		// The main menu overlay is created on the first focused paint and dropped once focus is
		// lost, so it is rebuilt with the current Graphics next time.
		if(focused){
			if(mainMenu == null){
				mainMenu = new MainMenuScreen(g, this);
			}
			mainMenu.paint(g);
		}
		else{
			if(mainMenu != null){
				mainMenu = null;
			}
		}
		// The options overlay is painted last and ends the paint; it is built once while
		// repaintPending holds and is given the stored selection fields.
		if(repaintPending){
			if(nowPlaying == null){
				nowPlaying = new SongOptionsScreen(g, this);
				nowPlaying.songUrl = currentTitle;
				nowPlaying.songTitle = currentNumber;
				nowPlaying.playlistName = currentUrl;
			}
			nowPlaying.paint(g);
			return;
		}
		else{
			if(nowPlaying != null){
				nowPlaying = null;
			}
		}	
    }
	
    public final void handleKey(int keyCode) {
		// Key 20 calls show first, and the key is then still handled below: by the options overlay
		// if one is pending, else by the main menu if focused, else by the outer menu or the panel
		// rows.
		if(keyCode == 20){
			show();
		}
		if(repaintPending){
			nowPlaying.handleKey(keyCode);
		}
		else{
			if(focused){
				if(mainMenu != null){
					mainMenu.handleKey(keyCode);
				}						
			}
			else if(mode == 0){
				switch(keyCode){
					case 15:
						// Leaving mode 0 in either direction sets the outer menu's selected index
						// to 6.
						keyController.selectedIndex = 6;
						if(playlistView != null){
							// Up from the outer menu enters at the bottom: the tree if one exists,
							// otherwise Update.
							mode = 4;
						}
						else{
							mode = 3;
						}
						break;
					case 16:
						keyController.selectedIndex = 6;
						mode = 1;
						break;
					case 17:
						// Key 17 hides the panel and still passes the key on to the outer menu.
						visible = false;
						keyController.handleKey(keyCode);
						break;
					default:
						keyController.handleKey(keyCode);
				}
			}
			else{
				switch(keyCode){
					case 15:
						if(mode == 1){
							mode = 0;
						}
						else if(mode == 2){
							mode = 1;
						}
						else if(mode == 3){
							mode = 2;
						}
						else if(mode == 4){
							// In the tree, up moves the selection until the first item, then jumps
							// to Update.
							if(playlistView != null){
								if(playlistView.isAtFirst()){
									mode = 3;
								}
								else{
									playlistView.selectPrevious();
									updateCurrentTitle();
								}
							}
						}
						break;
					case 16:
						if(mode == 1){
							mode = 2;
						}
						else if(mode == 2){
							mode = 3;
						}
						else if(mode == 3){
							if(playlistView != null){
								mode = 4;
							}
							else{
								mode = 0;
							}
						}
						else if(mode == 4){
							if(playlistView != null){
								// Down past the last tree item returns to mode 0.
								if(playlistView.isAtLast()){
									mode = 0;
								}
								else{
									playlistView.selectNext();
									updateCurrentTitle();
								}
							}
						}
						break;
					case 17:
						if(mode == 2){
							// Create runs addPlaylist on a new thread, so the key handler returns
							// before the controller's createPlaylist does.
							Thread t = new Thread(){
								public final void run(){
									addPlaylist(getHeaderLabel(PlaylistScreen.this).text);
								}
							};
							t.start();
						}
						else if(mode == 3){
							// Update clears the name, fetches playlists again and discards the old
							// tree before rebuilding; if the fetch gives null or an empty table,
							// the tree stays null and paint keeps retrying.
							header.setText("");
							playlists = midlet.getCustomPlaylists();
							playlistView = null;
							populatePlaylists(playlists);
						}
						else if(mode == 1){
							// The display switches to the TextBox, and commandAction switches it
							// back after copying the text; in mode 1, any key other than 15, 16
							// and 17 does the same.
							display = midlet.display;
							display.setCurrent(nameBox);
						}
						else if(playlistView != null){
							// When the selected row is not expanded, its data is read as a Track2;
							// a failing cast is logged and focus is still called.
							if(!playlistView.isSelectedExpanded()){
								try{
									int selectedId = playlistView.getSelectedId();
									Track2 t = (Track2)playlistView.getItemData(selectedId);
									currentNumber = t.number;
									currentUrl = t.url;
								}
								catch (Exception e) {
									DebugLog.remember("**Ex current playlist selected: " + e);
								}
								focus();
							}
							else{
								int selectedId = playlistView.getSelectedId();
								// For an expanded row the data is a Playlist: with no tracks focus
								// is called, otherwise the row's expansion is toggled.
								Playlist p = (Playlist)playlistView.getItemData(selectedId);
								Hashtable trackMap = p.trackMap;
								if(trackMap == null || trackMap.size() == 0){
									focus();
								}
								else{
									playlistView.toggleExpanded();
								}
							}
						}
						break;
					default:
						if(mode == 1){
							display = midlet.display;
							display.setCurrent(nameBox);
						}
				}
			}
		}
		// The outer menu's focused2 flag is set after every key and is true only while the panel
		// is in mode 0.
		if(mode == 0){
			keyController.focused2 = true;
		}
		else{
			keyController.focused2 = false;
		}
    }
    
    public final void commandAction(Command c, Displayable d) {
        // Only the accept command is handled: the typed name replaces the field text and the
        // controller's displayable is shown again.
        if (c == acceptCommand) {
        	String input = nameBox.getString();
            header.setText(input);
            display.setCurrent(midlet.getDisplayable());
        }
    }
    
    public final void addPlaylist(String input){
    	// Names of two characters or fewer only clear the field; for example, "ab" is ignored
    	// while "abc" creates a playlist.
    	if(input != null && input.length() > 2){
			String id = midlet.createPlaylist(input);
			Playlist p = new Playlist(input, id, true);
			if(playlists == null){
				playlists = new Hashtable();
			}
			// The returned id keys the new entry, so a repeated id replaces the earlier playlist
			// in the table.
			playlists.put(id, p);
			populatePlaylists(playlists);
			header.setText("");
			// Key code -1 matches no case of the mode switch, so in mode 2, with no overlay
			// active, this call only refreshes the outer menu's focused2 flag.
			handleKey(-1);
    	}
    	else{
    		header.setText("");
    	}
    }
	
    /**
     * Rebuilds the tree. Each playlist key, parsed as an int, becomes a top-level id. Every Track2
     * in the Vectors of that playlist's trackMap is added under it, with its number as id and the
     * playlist id as parent. A non-numeric key or number stops the build with a log entry and
     * keeps the items added so far. A null or empty table returns early and leaves any existing
     * tree as it is.
     */
    private void populatePlaylists(Hashtable playlists) {
        if(playlists == null) {
            return;
        }		
		if(playlists.isEmpty()) {
			return;
		}
		try {
			// The tree takes the area from listY down to the panel's bottom, and items follow
			// Hashtable enumeration order.
			playlistView = new CheckTreeView(posX, listY, width, height - listY, 0);
			playlistView.setOwner(this);
	        Enumeration en = playlists.keys();
			while (en.hasMoreElements()){
				String key = (String)en.nextElement();
				Playlist p = (Playlist)playlists.get(key);
				if(p != null){
					String title = p.playName;
					playlistView.addItem(title, false, true, Integer.parseInt(key), -1, p);
					Hashtable trackMap = p.trackMap;
					if(trackMap != null && trackMap.size() > 0){
						Enumeration en2 = trackMap.keys();
						while(en2.hasMoreElements()){
							String key2 = (String)en2.nextElement();
							Vector tracks = (Vector)trackMap.get(key2);
							if(tracks != null && !tracks.isEmpty()){
								Enumeration en3 = tracks.elements();
								while(en3.hasMoreElements()){
									Track2 t = (Track2)en3.nextElement();			
									if(t != null){			
										title = t.title;
										int itemId = Integer.parseInt(t.number);
										playlistView.addItem(title, false, false, itemId,  
														 Integer.parseInt(key), t);
									}
								}
							}
						}
					}	
				}
			}
      	}
      	catch (Exception e){
            DebugLog.remember("**Ex playlist screen: " + e);
        }
	}	
	
	/**
	 * Stores the playId of the selected row while that row is expanded; it runs on every paint and
	 * after each tree move.
	 */
	private void updateCurrentTitle(){
		if(playlistView != null){
			if(playlistView.isSelectedExpanded()){
				try{
					int selectedId = playlistView.getSelectedId();
					Playlist p = (Playlist)playlistView.getItemData(selectedId);
					currentTitle = p.playId;
				}
				catch (Exception e) {
					DebugLog.remember("**Ex current playlist selected: " + e);
				}
			}
		}
	}
	
    /**
     * The field is as wide as a 23-character sample of digits and spaces, capped at the panel
     * width, and one plain-font line plus 2 pixels tall.
     */
    private TextField createHeaderLabel(String text) {
        String stringmax = null;
        stringmax = "00000 00000 00000 00000";
        int maxWidth = TextUtils.fontPlain.stringWidth(stringmax);
        maxWidth = (maxWidth > super.width) ? super.width : maxWidth;
        int maxHeight = TextUtils.fontPlain.getHeight() + 2;
        TextField field = new TextField(4, headerY, maxWidth, maxHeight, null, 1);
        field.maxLength = 25;
        field.font = TextUtils.fontPlain;
        field.setText(text);
        return field;
    }
    
    /**
     * show and hide only set focused; paint then builds or drops the main menu overlay.
     */
    public final void show() {
        focused = true;
    }
    
    public final void hide() {
        focused = false;
    }
	
	/**
	 * The Create thread reads the name field through this static accessor.
	 */
	public static TextField getHeaderLabel(PlaylistScreen s){
		return s.header;
	}
}
