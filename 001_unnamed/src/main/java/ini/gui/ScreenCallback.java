/*
 * Screen hooks: restore reattaches a screen; onKey receives key codes.
 */
package ini.gui;

public interface ScreenCallback {

    void restore();

    void onKey(byte keyCode);

}
