/*
 * Drives the main screen's contact, profile, chat and build-update jobs end to end, on one program
 * started once for the whole class. The class setup signs alice in through the login form and
 * waits until her contact list holds carol. Each test then fires menu actions and canvas keys on
 * the shared screen and canvas, and checks what is shown, which alerts arrive and what the
 * session's contacts hold. The other accounts act by posting XML straight to the gateway over HTTP
 * through request, send and other, or through GET control paths under /test/. Because screen,
 * canvas and session are shared, tests that add dave remove him again, and the block test unblocks
 * bob at its end.
 */
package ini.gui;

import static ini.gui.ProgramSupport.gateway;
import static ini.gui.ProgramSupport.lastLine;
import static ini.gui.ProgramSupport.session;
import static ini.gui.ProgramSupport.shown;
import static ini.gui.ProgramSupport.signIn;
import static ini.gui.ProgramSupport.startProgram;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.EmulatorSupport.field;
import static unnamed.EmulatorSupport.fileRoot;
import static unnamed.EmulatorSupport.waitFor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ByteIndex;
import unnamed.ChatChannel;
import unnamed.ComboBox;
import unnamed.ConnectionManager;
import unnamed.Contact;
import unnamed.EmoticonParser;
import unnamed.ImageCache;
import unnamed.MainCanvas;
import unnamed.Messenger;
import unnamed.RmsStore;
import unnamed.ScrollableItemList;
import unnamed.TextInput;
import unnamed.WrappedTextBox;

/**
 * The contact, profile and chat-extra jobs of the main screen, from the program's start against
 * the gateway stand-in: alice signs in through the login form and uses the menus; the other side
 * (bob, carol, dave) talks to the stand-in directly.
 */
public class ContactJobsTest {
    private static MessengerScreen screen;
    private static MainCanvas canvas;
    private static File fsRoot;
    /** The stand-in's answer to the last direct sign-in. */
    private String signedIn;

    /** Alice signs in through the login form once; each job leaves her contacts as it found them. */
    @BeforeClass
    public static void start() throws Exception {
        fsRoot = fileRoot("c");
        startProgram();
        screen = ItMobile.getInstance().mainView;
        canvas = ItMobile.getMainCanvas();
        RmsStore.deleteSession();
        signIn("alice1");
        // Waits for three things: the connection ready flag, a contact list that already holds
        // carol, and the main screen shown. Later lookups through contact() give null until the
        // list is in.
        waitFor(() -> screen.connectionReady && contact("carol") != null && shown() == screen);
    }

    @AfterClass
    public static void signOut() {
        ProgramSupport.stopProgram();
    }

    @After
    public void closeAlerts() {
        // Empties the alert queue and resets its showing flag, so alerts a test left unanswered do
        // not carry into the next test.
        AlertQueue.getInstance().alertQueue.removeAllElements();
        AlertQueue.getInstance().showing = false;
        // an update alert holds the start back until it is answered
        screen.pendingLogin = true;
        screen.restore();
    }

    /** Moves the contact list's focus with the down key until the user's row is selected. */
    static void select(String user) throws Exception {
        // selectedContact is private, so it is reached by reflection and invoked on each pass of
        // the loop.
        Method selected = MessengerScreen.class.getDeclaredMethod("selectedContact");
        selected.setAccessible(true);
        int down = canvas.getKeyCode(Canvas.DOWN);
        // Down keys reach whatever canvas.gameState is; when that is the chat menu, its action 25
        // is sent first.
        if (canvas.gameState == screen.chatMenu) {
            screen.onAction(screen.chatMenu, (byte) 25);
        }
        // At most 20 presses. The loop stops as soon as the selected contact is the very object
        // the session holds for the user, and the assert after it fails if 20 presses were not
        // enough or the user is not in the list.
        for (int i = 0; i < 20 && selected.invoke(screen) != contact(user); i++) {
            canvas.keyPressed(down);
            canvas.keyReleased(down);
        }
        assertTrue(selected.invoke(screen) == contact(user));
    }

    static Contact contact(String user) {
        return session().findByUserName(user + "@example.com");
    }

    static AlertInfo alert(int kind) throws Exception {
        // Blocks until the alert being shown has the given type, within waitFor's own limit; tests
        // then answer it with onProgress2.
        waitFor(() -> AlertQueue.getInstance().current != null && AlertQueue.getInstance().current.getType() == kind);
        return AlertQueue.getInstance().current;
    }

    /** Signs the user in on the stand-in directly; returns the session id. */
    String other(String user) throws Exception {
        // The password is the user name followed by 1, so carol signs in with carol1.
        HttpURLConnection c = request("<req sid=''><login usn='" + user + "@example.com' pwd='" + user + "1'/></req>");
        // The whole answer is kept in signedIn, and the profile test reads alice's published name
        // and status from it.
        signedIn = read(c);
        // The session id comes from the X-Session response header, not from the body; send needs
        // it as the sid attribute.
        return c.getHeaderField("X-Session");
    }

    String send(String sid, String requests) throws Exception {
        // Wraps the given elements in one req with the session id. chatWithBob sends an empty one
        // and looks for alice's message in the answer.
        return read(request("<req sid='" + sid + "'>" + requests + "</req>"));
    }

    HttpURLConnection request(String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + gateway.port() + "/").openConnection();
        // With setDoOutput the connection becomes a POST, and the body is written here; the answer
        // is read later by read.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        return c;
    }

    static String read(HttpURLConnection c) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // getInputStream throws an IOException on an HTTP error status, so a refused request fails
        // the test instead of giving an empty string.
        try (InputStream in = c.getInputStream()) {
            in.transferTo(b);
        }
        return b.toString("UTF-8");
    }

    String control(String path) throws Exception {
        // A GET, since nothing is written; the path goes under /test/, as in buildUpdate below.
        return read((HttpURLConnection) new URL("http://127.0.0.1:" + gateway.port() + "/test/" + path).openConnection());
    }

    @Test
    public void addContactRefusesEmptyAddressThenAddsTheTypedOne() throws Exception {
        // Action 2 of the contact menu is expected to show the add-contact form, which the cast
        // below checks.
        screen.onAction(screen.contactMenu, (byte) 2);
        AddContactScreen add = (AddContactScreen) shown();
        // The first left action is taken with the address still empty. Alert type 2 is expected,
        // and after answer 2 the form must still be the shown screen.
        canvas.gameState.fireLeftAction();
        alert(2);
        AlertQueue.getInstance().onProgress2(2);
        assertTrue(shown() == add);
        ((TextInput) field(add, "usernameField")).setText("dave@example.com");
        // The second left action, with dave's address typed in, must add him and return to the
        // main screen.
        canvas.gameState.fireLeftAction();
        waitFor(() -> contact("dave") != null);
        assertTrue(shown() == screen);
        removeDave();
    }

    /**
     * Removes dave through the connection directly rather than the menus, then waits until the
     * session no longer finds him. dave must be present when this is called, or getId fails on
     * null.
     */
    static void removeDave() throws Exception {
        ConnectionManager.getInstance().getConnection().removeContact(contact("dave").getId());
        waitFor(() -> contact("dave") == null);
    }

    @Test
    public void authorisationRequestDeclinedThenAccepted() throws Exception {
        // dave, signed in on his own session, asks to add alice; the alert of type 1 carries his
        // address as its payload.
        String dave = other("dave");
        send(dave, "<addContact usn='alice@example.com'/>");
        assertEquals("dave@example.com", alert(1).getPayload());
        // Answer 1 is given to the first request and answer 2 to the second, and only after the
        // second is dave expected among alice's contacts.
        AlertQueue.getInstance().onProgress2(1);
        // declined: the stand-in forgets the request, so asking again raises a new one
        Thread.sleep(500);
        send(dave, "<addContact usn='alice@example.com'/>");
        alert(1);
        AlertQueue.getInstance().onProgress2(2);
        waitFor(() -> contact("dave") != null);
        removeDave();
    }

    @Test
    public void contactEditedDeletedAndBlocked() throws Exception {
        // bob's first name is changed through the editor opened by action 4, then read back by
        // opening the editor a second time. The first wait expects the loaded name to be empty,
        // and the second expects Robert.
        select("bob");
        screen.onAction(screen.contactMenu, (byte) 4);
        ContactEditor editor = (ContactEditor) shown();
        TextInput first = (TextInput) field(editor, "firstNameField");
        waitFor(() -> first.getText().equals(""));
        first.setText("Robert");
        canvas.gameState.fireLeftAction();
        assertTrue(shown() == screen);
        screen.onAction(screen.contactMenu, (byte) 4);
        TextInput again = (TextInput) field(shown(), "firstNameField");
        waitFor(() -> again.getText().equals("Robert"));
        canvas.gameState.fireRightAction();

        // dave is added through the connection rather than the menu, so contact-menu action 5 can
        // be tried on him; the wait after it expects him gone.
        ConnectionManager.getInstance().getConnection().addContact((byte) 0, "dave@example.com", null, null, null, null, null, null, null);
        waitFor(() -> contact("dave") != null);
        select("dave");
        screen.onAction(screen.contactMenu, (byte) 5);
        waitFor(() -> contact("dave") == null);

        // blocked (alert 13), then allowed again (alert 3)
        select("bob");
        // The same action 6 is used twice. Its alert type (13, then 3) shows which way it asks,
        // and bob ends unblocked as he started.
        screen.onAction(screen.contactMenu, (byte) 6);
        alert(13);
        AlertQueue.getInstance().onProgress2(2);
        waitFor(() -> contact("bob").isBlocked());
        select("bob");
        screen.onAction(screen.contactMenu, (byte) 6);
        alert(3);
        AlertQueue.getInstance().onProgress2(2);
        waitFor(() -> !contact("bob").isBlocked());
    }

    @Test
    public void ownNameMessageStatusAndPicture() throws Exception {
        // The picture is a PNG from the program's own resources, written under the file root so
        // the editor can pick it by URL.
        byte[] png = ImageCache.class.getResourceAsStream("/File.png").readAllBytes();
        Files.write(new File(fsRoot, "c/me.png").toPath(), png);
        screen.onAction(screen.contactMenu, (byte) 8);
        ProfileEditor editor = (ProfileEditor) shown();
        ((TextInput) field(editor, "nameField")).setText("Ally");
        ((TextInput) field(editor, "statusField")).setText("Out");
        ((ComboBox) field(editor, "stateChoice")).setOption(3);
        // onResult gets the picked file's URL and its length in bytes.
        editor.onResult("file:///c/me.png", png.length);
        // a second pick of 2 MB or more is refused, and the picture chosen before it is the one sent
        Files.write(new File(fsRoot, "c/big.png").toPath(), new byte[2097152]);
        // 2097152 is 2 × 1024 × 1024, so this file sits exactly on the limit; alert 25 is
        // expected.
        editor.onResult("file:///c/big.png", 2097152);
        alert(25);
        AlertQueue.getInstance().onProgress2(2);
        // The left action saves. The wait is on the name and the status text, and status 3 is the
        // option set in the combo box.
        canvas.gameState.fireLeftAction();
        waitFor(() -> "Ally".equals(Messenger.getInstance().getDisplayName()) && "Out".equals(Messenger.getInstance().getStatusText()));
        assertEquals(3, Messenger.getInstance().getStatus());
        // the status goes out as a request of its own: bob signs in until the stand-in has it
        waitFor(() -> other("bob") != null && signedIn.contains("dsn='Ally' gid='g1' stt='Out'") && signedIn.contains("sts='AWY'"));
        // the stand-in keeps the uploaded picture (404 until it has one)
        URL picture = new URL("http://127.0.0.1:" + gateway.port() + "/test/picture?usn=alice@example.com");
        // Each poll opens a new connection. Once a poll answers 200, the body is fetched again
        // with openStream and compared byte for byte with the file that was picked.
        waitFor(() -> ((HttpURLConnection) picture.openConnection()).getResponseCode() == 200);
        assertArrayEquals(png, picture.openStream().readAllBytes());
    }

    @Test
    public void contactProfileAndItsActions() throws Exception {
        // The value given as the fifth argument of updateContact is the one the assert below
        // expects as bob's nickname after profile action 5.
        ConnectionManager.getInstance().getConnection().updateContact(contact("bob").getId(), null, null, null, "5551234", null, null, null, null, null);
        // The pause gives the update time to arrive before the profile is opened.
        Thread.sleep(500);
        select("bob");
        screen.onAction(screen.contactMenu, (byte) 3);
        ProfileScreen profile = (ProfileScreen) shown();
        // The profile's private loaded flag is read by reflection until it turns true.
        waitFor(() -> (Boolean) field(profile, "loaded"));
        profile.onAction(null, (byte) 5);
        assertEquals("5551234", contact("bob").getNickname());
        select("bob");
        screen.onAction(screen.contactMenu, (byte) 3);
        ((ProfileScreen) shown()).onAction(null, (byte) 1);
        // After profile action 1, the main screen is expected back with a chat holding bob
        // selected, which currentChat reads from the selection.
        assertTrue(shown() == screen);
        assertTrue(currentChat().hasMember(contact("bob")));
    }

    /** Bob's status, shown when he signs in while his profile is open, gets a row of its own; the rows already there stay. */
    @Test
    public void statusShownWhileTheProfileIsOpenGetsItsRow() throws Exception {
        // bob first sets a status and logs out, and the profile's row count is taken once it has
        // loaded. Signing him in again below is expected to add exactly one row.
        send(other("bob"), "<modifyProfile personalStatus='Busy day'/><logout/>");
        select("bob");
        screen.onAction(screen.contactMenu, (byte) 3);
        ProfileScreen profile = (ProfileScreen) shown();
        waitFor(() -> (Boolean) field(profile, "loaded"));
        ScrollableItemList layout = (ScrollableItemList) field(profile, "layout");
        int rows = layout.getItemCount();
        String bob = other("bob");
        try {
            waitFor(() -> layout.getItemCount() == rows + 1);
            // spacer, name and email come first
            assertTrue(layout.getItem(3) == field(profile, "statusLabel"));
        } finally {
            // Runs even when the wait or the assert fails: it clears bob's status, logs him out
            // and sends action 2 to the profile.
            send(bob, "<modifyProfile personalStatus=''/><logout/>");
            profile.onAction(null, (byte) 2);
        }
    }

    ChatChannel chatWithBob() throws Exception {
        // bob signs in first, and the chat is opened, typed into and sent with chat-menu action
        // 24. bob's session is then polled with empty requests until the hello arrives, and the
        // selected chat is returned.
        String bob = other("bob");
        screen.openChat(contact("bob"), false);
        screen.contactList.setEmoticonText("hello");
        screen.onAction(screen.chatMenu, (byte) 24);
        waitFor(() -> send(bob, "").contains("txt='hello'"));
        return currentChat();
    }

    static ChatChannel currentChat() {
        // The selected row of contactList less chatOffset gives the chat's index in chatList; with
        // an offset of 5 and row 7, that is chat 2. The selection must be on a chat row, or
        // elementAt throws.
        return (ChatChannel) screen.chatList.elementAt(screen.contactList.getSelectedIndex() - screen.chatOffset);
    }

    @Test
    public void chatParticipantsSeenAndOneMoreInvited() throws Exception {
        // carol is signed in first; after the participants screen's action 2, the chat is expected
        // to hold two members.
        other("carol");
        ChatChannel chat = chatWithBob();
        screen.onAction(screen.chatMenu, (byte) 19);
        ChatParticipantsScreen invite = (ChatParticipantsScreen) shown();
        invite.onAction(null, (byte) 2);
        waitFor(() -> chat.getMembers().length == 2);
        screen.onAction(screen.chatMenu, (byte) 20);
        assertTrue(shown() instanceof ChatParticipantsScreen);
    }

    @Test
    public void emoticonPickedIntoMessageAndDrawnInReceivedText() throws Exception {
        ChatChannel chat = chatWithBob();
        // The name of emoticon 0 in set 0 is both what the picker's left action is expected to put
        // into the message and what bob sends back.
        String smile = EmoticonParser.getInstance().getName((byte) 0, 0);
        screen.onAction(screen.chatMenu, (byte) 22);
        assertTrue(shown() instanceof EmoticonPickerScreen);
        canvas.gameState.fireLeftAction();
        // consumeText must give exactly that name, so nothing else was in the typed text.
        assertEquals(smile, screen.contactList.consumeText());

        int before = chat.view.getItemCount();
        String bob = other("bob");
        send(bob, "<sendMessage csi='" + chat.getId() + "' txt='hi " + smile + "'/>");
        waitFor(() -> chat.view.getItemCount() > before);
        // The last line of the received message is expected to end in a ByteIndex with index 0,
        // the emoticon drawn from its name.
        assertEquals(0, ((ByteIndex) lastLine(chat).lastElement()).index);
    }

    @Test
    public void optionalAndMandatoryBuildUpdates() throws Exception {
        // A control request raises alert 22, whose answer 2 is expected to store build 2.0.1; the
        // same request with mandatory=true for 3.0.0 raises alert 21.
        control("buildUpdate?usn=alice@example.com&newBuild=2.0.1");
        alert(22);
        AlertQueue.getInstance().onProgress2(2);
        assertTrue(RmsStore.containsBuildUpdate("2.0.1"));
        control("buildUpdate?usn=alice@example.com&newBuild=3.0.0&mandatory=true");
        alert(21);
    }
}
