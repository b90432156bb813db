/*
 * Holds one song's metadata and builds its stream address. The constructor copies the given fields
 * and parses genreId from text. equals compares album, artist and title only, so tracks with
 * different ids or ratings count as equal. getStreamUrl adds a fixed base to relative paths and
 * strips any query string.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Track
{

    private String rawUrl;
    public String title;
    public String artist;
    public String album;
    public int genreId;
    public int rating;
    public int length;
    /**
     * Fixed at construction; setRating checks it.
     */
    private boolean editable;
    public String id;
    public int minPlaySeconds;
    public String artFile;
    public Image icon;

    public Track(int type, String id, String rawUrl, String title, String artist, String album, String genreId, int x, int y, int progress, int rating, int length, String artFile, boolean editable, int minPlaySeconds)
    {
        this.rawUrl = null;
        this.title = null;
        this.artist = null;
        this.album = null;
        this.genreId = 0;
        this.rating = 0;
        this.length = 0;
        this.editable = true;
        this.id = null;
        this.minPlaySeconds = 0;
        this.artFile = null;
        this.icon = null;
        this.id = id;
        this.rawUrl = rawUrl;
        this.title = title;
        this.artist = artist;
        this.album = album;
        try
        {
            // A missing or non-numeric genre id leaves it at 0.
            this.genreId = Integer.parseInt(genreId);
        }
        catch(Exception e) { }
        this.rating = rating;
        this.length = length;
        this.editable = editable;
        this.minPlaySeconds = minPlaySeconds;
    }

    /**
     * Throws NullPointerException if the other track's album, artist or title is null.
     */
    public final boolean equals(Object obj)
    {
        if(!(obj instanceof Track))
            return false;
        Track t = (Track)obj;
        if(!t.album.equals(album))
            return false;
        if(!t.artist.equals(artist))
            return false;
        return t.title.equals(title);
    }

    /**
     * Rating changes are ignored for tracks built as not editable.
     */
    public final void setRating(int rating)
    {
        if(editable)
            this.rating = rating;
    }

    /**
     * A value without :// is treated as relative and appended to a fixed base. Everything from the
     * first ? onward is dropped, so a/b.mp3?x=1 becomes the base plus a/b.mp3.
     */
    public final String getStreamUrl()
    {
        String base = rawUrl;
        if(rawUrl.indexOf("://") < 0)
            base = (new StringBuffer()).append("http://beta-api.radio.example/").append(rawUrl).toString();
        int pos = base.indexOf("?");
        if(pos >= 0)
        {
            base = base.substring(0, pos);
        }
        return base;
    }

    public final String getId()
    {
        return id;
    }
}
