package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A list of tracks: the getPlayList answer, the play history, or one of the user's lists.
 * achieved is false for the genre mix (mix="1"), true for any other channel or list.
 */
public final class Playlist {

    public String playName;
    public String playId;
    public Hashtable trackMap;
    public boolean achieved;
    public Vector tracks = new Vector();
    private int next = 0;

    public Playlist() {
    }

    public Playlist(String name, String id, boolean flag) {
        playName = name;
        playId = id;
        achieved = flag;
    }

    /**
     * Parses &lt;playlist playid name mix&gt; with its
     * &lt;track tid url title artist album gid length minplay art rating/&gt; children.
     */
    public Playlist(String xml) {
        String list = TextUtils.findFirstElement("playlist", xml);
        // Only the opening tag is searched, so a track's attribute of the same name is never taken
        // for the list's own.
        String head = list.substring(0, list.indexOf('>'));
        playId = TextUtils.getAttribute("playid", head);
        playName = TextUtils.getAttribute("name", head);
        // A list without a mix attribute counts as achieved.
        achieved = !"1".equals(TextUtils.getAttribute("mix", head));
        Enumeration e = TextUtils.findElements("track", list);
        while (e.hasMoreElements()) {
            String t = (String) e.nextElement();
            String art = TextUtils.getAttribute("art", t);
            Track track = new Track(0, TextUtils.getAttribute("tid", t), TextUtils.getAttribute("url", t),
                    TextUtils.getAttribute("title", t), TextUtils.getAttribute("artist", t),
                    TextUtils.getAttribute("album", t), TextUtils.getAttribute("gid", t), 0, 0, 0,
                    Integer.parseInt(TextUtils.getAttribute("rating", t)),
                    Integer.parseInt(TextUtils.getAttribute("length", t)), art, true,
                    Integer.parseInt(TextUtils.getAttribute("minplay", t)));
            track.artFile = art;
            tracks.addElement(track);
        }
    }

    /** The next track not yet handed out, or null when all were. */
    public Track nextTrack() {
        // next counts the tracks handed out; a track added after the end is handed out on the next
        // call.
        if (next >= tracks.size())
            return null;
        return (Track) tracks.elementAt(next++);
    }

    public void addTrack(Track t) {
        tracks.addElement(t);
    }

    /** The number of tracks. */
    public int getTrackCount() {
        return tracks.size();
    }
}
