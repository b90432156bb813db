/*
 * Shows the app's channel groups in a CheckTreeView: each group is a parent row keyed by its id,
 * with its channels as child rows keyed by their parsed id and carrying the Achievement as data.
 * If the channel list is not available yet, channelView stays null and paint tries to load it
 * again on every frame, showing the connection error text until it succeeds. handleKey sends keys
 * to the shared ScrollMenu in mode 0 and to the tree in mode 1, and after every key sets
 * menu.focused2 to whether mode is 0.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

/**
 * Estaciones: the channel groups of the server, each expandable to its channels; choosing a
 * channel tunes it and returns to the player. Mode 0: the top menu has the keys; 1: the list.
 */
public final class ChannelScreen extends TitledPanel {

	private ScrollMenu menu = ScrollMenu.getInstance();
	private CheckTreeView channelView = null;
	private WrappedText messageBox;
	private int mode = 0;

	public ChannelScreen(String title, int width, int height, boolean hasHeader) {
		super(title, width, height, hasHeader);
		loadChannels();
		messageBox = new WrappedText("No se logró obtener la información del servidor de música. Por favor revise sus ajustes de conexión a Internet.",
				width, height - headerHeight, false);
		messageBox.setOrigin(0, headerHeight + 2);
	}

	private void loadChannels() {
		ChannelList list = app.getChannels();
		// A null list or null groups leaves channelView null, which paint treats as not loaded
		// yet.
		Enumeration groups = list != null ? list.getGroups() : null;
		if (groups == null)
			return;
		try {
			channelView = new CheckTreeView(posX, headerHeight, width, height - headerHeight, 0);
			channelView.setOwner(this);
			while (groups.hasMoreElements()) {
				ChannelGroup group = (ChannelGroup) groups.nextElement();
				channelView.addItem(group.name, false, true, group.id, -1, group);
				Enumeration chans = group.getChannels();
				while (chans != null && chans.hasMoreElements()) {
					Achievement chan = (Achievement) chans.nextElement();
					// Integer.parseInt throws on a non-numeric id; the catch below logs it, and
					// since channelView was already assigned, the rows added so far stay.
					channelView.addItem(chan.name, false, false, Integer.parseInt(chan.id), group.id, chan);
				}
			}
		} catch (Exception ex) {
			DebugLog.remember("**Ex channel screen " + ex);
		}
	}

	public final void paint(Graphics g) {
		super.paint(g);
		g.setColor(0xffffff);
		if (channelView == null)
			loadChannels();
		if (channelView != null)
			channelView.paint(g);
		else
			messageBox.paintText(g);
	}

	public final void handleKey(int key) {
		if (mode == 0) {
			switch (key) {
			case 15:
			case 16:
				menu.selectedIndex = 1;
				// Focus moves to the tree only when one exists; otherwise keys keep going to the
				// menu.
				if (channelView != null)
					mode = 1;
				break;
			case 17:
				// No break here, so after the screen hides itself the key also falls through to
				// menu.handleKey.
				visible = false;
			default:
				menu.handleKey(key);
				break;
			}
		} else {
			switch (key) {
			case 15:
				// Moving past the first or the last row hands focus back to the menu.
				if (channelView.isAtFirst())
					mode = 0;
				else
					channelView.selectPrevious();
				break;
			case 16:
				if (channelView.isAtLast())
					mode = 0;
				else
					channelView.selectNext();
				break;
			case 17:
				if (channelView.isSelectedExpanded()) {
					channelView.toggleExpanded();
				} else {
					// A leaf's data is the Achievement stored by loadChannels, and its id string
					// is what setChannel gets.
					Achievement chan = (Achievement) channelView.getItemData(channelView.getSelectedId());
					app.setChannel(chan.id);
					visible = false;
					mode = 0;
					menu.selectedIndex = 0;
					app.updateCanvasStatus(0);
				}
				break;
			}
		}
		menu.focused2 = (mode == 0);
	}
}
