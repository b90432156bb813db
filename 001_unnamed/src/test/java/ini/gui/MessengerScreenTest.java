/*
 * Tests run in name order against one program and one test gateway server started in start.
 * Sign-in state carries from test to test: signedIn signs in only when the connection is not
 * ready, and the last test signs out. Its static fields and helpers are shared with other test
 * classes: MainScreenJobsTest calls start and stop, and ServerRotationJobsTest sets gateway and
 * screen itself.
 */
package ini.gui;

import static ini.gui.ProgramSupport.bobToken;
import static ini.gui.ProgramSupport.startProgram;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.EmulatorSupport.field;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.gateway.GatewayServer;
import unnamed.EmulatorSupport;
import unnamed.MainCanvas;

/**
 * The main screen's jobs from ItMobile.startApp against the gateway stand-in: sign in from the
 * form, the contact list, chats both ways, closing a chat and signing out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessengerScreenTest {
    static GatewayServer gateway;
    static MessengerScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        gateway = startProgram();
        // startProgram creates an ItMobile only if none exists in this JVM, so this may be the
        // screen of a program started earlier.
        screen = ItMobile.getInstance().mainView;
    }

    @AfterClass
    public static void stop() {
        // Stops only the gateway; the program and its connection are not shut down here.
        gateway.stop();
    }

    // The helpers the tests that take this set-up (ExitJobTest, MainScreenJobsTest) call.
    static void waitFor(EmulatorSupport.Check c) throws Exception {
        EmulatorSupport.waitFor(c);
    }

    /** Paints the current screen offscreen, as the render loop does. */
    static Image paint() {
        MainCanvas canvas = MainCanvas.instance;
        Image image = Image.createImage(canvas.getWidth2(), canvas.getHeight2());
        // The busy section ends in finally, so it is released even if painting throws.
        canvas.beginBusy();
        try {
            canvas.currentScreen.reset2();
            canvas.currentScreen.handleTouch(new unnamed.Rect(0, 0, canvas.getWidth2(), canvas.getHeight2()), 0, 0);
            canvas.currentScreen.paint(image.getGraphics());
        } finally {
            canvas.endBusy();
        }
        return image;
    }

    /** Bob, the second user, speaks the gateway protocol directly. */
    static String bob(String element) throws Exception {
        return ProgramSupport.bob(element);
    }

    static unnamed.Contact contact(String user) {
        return ProgramSupport.contact(user);
    }

    static void signIn(String password) {
        ProgramSupport.signIn(password);
    }

    /**
     * Does nothing when already connected; otherwise signs in with the right password and waits
     * until the contact list holds the second user.
     */
    static void signedIn() throws Exception {
        if (!screen.connectionReady) {
            signIn("alice1");
            waitFor(() -> screen.connectionReady && contact("bob@example.com") != null);
        }
    }

    @Test
    public void a_signInFromTheForm() throws Exception {
        // A wrong password must bring up an alert of type 24, which is closed with the left button
        // before the connection is checked.
        signIn("wrong");
        waitFor(() -> AlertQueue.getInstance().current != null && AlertQueue.getInstance().current.getType() == 24);
        AlertQueue.getInstance().onProgress2(2);
        assertTrue(!screen.connectionReady);
        Thread.sleep(1500);
        signedIn();
        assertEquals(screen.contactList, MainCanvas.instance.currentScreen);
        assertEquals(screen.contactMenu, MainCanvas.instance.gameState);
    }

    @Test
    public void b_contactListShowsGroupsAndPresence() throws Exception {
        signedIn();
        unnamed.SectionList roster = (unnamed.SectionList) field(screen, "rosterList");
        // the contacts come one by one after the sign-in; the list is read once all are in
        waitFor(() -> roster.sectionSize("Friends") == 2 && roster.sectionSize("Work") == 1);
        // Signing in the second user must change that contact's status to 0 in the list.
        bob("<login usn='bob@example.com' pwd='bob1' sts='ONL'/>");
        waitFor(() -> contact("bob@example.com").getStatus() == 0);
        // bob's row is rebuilt; erin's, below it, stays
        assertEquals(2, roster.sectionSize("Friends"));
        unnamed.ChoiceItem row = (unnamed.ChoiceItem) roster.getAllItems().elementAt(0);
        assertEquals("Bob", row.getEntries().elementAt(1));
        // The row's first entry must hold the same icon index that ImageCache gives for the
        // contact's status.
        assertEquals(unnamed.ImageCache.getStatusIcon(contact("bob@example.com")).index, ((unnamed.ByteIndex) row.getEntries().elementAt(0)).index);
        assertTrue(row.getAvailableWidth() > 0);
    }

    @Test
    public void c_chatWithBothWaysThenClose() throws Exception {
        signedIn();
        // With no token, bob sends an empty sid, and the token from the reply's X-Session header
        // is kept for later requests.
        bobToken = null;
        bob("<login usn='bob@example.com' pwd='bob1' sts='ONL'/>");
        screen.openChat(contact("bob@example.com"), false);
        unnamed.ChatChannel chat = (unnamed.ChatChannel) screen.chatList.elementAt(0);
        assertEquals(screen.chatOffset, screen.contactList.getSelectedIndex());
        int lines = chat.view.getItemCount();
        screen.contactList.setText("hello bob");
        screen.onAction(screen.chatMenu, (byte) 24);
        // Every ping answer is appended, so text that arrived in an earlier poll still counts.
        StringBuffer got = new StringBuffer();
        waitFor(() -> got.append(bob("<ping/>")).indexOf("txt='hello bob'") >= 0);
        // Twelve is the length of "newChat id='", so the substring is the id up to the next quote;
        // for "newChat id='7'" it gives "7".
        String csi = got.substring(got.indexOf("newChat id='") + 12, got.indexOf("'", got.indexOf("newChat id='") + 12));
        bob("<sendMessage csi='" + csi + "' syncId='1' txt='hi alice'/>");
        // The sent line already added one item, so the reply must make the count rise above lines
        // + 1.
        waitFor(() -> chat.view.getItemCount() > lines + 1);

        // Action 18 asks for an alert of type 14, and the left button confirms it, closing the
        // chat.
        screen.onAction(screen.chatMenu, (byte) 18);
        waitFor(() -> AlertQueue.getInstance().current != null && AlertQueue.getInstance().current.getType() == 14);
        AlertQueue.getInstance().onProgress2(2);
        assertEquals(0, screen.chatList.size());
        assertEquals(1, screen.contactList.getItemCount());
        waitFor(() -> got.append(bob("<ping/>")).indexOf("chatLeft") >= 0);
    }

    @Test
    public void d_signOutEndsTheSessionAndShowsTheForm() throws Exception {
        signedIn();
        // The session token is read before signing out, so the pings below use the session that
        // sign-out must end.
        String token = unnamed.RmsStore.loadSession();
        screen.onAction(screen.contactMenu, (byte) 15);
        assertEquals(screen.loginMenu, MainCanvas.instance.gameState);
        bobToken = token;
        waitFor(() -> bob("<ping/>").indexOf("connectionLost") >= 0);
    }
}
