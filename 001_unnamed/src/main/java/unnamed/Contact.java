/*
 * Holds one roster entry: identity, names, group list, presence status and flags, plus an icon
 * that is loaded only when first needed. Name getters fall back from one field to another, so
 * display and sorting still get text when a field is empty. The two compare methods give the
 * orderings used to sort contact lists. Only the icon is guarded by a lock; the other fields are
 * read and written without synchronization.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final public class Contact {

	/**
	 * Private monitor used only by setIcon and getIcon, so the lazy load in getIcon cannot race
	 * with a concurrent setIcon.
	 */
	private Object lock = new Object();
	private Image icon = null;
	private String userName = "";
	private String displayName = "";
	private String firstName = "";
	private String familyName = "";
	private String nickname = "";
	private String[] groups;
	public String tag = "";
	private boolean visible = true;
	private boolean detailsLoaded;
	private boolean blocked = false;
	private final byte kind;
	/**
	 * Starts at 6; compareByPriority sorts contacts with any other status ahead of those still at
	 * 6.
	 */
	private byte status = 6;
	private String id;
	private int index = -1;
	private boolean pending;
	private boolean favorite = false;
	private boolean starred = false;
	private String note = "";
	/**
	 * Set by setStatus to whether its last call changed the value; callers read and clear it
	 * themselves.
	 */
	public boolean statusChanged = false;

	/**
	 * Creates a new contact.
	 */
	public Contact(String id, String userName, String displayName, String[] groups, byte kind, boolean detailsLoaded) {
		this.id = id;
		this.userName = userName;
		this.displayName = displayName;
		this.groups = groups;
		this.kind = 0;
		this.detailsLoaded = detailsLoaded;
	}

	/**
	 * Creates a new contact whose details are loaded.
	 */
	public Contact(String id, String userName, String displayName, String[] groups, byte kind, boolean detailsLoaded, String firstName, String familyName, String note) {
		this.id = id;
		this.userName = userName;
		this.displayName = displayName;
		this.groups = groups;
		this.kind = 0;
		this.detailsLoaded = true;
		// A null first name, family name or note keeps the empty-string default, so later string
		// operations on these fields start from non-null values.
		if (firstName != null) {
			this.firstName = firstName;
		}
		if (familyName != null) this.familyName = familyName;
		if (note != null) this.note = note;

	}

	public final void setIcon(Image icon) {
		synchronized (lock) {
			this.icon = icon;
		}
	}

	public final Image getIcon() {
		synchronized (lock) {
			if (icon == null) {
				// Falls back to the shared default tile when no icon was set. The result is
				// stored, so later calls return the same image until setIcon replaces it.
				icon = ImageCache.loadImage("/userTile32x32.png");
			}
			return icon;
		}
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final boolean isPending() {
		return pending;
	}

	public final void setPending(boolean pending) {
		this.pending = pending;
	}

	public final int getIndex() {
		return index;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	public final String getId() {
		return id;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final boolean hasDetails() {
		return detailsLoaded;
	}

	public final void markDetailsLoaded(boolean detailsLoaded) {
		this.detailsLoaded = true;
	}

	public final boolean isBlocked() {
		return this.blocked;
	}

	public final String getUserName() {
		if (userName != null) {
			// Lowercased so comparisons by user name ignore case; a null name yields the empty
			// string.
			return userName.toLowerCase();
		}
		return "";
	}

	public final void setUserName(String userName) {
		this.userName = userName;
	}

	public final String getDisplayName() {
		// Falls back to the user name when the display name is null or empty, so the result is
		// still null if both are unset.
		return displayName == null || displayName.equals("") ? userName : displayName;
	}

	public final String getFirstName() {
		return firstName;
	}

	public final void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public final String getFamilyName() {
		return familyName;
	}

	public final void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public final void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public final String getNickname() {
		return nickname;
	}

	public final String[] getGroups() {
		return groups;
	}

	public final byte getKind() {
		return kind;
	}

	public final void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public final void setGroups(String[] groups) {
		this.groups = groups;
	}
	

	/**
	 * Orders by status class, then favorite, then starred, then display name ignoring case; a
	 * negative result puts this contact first. Example: this has status 2 and b has status 6, so
	 * the second test returns -1 and this sorts ahead. Both display names must be non-null if the
	 * final step is reached.
	 */
	public final int compareByPriority (Contact b) {
		if (b.status != 6 && this.status == 6) return 1;
		if (b.status == 6 && this.status != 6) return -1;
		if (b.favorite && !this.favorite) return 1;
		if (!b.favorite && this.favorite) return -1;
		if (b.starred && !this.starred) return 1;
		if (!b.starred && this.starred) return -1;
		return this.displayName.toLowerCase().compareTo(b.displayName.toLowerCase());
	}

	public final int compareByName(Contact b) {
		return this.getFullName().toLowerCase().compareTo(b.getFullName().toLowerCase());
	}

	public final void setStatus(byte status) {
		// Records whether the value actually changes before overwriting it, so setting the same
		// status again clears the flag.
		this.statusChanged = status != this.status;
		this.status = status;
	}

	public final void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public final byte getStatus() {
		return status;
	}

	public final String toString() {
		return userName;
	}

	public final void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public final boolean isFavorite() {
		return favorite;
	}

	public final void setStarred(boolean starred) {
		this.starred = starred;
	}

	public final boolean isStarred() {
		return starred;
	}

	public final void setNote(String note) {
		this.note = note;
	}

	public final String getNote() {
		return note;
	}

	public final String getFullName() {
		// Joins first and family name with one space and then trims, so "Ann" with an empty family
		// name gives "Ann" rather than "Ann ". When that result is empty, it falls back in turn to
		// the display name, the user name, then the note.
		String fullname = "";
		if (firstName != null) fullname = firstName + " ";
		if (familyName != null) fullname += familyName;
		fullname = fullname.trim();

		if (fullname.equals("")) {
			if (displayName != null && !displayName.equals("")) {
				fullname = displayName;
			}
			else if (userName != null && !userName.equals("")) {
				fullname = userName;
			}
			else if (note != null) {
				fullname = note;
			}
		}
		return fullname;
	}

	public final boolean startsWith(String prefix) {
		// Matches the prefix ignoring case against first name, family name, note and user name,
		// but not the display name; prefix must be non-null.
		prefix = prefix.toLowerCase();
		if (firstName != null && firstName.toLowerCase().startsWith(prefix)) return true;
		if (familyName != null && familyName.toLowerCase().startsWith(prefix)) return true;
		if (note != null && note.toLowerCase().startsWith(prefix)) return true;
		if (userName != null && userName.toLowerCase().startsWith(prefix)) return true;
		return false;
	}
	
	
}
