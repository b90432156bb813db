/*
 * Holds one listed item's metadata and formats its size and date for display. Entries order newest
 * first through compareTo on date, and the size and short-date strings are built on first request
 * and cached. The entries vector holds five-element Object arrays whose slot 3 is a "0"/"1" state
 * flag; addEntry appends with the flag off, setOn and setOff change the first entry whose slot 0
 * matches a key, and hasOn reports whether any flag is on.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

public final class FileEntry implements Orderable
{
    public String name;
    public String id;
    public Calendar date;
    public boolean marked;
    private int size;
    public boolean modified;
    public String author;
    public String category;
    public String description;
    public String title;
    public String link;
    public String source;
    private String sizeText;
    private String dateText;
    public String notes;
    public String subject;
    public String location;
    public String reference;
    /**
     * Each element is an Object[] of {s, s2, s3, state, s4}; setState, clearStates and hasOn cast
     * elements this way, so anything else stored here throws there.
     */
    public Vector entries;
    public boolean optionA;
    public boolean optionB;
    public boolean optionC;
    public boolean optionD;
    public boolean optionE;
    public boolean optionF;
    public boolean optionG;
    public byte kind;
    private static String STATE_OFF;
    private static String STATE_ON;
    
    public FileEntry() {
        this.title = null;
        this.link = null;
        this.source = null;
        this.sizeText = null;
        this.dateText = null;
        this.notes = null;
        this.subject = "";
        this.location = "";
        this.reference = "";
        this.entries = new Vector();
        this.optionA = false;
        this.optionB = false;
        this.optionC = false;
        this.optionD = false;
        this.optionE = false;
        this.optionF = false;
        this.optionG = false;
        this.kind = 0;
        // The no-argument form dates the entry at the moment it is built and replaces the null
        // notes with an empty string.
        this.date = Calendar.getInstance();
        this.author = "";
        this.notes = "";
    }
    
    public FileEntry(final String s, final String name, final String id, final Calendar date, final boolean marked, final int size, final boolean modified, final String author, final String category, final String description) {
        this.title = null;
        this.link = null;
        this.source = null;
        this.sizeText = null;
        this.dateText = null;
        this.notes = null;
        this.subject = "";
        this.location = "";
        this.reference = "";
        this.entries = new Vector();
        this.optionA = false;
        this.optionB = false;
        this.optionC = false;
        this.optionD = false;
        this.optionE = false;
        this.optionF = false;
        this.optionG = false;
        this.kind = 0;
        this.name = name;
        this.id = id;
        this.date = date;
        this.marked = marked;
        // size is set only in this constructor, which keeps the cached sizeText valid.
        this.size = size;
        this.modified = modified;
        this.author = author;
        this.category = category;
        this.description = description;
    }
    
    public final void addEntry(final String s, final String s2, final String s3, final String s4) {
        this.entries.addElement(new Object[] { s, s2, s3, FileEntry.STATE_OFF, s4 });
        this.modified = true;
    }
    
    public final String getSizeText() {
        if (this.sizeText == null) {
            final int size = this.size;
            if (size > 1000000) {
                int n;
                // Rounds half up to the nearest million: 1,499,999 stays 1 because adding 500,000
                // does not cross the next million, while 1,500,000 becomes 2 and gives "2M".
                if ((size + 500000) / 1000000 == size / 1000000) {
                    n = size / 1000000;
                }
                else {
                    n = (size + 500000) / 1000000;
                }
                this.sizeText = new StringBuffer().append(String.valueOf(n)).append("M").toString();
            }
            else if (size > 1000) {
                int n2;
                if ((size + 500) / 1000 == size / 1000) {
                    n2 = size / 1000;
                }
                else {
                    n2 = (size + 500) / 1000;
                }
                this.sizeText = new StringBuffer().append(String.valueOf(n2)).append("K").toString();
            }
            else {
                this.sizeText = "1K";
            }
        }
        return this.sizeText;
    }
    
    /**
     * Same rounding as getSizeText but static and uncached; only exactly 0 gives "0K", other
     * values up to 1000 give "1K".
     */
    public static String formatSize(final int n) {
        if (n > 1000000) {
            int n2;
            if ((n + 500000) / 1000000 == n / 1000000) {
                n2 = n / 1000000;
            }
            else {
                n2 = (n + 500000) / 1000000;
            }
            return new StringBuffer().append(String.valueOf(n2)).append("M").toString();
        }
        if (n > 1000) {
            int n3;
            if ((n + 500) / 1000 == n / 1000) {
                n3 = n / 1000;
            }
            else {
                n3 = (n + 500) / 1000;
            }
            return new StringBuffer().append(String.valueOf(n3)).append("K").toString();
        }
        if (n == 0) {
            return "0K";
        }
        return "1K";
    }
    
    public final String getDateTime() {
        // The month is 0-based, hence +1; this gives dd/MM/yyyy HH:mm.
        return new StringBuffer().append(pad2(this.date.get(Calendar.DAY_OF_MONTH))).append("/").append(pad2(this.date.get(Calendar.MONTH) + 1)).append("/").append(String.valueOf(this.date.get(Calendar.YEAR))).append(" ").append(pad2(this.date.get(Calendar.HOUR_OF_DAY))).append(":").append(pad2(this.date.get(Calendar.MINUTE))).toString();
    }
    
    /**
     * Picks the format by age and caches the result, so the text is not rebuilt if the day changes
     * later.
     */
    public final String getShortDate() {
        if (this.dateText == null) {
            final Calendar instance = Calendar.getInstance();
            // The cutoff is today with hour and minute set to zero; seconds and milliseconds keep
            // their current values.
            instance.set(Calendar.HOUR, 0);
            instance.set(Calendar.HOUR_OF_DAY, 0);
            instance.set(Calendar.MINUTE, 0);
            // Earlier years give dd/MM/yyyy, earlier days of this year give dd/MM, and today or
            // any later time gives HH:mm.
            if (this.date.get(Calendar.YEAR) < instance.get(Calendar.YEAR)) {
                this.dateText = new StringBuffer().append(pad2(this.date.get(Calendar.DAY_OF_MONTH))).append("/").append(pad2(this.date.get(Calendar.MONTH) + 1)).append("/").append(String.valueOf(this.date.get(Calendar.YEAR))).toString();
            }
            else if (this.date.before(instance)) {
                this.dateText = new StringBuffer().append(pad2(this.date.get(Calendar.DAY_OF_MONTH))).append("/").append(pad2(this.date.get(Calendar.MONTH) + 1)).toString();
            }
            else {
                this.dateText = new StringBuffer().append(pad2(this.date.get(Calendar.HOUR_OF_DAY))).append(":").append(pad2(this.date.get(Calendar.MINUTE))).toString();
            }
        }
        return this.dateText;
    }
    
    /**
     * Left-pads single-digit values with one zero, so 7 gives "07"; longer values pass through
     * unchanged.
     */
    private static String pad2(final int n) {
        String s;
        if ((s = String.valueOf(n)).length() < 2) {
            s = new StringBuffer().append("0").append(s).toString();
        }
        return s;
    }
    
    /**
     * Returns 1 when this entry is older and -1 otherwise, never 0, so a sorter treating positive
     * as "after" puts the newest first.
     */
    public final int compareTo(final Orderable orderable) {
        if (this.date.before(((FileEntry)orderable).date)) {
            return 1;
        }
        return -1;
    }
    
    public final void setOn(final String s) {
        this.setState(s, FileEntry.STATE_ON);
    }
    
    public final void setOff(final String s) {
        this.setState(s, FileEntry.STATE_OFF);
    }
    
    /**
     * Only the first entry whose non-null key equals s is changed; when no key matches, nothing
     * happens.
     */
    private void setState(final String s, final String s2) {
        for (int i = 0; i < this.entries.size(); ++i) {
            final String s3;
            if ((s3 = (String)((Object[])(Object)this.entries.elementAt(i))[0]) != null && s3.equals(s)) {
                ((Object[])(Object)this.entries.elementAt(i))[3] = s2;
                return;
            }
        }
    }
    
    public final void clearStates() {
        for (int i = 0; i < this.entries.size(); ++i) {
            ((Object[])(Object)this.entries.elementAt(i))[3] = FileEntry.STATE_OFF;
        }
    }
    
    /**
     * Null states are skipped, and an empty vector gives false.
     */
    public final boolean hasOn() {
        for (int i = 0; i < this.entries.size(); ++i) {
            final String s;
            if ((s = (String)((Object[])(Object)this.entries.elementAt(i))[3]) != null && s.equals(FileEntry.STATE_ON)) {
                return true;
            }
        }
        return false;
    }
    
    static {
        // Static blocks run at class initialisation, before any constructor or method, so these
        // constants are set even though the block comes last.
        FileEntry.STATE_OFF = "0";
        FileEntry.STATE_ON = "1";
    }
}
