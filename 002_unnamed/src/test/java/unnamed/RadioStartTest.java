/*
 * Boots the radio MIDlet inside MicroEmulator, with JAD properties that name only an API address
 * on a closed port and with the LoginInfo record store deleted, so the app starts with no saved
 * user id. The tests share the static canvas and its off-screen Graphics, and they run in name
 * order. Screen changes are observed by polling the canvas's private screenId field through
 * reflection, while keys are fed straight into the canvas or into a menu.
 */
package unnamed;

import static org.junit.Assert.*;

import com.garremex.ideasradio.IdeasRadioMIDlet;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

/** First run with no user id and no reachable server, then the app menu; keys go through RadioCanvas.keyPressed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RadioStartTest {
    static RadioCanvas canvas;
    static Graphics g;

    @BeforeClass
    public static void start() throws Exception {
        EmulatorSupport.init();
        JadProperties jad = new JadProperties(); // no Garremex-UID; the API port is closed
        jad.read(new ByteArrayInputStream("Manifest-Version: 1.0\nGarremex-API: http://127.0.0.1:9/\n".getBytes()));
        // The emulator's jad field is private, so reflection swaps in the properties read above
        // before the MIDlet is created and started.
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        f.set(EmulatorSupport.emulator, jad);
        // Deleting LoginInfo drops any user id kept by earlier runs; when the store does not exist
        // the delete throws, and that is ignored.
        try { RecordStore.deleteRecordStore("LoginInfo"); } catch (Exception none) { }
        IdeasRadioMIDlet m = new IdeasRadioMIDlet();
        MIDletBridge.setCurrentMIDlet(m); // images load through the MIDlet's class
        m.startApp();
        canvas = RadioController.getPlayerCanvas(RadioController.getInstance());
        // The image is sized like the canvas only so that test b can build a MainMenuScreen on its
        // Graphics.
        g = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
    }

    static int screen() throws Exception {
        Field f = RadioCanvas.class.getDeclaredField("screenId");
        f.setAccessible(true);
        return f.getInt(canvas);
    }

    /** The canvas's own repaint timer builds and paints the screens every 100 ms. */
    static void awaitScreen(int id) throws Exception {
        // Polls for up to 50 × 100 ms = 5 s; if the id is never reached, the assertion reports the
        // last screen seen. The extra 300 ms lets the new screen paint.
        for (int i = 0; i < 50 && screen() != id; i++) {
            Thread.sleep(100);
        }
        assertEquals(id, screen());
        Thread.sleep(300);
    }

    /**
     * Each key is followed by 300 ms, so the repaint timer can act on it before the next key
     * arrives.
     */
    static void keys(int... codes) throws Exception {
        for (int c : codes) {
            canvas.keyPressed(c);
            Thread.sleep(300);
        }
    }

    /**
     * Test b expects the canvas in the state test a leaves it in, which is why the tests are kept
     * in name order.
     */
    @Test
    public void a_noticeThenRegistrationThenConnectionError() throws Exception {
        awaitScreen(15);
        keys(-5);        // Continuar
        awaitScreen(18); // no user id anywhere
        // The three digit keys make up the uid checked below.
        keys('5', '5', '1', -2, -5);
        assertEquals("551", RadioController.getInstance().uid);
        awaitScreen(9);
    }

    @Test
    public void b_appMenuOpensAboutAndOptions() throws Exception {
        // Index 0 records a hide() call and index 1 records setLoading(false), so each option can
        // be checked for how it leaves the menu.
        final boolean[] hidden = new boolean[2];
        ScreenListener owner = new ScreenListener() {
            public void unfocus() { }
            public void handleKey(int i) { }
            public void setLoading(boolean flag) { hidden[1] = !flag; }
            public void hide() { hidden[0] = true; }
        };
        MainMenuScreen menu = new MainMenuScreen(g, owner);
        menu.handleKey(16);
        menu.handleKey(16);
        menu.handleKey(17); // Acerca de
        assertTrue(hidden[0]);
        awaitScreen(13);
        menu.handleKey(16);
        menu.handleKey(17); // Opciones: not an overlay, the owner hides
        assertTrue(hidden[1]);
        awaitScreen(14);
    }
}
