/*
 * Connects a messaging client's network layer to its screens. Events from the connection update
 * the contacts held in session 0 of Messenger, persist them through RmsStore, and pass chat and
 * file events on to ChatController. Requests from the screens go down to the shared Callback
 * connection. Many network callbacks look up a Contact by id and, when none is found, create one
 * and register it as an extra entry before handing it on. Sign-in either runs interactively
 * through signIn, which starts the clock, or restores a stored token, profile, clock offset and
 * contact list through isBlocked. The fields connected, startTime, elapsedTime and sessionDuration
 * carry state from sign-in to the timing report in recordSessionTime.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

/**
 * One instance acts as the listener for both the connection and the screens. Contact work targets
 * session 0 of Messenger, except in addEvent, showNotice and the aliases that take a session byte,
 * which use the session they are given.
 */
public class SessionEventHandler implements TransferListener, ServiceListener, ClientListener {
   /**
    * Set in the constructor from Callback.instance right after Callback.configure, and used by
    * every method that talks to the network.
    */
   private Callback connection = null;
   /**
    * signIn resets this to false, and isBlocked sets it true only after the restored session
    * reports ready. Its value is passed as the last argument of beginSignIn in saveSessionState
    * and saveSessionTime.
    */
   private boolean connected = false;
   /**
    * User name from the most recent interactive signIn; a token sign-in through isBlocked does not
    * set it.
    */
   private String signedInUser = null;
   /**
    * Starts from the constructor's offlineHours value. onRetry increments it, resetFailures and
    * createSession reset it to zero, and isBlocked passes it to sendCode when a stored token is
    * rejected.
    */
   private int failureCount = 0;
   /**
    * Stays zero until saveSessionState runs, so recordSessionTime reports zero for it if no server
    * calendar has arrived.
    */
   private long elapsedTime;
   /**
    * Filled on the first recordSessionTime call only; later calls see a non-zero value and keep
    * it.
    */
   private long sessionDuration;
   /**
    * Written only by signIn; both durations above are measured from it.
    */
   private long startTime;
   /**
    * updateContactList checks this between entries; once it is true the merge stops and the stored
    * list id is deleted.
    */
   private boolean cancelled = false;
   /**
    * Taken from offlineAutoSignin; when true, isBlocked loads the stored phone number into the
    * connection before the token sign-in.
    */
   private boolean usePhoneNumber = false;

   /**
    * Only raises a status-changed event; the connection itself is left as it is.
    */
   public void shutdownSession() {
      Messenger.getInstance().fireStatusChanged();
   }

   /**
    * Builds a contact from a stored record and adds it to session 0, skipping a user name the
    * session already holds, so repeated loads do not duplicate entries. The flags map by position:
    * blocked to setBlocked, visible to setPending, active to setVisible, and additional becomes
    * the note.
    */
   public void addContact(int group, String id, String userName, String displayName, String[] groups, String status, String tag, boolean blocked, boolean visible, boolean active, String additional) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      if (session.findByUserName(userName) != null) {
         return;
      }

      // The last constructor argument is true here, whereas the extra contacts created elsewhere
      // in this class pass false.
      Contact contact = new Contact(id, userName, displayName, groups, (byte)0, true);
      contact.setBlocked(blocked);
      contact.setPending(visible);
      contact.setVisible(active);
      contact.setNote(additional);
      if (status != null) {
         // parseStatus turns the protocol code into the numeric status, e.g. "BRB" gives 2; an
         // unknown code gives 6.
         contact.setStatus(parseStatus(status));
      }

      if (tag != null) {
         contact.tag = tag;
      }

      // group becomes the contact's index, the same value removeContact2 and updateContactList
      // later pass to RmsStore.deleteContact.
      contact.setIndex(group);
      session.add(contact);
   }

   /**
    * Records the name and value under the index in session 0 only; unlike setContactGroup, nothing
    * is written to RmsStore.
    */
   public void updateGroup(int index, String name, String puertos2) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      session.putKeyName(index, name, puertos2);
   }

   /**
    * The lookup is by id, and an unknown id is ignored. The stored record is deleted by the
    * contact's index before the item leaves the session.
    */
   public void removeContact2(String userName) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      Contact contact = session.findById(userName);
      if (contact == null) {
         return;
      }

      RmsStore.deleteContact(contact.getIndex());
      Messenger.getInstance().getSession((byte)0).removeItem(contact);
   }

   /**
    * Called when sign-in succeeds with a server calendar. elapsedTime is the time from signIn
    * to here, and it is later reported by recordSessionTime. The clock offset is derived from the
    * server calendar and then stored, so a resumed session can reuse it through saveSessionTime.
    */
   public void saveSessionState(String clve, Calendar timezone) {
      this.elapsedTime = System.currentTimeMillis() - this.startTime;
      StringBuffer stringBuffer = new StringBuffer();
      // Only the first buffer is kept; it receives the stored user of session 0, and the other two
      // are discarded.
      RmsStore.readUser((byte)0, stringBuffer, new StringBuffer(), new StringBuffer());
      Messenger.getInstance().fireConnected(true);
      // The clve value is passed on as the client id, together with the current connected flag.
      Messenger.getInstance().beginSignIn((byte)0, clve, true, this.connected);
      ServerClock.instance.setOffsetFrom(timezone);
      // isBlocked later reads this value back with RmsStore.loadDeltaServerTime and hands it to
      // saveSessionTime.
      RmsStore.saveDeltaServerTime(ServerClock.instance.getOffset());
      if (this.signedInUser != null) {
         this.signedInUser.equals(stringBuffer.toString());
      }
      // Ends by raising the start event, the same call a reconnect makes.
      this.onReconnect();
   }

   /**
    * Deactivates the connection and deletes both the stored session and connection records before
    * finishing sign-in with the translated error text.
    */
   public void onSessionEnded(String errorMessage) {
      this.connection.setActive(false);
      RmsStore.deleteSession();
      RmsStore.deleteConnection();
      Messenger.getInstance().finishSignIn((byte)0, Strings.getError(errorMessage), true);
   }

   /**
    * When the thread is unknown, an extra contact is created whose id, user name and display name
    * are all threadId, so startChat always receives a contact. The list item is then updated with
    * state 2.
    */
   public void sendMessage(String recipient, String from, String threadId, String messageId) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      Contact contact = session.findById(threadId);
      if (contact == null) {
         contact = new Contact(threadId, threadId, threadId, (String[])null, (byte)0, false);
         session.addExtra(contact);
      }

      ChatController.instance.startChat(recipient, from, contact, messageId);
      session.updateItem(contact, (byte)2);
   }

   /**
    * Unlike sendMessage, this skips the lookup, always adds a new extra contact, and leaves the
    * list item untouched.
    */
   public void requestContact(String recipient, String from, String threadId, String messageId) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      Contact contact = new Contact(threadId, threadId, threadId, (String[])null, (byte)0, false);
      session.addExtra(contact);
      ChatController.instance.startChat(recipient, from, contact, messageId);
   }

   public void sendInvite(String threadId, String sender, String messageId) {
      ChatController.instance.handleRemoteStatus(threadId, sender, messageId);
   }

   /**
    * Posts the translated error through the session's notifyKeyChanged under the translated
    * Warning title; showGenericWarning does the same steps.
    */
   public void showWarning(String errorMessage) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      String errorText = Strings.getError(errorMessage);
      String warningTitle = Strings.getText("Warning");
      session.notifyKeyChanged(warningTitle, errorText);
   }

   public void updateContactField(String threadId, String messageId) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      session.fireContactAdded(threadId, messageId);
   }

   /**
    * With exactly one open chat, the item state becomes 0 if that chat has more than one member
    * and -1 otherwise. The second test below also holds for one chat, so any non-empty list ends
    * at -1. Example: one chat with three members gives updateItem(0) followed by updateItem(-1).
    */
   public void updateContactGroups(String threadId, String threadName, String groupId) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      Contact contact = session.findById(threadId);
      Vector chats = ChatController.instance.findChats(contact);
      if (chats.size() == 1) {
         ChatChannel chatChannel = (ChatChannel)chats.elementAt(0);
         if (chatChannel.getMembers().length > 1) {
            session.updateItem(contact, (byte)0);
         } else {
            session.updateItem(contact, (byte)-1);
         }
      }

      // Runs after the single-chat branch too, so it overrides a state 0 set just above.
      if (chats.size() > 0) {
         session.updateItem(contact, (byte)-1);
      }

      // Runs whatever the chat list held; threadName and groupId take the places that
      // updateContactList fills with a chat's id and topic.
      ChatController.instance.activateChat(contact, threadName, groupId);
   }

   public void onGroupRemoved(String groupId) {
      ChatController.instance.removeChat(groupId);
   }

   /**
    * Falls back to the extras list by name when the id is not a regular contact. Whatever that
    * yields becomes the only member of the new chat.
    */
   public void sendToContact(String recipient, String sender, String threadId) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      Contact contact = session.findById(threadId);
      if (contact == null) {
         contact = session.findExtraByName(threadId);
      }

      ChatController.instance.createChat(recipient, sender, new Contact[]{contact});
   }

   /**
    * Always registers a fresh extra contact carrying the supplied display name before the chat is
    * created.
    */
   public void sendToNewContact(String recipient, String sender, String threadId, String displayName) {
      Contact contact = new Contact(threadId, threadId, displayName, (String[])null, (byte)0, false);
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      session.addExtra(contact);
      ChatController.instance.createChat(recipient, sender, new Contact[]{contact});
   }

   /**
    * Uses the same id-then-extra-name lookup as sendToContact, keyed on senderId.
    */
   public void notifyContact(String recipient, String threadId, String senderId) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      Contact contact = session.findById(senderId);
      if (contact == null) {
         contact = session.findExtraByName(senderId);
      }

      ChatController.instance.openChat(recipient, threadId, new Contact[]{contact});
   }

   /**
    * Each element of messages is a String array holding the contact id first and the display name
    * second. Unknown ids become contacts added with add, not addExtra, so they join the regular
    * list. The contacts array keeps the order of messages.
    */
   public void syncContacts(String recipient, String sender, Vector messages) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      // Sized from messages.size(), so an empty vector opens a chat with no contacts.
      Contact[] contacts = new Contact[messages.size()];
      int messageCount = messages.size();

      for(int i = 0; i < messageCount; ++i) {
         String[] message = (String[])messages.elementAt(i);
         contacts[i] = session.findById(message[0]);
         if (contacts[i] == null) {
            contacts[i] = new Contact(message[0], message[0], message[1], (String[])null, (byte)0, false);
            session.add(contacts[i]);
         }
      }

      ChatController.instance.openChat(recipient, sender, contacts);
   }

   /**
    * Reuses the session's existing index when the name is already known, and otherwise passes -1
    * to RmsStore.addGroup. Whatever index RmsStore returns is the one the session maps to the
    * name.
    */
   public void setContactGroup(String content, String groupId) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      int groupIndex;
      if (session.hasKey(content)) {
         groupIndex = RmsStore.addGroup(session.indexOfName(content), content, groupId);
      } else {
         groupIndex = RmsStore.addGroup(-1, content, groupId);
      }

      session.putKeyName(groupIndex, content, groupId);
   }

   /**
    * The contact comes from chatId with no extra-list fallback; senderId and timeReceived go to
    * the participant call.
    */
   public void moveContact(String senderId, String timeReceived, String chatId) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      Contact contact = session.findById(chatId);
      ChatController.instance.addNamedParticipant(contact, senderId, timeReceived);
   }

   /**
    * Registers a new extra contact (id and user name chatId, display name content) before adding
    * the named participant.
    */
   public void addNewContact(String senderId, String timeReceived, String chatId, String content) {
      Contact contact = new Contact(chatId, chatId, content, (String[])null, (byte)0, false);
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      session.addExtra(contact);
      ChatController.instance.addNamedParticipant(contact, senderId, timeReceived);
   }

   /**
    * Despite the name, nothing is removed: the contact found by chatId gets senderId added as a
    * participant.
    */
   public void deleteContact(String senderId, String chatId) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      Contact contact = session.findById(chatId);
      ChatController.instance.addParticipant(contact, senderId);
   }

   /**
    * Here timeReceived becomes the new contact's id and user name, and chatId its display name.
    */
   public void addContactTo(String senderId, String timeReceived, String chatId) {
      Contact contact = new Contact(timeReceived, timeReceived, chatId, (String[])null, (byte)0, false);
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      session.addExtra(contact);
      ChatController.instance.addParticipant(contact, senderId);
   }

   public void flushSession() {
      Messenger.getInstance().fireUpdate();
   }

   /**
    * isBlocked also calls this, with false, when the stored token still yields 2 after all its
    * tries.
    */
   public void reportConnectFailure(boolean abool) {
      String error = Strings.getText("ConnectionNotFound");
      Messenger.getInstance().notifySignInResult((byte)0, error, abool);
   }

   /**
    * Same dialog path as showWarning, but titled with the AddContact text.
    */
   public void showAddContactError(String errorMessage) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      String errorText = Strings.getError(errorMessage);
      String title = Strings.getText("AddContact");
      session.notifyKeyChanged(title, errorText);
   }

   /**
    * Uses a fixed translated message instead of a server error code.
    */
   public void showCantRemove() {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      String warning = Strings.getText("CantRemoveContact");
      String title = Strings.getText("Warning");
      session.notifyKeyChanged(title, warning);
   }

   public void setSessionInfo(String recipient, String userName, String profileName, String note, Calendar calendar, String sex, String lastName, String address, String email, boolean friends) {
      Messenger.getInstance().fireCalendarEvent(recipient, userName, profileName, note, calendar, sex, lastName, address, email, friends);
   }

   /**
    * Messenger receives the three values as given, nulls included. Only afterwards is each null
    * replaced with Messenger's current value, so the stored triple has no gaps.
    */
   public void updateProfile(String lastActiveTime, String key, String signature) {
      Messenger.getInstance().updateProfile(lastActiveTime, key, signature);
      if (lastActiveTime == null) {
         lastActiveTime = Messenger.getInstance().getDisplayName();
      }

      if (key == null) {
         key = Messenger.getInstance().getStatusText();
      }

      if (signature == null) {
         signature = Messenger.getInstance().getNote();
      }

      // The order (display name, status text, note) matches how isBlocked passes a loaded triple
      // to Messenger.updateProfile.
      String[] info = new String[]{lastActiveTime, key, signature};
      RmsStore.saveProfileInfo(info);
   }

   public void showGenericWarning(String errorMessage) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      String errorText = Strings.getError(errorMessage);
      String warningTitle = Strings.getText("Warning");
      session.notifyKeyChanged(warningTitle, errorText);
   }

   /**
    * Stores the image bytes in Messenger and then raises the raw-data event with the same array.
    */
   public void setAvatar(byte[] imageBytes) {
      Messenger.getInstance().setAvatar(imageBytes);
      Messenger.getInstance().fireRawData(imageBytes);
   }

   public void setAvatarFor(String chatName, boolean groupChat, byte[] version) {
      Messenger.getInstance().receiveAvatarImage(chatName, groupChat, version);
   }

   /**
    * A non-empty value is saved with RmsStore.saveSession and nothing else happens. A null or
    * empty value deletes the stored session and finishes sign-in with the SessionExpired text.
    */
   public void onSessionExpired(String errorMessage) {
      if (errorMessage != null && errorMessage.length() != 0) {
         RmsStore.saveSession(errorMessage);
      } else {
         RmsStore.deleteSession();
         Messenger.getInstance().finishSignIn((byte)0, Strings.getText("SessionExpired"), true);
      }
   }

   public void clearSession2() {
      Messenger.getInstance().fireClose();
   }

   public void setCancelled(boolean bcancelled) {
      this.cancelled = bcancelled;
   }

   /**
    * Also the last step of saveSessionState and saveSessionTime.
    */
   public void onReconnect() {
      Messenger.getInstance().fireStart();
   }

   /**
    * Goes through Messenger.showWarning rather than the session's notifyKeyChanged used by most
    * error methods here.
    */
   public void showGenericError(String errorMessage) {
      String title = Strings.getText("GenericError");
      String errorText = Strings.getError(errorMessage);
      Messenger.getInstance().showWarning(title, errorText);
   }

   /**
    * Deactivates the connection before the alert is shown.
    */
   public void showFatalError(String errorMessage) {
      this.connection.setActive(false);
      String title = Strings.getText("FatalError");
      String errorText = Strings.getError(errorMessage);
      Messenger.getInstance().showAlert(title, errorText);
   }

   public void sendStatusMessage(String recipient, String sender, String message) {
      ChatController.instance.resendFile(recipient, sender, message);
   }

   /**
    * Reconnects with the user name, password and remember flag that session 0 currently holds.
    */
   public void connectWithCredentials() {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      this.connection.connect(session.getUserName(), session.getPassword(), session.remember);
   }

   public void setSessionId(String sessionId) {
      Messenger.getInstance().fireNotice(sessionId);
   }

   /**
    * The contact comes from puerto3 with no fallback, so an unknown id reaches queueFileTransfer
    * as null.
    */
   public void changeContactDetails(String buffer, String puerto2, String puerto3, String puerto4, String puerto5, int p1) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      Contact contact = session.findById(puerto3);
      ChatController.instance.queueFileTransfer(buffer, puerto2, contact, puerto4, puerto5, p1);
   }

   /**
    * Same as changeContactDetails, except a missing contact is created from p2 and p3 and added as
    * an extra first.
    */
   public void addContactWithInfo(String buffer, String p1, String p2, String p3, String p4, String p5, int p6) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      Contact contact = session.findById(p2);
      if (contact == null) {
         contact = new Contact(p2, p2, p3, (String[])null, (byte)0, false);
         session.addExtra(contact);
      }

      ChatController.instance.queueFileTransfer(buffer, p1, contact, p4, p5, p6);
   }

   /**
    * Each transfer callback from here to updateObject forwards to the matching ChatController file
    * method.
    */
   public void onPresenceChanged(String buffer, String p1) {
      ChatController.instance.showFileInfo(buffer, p1);
   }

   public void onStatusChanged(String buffer, String p1) {
      ChatController.instance.showFileStatus(buffer, p1);
   }

   public void onContactNotice(String buffer, String p1, String p2) {
      ChatController.instance.handleFileStatus(buffer, p1, p2);
   }

   public void markRead(String p1, String p2, int p3) {
      ChatController.instance.focusFile(p1, p2);
   }

   public void updateTransferProgress(String buffer, String p1, int p2, Object p3) {
      ChatController.instance.setFileProgress(p1, p2, p3);
   }

   public void sendObject(String buffer, String p1, Object p2) {
      ChatController.instance.openFile(p1, p2);
   }

   public void updateObject(String buffer, String p1, Object p2) {
      ChatController.instance.closeFile(p1, p2);
   }

   /**
    * The chat view's transfer is updated before the connection's entry for the same pair.
    */
   public void sendAuthRequest(String buffer, String p1, String p2) {
      ChatController.instance.updateFileTransfer(buffer, p1, p2);
      this.connection.updateEntry(buffer, p1);
   }

   /**
    * The error dialogs below use the literal title Error rather than a translated text; only the
    * error body goes through Strings.getError.
    */
   public void showError(String errorMessage) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      String errorText = Strings.getError(errorMessage);
      String title = "Error";
      session.notifyKeyChanged(title, errorText);
   }

   /**
    * Refreshes all views before the error is posted.
    */
   public void showErrorAndClose(String errorMessage) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      String errorText = Strings.getError(errorMessage);
      Messenger.getInstance().fireRefreshAll();
      String title = "Error";
      session.notifyKeyChanged(title, errorText);
   }

   public void showAlertError(String errorMessage) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      String errorText = Strings.getError(errorMessage);
      String title = "Error";
      session.notifyKeyChanged(title, errorText);
   }

   public void showDialogError(String errorMessage) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      String errorText = Strings.getError(errorMessage);
      String title = "Error";
      session.notifyKeyChanged(title, errorText);
   }

   public void showPromptError(String errorMessage) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      String errorText = Strings.getError(errorMessage);
      String title = "Error";
      session.notifyKeyChanged(title, errorText);
   }

   public void showNoticeError(String errorMessage) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      String errorText = Strings.getError(errorMessage);
      String title = "Error";
      session.notifyKeyChanged(title, errorText);
   }

   /**
    * Uses the id-then-extra-name lookup before passing the remote name on to the chat status
    * handler.
    */
   public void notifyContactChange(String localName, String remoteName) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      Contact contact = session.findById(localName);
      if (contact == null) {
         contact = session.findExtraByName(localName);
      }

      ChatController.instance.handleStatus(contact, remoteName);
   }

   /**
    * Looks up senderId only, without the extras fallback.
    */
   public void setContactStatus(String senderId, String chatId, String status) {
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      Contact contact = session.findById(senderId);
      ChatController.instance.handleChatStatus(contact, chatId, status);
   }

   public void setSessionField(String sessionId, String fieldName) {
      Messenger.getInstance().fireInfoUpdate(sessionId, fieldName);
   }

   public void resetFailures() {
      this.failureCount = 0;
      Messenger.getInstance().fireTick();
   }

   /**
    * Resets failureCount as well, so a later rejected token passes zero to sendCode.
    */
   public void createSession(String sessionId, String recipient, String otherId, String groupId, String role, String timeReceived, boolean state) {
      this.failureCount = 0;
      Messenger.getInstance().fireExtended(sessionId, recipient, otherId, groupId, role, timeReceived, state);
   }

   /**
    * Reports durations to the connection only when its statsEnabled flag is set. Example: signIn
    * at 10000 ms, saveSessionState at 12500 and a first call here at 15000 report 2500 and 5000; a
    * second call at 20000 still reports 5000.
    */
   public void recordSessionTime() {
      if (this.sessionDuration == 0L) {
         this.sessionDuration = System.currentTimeMillis() - this.startTime;
      }

      Messenger.getInstance().fireSessionStart();
      if (this.connection.statsEnabled) {
         this.connection.recordSessionTimes(this.elapsedTime, this.sessionDuration);
      }

   }

   /**
    * Each retry adds one to the count that isBlocked later hands to sendCode.
    */
   public void onRetry(String sessionId, String userName) {
      ++this.failureCount;
      Messenger.getInstance().fireEntryUpdate(sessionId, userName);
   }

   public void addSessionItem(String sessionId, String recipient, String chatRoom) {
      Messenger.getInstance().fireMessageReceived(sessionId, recipient, chatRoom);
   }

   public void addSessionFlag(String sessionId, String roomName, boolean sound, String message) {
      Messenger.getInstance().fireSignedIn(sessionId, roomName, sound, message);
   }

   public void setCredentialsList(String puerto1, String[] codes) {
      Messenger.getInstance().fireOptions(puerto1, codes);
   }

   public void setUserList(String[] chatRoom) {
      Messenger.getInstance().fireArray(chatRoom);
   }

   public void setAccountInfo(String puerto1, String puerto2, String puerto3, String puerto4, String puerto5, boolean puerto6) {
      Messenger.getInstance().fireWithFlag(puerto1, puerto2, puerto3, puerto4, puerto5, puerto6);
   }

   public void setRosterEntry(String puerto1, String puerto2, String puerto3, String puerto4) {
      Messenger.getInstance().fireQuad(puerto1, puerto2, puerto3, puerto4);
   }

   public void setPreference2(String puerto1, String puerto2) {
      Messenger.getInstance().fireCall(puerto1, puerto2);
   }

   /**
    * A null id is replaced by "1" before the alert is raised.
    */
   public void setNumber(String apwcGroupID) {
      if (apwcGroupID == null) {
         apwcGroupID = "1";
      }

      Messenger.getInstance().fireAlert(apwcGroupID);
   }

   public void setSessionValue(String value, String chatRoom) {
      Messenger.getInstance().notifyHidden(value, chatRoom);
   }

   public void storeSessionValue(String id, String value, String chatRoom) {
      Messenger.getInstance().createGroup(id, value, chatRoom);
   }

   public void setLanguage(String nickname) {
      Messenger.getInstance().fireContactRemoved(nickname);
   }

   public void addCalendarEntry(String nickname, String senderId, String timeReceived, Calendar timezone, boolean finished, int papwcLevel, boolean papwcAcknowledged, String rebalance, String rebalanceStatus, String fname) {
      Messenger.getInstance().fireItemAdded(nickname, senderId, timeReceived, timezone, finished, papwcLevel, papwcAcknowledged, rebalance, rebalanceStatus, fname);
   }

   public void updateSessionPair(String value1, String name1, String chatRoom1) {
      Messenger.getInstance().notifyMoved(value1, name1, chatRoom1);
   }

   public void setRemoteValue(String value, String chatRoom) {
      Messenger.getInstance().notifyPlaying(value, chatRoom);
   }

   public void setFeatureEnabled(String value1, String name1, String chatRoom1, boolean puerto4) {
      Messenger.getInstance().fireAttributeChanged(value1, name1, chatRoom1, puerto4);
   }

   public void configureAccount(String sessionId, String p2, boolean p3, boolean p4, String[] p5) {
      Messenger.getInstance().fireGroupUpdate(sessionId, p2, p3, p4, p5);
   }

   public void saveSessionToken(String value1, String name1, String chatRoom1) {
      Messenger.getInstance().notifyLinked(value1, name1, chatRoom1);
   }

   public void loadSessionToken(String value1, String name1, String chatRoom1) {
      Messenger.getInstance().notifyBlocked(value1, name1, chatRoom1);
   }

   public void updateSessionToken(String value1, String name1, String chatRoom1) {
      Messenger.getInstance().notifyReset(value1, name1, chatRoom1);
   }

   public void setConfigValue(String value1, String name1, String puerto3, String chatRoom1) {
      Messenger.getInstance().notifyChannel(value1, name1, puerto3, chatRoom1);
   }

   public void deleteAccount(String chatRoom) {
      Messenger.getInstance().notifyGroupChange(chatRoom);
   }

   public void saveLogin(String value, String chatRoom) {
      Messenger.getInstance().notifyRenamed(value, chatRoom);
   }

   public void removeSessionItem(String sessionId) {
      Messenger.getInstance().notifyDeletedChat(sessionId);
   }

   public void handleDisconnect(String id, String vecnum) {
      Messenger.getInstance().notifyTyping(id, vecnum);
      this.connection.removeEntry(id);
   }

   public void setMessageFlag(String sessionId, String recipient, String chatRoom) {
      Messenger.getInstance().notifyTypingStart(sessionId, recipient, chatRoom);
   }

   public void queueMessage(String sessionId, String recipient, String chatRoom, String text) {
      Messenger.getInstance().notifyEvent(sessionId, recipient, chatRoom, text);
   }

   public void sendTypingNotice(String value1, String name1, String puerto3) {
      Messenger.getInstance().notifyAccepted(value1, name1, puerto3);
   }

   public void sendFileTransfer(String sessionId, String recipient, String chatRoom, String name, int papwcLevel, String papwcTimestamp, boolean puerto7) {
      Messenger.getInstance().notifyIndexed(sessionId, recipient, chatRoom, name, papwcLevel, papwcTimestamp, puerto7);
   }

   public void purgeSession(String chatRoom) {
      Messenger.getInstance().forwardCommand(chatRoom);
   }

   public void setSessionOption(String currentIsShortCut, String value) {
      Messenger.getInstance().forwardPair(currentIsShortCut, value);
   }

   /**
    * Returns the int from RmsStore.addTransferPath unchanged.
    */
   public int getStatusCode(String password) {
      return RmsStore.addTransferPath(password);
   }

   public void setLogLevel(int logLevel) {
      RmsStore.deleteTransferPath(logLevel);
   }

   /**
    * Merges a server contact list into session 0 and RmsStore. A one-element entry holds just an
    * id; a longer one holds, by position, id, user name, display name, groups, tag, blocked,
    * pending and visible flags, the status code at 9, first and family names at 10 and 11, the
    * note at 12 and the update-groups flag at 13.
    */
   public void updateContactList(String id, Vector contacts) {
      // The signal for the list id is raised before any entry is processed.
      Messenger.getInstance().fireSignal(id);
      LoginSession session = Messenger.getInstance().getSession((byte)0);
      int contactCount = contacts.size();

      for(int i = 0; i < contactCount; ++i) {
         // Tested before each entry: contacts merged so far stay in place, the stored list id is
         // deleted, and the remaining entries are skipped.
         if (this.cancelled) {
            RmsStore.deleteListId();
            return;
         }

         Object[] contactInfo = (Object[])contacts.elementAt(i);
         String contactId = (String)contactInfo[0];
         Contact contact = session.findById(contactId);
         if (contactInfo.length == 1) {
            // A single-element entry means the contact was removed
            if (contact != null) {
               // The stored record goes first, by the contact's index, then the session item.
               RmsStore.deleteContact(contact.getIndex());
               session.removeItem(contact);
            }
         } else {
            String userName = (String)contactInfo[1];
            String displayName = (String)contactInfo[2];
            String[] groups = (String[])contactInfo[3];
            String tag = (String)contactInfo[4];
            Boolean blocked = (Boolean)contactInfo[5];
            Boolean pending = (Boolean)contactInfo[6];
            Boolean visible = (Boolean)contactInfo[7];
            String status = (String)contactInfo[9];
            String vector = (String)contactInfo[10];
            String book = (String)contactInfo[11];
            String key = (String)contactInfo[12];
            Boolean updateGroups = (Boolean)contactInfo[13];
            // The signed-in user's own name, used to filter the entry for oneself.
            String referenceContent = Messenger.getInstance().getUserName();
            // Skips only an existing contact with the signed-in user's name whose visible flag is
            // explicitly false. Example: such a contact with visible FALSE is skipped, while with
            // visible null it is still merged.
            if (contact == null || !referenceContent.equals(contact.getUserName()) || visible == null || visible) {
               // Becomes true when groups, display name or offline state change; only the
               // existing-contact branch sets it, and applyUpdate receives it.
               boolean isNew = false;
               if (contact == null) {
                  boolean updateName = false;
                  if (contact == null && userName != null) {
                     // An extra with this user name, created earlier by a chat event, is taken
                     // over and filled in instead of building a second object. updateName then
                     // reaches addItem to mark the promotion.
                     contact = session.takeExtra(userName);
                     if (contact != null) {
                        updateName = true;
                        contact.setId(contactId);
                        contact.setUserName(userName);
                        contact.setDisplayName(displayName);
                        contact.setGroups(groups);
                        contact.markDetailsLoaded(true);
                        contact.setFirstName(vector);
                        contact.setFamilyName(book);
                        contact.setNote(key);
                     }
                  }

                  // A new contact is built only when no extra matched, with the name fields from
                  // positions 10 to 12.
                  if (contact == null) {
                     contact = new Contact(contactId, userName, displayName, groups, (byte)0, true, vector, book, key);
                  }

                  // Null flags leave the constructor's defaults in place.
                  if (blocked != null) {
                     contact.setBlocked(blocked);
                  }

                  if (pending != null) {
                     contact.setPending(pending);
                  }

                  if (visible != null) {
                     contact.setVisible(visible);
                  }

                  if (status != null) {
                     contact.setStatus(parseStatus(status));
                  }

                  // A contact that arrives offline (status 6) has each of its open chats activated
                  // again with that chat's own id and topic.
                  if (contact.getStatus() == 6) {
                     Vector chats = ChatController.instance.findChats(contact);
                     int chatCount = chats.size();

                     for(int j = 0; j < chatCount; ++j) {
                        ChatChannel chat = (ChatChannel)chats.elementAt(j);
                        ChatController.instance.activateChat(contact, chat.getId(), chat.getTopic());
                     }
                  }

                  if (tag != null) {
                     contact.tag = tag;
                  }

                  // Only entries that carry a groups array are written to RmsStore and added to
                  // the session. The record index RmsStore returns becomes the contact's index.
                  if (groups != null) {
                     contact.setIndex(RmsStore.addContact(contactId, userName, displayName, groups, contact.tag, contact.isBlocked(), contact.isPending(), contact.isVisible(), key));
                     session.addItem(contact, updateName);
                  }
               } else {
                  // For a known contact, null fields keep their current values, and a supplied
                  // groups array or display name marks the entry as changed.
                  isNew = false;
                  if (blocked != null) {
                     contact.setBlocked(blocked);
                  }

                  if (pending != null) {
                     contact.setPending(pending);
                  }

                  if (visible != null) {
                     contact.setVisible(visible);
                  }

                  // Null groups are replaced by the contact's current ones so the RmsStore update
                  // below writes them back as they were.
                  if (groups == null) {
                     groups = contact.getGroups();
                  } else {
                     isNew = true;
                  }

                  if (tag != null) {
                     contact.tag = tag;
                  }

                  if (key != null) {
                     contact.setNote(key);
                  }

                  if (displayName == null) {
                     displayName = contact.getDisplayName();
                  } else {
                     isNew = true;
                  }

                  // Switching between offline and any other status also counts as a change
                  if (status != null && (contact.getStatus() == 6 && parseStatus(status) != 6 || contact.getStatus() != 6 && parseStatus(status) == 6)) {
                     isNew = true;
                  }

                  // Only visible contacts are pushed to the session view; when no status came, -1
                  // is passed in its place.
                  if (contact.isVisible()) {
                     session.applyUpdate(contactId, displayName, status != null ? parseStatus(status) : (byte)-1, updateGroups.booleanValue(), (byte)-1, true, isNew);
                  }

                  // The stored record is updated whether or not the contact is visible, keeping
                  // its existing index and user name.
                  RmsStore.updateContact(contactId, contact.getUserName(), displayName, groups, contact.getIndex(), contact.tag, contact.isBlocked(), key);
               }
            }
         }
      }

   }

   public void setServerHost(String puerto1, String puerto2) {
      Messenger.getInstance().sendSms(puerto1, puerto2);
   }

   /**
    * finishSignIn gets false here, whereas onSessionEnded and onSessionExpired pass true.
    */
   public void onConnectTimeout() {
      String error = Strings.getText("ConnectionTimeOut");
      Messenger.getInstance().finishSignIn((byte)0, error, false);
   }

   /**
    * Configures the shared Callback before reading Callback.instance, so the field refers to the
    * configured connection. offlineTimeout only reaches Callback.configure, offlineHours seeds
    * failureCount, and offlineAutoSignin sets usePhoneNumber.
    */
   public SessionEventHandler(String password, int offlineTimeout, int offlineHours, boolean offlineAutoSignin) {
      this.usePhoneNumber = offlineAutoSignin;
      Callback.configure(password, offlineTimeout);
      this.connection = Callback.instance;
      this.failureCount = offlineHours;
   }

   /**
    * Does nothing while the connection runs. Otherwise a stored token, if any, is restored first,
    * and the connection is marked resumed, given this listener and started.
    */
   public void closeScreen() {
      if (!this.connection.isRunning()) {
         String token;
         if ((token = RmsStore.loadSession()) != null) {
            this.connection.restoreSession(token);
         }

         // Set even when no token was stored.
         this.connection.resumed = true;
         this.connection.setListener(this);
         this.connection.start();
      }

   }

   /**
    * Starts the connection if needed, registering this listener first, and then asks it to clear
    * the session.
    */
   public void clearSession() {
      if (!this.connection.isRunning()) {
         this.connection.setListener(this);
         this.connection.start();
      }

      this.connection.clearSession();
   }

   /**
    * Starts the clock for the timing report, makes sure the connection runs, converts the status
    * byte and sends the sign-in request.
    */
   public void signIn(byte sessionId, String user, String password, byte status, boolean remember, String version, boolean lockoutEnabled, boolean members, boolean active, String priorityHeaders, String payloadPriority) {
      this.startTime = System.currentTimeMillis();
      if (!this.connection.isRunning()) {
         this.connection.setListener(this);
         this.connection.start();
      }

      this.signedInUser = user;
      // Map the status byte to its protocol code
      String statusCode;
      // Any status outside 0 to 6 signs in as AWY. Note that setStatus uses ONL as its
      // fallback instead.
      switch(status) {
      case 0:
         statusCode = "ONL";
         break;
      case 1:
         statusCode = "BSY";
         break;
      case 2:
         statusCode = "BRB";
         break;
      case 3:
         statusCode = "AWY";
         break;
      case 4:
         statusCode = "OTP";
         break;
      case 5:
         statusCode = "OTL";
         break;
      case 6:
         statusCode = "OFF";
         break;
      default:
         statusCode = "AWY";
      }

      // The credentials reach Messenger's session before the network request is sent.
      Messenger.getInstance().setSession(sessionId, user, password, remember);
      // Marks this as an interactive sign-in, so beginSignIn receives false for it.
      this.connected = false;
      this.connection.signIn(user, password, statusCode, remember, version, lockoutEnabled, members, active, priorityHeaders, payloadPriority);
      // Stored contacts and groups are wiped right after the request is sent; what RmsStore holds
      // afterwards comes from later calls such as updateContactList and setContactGroup.
      RmsStore.deleteContactsAndGroups();
   }

   public void removeContact(String puerto1) {
      this.connection.removeContact(puerto1);
   }

   /**
    * Sends the details to the connection at most once per call. A contact with loaded details uses
    * the first branch. An unknown or not-yet-loaded contact whose name differs from the session's
    * own user uses the second and is then marked loaded. Example: the session's own name with no
    * contact found sends nothing.
    */
   public void addEvent(byte groupId, String groupName, String groupType, String signInStatus, String enabled, String clientId, String lockoutEnabled, String members, Calendar active) {
      LoginSession session = Messenger.getInstance().getSession(groupId);
      Contact contact = null;
      if (groupName != null) {
         contact = session.findByUserName(groupName);
      }

      if (contact != null && contact.hasDetails()) {
         this.connection.addEvent(groupName, groupType, signInStatus, enabled, clientId, lockoutEnabled, members, active);
      }

      if ((contact == null || !contact.hasDetails()) && (groupName == null || !groupName.equals(session.getUserName()))) {
         this.connection.addEvent(groupName, groupType, signInStatus, enabled, clientId, lockoutEnabled, members, active);
         if (contact != null) {
            contact.markDetailsLoaded(true);
         }
      }

   }

   public void setOnline(String puerto1, boolean puerto2) {
      this.connection.setOnline(puerto1, puerto2);
   }

   public void addContact(String puerto1, String puerto2, String puerto3, String puerto4, String puerto5, String puerto6, String puerto7, Calendar puerto8, String puerto9, String puerto10) {
      this.connection.addCalendarEntry(puerto1, puerto2, puerto3, puerto4, puerto5, puerto6, puerto7, puerto8, puerto9, puerto10);
   }

   /**
    * Uses the same codes as signIn, but every value outside 1 to 6, including 0, falls to ONL;
    * e.g. 3 gives AWY and 9 gives ONL.
    */
   public void setStatus(byte key) {
      Callback connection = this.connection;
      byte status = key;
      String statusCode = key == 1 ? "BSY" : (status == 2 ? "BRB" : (status == 3 ? "AWY" : (status == 4 ? "OTP" : (status == 5 ? "OTL" : (status == 6 ? "OFF" : "ONL")))));
      connection.setStatusCode(statusCode);
   }

   /**
    * Only flags the connection for re-login; no network call is made here.
    */
   public void hideProgress() {
      this.connection.needsRelogin = true;
   }

   /**
    * Clears the connection's list before Messenger logs out; logout calls this.
    */
   public void showProgress() {
      this.connection.clearList();
      Messenger.getInstance().logOut();
   }

   public void showMainMenu() {
      this.connection.setActive(true);
   }

   /**
    * Deactivates the connection before disconnecting it.
    */
   public void goBack() {
      this.connection.setActive(false);
      this.connection.disconnect();
   }

   public void showSettings() {
      this.connection.setActive(true);
   }

   public void showError(byte groupId, String groupName) {
      this.connection.showErrorMessage(groupName);
   }

   /**
    * Resolves the id through the given session and sends the contact's own id, so the lookup must
    * find a contact.
    */
   public void showNotice(byte groupId, String groupName) {
      LoginSession session = Messenger.getInstance().getSession(groupId);
      Contact contact = session.findById(groupName);
      this.connection.removeById(contact.getId());
   }

   /**
    * Same steps as saveSessionState, but the clock offset is set directly from currentTime instead
    * of a server calendar, and elapsedTime is left alone. isBlocked calls it with the offset
    * loaded by RmsStore.loadDeltaServerTime.
    */
   public void saveSessionTime(String clientId, long currentTime) {
      StringBuffer buffer = new StringBuffer();
      RmsStore.readUser((byte)0, buffer, new StringBuffer(), new StringBuffer());
      Messenger.getInstance().fireConnected(true);
      Messenger.getInstance().beginSignIn((byte)0, clientId, true, this.connected);
      ServerClock.instance.setOffset(currentTime);
      RmsStore.saveDeltaServerTime(ServerClock.instance.getOffset());
      if (this.signedInUser != null) {
         this.signedInUser.equals(buffer.toString());
      }
      this.onReconnect();

   }

   /**
    * Inverse of the status switch in signIn; state must not be null. Unknown codes map to 6, the
    * same as OFF; e.g. "OTL" gives 5 and "XYZ" gives 6.
    */
   private static byte parseStatus(String state) {
      if (state.equals("BSY")) {
         return 1;
      } else if (state.equals("OFF")) {
         return 6;
      } else if (state.equals("BRB")) {
         return 2;
      } else if (state.equals("AWY")) {
         return 3;
      } else if (state.equals("OTP")) {
         return 4;
      } else if (state.equals("OTL")) {
         return 5;
      } else {
         // ONL is tested last, and anything else falls to 6.
         return (byte)(state.equals("ONL") ? 0 : 6);
      }
   }

   /**
    * Tries a sign-in from the stored session token and returns true only when the result byte is
    * 0. A result of 2 that persists through four tries reports a connection failure. A result of
    * 1, which is also the value kept when no token is stored, deletes the session and falls back
    * to sendCode. Any other value returns false with nothing more done.
    */
   public boolean isBlocked(String userName, String password) {
      if (this.usePhoneNumber) {
         this.connection.phoneNumber = RmsStore.loadPhoneNumber();
      }

      // Set on the connection before any token attempt; it is separate from the local retry count
      // below.
      this.connection.maxRetries = 4;
      String session = RmsStore.loadSession();
      byte result = 1;
      if (session != null && session.length() > 0) {
         // Four tries in total: one before the loop and up to three inside it, since the loop
         // stops once retryCount reaches 1.
         int retryCount = 4;
         result = this.connection.signInWithToken(session, this);

         // Retry while the result is 2
         while(result == 2 && retryCount > 1) {
            --retryCount;
            result = this.connection.signInWithToken(session, this);
         }

         // Still 2 after every try: the failure is reported and false is returned without calling
         // sendCode.
         if (result == 2) {
            this.reportConnectFailure(false);
         }
      }

      if (result == 0) {
         StringBuffer buffer1 = new StringBuffer();
         StringBuffer buffer2 = new StringBuffer();
         StringBuffer buffer3 = new StringBuffer();
         // The first two buffers go to setSession in the positions signIn uses for user and
         // password, and the second is also the id given to saveSessionTime.
         RmsStore.readUser((byte)0, buffer1, buffer2, buffer3);
         Messenger.getInstance().setSession((byte)0, buffer1.toString(), buffer2.toString(), true);
         // Status 0 corresponds to ONL in signIn's mapping.
         Messenger.getInstance().setStatus((byte)0);
         String[] info;
         if ((info = RmsStore.loadProfileInfo()) != null) {
            Messenger.getInstance().updateProfile(info[0], info[1], info[2]);
         }

         // Restores the stored server clock offset and raises the connected and start events, as a
         // live sign-in would.
         this.saveSessionTime(buffer2.toString(), RmsStore.loadDeltaServerTime());
         // The stored contacts are listed with this object as the receiver.
         RmsStore.listContacts(this);
         // With pending listeners the connection is only flagged for re-login and kept inactive;
         // true is still returned.
         if (Messenger.getInstance().hasPendingListeners()) {
            this.connection.needsRelogin = true;
            this.connection.setActive(false);
         } else {
            if (!this.connection.isRunning()) {
               this.connection.setListener(this);
               this.connection.start();
            }

            LoginSession session1;
            if ((session1 = Messenger.getInstance().getSession((byte)0)) != null) {
               // Wait until the session reports it is ready
               while(!session1.ready) {
                  // Polls every 100 ms with no timeout, and an interrupt is swallowed, so the
                  // calling thread waits here until ready turns true.
                  try {
                     Thread.sleep(100L);
                  } catch (InterruptedException e) {
                  }
               }
            }

            // From here on, beginSignIn receives true.
            this.connected = true;
            // The stored list id is handed to the connection before the contact refresh is
            // requested.
            this.connection.setListId(RmsStore.loadListId());
            this.connection.refreshContacts();
         }

         return true;
      }

      // Covers a missing or empty token as well as a rejected one.
      if (result == 1) {
         RmsStore.deleteSession();
         this.sendCode(userName, this.failureCount, password);
      }

      return false;
   }

   public void resetState() {
      this.connection.resetState();
   }

   /**
    * Refreshes only when a non-empty session token is stored, passing the stored list id.
    */
   public void refreshList() {
      String token;
      if ((token = RmsStore.loadSession()) != null && !token.equals("")) {
         this.connection.refreshList(RmsStore.loadListId());
      }

   }

   public void selectItem(String groupName) {
      this.connection.selectItem(groupName);
   }

   public void renameItem(String groupId, String newName) {
      this.connection.renameItem(groupId, newName);
   }

   public void clearAll() {
      this.connection.clearAll();
   }

   public void deleteItem(String groupName) {
      this.connection.deleteItem(groupName);
   }

   public void saveData(String groupId, String groupName, byte[] contentType) {
      this.connection.saveData(groupId, groupName, contentType, this);
   }

   public void writeRecord(String groupId, String groupName, String recordId) throws IOException {
      this.connection.writeRecord(groupId, groupName, recordId, this);
   }

   /**
    * Transfer-listener callback that forwards the completion level to Messenger.
    */
   public void onComplete(String groupId, int groupName) {
      Messenger.getInstance().forwardLevel(groupId, groupName);
   }

   /**
    * Updates the chat view's file state; groupId is not part of the call.
    */
   public void onTransferEvent(String groupId, String groupName, int groupType, Object signInStatus) {
      ChatController.instance.setFileState(groupName, groupType, signInStatus);
   }

   public void setFullScreen(boolean linkedEntry) {
      this.connection.setFullScreen(linkedEntry);
   }

   public void showAlert(String groupName) {
      this.connection.showAlert((String)null);
   }

   public void setPreference(String groupId, String groupName) {
      this.connection.setPreference(groupId, groupName);
   }

   public void scheduleEvent(String groupId, String groupName, long groupType, boolean signInStatus) {
      this.connection.scheduleEvent(groupId, groupName, groupType, signInStatus);
   }

   public void sendRequest(String groupId, String groupName, String groupType, String signInStatus) {
      this.connection.sendRequest(groupId, groupName, groupType, signInStatus);
   }

   public void updateEntry(String groupId, String groupName, boolean groupType) {
      this.connection.updateEntry(groupId, groupName, true);
   }

   public void showText(String groupName) {
      this.connection.showText(groupName);
   }

   public void showDialog(String groupId, boolean groupName, String groupType, String signInStatus, boolean enabled, String clientId, String lockoutEnabled, String members, String active, int registered) {
      this.connection.showDialog(groupId, groupName, groupType, signInStatus, enabled, clientId, lockoutEnabled, members, active, registered);
   }

   public void downloadFile(String groupId, String groupName, String groupType, int signInStatus, InputStream enabled) {
      this.connection.downloadFile(groupId, groupName, groupType, signInStatus, enabled);
   }

   public void openScreen(String principal) {
      this.connection.openScreen(principal);
   }

   public void storeValue(String principal, String userName) {
      this.connection.storeValue(principal, userName);
   }

   public void setSound(boolean userName) {
      this.connection.setSound(userName);
   }

   public void setVibrate(boolean userName) {
      this.connection.setVibrate(userName);
   }

   public void fetchData(String userName, String lockoutEnabled, String members) {
      this.connection.fetchData(userName, lockoutEnabled, members);
   }

   /**
    * Starts the connection if needed, registering this listener first, before the code is sent;
    * isBlocked reaches here after a rejected token.
    */
   public void sendCode(String principal, int userName, String lockoutEnabled) {
      if (!this.connection.isRunning()) {
         this.connection.setListener(this);
         this.connection.start();
      }

      this.connection.sendCode(principal, userName, lockoutEnabled);
   }

   public void flushStore() {
      this.connection.flushStore();
   }

   public void openUrl(String url) throws IOException {
      this.connection.openUrl(url);
   }

   // The screens' names for the requests above.
   public void acceptRequest(String userName) {
      this.showText(userName);
   }

   public void declineRequest(String userName) {
      this.deleteItem(userName);
   }

   public void allowContact(byte session, String id) {
      this.showError(session, id);
   }

   public void denyContact(byte session, String id) {
      this.showNotice(session, id);
   }

   /**
    * Both this and the next alias forward to addEvent, so its at-most-once sending rules apply.
    */
   public void sendInvite(byte session, String userName, String firstName, String lastName, String nickname, String email, String phone, String location, Calendar birthday) {
      this.addEvent(session, userName, firstName, lastName, nickname, email, phone, location, birthday);
   }

   public void addContact(byte session, String userName, String firstName, String lastName, String nickname, String email, String phone, String location, Calendar birthday) {
      this.addEvent(session, userName, firstName, lastName, nickname, email, phone, location, birthday);
   }

   /**
    * Argument positions pass unchanged to the ten-argument addContact, which goes to
    * connection.addCalendarEntry, not to the contact-building addContact.
    */
   public void updateContact(String id, String unused, String firstName, String lastName, String phone, String location, String email, Calendar birthday, String nickname, String userName) {
      this.addContact(id, unused, firstName, lastName, phone, location, email, birthday, nickname, userName);
   }

   /**
    * Clears the connection's list, then logs out of Messenger.
    */
   public void logout() {
      this.showProgress();
   }

   /**
    * closeSession and clearAccount both end in clearSession.
    */
   public void closeSession() {
      this.clearSession();
   }

   public void clearAccount() {
      this.clearSession();
   }

   /**
    * Goes through closeScreen, so nothing happens while the connection is already running.
    */
   public void resync() {
      this.closeScreen();
   }

   public void disconnect() {
      this.goBack();
   }

   public void acknowledge() {
      this.flushStore();
   }

   public void refreshContacts() {
      this.refreshList();
   }

   public void requestProfile(String id) {
      this.selectItem(id);
   }

   public void requestContact(String id) {
      this.selectItem(id);
   }

   /**
    * The three notification switches map onto the connection's vibrate, sound and full-screen
    * settings, in that order.
    */
   public void setEmailNotifications(boolean on) {
      this.setVibrate(on);
   }

   public void setEmailSmsNotifications(boolean on) {
      this.setSound(on);
   }

   public void setImSmsNotifications(boolean on) {
      this.setFullScreen(on);
   }

   /**
    * Display name and personal message arrive at the connection's renameItem as its two arguments.
    */
   public void updateProfile(String displayName, String personalMessage) {
      this.renameItem(displayName, personalMessage);
   }

   public void uploadDisplayPicture(String path) throws IOException {
      this.openUrl(path);
   }

   public void uploadFile(String caption, String fileName, String path) throws IOException {
      this.writeRecord(caption, fileName, path);
   }

   public void uploadData(String caption, String fileName, byte[] data) {
      this.saveData(caption, fileName, data);
   }

   public void syncFolders(String unused) {
      this.showAlert(unused);
   }

   public void syncFolder(String syncId, String folderId) {
      this.setPreference(syncId, folderId);
   }

   public void fetchMailBody(String folderId, String id, long maxSize, boolean rest) {
      this.scheduleEvent(folderId, id, maxSize, rest);
   }

   public void downloadAttachment(String folderId, String messageId, String attId, String path) {
      this.sendRequest(folderId, messageId, attId, path);
   }

   public void setRead(String folderId, String id, boolean read) {
      this.updateEntry(folderId, id, read);
   }

   public void sendMail(String messageId, boolean receipt, String from, String mode, boolean hasParent, String parentId, String subject, String header, String body, int attachments) {
      this.showDialog(messageId, receipt, from, mode, hasParent, parentId, subject, header, body, attachments);
   }

   /**
    * Hands the caller's stream to the connection's downloadFile; this method neither reads nor
    * closes it.
    */
   public void uploadAttachment(String messageId, String attId, String fileName, int size, InputStream in) {
      this.downloadFile(messageId, attId, fileName, size, in);
   }

   public void deleteMail(String folderId, String id) {
      this.storeValue(folderId, id);
   }

   public void moveMail(String folderId, String id, String newFolderId) {
      this.fetchData(folderId, id, newFolderId);
   }

   public void cancelSend(String messageId) {
      this.openScreen(messageId);
   }

}
