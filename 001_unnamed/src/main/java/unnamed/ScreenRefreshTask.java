/*
 * Drives periodic screen updates: each run ticks the screen, and in phase 90 with a timer set, it
 * clears the current callback's active flag and refreshes its canvas, unless the display is
 * paused.
 */
package unnamed;

import java.util.TimerTask;

final class ScreenRefreshTask extends TimerTask {

    private final Callback screen;


    private ScreenRefreshTask(Callback screen, byte unused) {
        this.screen = screen;
    }

    public final void run() {
        Callback.tick(screen);
        if (Callback.getPhase(screen) == 90) {
            if (Callback.getTimer(screen) == null) {
                return;
            }

            // Both branches do the same work; the second covers a screen that is not waiting but
            // whose current callback has nothing pending.
            if (Callback.isWaiting(screen) && !Callback.getDisplay(screen).paused) {
                Callback.current.setActive(false);
                Callback.getCanvas(Callback.current).refresh();
            } else if (Callback.getPending(Callback.current) == null && !Callback.getDisplay(screen).paused) {
                Callback.current.setActive(false);
                Callback.getCanvas(Callback.current).refresh();
            }
        }
    }

    ScreenRefreshTask(Callback callback) {
        this(callback, (byte) 0);
    }
}
