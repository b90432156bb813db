/*
 * Signs in through SessionEventHandler against a local GatewayServer, then feeds a contactSyncList
 * message straight into ServerEventDispatcher. Class setup initialises the headless emulator once
 * and starts the server, and each test's @Before points ConnectionManager at it and takes that
 * connection as the handler. All tests share Messenger's session slot 0 and the session RmsStore
 * keeps, so signInAlice clears the stored session before signing in. It then waits until a new
 * token is stored, the session is connected and carol is in the roster.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static unnamed.EmulatorSupport.waitFor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.gateway.GatewayServer;

/**
 * Sign-in and roster through SessionEventHandler and Callback against the gateway
 * stand-in; then the dispatcher branches the roster rests on.
 */
public class GatewaySessionTest {
    /**
     * Shared by every test; it is started once and stopped only after Callback's connection is
     * closed.
     */
    private static GatewayServer gateway;
    private SessionEventHandler seh;

    @BeforeClass
    public static void startGateway() throws Exception {
        EmulatorSupport.init();
        // Started with port 0, so every address the tests build reads the port back through port()
        // rather than using a fixed number.
        gateway = new GatewayServer().start(0);
    }

    @AfterClass
    public static void stopGateway() {
        Callback.instance.disconnect();
        gateway.stop();
    }

    @Before
    public void connect() {
        // Reset before each test because signInGoesToTheNewlyConfiguredServer points
        // ConnectionManager at another server; the cast relies on getConnection returning a
        // SessionEventHandler.
        ConnectionManager.getInstance().configure("127.0.0.1", gateway.port(), false);
        seh = (SessionEventHandler) ConnectionManager.getInstance().getConnection();
    }

    private static LoginSession session() {
        return Messenger.getInstance().getSession((byte) 0);
    }

    private void signIn(String user, String password) {
        // Uses slot 0, the same slot that session() reads back.
        seh.signIn((byte) 0, user, password, (byte) 0, false, null, false, false, false, null, null);
    }

    private void signInAlice() throws Exception {
        // Deleting first means loadSession() != null in the wait below can only come from this
        // sign-in, not from an earlier test.
        RmsStore.deleteSession();
        signIn("alice@example.com", "alice1");
        // Carol is the last contact the wait checks for, so the roster assertions run only after
        // the roster has arrived.
        waitFor(() -> RmsStore.loadSession() != null && session().isConnected() && session().findByUserName("carol@example.com") != null);
    }

    @Test
    public void signInDeliversSessionTokenAndRoster() throws Exception {
        signInAlice();
        assertNotNull(RmsStore.loadSession());
        Contact bob = session().findByUserName("bob@example.com");
        assertEquals("Bob", bob.getDisplayName());
        assertEquals("g1", bob.getGroups()[0]);
        assertEquals("Friends", session().keyNames.get("g1"));
    }

    @Test
    public void signInGoesToTheNewlyConfiguredServer() throws Exception {
        signInAlice();
        GatewayServer other = new GatewayServer().start(0);
        try {
            ConnectionManager.getInstance().configure("127.0.0.1", other.port(), false);
            seh = (SessionEventHandler) ConnectionManager.getInstance().getConnection();
            signInAlice();
            // Posts a ping carrying the newly stored token to the second server; a reply without
            // connectionLost (indexOf -1) shows that this server knows the session, so the sign-in
            // went there.
            assertEquals(-1, post(other, "<req sid='" + RmsStore.loadSession() + "'><ping/></req>").indexOf("connectionLost"));
        } finally {
            // Runs even when an assertion fails, so the shared ConnectionManager is pointed back
            // at the class server before the second server stops.
            ConnectionManager.getInstance().configure("127.0.0.1", gateway.port(), false);
            other.stop();
        }
    }

    @Test
    public void contactSyncListDeltasUpdateAndRemoveContacts() throws Exception {
        signInAlice();
        // Callback's connection is closed so that only the hand-fed message below changes the
        // roster.
        Callback.instance.disconnect();
        ServerEventDispatcher d = new ServerEventDispatcher();
        String bob = session().findByUserName("bob@example.com").getId();
        String carol = session().findByUserName("carol@example.com").getId();
        // The message sets bob's status code AWY and an entity-escaped tag, marks carol dlt, and
        // adds contact 77, which has no gid.
        d.processMessage(("<r><contactSyncList syncId='9'><contact id='" + bob + "' sts='AWY' stt='a &amp; b'/>"
                + "<contact id='" + carol + "' objectStatus='dlt'/><contact id='77' usn='x@y' dsn='X'/></contactSyncList></r>").getBytes("UTF-8"), seh);
        // The assertion fixes the mapping of sts='AWY' to status 3, and the one below shows that
        // &amp; is decoded to "&".
        assertEquals(3, session().findById(bob).getStatus());
        assertEquals("a & b", session().findById(bob).tag);
        assertNull(session().findById(carol));
        // a contact without gid is not added to the roster
        assertNull(session().findById("77"));
    }

    private static String post(GatewayServer server, String body) throws Exception {
        // Plain HTTP POST to the server root; the whole reply body is read and returned as UTF-8
        // text.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[1024];
            // The loop ends when read returns -1 at end of stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                b.write(buf, 0, n);
            }
        }
        return b.toString("UTF-8");
    }
}
