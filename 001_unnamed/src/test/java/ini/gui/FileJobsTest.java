package ini.gui;

import static ini.gui.ProgramSupport.bob;
import static ini.gui.ProgramSupport.bobToken;
import static ini.gui.ProgramSupport.gateway;
import static ini.gui.ProgramSupport.lastLine;
import static ini.gui.ProgramSupport.pick;
import static ini.gui.ProgramSupport.shown;
import static ini.gui.ProgramSupport.signInAlice;
import static ini.gui.ProgramSupport.startProgram;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.EmulatorSupport.field;
import static unnamed.EmulatorSupport.fileRoot;
import static unnamed.EmulatorSupport.waitFor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;

import unnamed.ChatChannel;
import unnamed.ChatController;
import unnamed.ConnectionManager;
import unnamed.FileTransfer2;
import unnamed.FocusableItem;
import unnamed.RmsStore;
import unnamed.ServiceListener;

/**
 * The file, photo upload, settings and network setup jobs from the program's start against the
 * gateway stand-in; the chat peer bob is a throwaway client speaking the gateway protocol, and
 * the file connection's root is a temporary folder.
 */
public class FileJobsTest {
    private static MessengerScreen screen;
    private static File root;

    @BeforeClass
    public static void start() throws Exception {
        root = fileRoot("c/in");
        Files.write(new File(root, "c/note.txt").toPath(), "hello bob".getBytes("UTF-8"));
        startProgram();
        screen = ItMobile.getInstance().mainView;
        // Sets the file browser's start folder to the root, so that later picks of "c/" resolve.
        RmsStore.savePath("file:///");
        signInAlice();
        // the start service (the messenger) is shown once the roster is in
        waitFor(() -> ((Byte) field(screen, "view")) == 2);
    }

    @AfterClass
    public static void stop() {
        ProgramSupport.stopProgram();
    }

    /**
     * Reads until read returns zero or less, closes the stream, then decodes the whole body as
     * UTF-8 at once, so multi-byte characters split across buffers stay intact.
     */
    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        in.close();
        return b.toString("UTF-8");
    }

    static String get(String path) throws Exception {
        return read(new URL("http://127.0.0.1:" + gateway.port() + path).openStream());
    }

    /** Polls as bob until an element with the name arrives; returns everything received. */
    static String bobAwaits(String element) throws Exception {
        // Up to 100 pings, 100 ms apart, so roughly ten seconds. The trailing space in "<name "
        // keeps a longer element name with the same prefix from matching. Everything is kept so
        // attr can read earlier replies.
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < 100 && all.indexOf("<" + element + " ") < 0; i++) {
            all.append(bob("<ping/>"));
            Thread.sleep(100);
        }
        assertTrue(element, all.indexOf("<" + element + " ") >= 0);
        return all.toString();
    }

    static String attr(String text, String element, String name) {
        Matcher m = Pattern.compile("<" + element + " [^>]*" + name + "='([^']*)'").matcher(text);
        assertTrue(element + " " + name, m.find());
        return m.group(1);
    }

    /** Bob signs in and starts a chat with alice; returns alice's channel of it. */
    static ChatChannel chatWithBob() throws Exception {
        // Cleared so that the login below starts bob without a previous token.
        bobToken = null;
        String out = bob("<login usn='bob@example.com' pwd='bob1' sts='ONL'/>");
        Matcher m = Pattern.compile("<contact id='([^']*)' usn='alice@example.com'").matcher(out);
        assertTrue(m.find());
        String aliceId = m.group(1);
        // The size is taken before the invite, so the wait below notices the one chat added on
        // alice's side.
        int before = screen.chatList.size();
        String chat = attr(bob("<inviteContact cti='" + aliceId + "'/>"), "inviteContactSucceed", "csi");
        // The chat reaches alice's screen with this first message, which is what grows chatList.
        bob("<sendMessage csi='" + chat + "' syncId='1' txt='file'/>");
        waitFor(() -> screen.chatList.size() > before);
        // Assumes the new channel is appended at the end of chatList.
        return (ChatChannel) screen.chatList.lastElement();
    }

    @Test
    public void fileSentIntoChatIsStreamedToThePeer() throws Exception {
        ChatChannel chat = chatWithBob();
        // Opens the chat; its index on the screen is chatOffset plus its place in chatList.
        screen.showNotification(screen.chatOffset + screen.chatList.indexOf(chat));
        RmsStore.savePath("file:///");
        // The chat menu action opens a FileBrowser, which the next line casts.
        screen.onAction(screen.chatMenu, (byte) 21);
        FileBrowser browser = (FileBrowser) shown();
        pick(browser, "c/");
        pick(browser, "note.txt");
        String offer = bobAwaits("newFileTransfer");
        assertEquals("note.txt", attr(offer, "newFileTransfer", "fileName"));
        // 9 is the byte length of "hello bob" in UTF-8.
        assertEquals("9", attr(offer, "newFileTransfer", "size"));
        // Bob accepts with the transferId taken from alice's offer; only then does the data
        // stream.
        bob("<acceptFileTransfer chatId='" + chat.getId() + "' transferId='" + attr(offer, "newFileTransfer", "transferId") + "'/>");
        String data = bobAwaits("fileTransferCompleted");
        // The content travels base64-encoded in fileTransferData's data attribute.
        assertEquals("hello bob", new String(Base64.getDecoder().decode(attr(data, "fileTransferData", "data")), "UTF-8"));
    }

    @Test
    public void receivedFileIsWrittenToTheChosenFolderOrRefused() throws Exception {
        ChatChannel chat = chatWithBob();
        // declined: the sender hears of it
        bob("<newFileTransfer chatId='" + chat.getId() + "' syncId='1' fileName='no.txt' size='2'/>");
        // Type 9 is the alert that asks about an incoming offer, the same type
        // declineFirstOfTwoOffers checks.
        waitFor(() -> AlertQueue.getInstance().current != null && AlertQueue.getInstance().current.getType() == 9);
        AlertQueue.getInstance().onProgress2(1);
        bobAwaits("fileTransferDenied");
        // cancelled in the folder chooser: refused too, with the same line in the chat
        bob("<newFileTransfer chatId='" + chat.getId() + "' syncId='1' fileName='no2.txt' size='2'/>");
        waitFor(() -> AlertQueue.getInstance().current != null && AlertQueue.getInstance().current.getType() == 9);
        // This answer leads to the folder chooser, which the next line cancels.
        AlertQueue.getInstance().onProgress2(2);
        ((FileBrowser) shown()).onAction(null, (byte) 1);
        assertEquals("[You declined the file no2.txt]", lastLine(chat).toString());
        bobAwaits("fileTransferDenied");
        // after the chooser, alerts are no longer held back: the second of two offers is asked; accepted into c/in/
        declineFirstOfTwoOffers(chat, "no3.txt", "pic.txt");
        // Reset again because the chooser opens at the stored path.
        RmsStore.savePath("file:///");
        AlertQueue.getInstance().onProgress2(2);
        FileBrowser browser = (FileBrowser) shown();
        pick(browser, "c/");
        pick(browser, "in/");
        Thread.sleep(300);
        browser.onAction(null, (byte) 4);
        String accepted = bobAwaits("fileTransferAccepted");
        String id = attr(accepted, "fileTransferAccepted", "transferId");
        // Start and data are sent in one request; the data is "12345" in base64, 5 bytes, matching
        // size='5'.
        bob("<startFileTransfer chatId='" + chat.getId() + "' syncId='1' transferId='" + id + "' size='5'/>"
                + "<fileTransferData chatId='" + chat.getId() + "' syncId='1' transferId='" + id + "' data='"
                + Base64.getEncoder().encodeToString("12345".getBytes("UTF-8")) + "'/>");
        File got = new File(root, "c/in/pic.txt");
        // Waits for both the file and its full 5 bytes, since the file may exist before all data
        // is written.
        waitFor(() -> got.exists() && got.length() == 5);
        // The declined offer from the start of this test wrote nothing.
        assertFalse(new File(root, "c/in/no.txt").exists());
        declineFirstOfTwoOffers(chat, "no4.txt", "no5.txt");
        // Answers the second offer left open by the helper, so no alert remains for later tests.
        AlertQueue.getInstance().onProgress2(1);
    }

    /** Bob offers two files at once and alice declines the first; the second is asked at once. */
    static void declineFirstOfTwoOffers(ChatChannel chat, String first, String second) throws Exception {
        // Both offers arrive in one request, so both are pending before alice answers either.
        bob("<newFileTransfer chatId='" + chat.getId() + "' syncId='1' fileName='" + first + "' size='2'/>"
                + "<newFileTransfer chatId='" + chat.getId() + "' syncId='1' fileName='" + second + "' size='5'/>");
        // Read by reflection; the count must reach 2 before the first answer, or the second offer
        // would not yet be queued.
        waitFor(() -> ((java.util.Vector) field(ChatController.instance, "pendingTransfers")).size() == 2);
        AlertQueue.getInstance().onProgress2(1);
        // After the first answer, the queue's current alert must already be the second offer; its
        // payload is an array whose element 1 is the FileTransfer2.
        AlertInfo next = AlertQueue.getInstance().current;
        assertTrue("the second offer is asked", next != null && next.getType() == 9);
        assertEquals(second, ((FileTransfer2) ((Object[]) next.getPayload())[1]).fileName);
    }

    @Test
    public void photoIsPickedPreviewedAndWhollyUploadedWithCaptionUnderTheSizeLimit() throws Exception {
        // REPLACE_EXISTING lets the copy succeed when the photo is already present from an earlier
        // run.
        Files.copy(FileJobsTest.class.getResourceAsStream("/wlBig.png"), new File(root, "c/photo.png").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // a contact list alert (exit, cancelled) leaves its phase behind
        screen.onAction(screen.contactMenu, (byte) 16);
        AlertQueue.getInstance().onProgress2(2);
        // This contact menu action shows the upload screen, as the next assertion checks.
        screen.onAction(screen.contactMenu, (byte) 13);
        SpacesUploadScreen spaces = SpacesUploadScreen.instance;
        assertTrue(shown() == spaces);
        // over 2 MB is refused before the file is opened
        spaces.onResult("file:///c/photo.png", 2 * 1024 * 1024 + 1);
        assertEquals((byte) 30, AlertQueue.getInstance().current.getType());
        AlertQueue.getInstance().onProgress2(1);
        RmsStore.savePath("file:///");
        // Toggling the file check box opens the file browser.
        spaces.onItemAdded((FocusableItem) field(spaces, "fileCheckBox"));
        FileBrowser browser = (FileBrowser) shown();
        pick(browser, "c/");
        pick(browser, "photo.png");
        // The pick must both set pendingFile and return to the upload screen before the caption is
        // typed.
        waitFor(() -> field(spaces, "pendingFile") != null && shown() == spaces);
        ((unnamed.TextInput) field(spaces, "captionField")).setText("At the beach");
        // the file opens late, as on a phone: the emulator's list of open files is held meanwhile
        Object openFiles = field(ImplFactory.getCGFImplementation("file:///"), "openConnection");
        // While this thread holds the list's monitor, any emulator code synchronizing on it
        // blocks. The upload action therefore runs with the file open delayed for about 500 ms.
        synchronized (openFiles) {
            spaces.onAction((unnamed.MenuList) field(spaces, "mainMenu"), (byte) 2);
            Thread.sleep(500);
        }
        waitFor(() -> get("/spaces?usn=alice@example.com").indexOf("At the beach") >= 0);
        // Read as raw bytes, not text, so the length compares byte for byte with the file on disk.
        byte[] kept = read2("/spaces?usn=alice@example.com&n=0");
        assertEquals(new File(root, "c/photo.png").length(), kept.length);
    }

    /**
     * Unlike read, returns the body undecoded and closes the stream through try-with-resources.
     */
    static byte[] read2(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + gateway.port() + path).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void settingsAreStoredSentAndReadBack() throws Exception {
        // This contact menu action shows the settings screen.
        screen.onAction(screen.contactMenu, (byte) 11);
        SettingsScreen settings = (SettingsScreen) shown();
        String[] names = { "messengerSound", "notifyImSms", "notifyOnline" };
        boolean[] set = new boolean[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each switch is toggled, then its resulting state is recorded, so the test holds
            // whatever the stored start value was.
            settings.onItemAdded((FocusableItem) field(settings, names[i]));
            set[i] = ((FocusableItem) field(settings, names[i])).isChecked();
        }
        // Stores and sends the changed settings.
        settings.onAction(null, (byte) 1);
        // the SMS notification switches reach the stand-in
        waitFor(() -> get("/test/settings?usn=alice@example.com").contains("setImSmsNotifications=" + set[1]));
        // the next start reads them back from the record store
        SettingsScreen again = new SettingsScreen(screen, 1);
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], set[i], ((FocusableItem) field(again, names[i])).isChecked());
        }
    }

    static NetworkSetupForm networkSetup() throws Exception {
        // Shows the network setup form; the form object is found through the displayed screen.
        screen.onAction(screen.loginMenu, (byte) 26);
        // Displayable's private listener field holds the command listener, which is the
        // NetworkSetupForm itself.
        Field l = javax.microedition.lcdui.Displayable.class.getDeclaredField("listener");
        l.setAccessible(true);
        return (NetworkSetupForm) l.get(ItMobile.getInstance().getCurrentScreen());
    }

    @Test
    public void networkSetupChangeIsKeptAndReachesTheConnectionManager() throws Exception {
        ServiceListener before = ConnectionManager.getInstance().getConnection();
        NetworkSetupForm setup = networkSetup();
        ((ChoiceGroup[]) field(setup, "enableGroups"))[1].setSelectedIndex(0, true);
        ((TextField[]) field(setup, "usernameFields"))[1].setString("bob@example.com");
        setup.commandAction((Command) field(setup, "okCommand"), (Form) field(setup, "form"));
        // opened again, it reads the stored values back
        NetworkSetupForm again = networkSetup();
        assertEquals("bob@example.com", ((TextField[]) field(again, "usernameFields"))[1].getString());
        assertTrue(((ChoiceGroup[]) field(again, "enableGroups"))[1].isSelected(0));
        // Leaves the reopened form without changing anything.
        again.commandAction((Command) field(again, "backCommand"), (Form) field(again, "form"));
        // the changed settings drop the connection, so the next request builds it anew
        Field c = ConnectionManager.class.getDeclaredField("connection");
        c.setAccessible(true);
        Object now = c.get(ConnectionManager.getInstance());
        // The original connection is put back so later tests keep it; now was captured first, so
        // the assertion still checks the change.
        c.set(ConnectionManager.getInstance(), before);
        assertNotSame(before, now);
    }
}
