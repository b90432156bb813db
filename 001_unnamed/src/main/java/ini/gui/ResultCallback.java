/*
 * Callback for results: an index, a keyed object, or a bare object.
 */
package ini.gui;

public interface ResultCallback {

    void onResult(String key, int idx);

    void onResult(String key, Object data);

    void onResult(Object data);

}
