/*
 * Callback for forms: redraw requests and text-field blur notices.
 */
package ini.gui;

import unnamed.TextInput;

public interface FormListener {

    void refresh();

    void onFieldBlur(TextInput input, boolean b);

}
