package ini.gui;

import static ini.gui.MessengerScreenTest.bob;
import static ini.gui.MessengerScreenTest.contact;
import static ini.gui.MessengerScreenTest.signIn;
import static ini.gui.MessengerScreenTest.signedIn;
import static ini.gui.MessengerScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ChatChannel;
import unnamed.MainCanvas;

/**
 * The main screen's jobs that MessengerScreenTest leaves out, in its set-up: signing in again after
 * signing out, own status reaching a contact, signing in again after the server ends the session,
 * and the chat tab rules.
 */
public class MainScreenJobsTest {
    private static MessengerScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        // Runs MessengerScreenTest's set-up, so both classes drive the same program and gateway.
        MessengerScreenTest.start();
        screen = MessengerScreenTest.screen;
        // Bob is online so that alice's status and chat lines reach him.
        bob("<login usn='bob@example.com' pwd='bob1' sts='ONL'/>");
    }

    @AfterClass
    public static void stop() {
        MessengerScreenTest.stop();
    }

    @Test
    public void signInAgainAfterSignOut() throws Exception {
        signedIn();
        // Action 15 signs out; the login menu must then be the current state.
        screen.onAction(screen.contactMenu, (byte) 15);
        assertEquals(screen.loginMenu, MainCanvas.instance.gameState);
        signIn("alice1");
        waitFor(() -> screen.connectionReady && contact("bob@example.com") != null);
        assertEquals(screen.contactList, MainCanvas.instance.currentScreen);
    }

    @Test
    public void ownStatusReachesTheContact() throws Exception {
        signedIn();
        screen.onKey((byte) 1);
        StringBuffer got = new StringBuffer();
        // got keeps every ping's reply, so a status that arrived in an earlier ping still counts.
        waitFor(() -> got.append(bob("<ping/>")).indexOf("sts='BSY'") >= 0);
    }

    /** With a chat open, the lost-session alert stays in front, and signing in again works. */
    @Test
    public void signInAgainAfterTheServerEndsTheSession() throws Exception {
        signedIn();
        screen.openChat(contact("bob@example.com"), false);
        screen.contactList.setText("hi");
        screen.onAction(screen.chatMenu, (byte) 24);
        StringBuffer got = new StringBuffer();
        waitFor(() -> got.append(bob("<ping/>")).indexOf("txt='hi'") >= 0);
        screen.onAction(screen.chatMenu, (byte) 25);
        // Ends alice's session on the gateway's side, not from the program.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + MessengerScreenTest.gateway.port() + "/test/kick?usn=alice@example.com").openConnection();
        c.setRequestMethod("POST");
        c.getResponseCode();
        waitFor(() -> screen.chatList.size() == 0);
        assertTrue(MainCanvas.instance.currentScreen != screen.contactList && MainCanvas.instance.gameState != screen.contactMenu);
        // Each alert is dismissed with the left button until none is left, and only then is the
        // login menu checked.
        while (AlertQueue.getInstance().current != null) {
            AlertQueue.getInstance().onProgress2(2);
        }
        assertEquals(screen.loginMenu, MainCanvas.instance.gameState);
        signIn("alice1");
        waitFor(() -> screen.connectionReady && contact("bob@example.com") != null);
    }

    /** Tab chatOffset + i shows chatList element i; closing a chat moves the later tabs down. */
    @Test
    public void chatTabsFollowTheChatList() throws Exception {
        signedIn();
        // a late second session-expired alert of the kick test is not part of this job
        AlertQueue.getInstance().alertQueue.removeAllElements();
        AlertQueue.getInstance().showing = false;
        screen.openChat(contact("bob@example.com"), false);
        screen.openChat(contact("carol@example.com"), false);
        ChatChannel carol = (ChatChannel) screen.chatList.elementAt(1);
        assertEquals(screen.chatOffset + 1, screen.contactList.getSelectedIndex());
        // Opening an already open chat selects its tab and adds none.
        screen.openChat(contact("bob@example.com"), false);
        assertEquals(screen.chatOffset, screen.contactList.getSelectedIndex());
        screen.onAction(screen.chatMenu, (byte) 18);
        waitFor(() -> AlertQueue.getInstance().current != null && AlertQueue.getInstance().current.getType() == 14);
        AlertQueue.getInstance().onProgress2(2);
        assertEquals(1, screen.chatList.size());
        assertEquals(carol, screen.chatList.elementAt(0));
        // With one chat left, the list holds the rows before chatOffset plus one tab.
        assertEquals(screen.chatOffset + 1, screen.contactList.getItemCount());
        // The notice for tab chatOffset opens that chat and its menu.
        screen.showNotification(screen.chatOffset);
        assertEquals(screen.chatMenu, MainCanvas.instance.gameState);
    }
}
