/*
 * Tracks chat channels for a messaging client, routing server events to the view and outgoing
 * actions to Callback.instance. Channels the server knows live in chats under their channel id;
 * non-group channels without a live id wait in pendingChats under their contact, and messages,
 * invites and file offers queued on them are sent once openChat gives them an id. Status handlers
 * react to 356 with onRefresh2, retry through Callback for 4, 202, 360 and 362 (with a few
 * exceptions), and report other statuses to the view. Uploads wait in the FIFO pendingTransfers,
 * whose head alone is shown to the view until uploadFile or cancelUpload pops it. setView must run
 * before any handler that reports to the view.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ChatController {

    /**
     * The constructor is private, so this is the only ChatController that is created.
     */
    public static volatile ChatController instance = new ChatController();

    /**
     * Receives every UI notification; it stays null until setView, and handlers that report before
     * then throw NullPointerException.
     */
    private TextListener view;

    /**
     * Channel id to ChatChannel for channels registered with the server. Single lookups rely on
     * Hashtable's own locking, while enumeration and remove-then-put sequences also lock this
     * table.
     */
    private Hashtable chats = new Hashtable();
    /**
     * Contact to ChatChannel for non-group channels waiting for a server channel. The active flag
     * on these channels is true until a chat request has been sent for their queued content.
     */
    private Hashtable pendingChats = new Hashtable();

    /**
     * Only element 0 is ever shown to the view; the others wait until the head is popped.
     */
    private Vector pendingTransfers = new Vector(); // <Object[] {ChatChannel, FileTransfer2}>


    private ChatController() {
    }

    public final void setView(TextListener chatView) {
        this.view = chatView;
    }

    /**
     * pendingTransfers is left untouched here; clearPendingTransfers empties it separately.
     */
    public final void reset() {
        synchronized (this.chats) {
            this.chats.clear();
        }
        this.pendingChats.clear();
    }

    /**
     * Only registered channels are searched, so a contact whose only channel is pending yields an
     * empty Vector. Each channel is locked while its members are checked.
     */
    public final Vector findChats(Contact user) {
        Vector vector = new Vector();

        synchronized (this.chats) {

            for (Enumeration e1 = this.chats.elements(); e1.hasMoreElements();) {
                ChatChannel channel = (ChatChannel) e1.nextElement();
                synchronized (channel) {
                    if (channel.hasMember(user)) {
                        vector.addElement(channel);
                    }
                }
            }
        }

        return vector;
    }

    /**
     * Handles a status reply to a chat request sent to user. Apart from 356, statuses for a
     * contact with no pending channel are ignored.
     */
    public final void handleStatus(Contact user, String status) {
        if (status.equals("356")) {
            this.view.onRefresh2();

        } else {
            ChatChannel channel = (ChatChannel) this.pendingChats.get(user);
            if (channel == null)
                return;

            if (status.equals("4")) {
                // Chat-Anfrage noch einmal senden
                Callback.instance.requestChat(
                        user.getId());

            } else if (status.equals("202") &&
                    user.getId().equals(user.getUserName())) {
                // Status 202 from a contact whose id equals its user name reports CouldNotInvite
                // instead of retrying. This branch must come before the next one, which also
                // matches 202.
                this.view.onFlagsChanged(
                        channel,
                        Strings.getText("CouldNotInvite"),
                        false, true, true, true);

            } else if (status.equals("202") ||
                    status.equals("360") ||
                    status.equals("362")) {
                // Chat-Anfrage noch einmal senden
                Callback.instance.requestChat(
                        user.getId());

            } else if (status.equals("350")) {
                // A channel marked closed by closeChat gets no notification for 350 or 351.
                if (!channel.closed) {
                    this.view.onCancel(channel);
                    this.view.onFlagsChanged(
                            channel,
                            Strings.getError(status),
                            false, false, false, true);
                }

            } else if (status.equals("351")) {
                // Unlike 350, the error text comes from key 351a and not from the status itself.
                if (!channel.closed) {
                    this.view.onCancel(channel);
                    this.view.onFlagsChanged(
                            channel,
                            Strings.getError("351a"),
                            false, false, false, true);
                }

            } else {
                // Any other status, for example 500, shows the generic error text under key 0.
                this.view.onFlagsChanged(
                        channel,
                        Strings.getError("0"),
                        false, true, true, true);
            }
        }
    }

    /**
     * Works like handleStatus, but for invitations into a registered channel found by channel id.
     * A retry re-invites with the channel's current id and topic.
     */
    public final void handleChatStatus(Contact user, String channelId, String status) {
        if (status.equals("356")) {
            this.view.onRefresh2();

        } else {
            ChatChannel channel = (ChatChannel) this.chats.get(channelId);
            if (channel == null)
                return;

            if (status.equals("4")) {
                // Einladung noch einmal senden
                Callback.instance.invite(
                        user.getId(), channel.getId(), channel.getTopic());

            } else if ((status.equals("202") &&
                    user.getId().equals(user.getUserName())) ||
                    (!status.equals("202") &&
                    !status.equals("360") &&
                    !status.equals("362"))) {
                // The inverse of the retry set. Example: status 202 from a contact with id x and
                // user name x shows error 0, while id x with user name y falls through to a new
                // invite. Statuses 360 and 362 also re-invite.
                this.view.onFlagsChanged(
                        channel,
                        Strings.getError("0"),
                        false, true, true, true);

            } else {
                // Einladung noch einmal senden
                Callback.instance.invite(
                        user.getId(), channel.getId(), channel.getTopic());
            }
        }
    }

    /**
     * After openChat, the channel is looked up again because openChat may register a different
     * ChatChannel under channelId, such as a promoted pending channel or one renamed because its
     * members matched.
     */
    public final void startChat(String channelId, String topic,
                          Contact friend, String friendName) {

        ChatChannel channel = (ChatChannel) this.chats.get(
                channelId);
        if (channel == null) {
            openChat(channelId, topic,
                    new Contact[] {friend});

            channel = (ChatChannel) this.chats.get(
                    channelId);
        } else {
            channel.setTopic(topic);
        }

        this.view.onStateChanged(channel, false);
        this.view.onItemNamed(channel, friend, friendName);
    }

    /**
     * Hashtable.put replaces any channel already registered under channelId.
     */
    public final void createChat(String channelId, String topic,
                           Contact[] users) {

        ChatChannel channel = new ChatChannel(
                channelId, topic, users);
        // A registered channel never needs a chat request, so active is cleared.
        channel.active = false;

        synchronized (this.chats) {
            this.chats.put(channelId, channel);
        }
    }

    /**
     * Resolves the channel in this order: a pending channel for a single user is promoted and its
     * queues drained; a channel already under channelId gets the topic and any missing members; a
     * registered channel with exactly the same members is moved to the new id; otherwise a new
     * channel is created.
     */
    public final void openChat(String channelId, String topic,
                         Contact[] users) {

        ChatChannel channel = null;

        if ((users.length == 1) &&
                this.pendingChats.containsKey(users[0])) {
            // Über Contact-Id ermitteln
            Contact user = users[0];
            channel = (ChatChannel) this.pendingChats.remove(user);
        }

        if (channel == null) {
            // Bestehender Chat: über Channel-Id ermitteln und entspr. aktualisieren
            channel = (ChatChannel) this.chats.get(channelId);
            if (channel == null) {
                // Über Member-Ids ermitteln
                Contact[] ids2;
                synchronized (this.chats) {
                    for (Enumeration e1 = this.chats.elements();
                         e1.hasMoreElements();) {
                        ChatChannel channel2 = (ChatChannel) e1.nextElement();
                        synchronized (channel2) {
                            ids2 = channel2.getMembers();
                            // Members are matched by equal count plus membership of each user.
                            // Example: users {A, B} match a channel with members {B, A}, but not
                            // one with {A, B, C}.
                            if ((users.length == ids2.length)) {
                                boolean yes = true;
                                for (int i = 0; i < users.length; i++) {
                                    if (!channel2.hasMember(users[i])) {
                                        yes = false;
                                        break;
                                    }
                                }
                                if (yes) {
                                    // The method returns right after moving the channel, so the
                                    // enumeration is never advanced over the changed table.
                                    this.chats.remove(channel2.getId());
                                    channel2.setId(channelId);
                                    channel2.setTopic(topic);
                                    this.chats.put(channelId, channel2);
                                    return;
                                }
                            }
                        }
                    }
                }

                createChat(channelId, topic, users);
                return;

            } else {
                synchronized (channel) {
                    channel.setTopic(topic);
                    for (int j = 0; j < users.length; j++) {
                        if (!channel.hasMember(users[j])) {
                            channel.addMember(users[j]);
                        }
                    }
                }
                return;
            }
        }

        // Promoting a pending channel: queued texts are sent first. A channel closed while its
        // request was outstanding is then left and never registered; otherwise queued invites and
        // file offers follow.
        synchronized (channel) {
            channel.setId(channelId);
            channel.setTopic(topic);
            channel.active = false;
            String[] drainStrings = channel.drainStrings();
            for (int i = 0; i < drainStrings.length; i++) {
                Callback.instance.sendText(
                        channelId, topic, drainStrings[i]);
            }
            if (channel.closed) {
                Callback.instance.leaveChat(channelId);
                return;
            } else {
                Contact[] drainUsers = channel.drainUsers();
                for (int i = 0; i < drainUsers.length; i++) {
                    Callback.instance.invite(
                            drainUsers[i].getId(), channelId, topic);
                }
                FileTransfer2[] drainItems = channel.drainItems();
                for (int i = 0; i < drainItems.length; i++) {
                    // Each offered file is kept in the keyed table under its file name, where
                    // resendFile, showFileInfo and handleFileStatus look offers up by tag.
                    channel.putKeyedItem(drainItems[i].fileName, drainItems[i]);
                    Callback.instance.offerFile(
                            channelId, topic,
                            drainItems[i].fileName, drainItems[i].fileSize);
                }
            }
        }

        // Registered only after the queues are drained; the closed case has already returned.
        synchronized (this.chats) {
            this.chats.put(channelId, channel);
        }
    }

    /**
     * Unknown channel ids are ignored. addNamedParticipant below differs only in also setting the
     * topic and passing true to onItemSelected.
     */
    public final void addParticipant(Contact user, String channelId) {
        ChatChannel channel = (ChatChannel) this.chats.get(channelId);
        if (channel == null)
            return;

        synchronized (channel) {
            if (!channel.hasMember(user)) {
                channel.addMember(user);
            }
        }

        this.view.onStateChanged(channel, false);
        this.view.onItemSelected(channel, user, false);
    }

    public final void addNamedParticipant(Contact user, String channelId, String topic) {
        ChatChannel channel = (ChatChannel) this.chats.get(channelId);
        if (channel == null)
            return;

        synchronized (channel) {
            channel.setTopic(topic);
            if (!channel.hasMember(user)) {
                channel.addMember(user);
            }
        }

        this.view.onStateChanged(channel, false);
        this.view.onItemSelected(channel, user, true);
    }

    /**
     * A group channel just loses user. A non-group channel leaves chats and waits in pendingChats
     * under its first member, with active set so the next send triggers a new chat request.
     */
    public final void activateChat(Contact user, String channelId, String topic) {
        ChatChannel channel = (ChatChannel) this.chats.get(channelId);
        if (channel == null)
            return;

        channel.setTopic(topic);

        if (channel.isGroup()) {
            channel.removeMember(user);
            this.view.onItemOpened(channel, user);
        } else {
            channel.active = true;

            synchronized (this.chats) {
                // Removal from chats and insertion into pendingChats happen under the chats lock,
                // so a concurrent enumeration never sees the channel half moved.
                this.pendingChats.put(
                        channel.getFirstMember(), this.chats.remove(channelId));
            }
        }
    }

    /**
     * A group channel is emptied and the view told once per former member. A non-group channel
     * loses its id and waits in pendingChats under its first member, ready for a new chat request.
     */
    public final void removeChat(String channelId) {
        ChatChannel channel;
        synchronized (this.chats) {
            channel = (ChatChannel) this.chats.remove(channelId);
        }
        if (channel == null)
            return;

        // Members are copied before clearMembers so the view can still be told about each one.
        Contact[] users = channel.getMembers();

        if (channel.isGroup()) {
            channel.clearMembers();
            for (int i = 0; i < users.length; i++)
                this.view.onItemOpened(channel, users[i]);
        } else {
            synchronized (channel) {
                channel.setId(null);
                channel.active = true;

                this.pendingChats.put(users[0], channel);
            }
        }
    }

    // Chat-Text-/File-Methoden /////////////////////////////////////////////////

    public final void handleRemoteStatus(String channelId, String message, String status) {
        // A retried message goes through sendMessage, which queues it and requests a chat if the
        // channel is no longer registered.
        if (status.equals("356")) {
            this.view.onRefresh2();
        } else {
            ChatChannel channel = (ChatChannel) this.chats.get(channelId);
            if (channel == null)
                return;

            if (status.equals("4")) {
                // Nachricht noch einmal senden
                sendMessage(channel, message);
            } else if (status.equals("202") ||
                    status.equals("360") ||
                    status.equals("362")) {
                // Nachricht noch einmal senden
                sendMessage(channel, message);
            } else {
                this.view.onFlagsChanged(
                        channel,
                        Strings.getError("0"),
                        false, true, true, true);
            }
        }
    }

    /**
     * Adds an upload for the user to confirm. The FileTransfer2 has no output stream and carries
     * filePath.
     */
    public final void queueFileTransfer(String channelId, String topic,
                                  Contact friend,
                                  String filePath, String fileTag, int fileSize) {

        ChatChannel channel = (ChatChannel) this.chats.get(
                channelId);
        if (channel == null) {
            openChat(channelId, topic,
                    new Contact[] {friend});

            channel = (ChatChannel) this.chats.get(
                    channelId);
        } else {
            synchronized (channel) {
                channel.setTopic(topic);
            }
        }

        this.view.onStateChanged(channel, false);

        FileTransfer2 item = new FileTransfer2(
                fileTag, fileSize, (OutputStream) null, filePath);

        this.pendingTransfers.addElement(
                new Object[] {channel, item});

        // A size of 1 after appending means nothing was ahead, so the view shows this transfer at
        // once. Later entries are shown by uploadFile or cancelUpload when the head leaves.
        if (this.pendingTransfers.size() == 1) {
            this.view.onNodeAdded(channel, item);
        }
    }

    /**
     * item is the channel object passed as context to the Callback upload calls. The transfer is
     * only read, not removed, so repeated progress updates keep finding it.
     */
    public final void setFileProgress(String fileTag, int progress, Object item) {
        ChatChannel channel = (ChatChannel) item;
        FileTransfer2 item2 = channel.getIndexedItem(fileTag);
        if (item2 == null)
            return;

        this.view.onCursorMoved(item2, progress);
    }

    public final void setFileState(String fileTag, int state, Object item) {
        ChatChannel channel = (ChatChannel) item;
        FileTransfer2 item2 = channel.getIndexedItem(fileTag);
        if (item2 == null)
            return;

        this.view.onCursorJumped(item2, state);
    }

    /**
     * The transfer is removed, so a second call with the same tag does nothing.
     */
    public final void openFile(String fileTag, Object item) {
        ChatChannel channel = (ChatChannel) item;
        FileTransfer2 item2 = channel.removeIndexedItem(fileTag);
        if (item2 == null)
            return;

        this.view.onNodeRemoved(channel, item2);
    }

    /**
     * Accepting an offer moves the transfer from the keyed table (by tag) to the indexed table (by
     * fileName) and starts sending. If no offer exists, the file is aborted with false.
     */
    public final void resendFile(String channelId, String fileTag, String fileName) {
        ChatChannel channel = (ChatChannel) this.chats.get(channelId);
        if (channel == null)
            return;

        String topic = channel.getTopic();

        FileTransfer2 item = channel.removeKeyedItem(fileTag);
        if (item == null) {
            Callback.instance.abortFile(
                    channelId, topic, fileName, false);
        } else {
            // destination is set so getAllFiles can later abort this transfer under the same name.
            item.destination = fileName;
            channel.putIndexedItem(fileName, item);

            this.view.onClosed(channel);


            // Local-file sends that fail with IllegalArgumentException, SecurityException or
            // IOException are removed from the indexed table and hidden in the view, so no dead
            // transfer stays listed.
            if (item.usesFile) {
                try {
                    Callback.instance.sendLocalFile(
                            channelId, topic,
                            fileName, item.localPath, channel);


                } catch (IllegalArgumentException e) {
                    channel.removeIndexedItem(fileName);
                    this.view.onNodeHidden(channel, item);
                    e.printStackTrace();
                } catch (SecurityException e2) {
                    channel.removeIndexedItem(fileName);
                    this.view.onNodeHidden(channel, item);
                    e2.printStackTrace();
                } catch (IOException e3) {
                    channel.removeIndexedItem(fileName);
                    this.view.onNodeHidden(channel, item);
                    e3.printStackTrace();
                }
            } else {
                Callback.instance.sendFileData(
                        channelId, topic,
                        fileName, null, channel);
            }
        }
    }

    /**
     * Consumes the keyed offer, so the view is told only once per tag.
     */
    public final void showFileInfo(String channelId, String keyTag) {
        ChatChannel channel = (ChatChannel) this.chats.get(channelId);
        if (channel == null)
            return;

        FileTransfer2 item = channel.removeKeyedItem(keyTag);
        if (item == null)
            return;

        this.view.onNodeMoved(channel, item);
    }

    /**
     * Consumes the indexed entry; unknown names are ignored.
     */
    public final void showFileStatus(String channelId, String fileName) {
        ChatChannel channel = (ChatChannel) this.chats.get(channelId);
        if (channel == null)
            return;

        FileTransfer2 item = channel.removeIndexedItem(fileName);
        if (item == null)
            return;

        this.view.onNodeUpdated(channel, item);
    }

    /**
     * item is the channel context given to the upload calls, as in setFileProgress.
     */
    public final void closeFile(String fileName, Object item) {
        ChatChannel channel = (ChatChannel) item;
        FileTransfer2 item2 = channel.removeIndexedItem(fileName);
        if (item2 == null)
            return;

        this.view.onNodeHidden(channel, item2);
    }

    /**
     * @param channelId Channel-Id
     * @param fileTag   Datei-Tag
     * @param fileName  Datei-Name
     */
    public final void updateFileTransfer(String channelId, String fileTag, String fileName) {
        // A channel whose id was cleared by removeChat is no longer in chats, so pending channels
        // are searched for one holding fileTag. The ok flag is needed because the loop leaves
        // channel set to the last element even when nothing matched.
        ChatChannel channel = (ChatChannel) this.chats.get(channelId);
        if (channel == null) {
            boolean ok = false;
            for (Enumeration e1 = this.pendingChats.elements();
                 e1.hasMoreElements();) {
                channel = (ChatChannel) e1.nextElement();
                if (channel.getIndexedItem(fileTag) != null) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                return;
            }
        }
        FileTransfer2 item = channel.removeIndexedItem(fileTag);
        if (item == null) {
            return;
        }
        this.view.onNodeRenamed(
                channel, item, fileName);

    }

    /**
     * The keyed offer is removed before the status is checked, so every branch consumes it. A
     * retry calls sendFile, which builds a fresh FileTransfer2 from the old size and local path
     * under the same tag.
     */
    public final void handleFileStatus(String channelId, String keyTag, String status) {
        if (status.equals("356")) {
            this.view.onRefresh2();
        } else {
            ChatChannel channel = (ChatChannel) this.chats.get(channelId);
            if (channel == null)
                return;

            FileTransfer2 item = channel.removeKeyedItem(keyTag);
            if (item == null)
                return;

            if (status.equals("4")) {
                // Datei noch einmal senden
                sendFile(channel,
                        keyTag, item.fileSize, item.localPath);

            } else if (status.equals("104")) {
                // Statuses 104 and any unmatched status are both passed to the view unchanged.
                this.view.onNodeTagged(channel, item, status);

            } else if (status.equals("202") ||
                    status.equals("360") ||
                    status.equals("362")) {
                // Datei noch einmal senden
                sendFile(channel,
                        keyTag, item.fileSize, item.localPath);

            } else {
                this.view.onNodeTagged(channel, item, status);
            }
        }
    }

    /**
     * Read-only lookup; the transfer stays indexed.
     */
    public final void focusFile(String channelId, String fileName) {
        ChatChannel channel = (ChatChannel) this.chats.get(channelId);
        if (channel == null)
            return;

        FileTransfer2 item = channel.getIndexedItem(fileName);
        if (item == null)
            return;

        this.view.onFocusGained(item);
    }

    /**
     * A channel counts as live only if it has an id that is still registered. Otherwise the text
     * is queued for openChat, and requestChat is sent only while active is true, so repeated sends
     * issue one request. A channel with no members shows Chat_MessageNotSent and drops the text.
     */
    public final void sendMessage(ChatChannel channel, String text) {
        synchronized (channel) {
            String channelId = channel.getId();
            if ((channelId != null) && this.chats.containsKey(channelId)) {
                // Bestehender Chat
                Callback.instance.sendText(
                        channelId, channel.getTopic(), text);
            } else {
                // Zukünftiger Chat
                Contact receiver = channel.getFirstMember();
                if (receiver == null) {
                    this.view.onFlagsChanged(
                            channel,
                            Strings.getText("Chat_MessageNotSent"),
                            false, false, false, true);
                } else {
                    channel.queueString(text);

                    if (channel.active) {
                        channel.active = false;

                        Callback.instance.requestChat(
                                receiver.getId());
                    }
                }
            }
        }
    }

    /**
     * Same live-or-queued choice as sendMessage. The queued partner is invited by openChat once
     * the channel is registered.
     */
    public final void inviteParticipant(ChatChannel channel, Contact partner) {
        synchronized (channel) {
            String channelId = channel.getId();
            if ((channelId != null) && this.chats.containsKey(channelId)) {
                // Bestehender Chat
                Callback.instance.invite(
                        partner.getId(), channel.getId(), channel.getTopic());
            } else {
                // Zukünftiger Chat
                channel.queueUser(partner);

                if (channel.active) {
                    channel.active = false;

                    Contact receiver = channel.getFirstMember();
                    Callback.instance.requestChat(
                            receiver.getId());
                }
            }
        }
    }

    /**
     * Returns the new transfer whether it was offered now or queued. A live channel stores it in
     * the keyed table under keyTag for the later status reply; otherwise it is queued and a single
     * chat request is sent while active is true.
     */
    public final FileTransfer2 sendFile(ChatChannel chat, String keyTag, int size, String path) {

        FileTransfer2 item = new FileTransfer2(
                keyTag, size, path, null);

        synchronized (chat) {

            String channelId = chat.getId();

            if ((channelId != null) && this.chats.containsKey(channelId)) {

                // Bestehender Chat

                String topic = chat.getTopic();

                chat.putKeyedItem(keyTag, item);


                Callback.instance.offerFile(channelId, topic, keyTag, size);


            } else {

                chat.queueItem(item);

                if (chat.active) {
                    chat.active = false;

                    Contact receiver = chat.getFirstMember();
                    Callback.instance.requestChat(receiver.getId());
                }
            }
        }

        return item;
    }

    /**
     * The transfer is indexed under destination before the upload starts, so progress and state
     * callbacks for that tag find it. Precondition: item is the head of pendingTransfers.
     */
    public final void uploadFile(ChatChannel chat, FileTransfer2 item) throws UnsupportedEncodingException {

        chat.putIndexedItem(item.destination, item);

        try {


            if (item.fileSize != 0) {

                // A nonzero size uses the regular upload; a size of 0 takes the empty-file path.
                Callback.instance.uploadFile(
                        chat.getId(), chat.getTopic(),
                        item.destination, item.path, item.fileName, chat);

            } else {

                // Leere Datei senden

                Callback.instance.uploadEmptyFile(
                        chat.getId(), chat.getTopic(),
                        item.destination, item.path, item.fileName, chat);

            }

        } finally {

            // The head is popped in finally, so the queue advances even if the upload call throws.
            // removeElementAt(0) on an empty Vector throws ArrayIndexOutOfBoundsException.
            this.pendingTransfers.removeElementAt(0);

            if (this.pendingTransfers.size() > 0) {
                Object[] chatItem = (Object[]) this.pendingTransfers.firstElement();
                this.view.onNodeAdded(
                        (ChatChannel) chatItem[0], (FileTransfer2) chatItem[1]);
            }
        }
    }

    /**
     * Pops the head like uploadFile, so the next queued transfer is shown even if cancelFile
     * throws.
     */
    public final void cancelUpload(ChatChannel chat, FileTransfer2 item) {

        try {


            Callback.instance.cancelFile(
                    chat.getId(), chat.getTopic(),
                    item.destination);

        } finally {

            this.pendingTransfers.removeElementAt(0);

            if (this.pendingTransfers.size() > 0) {
                Object[] chatItem = (Object[]) this.pendingTransfers.firstElement();
                this.view.onNodeAdded(
                        (ChatChannel) chatItem[0], (FileTransfer2) chatItem[1]);
            }
        }
    }


    /**
     * Drains the queued, keyed and indexed tables under the channel lock, then aborts only indexed
     * transfers outside it. The result lists them in that order. Example: 1 queued, 2 keyed and 0
     * indexed give an array of 3, with the queued one at index 0 and the keyed ones at 1 and 2.
     */
    public static FileTransfer2[] getAllFiles(ChatChannel chat) {

        // FileTransfer2-Liste ermitteln

        FileTransfer2[] array1, array2, array3;

        synchronized (chat) {
            array1 = chat.drainItems();
            array2 = chat.drainKeyedItems();
            array3 = chat.drainIndexedItems();
        }
        for (int i = 0; i < array3.length; i++) {
            Callback.instance.abortFile(chat.getId(), chat.getTopic(), array3[i].destination, array3[i].usesStream);
        }

        FileTransfer2[] items = new FileTransfer2[
                array1.length + array2.length + array3.length];
        int n = 0;

        if (array1.length > 0) {
            System.arraycopy(
                    array1, 0, items, 0, array1.length);
            n += array1.length;
        }

        if (array2.length > 0) {
            System.arraycopy(
                    array2, 0, items, n, array2.length);
            n += array2.length;
        }

        if (array3.length > 0) {
            System.arraycopy(
                    array3, 0, items, n, array3.length);
        }

        return items;
    }

    /**
     * contains checks pendingChats values. A registered channel is unregistered and left. A
     * pending channel still active, meaning no request was sent, is simply dropped. One with a
     * request outstanding is marked closed, so openChat leaves it later. In every case its file
     * tables are drained and indexed transfers aborted.
     */
    public final void closeChat(ChatChannel chat) {
        synchronized (chat) {
            if (!this.pendingChats.contains(chat)) {
                String id = chat.getId();
                synchronized (this.chats) {
                    this.chats.remove(id);
                }
                Callback.instance.leaveChat(id);
            } else {
                if (chat.active) {
                    this.pendingChats.remove(
                            chat.getFirstMember());
                } else {
                    chat.closed = true;
                }
            }
        }
        getAllFiles(chat);
    }

    /**
     * The view is not told; a transfer already shown stays visible.
     */
    public final void clearPendingTransfers() {
        this.pendingTransfers.removeAllElements();
    }
}
