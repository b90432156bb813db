/*
 * Shows a box that lets the user add a song or an album to one of their custom playlists. The
 * constructor fetches the playlists from the controller and sizes the box to hold the wrapped
 * caption, up to four list rows and one button row, then centres it vertically. It then fills a
 * CheckTreeView with one item per playlist. The field state is 1 while the list has focus and 3
 * while the close button has focus, and keys 15 and 16 move focus between them. Key 17 on the list
 * starts a thread that sends the add request and then unfocuses the listener, so the caller must
 * set selectedSong or selectedAlbum before that.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class AddSongScreen extends BaseScreen
{

    /**
     * Only the values 1 (selector focused) and 3 (close button focused) are assigned here.
     */
    private int state;
    private CheckTreeView selector;
    private WrappedText titleText;
    private String caption;
    private Hashtable playlists;
    private int lineHeight;
    private int headerLines;
    /**
     * Number of selector rows shown at once, capped at 4. Both the box height and the button
     * position depend on it.
     */
    private int visibleRows;
    /**
     * Set by the caller before the user confirms. addSelected checks selectedSong first, so if
     * both fields are set only the song is added.
     */
    public Track selectedSong;
    public Track2 selectedAlbum;

    public AddSongScreen(Graphics g, ScreenListener parent)
    {
        super(g, parent);
        state = 1;
        selector = null;
        caption = null;
        playlists = null;
        selectedSong = null;
        selectedAlbum = null;
        lineHeight = TextUtils.fontSmall.getHeight();
        titleText = new WrappedText("Agrega esta canci\u00F3n a una de tus listas", width, height, true);
        headerLines = titleText.getLineCount();
        playlists = controller.getCustomPlaylists();
        int numItems = 0;
        if(playlists != null)
            numItems = playlists.size();
        visibleRows = numItems <= 4 ? numItems : 4;
        // Height is the caption lines, plus the list rows, plus one button line, plus 10 pixels of
        // padding. Example: lineHeight 12, two caption lines and six playlists (capped to 4 rows)
        // give 24 + 48 + 12 + 10 = 94.
        height = (lineHeight * headerLines) + (lineHeight * visibleRows) + lineHeight + (2 * 5);
        posY = originY = (g.getClipHeight() - height) / 2;
        // With no playlists, buildList creates no selector, so focus starts on the close button
        // and the key handlers never move it back.
        if(numItems == 0)
            state = 3;
        titleText.setOrigin(originX + 4, originY + 2);
        buildList(playlists);
    }

    public final void paint(Graphics g)
    {
        try
        {
            super.paint(g);
            titleText.color = 0x808080;
            titleText.paintText(g);
            if(selector != null)
            {
                g.setColor(0xffffff);
                selector.font = TextUtils.fontSmall;
                selector.paint(g);
            }
            // The button sits 4 pixels below the end of the list rows. It is drawn filled when
            // state is 3.
            int y = originY + (lineHeight * headerLines) + (lineHeight * visibleRows) + 4;
            GraphicsUtil.drawButton(g, "Cerrar", originX + 4, y, 20, state == 3);
        }
        catch(Exception e)
        {
            DebugLog.remember((new StringBuffer()).append("** add song ex: ").append(e).toString());
        }
    }

    public final void handleKey(int keyCode)
    {
        switch(keyCode)
        {
        // Keys 13 and 14 do nothing on this screen.
        case 13: // '\r'
        case 14: // '\016'
            break;

        case 17: // '\021'
            if(state == 1)
            {
                // The add runs on its own thread so the controller call does not hold up key
                // handling. The listener is unfocused only after addSelected returns.
                Thread t = new Thread() {
                    private final AddSongScreen screen;

                    public final void run() {
                        triggerAdd(screen);
                        ((BaseScreen)screen).listener.unfocus();
                    }


                {
                    screen = AddSongScreen.this;
                }
                };
                t.start();
            } else
            if(state == 3)
                listener.unfocus();
            break;

        case 15: // '\017'
            // From the button, key 15 returns to the list only when a selector exists. The
            // highlighted list item is left unchanged.
            if(state == 3)
            {
                if(selector != null)
                    state = 1;
                break;
            }
            // On the list, key 15 at the first item moves focus to the button; otherwise it
            // selects the previous item.
            if(state == 1 && selector != null)
                if(selector.isAtFirst())
                {
                    state = 3;
                } else
                {
                    selector.selectPrevious();
                    break;
                }
            break;

        case 16: // '\020'
            if(state == 3)
            {
                if(selector != null)
                    state = 1;
                break;
            }
            // Mirror of key 15: at the last item focus moves to the button, otherwise the next
            // item is selected.
            if(state == 1 && selector != null)
                if(selector.isAtLast())
                {
                    state = 3;
                } else
                {
                    selector.selectNext();
                    break;
                }
            break;
        }
    }

    /**
     * The selector is inset 4 pixels on each side and starts 2 pixels below the caption. Items
     * follow Hashtable enumeration order, not insertion order. Each playlist's key must parse as
     * an int, because that number becomes the item id that addSelected sends back. A non-numeric
     * key throws, which is caught below; this stops further items but keeps the selector and the
     * items added so far.
     */
    private void buildList(Hashtable playlists)
    {
        if(playlists == null || playlists.isEmpty())
            return;
        try
        {
            int listWidth = width - 4 - 4;
            int y = originY + (lineHeight * headerLines) + 2;
            int h = lineHeight * visibleRows;
            selector = new CheckTreeView(originX + 4, y, listWidth, h, 0);
            for(Enumeration e = playlists.keys(); e.hasMoreElements();)
            {
                String id = (String)e.nextElement();
                Playlist playlist = (Playlist)playlists.get(id);
                if(playlist != null)
                {
                    String name = playlist.playName;
                    selector.addItem(name, false, false, Integer.parseInt(id), -1, playlist);
                }
            }

        }
        catch(Exception e)
        {
            DebugLog.remember((new StringBuffer()).append("**Ex playlist screen: ").append(e).toString());
        }
    }

    /**
     * Takes the id of the highlighted item as a string. For a song it passes the song id and
     * BaseScreen.pcid; for an album it passes the album's number and url fields. With no selector,
     * nothing is sent.
     */
    private void addSelected()
    {
        if(selector != null && selectedSong != null)
        {
            int id = selector.getSelectedId();
            String concatId = selectedSong.id;
            String pcid = BaseScreen.pcid;
            controller.addToPlaylist(String.valueOf(id), concatId, pcid);
        } else
        if(selector != null && selectedAlbum != null)
        {
            int id = selector.getSelectedId();
            String title = selectedAlbum.number;
            String albumId = selectedAlbum.url;
            controller.addToPlaylist(String.valueOf(id), title, albumId);
        }
    }

    /**
     * Called from the worker thread started in handleKey.
     */
    public static void triggerAdd(AddSongScreen s)
    {
        s.addSelected();
    }
}
