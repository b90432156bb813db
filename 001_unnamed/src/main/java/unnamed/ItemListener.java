/*
 * Receives notice when a FocusableItem is added or removed.
 */
package unnamed;

public interface ItemListener {
    void onItemAdded(FocusableItem item);
    void onItemRemoved(FocusableItem item);
}
