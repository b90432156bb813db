package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One song entry; equality uses only album, artist and title.
 */
public final class Track
{

    private String rawUrl;
    public String title;
    public String artist;
    public String album;
    public int duration;
    public int position;
    public int index;
    private boolean editable;
    public String name;
    public int sortOrder;
    public String extra;
    public Image icon;

    public Track(int type, String name, String rawUrl, String title, String artist, String album, String duration, int x, int y, int progress, int position, int index, String extra, boolean editable, int sortOrder)
    {
        this.rawUrl = null;
        this.title = null;
        this.artist = null;
        this.album = null;
        this.duration = 0;
        this.position = 0;
        this.index = 0;
        this.editable = true;
        this.name = null;
        this.sortOrder = 0;
        this.extra = null;
        this.icon = null;
        this.name = name;
        this.rawUrl = rawUrl;
        this.title = title;
        this.artist = artist;
        this.album = album;
        try
        {
            // A missing or non-numeric duration leaves it at 0.
            this.duration = Integer.parseInt(duration);
        }
        catch(Exception e) { }
        this.position = position;
        this.index = index;
        this.editable = editable;
        this.sortOrder = sortOrder;
    }

    public final boolean equals(Object obj)
    {
        if(!(obj instanceof Track))
            return false;
        Track t = (Track)obj;
        // Throws NullPointerException if the other track's album, artist or title is null.
        if(!t.album.equals(album))
            return false;
        if(!t.artist.equals(artist))
            return false;
        return t.title.equals(title);
    }

    /**
     * Position changes are ignored for tracks built as not editable.
     */
    public final void setPosition(int position)
    {
        if(editable)
            this.position = position;
    }

    public final String getStreamUrl()
    {
        String base = rawUrl;
        // Relative URLs get the fixed API base prepended.
        if(rawUrl.indexOf("://") < 0)
            base = (new StringBuffer()).append("http://beta-api.radio.example/").append(rawUrl).toString();
        int pos = base.indexOf("?");
        if(pos >= 0)
        {
            // Drops any query string; e.g. "a/b?x=1" becomes the base URL followed by "a/b".
            base = base.substring(0, pos);
        }
        return base;
    }

    public final String getName()
    {
        return name;
    }
}
