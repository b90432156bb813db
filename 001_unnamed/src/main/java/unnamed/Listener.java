/*
 * Callbacks for selecting a widget and for toggling a text input to a given state.
 */
package unnamed;

public interface Listener {
    void onSelect(Widget widget);

    void onToggle(TextInput input, boolean state);
}
