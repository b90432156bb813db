/*
 * Folder record whose constructor ranks a folder from its name and parent name, and whose
 * compareTo orders folders by that rank, then by id string.
 */
package unnamed;

public final class MailFolder implements Orderable {

	public String id;
	public String folderName;
	public String parentId;
	public String parentName;
	public boolean expanded;
	private int kind;
	public static String FOLDER_INBOX = "inbox";
	public static String FOLDER_SENT = "sentitems";
	public static String FOLDER_DELETED = "deleteditems";
	public static String FOLDER_JUNK = "Junk E-Mail";
	public static String PARENT_ROOT = "-2";
	public static String PARENT_TRASH = "-3";

	public MailFolder(String parentId, String parentName, String folderName, String id) {
		this.kind = 0;
		this.parentId = parentId;
		this.parentName = parentName;
		this.folderName = folderName;
		this.expanded = false;
		this.id = id;
		// kind gives the sort order of the well-known folders
		if (this.folderName.equals(FOLDER_INBOX)) {
			this.kind = 0;
		} else if (this.parentName.equals(PARENT_ROOT)) {
			this.kind = 1;
		} else if (this.folderName.equals(FOLDER_JUNK)) {
			this.kind = 2;
		} else if (this.parentName.equals(PARENT_TRASH)) {
			this.kind = 3;
		} else if (this.folderName.equals(FOLDER_SENT)) {
			this.kind = 4;
		} else if (this.folderName.equals(FOLDER_DELETED)) {
			this.kind = 5;
		} else {
			this.kind = 6;
		}
	}

	/**
	 * Lower rank sorts first. Within a rank, ids compare lexicographically, so 0 comes back only
	 * for equal ids. The argument must be a MailFolder, or the cast throws ClassCastException.
	 */
	public final int compareTo(Orderable other) {
		MailFolder folder = (MailFolder) other;
		if (this.kind == folder.kind) {
			return this.id.compareTo(folder.id);
		}
		return this.kind > folder.kind ? 1 : -1;
	}
}
