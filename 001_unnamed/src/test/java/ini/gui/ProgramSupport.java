package ini.gui;

import static unnamed.EmulatorSupport.field;
import static unnamed.EmulatorSupport.waitFor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import stubs.gateway.GatewayServer;
import unnamed.ChatChannel;
import unnamed.ConnectionManager;
import unnamed.Contact;
import unnamed.EmulatorSupport;
import unnamed.LoginSession;
import unnamed.MainCanvas;
import unnamed.Messenger;
import unnamed.RmsStore;

/**
 * Test support: the program started against the gateway stand-in, alice signed in through its
 * login form, bob speaking the gateway protocol directly, and the keys and file browser as a user
 * works them.
 */
final class ProgramSupport {
    static GatewayServer gateway;
    /** Bob's session at the stand-in. */
    static String bobToken;

    private ProgramSupport() {
    }

    /**
     * Starts the stand-in and, unless a test of this JVM already did, ItMobile with the stand-in as
     * its server; the program's connection goes to the stand-in.
     */
    static GatewayServer startProgram() throws Exception {
        EmulatorSupport.init();
        gateway = new GatewayServer().start(0);
        // The ItMobile instance outlives a test class, so only the first class in a JVM starts it,
        // and only that start reads the Servers property.
        if (ItMobile.getInstance() == null) {
            EmulatorSupport.setAppProperty("Servers", "127.0.0.1:" + gateway.port());
            new ItMobile().startApp();
        }
        ConnectionManager.getInstance().configure("127.0.0.1", gateway.port(), false);
        return gateway;
    }

    static void stopProgram() {
        ConnectionManager.getInstance().getConnection().disconnect();
        gateway.stop();
    }

    /** Signs alice in from the login form, as the soft key does. */
    static void signIn(String password) {
        MessengerScreen screen = ItMobile.getInstance().mainView;
        screen.showLogin((byte) 0);
        screen.emailFields[0].setText("alice@example.com");
        screen.passwordFields[0].setText(password);
        screen.onAction(screen.loginMenu, (byte) 17);
    }

    /** Alice signs in afresh (no stored session) and her session is up. */
    static void signInAlice() throws Exception {
        // Without a stored session, the sign-in is a fresh one rather than a resumed one.
        RmsStore.deleteSession();
        signIn("alice1");
        // The screen, the session and the user name must all agree before alice counts as signed
        // in.
        waitFor(() -> ItMobile.getInstance().mainView.connectionReady && session().isConnected() && "alice@example.com".equals(session().getUserName()));
    }

    static LoginSession session() {
        return Messenger.getInstance().getSession((byte) 0);
    }

    static Contact contact(String usn) {
        return session().findByUserName(usn);
    }

    /** The pieces (text and emoticons) of the chat's last line. */
    static Vector lastLine(ChatChannel chat) throws Exception {
        Object line = chat.view.getItem(chat.view.getItemCount() - 1);
        // The line keeps its pieces in items, or in itemsCopy when items is null.
        return (Vector) field(line, field(line, "items") == null ? "itemsCopy" : "items");
    }

    /** The screen whose menu is on the soft keys. */
    static Object shown() throws Exception {
        return field(MainCanvas.instance.gameState, "listener");
    }

    static void key(int gameAction) {
        MainCanvas canvas = MainCanvas.instance;
        int code = canvas.getKeyCode(gameAction);
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /** Picks the listed entry of the shown file browser, as the select key does. */
    static void pick(FileBrowser browser, String name) throws Exception {
        Hashtable paths = (Hashtable) field(browser, "itemPaths");
        // The entry must be listed before it can be picked; if it never is, waitFor fails the
        // test.
        waitFor(() -> paths.containsValue(name));
        Thread.sleep(200);
        for (Enumeration e = paths.keys(); e.hasMoreElements(); ) {
            Object item = e.nextElement();
            if (name.equals(paths.get(item))) {
                // Only the first item mapped to the name is picked.
                browser.onResult2(item);
                return;
            }
        }
    }

    /** A request of bob's own session at the stand-in (the other user); returns the answer. */
    static String bob(String requests) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + gateway.port() + "/").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The first request carries an empty sid because bob has no session yet.
            out.write(("<req sid='" + (bobToken == null ? "" : bobToken) + "'>" + requests + "</req>").getBytes("UTF-8"));
        }
        // A later answer without the header leaves the token bob already has.
        if (c.getHeaderField("X-Session") != null) {
            bobToken = c.getHeaderField("X-Session");
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
