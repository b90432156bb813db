/*
 * Callbacks only, with no state of their own; most take the ChatChannel they concern, while
 * onRefresh2 takes nothing and the progress, state and focus calls take only a FileTransfer2 item.
 */
package unnamed;

/**
 * The chat view that ChatController reports to: chat state, chat lines and file transfers.
 */
public interface TextListener {

    /**
     * The one callback with no arguments, so it names no channel or item.
     */
    void onRefresh2();

    void onFlagsChanged(ChatChannel channel, String text, boolean highlight, boolean force, boolean top, boolean separator);

    void onCancel(ChatChannel channel);

    void onStateChanged(ChatChannel channel, boolean flag);

    void onItemNamed(ChatChannel channel, Contact sender, String text);

    void onItemSelected(ChatChannel channel, Contact member, boolean named);

    void onItemOpened(ChatChannel channel, Contact member);

    void onNodeAdded(ChatChannel channel, FileTransfer2 item);

    /**
     * This call, onCursorJumped and onFocusGained carry no channel, so an implementation receives
     * only the transfer item and an int.
     */
    void onCursorMoved(FileTransfer2 item, int progress);

    void onCursorJumped(FileTransfer2 item, int state);

    void onNodeRemoved(ChatChannel channel, FileTransfer2 item);

    void onNodeHidden(ChatChannel channel, FileTransfer2 item);

    void onNodeMoved(ChatChannel channel, FileTransfer2 item);

    void onNodeUpdated(ChatChannel channel, FileTransfer2 item);

    void onClosed(ChatChannel channel);

    void onNodeRenamed(ChatChannel channel, FileTransfer2 item, String status);

    void onNodeTagged(ChatChannel channel, FileTransfer2 item, String status);

    void onFocusGained(FileTransfer2 item);
}
