/*
 * Pop-up of actions for a playlist song: play, delete song, delete list and close. In mode 0 the
 * four entries map to selected 0 to 3. Choosing a delete entry switches to mode 1, a yes/no
 * confirmation where selected is 4 (Si) or 5 (No). Confirming starts a thread that asks the
 * controller to delete the playlist or to remove the song, using the songUrl, songTitle and
 * playlistName set by the caller. The box height is fixed for the menu and recomputed from the
 * wrapped message while confirming.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SongOptionsScreen extends BaseScreen
{
    private int mode;
    private int selected;
    private int lineHeight;
    public String songUrl;
    public String songTitle;
    public String playlistName;
    /**
     * Decides what a confirmed Si deletes. Only the delete-list entry sets it, and nothing here
     * resets it.
     */
    private boolean deletingList;
    private String message;

    public SongOptionsScreen(Graphics g, ScreenListener parent)
    {
        super(g, parent);
        selected = 0;
        songUrl = null;
        songTitle = null;
        playlistName = null;
        deletingList = false;
        mode = 0;
        lineHeight = TextUtils.fontBoldSmall.getHeight();
        // Four rows plus 12 pixels of padding. Example: line height 13 gives 64.
        height = lineHeight * 4 + 12;
        posY = originY = (g.getClipHeight() - height) / 2;
    }

    public final void paint(Graphics g)
    {
        super.paint(g);
        int lineY = originY + 2;
        int textX = originX + 4;
        if(mode == 0)
        {
            int color = selected != 0 ? 0x808080 : 0xffffff;
            g.setFont(TextUtils.fontBoldSmall);
            g.setColor(color);
            g.drawString("Reproducir", textX, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += lineHeight + 2;
            color = selected != 1 ? 0x808080 : 0xffffff;
            g.setColor(color);
            g.drawString("Eliminar canci\u00F3n", textX, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += lineHeight + 2;
            color = selected != 2 ? 0x808080 : 0xffffff;
            g.setColor(color);
            g.drawString("Eliminar lista", textX, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += lineHeight + 2;
            GraphicsUtil.drawButton(g, "Cerrar", textX, lineY, 20, selected == 3);
            return;
        }
        if(mode == 1)
        {
            g.setFont(TextUtils.fontSmall);
            g.setColor(0x808080);
            WrappedText wt = new WrappedText(message, width, height, true);
            int lines = wt.getLineCount();
            // Recomputed on each paint as the message lines, plus two lines, plus 4, and then the
            // box is recentred. Example: 2 lines of 13 give 26 + 26 + 4 = 56.
            height = (lines * lineHeight) + (2 * lineHeight) + (2 * 2);
            originY = (g.getClipHeight() - height) / 2;
            lineY = originY + 2;
            wt.setOrigin(textX, lineY);
            wt.color = 0x808080;
            wt.paintText(g);
            lineY += (lines * lineHeight) + 2;
            GraphicsUtil.drawButton(g, "Si", textX, lineY, 20, selected == 4);
            // The No button starts 8 pixels past the width of the Si label.
            int xOffset = TextUtils.fontSmall.stringWidth("Si");
            xOffset += 8;
            GraphicsUtil.drawButton(g, "No", textX + xOffset, lineY, 20, selected == 5);
            return;
        } else
        {
            return;
        }
    }

    public final void handleKey(int key)
    {
        switch(key)
        {
        // Keys 13 and 15 move the selection back, and keys 14 and 16 move it forward. The range is
        // corrected after the switch.
        case 13: // '\r'
            selected--;
            break;
        case 14: // '\016'
            selected++;
            break;
        case 15: // '\017'
            selected--;
            break;
        case 16: // '\020'
            selected++;
            break;
        case 17: // '\021'
        	// Play unfocuses this screen, clears loading, passes songUrl to setChannel and updates
        	// the canvas status with 0.
        	if(selected == 0)
        	{
        		listener.unfocus();
        		listener.setLoading(false);
        		controller.setChannel(songUrl);
        		controller.updateCanvasStatus(0);
        	} else
        	if(selected == 1)
        	{
        		mode = 1;
        		// The confirmation opens with No selected.
        		selected = 5;
        		message = "Confirma que desea eliminar esta canci\u00F3n";
        	} else
        	if(selected == 2)
        	{
        		mode = 1;
        		deletingList = true;
        		selected = 5;
        		message = "Confirma que desea eliminar esta lista";
        	} else
        	if(selected == 3)
        		listener.unfocus();
        	else
        	if(selected == 4)
        	{
        		// Si runs the delete on its own thread and unfocuses right away without waiting.
        		// When deleting a list, songUrl is the value passed to deletePlaylist.
        		mode = 0;
        		Thread t = new Thread() {
        			private final SongOptionsScreen screen;

        			public final void run() {
        				if(((SongOptionsScreen)screen).isDeletingList(screen))
        					controller.deletePlaylist(((SongOptionsScreen)screen).getSongUrl(screen));
        				else
        					controller.removeFromPlaylist(((SongOptionsScreen)screen).getSongUrl(screen), ((SongOptionsScreen)screen).getSongTitle(screen), ((SongOptionsScreen)screen).getPlaylistName(screen));
        			}

        			{
        				screen = SongOptionsScreen.this;
        			}
        		};
        		t.start();
        		listener.unfocus();
        	} else
        	if(selected == 5)
        	{
        		mode = 0;
        		listener.unfocus();
        	}
            break;
        }
        // In menu mode the selection wraps around 0..3, so 4 becomes 0 and -1 becomes 3. In
        // confirm mode, any value above 4 becomes 5 and any below 5 becomes 4, so a back key
        // always lands on Si and a forward key on No.
        if(mode == 0)
        {
            if(selected > 3)
                selected = 0;
            else
            if(selected < 0)
                selected = 3;
        } else
        if(mode == 1)
        {
            if(selected > 4)
                selected = 5;
            else
            if(selected < 5)
                selected = 4;
        }
    }

    /**
     * Static accessors read by the worker thread started on Si.
     */
    public static boolean isDeletingList(SongOptionsScreen s) {
        return s.deletingList;
    }

    public static String getSongUrl(SongOptionsScreen s) {
        return s.songUrl;
    }

    public static String getSongTitle(SongOptionsScreen s) {
        return s.songTitle;
    }

    public static String getPlaylistName(SongOptionsScreen s) {
        return s.playlistName;
    }
}
