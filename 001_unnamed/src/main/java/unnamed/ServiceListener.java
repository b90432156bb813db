/*
 * Declares the callbacks one part of the program uses to hand session, contact, calendar,
 * messaging, mail and file work to an implementer, covering sign-in and logout, contact and event
 * changes, notification settings, uploads and downloads, and screen navigation. Only the method
 * shapes are fixed here: the interface sets no call order, threading or meaning beyond the
 * parameter types, so those rules belong to each implementation.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public interface ServiceListener {
    void clearSession();
    /**
     * Delivers the whole sign-in result in one call: session id, credentials, a status byte and
     * several flags.
     */
    void signIn(byte sessionId, String user, String password, byte status, boolean remember, String version, boolean starred, boolean encrypted, boolean deleted, String recipient, String date);
    void showMainMenu();
    void showSettings();
    void showError(byte severity, String message);
    void showNotice(byte type, String message);
    void addEvent(byte type, String id, String uid, String summary, String description, String category, String location, String repeat, Calendar reminder);
    void setOnline(String id, boolean online);
    void addContact(String id, String uid, String name, String birthday, String label, String vcard, String etag, Calendar updated, String notes, String icon);
    void removeContact(String id);
    void setStatus(byte busyStatus);
    /**
     * The only callback that returns a value; every other method here is void.
     */
    boolean isBlocked(String name, String category);
    void refreshList();
    void selectItem(String id);
    void renameItem(String oldId, String newId);
    void clearAll();
    void deleteItem(String id);
    void saveData(String id, String category, byte[] data);
    /**
     * writeRecord, openUrl, uploadDisplayPicture and uploadFile declare IOException, so callers
     * must catch or propagate it.
     */
    void writeRecord(String table, String id, String data) throws IOException;
    void setVibrate(boolean vibrate);
    void setSound(boolean sound);
    void showProgress();
    void hideProgress();
    void flushStore();
    void openUrl(String url) throws IOException;
    void goBack();
    void showText(String text);
    void setFullScreen(boolean fullScreen);
    void showAlert(String message);
    void setPreference(String key, String value);
    void scheduleEvent(String id, String date, long delay, boolean skipTags);
    void sendRequest(String url, String httpMethod, String id, String contentType);
    void updateEntry(String id, String data, boolean vibrate);
    void showDialog(String modal, boolean fullScreen, String message, String category, boolean hasDetails, String detail, String allDay, String attendee, String emailAddr, int attendeeCount);
    void storeValue(String id, String value);
    void fetchData(String url, String filePath, String category);
    /**
     * Passes an open stream together with its size and target path; the interface does not say who
     * closes the stream.
     */
    void downloadFile(String url, String filePath, String fileName, int size, InputStream is);
    void openScreen(String screen);
    void resetState();
    void closeScreen();
    void acceptRequest(String userName);
    void declineRequest(String userName);
    void allowContact(byte session, String id);
    void denyContact(byte session, String id);
    void sendInvite(byte session, String userName, String firstName, String lastName, String nickname, String email, String phone, String location, Calendar birthday);
    /**
     * Overloads the earlier addContact by parameter list: this one takes a session byte and
     * profile fields, the other an id with vCard and timestamp data, so the argument types decide
     * which one runs.
     */
    void addContact(byte session, String userName, String firstName, String lastName, String nickname, String email, String phone, String location, Calendar birthday);
    void updateContact(String id, String unused, String firstName, String lastName, String phone, String location, String email, Calendar birthday, String nickname, String userName);
    void logout();
    void closeSession();
    void clearAccount();
    void resync();
    void disconnect();
    void acknowledge();
    void refreshContacts();
    void requestProfile(String id);
    void requestContact(String id);
    void setEmailNotifications(boolean on);
    void setEmailSmsNotifications(boolean on);
    void setImSmsNotifications(boolean on);
    void updateProfile(String displayName, String personalMessage);
    void uploadDisplayPicture(String path) throws IOException;
    void uploadFile(String caption, String fileName, String path) throws IOException;
    /**
     * Counterpart of uploadFile that takes the content in memory instead of a path and declares no
     * checked exception.
     */
    void uploadData(String caption, String fileName, byte[] data);
    void syncFolders(String unused);
    void syncFolder(String syncId, String folderId);
    void fetchMailBody(String folderId, String id, long maxSize, boolean rest);
    void downloadAttachment(String folderId, String messageId, String attId, String path);
    void setRead(String folderId, String id, boolean read);
    void sendMail(String messageId, boolean receipt, String from, String mode, boolean hasParent, String parentId, String subject, String header, String body, int attachments);
    /**
     * Mirrors downloadFile for outgoing mail attachments, which are identified by message id and
     * attachment id.
     */
    void uploadAttachment(String messageId, String attId, String fileName, int size, InputStream in);
    void deleteMail(String folderId, String id);
    void moveMail(String folderId, String id, String newFolderId);
    void cancelSend(String messageId);
}
