/*
 * Process-wide singleton hub for one signed-in user's profile, presence status, up to five login
 * sessions and in-memory caches of contacts, groups and items. Most public methods fan one event
 * out to every registered ContactListener or EventSink, and a few also forward it to an optional
 * StringSink handler. New contacts and items go into sorted Vectors through insertSorted, and chat
 * listeners get the insert position. logOut tears down the sessions and clears the caches. sendSms
 * sends a text through the Wireless Messaging API.
 */
package unnamed;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class Messenger {

	// Variables declaration
	private MessageConnection smsConnection;

	/**
	 * Presence code; getStatusName maps 0 to 6 to localized labels.
	 */
	private byte status = 0;
	/**
	 * Value held before the last setStatus call; fireStatusChanged copies it back into status.
	 */
	private byte previousStatus;
	private String userName = "";
	private String displayName = "";
	private String statusText = "";
	private String note = "";
	private byte[] avatar = null;

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static Messenger instance = new Messenger();

	/**
	 * ContactListener registrations; addListener and removeListener lock on this Vector.
	 */
	private volatile Vector listeners = new Vector();

	/**
	 * Optional sink set by setCallback. Most callers null-check it, but the forward methods call
	 * it directly.
	 */
	private StringSink handler;

	/**
	 * EventSink registrations for item, contact and chat events.
	 */
	private final Vector chatListeners = new Vector();

	/**
	 * MailFolder contacts kept in compareTo order by putContact.
	 */
	private final Vector contactList = new Vector();

	/**
	 * Group name mapped to a Vector of FileEntry items kept in compareTo order.
	 */
	private final Hashtable groupMembers = new Hashtable();

	/**
	 * Maps the "to" argument of addItem to its FileEntry, and removeItem uses the same key.
	 */
	private final Hashtable itemsById = new Hashtable();
	/**
	 * Keyed by display name, not by contact id; see putContact.
	 */
	private final Hashtable contactsById = new Hashtable();

	/**
	 * Slots for session types 0 to 4; getSession and setSession map each byte to one of these
	 * fields.
	 */
	private LoginSession primarySession = null;
	private LoginSession quinarySession = null;
	private LoginSession secondarySession = null;
	private LoginSession tertiarySession = null;
	private LoginSession quaternarySession = null;

	private EventBroadcaster auxiliaryState = null;

	/**
	 * Singleton method.
	 * 
	 * @return an instance of this class.
	 */
	public static Messenger getInstance() {
		// Always the same object, built in the static initializer.
		return instance;
	}

// Status and listeners
	public final void fireStatusChanged() {
		// Restores the status saved by the most recent setStatus, so a status set and then fired
		// reverts. Example: status 0, setStatus(3) gives status 3 and previousStatus 0, and this
		// call then sets status back to 0 and reports 0.
		status = previousStatus;
		// Walks the live Vector by index and skips null entries, unlike the other fire methods.
		for (int i = 0; i < listeners.size(); i++) {
			ContactListener listener = (ContactListener) listeners
					.elementAt(i);
			if (listener != null) {
				listener.onStateChange(status);
			}
		}
	}

	public final String getUserName() {
		return userName;
	}

	public final void setUserName(String user) {
		userName = user;
	}

	public final byte getStatus() {
		return status;
	}

	public final void setStatus(byte newStatus) {
		// Saves the old value first so fireStatusChanged can restore it; setting alone notifies no
		// listener.
		previousStatus = status;
		status = newStatus;
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final void setDisplayName(String name) {
		this.displayName = name;
		// Stores the name before notifying, so a listener that calls getDisplayName sees the new
		// value.
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).setDisplayName(name);
		}
	}

	public final void setStatusText(String text) {
		statusText = text;
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).onNickname(statusText);
		}
	}

	public final String getStatusText() {
		return statusText;
	}

	public final String getNote() {
		return note;
	}

	public final void setAvatar(byte[] newAvatar) {
		avatar = newAvatar;
	}

	public final byte[] getAvatar() {
		return avatar;
	}

// Login session management
	public final void logOut() {
		// Each non-null slot is reset and then cleared, so a later getSession returns null and
		// setSession builds a fresh LoginSession.
		if (primarySession != null) {
			primarySession.reset();
			primarySession = null;
		}
		if (quinarySession != null) {
			quinarySession.reset();
			quinarySession = null;
		}
		if (quaternarySession != null) {
			quaternarySession.reset();
			quaternarySession = null;
		}
		if (tertiarySession != null) {
			tertiarySession.reset();
			tertiarySession = null;
		}
		if (secondarySession != null) {
			secondarySession.reset();
			secondarySession = null;
		}

		ConnectionManager.getInstance().reset();
		avatar = null;

		// Notifies every listener with a null name. User name, status text and note are not
		// touched.
		setDisplayName(null);
		// Clear runtime caches.
		contactList.removeAllElements();
		itemsById.clear();
		contactsById.clear();
		groupMembers.clear();
		System.gc();
	}

	public final void fireNotice(String text) {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).onNotice(text);
		}
	}

	public final void addListener(ContactListener listener) {
		// Duplicate registrations are ignored; contains uses equals.
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.addElement(listener);
			}
		}
	}

	public final void removeListener(ContactListener listener) {
		synchronized (listeners) {
			listeners.removeElement(listener);
		}
	}

	// Session management methods
	public final LoginSession getSession(byte sessionType) {
		LoginSession session = null;
		// Maps 0 to primary, 1 to secondary, 2 to tertiary, 3 to quaternary and 4 to quinary; any
		// other value returns null.
		switch (sessionType) {
		case 0:
			session = primarySession;
			break;
		case 1:
			session = secondarySession;
			break;
		case 2:
			session = tertiarySession;
			break;
		case 3:
			session = quaternarySession;
			break;
		case 4:
			session = quinarySession;
		}
		return session;
	}

	public final void setSession(byte sessionType, String username,
			String password, boolean addToContactList) {
		// An existing session is reused and only its credentials change, so its other state is
		// kept.
		if (getSession(sessionType) != null) {
			LoginSession existingSession = null;
			existingSession = getSession(sessionType);
			existingSession.setCredentials(username, password,
					addToContactList);
		} else {
			LoginSession newSession = new LoginSession(sessionType, username,
					password, addToContactList);
			// A type outside 0 to 4 builds a session that is stored in no slot and is then
			// dropped.
			switch (sessionType) {
			case 2:
				tertiarySession = newSession;
				break;
			case 0:
				primarySession = newSession;
				break;
			case 1:
				secondarySession = newSession;
				break;
			case 4:
				quinarySession = newSession;
				break;
			case 3:
				quaternarySession = newSession;
			}
		}
	}

// Alert notifications
	public final void showAlert(String title, String message) {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).updatePair(title, message);
		}
	}

	public final void showWarning(String title, String message) {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).removePair(title, message);
		}
	}

	/**
	 * Event type -1 is sent when the primary session is gone and 0 when it exists; see
	 * notifySignInResult and finishSignIn.
	 */
	private void fireSessionEvent(byte eventType, String title, String message,
			boolean logUserOut) {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).showStatusNote(eventType,
					title, message, logUserOut);
		}
	}

	public final void fireUpdate() {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).onSync();
		}
	}

	public final void updateProfile(String displayName, String statusText,
			String note) {
		// A null argument leaves that field and its listeners untouched, so callers can update one
		// field at a time.
		if (displayName != null) {
			this.displayName = displayName;
			Object[] listenerArray = Rect.toArray(listeners);
			for (int i = 0; i < listenerArray.length; i++) {
				((ContactListener) listenerArray[i]).setDisplayName(displayName);
			}
		}

		if (statusText != null) {
			this.statusText = statusText;
			Object[] listenerArray = Rect.toArray(listeners);
			for (int i = 0; i < listenerArray.length; i++) {
				((ContactListener) listenerArray[i]).onNickname(statusText);
			}
		}

		// A null note clears the stored note to an empty string without telling the handler; a
		// non-null note is passed to the handler if one is set.
		if (note != null) {
			this.note = note;
			if (handler != null) {
				handler.onText(note);
			}
		} else {
			this.note = "";
		}
	}

	public final void notifySignInResult(byte sessionType, String details,
			boolean addToContactList) {
		// Only the primary session (type 0) decides the outcome; the sessionType argument is not
		// consulted.
		LoginSession primary = getSession((byte) 0);
		if (primary == null) {
			// When the primary session is missing and the flag is set, the stored session record
			// is deleted before listeners are told the connection was lost.
			if (addToContactList) {
				RmsStore.deleteSession();
			}
			fireSessionEvent((byte) -1,
					Strings.getText("ConnectionLost"), details,
					addToContactList);
		} else {
			fireSessionEvent((byte) 0,
					Strings.getText("AlertSubSignIn"), details,
					addToContactList);
		}
	}

	public final void finishSignIn(byte sessionType, String details,
			boolean addToContactList) {
		// Same choice of event as notifySignInResult. In the signed-in case it then marks the
		// primary session disconnected and resets it, but leaves it in its slot.
		LoginSession primary = getSession((byte) 0);
		if (primary == null) {
			if (addToContactList) {
				RmsStore.deleteSession();
			}
			fireSessionEvent((byte) -1,
					Strings.getText("ConnectionLost"), details,
					addToContactList);
		} else {
			fireSessionEvent((byte) 0,
					Strings.getText("AlertSubSignIn"), details,
					addToContactList);
			primary.setConnected(false);
			primary.reset();
		}
	}

	public final void fireConnected(boolean show) {
		// Every listener is set busy whatever show says.
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).setBusy(true);
		}
	}

	public final void beginSignIn(byte sessionType, String userId,
			boolean logUserIn, boolean notify) {
		LoginSession primary = getSession((byte) 0);
		// With no primary session, listeners see a generic error alert instead of a sign-in
		// status.
		if (primary == null) {
			showAlert(Strings.getText("GeneralErrorTitle"),
					Strings.getText("UnknowError"));
		} else {
			// Marks the session connected before listeners are told, then sends state 0 with the
			// user id as status text and authenticating true.
			primary.setConnected(true);
			boolean show = notify;
			boolean authenticating = true;
			String status = userId;
			byte state = 0;
			Messenger self = this;
			Object[] listenerArray = Rect.toArray(self.listeners);
			for (int i = 0; i < listenerArray.length; i++) {
				((ContactListener) listenerArray[i]).showStatus(state, status,
						authenticating, show);
			}
		}
	}

// Presence methods
	public final void onIdle() {
	}

	public final void setSessionPresence(byte sessionType, boolean active) {
		LoginSession session = getSession(sessionType);
		// Presence changes only for an existing, connected session; otherwise the call does
		// nothing.
		if (session != null && session.isConnected() && session != null) {
			session.setActive(active);
		}
	}

// Profile and contact updates
	public final void fireCalendarEvent(String groupId, String contactId,
			String displayName, String statusText, Calendar callTime,
			String duration, String status, String callType, String direction,
			boolean autoDisconnect) {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).addContact(groupId, contactId,
					displayName, statusText, callTime, duration, status,
					callType, direction, autoDisconnect);
		}
	}

	public final void fireRawData(byte[] data) {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).setAvatar(data);
		}
	}

	public final boolean hasPendingListeners() {
		boolean hasOnline = false;
		Object[] listenerArray = Rect.toArray(listeners);
		// Every listener is queried even after one reports online, and the result is true if any
		// did.
		for (int i = 0; i < listenerArray.length; i++) {
			if (((ContactListener) listenerArray[i]).isOnline()) {
				hasOnline = true;
			}
		}
		return hasOnline;
	}

	public final void receiveAvatarImage(String contactId, boolean endOfStream,
			byte[] data) {
		Object[] listenerArray = Rect.toArray(listeners);
		// Chunks before the end of the stream are ignored. The final data array must hold the
		// whole encoded image, since it is decoded from offset 0 to its full length.
		if (endOfStream) {
			LoginSession session = getSession((byte) 0);
			if (session != null) {
				// The contact is looked up only in the primary session; if it is unknown, no
				// listener is told.
				Contact contact = getSession((byte) 0)
						.findById(contactId);
				if (contact != null) {
					contact.setIcon(Image.createImage(data, 0, data.length));
					for (int i = 0; i < listenerArray.length; i++) {
						((ContactListener) listenerArray[i]).handleEvent(contact);
					}
				}
			}
		}
	}

// Group and contact management
	public final void createGroup(String parentGroup, String groupName,
			String groupId) {
		// Puts a new empty Vector under groupName, replacing any members already held under that
		// name.
		synchronized (groupMembers) {
			groupMembers.put(groupName, new Vector());
		}

		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).onUpdate(parentGroup,
					groupName, groupId);
		}
	}

	public final void fireItemAdded(String msgId, String from, String to,
			Calendar sentTime, boolean passThrough, int state, boolean main,
			String subtype, String type, String content) {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).addDetailed(msgId, from, to,
					sentTime, passThrough, state, main, subtype, type, content);
		}
	}

	public final void fireAttributeChanged(String name, String id,
			String value, boolean isMessageNotification) {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).addBool(id, value,
					isMessageNotification);
		}
	}

	public final void setCallback(StringSink callback) {
		handler = callback;
	}

// Chat listeners and events
	public final void addChatListener(EventSink listener) {
		synchronized (chatListeners) {
			if (chatListeners.contains(listener) == false) {
				chatListeners.addElement(listener);
			}
		}
	}

	/**
	 * True when nextItemId finds a following item.
	 */
	public final boolean hasNextItem(String fullId, String itemId) {
		return nextItemId(fullId, itemId) != null;
	}

	public final String nextItemId(String fullId, String itemId) {
		// fullId must name a group created earlier, since a null Vector is dereferenced below.
		Vector items = getGroupMembers(fullId);
		FileEntry currentItem = getItemById(itemId);
		int itemIndex = items.indexOf(currentItem);
		// An item not in the group gives index -1, so a non-empty group then returns its first
		// item's id. The last item or an empty group returns null.
		if (itemIndex < items.size() - 1) {
			FileEntry nextItem = (FileEntry) items.elementAt(itemIndex + 1);
			return nextItem.id;
		}
		return null;
	}

	public final boolean hasPreviousItem(String fullId, String itemId) {
		return previousItemId(fullId, itemId) != null;
	}

	public final String previousItemId(String fullId, String itemId) {
		Vector items = getGroupMembers(fullId);
		FileEntry currentItem = getItemById(itemId);
		int itemIndex = items.indexOf(currentItem);
		// Index 0 and items missing from the group (index -1) both return null.
		if (itemIndex > 0) {
			FileEntry previousItem = (FileEntry) items.elementAt(itemIndex - 1);
			return previousItem.id;
		}
		return null;
	}

	public final Vector getGroupMembers(String groupName) {
		// Null names short-circuit, since Hashtable.get rejects a null key.
		if (groupName == null) {
			return null;
		}
		Vector items = (Vector) groupMembers.get(groupName);
		return items;
	}

	public final FileEntry getItemById(String id) {
		return (FileEntry) itemsById.get(id);
	}

// Contact list management
	public final void putContact(String contactId, String displayName,
			String statusText, String userName) {
		// The lookup is keyed by displayName, so two contacts with the same display name share one
		// entry.
		MailFolder currentContact = (MailFolder) contactsById.get(displayName);
		if (currentContact == null) {
			MailFolder newContact = new MailFolder(contactId, displayName,
					statusText, userName);
			synchronized (contactList) {
				// Insertion, map update and notification all happen under the contactList lock, so
				// the index passed to chat listeners matches the list at that moment.
				int insertIndex = insertSorted(contactList, newContact);
				contactsById.put(displayName, newContact);
				// Vector.copyInto gives a separate array, so listeners added or removed during the
				// loop do not affect this pass.
				EventSink[] listenerArray = new EventSink[chatListeners.size()];
				chatListeners.copyInto(listenerArray);
				for (int i = 0; i < listenerArray.length; i++) {
					listenerArray[i].onAttributeEvent(newContact, insertIndex);
				}
			}
		} else {
			// An existing entry is updated in place and no listener is told.
			currentContact.parentId = contactId;
			currentContact.folderName = statusText;
			currentContact.id = userName;
		}
	}

	public final void addItem(String msgId, String from, String to,
			Calendar sentTime, boolean passThrough, int state, boolean main,
			String subtype, String type, String content) {
		// The item is keyed by the to argument; a second addItem with the same to is ignored.
		FileEntry currentItem = getItemById(to);
		if (currentItem == null) {
			final FileEntry newItem = new FileEntry(msgId, from, to, sentTime,
					passThrough, state, main, subtype, type, content);
			Vector items = getGroupMembers(from);
			// For an unknown group a new Vector is used but not stored in groupMembers, so the
			// item is then reachable only through itemsById.
			if (items == null) {
				items = new Vector();
			}
			synchronized (items) {
				int insertIndex = insertSorted(items, newItem);
				itemsById.put(to, newItem);
				Object[] listenerArray = Rect.toArray(chatListeners);
				for (int i = 0; i < listenerArray.length; i++) {
					((EventSink) listenerArray[i]).onNodeEvent(newItem,
							insertIndex);
				}
			}
		}
	}

	/**
	 * Binary search for a position in a Vector kept in compareTo order, then local corrections,
	 * then inserts needle and returns its index. Equal elements move low past them, so needle
	 * lands after its equals. Example with [10, 20, 30] and needle 25: probe 1 gives low 2, probe
	 * 2 gives high 1, and the loop stops with probe 2. No correction applies, so 25 goes in at
	 * index 2.
	 */
	private static int insertSorted(Vector vector, Orderable needle) {
		int index = 0;
		int high = vector.size();
		int low = 0;
		// Empty vector: append and report index 0 without searching.
		if (vector.size() == 0) {
			vector.addElement(needle);
			return 0;
		} else {
			int probe = 0;
			while (low < high) {
				probe = low + ((high - low) / 2);
				if (needle.compareTo((Orderable) vector.elementAt(probe)) >= 0) {
					low = probe + 1;
				} else {
					// high moves to probe - 1, not probe, so the loop can stop before low and high
					// meet. The checks below adjust the last probe by one position based on
					// neighboring comparisons.
					high = probe - 1;
				}
			}

			index = probe;
			// Steps back when needle sorts before the element at low. Example with [10, 20, 30]
			// and needle 5: probe 1 gives high 0, the loop stops with low 0, and 5 < 10 moves
			// index from 1 to 0.
			if (low < index
					&& needle.compareTo((Orderable) vector.elementAt(low)) < 0) {
				index = index - 1;
			}
			if (low == index & low > 0
					&& needle.compareTo((Orderable) vector.elementAt(low - 1)) < 0) {
				index = index - 1;
			}
			// When low passed the probe, steps forward past elements that needle sorts after, with
			// low checked against the size first.
			if (low > index) {
				if (needle.compareTo((Orderable) vector.elementAt(index)) > 0) {
					index = index + 1;
				}
				if (low < vector.size()
						&& needle.compareTo((Orderable) vector.elementAt(low)) > 0) {
					index = index + 1;
				}
			}

			vector.insertElementAt(needle, index);
		}
		return index;
	}

	public final void fireGroupUpdate(String parentGroup, String groupName,
			boolean isFriend, boolean isBlocked, String[] availableGroups) {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).addOptions(groupName,
					isFriend, isBlocked, availableGroups);
		}
	}

	/**
	 * Listeners get onRemoveAll with the contact id; the local contact caches are unchanged.
	 */
	public final void fireContactRemoved(String contactId) {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).onRemoveAll(contactId);
		}
	}

// Notification dispatch
	public final void notifyAccepted(String parentId, String from,
			String notificationType) {
		// Only parentId reaches chat listeners; from and notificationType are not passed on.
		Object[] listenerArray = Rect.toArray(chatListeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((EventSink) listenerArray[i]).onBeginText(parentId);
		}
	}

	public final void notifyTyping(String parentGroup, String username) {
		Object[] listenerArray = Rect.toArray(chatListeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((EventSink) listenerArray[i]).onNamedValue(parentGroup, username);
		}
	}

	public final void notifyDeletedChat(String parentId) {
		Object[] listenerArray = Rect.toArray(chatListeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((EventSink) listenerArray[i]).onEndText(parentId);
		}
	}

	public final void notifyMoved(String parentId, String itemId,
			String parentGroup) {
		Object[] listenerArray = Rect.toArray(chatListeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((EventSink) listenerArray[i]).onTripleEvent(parentId, itemId,
					parentGroup);
		}
	}

	public final void notifyHidden(String itemId, String groupId) {
		Object[] listenerArray = Rect.toArray(chatListeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((EventSink) listenerArray[i]).onBeginElement(itemId);
		}
	}

	public final void notifyGroupChange(String parentGroup) {
		Object[] listenerArray = Rect.toArray(chatListeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((EventSink) listenerArray[i]).onEndElement(parentGroup);
		}
	}

	public final void notifyRenamed(String parentId, String text) {
		Object[] listenerArray = Rect.toArray(chatListeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((EventSink) listenerArray[i]).onPairEvent(parentId, text);
		}
	}

	public final void removeItem(String messageId) {
		// The item is removed from the group named by its name field, which must still exist in
		// groupMembers.
		FileEntry item = (FileEntry) itemsById.get(messageId);
		if (item != null) {
			Vector folderItems = getGroupMembers(item.name);
			folderItems.removeElement(item);
			itemsById.remove(messageId);
		}
	}

	public final void forwardLevel(String parentId, int unreadCount) {
		// Unlike the other handler calls, the forward methods do not null-check, so setCallback
		// must be called first. Only unreadCount is passed on.
		handler.onCode(unreadCount);
	}

	public final void forwardCommand(String parentId) {
		handler.onLabel(parentId);
	}

	public final void forwardPair(String parentId, String text) {
		handler.onPair(parentId, text);
	}

// Other notifications
	public final void notifyEvent(String parentId, String text,
			String fromDisplayName, String mediaUrl) {
		// Listeners receive parentId, sender display name and media URL; the text argument is not
		// passed on.
		Object[] listenerArray = Rect.toArray(chatListeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((EventSink) listenerArray[i]).onNamedTriple(parentId,
					fromDisplayName, mediaUrl);
		}
	}

	public final void notifyTypingStart(String parentId,
			String fromDisplayName, String from) {
		Object[] listenerArray = Rect.toArray(chatListeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((EventSink) listenerArray[i]).onStartGroup(parentId);
		}
	}

	public final void notifyPlaying(String parentId, String title) {
		Object[] listenerArray = Rect.toArray(chatListeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((EventSink) listenerArray[i]).onKeyValue(parentId, title);
		}
	}

	public final void notifyReset(String parentId, String statusText,
			String urlText) {
		Object[] listenerArray = Rect.toArray(chatListeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((EventSink) listenerArray[i]).onKeyPair(statusText, urlText);
		}
	}

	public final void fireInfoUpdate(String groupId, String message) {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).onGroupEdit(groupId, message);
		}
	}

// Contact status and notifications
	public final void fireTick() {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).onTick();
		}
	}

	public final void fireMessageReceived(String contactId, String from,
			String body) {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).addNote(contactId, from, body);
		}
	}

	public final void fireSignedIn(String groupId, String from,
			boolean isDefault, String displayName) {
		Object[] listenerArray = Rect.toArray(listeners);
		// from is not forwarded to listeners. The handler, if set, is told the isDefault flag
		// after every listener.
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).addFlagged(groupId,
					isDefault, displayName);
		}
		if (handler != null) {
			handler.onToggle(isDefault);
		}
	}

	public final void fireOptions(String contactId, String[] groups) {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).addList(contactId, groups);
		}
	}

	public final void fireWithFlag(String from, String id, String isForward,
			String icon2, String icon4, boolean isDefault) {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).addRecord(from, id, isForward,
					icon2, icon4, isDefault);
		}
		if (handler != null) {
			handler.onFlag(isDefault);
		}
	}

	public final void fireQuad(String contactId, String from, String d,
			String isForward) {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).addQuad(contactId, from, d,
					isForward);
		}
	}

	public final void fireArray(String[] contactList) {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).addBatch(contactList);
		}
	}

	public final void fireEntryUpdate(String from, String d) {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).onMove(from, d);
		}
	}

	public final void fireExtended(String contactId, String displayName,
			String statusText, String from, String type, String to,
			boolean isBlocked) {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).addGroup(contactId,
					displayName, statusText, from, type, to, isBlocked);
		}
	}

	/**
	 * Maps presence codes 0 to 6 to localized labels; any other code gives an empty string.
	 */
	public static String getStatusName(byte status) {
		switch (status) {

		case 6:
			return Strings.getText("Status_Offline");

		case 3:
			return Strings.getText("Status_Away");

		case 2:
			return Strings.getText("Status_BeRightBack");

		case 1:
			return Strings.getText("Status_Busy");

		case 4:
			return Strings.getText("Status_OnThePhone");

		case 5:
			return Strings.getText("Status_OutToLunch");

		case 0:
			return Strings.getText("Status_Online");
		}
		return "";
	}

	public final void fireSessionStart() {
		Object[] listenerArray = Rect.toArray(listeners);
		// Listeners are told onClose first, then the handler, if set, is cleared.
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).onClose();
		}
		if (handler != null) {
			handler.onClear();
		}
	}

	public final void fireClose() {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).onDisconnect();
		}
	}

	public final void fireRefreshAll() {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).onRefresh();
		}
	}

	public final void fireSignal(String from) {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).onIgnore(from);
		}
	}

	public final void fireCall(String from, String type) {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).onSwap(from, type);
		}
	}

	public final void notifyIndexed(String groupId, String senderId,
			String senderDisplay, String messageId, int messageType,
			String messageBody, boolean isFromProfile) {
		// Only sender id, display name, message id and type reach chat listeners; group, body and
		// profile flag are not passed on.
		Object[] listenerArray = Rect.toArray(chatListeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((EventSink) listenerArray[i]).onQuadEvent(senderId,
					senderDisplay, messageId, messageType);
		}
	}

	public final void notifyLinked(String parentId, String senderId,
			String senderDisplay) {
		Object[] listenerArray = Rect.toArray(chatListeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((EventSink) listenerArray[i]).onLabelValue(senderId,
					senderDisplay);
		}
	}

	public final void notifyBlocked(String parentId, String senderId,
			String date) {
		Object[] listenerArray = Rect.toArray(chatListeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((EventSink) listenerArray[i]).onEndGroup(senderId);
		}
	}

	public final void notifyChannel(String parentId, String senderId,
			String status, String date) {
		Object[] listenerArray = Rect.toArray(chatListeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((EventSink) listenerArray[i]).onLabelPair(senderId, date);
		}
	}

// Alert and notification handling
	public final void fireAlert(String text) {
		// Listeners get onDelete with the text, then the handler, if set, gets the same text
		// through onRemove.
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).onDelete(text);
		}
		if (handler != null) {
			handler.onRemove(text);
		}
	}

	public final void sendSms(String message, String destAddress) {
		try {
			// The address is prefixed with the sms scheme both for the connection and for the
			// message address.
			smsConnection = (MessageConnection) Connector.open("sms://"
					+ destAddress);
			TextMessage textMessage = (TextMessage) smsConnection
					.newMessage(MessageConnection.TEXT_MESSAGE);
			textMessage.setAddress("sms://" + destAddress);
			textMessage.setPayloadText(message);
			smsConnection.send(textMessage);
		} catch (Exception ex) {
			// Send failures are ignored.
		} finally {
			// The connection is always closed and the field cleared, even after a failed send, so
			// the next call opens a new one. Close errors are ignored too.
			if (smsConnection != null) {
				try {
					smsConnection.close();
				} catch (Exception ex) {
				}
				smsConnection = null;
			}
		}
	}

	public final void fireStart() {
		Object[] listenerArray = Rect.toArray(listeners);
		for (int i = 0; i < listenerArray.length; i++) {
			((ContactListener) listenerArray[i]).onConnect();
		}
	}
}
