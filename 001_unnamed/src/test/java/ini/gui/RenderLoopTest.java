package ini.gui;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import unnamed.EmulatorSupport;
import unnamed.ImageCache;
import unnamed.MainCanvas;

/** The render thread and the emulator's event thread (keys, show events) must not wait on each other. */
public class RenderLoopTest {

    /**
     * A deadlock between the threads fails the test after 20 s instead of hanging the build.
     */
    @Test(timeout = 20000)
    public void keyHandlingGoesOnWhileTheLoadingScreenAnimates() throws Exception {
        EmulatorSupport.init();
        ImageCache.init();
        ItMobile.styleContainers();
        final MainCanvas canvas = ItMobile.getMainCanvas();
        canvas.updateSize();
        Display display = Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet());
        display.setCurrent(canvas);
        canvas.start();
        new LoadingScreen();
        // An array, so the anonymous Runnable can count into it.
        final int[] handled = new int[1];
        for (int i = 0; i < 100; i++) {
            // What a key press does on the event thread.
            display.callSerially(new Runnable() {
                public void run() {
                    canvas.beginBusy();
                    canvas.endBusy();
                    handled[0]++;
                }
            });
            Thread.sleep(10);
        }
        // 100 presses at 10 ms apart, then half a second of slack; all 100 must have run while the
        // loading screen animates.
        Thread.sleep(500);
        assertTrue("event thread stalled after " + handled[0], handled[0] == 100);
    }
}
