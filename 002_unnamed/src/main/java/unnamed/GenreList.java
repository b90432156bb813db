package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The getGenreList answer, &lt;genrelist&gt;&lt;genre gid name parent active/&gt;...: one
 * CachedEntry per genre (label name, key gid, url parent gid or "" for a main group).
 */
public final class GenreList {

    private Vector genres = new Vector();

    public GenreList(String xml) {
        Enumeration e = TextUtils.findElements("genre", TextUtils.findFirstElement("genrelist", xml));
        while (e.hasMoreElements()) {
            String g = (String) e.nextElement();
            CachedEntry c = CachedEntry.create(TextUtils.getAttribute("name", g), TextUtils.getAttribute("gid", g),
                    TextUtils.getAttribute("parent", g), "1".equals(TextUtils.getAttribute("active", g)));
            // null: an entry with this key was made before
            if (c != null)
                genres.addElement(c);
        }
    }

    public int size() {
        return genres.size();
    }

    public Enumeration elements() {
        return genres.elements();
    }

    /** The genres whose parent is groupKey. */
    public Enumeration getGroup(String groupKey) {
        // getGroup("") returns the main groups, since those have an empty parent; a null groupKey
        // throws.
        Vector v = new Vector();
        for (int i = 0; i < genres.size(); i++) {
            CachedEntry c = (CachedEntry) genres.elementAt(i);
            if (groupKey.equals(c.url))
                v.addElement(c);
        }
        return v.elements();
    }
}
