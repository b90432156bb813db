/*
 * Lists the tracks of the controller's history playlist, newest first: three text lines per row
 * plus a rating icon. Keys are routed by mode. In MODE_NAVIGATE most keys go to the shared
 * ScrollMenu, while keys 15 and 16 switch to MODE_SCROLL. In MODE_SCROLL those keys move
 * selectedIndex and fall back to navigate mode at either end. Key 17 in scroll mode sets
 * repaintPending, and the next paint turns that into a MainMenuScreen2 overlay for the selected
 * song. While the overlay is pending it receives every key. The overlay gets this screen as its
 * listener, so its call to unfocus clears the flag and the next paint drops the overlay.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SongListScreen extends TitledPanel
    implements ScreenListener
{

    /**
     * mode decides whether keys drive the ScrollMenu or the song selection.
     */
    private static int MODE_NAVIGATE = 0;
    private static int MODE_SCROLL = 1;
    private int mode;
    private RadioController controller;
    private Playlist playlist;
    private ScrollMenu navigator;
    private MainMenuScreen2 actionMenu;
    private Image iconSprites;
    private int iconWidth;
    private int iconHeight;
    /**
     * selectedIndex counts from the newest track, meaning from the end of playlist.tracks.
     * scrollTop is the first such index painted.
     */
    private int selectedIndex;
    private int scrollTop;
    private Font rowFont;

    public SongListScreen(String title, int width, int height)
    {
        super(title, width, height, false);
        mode = MODE_NAVIGATE;
        playlist = null;
        navigator = null;
        actionMenu = null;
        iconSprites = null;
        iconWidth = 0;
        iconHeight = 0;
        selectedIndex = 0;
        scrollTop = 0;
        rowFont = TextUtils.fontPlain;
        controller = RadioController.getInstance();
        iconSprites = controller.getPlayerIcons();
        if(iconSprites != null)
        {
            // The sprite sheet is treated as three square icons wide, so each icon's side is a
            // third of the sheet width.
            iconWidth = iconSprites.getWidth() / 3;
            iconHeight = iconWidth;
        }
        navigator = ScrollMenu.getInstance();
    }

    public final void handleKey(int key)
    {
        // While the action overlay is pending, it takes all keys.
        if(repaintPending)
        {
            if(actionMenu != null)
                actionMenu.handleKey(key);
        } else
        if(mode == MODE_NAVIGATE)
            switch(key)
            {
            case 17: // '\021'
                // Key 17 in navigate mode hides this screen before passing the key to the
                // ScrollMenu.
                visible = false;
                navigator.handleKey(key);
                break;

            case 16: // '\020'
                // Keys 15 and 16 both set the ScrollMenu's selectedIndex to 4 and hand keys to the
                // song list. The song selection does not move.
                navigator.selectedIndex = 4;
                mode = MODE_SCROLL;
                break;

            case 15: // '\017'
                navigator.selectedIndex = 4;
                mode = MODE_SCROLL;
                break;

            default:
                navigator.handleKey(key);
                break;
            }
        else
            switch(key)
            {
            case 15: // '\017'
                scrollUp();
                break;

            case 16: // '\020'
                scrollDown();
                break;

            case 17: // '\021'
                repaintPending = true;
                break;
            }
        // The ScrollMenu shows focus only while it is the one receiving keys.
        if(mode == MODE_NAVIGATE)
            navigator.focused2 = true;
        else
            navigator.focused2 = false;
    }

    public final void paint(Graphics g)
    {
        super.paint(g);
        g.setColor(0);
        g.fillRect(0, headerHeight, width, height);
        // The playlist is re-read on every paint, so getSelectedSong uses the list from the last
        // paint.
        playlist = controller.history;
        if(playlist != null)
        {
            g.setFont(rowFont);
            // For scrolling, a row counts as 4 font lines + 1, while paintRow draws 3 lines + 1.
            // Example: font height 14 gives 57 here and 43 per painted row.
            int rowHeight = 4 * rowFont.getHeight();
            rowHeight++;
            int clipH = height;
            int paintableCount = height / rowHeight;
            int y = posY + headerHeight;
            Vector songs = playlist.tracks;
            int count = songs.size();
            if(songs != null)
            {
                // Keeps the selection inside the window. Example: paintableCount 5, selectedIndex
                // 7 and scrollTop 0 give scrollTop 3, so indexes 3 to 7 are in view.
                if(selectedIndex < scrollTop)
                    scrollTop = selectedIndex;
                else
                if(selectedIndex > (scrollTop + paintableCount) - 1)
                    scrollTop = (selectedIndex - paintableCount) + 1;
                for(int i = scrollTop; i < count && posY < height; i++)
                {
                    boolean selected = false;
                    if(i == selectedIndex)
                        selected = true;
                    // Maps the newest-first index back to the Vector. Example: with 10 tracks, i 0
                    // reads element 9.
                    int index = (songs.size() - i) - 1;
                    Track song = (Track)songs.elementAt(index);
                    y += paintRow(song, g, y, selected);
                }

            }
        }
        if(repaintPending)
        {
            // The overlay is built once each time it opens and captures the song selected at that
            // moment. It is discarded below once repaintPending is false, so the next opening
            // starts fresh.
            if(actionMenu == null)
            {
                actionMenu = new MainMenuScreen2(g, this);
                actionMenu.song = getSelectedSong();
            }
            actionMenu.paint(g);
            return;
        }
        if(actionMenu != null)
            actionMenu = null;
    }

    /**
     * Uses the same newest-first mapping as paint. An out-of-range index is caught and logged, and
     * null is returned.
     */
    private Track getSelectedSong()
    {
        Track currentSong = null;
        Vector songs = null;
        try
        {
            if(playlist != null)
                songs = playlist.tracks;
            if(songs != null)
            {
                int index = (songs.size() - 1) - selectedIndex;
                currentSong = (Track)songs.elementAt(index);
            }
        }
        catch(Exception e)
        {
            DebugLog.remember((new StringBuffer()).append("**Exception: ").append(e).toString());
        }
        return currentSong;
    }

    /**
     * Draws title, artist and album on three lines, over a grey band when the row is selected.
     * Ratings 1 and 5 draw icons from different sprite-sheet cells; any other rating draws no
     * icon. Returns the row height so paint can advance y, or 0 if drawing throws.
     */
    private int paintRow(Track song, Graphics g, int y, boolean selected)
    {
        try
        {
            int lineh = rowFont.getHeight();
            int rowHeight = 3 * lineh;
            rowHeight++;
            int clipH = height;
            int progress = song.rating;
            if(selected)
            {
                g.setColor(0x666666);
                g.fillRect(0, y + 1, width, rowHeight);
            }
            g.setColor(0xffffff);
            g.drawString(song.title, 2, y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(song.artist, 2, y + 1 + lineh, Graphics.TOP | Graphics.LEFT);
            g.drawString(song.album, 2, y + 1 + (lineh * 2), Graphics.TOP | Graphics.LEFT);
            // The icon is right-aligned with 6 pixels of margin.
            int iconX = width - iconWidth - (2 + 2 + 2);
            int iconY = y;
            if(progress == 1)
            {
                g.drawRegion(iconSprites, 0, 2 * iconHeight, iconWidth, iconHeight, 0, iconX, iconY + 1, Graphics.TOP | Graphics.LEFT);
            } else
            if(progress == 5)
                g.drawRegion(iconSprites, iconWidth * 2, iconHeight, iconWidth, iconHeight, 0, iconX, iconY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x333333);
            g.drawLine(posX, y + 1, posX + width, y + 1);
            g.drawLine(posX, y + 1 + rowHeight - 1, posX + width, y + 1 + rowHeight - 1);
            return rowHeight;
        }
        catch(Exception e)
        {
            DebugLog.remember((new StringBuffer()).append("**Exception: ").append(e).toString());
        }
        return 0;
    }

    /**
     * Past the last track, the selection is pinned to the last one and keys go back to the
     * ScrollMenu. A null playlist throws, and the exception is logged.
     */
    private void scrollDown()
    {
        try
        {
            selectedIndex++;
            if(selectedIndex >= playlist.getTrackCount())
            {
                selectedIndex = playlist.getTrackCount() - 1;
                mode = MODE_NAVIGATE;
            }
        }
        catch(Exception e)
        {
            DebugLog.remember((new StringBuffer()).append("** scroll down: ").append(e).toString());
        }
    }

    /**
     * Above the first track, the selection stays at 0 and the screen returns to navigate mode.
     */
    private void scrollUp()
    {
        try
        {
            selectedIndex--;
            if(selectedIndex < 0)
            {
                selectedIndex = 0;
                mode = MODE_NAVIGATE;
            }
        }
        catch(Exception e)
        {
            DebugLog.remember((new StringBuffer()).append("** scroll up: ").append(e).toString());
        }
    }
}
