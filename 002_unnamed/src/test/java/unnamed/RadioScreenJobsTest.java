package unnamed;

import static org.junit.Assert.*;

import com.garremex.ideasradio.IdeasRadioMIDlet;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;
import stubs.radio.RadioServer;

/** Radio jobs driven through the program's screens (menus, dialogs, idle warning), logged in against the API stand-in. */
public class RadioScreenJobsTest {
    static RadioServer server;
    static RadioController rc;
    static RadioCanvas canvas;
    static Graphics g;
    static final ScreenListener owner = new ScreenListener() {
        public void unfocus() { }
        public void handleKey(int i) { }
        public void setLoading(boolean flag) { }
        public void hide() { }
    };

    @BeforeClass
    public static void startApp() throws Exception {
        server = RadioServer.start(0);
        try (InputStream in = new URL(server.baseUrl() + "test/subscribe?uid=5512340000").openStream()) { in.readAllBytes(); }
        EmulatorSupport.init();
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        f.set(EmulatorSupport.emulator, new JadProperties());
        Attributes jad = ((JadProperties) f.get(EmulatorSupport.emulator)).getMainAttributes();
        String[] props = {"Garremex-API", server.baseUrl(), "Garremex-UID", "5512340000", "MIDlet-Version", "1.0.0",
                "Garremex-Carrier-Length", "10"};
        for (int i = 0; i < props.length; i += 2) jad.putValue(props[i], props[i + 1]);
        new IdeasRadioMIDlet().startApp();
        rc = RadioController.getInstance();
        canvas = RadioController.getPlayerCanvas(rc);
        g = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
        await(() -> (Integer) get(canvas, "screenId") == 15);
        rc.setState(RadioController.STATE_LOGIN_DO); // "Continuar" on the first-run notice
        await(() -> RadioController.getCurrentSong(rc) != null && get(canvas, "playerScreen") != null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            RadioCanvas.refreshScreen(canvas); // the canvas is never shown here, so its timer does not run
            canvas.paintScreens(g);
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void myMixMenuReproducirGoesToThePlayer() throws Exception {
        rc.updateCanvasStatus(2); // Mi Estación
        PlaylistMenu menu = new PlaylistMenu(g, owner, null);
        menu.handleKey(16);
        menu.handleKey(16);
        menu.handleKey(17); // Reproducir: reloads the mix channel if a station is playing, then shows the player
        assertEquals(0, get(canvas, "screenId"));
    }

    @Test
    public void shareDialogAsksForTheFullNumber() {
        ShareDialog share = new ShareDialog(g, owner);
        share.sender = RadioController.getCurrentSong(rc);
        share.paint(g); // builds the number field
        share.handleKey(5);
        share.handleKey(5);
        share.handleKey(16);
        share.handleKey(17); // Enviar with two digits
        assertEquals("El teléfono de tu amigo debe ser de 10 dígitos", get(get(share, "messageBlock"), "text"));
    }

    @Test
    public void historyItemIsRatedFromItsMenu() throws Exception {
        Track first = RadioController.getCurrentSong(rc);
        assertTrue(rc.history.tracks.contains(first));
        MainMenuScreen2 menu = new MainMenuScreen2(g, owner);
        menu.controller = first;
        menu.handleKey(16);
        menu.handleKey(16);
        menu.handleKey(17); // Calificar
        menu.paint(g);
        menu.handleKey(17); // the first button: like
        assertEquals(5, first.position);
    }

    @Test
    public void idleWarningShowsAndContinueClearsIt() throws Exception {
        Field start = RadioController.class.getDeclaredField("playStartTime");
        start.setAccessible(true);
        start.setLong(rc, System.currentTimeMillis() - 31 * 60 * 1000L); // idletime from the login answer is 30 min
        await(() -> {
            rc.requestPause(); // any player event (here: mute) makes the control loop check the idle time
            return (Boolean) get(rc, "timeWarned");
        });
        Object player = get(canvas, "playerScreen");
        await(() -> get(player, "helpPanel") != null); // "¿Sigues ahí?" over the player
        canvas.keyPressed(-5); // Continuar
        assertFalse((Boolean) get(rc, "timeWarned"));
        assertFalse((Boolean) get(player, "helpVisible"));
    }
}
