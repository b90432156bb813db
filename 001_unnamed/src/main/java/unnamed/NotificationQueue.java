package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * A queue of notifications, including new messages, shown one after the other
 * in a single display item.
 */
public final class NotificationQueue extends TimerTask {

    /**
     * Singleton instance.
     */
    public static volatile NotificationQueue instance = new NotificationQueue();
    /**
     * Pending notifications.
     */
    private Vector queue = new Vector();
    /**
     * The notification currently shown.
     */
    public PendingNotice current = null;
    /**
     * The displayed item.
     */
    public IconTextItem2 display = new IconTextItem2(false);
    /**
     * The timer that runs this task every 7 seconds.
     */
    private Timer timer;
    /**
     * Progress listeners.
     */
    private Vector listeners = new Vector();
    /**
     * Enabled flag, allowing notifications to be enabled or disabled.
     */
    private boolean enabled = true;
    /**
     * The currently set notification state, used to suppress notifications that
     * match this state.
     */
    private PendingNotice state = new PendingNotice();
    /**
     * Presence notifications are queued only while this and presenceEnabled are set.
     */
    public boolean alertsEnabled = true;
    /**
     * Use presence items for popups.
     */
    public boolean presenceEnabled = false;
    /**
     * Last shown kind.
     */
    public byte lastKind;
    /**
     * Last shown ID.
     */
    public String lastId;
    /**
     * Last shown status.
     */
    public int lastStatus;

    /**
     * Timer callback: shows the next queued notification, or clears the display
     * once the queue is empty.
     */
    public void run() {
        try {
            // Everything runs under the queue lock, so the queueing methods cannot change the
            // queue while a notice is shown and removed.
            synchronized (queue) {
                if (!enabled) {
                    return;
                }
                if (queue.size() > 0) {
                    // The head stays in the queue until it has been shown, and is removed only at
                    // the end of this branch.
                    current = (PendingNotice) queue.firstElement();

                    if (current.kind == 0) {

                        display.setContent(
                                loadItems(Strings.formatMessage("NewMessageFrom", new String[]{
                            current.sender}),
                                display.getContent()),
                                current.kind);
                    } else if (current.kind == 1) {
                        display.setContent(
                                loadItems(Strings.formatMessage("NewMailFrom", new String[]{
                            current.sender}),
                                display.getContent()),
                                current.kind);
                    } else {
                        display.setContent(
                                loadItems(Strings.formatMessage(
                                "NewPresenceFrom", new String[]{
                            current.sender,
                            Messenger.getStatusName((byte) current.status)}),
                                display.getContent()),
                                current.kind);
                        // Only presence notices copy their status into the display.
                        display.state = current.status;
                    }

                    synchronized (listeners) {
                        for (int i = 0; i < listeners.size(); i++) {
                            ((ProgressListener) listeners.elementAt(i)).onProgress2(100);
                        }
                    }
                    lastKind = current.kind;
                    lastId = current.id;
                    lastStatus = current.status;

                    queue.removeElementAt(0);

                } else if (current != null) {
                    display.clear();
                    current = null;
                    synchronized (listeners) {
                        for (int i = 0; i < listeners.size(); i++) {
                            ((ProgressListener) listeners.elementAt(i)).onProgress2(101);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Asks for a collection whenever less than 256 KB is free after a tick.
            if (Runtime.getRuntime().freeMemory() < 256 * 1024) {
                System.gc();
            }
        }
    }

    /**
     * Private constructor for the singleton.
     */
    private NotificationQueue() {
    }

    /**
     * Start the timer.
     */
    public void start() {
        timer = new Timer();
        // A TimerTask can be scheduled only once, so a second start() call throws.
        timer.schedule(this, 7000, 7000);
    }

    /**
     * Add a progress listener.
     * @param p the progress listener
     */
    public void addListener(ProgressListener p) {
        synchronized (listeners) {
            listeners.addElement(p);
        }
    }

    /**
     * Queue a new message notification.
     * @param sender the sender nick
     * @param mesgId the message ID
     * @param status the status code to report to the user
     */
    public void queueMessage(String sender, String mesgId, int status) {
        synchronized (queue) {
            // A message is dropped when it is already queued, when its status equals the current
            // state status, or when its id equals the state id.
            if (!hasQueued((byte) 0, mesgId)
                    && state.status != status
                    && !state.id.equals(mesgId)) {
                queue.addElement(new PendingNotice(
                        (byte) 0, sender, mesgId, status));
            }
        }
    }

    /**
     * Queue a new mail notification.
     * @param sender the sender nick
     * @param mailId the message ID
     */
    public void queueMail(String sender, String mailId) {
        synchronized (queue) {
            // A mail is dropped while the current state kind is 1.
            if (!hasQueued((byte) 1, mailId) && state.kind != 1) {
                queue.addElement(new PendingNotice((byte) 1,
                        sender, mailId, 0));
            }
        }
    }

    /**
     * Queue a new presence notification.
     * @param sender the sender id
     * @param senderId the ID of the presence notifier
     * @param status the status code for this notification
     */
    public void queuePresence(String sender, String senderId, byte status) {
        synchronized (queue) {
            if (!hasQueued((byte) 2, senderId)
                    && alertsEnabled
                    && presenceEnabled) {
                queue.addElement(new PendingNotice((byte) 2,
                        sender, senderId, status));
            }
        }
    }

    /**
     * Update the current state for the queue, removing matching message or mail
     * notifications from the queue.
     * @param kind the message kind or type
     * @param status the status code for the given kind
     */
    public void updateState(byte kind, int status) {
        // The state is written outside the queue lock.
        state.kind = kind;
        state.status = status;
        synchronized (queue) {
            int size = queue.size();
            Vector eventsToRemove = new Vector();
            for (int i = 0; i < size; i++) {
                PendingNotice notice = (PendingNotice) queue.elementAt(i);
                if (kind == 0) {
                    // For messages only the first match is removed, so the loop breaks after it.
                    if (notice.status == status && notice.kind == kind) {
                        eventsToRemove.addElement(notice);
                        break;
                    }
                } else if (kind == 1 && notice.kind == kind) {
                    eventsToRemove.addElement(notice);
                }
            }
            // Removal is done in a second pass so the indexes of the first pass stay valid.
            for (int i = 0; i < eventsToRemove.size(); i++) {
                queue.removeElement(eventsToRemove.elementAt(i));
            }
        }
    }

    /**
     * Returns whether a message ID is already in the queue.
     * @param kind the message kind or type
     * @param mesgId the sent ID of the message
     * @return true if this message was already queued
     */
    private boolean hasQueued(byte kind, String mesgId) {
        int s = queue.size();
        for (int i = 0; i < s; i++) {
            PendingNotice item = (PendingNotice) queue.elementAt(i);
            if (item.id.equals(mesgId) && item.kind == kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fill the content with the text and emoticon items of the given text.
     * @param text the text
     * @param content the container of the item, may be null
     * @return content the container filled with the text, or a new container
     */
    private static Vector loadItems(String text, Vector content) {
        // A reused container is emptied first, so nothing from the previous notice is left in it.
        if (content == null) {
            content = new Vector();
        }
        content.removeAllElements();

        Vector codedMessages = EmoticonParser.getInstance().parseText(
                (byte) 0, text);
        for (int i = 0; i < codedMessages.size(); i++) {
            CodedMessage codedMessage = (CodedMessage) codedMessages.elementAt(i);
            // A code of -1 marks plain text, and any other code is an emoticon index into the
            // smiles palette.
            if (codedMessage.getCode() != -1) {
                content.addElement(new ByteIndex(ImageCache.smilesPalette,
                        codedMessage.getCode()));
            } else {
                content.addElement(codedMessage.getMessage());
            }
        }
        return content;
    }
}
