/*
 * Turns XML messages from a server into calls on a SessionEventHandler. Each message is parsed
 * with a pull parser, and every recognised start tag is routed to a handler that reads its
 * attributes (and, for list tags, its child tags) and passes the values on to the listener.
 * Messages come in through enqueue, which feeds a queue drained by one background thread that
 * start creates and stop retires, or through processMessage, which parses on the caller's thread.
 * Between messages the dispatcher keeps partly received pictures, chat file transfers and mail
 * attachments, which other code registers and later data tags fill until complete. A
 * NullPointerException on the worker thread cancels the listener and ends the worker.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/**
 * Implements Runnable so queued messages are parsed on a worker rather than on the thread that
 * enqueues them; the queue's monitor guards the hand-over, and the thread field decides which
 * worker may keep running.
 */
public final class ServerEventDispatcher implements Runnable
{
    /**
     * Two-level table for chat file transfers: a chat id maps to a Hashtable from transfer id to
     * FileReceiver, and an inner table is dropped as soon as its last transfer is removed.
     */
    private Hashtable               chatFileTransfers;
    /**
     * Two-level table for mail attachments: the key folderId + "-" + messageId, e.g. "5-77" for
     * folder 5 and message 77, maps to a Hashtable from attachment id to TempFileWriter.
     */
    private Hashtable               mailAttachmentTransfers;
    /**
     * Buffer for the picture announced by the last profilePicture tag; null when none is pending
     * or the last one has been delivered.
     */
    private ByteArrayWriter         profilePictureBuffer;
    /**
     * Partly received contact pictures, keyed by the picture's "ID" attribute; an entry lives from
     * its contactPicture tag until its data is complete.
     */
    private Hashtable               contactPictureBuffers;
    /**
     * Receiver of every decoded event; while it is null, dispatchMessage returns without parsing,
     * so messages are dropped.
     */
    private SessionEventHandler        listener;
    /**
     * A single parser reused for every message, by the worker thread and by processMessage callers
     * alike; setInput points it at each new byte array.
     */
    private XmlReader               xmlReader;
    /**
     * The worker allowed to keep draining the queue; run compares it with the current thread, so
     * clearing or replacing it makes an older worker return.
     */
    private Thread                  thread;
    /**
     * True from construction until start, and again after stop; while it is set, enqueue discards
     * messages and the loop in run ends.
     */
    private boolean                 stopped;
    /**
     * Set by stop and by the failure path in run, cleared by setListener and start;
     * handleMailMessageList checks it between events, so a long list stops being parsed once the
     * dispatcher is aborted.
     */
    private boolean                 aborted;
    /**
     * FIFO of raw message byte arrays; the Vector is also the monitor on which run waits and on
     * which enqueue and stop notify.
     */
    private Vector                  messageQueue;
    
    /**
     * Becomes true on a contactSyncList or syncContactsCompleted tag; nothing in this class sets
     * it back to false after construction.
     */
    public boolean                  contactsSynced;
    /**
     * Id held until the next connected tag, which hands it to the listener's onSessionExpired and
     * then clears it; this class itself only reads and clears it.
     */
    public String                   pendingRequestId;
    
    public ServerEventDispatcher()
    {
        this.chatFileTransfers = new Hashtable();
        this.mailAttachmentTransfers = new Hashtable();
        this.contactPictureBuffers = new Hashtable();
        
        this.profilePictureBuffer = null;
        this.listener = null;
        this.xmlReader = new XmlReader();
        this.thread = null;
        // Starting in the stopped state makes enqueue drop messages until start is called.
        this.stopped = true;
        this.messageQueue = new Vector();
        this.aborted = false;
        
        this.pendingRequestId = null;
        this.contactsSynced = false;
    }
    
    /**
     * Installs the handler for later messages and undoes the effect of a previous stop: the
     * handler's cancelled flag and this dispatcher's aborted flag are both cleared, so a mail list
     * parse is not cut short by an old stop. File receivers and attachment writers created earlier
     * are not handed the new listener here.
     */
    public final void setListener(final SessionEventHandler h)
    {
        this.listener = h;
        if (this.listener != null)
        {
            this.listener.setCancelled(false);
        }
        this.aborted = false;
    }
    
    /**
     * Makes the dispatcher accept messages again: clears the cancelled and aborted flags, discards
     * anything left in the queue, and creates a worker only if none is recorded, so two calls in a
     * row still leave one worker.
     */
    public final void start()
    {
        if (this.listener != null)
        {
            this.listener.setCancelled(false);
        }
        this.aborted = false;
        // Anything still queued is discarded, so the worker only sees messages enqueued from this
        // point on.
        this.messageQueue.removeAllElements();
        this.stopped = false;
        // After stop the field is null, so a restart creates a fresh thread; an older worker still
        // blocked in wait finds on waking that it is no longer the recorded thread and returns.
        if (this.thread == null)
        {
            (this.thread = new Thread(this)).start();
        }
    }
    
    /**
     * Cancels the listener, marks the dispatcher aborted and stopped, forgets the worker and
     * empties the queue. The worker is not joined; it exits on its own when it next checks the
     * thread field or the stopped flag.
     */
    public final void stop()
    {
        if (this.listener != null)
        {
            this.listener.setCancelled(true);
        }
        this.aborted = true;
        this.stopped = true;
        this.thread = null;
        // Clearing and notifying under the queue's lock wakes a worker blocked in wait, which then
        // sees that another thread, or none, is recorded and returns instead of waiting forever.
        synchronized (this.messageQueue)
        {
            this.messageQueue.removeAllElements();
            this.messageQueue.notifyAll();
        }
    }
    
    /**
     * Worker loop: waits on the queue until a message is present, takes the oldest one under the
     * lock, then parses it outside the lock. Only a NullPointerException with a listener set ends
     * the loop from inside; any other Throwable is swallowed and the next message is taken.
     */
    public final void run() {
        byte[] data;
        while (!this.stopped) {
            synchronized (this.messageQueue) {
                // Checking the size before waiting skips the wait when messages are already
                // queued, so a notify sent before the worker reached the lock is not missed.
                if (this.messageQueue.size() == 0) {
                    try {
                        this.messageQueue.wait();
                    } catch (InterruptedException ex) {
                        // An interrupt restarts the loop, which re-checks the stopped flag before
                        // waiting again.
                        continue;
                    }
                }
                // After stop, or after a restart, the recorded thread differs from this one, so
                // this worker leaves without taking a message.
                if (Thread.currentThread() != this.thread) {
                    return;
                }
                // The queue can be empty after waking, for example when stop cleared it, so the
                // loop goes back to waiting instead of reading a missing element.
                if (this.messageQueue.size() > 0) {
                    data = (byte[])this.messageQueue.firstElement();
                    this.messageQueue.removeElementAt(0);
                }
                else {
                    continue;
                }
            }
            try {
                // Parsing runs outside the synchronized block so producers can keep enqueuing
                // while a message is dispatched.
                this.dispatchMessage(data);
            }
            catch (NullPointerException ex2) {
                // A NullPointerException rethrown by dispatchMessage carries the name of the tag
                // being handled; with a listener set it is treated as fatal for the session.
                // Without a listener nothing happens here and the loop continues.
                if (this.listener != null) {
                    // The same steps as stop, done from the worker itself: cancel the listener and
                    // empty the queue so no further message of the failed session is dispatched.
                    this.aborted = true;
                    this.listener.setCancelled(true);
                    synchronized (this.messageQueue) {
                        this.messageQueue.removeAllElements();
                        this.messageQueue.notifyAll();
                    }
                    // The failure is reported with Callback.instance.lastError only after the
                    // queue has been emptied, and Callback.instance is then set inactive.
                    this.listener.reportConnectFailure(Callback.instance.lastError);
                    Callback.instance.setActive(false);
                    synchronized (this.messageQueue) {
                        // The thread field is cleared only if it still names this worker, so a
                        // worker created by a start that ran meanwhile is left alone.
                        if (this.thread == Thread.currentThread()) {
                            this.thread = null;
                        }
                    }
                    return;
                }
            }
            catch (Throwable ex3) {}
            finally {
                // When less than 262144 bytes (256 KiB) of heap are reported free after a message,
                // a garbage collection is requested before the next one.
                if (Runtime.getRuntime().freeMemory() < 262144L) {
                    System.gc();
                }
            }
        }
    }
    
    /**
     * Parses one message synchronously on the caller's thread, first installing the given listener
     * through setListener, which also clears the cancelled and aborted flags. A null array is
     * ignored without touching the listener. Any Throwable, NullPointerException included, is
     * printed and swallowed, so the worker's failure path never runs for messages passed here.
     */
    public final void processMessage(final byte[] array, final SessionEventHandler listener) {
        if (array == null) {
            return;
        }
        try {
            this.setListener(listener);
            this.dispatchMessage(array);
            return;
        }
        catch (Throwable t) {
            t.printStackTrace();
            return;
        }
    }
    
    /**
     * Hands a message to the worker, which dispatches messages in the order they were enqueued;
     * while the dispatcher is stopped, the array is discarded.
     */
    public final void enqueue(final byte[] array) {
        if (this.stopped) {
            return;
        }
        final String s = new String(array);
        // notifyAll under the same lock wakes the worker if it is waiting on an empty queue.
        synchronized (this.messageQueue) {
            this.messageQueue.addElement(array);
            this.messageQueue.notifyAll();
        }
    }
    
    /**
     * Parses one XML message and routes each start tag by name to its handler until the document
     * ends. Only start tags are examined at this level; handlers for list tags read forward to
     * their own end tag, so their children are never seen here. Unknown tag names are skipped, and
     * with no listener the message is not parsed at all.
     */
    private void dispatchMessage(final byte[] data) throws Throwable {
        if (this.listener == null) {
            return;
        }
        // The reader is set up on the array as UTF-8. Closing a ByteArrayInputStream has no
        // effect, so reading still works after the finally block.
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        try {
            this.xmlReader.setInput(byteArrayInputStream, "UTF-8");
        }
        finally {
            try {
                byteArrayInputStream.close();
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }
        // Holds the last start tag's name so a NullPointerException can be reported with the tag
        // that caused it; it stays null if the failure happens before any start tag.
        String name = null;
        try
        {
            while (true) {
                this.xmlReader.next();
                // The numbers are XmlPullParser event types: 1 is END_DOCUMENT, which ends the
                // message, and 2 is START_TAG. Text, end tags and other events fall to default and
                // are skipped.
                switch (this.xmlReader.getEventType()) {
                    default: {
                        continue;
                    }
                    case 1: {
                        return;
                    }
                    case 2: {
                        // pong tags need no action and are skipped.
                        if ((name = this.xmlReader.getName()).equals("pong")) {
                            continue;
                        }
                        if (name.equals("newAttendee")) {

                            final String chatId = xmlReader.getAttributeValue(null, "chatId");
                            final String syncId = xmlReader.getAttributeValue(null, "syncId");
                            final String id = xmlReader.getAttributeValue(null, "id");


                            // Exactly three attributes means no dsn was sent, and the call goes to
                            // moveContact; with any other count, dsn is read (null if absent) and
                            // addNewContact gets it as a fourth value.
                            if (xmlReader.getAttributeCount() == 3) {
                                this.listener.moveContact(chatId, syncId, id);
                                continue;
                            }
                            String dsn = xmlReader.getAttributeValue(null, "dsn");
                            this.listener.addNewContact(chatId, syncId, id, dsn);

                            continue;
                        }
                        if (name.equals("denyAuthRequestFailed")) {
                            this.xmlReader.getAttributeValue(null, "usn");
                            final String reason = xmlReader.getAttributeValue(null, "reason");
                            this.listener.showPromptError(reason);
                            continue;
                        }
                        if (name.equals("inviteContactFailed")) {

                            String contactId = this.xmlReader.getAttributeValue(null, "cti");
                            final String reason = this.xmlReader.getAttributeValue(null, "reason");
                            // With exactly two attributes, cti and reason go to
                            // notifyContactChange; otherwise chatId is read as well and
                            // setContactStatus gets all three.
                            if (this.xmlReader.getAttributeCount() == 2) {
                                this.listener.notifyContactChange(contactId, reason);
                                continue;
                            }
                            final String chatId = this.xmlReader.getAttributeValue(null, "chatId");
                            this.listener.setContactStatus(contactId, chatId, reason);
                            continue;
                        }
                        if (name.equals("getContactFailed")) {

                            this.xmlReader.getAttributeValue(null, "id");
                            final String reason = this.xmlReader.getAttributeValue(null, "reason");
                            this.listener.showNoticeError(reason);
                            continue;
                        }
                        if (name.equals("syncContactsFailed")) {
                            this.handleSyncContactsFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("setStatusFailed")) {

                            this.listener.shutdownSession();
                            continue;
                        }
                        if (name.equals("attendee")) {
                            this.handleAttendee(this.xmlReader);
                            continue;
                        }
                        // Matched by prefix rather than equality, so any tag whose name starts
                        // with "contactSyncList" is handled as a contact list, and contactsSynced
                        // is set before the list is read.
                        if (name.indexOf("contactSyncList") == 0) {
                            this.contactsSynced = true;
                            this.handleContactSyncList(this.xmlReader);
                            continue;
                        }
                        if (name.equals("removeContactSucceed")) {
                            this.handleRemoveContactSucceed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("removeContactFailed")) {
                            this.handleRemoveContactFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("modifyContactFailed")) {
                            this.handleModifyContactFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("contactInfo")) {
                            this.handleContactInfo(this.xmlReader);
                            continue;
                        }
                        if (name.equals("contactPictureData")) {
                            this.handleContactPictureData(this.xmlReader);
                            continue;
                        }
                        if (name.equals("contactPicture")) {
                            this.handleContactPicture(this.xmlReader);
                            continue;
                        }
                        if (name.equals("profileInfo")) {
                            this.handleProfileInfo(this.xmlReader);
                            continue;
                        }
                        if (name.equals("getProfileFailed")) {
                            this.handleGetProfileFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("newProfilePictureFailed")) {
                            this.handleNewProfilePictureFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("removeProfilePictureFailed")) {
                            this.handleRemoveProfilePictureFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("modifyProfileFailed")) {
                            this.handleModifyProfileFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("newAuthRequest")) {
                            this.handleNewAuthRequest(this.xmlReader);
                            continue;
                        }
                        if (name.equals("addContactFailed")) {
                            this.handleAddContactFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("newMessage")) {
                            this.handleNewMessage(this.xmlReader);
                            continue;
                        }
                        if (name.equals("profilePicture")) {
                            this.handleProfilePicture(this.xmlReader);
                            continue;
                        }
                        if (name.equals("profilePictureData")) {
                            this.handleProfilePictureData(this.xmlReader);
                            continue;
                        }
                        if (name.equals("newFileTransfer")) {
                            this.handleNewFileTransfer(this.xmlReader);
                            continue;
                        }
                        if (name.equals("startFileTransfer")) {
                            this.handleStartFileTransfer(this.xmlReader);
                            continue;
                        }
                        if (name.equals("fileTransferData")) {
                            this.handleFileTransferData(this.xmlReader);
                            continue;
                        }
                        if (name.equals("fileTransferAccepted")) {
                            this.handleFileTransferAccepted(this.xmlReader);
                            continue;
                        }
                        if (name.equals("fileTransferDenied")) {
                            this.handleFileTransferDenied(this.xmlReader);
                            continue;
                        }
                        if (name.equals("fileTransferCanceled")) {
                            this.handleFileTransferCanceled(this.xmlReader);
                            continue;
                        }
                        if (name.equals("newFileTransferFailed")) {
                            this.handleNewFileTransferFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("fileTransferCompleted")) {
                            this.handleFileTransferCompleted(this.xmlReader);
                            continue;
                        }
                        if (name.equals("setMailNotificationsFailed")) {
                            this.handleSetMailNotificationsFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("newMailArrived")) {
                            this.handleNewMailArrived(this.xmlReader);
                            continue;
                        }
                        if (name.equals("mailFolderList")) {
                            this.handleMailFolderList(this.xmlReader);
                            continue;
                        }
                        if (name.equals("syncMailFoldersFailed")) {
                            this.handleSyncMailFoldersFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("mailMessageList")) {
                            this.handleMailMessageList(this.xmlReader);
                            continue;
                        }
                        if (name.equals("mailAttachmentList")) {
                            this.handleMailAttachmentList(this.xmlReader);
                            continue;
                        }
                        if (name.equals("syncMailMessagesFailed")) {
                            this.handleSyncMailMessagesFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("mailMessageBody")) {
                            this.handleMailMessageBody(this.xmlReader);
                            continue;
                        }
                        if (name.equals("mailMessageRecipient")) {
                            this.handleMailMessageRecipient(this.xmlReader);
                            continue;
                        }
                        if (name.equals("newMailAttachment")) {
                            this.handleNewMailAttachment(this.xmlReader);
                            continue;
                        }
                        if (name.equals("mailAttachmentData")) {
                            this.handleMailAttachmentData(this.xmlReader);
                            continue;
                        }
                        if (name.equals("sendMailMessageSucceed")) {
                            this.handleSendMailMessageSucceed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("sendMailMessageFailed")) {
                            this.handleSendMailMessageFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("markMessageAsReadSucceed")) {
                            this.handleMarkMessageAsReadSucceed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("markMessageAsReadFailed")) {
                            this.handleMarkMessageAsReadFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("moveMailToFolderSucceeded")) {
                            this.handleMoveMailToFolderSucceeded(this.xmlReader);
                            continue;
                        }
                        if (name.equals("moveMailToFolderFailed")) {
                            this.handleMoveMailToFolderFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("serverMessage")) {
                            this.handleServerMessage(this.xmlReader);
                            continue;
                        }
                        if (name.equals("buildUpdate")) {
                            this.handleBuildUpdate(this.xmlReader);
                            continue;
                        }
                        if (name.equals("redirectLogin")) {
                            this.handleRedirectLogin(this.xmlReader);
                            continue;
                        }
                        if (name.equals("getBalanceFailed")) {
                            this.handleGetBalanceFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("balanceResponse")) {
                            this.handleBalanceResponse(this.xmlReader);
                            continue;
                        }
                        if (name.equals("cancelAutoSuscriptionResponse")) {
                            this.handleCancelAutoSubscriptionResponse(this.xmlReader);
                            continue;
                        }
                        if (name.equals("sendIdentificationSMS")) {
                            this.handleSendIdentificationSms(this.xmlReader);
                            continue;
                        }
                        if (name.equals("contractOptions")) {
                            this.handleContractOptions(this.xmlReader);
                            continue;
                        }
                        if (name.equals("getContractSucceed")) {
                            this.handleGetContractSucceed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("getContractFailed")) {
                            this.handleGetContractFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("billingTimeout")) {
                            this.handleBillingTimeout(this.xmlReader);
                            continue;
                        }
                        if (name.equals("syncContactsCompleted")) {
                            // The flag is set before the listener is told, so it is already true
                            // while recordSessionTime runs.
                            this.contactsSynced = true;
                            this.handleSyncContactsCompleted();
                            continue;
                        }
                        if (name.equals("deleteMailMessageSucceed")) {
                            this.handleDeleteMailMessageSucceed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("deleteMailMessageFailed")) {
                            this.handleDeleteMailMessageFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("getMailMessageFailed")) {
                            this.handleGetMailMessageFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("getMailAttachmentFailed")) {
                            this.handleGetMailAttachmentFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("uploadSpacesPictureSucceed")) {
                            this.handleUploadSpacesPictureSucceed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("uploadSpacesPictureFailed")) {
                            this.handleUploadSpacesPictureFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("inviteContactSucceed")) {
                            this.handleInviteContactSucceed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("newChat")) {
                            this.handleNewChat(this.xmlReader);
                            continue;
                        }
                        if (name.equals("chat")) {
                            this.handleChat(this.xmlReader);
                            continue;
                        }
                        if (name.equals("chatLeft")) {
                            this.handleChatLeft(this.xmlReader);
                            continue;
                        }
                        if (name.equals("chatClosed")) {
                            this.handleChatClosed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("groupSyncList")) {
                            this.handleGroupSyncList(this.xmlReader);
                            continue;
                        }
                        if (name.equals("connectionFailed")) {
                            this.handleConnectionFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("sendMessageFailed")) {
                            this.handleSendMessageFailed(this.xmlReader);
                            continue;
                        }
                        if (name.equals("genericError")) {
                            this.handleGenericError(this.xmlReader);
                            continue;
                        }
                        if (name.equals("connectionLost")) {
                            this.handleConnectionLost(this.xmlReader);
                            continue;
                        }
                        if (name.equals("connected")) {
                            this.handleConnected(this.xmlReader);
                            continue;
                        }
                        if (name.equals("reAuthenticate")) {
                            this.handleReAuthenticate();
                            continue;
                        }
                        if (name.equals("signUpUrl")) {
                            this.handleSignUpUrl(this.xmlReader);
                            continue;
                        }
                        if (name.equals("fatalError")) {
                            this.handleFatalError(this.xmlReader);
                            continue;
                        }
                        // Any other tag name ends up here and is skipped along with its
                        // attributes.
                        continue;
                    }
                }
            }
        }
        catch (NullPointerException ex) {
            // A NullPointerException from any handler is replaced by one whose message is the tag
            // name after Rect.sanitize, then " - ", then the original message; run relies on this
            // exception type to end the session, and other exceptions pass through unchanged.
            throw new NullPointerException(Rect.sanitize(name) + " - " + ex.getMessage());
        }
    }
    
    /**
     * Reads usn and dsn with XML entities decoded and passes them to updateContactField.
     */
    private void handleNewAuthRequest(final XmlReader xmlReader) {
        final String userName = unescapeXml(xmlReader.getAttributeValue(null, "usn"));
        final String displayName = unescapeXml(xmlReader.getAttributeValue(null, "dsn"));
        this.listener.updateContactField(userName, displayName);
    }
    
    /**
     * Passes the reason attribute, possibly null, to onSessionEnded; connectionFailed reaches the
     * same listener method with its first attribute.
     */
    private void handleConnectionLost(final XmlReader xmlReader) {
        final String reason = xmlReader.getAttributeValue(null, "reason");
        this.listener.onSessionEnded(reason);
    }
    
    /**
     * Reads forward from the groupSyncList start tag to its matching end tag. Each group child
     * gives its id and its decoded nam attribute, passed through Rect.sanitize, to
     * setContactGroup; other child tags are ignored.
     */
    private void handleGroupSyncList(final XmlReader xmlReader) {
        int reading = 1;
        xmlReader.getAttributeValue(null, "syncId");
        while (reading != 0) {
            xmlReader.next();
            if (xmlReader.getEventType() == XmlPullParser.START_TAG) {
                if (xmlReader.getName().equals("group")) {

                    final String groupName = unescapeXml(xmlReader.getAttributeValue(null, "nam"));
                    final String id = xmlReader.getAttributeValue(null, "id");


                    final String sanitized = Rect.sanitize(groupName);

                    this.listener.setContactGroup(id, sanitized);

                }
            }
            else {
                // The loop ends only at an end tag with the list's own name, so the end tags of
                // group children do not stop it.
                if (xmlReader.getEventType() == XmlPullParser.END_TAG && xmlReader.getName().equals("groupSyncList")) {
                    reading = 0;
                }
            }
        }
    }
    
    /**
     * Advances the reader by one event and, for a contact start tag, appends one entry to the
     * vector. It returns false only at the contactSyncList end tag, so the caller keeps calling it
     * through text, other tags and other end tags. An entry is a one-element array holding just
     * the id when objectStatus is "dlt", or a 14-element array otherwise, so its length tells a
     * deletion from a full contact.
     */
    private boolean readContactEntry(final Vector vector, final XmlReader xmlReader) {
        xmlReader.next();
        if (xmlReader.getEventType() == XmlPullParser.START_TAG) {
            final String name;
            if ((name = xmlReader.getName()).equals("contact")) {

                final Object[] array;
                String id = xmlReader.getAttributeValue(null, "id");
                String objectStatus;
                // equalsIgnoreCase means "DLT" and "dlt" both mark a deletion; a missing
                // objectStatus gives a full entry.
                if ((objectStatus = xmlReader.getAttributeValue(null, "objectStatus")) != null && objectStatus.equalsIgnoreCase("dlt")) {
                    array = new Object[] { id };
                }
                else {
                    final Object[] array2;
                    (array2 = new Object[] {
                        id, null, null, null, null, null, null, null, null, null,
                        null, null, null, Boolean.FALSE
                    })[1] = unescapeXml(xmlReader.getAttributeValue(null, "usn"));
                    array2[2] = unescapeXml(xmlReader.getAttributeValue(null, "dsn"));
                    // gid is split on commas into the group id array at index 3; usn, dsn and stt
                    // are entity-decoded, while sts, firstname, lastname and email at indices 9 to
                    // 12 are stored as received.
                    array2[3] = Rect.split(xmlReader.getAttributeValue(null, "gid"), ',');
                    array2[4] = unescapeXml(xmlReader.getAttributeValue(null, "stt"));
                    String bld;
                    // Each of the four flag attributes at indices 5 to 8 becomes a Boolean only
                    // when present: "true" in any case gives TRUE, any other text such as "yes"
                    // gives FALSE, and an absent attribute leaves null.
                    if ((bld = xmlReader.getAttributeValue(null, "bld")) != null) {
                        array2[5] = new Boolean(bld.equalsIgnoreCase("true"));
                    }
                    String mbl;
                    if ((mbl = xmlReader.getAttributeValue(null, "mbl")) != null) {
                        array2[6] = new Boolean(mbl.equalsIgnoreCase("true"));
                    }
                    String isMessengerUser;
                    if ((isMessengerUser = xmlReader.getAttributeValue(null, "isMessengerUser")) != null) {
                        array2[7] = new Boolean(isMessengerUser.equalsIgnoreCase("true"));
                    }
                    String hasPicture;
                    if ((hasPicture = xmlReader.getAttributeValue(null, "hasPicture")) != null) {
                        array2[8] = new Boolean(hasPicture.equalsIgnoreCase("true"));
                    }
                    array2[9] = xmlReader.getAttributeValue(null, "sts");
                    array2[10] = xmlReader.getAttributeValue(null, "firstname");
                    array2[11] = xmlReader.getAttributeValue(null, "lastname");
                    array2[12] = xmlReader.getAttributeValue(null, "email");
                    // whether the "bld" attribute was present at all
                    array2[13] = bld != null ? Boolean.TRUE : Boolean.FALSE;
                    array = array2;
                }
                vector.addElement(array);
            }
        }
        else if (xmlReader.getEventType() == XmlPullParser.END_TAG && xmlReader.getName().equals("contactSyncList")) {
            return false;
        }
        return true;
    }
    
    /**
     * Collects every contact entry until the contactSyncList end tag, then hands the whole vector,
     * with the list's syncId, to updateContactList in one call. The device check is repeated on
     * every pass of the loop.
     */
    private void handleContactSyncList(final XmlReader xmlReader) {
        final String syncId = xmlReader.getAttributeValue(null, "syncId");
        final Vector vector = new Vector();
        if (this.listener != null) {
            while (true) {
                // on this model, errors while reading a single entry are skipped
                if (PlatformInfo.getInstance().isModel("k550i")) {
                    // A Throwable here skips only the current event; the loop keeps advancing the
                    // reader until readContactEntry reports the end tag.
                    try {
                        if (this.readContactEntry(vector, xmlReader)) {
                            continue;
                        }
                    }
                    catch (Throwable t) {
                        continue;
                    }
                }
                else if (this.readContactEntry(vector, xmlReader)) {
                    continue;
                }
                break;
            }
            this.listener.updateContactList(syncId, vector);
        }
    }
    
    /**
     * Reads pwd and serverTime and builds a Calendar from serverTime. It reports and clears any
     * pending request id, then passes the password and time to saveSessionState, so the pending id
     * reaches the listener before the session state is saved.
     */
    private void handleConnected(final XmlReader xmlReader) {
        final String password = xmlReader.getAttributeValue(null, "pwd");
        final String serverTime = xmlReader.getAttributeValue(null, "serverTime");
        final Calendar instance = Calendar.getInstance();
        // serverTime is a date and a time separated by the first space, with the date fields split
        // by '/' and the time fields by ':'. For a time part "12:30:45", hour is the text before
        // the first colon (12), minute lies between the first and last colon (30), and second
        // follows the last colon (45). A missing serverTime or separator makes this throw.
        final String date = serverTime.substring(0, serverTime.indexOf(" "));
        final String time = serverTime.substring(serverTime.indexOf(" ") + 1);
        final int year = Integer.parseInt(date.substring(0, date.indexOf("/")));
        final int month = Integer.parseInt(date.substring(date.indexOf("/") + 1, date.lastIndexOf('/')));
        final int day = Integer.parseInt(date.substring(date.lastIndexOf('/') + 1));
        final int hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
        final int minute = Integer.parseInt(time.substring(time.indexOf(":") + 1, time.lastIndexOf(':')));
        final int second = Integer.parseInt(time.substring(time.lastIndexOf(':') + 1));
        // The Calendar starts as the current time, so fields not set here, such as milliseconds,
        // keep their current values.
        instance.set(Calendar.YEAR, year);
        instance.set(Calendar.MONTH, month);
        instance.set(Calendar.DAY_OF_MONTH, day);
        instance.set(Calendar.HOUR_OF_DAY, hour);
        instance.set(Calendar.MINUTE, minute);
        instance.set(Calendar.SECOND, second);
        if (this.pendingRequestId != null) {
            this.listener.onSessionExpired(this.pendingRequestId);
            this.pendingRequestId = null;
        }
        this.listener.saveSessionState(password, instance);
    }
    
    /**
     * Only the reason attribute reaches showAddContactError.
     */
    private void handleAddContactFailed(final XmlReader xmlReader) {
        xmlReader.getAttributeValue(null, "usn");
        final String reason = xmlReader.getAttributeValue(null, "reason");
        this.listener.showAddContactError(reason);
    }
    
    /**
     * The tag carries no attributes that are used; it alone triggers connectWithCredentials.
     */
    private void handleReAuthenticate() {
        this.listener.connectWithCredentials();
    }
    
    /**
     * Passes the url attribute unchanged to the listener's setSessionId.
     */
    private void handleSignUpUrl(final XmlReader xmlReader) {
        final String url = xmlReader.getAttributeValue(null, "url");
        this.listener.setSessionId(url);

    }
    
    /**
     * Both genericError and fatalError read only the code attribute; they differ only in which
     * listener method receives it.
     */
    private void handleGenericError(final XmlReader xmlReader) {
        final String code = xmlReader.getAttributeValue(null, "code");
        this.listener.showGenericError(code);
    }
    
    private void handleFatalError(final XmlReader xmlReader) {
        final String code = xmlReader.getAttributeValue(null, "code");
        this.listener.showFatalError(code);
    }
    
    /**
     * Same pattern as newAttendee: exactly two attributes, chatId and id, lead to deleteContact;
     * any other count also reads dsn and calls addContactTo.
     */
    private void handleAttendee(final XmlReader xmlReader) {
        final String chatId = xmlReader.getAttributeValue(null, "chatId");
        final String id = xmlReader.getAttributeValue(null, "id");
        if (xmlReader.getAttributeCount() == 2) {
            this.listener.deleteContact(chatId, id);
        }
        else {
            final String dsn = xmlReader.getAttributeValue(null, "dsn");
            this.listener.addContactTo(chatId, id, dsn);
        }
    }
    
    private void handleRemoveContactSucceed(final XmlReader xmlReader) {
        // The first attribute is read by position rather than by name, so whatever it is called,
        // its value goes to removeContact2; a tag with no attributes fails here.
        final String value = xmlReader.getAttributeValue(0);
        this.listener.removeContact2(value);
    }
    
    private void handleRemoveContactFailed(final XmlReader xmlReader) {
        xmlReader.getAttributeValue(0);
        // showCantRemove takes no arguments, so the tag's attributes do not change what the
        // listener is told.
        this.listener.showCantRemove();
    }
    
    private void handleModifyContactFailed(final XmlReader xmlReader) {
        xmlReader.getAttributeValue(null, "usn");
        // Only reason reaches showWarning.
        final String reason = xmlReader.getAttributeValue(null, "reason");
        this.listener.showWarning(reason);
    }
    
    /**
     * Collects a contact's details, decoding entities in all but id and birthDate, and passes them
     * with a birth Calendar to setSessionInfo.
     */
    private void handleContactInfo(final XmlReader xmlReader) {
        final String id = xmlReader.getAttributeValue(null, "id");
        final String firstName = unescapeXml(xmlReader.getAttributeValue(null, "firstName"));
        final String lastName = unescapeXml(xmlReader.getAttributeValue(null, "lastName"));
        final String location = unescapeXml(xmlReader.getAttributeValue(null, "location"));
        final String birthDate = xmlReader.getAttributeValue(null, "birthDate");
        Calendar instance = null;
        // birthDate is "year,month,day", split on commas; an absent or empty value passes null
        // instead of a Calendar. The month is reduced by one because Calendar months start at 0,
        // so a month field of 4 becomes 3.
        if (birthDate != null && !birthDate.equals("")) {
            final String[] split = Rect.split(birthDate, ',');
            instance = Calendar.getInstance();
            instance.set(Calendar.YEAR, Integer.parseInt(split[0]));
            instance.set(Calendar.MONTH, Integer.parseInt(split[1]) - 1);
            instance.set(Calendar.DAY_OF_MONTH, Integer.parseInt(split[2]));
        }
        final String phone = unescapeXml(xmlReader.getAttributeValue(null, "phone"));
        final String email = unescapeXml(xmlReader.getAttributeValue(null, "email"));
        final String quickName = unescapeXml(xmlReader.getAttributeValue(null, "quickName"));
        final String spaceUrl = unescapeXml(xmlReader.getAttributeValue(null, "spaceurl"));
        final String spaceGleam = unescapeXml(xmlReader.getAttributeValue(null, "spacegleam"));
        // spacegleam must be present, since equals is called on it; the comparison is
        // case-sensitive, so only "true" gives true.
        this.listener.setSessionInfo(id, firstName, lastName, location, instance,
        		phone, email, quickName, spaceUrl, spaceGleam.equals("true"));
    }
    
    private void handleProfileInfo(final XmlReader xmlReader) {
        final String displayName = unescapeXml(xmlReader.getAttributeValue(null, "displayName"));
        final String personalStatus = unescapeXml(xmlReader.getAttributeValue(null, "personalStatus"));
        // This tag's attribute is spelled spaceURL, unlike spaceurl in contactInfo; all three
        // values are decoded before updateProfile.
        final String spaceUrl = unescapeXml(xmlReader.getAttributeValue(null, "spaceURL"));
        this.listener.updateProfile(displayName, personalStatus, spaceUrl);
    }
    
    private void handleModifyProfileFailed(final XmlReader xmlReader) {
        final String reason = xmlReader.getAttributeValue(null, "reason");
        this.listener.showGenericWarning(reason);
    }
    
    private void handleNewMessage(final XmlReader xmlReader) {
        final String chatSessionId = xmlReader.getAttributeValue(null, "csi");
        final String syncId = xmlReader.getAttributeValue(null, "syncId");
        final String contactId = xmlReader.getAttributeValue(null, "cti");
        final String text = xmlReader.getAttributeValue(null, "txt");
        // Exactly four attributes (csi, syncId, cti and txt) go to sendMessage; with any other
        // count the same four values go to requestContact.
        if (xmlReader.getAttributeCount() == 4) {
            this.listener.sendMessage(chatSessionId, syncId, contactId, text);
        }
        else {
            xmlReader.getAttributeValue(null, "dsn");
            this.listener.requestContact(chatSessionId, syncId, contactId, text);
        }
    }
    
    private void handleConnectionFailed(final XmlReader xmlReader) {
        // Reads the first attribute by position and passes it to onSessionEnded, the same method
        // connectionLost uses.
        final String value = xmlReader.getAttributeValue(0);
        this.listener.onSessionEnded(value);
    }
    
    private void handleServerMessage(final XmlReader xmlReader) {
        // Title and text are passed as received, without the entity decoding that buildUpdate
        // applies.
        final String title = xmlReader.getAttributeValue(null, "title");
        final String text = xmlReader.getAttributeValue(null, "text");
        this.listener.setSessionField(title, text);
    }
    
    /**
     * When none of the seven attributes is present, the tag only triggers resetFailures; otherwise
     * all seven are passed to createSession, with mandatory turned into a boolean.
     */
    private void handleBuildUpdate(final XmlReader xmlReader) {
        final String newBuild = xmlReader.getAttributeValue(null, "newBuild");
        final String title = unescapeXml(xmlReader.getAttributeValue(null, "title"));
        final String text = unescapeXml(xmlReader.getAttributeValue(null, "text"));
        final String url = unescapeXml(xmlReader.getAttributeValue(null, "url"));
        final String urlText = unescapeXml(xmlReader.getAttributeValue(null, "urlText"));
        final String cancelText = unescapeXml(xmlReader.getAttributeValue(null, "cancelText"));
        final String mandatory = xmlReader.getAttributeValue(null, "mandatory");
        // unescapeXml returns null for null, so this test sees exactly which attributes were
        // absent.
        if (newBuild == null && title == null && text == null && url == null && urlText == null && cancelText == null && mandatory == null) {
            this.listener.resetFailures();
            return;
        }
        // mandatory must be present on this path; "true" in any case gives true, anything else
        // false.
        this.listener.createSession(newBuild, title, text, url, urlText, cancelText, mandatory.equalsIgnoreCase("true"));
    }
    
    private void handleRedirectLogin(final XmlReader xmlReader) {
        final String url = unescapeXml(xmlReader.getAttributeValue(null, "url"));
        final String port = unescapeXml(xmlReader.getAttributeValue(null, "port"));
        // The decoded url and port go to onRetry, with the port kept as a string.
        this.listener.onRetry(url, port);
    }
    
    private void handleGetBalanceFailed(final XmlReader xmlReader) {
        final String reason = unescapeXml(xmlReader.getAttributeValue(null, "reason"));
        final String message = unescapeXml(xmlReader.getAttributeValue(null, "message"));
        final String title = unescapeXml(xmlReader.getAttributeValue(null, "title"));
        // Passes reason, message and title, all decoded, to addSessionItem in that order.
        this.listener.addSessionItem(reason, message, title);
    }
    
    private void handleBalanceResponse(final XmlReader xmlReader) {
        final String minutes = unescapeXml(xmlReader.getAttributeValue(null, "minutes"));
        final String expiration = unescapeXml(xmlReader.getAttributeValue(null, "expiration"));
        final String renewable;
        // renewable counts as true only when present and equal to "true" ignoring case; an absent
        // attribute gives false.
        final boolean b = (renewable = unescapeXml(xmlReader.getAttributeValue(null, "renewable"))) != null && renewable.equalsIgnoreCase("true");
        final String str = unescapeXml(xmlReader.getAttributeValue(null, "brandId"));
        this.listener.addSessionFlag(minutes, expiration, b, str);
    }
    
    private void handleCancelAutoSubscriptionResponse(final XmlReader xmlReader) {
        final String reason = unescapeXml(xmlReader.getAttributeValue(null, "reason"));
        // Passes the decoded reason to setNumber.
        this.listener.setNumber(reason);
    }
    
    private void handleSendIdentificationSms(final XmlReader xmlReader) {
        // The decoded text and num go to setServerHost in that order.
        this.listener.setServerHost(unescapeXml(xmlReader.getAttributeValue(null, "text")), unescapeXml(xmlReader.getAttributeValue(null, "num")));
    }
    
    private void handleContractOptions(final XmlReader xmlReader) {
        // The decoded title is split on "|||" by Rect.splitByString and sent to setUserList before
        // any child is read.
        final String[] splitByString = Rect.splitByString(unescapeXml(xmlReader.getAttributeValue(null, "title")), "|||");
        this.listener.setUserList(splitByString);
        int reading = 1;
        while (reading != 0) {
            xmlReader.next();
            // Every child start tag, whatever its name, gives an id and a "|||"-split text to
            // setCredentialsList, until the contractOptions end tag.
            if (xmlReader.getEventType() == XmlPullParser.START_TAG) {
                final String id = unescapeXml(xmlReader.getAttributeValue(null, "id"));
                final String text = unescapeXml(xmlReader.getAttributeValue(null, "text"));
                final String[] texts = Rect.splitByString(text, "|||");
                this.listener.setCredentialsList(id, texts);
            }
            else {
                if (xmlReader.getEventType() == XmlPullParser.END_TAG && xmlReader.getName().equals("contractOptions")) {
                    reading = 0;
                }
            }
        }
    }
    
    private void handleGetContractSucceed(final XmlReader xmlReader) {
        final String key = unescapeXml(xmlReader.getAttributeValue(null, "id"));
        final String key2 = unescapeXml(xmlReader.getAttributeValue(null, "since"));
        final String key3 = unescapeXml(xmlReader.getAttributeValue(null, "expiration"));
        final String key4 = unescapeXml(xmlReader.getAttributeValue(null, "text"));
        final String key5 = unescapeXml(xmlReader.getAttributeValue(null, "title"));
        final String renewable;
        // Same renewable rule as balanceResponse; id, since, expiration, text and title are
        // decoded and passed with it to setAccountInfo.
        final boolean b = (renewable = unescapeXml(xmlReader.getAttributeValue(null, "renewable"))) != null && renewable.equalsIgnoreCase("true");
        this.listener.setAccountInfo(key, key2, key3, key4, key5, b);
    }
    
    private void handleGetContractFailed(final XmlReader xmlReader) {
        final String key = unescapeXml(xmlReader.getAttributeValue(null, "id"));
        final String key2 = unescapeXml(xmlReader.getAttributeValue(null, "reason"));
        final String key3 = unescapeXml(xmlReader.getAttributeValue(null, "message"));
        final String key4 = unescapeXml(xmlReader.getAttributeValue(null, "title"));
        // The decoded id, reason, message and title go to setRosterEntry in that order.
        this.listener.setRosterEntry(key, key2, key3, key4);
    }
    
    private void handleBillingTimeout(final XmlReader xmlReader) {
        final String key = unescapeXml(xmlReader.getAttributeValue(null, "title"));
        final String key2 = unescapeXml(xmlReader.getAttributeValue(null, "message"));
        // Passes the decoded title and message to setPreference2.
        this.listener.setPreference2(key, key2);
    }
    
    private void handleSyncContactsCompleted() {
        // The contactsSynced flag has already been set by dispatchMessage when this runs.
        this.listener.recordSessionTime();
    }
    
    private void handleChatLeft(final XmlReader xmlReader) {
        final String chatSessionId = xmlReader.getAttributeValue(null, "csi");
        final String contactId = xmlReader.getAttributeValue(null, "cti");
        final String syncId = xmlReader.getAttributeValue(null, "syncId");
        // The argument order differs from the reading order: cti comes first, then csi and syncId.
        this.listener.updateContactGroups(contactId, chatSessionId, syncId);
    }
    
    private void handleChatClosed(final XmlReader xmlReader) {
        final String chatId = xmlReader.getAttributeValue(null, "chatId");
        // Passes chatId to onGroupRemoved.
        this.listener.onGroupRemoved(chatId);
    }
    
    private void handleNewChat(final XmlReader xmlReader) {
        final String id = xmlReader.getAttributeValue(null, "id");
        final String syncId = xmlReader.getAttributeValue(null, "syncId");
        final String from = xmlReader.getAttributeValue(null, "from");
        // Exactly three attributes (id, syncId and from) go to sendToContact; with any other
        // count, dsn is read and sendToNewContact gets it as a fourth value.
        if (xmlReader.getAttributeCount() == 3) {
            this.listener.sendToContact(id, syncId, from);
        }
        else {
            final String dsn = xmlReader.getAttributeValue(null, "dsn");
            this.listener.sendToNewContact(id, syncId, from, dsn);
        }
    }
    
    /**
     * Collects the chat's attendees until the chat end tag and passes them, with the chat id and
     * syncId, to syncContacts in one call.
     */
    private void handleChat(final XmlReader xmlReader) {
        final String id = xmlReader.getAttributeValue(null, "id");
        final String syncId = xmlReader.getAttributeValue(null, "syncId");
        final Vector<String[]> vector = new Vector<>();
        while (true) {
            xmlReader.next();
            if (xmlReader.getEventType() == XmlPullParser.START_TAG) {
                if (xmlReader.getName().equals("attendee")) {
                    // Each attendee array is sized by its attribute count: with one attribute it
                    // holds just the id, with two it holds id and dsn.
                    final String[] array = new String[xmlReader.getAttributeCount()];
                    array[0] = xmlReader.getAttributeValue(null, "id");
                    if (array.length == 2) {
                        array[1] = xmlReader.getAttributeValue(null, "dsn");
                    }
                    vector.addElement(array);
                }
            }
            else if (xmlReader.getEventType() == XmlPullParser.END_TAG && xmlReader.getName().equals("chat")) {
                break;
            }
        }
        this.listener.syncContacts(id, syncId, vector);
    }
    
    private void handleSendMessageFailed(final XmlReader xmlReader) {
        final String chatSessionId = xmlReader.getAttributeValue(null, "csi");
        final String text = xmlReader.getAttributeValue(null, "txt");
        final String reason = xmlReader.getAttributeValue(null, "reason");
        // Passes csi, txt and reason to sendInvite.
        this.listener.sendInvite(chatSessionId, text, reason);
    }
    
    private void handleInviteContactSucceed(final XmlReader xmlReader) {
        final String contactId = xmlReader.getAttributeValue(null, "cti");
        final String chatSessionId = xmlReader.getAttributeValue(null, "csi");
        final String syncId = xmlReader.getAttributeValue(null, "syncId");
        // The argument order differs from the reading order: csi, syncId, then cti.
        this.listener.notifyContact(chatSessionId, syncId, contactId);

    }
    
    private void handleGetProfileFailed(final XmlReader xmlReader) {
        final String reason = xmlReader.getAttributeValue(null, "reason");
        // Passes reason to showError.
        this.listener.showError(reason);
    }
    
    private void handleSyncContactsFailed(final XmlReader xmlReader) {
        final String reason = xmlReader.getAttributeValue(null, "reason");
        // Passes reason to showDialogError.
        this.listener.showDialogError(reason);

    }


    /**
     * Opens a buffer for an incoming contact picture. size gives the byte count the buffer
     * expects, contactId is kept with it, and the flag is true only when type is exactly
     * "CONTACT_LIST". The buffer is stored under the picture's ID so later contactPictureData tags
     * with that ID can find it; size and type must be present.
     */
    private void handleContactPicture(final XmlReader xmlReader) {
        final String pictureId = xmlReader.getAttributeValue(null, "ID");
        final String contactId = xmlReader.getAttributeValue(null, "contactId");
        xmlReader.getAttributeValue(null, "format");
        final String size = xmlReader.getAttributeValue(null, "size");
        final String type = xmlReader.getAttributeValue(null, "type");
        final int pictureSize = Integer.parseInt(size);
        final DataBuffer contactPictureBuffer = new DataBuffer(this, pictureSize, contactId, type.equals("CONTACT_LIST"));
        contactPictureBuffer.setListener(this.listener);
        // Hashtable.put replaces any buffer already stored under the same ID.
        this.contactPictureBuffers.put(pictureId, contactPictureBuffer);
    }
    
    /**
     * Appends one chunk of picture data to the buffer named by ID; data for an ID with no open
     * buffer is ignored.
     */
    private void handleContactPictureData(final XmlReader xmlReader) {
        final String pictureId = xmlReader.getAttributeValue(null, "ID");
        final String data = xmlReader.getAttributeValue(null, "data");
        final DataBuffer contactPictureBuffer = (DataBuffer) this.contactPictureBuffers.get(pictureId);
        if (contactPictureBuffer == null) {
            return;
        }
        // A negative writeString result or zero bytes remaining ends the picture: the collected
        // data is handed to setAvatarFor before the buffer is removed and disposed, whichever way
        // it ended.
        if (contactPictureBuffer.writeString(data) < 0 || contactPictureBuffer.remaining == 0) {
            this.listener.setAvatarFor(contactPictureBuffer.label, contactPictureBuffer.flagged, contactPictureBuffer.getData());
            this.contactPictureBuffers.remove(pictureId);
            contactPictureBuffer.dispose();
        }
    }
    
    /**
     * Opens the buffer for the user's own picture with the announced size. Only one can be open,
     * so a second announcement disposes the unfinished first one.
     */
    private void handleProfilePicture(final XmlReader xmlReader) {
        xmlReader.getAttributeValue(null, "format");
        final int pictureSize = Integer.parseInt(xmlReader.getAttributeValue(null, "size"));
        if (this.profilePictureBuffer != null) {
            this.profilePictureBuffer.dispose();
        }
        this.profilePictureBuffer = new ByteArrayWriter(this, pictureSize);
    }
    
    private void handleProfilePictureData(final XmlReader xmlReader) {
        final String data = xmlReader.getAttributeValue(null, "data");
        if (this.profilePictureBuffer == null) {
            return;
        }
        // Same completion rule as contact pictures: a negative write result or zero remaining
        // passes the data to setAvatar, then disposes the buffer and clears the field so further
        // data tags are ignored.
        if (this.profilePictureBuffer.writeString(data) < 0 || this.profilePictureBuffer.remaining == 0) {
            this.listener.setAvatar(this.profilePictureBuffer.getData());
            this.profilePictureBuffer.dispose();
            this.profilePictureBuffer = null;
        }
    }
    
    private void handleNewProfilePictureFailed(final XmlReader xmlReader) {
        final String reason = xmlReader.getAttributeValue(null, "reason");
        // Passes reason to showErrorAndClose.
        this.listener.showErrorAndClose(reason);
    }
    
    private void handleRemoveProfilePictureFailed(final XmlReader xmlReader) {
        final String reason = xmlReader.getAttributeValue(null, "reason");
        // Passes reason to showAlertError.
        this.listener.showAlertError(reason);
    }
    
    private void handleFileTransferAccepted(final XmlReader xmlReader) {
        final String chatId = xmlReader.getAttributeValue(null, "chatId");
        final String fileName = xmlReader.getAttributeValue(null, "fileName");
        final String transferId = xmlReader.getAttributeValue(null, "transferId");
        // The transfer tables are not touched; the three values only reach sendStatusMessage.
        this.listener.sendStatusMessage(chatId, fileName, transferId);
    }
    
    private void handleFileTransferDenied(final XmlReader xmlReader) {
        final String chatId = xmlReader.getAttributeValue(null, "chatId");
        final String fileName = xmlReader.getAttributeValue(null, "fileName");
        // Passes chatId and fileName to onPresenceChanged.
        this.listener.onPresenceChanged(chatId, fileName);
    }
    
    /**
     * Disposes and unregisters the receiver named by chatId and transferId, drops the chat's table
     * when it becomes empty, then reports the pair to onStatusChanged. A cancel for an unknown
     * chat or transfer returns early without reporting.
     */
    private void handleFileTransferCanceled(final XmlReader xmlReader) {
        final String key = xmlReader.getAttributeValue(null, "chatId");

        xmlReader.getAttributeValue(null, "syncId");

        final String key2 = xmlReader.getAttributeValue(null, "transferId");
        final Hashtable transfers = (Hashtable) this.chatFileTransfers.get(key);
        if (transfers == null) {
            return;
        }
        final FileReceiver transfer = (FileReceiver) transfers.get(key2);
        if (transfer == null) {
            return;
        }
        transfer.dispose();
        transfers.remove(key2);
        if (transfers.size() == 0) {
            this.chatFileTransfers.remove(key);
        }
        this.listener.onStatusChanged(key, key2);
    }
    
    private void handleNewFileTransferFailed(final XmlReader xmlReader) {
        final String key = xmlReader.getAttributeValue(null, "chatId");
        final String key2 = xmlReader.getAttributeValue(null, "fileName");
        final String key3 = xmlReader.getAttributeValue(null, "reason");
        // Passes chatId, fileName and reason to onContactNotice.
        this.listener.onContactNotice(key, key2, key3);
    }
    
    private void handleFileTransferCompleted(final XmlReader xmlReader) {
        final String key = xmlReader.getAttributeValue(null, "chatId");
        final String key2 = xmlReader.getAttributeValue(null, "transferStatus");
        final String key3 = xmlReader.getAttributeValue(null, "transferId");
        // The argument order is chatId, transferId, transferStatus; the receiver tables are not
        // touched.
        this.listener.sendAuthRequest(key, key3, key2);
    }
    
    /**
     * Announces an incoming transfer, where size must be a decimal integer. Exactly six attributes
     * lead to changeContactDetails; any other count adds dsn and calls addContactWithInfo. No
     * receiver is created here, since receivers enter the table only through addFileTransfer.
     */
    private void handleNewFileTransfer(final XmlReader xmlReader) {
        final String chatId = xmlReader.getAttributeValue(null, "chatId");
        final String syncId = xmlReader.getAttributeValue(null, "syncId");
        final String fromId = xmlReader.getAttributeValue(null, "fromId");
        final String transferId = xmlReader.getAttributeValue(null, "transferId");
        final String fileName = xmlReader.getAttributeValue(null, "fileName");
        final String size = xmlReader.getAttributeValue(null, "size");
        final int fileSize = Integer.parseInt(size);
        if (xmlReader.getAttributeCount() == 6) {
            this.listener.changeContactDetails(chatId, syncId, fromId, transferId, fileName, fileSize);
        }
        else {
            final String dsn = xmlReader.getAttributeValue(null, "dsn");
            this.listener.addContactWithInfo(chatId, syncId, fromId, dsn, transferId, fileName, fileSize);
        }
    }
    
    /**
     * Sets the byte count the registered receiver still expects, then reports it with markRead; if
     * no receiver is registered for the chatId and transferId, the tag is ignored and nothing is
     * reported.
     */
    private void handleStartFileTransfer(final XmlReader xmlReader) {
        final String key = xmlReader.getAttributeValue(null, "chatId");
        xmlReader.getAttributeValue(null, "syncId");
        final String key2 = xmlReader.getAttributeValue(null, "transferId");
        final String size = xmlReader.getAttributeValue(null, "size");
        final int fileSize = Integer.parseInt(size);
        final Hashtable transfers = (Hashtable) this.chatFileTransfers.get(key);
        if (transfers == null) {
            return;
        }
        final FileReceiver transfer = (FileReceiver) transfers.get(key2);
        if (transfer == null) {
            return;
        }
        transfer.remaining = fileSize;
        this.listener.markRead(key, key2, fileSize);
    }
    
    /**
     * Feeds one chunk of data to the receiver; unknown chat or transfer ids are ignored.
     */
    private void handleFileTransferData(final XmlReader xmlReader) {
        final String chatId = xmlReader.getAttributeValue(null, "chatId");
        final String transferId = xmlReader.getAttributeValue(null, "transferId");
        final String data = xmlReader.getAttributeValue(null, "data");
        final Hashtable transfers = (Hashtable) this.chatFileTransfers.get(chatId);
        if (transfers == null) {
            return;
        }
        final FileReceiver transfer = (FileReceiver) transfers.get(transferId);
        if (transfer == null) {
            return;
        }
        // A writeString result of -1 is reported through updateObject, and the transfer is then
        // finished below like a complete one; any other result notifies the receiver and finishes
        // only when no bytes remain.
        if (transfer.writeString(data) == -1) {
            this.listener.updateObject(chatId, transferId, transfer.context);
        }
        else {
            transfer.notifyListener();
            if (transfer.remaining > 0) {
                return;
            }
        }
        // Finishing removes the receiver, drops the chat's table when it is empty, passes the
        // receiver's names and context to sendObject, and only then disposes the receiver.
        transfers.remove(transferId);
        if (transfers.size() == 0) {
            this.chatFileTransfers.remove(chatId);
        }
        this.listener.sendObject(FileReceiver.getSourceName(transfer), FileReceiver.getBaseName(transfer), transfer.context);
        transfer.dispose();
    }
    
    private void handleSetMailNotificationsFailed(final XmlReader xmlReader) {
        final String enable = xmlReader.getAttributeValue(null, "enable");
        enable.equalsIgnoreCase("true");
        xmlReader.getAttributeValue(null, "reason");
    }
    
    private void handleNewMailArrived(final XmlReader xmlReader) {
        String fromEmail = xmlReader.getAttributeValue(null, "fromEmail");
        String subject = unescapeXml(xmlReader.getAttributeValue(null, "subject"));
       
        // fromEmail is passed as received and subject decoded, both to setSessionValue.
        this.listener.setSessionValue(fromEmail, subject);
    }
    
    private void handleSendMailMessageSucceed(final XmlReader xmlReader) {
        final String key = xmlReader.getAttributeValue(null, "messageId");
        // Passes messageId to removeSessionItem.
        this.listener.removeSessionItem(key);
    }
    
    private void handleSendMailMessageFailed(final XmlReader xmlReader) {
        final String key = xmlReader.getAttributeValue(null, "messageId");
        final String key2 = xmlReader.getAttributeValue(null, "reason");
        // Passes messageId and reason to handleDisconnect.
        this.listener.handleDisconnect(key, key2);
    }
    
    private void handleMarkMessageAsReadSucceed(final XmlReader xmlReader) {
        xmlReader.getAttributeValue(null, "folderId");
        xmlReader.getAttributeValue(null, "id");
    }
    
    private void handleMarkMessageAsReadFailed(final XmlReader xmlReader) {
        xmlReader.getAttributeValue(null, "folderId");
        xmlReader.getAttributeValue(null, "id");
        xmlReader.getAttributeValue(null, "reason");
    }
    
    private void handleMoveMailToFolderSucceeded(final XmlReader xmlReader) {
        final String key = xmlReader.getAttributeValue(null, "folderId");
        final String key2 = xmlReader.getAttributeValue(null, "id");
        final String key3 = xmlReader.getAttributeValue(null, "newFolderId");
        // Passes folderId, id and newFolderId to setMessageFlag.
        this.listener.setMessageFlag(key, key2, key3);
    }
    
    private void handleMoveMailToFolderFailed(final XmlReader xmlReader) {
        final String key = xmlReader.getAttributeValue(null, "folderId");
        final String key2 = xmlReader.getAttributeValue(null, "id");
        final String key3 = xmlReader.getAttributeValue(null, "newFolderId");
        final String key4 = xmlReader.getAttributeValue(null, "reason");
        // Passes the same three ids as a successful move, plus reason, to queueMessage.
        this.listener.queueMessage(key, key2, key3, key4);
    }
    
    private void handleDeleteMailMessageSucceed(final XmlReader xmlReader) {
        xmlReader.getAttributeValue(null, "folderId");
        xmlReader.getAttributeValue(null, "id");
    }
    
    private void handleDeleteMailMessageFailed(final XmlReader xmlReader) {
        final String key = xmlReader.getAttributeValue(null, "folderId");
        final String key2 = xmlReader.getAttributeValue(null, "id");
        final String key3 = xmlReader.getAttributeValue(null, "reason");
        // Passes folderId, id and reason to sendTypingNotice.
        this.listener.sendTypingNotice(key, key2, key3);
    }
    
    /**
     * Reads folders until the mailFolderList end tag; each mailFolder child not marked deleted
     * gives syncId, id and displayName to storeSessionValue.
     */
    private void handleMailFolderList(final XmlReader xmlReader) {
        int reading = 1;
        while (reading != 0) {
            xmlReader.next();
            if (xmlReader.getEventType() == XmlPullParser.START_TAG) {
                final String name = xmlReader.getName();
                String syncId = xmlReader.getAttributeValue(null, "syncId");
                if (name.equals("mailFolder")) {
                    // A folder without a syncId is reported with "0".
                    if (syncId == null) {
                        syncId = "0";
                    }

                    final String id = xmlReader.getAttributeValue(null, "id");
                    final String objectStatus;
                    // Only the exact uppercase "DLT" skips a folder; continue returns to the loop
                    // test, which still holds, so reading goes on with the next event.
                    if ((objectStatus = xmlReader.getAttributeValue(null, "objectStatus")) != null && objectStatus.equals("DLT")) {
                        continue;
                    }
                    final String displayName = xmlReader.getAttributeValue(null, "displayName");
                    this.listener.storeSessionValue(syncId, id, displayName);
                }
            }
            else {
                if (xmlReader.getEventType() == XmlPullParser.END_TAG && xmlReader.getName().equals("mailFolderList")) {
                    reading = 0;
                }
            }
        }
    }
    
    private void handleSyncMailFoldersFailed(final XmlReader xmlReader) {
        final String key = xmlReader.getAttributeValue(null, "reason");
        // Passes reason to setLanguage.
        this.listener.setLanguage(key);
    }
    
    /**
     * The folderId and messageId read from the list tag apply to every mailAttachment child. Each
     * child gives attId, filename, size as an int, contentType, and canDownload compared exactly
     * with "true" to sendFileTransfer; size and canDownload must be present.
     */
    private void handleMailAttachmentList(final XmlReader xmlReader) {
        int reading = 1;
        final String key = xmlReader.getAttributeValue(null, "folderId");
        final String key2 = xmlReader.getAttributeValue(null, "messageId");
        while (reading != 0) {
            xmlReader.next();
            if (xmlReader.getEventType() == XmlPullParser.START_TAG) {
                if (xmlReader.getName().equals("mailAttachment")) {
                    final String key3 = xmlReader.getAttributeValue(null, "attId");
                    final String key4 = xmlReader.getAttributeValue(null, "filename");
                    final String key5 = xmlReader.getAttributeValue(null, "size");
                    final int size = Integer.parseInt(key5);
                    final String key6 = xmlReader.getAttributeValue(null, "contentType");
                    final String key7 = xmlReader.getAttributeValue(null, "canDownload");
                    final boolean equals = key7.equals("true");
                    this.listener.sendFileTransfer(key, key2, key3, key4, size, key6, equals);
                }
            }
            else {
                if (xmlReader.getEventType() == XmlPullParser.END_TAG && xmlReader.getName().equals("mailAttachmentList")) {
                    reading = 0;
                }
            }
        }
    }
    
    private void handleGetMailAttachmentFailed(final XmlReader xmlReader) {
        final String key = xmlReader.getAttributeValue(null, "folderId");
        final String key2 = xmlReader.getAttributeValue(null, "messageId");
        final String key3 = xmlReader.getAttributeValue(null, "attId");
        final String key4 = xmlReader.getAttributeValue(null, "reason");
        // Passes folderId, messageId, attId and reason to setConfigValue in that order.
        this.listener.setConfigValue(key, key2, key3, key4);
    }
    
    /**
     * Reports the list's syncId and folderId to saveLogin first, then reads messages until the
     * mailMessageList end tag, passing each message or deletion to the listener as it is read. If
     * no mailMessage child appeared, deleteAccount gets the folder id once the list ends.
     */
    private void handleMailMessageList(final XmlReader xmlReader) {
        int reading = 1;
        final String key = xmlReader.getAttributeValue(null, "syncId");
        final String key2 = xmlReader.getAttributeValue(null, "folderId");
        this.listener.saveLogin(key, key2);
        int count = 0;
        while (reading != 0) {
            // The aborted flag is checked before each event, so stop from another thread ends the
            // list early; the return also skips the final empty-list check.
            if (this.aborted) {
                return;
            }
            xmlReader.next();
            if (xmlReader.getEventType() == XmlPullParser.START_TAG) {
                String key3;
                if ((key3 = xmlReader.getName()).equals("mailMessage")) {
                    // The count includes deleted messages, so a list holding only deletions does
                    // not count as empty.
                    ++count;
                    final String s = key2;
                    final String s2 = key;

                    final String id = xmlReader.getAttributeValue(null, "id");
                    final String objectStatus;
                    // Only the exact "DLT" marks a deletion, which is reported through
                    // updateSessionPair with syncId, folderId and id.
                    if ((objectStatus = xmlReader.getAttributeValue(null, "objectStatus")) != null && objectStatus.equals("DLT")) {
                        this.listener.updateSessionPair(s2, s, id);
                        continue;
                    }
                    // dateSent holds six comma-separated numbers (year, month, day, hour, minute,
                    // second); the month is reduced by one for Calendar, so a month field of 12
                    // becomes 11.
                    final String[] split = Rect.split(xmlReader.getAttributeValue(null, "dateSent"), ',');
                    final Calendar instance = Calendar.getInstance();
                    instance.set(Calendar.YEAR, Integer.parseInt(split[0]));
                    instance.set(Calendar.MONTH, Integer.parseInt(split[1]) - 1);
                    instance.set(Calendar.DAY_OF_MONTH, Integer.parseInt(split[2]));
                    instance.set(Calendar.HOUR_OF_DAY, Integer.parseInt(split[3]));
                    instance.set(Calendar.MINUTE, Integer.parseInt(split[4]));
                    instance.set(Calendar.SECOND, Integer.parseInt(split[5]));
                    final String read;
                    // read, size and hasAttachments must be present; "true" in any case gives true
                    // for the two flags.
                    final boolean b = (read = xmlReader.getAttributeValue(null, "read")).equalsIgnoreCase("true");
                    final String sizeText = xmlReader.getAttributeValue(null, "size");
                    final int size = Integer.parseInt(sizeText);
                    final String hasAttachments = xmlReader.getAttributeValue(null, "hasAttachments");
                    final boolean equalsIgnoreCase = hasAttachments.equalsIgnoreCase("true");
                    final String subject = unescapeXml(xmlReader.getAttributeValue(null, "subject"));
                    final String fromName = xmlReader.getAttributeValue(null, "fromName");
                    final String fromEmail = xmlReader.getAttributeValue(null, "fromEmail");
                    this.listener.addCalendarEntry(s2, s, id, instance, b, size, equalsIgnoreCase, subject, fromName, fromEmail);
                }
            }
            else {
                if (xmlReader.getEventType() == XmlPullParser.END_TAG && xmlReader.getName().equals("mailMessageList")) {
                    reading = 0;
                }
            }
        }
        // Also reached for a list whose end tag directly follows its start tag.
        if (count == 0) {
            this.listener.deleteAccount(key2);
        }
    }
    
    private void handleSyncMailMessagesFailed(final XmlReader xmlReader) {
        final String key = xmlReader.getAttributeValue(null, "folderId");
        final String key2 = xmlReader.getAttributeValue(null, "reason");
        // Passes folderId and reason to setRemoteValue.
        this.listener.setRemoteValue(key, key2);
    }
    
    private void handleMailMessageBody(final XmlReader xmlReader) {
        final String key = xmlReader.getAttributeValue(null, "folderId");
        final String key2 = xmlReader.getAttributeValue(null, "id");
        final String key3 = xmlReader.getAttributeValue(null, "text");
        final String s;
        // more must be present; the text is decoded before folderId, id, text and the flag go to
        // setFeatureEnabled.
        final boolean equalsIgnoreCase = (s = xmlReader.getAttributeValue(null, "more")).equalsIgnoreCase("true");
        final String text = unescapeXml(key3);
        this.listener.setFeatureEnabled(key, key2, text, equalsIgnoreCase);
    }
    
    private void handleMailMessageRecipient(final XmlReader xmlReader) {
        final String key = xmlReader.getAttributeValue(null, "folderId");
        final String key2 = xmlReader.getAttributeValue(null, "id");
        final String s;
        // type counts as TO ignoring case, and any other value gives false; isTruncated must be
        // present, and emailList is split on commas.
        final boolean equalsIgnoreCase = (s = xmlReader.getAttributeValue(null, "type")).equalsIgnoreCase("TO");
        final String s2;
        final boolean equalsIgnoreCase2 = (s2 = xmlReader.getAttributeValue(null, "isTruncated")).equalsIgnoreCase("true");
        final String[] split = Rect.split(xmlReader.getAttributeValue(null, "emailList"), ',');
        this.listener.configureAccount(key, key2, equalsIgnoreCase, equalsIgnoreCase2, split);
    }
    
    /**
     * Sets the byte count expected by the attachment writer found under "folderId-messageId" and
     * attId; unknown keys are ignored.
     */
    private void handleNewMailAttachment(final XmlReader xmlReader) {
        final String s = xmlReader.getAttributeValue(null, "folderId");
        final String messageId = xmlReader.getAttributeValue(null, "messageId");
        final String attachmentId = xmlReader.getAttributeValue(null, "attId");
        final String size = xmlReader.getAttributeValue(null, "size");
        final int attachmentSize = Integer.parseInt(size);
        final Hashtable transfers = (Hashtable) this.mailAttachmentTransfers.get(s + "-" + messageId);
        if (transfers == null) {
            return;
        }
        final TempFileWriter transfer = (TempFileWriter) transfers.get(attachmentId);
        if (transfer == null) {
            return;
        }
        transfer.remaining = attachmentSize;
    }
    
    /**
     * Feeds one chunk to the attachment writer; unlike chat file data, the writer is not notified
     * between chunks.
     */
    private void handleMailAttachmentData(final XmlReader xmlReader) {
        final String s = xmlReader.getAttributeValue(null, "folderId");
        final String messageId = xmlReader.getAttributeValue(null, "messageId");
        final String attachmentId = xmlReader.getAttributeValue(null, "attId");
        final String data = xmlReader.getAttributeValue(null, "data");
        final Hashtable transfers = (Hashtable) this.mailAttachmentTransfers.get(s + "-" + messageId);
        if (transfers == null) {
            return;
        }
        final TempFileWriter transfer = (TempFileWriter) transfers.get(attachmentId);
        if (transfer == null) {
            return;
        }
        // A -1 result is reported through loadSessionToken and then finished like a complete
        // attachment: the writer is removed, an empty table dropped, saveSessionToken called, and
        // the writer disposed last.
        if (transfer.writeString(data) == -1) {
            this.listener.loadSessionToken(s, messageId, attachmentId);
        }
        else {
            if (transfer.remaining > 0) {
                return;
            }
        }
        transfers.remove(attachmentId);
        if (transfers.size() == 0) {
            this.mailAttachmentTransfers.remove(s + "-" + messageId);
        }
        this.listener.saveSessionToken(s, messageId, attachmentId);
        transfer.dispose();
    }
    
    private void handleGetMailMessageFailed(final XmlReader xmlReader) {
        final String key = xmlReader.getAttributeValue(null, "reason");
        final String key2 = xmlReader.getAttributeValue(null, "folderId");
        final String key3 = xmlReader.getAttributeValue(null, "messageId");
        // The argument order is folderId, messageId, reason, unlike the order in which they are
        // read.
        this.listener.updateSessionToken(key2, key3, key);
    }
    
    private void handleUploadSpacesPictureSucceed(final XmlReader xmlReader) {
        final String name = xmlReader.getAttributeValue(null, "fileName");
        // Passes fileName to purgeSession.
        this.listener.purgeSession(name);
    }
    
    private void handleUploadSpacesPictureFailed(final XmlReader xmlReader) {
        final String key = xmlReader.getAttributeValue(null, "fileName");
        final String key2 = xmlReader.getAttributeValue(null, "reason");
        // Passes fileName and reason to setSessionOption.
        this.listener.setSessionOption(key, key2);
    }
    
    // Replaces the XML character entities; unknown entities are kept as they are
    private static String unescapeXml(final String str) {
        // Null and empty strings are returned as given.
        if (str == null || str.length() == 0) {
            return str;
        }
        final StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < str.length()) {
            final char current;
            // Characters other than '&' are copied one at a time.
            if ((current = str.charAt(i)) != '&') {
                sb.append(current);
                ++i;
            }
            else {
                final int start = i;
                int end;
                // An '&' as the last character is copied and ends the scan.
                if ((end = i + 1) == str.length()) {
                    sb.append(str.charAt(i));
                    break;
                }
                // Scans ahead to the next ';'. If there is none, end is reset to start, so s
                // becomes the lone "&", which is copied, and the scan resumes after it. An entity
                // may span spaces: in "a & b;", "& b;" is taken as one unknown entity and copied
                // unchanged.
                while (str.charAt(end) != ';') {
                    ++end;
                    if (end == str.length()) {
                        end = start;
                        break;
                    }
                }
                // s runs from '&' up to and including ';', e.g. "&lt;" in "x&lt;y", which becomes
                // "x<y".
                final String s = str.substring(start, end + 1);
                if (s.equals("&lt;")) {
                    sb.append('<');
                }
                else if (s.equals("&gt;")) {
                    sb.append('>');
                }
                else if (s.equals("&apos;")) {
                    sb.append('\'');
                }
                else if (s.equals("&quot;")) {
                    sb.append('\"');
                }
                else if (s.equals("&amp;")) {
                    sb.append('&');
                }
                else if (s.equals("&#xD;")) {
                    // A carriage-return entity is kept with a space put in front of it, e.g.
                    // "&#xD;" becomes " &#xD;".
                    sb.append(" " + s);
                }
                else if (s.equals("&#x9;")) {
                    // A tab entity becomes six spaces.
                    sb.append("      ");
                }
                else if (s.equals("&#xA;")) {
                    // A line-feed entity is dropped.
                    sb.append("");
                }
                else {
                    // Unknown entities, including numeric ones such as "&#65;", are kept verbatim.
                    sb.append(s);
                }
                // Skipping past the whole entity means decoded text is never scanned again:
                // "&amp;lt;" becomes "&lt;", not "<".
                i += s.length();
            }
        }
        return sb.toString();
    }
    
    /**
     * Registers a chat file receiver under chat id s and transfer id s2, creating the chat's inner
     * table on first use; the receiver is given the listener current at this moment. A second
     * registration for the same pair replaces the first in the table.
     */
    public final void addFileTransfer(final String s, final String s2, final String s3, final String s4, final Object o) {
        Hashtable transfers;
        if ((transfers = (Hashtable) this.chatFileTransfers.get(s)) == null) {
            transfers = new Hashtable();
            this.chatFileTransfers.put(s, transfers);
        }
        final FileReceiver transfer = new FileReceiver(this, s3, s4, s, s2, o);
        transfer.setListener(this.listener);
        transfers.put(s2, transfer);
    }
    
    /**
     * Disposes and unregisters the receiver for chat s and transfer s2 without telling the
     * listener, dropping the chat's table when it is empty; unknown ids are ignored.
     */
    public final void removeChatTransfer(final String s, final String s2) {
        final Hashtable transfers;
        if ((transfers = (Hashtable) this.chatFileTransfers.get(s)) == null) {
            return;
        }
        final FileReceiver transfer;
        if ((transfer = (FileReceiver) transfers.get(s2)) == null) {
            return;
        }
        transfer.dispose();
        transfers.remove(s2);
        if (transfers.size() == 0) {
            this.chatFileTransfers.remove(s);
        }
    }
    
    /**
     * Registers an attachment writer under the key str + '-' + str2, e.g. "5-77", and attachment
     * id s. The char '-' concatenates to the same text as the "-" the data handlers use, so both
     * build the same key. Constructing TempFileWriter may throw IOException, in which case no
     * writer is stored.
     */
    public final void addMailAttachmentTransfer(final String str, final String str2, final String s, final String s2) throws IOException {
        Hashtable transfers;
        if ((transfers = (Hashtable) this.mailAttachmentTransfers.get(str + '-' + str2)) == null) {
            transfers = new Hashtable();
            this.mailAttachmentTransfers.put(str + '-' + str2, transfers);
        }
        final TempFileWriter transfer = new TempFileWriter(this, s2, str, str2, s);
        transfer.setListener(this.listener);
        transfers.put(s, transfer);
    }
    
     /**
      * Package-level accessor for a given dispatcher's listener field; returns null while none is
      * set.
      */
     static SessionEventHandler getListener(final ServerEventDispatcher serverEventDispatcher) {
        return serverEventDispatcher.listener;
    }
}
