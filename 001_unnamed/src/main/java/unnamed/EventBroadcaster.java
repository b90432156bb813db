/*
 * Relays header and footer notifications to each MessageListener in the vector that
 * EntryIndex.copyVector returns for the inherited listeners. The other callbacks work on the
 * inherited collection instead. A plain message passes its author to add, and a coded message
 * passes its author to removeItem. A detailed message writes the author's status only when it
 * differs. Menu and dismiss events do nothing.
 */
package unnamed;

import java.util.Vector;

public final class EventBroadcaster extends EntryIndex implements MessageListener {

	public final void onHeader(String sender, String subject) {
		Vector snapshot = EntryIndex.copyVector(listeners);
		for (int i = 0; i < snapshot.size(); i++) {
			MessageListener listener = (MessageListener) snapshot.elementAt(i);
			listener.onHeader(sender, subject);
		}
	}

	public final void onMessage(Contact author, String message, int timestamp, int flags) {
		add(author);
	}

	public final void onMessageDetailed(Contact author, String message, boolean isNew, int timestamp, int flags, int replyCount, int total, byte status, boolean locked, boolean requestFlag) {
		if (status != author.getStatus()) {
			author.setStatus(status);
		}
	}

	public final void onMenu(ChatChannel channel) {
	}

	public final void onDismiss(Contact author) {
	}

	public final void onMessageCoded(Contact authorId, int blobSize, int timestamp, String thumbnailUrl) {
		removeItem(authorId);
	}

	public final void onFooter(String header, String footer) {
		Vector snapshot = EntryIndex.copyVector(listeners);
		for (int i = 0; i < snapshot.size(); i++) {
			MessageListener listener = (MessageListener) snapshot.elementAt(i);
			listener.onFooter(header, footer);
		}
	}
}
