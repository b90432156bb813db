package ini.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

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
    private static ItMobile midlet;
    static MessengerScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        EmulatorSupport.init();
        gateway = new GatewayServer().start(0);
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        ((JadProperties) jad.get(EmulatorSupport.emulator)).getMainAttributes().putValue("Servers", "127.0.0.1:" + gateway.port());
        midlet = new ItMobile();
        midlet.startApp();
        screen = midlet.mainView;
    }

    @AfterClass
    public static void stop() {
        gateway.stop();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check c) throws Exception {
        for (int i = 0; i < 100 && !c.ok(); i++) {
            Thread.sleep(100);
        }
        assertTrue(c.ok());
    }

    /** Paints the current screen offscreen, as the render loop does. */
    static Image paint() {
        MainCanvas canvas = MainCanvas.instance;
        Image image = Image.createImage(canvas.getWidth2(), canvas.getHeight2());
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

    private static String bobSid;

    /** Bob, the second user, speaks the gateway protocol directly. */
    static String bob(String element) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + gateway.port() + "/").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("<req sid='" + (bobSid == null ? "" : bobSid) + "'>" + element + "</req>").getBytes("UTF-8"));
        if (c.getHeaderField("X-Session") != null) {
            bobSid = c.getHeaderField("X-Session");
        }
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    static unnamed.Contact contact(String user) {
        return unnamed.Messenger.getInstance().getSession((byte) 0).findByUserName(user);
    }

    /** Signs Alice in from the login form, as the soft key does. */
    static void signIn(String password) {
        screen.showLogin((byte) 0);
        screen.emailFields[0].setText("alice@example.com");
        screen.passwordFields[0].setText(password);
        screen.onAction(screen.loginMenu, (byte) 17);
    }

    static void signedIn() throws Exception {
        if (!screen.connectionReady) {
            signIn("alice1");
            waitFor(() -> screen.connectionReady && contact("bob@example.com") != null);
        }
    }

    @Test
    public void a_signInFromTheForm() throws Exception {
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
        Field rf = MessengerScreen.class.getDeclaredField("rosterList");
        rf.setAccessible(true);
        unnamed.SectionList roster = (unnamed.SectionList) rf.get(screen);
        assertEquals(1, roster.sectionSize("Friends"));
        assertEquals(1, roster.sectionSize("Work"));
        bob("<login usn='bob@example.com' pwd='bob1' sts='ONL'/>");
        waitFor(() -> contact("bob@example.com").getStatus() == 0);
        unnamed.ChoiceItem row = (unnamed.ChoiceItem) roster.getAllItems().elementAt(0);
        assertEquals("Bob", row.getEntries().elementAt(1));
        assertEquals(unnamed.ImageCache.getStatusIcon(contact("bob@example.com")).index, ((unnamed.ByteIndex) row.getEntries().elementAt(0)).index);
        assertTrue(row.getAvailableWidth() > 0);
    }

    @Test
    public void c_chatWithBothWaysThenClose() throws Exception {
        signedIn();
        bobSid = null;
        bob("<login usn='bob@example.com' pwd='bob1' sts='ONL'/>");
        screen.openChat(contact("bob@example.com"), false);
        unnamed.ChatChannel chat = (unnamed.ChatChannel) screen.chatList.elementAt(0);
        assertEquals(screen.chatOffset, screen.contactList.getSelectedIndex());
        int lines = chat.view.getItemCount();
        screen.contactList.setText("hello bob");
        screen.onAction(screen.chatMenu, (byte) 24);
        StringBuffer got = new StringBuffer();
        waitFor(() -> got.append(bob("<ping/>")).indexOf("txt='hello bob'") >= 0);
        String csi = got.substring(got.indexOf("newChat id='") + 12, got.indexOf("'", got.indexOf("newChat id='") + 12));
        bob("<sendMessage csi='" + csi + "' syncId='1' txt='hi alice'/>");
        waitFor(() -> chat.view.getItemCount() > lines + 1);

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
        String token = unnamed.RmsStore.loadSession();
        screen.onAction(screen.contactMenu, (byte) 15);
        assertEquals(screen.loginMenu, MainCanvas.instance.gameState);
        bobSid = token;
        waitFor(() -> bob("<ping/>").indexOf("connectionLost") >= 0);
    }
}
