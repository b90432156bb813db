/*
 * Callback interface through which contact-list events are delivered; every method returns void
 * except isOnline, the one query an implementer must answer. Most arguments are strings, with a
 * status byte for showStatus, showStatusNote and onStateChange, raw bytes for setAvatar, Calendar
 * birth dates for addContact and addDetailed, and string arrays for addList, addBatch and
 * addOptions.
 */
package unnamed;

import java.util.Calendar;

public interface ContactListener {

    public void showStatus(byte statusIcon, String timestamp, boolean clickable,
            boolean append);

    public void showStatusNote(byte statusIcon, String timestamp, String note,
            boolean append);

    public void updatePair(String object, String statusIcon);

    public void removePair(String object, String refresh);

    public void onConnect();

    public void onDisconnect();

    public boolean isOnline();

    /**
     * Takes eight strings, a Calendar birth date and a trailing boolean, so callers must keep the
     * positional order of the many string arguments.
     */
    public void addContact(String name, String userID, String primaryGroup,
            String email, Calendar birthdate, String icq, String phone,
            String fax, String website, boolean isPrivate);

    /**
     * Receives the avatar as a raw byte array; any decoding is up to the implementer.
     */
    public void setAvatar(byte[] avatarData);

    public void handleEvent(Contact object);

    public void onRename(String object);

    public void onStateChange(byte object);

    public void onSync();

    public void onNickname(String nickname);

    public void setDisplayName(String displayName);

    public void onGroupEdit(String groupName, String online);

    public void onReset();

    public void addGroup(String groupName, String personID, String user,
            String login, String hostName, String displayText,
            boolean isPrivate);

    public void onMove(String object, String userID);

    public void onClose();

    public void setBusy(boolean busy);

    public void addNote(String name, String title, String text);

    public void addFlagged(String groupName, boolean expanded, String user);

    public void addList(String senderId, String[] fileNames);

    public void addBatch(String[] filePaths);

    public void addRecord(String name, String userID, String icq, String respStr,
            String hostStr, boolean isLast);

    public void addQuad(String user, String host, String text, String groupName);

    public void onSwap(String name1, String name2);

    public void onUpdate(String tag, String id, String text);

    /**
     * The widest callback, with ten parameters, of which count is the only int and birthdate the
     * only Calendar.
     */
    public void addDetailed(String title, String organization, String email,
            Calendar birthdate, boolean isPrivate, int count, boolean isResolved,
            String name, String iD, String status);

    public void addBool(String title, String values, boolean isSystem);

    public void addOptions(String name, boolean online, boolean canSchedule, String[] options);

    public void onRemoveAll(String msgText);

    public void onRefresh();

    public void onIgnore(String reason);

    public void onDelete(String errorCode);

    public void onNotice(String text);

    public void onTick();
}
