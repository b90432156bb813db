package unnamed;

/**
 * A notification waiting in the notification queue.
 */
public final class PendingNotice {
    /**
     * The type of notification: 0 message, 1 mail, otherwise presence.
     */
    public byte kind = 0;
    /**
     * The ID associated to the notification.
     */
    public String id = "";
    /**
     * The sender shown in the notification.
     */
    public String sender = "";
    /**
     * The status code of the notification.
     */
    public int status;

    /**
     * Empty notification item.
     */
    public PendingNotice() {
    }

    /**
     * Notification item.
     * @param type the type of the notification
     * @param sender the sender nick
     * @param id the notification ID
     * @param status the status code for status notification
     */
    public PendingNotice(byte type, String sender, String id, int status) {
        // kind follows the queue's codes: 0 message, 1 mail, and any other value a presence.
        this.kind = type;
        this.sender = sender;
        this.id = id;
        this.status = status;
    }

}
