package unnamed;

/**
 * Receives the groups and contacts that RmsStore.listContacts reads back from the store.
 */
public interface ClientListener {
    void updateGroup(int index, String id, String name);

    /**
     * Every implementation takes the eleven values in this order, and the four flags are plain
     * booleans, so a swap between callers and implementations compiles silently.
     */
    void addContact(int index, String id, String userName, String displayName, String[] groups, String tag, String status, boolean blocked, boolean pending, boolean visible, String email);
}
