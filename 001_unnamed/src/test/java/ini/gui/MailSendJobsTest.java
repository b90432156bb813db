package ini.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.gateway.GatewayServer;
import unnamed.ConnectionManager;
import unnamed.EmulatorSupport;
import unnamed.FileEntry;
import unnamed.LoginSession;
import unnamed.Messenger;
import unnamed.RmsStore;
import unnamed.NotificationQueue;
import unnamed.PendingNotice;
import unnamed.TextArea;
import unnamed.TextInput;

/** Writing and managing mail in MailScreen, from the main screen's sign-in, against the gateway stand-in. */
public class MailSendJobsTest {
    static GatewayServer gateway;
    static MailScreen mail;
    static File root;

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
        root = Files.createTempDirectory("fsroot").toFile();
        new File(root, "c").mkdirs();
        Files.write(new File(root, "c/note.txt").toPath(), "hello bob".getBytes("UTF-8"));
        Map<String, String> fs = new HashMap<>();
        fs.put("fsRoot", root.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(fs);
        gateway = new GatewayServer().start(0);
        if (ItMobile.getInstance() == null) {
            EmulatorSupport.setAppProperty("Servers", "127.0.0.1:" + gateway.port());
            new ItMobile().startApp();
        }
        ConnectionManager.getInstance().configure("127.0.0.1", gateway.port(), false);
        MessengerScreen screen = ItMobile.getInstance().mainView;
        RmsStore.deleteSession();
        screen.showLogin((byte) 0);
        screen.emailFields[0].setText("alice@example.com");
        screen.passwordFields[0].setText("alice1");
        screen.onAction(screen.loginMenu, (byte) 17);
        waitFor(() -> screen.connectionReady && session().isConnected() && "alice@example.com".equals(session().getUserName()));
        mail = ItMobile.getInstance().sessionManager;
        // the folders come with the sign-in; then mail is opened as the main screen's menu does
        waitFor(() -> mail.hasFolder());
        mail.reloadMails(true);
    }

    @AfterClass
    public static void stop() {
        ConnectionManager.getInstance().getConnection().disconnect();
        gateway.stop();
    }

    static LoginSession session() {
        return Messenger.getInstance().getSession((byte) 0);
    }

    static Object field(String name) throws Exception {
        Field f = MailScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(mail);
    }

    static void action(String menu, int id) throws Exception {
        mail.onAction((unnamed.MenuList) field(menu), (byte) id);
    }

    /** A request of bob's own session at the stand-in (the other user). */
    static String bobToken;

    static String bob(String requests) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + gateway.port() + "/").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("<req sid='" + (bobToken == null ? "" : bobToken) + "'>" + requests + "</req>").getBytes("UTF-8"));
        }
        if (c.getHeaderField("X-Session") != null) {
            bobToken = c.getHeaderField("X-Session");
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static void compose(String to, String cc, String subject, String body) throws Exception {
        action("mainMenu", 9);
        ((TextInput) field("toField")).setText(to);
        if (cc != null) {
            action("composeMenu", 24);
            ((TextInput) field("ccField")).setText(cc);
        }
        ((TextInput) field("subjectField")).setText(subject);
        ((TextArea) field("bodyField")).setContent(body, true);
    }

    static boolean mailNoticeFrom(String sender) throws Exception {
        Field q = NotificationQueue.class.getDeclaredField("queue");
        q.setAccessible(true);
        Vector all = new Vector((Vector) q.get(NotificationQueue.instance));
        all.addElement(NotificationQueue.instance.current);
        for (Object o : all) {
            if (o != null && ((PendingNotice) o).kind == 1 && sender.equals(((PendingNotice) o).sender)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void composeWithAttachmentAndSend() throws Exception {
        compose("bob@example.com", "alice@example.com", "Hi Bob", "see the note");
        action("composeMenu", 21);
        Field l = unnamed.MenuList.class.getDeclaredField("listener");
        l.setAccessible(true);
        FileBrowser browser = (FileBrowser) l.get(ItMobile.getMainCanvas().gameState);
        pick(browser, "c/");
        pick(browser, "note.txt");
        // the picked file is attached and the compose form is back
        waitFor(() -> field("attachment") != null && ItMobile.getMainCanvas().gameState == field("composeMenu"));
        action("composeMenu", 7);
        // alice, in copy, gets the new-mail notice; bob finds it with its attachment in his inbox
        waitFor(() -> mailNoticeFrom("alice@example.com"));
        bob("<login usn='bob@example.com' pwd='bob1' sts='ONL'/>");
        String list = bob("<syncMailMessages folderId='inbox' syncId='0'/>");
        assertTrue(list, list.contains("subject='Hi Bob'") && list.contains("hasAttachments='true'"));
    }

    @Test
    public void addressRefusedByValidatorIsNotSent() throws Exception {
        compose("bob@", null, "Bad", "x");
        action("composeMenu", 7);
        assertTrue(mail.isInState(MailScreen.STATE_COMPOSE));
        assertTrue(field("composeForm") != null);
    }

    @Test
    public void draftSavedFromMenuAndFromTheLeaveQuestion() throws Exception {
        compose("bob@example.com", null, "Draft one", "first");
        action("composeMenu", 25);
        compose("carol@example.com", null, "Draft two", "second");
        action("composeMenu", 22);
        answer(26, 2);
        Vector drafts = RmsStore.loadSavedMails("alice@example.com", (byte) 0, "-3");
        assertTrue(subjects(drafts).contains("|Draft one|") && subjects(drafts).contains("|Draft two|"));
    }

    @Test
    public void failedSendIsKeptAndOfferedAgain() throws Exception {
        new URL("http://127.0.0.1:" + gateway.port() + "/test/failNextSend?usn=alice@example.com").openStream().close();
        compose("bob@example.com", null, "Retry me", "again");
        action("composeMenu", 7);
        answer(2, 2);
        Vector outbox = RmsStore.loadSavedMails("alice@example.com", (byte) 1, "-2");
        FileEntry failed = null;
        for (Object o : outbox) {
            if ("Retry me".equals(((FileEntry) o).author)) {
                failed = (FileEntry) o;
            }
        }
        assertTrue("marked failed", failed.optionB);
    }

    static String subjects(Vector mails) {
        String all = "|";
        for (Object o : mails) {
            all += ((FileEntry) o).author + "|";
        }
        return all;
    }

    /** Waits for the alert of the given kind and presses a button (2 left, 1 right). */
    static void answer(int kind, int button) throws Exception {
        AlertQueue alerts = AlertQueue.getInstance();
        waitFor(() -> {
            if (alerts.current != null && alerts.current.getType() != kind && alerts.showing) {
                alerts.onProgress2(1);
            }
            return alerts.current != null && alerts.current.getType() == kind;
        });
        alerts.onProgress2(button);
    }

    static void pick(FileBrowser browser, String name) throws Exception {
        Field f = FileBrowser.class.getDeclaredField("itemPaths");
        f.setAccessible(true);
        Hashtable paths = (Hashtable) f.get(browser);
        waitFor(() -> paths.containsValue(name));
        Thread.sleep(200);
        for (Enumeration e = paths.keys(); e.hasMoreElements(); ) {
            Object item = e.nextElement();
            if (name.equals(paths.get(item))) {
                browser.onResult2(item);
                return;
            }
        }
    }
}
