/*
 * Callback that receives an action code for a given menu list.
 */
package unnamed;

public interface ChannelListener {
        void onAction(MenuList list, byte action);
}
