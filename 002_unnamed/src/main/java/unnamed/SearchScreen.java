/*
 * Search screen: the query is typed in a native TextBox and copied into the canvas field on
 * Aceptar. Buscar calls app.loadChannel with the text and sets searching, and paint polls
 * app.results, building the result tree once they arrive. Choosing a leaf stores its Track2 and
 * calls focus(); while repaintPending is set, paint draws an AddSongScreen over the list and
 * handleKey forwards every key to it. Otherwise keys go to the menu in mode 0 and step between
 * field, button and results in modes 1 to 3.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Búsquedas: a query field (typed in a TextBox), Buscar, and the results grouped as Canciones,
 * Albums and Artistas; choosing a result opens AddSongScreen for it. mode: 0 top menu, 1 field,
 * 2 Buscar, 3 results.
 */
public final class SearchScreen extends TitledPanel implements CommandListener {

	private static final String[] categories = { "Canciones", "Albums", "Artistas" };
	private ScrollMenu menu = ScrollMenu.getInstance();
	private TextField queryField;
	private TextBox queryBox;
	private Command acceptCommand;
	private CheckTreeView resultView = null;
	private boolean searching = false;
	private AddSongScreen addScreen = null;
	private Track2 selectedResult = null;
	private int mode = 0;
	private int buttonY;
	private int listY;

	public SearchScreen(String title, String artist, int width, int height, boolean hasHeader) {
		super(title, artist, width, height, hasHeader);
		int fieldY = headerHeight + 2;
		// Layout stacks downward: the button sits one titleBarHeight below the field, and the list
		// one more below that.
		buttonY = fieldY + titleBarHeight + 2;
		listY = buttonY + titleBarHeight + 2;
		queryField = new TextField(4, fieldY, width - 8, TextUtils.fontPlain.getHeight() + 2, null, 1);
		// Native entry box holding at most 50 characters; constraints 0 is MIDP's TextField.ANY.
		queryBox = new TextBox("Búsqueda", "", 50, 0);
		acceptCommand = new Command("Aceptar", Command.OK, 1);
		queryBox.addCommand(acceptCommand);
		queryBox.setCommandListener(this);
	}

	public final void paint(Graphics g) {
		super.paint(g);
		queryField.selected = (mode == 1);
		queryField.paint(g);
		GraphicsUtil.drawButton(g, "Buscar", 4, buttonY, Graphics.TOP | Graphics.LEFT, mode == 2);
		// Results are picked up once per search, since clearing searching stops later frames from
		// rebuilding the tree.
		if (searching && app.results != null) {
			searching = false;
			showResults(app.results);
		}
		g.setColor(0xffffff);
		if (resultView != null)
			resultView.paint(g);
		if (repaintPending) {
			// One AddSongScreen is made each time the overlay opens and is dropped when
			// repaintPending clears, so the next choice gets a fresh one with its own result.
			if (addScreen == null) {
				addScreen = new AddSongScreen(g, this);
				addScreen.selectedAlbum = selectedResult;
			}
			addScreen.paint(g);
		} else
			addScreen = null;
	}

	private void showResults(Hashtable results) {
		// Empty results leave resultView null, and that null is what keeps key 16 in mode 2 from
		// entering mode 3.
		if (results.isEmpty())
			return;
		try {
			resultView = new CheckTreeView(posX, listY, width, height - listY, 0);
			resultView.setOwner(this);
			for (int i = 0; i < categories.length; i++) {
				Vector v = (Vector) results.get(categories[i]);
				if (v == null)
					continue;
				// Category rows use ids 0 to 2 with parent -1; leaves are keyed by
				// Integer.parseInt(t.number) under their category's index, and a non-numeric
				// number ends the build in the catch.
				resultView.addItem(categories[i], false, true, i, -1, null);
				for (int j = 0; j < v.size(); j++) {
					Track2 t = (Track2) v.elementAt(j);
					resultView.addItem(t.title, false, false, Integer.parseInt(t.number), i, t);
				}
			}
		} catch (Exception ex) {
			DebugLog.remember("**Ex search screen " + ex);
		}
	}

	public final void handleKey(int key) {
		if (repaintPending) {
			if (addScreen != null)
				addScreen.handleKey(key);
		} else if (mode == 0) {
			switch (key) {
			case 15:
			case 16:
				menu.selectedIndex = 5;
				mode = 1;
				break;
			case 17:
				// Falls through to menu.handleKey after hiding, as in the other screens.
				visible = false;
			default:
				menu.handleKey(key);
				break;
			}
		} else {
			switch (key) {
			case 15:
				if (mode == 3 && !resultView.isAtFirst())
					resultView.selectPrevious();
				else
					mode--;
				break;
			case 16:
				if (mode == 3 && !resultView.isAtLast())
					resultView.selectNext();
				else if (mode == 2 && resultView != null)
					mode = 3;
				else
					mode = (mode == 1) ? 2 : 0;
				break;
			case 17:
				if (mode == 1) {
					app.display.setCurrent(queryBox);
				} else if (mode == 2 && queryField.text.length() > 0) {
					// The old tree is dropped before the request, so stale results never show
					// while the new ones load.
					resultView = null;
					searching = true;
					app.loadChannel(queryField.text);
				} else if (mode == 3) {
					if (resultView.isSelectedExpanded()) {
						resultView.toggleExpanded();
					} else {
						selectedResult = (Track2) resultView.getItemData(resultView.getSelectedId());
						focus();
					}
				}
				break;
			default:
				// Any other key in field mode opens the TextBox, and the key itself is not passed
				// to queryField.
				if (mode == 1)
					app.display.setCurrent(queryBox);
			}
		}
		menu.focused2 = (mode == 0);
	}

	public final void commandAction(Command c, Displayable d) {
		// Only acceptCommand is registered, so any command copies the box's text back and returns
		// to the app's displayable.
		queryField.setText(queryBox.getString());
		app.display.setCurrent(app.getDisplayable());
	}
}
