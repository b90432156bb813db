package ini.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.gateway.GatewayServer;
import unnamed.ConnectionManager;
import unnamed.Contact;
import unnamed.EmulatorSupport;
import unnamed.LoginSession;
import unnamed.MainCanvas;
import unnamed.Messenger;
import unnamed.RmsStore;
import unnamed.TextInput;

/**
 * The contact, profile and chat-extra jobs of the main screen, from the program's start against
 * the gateway stand-in: alice signs in through the login form, then uses the menus.
 */
public class ContactJobsTest {
    private static GatewayServer gateway;
    private static MessengerScreen screen;
    private static MainCanvas canvas;

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check c) throws Exception {
        for (int i = 0; i < 100 && !c.ok(); i++) {
            Thread.sleep(100);
        }
        assertTrue(c.ok());
    }

    @BeforeClass
    public static void start() throws Exception {
        EmulatorSupport.init();
        gateway = new GatewayServer().start(0);
        if (ItMobile.getInstance() == null) {
            EmulatorSupport.setAppProperty("Servers", "127.0.0.1:" + gateway.port());
            new ItMobile().startApp();
        }
        ConnectionManager.getInstance().configure("127.0.0.1", gateway.port(), false);
        screen = ItMobile.getInstance().mainView;
        canvas = ItMobile.getMainCanvas();
    }

    @AfterClass
    public static void stop() {
        ConnectionManager.getInstance().getConnection().disconnect();
        gateway.stop();
    }

    static LoginSession session() {
        return Messenger.getInstance().getSession((byte) 0);
    }

    /** Signs in through the login form as the given user and waits for the roster. */
    @Before
    public void signIn() throws Exception {
        signIn("alice");
    }

    static void signIn(final String user) throws Exception {
        RmsStore.deleteSession();
        screen.showLogin((byte) 0);
        screen.emailFields[0].setText(user + "@example.com");
        screen.passwordFields[0].setText(user + "1");
        screen.onAction(screen.loginMenu, (byte) 17);
        waitFor(() -> screen.connectionReady && session().isConnected() && user.equals(session().getUserName().substring(0, user.length())));
        Thread.sleep(300);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The screen whose menu is on the soft keys. */
    static Object shownScreen() throws Exception {
        return field(canvas.gameState, "listener");
    }

    @Test
    public void addContactRefusesEmptyAddressThenAddsTheTypedOne() throws Exception {
        screen.onAction(screen.contactMenu, (byte) 2);
        AddContactScreen add = (AddContactScreen) shownScreen();
        canvas.gameState.fireLeftAction();
        assertEquals((byte) 2, AlertQueue.getInstance().current.getType());
        AlertQueue.getInstance().onProgress2(2);
        assertTrue(shownScreen() == add);
        ((TextInput) field(add, "usernameField")).setText("dave@example.com");
        canvas.gameState.fireLeftAction();
        waitFor(() -> session().findByUserName("dave@example.com") != null);
        assertTrue(shownScreen() == screen);
        ConnectionManager.getInstance().getConnection().removeContact(session().findByUserName("dave@example.com").getId());
    }
}
