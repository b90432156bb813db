/*
 * Keeps at most one entry per key in a static table. create returns a new entry only the first
 * time a key is seen; any later call with the same key returns null, not the stored entry, so
 * callers must keep the first result.
 */
package unnamed;

import java.util.Hashtable;

public final class CachedEntry
{
    public String label;
    public String key;
    public String url;
    public boolean active;
    private static Hashtable instances = new Hashtable();

    public static CachedEntry create(String l, String k, String u, boolean a)
    {
        CachedEntry i = null;
        // A null key makes Hashtable.get throw NullPointerException.
        if(instances.get(k) == null)
        {
            i = new CachedEntry(l, k, u, a);
            instances.put(k, i);
        }
        return i;
    }

    private CachedEntry(String l, String k, String u, boolean a)
    {
        label = null;
        key = null;
        url = null;
        active = false;
        label = l;
        key = k;
        url = u;
        active = a;
    }

}
