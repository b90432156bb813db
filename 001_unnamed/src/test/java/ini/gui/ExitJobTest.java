/*
 * Drives the exit from the signed-in messenger screen and checks that keys end up restricted and
 * that the MIDlet asks to be destroyed. A dynamic proxy replaces the emulator behind MIDletBridge,
 * so the test records the notifyDestroyed call instead of the emulator acting on it.
 */
package ini.gui;

import static ini.gui.MessengerScreenTest.signedIn;
import static ini.gui.MessengerScreenTest.waitFor;

import java.lang.reflect.Proxy;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import unnamed.EmulatorSupport;
import unnamed.MainCanvas;

/** Exit while signed in: the exit alert's Exit shows the closing screen, signs out, and the program ends. */
public class ExitJobTest {

    @AfterClass
    public static void stop() {
        MessengerScreenTest.stop();
    }

    @Test
    public void exitSignsOutAndEndsTheProgram() throws Exception {
        MessengerScreenTest.start();
        signedIn();
        // A one-element array, because the lambda below can only write into an effectively final
        // variable.
        final boolean[] destroyed = {false};
        final MicroEmulator emulator = EmulatorSupport.emulator;
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    // Only notifyDestroyed is intercepted; it sets the flag and returns without
                    // reaching the real emulator.
                    if (method.getName().equals("notifyDestroyed")) {
                        destroyed[0] = true;
                        return null;
                    }
                    // Every other call is forwarded unchanged to the emulator captured before the
                    // swap.
                    return method.invoke(emulator, args);
                }));
        MessengerScreen screen = MessengerScreenTest.screen;
        screen.onAction(screen.contactMenu, (byte) 16);
        AlertQueue.getInstance().onProgress2(3);
        // Both conditions must hold together: keys restricted while the closing screen shows, and
        // the destroy request made.
        waitFor(() -> MainCanvas.instance.restrictKeys && destroyed[0]);
    }
}
