/*
 * Tests drive MailScreen through its menu actions after the program starts and a user signs in
 * against a test gateway server, then check the results in the server's answers, the saved-mail
 * store and the notification queue. The set-up puts a file under a temporary file root and waits
 * for six folders and a listed inbox before any test runs. The helpers read private fields by
 * reflection, fill the compose form, and press alert buttons. All tests share one MailScreen and
 * one signed-in session, so drafts and outbox entries saved by one test are still there for the
 * next.
 */
package ini.gui;

import static ini.gui.ProgramSupport.bob;
import static ini.gui.ProgramSupport.gateway;
import static ini.gui.ProgramSupport.pick;
import static ini.gui.ProgramSupport.shown;
import static ini.gui.ProgramSupport.signInAlice;
import static ini.gui.ProgramSupport.startProgram;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.EmulatorSupport.fileRoot;
import static unnamed.EmulatorSupport.waitFor;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.EmulatorSupport;
import unnamed.FileEntry;
import unnamed.RmsStore;
import unnamed.NotificationQueue;
import unnamed.PendingNotice;
import unnamed.TextArea;
import unnamed.TextInput;

/** Writing and managing mail in MailScreen, from the main screen's sign-in, against the gateway stand-in. */
public class MailSendJobsTest {
    /**
     * Set once in start and used by every test and helper.
     */
    static MailScreen mail;

    @BeforeClass
    public static void start() throws Exception {
        // The file root holds folder "c", and note.txt is written into it; the attachment test
        // later picks "c/" and then "note.txt" in the file browser.
        File root = fileRoot("c");
        Files.write(new File(root, "c/note.txt").toPath(), "hello bob".getBytes("UTF-8"));
        startProgram();
        signInAlice();
        mail = ItMobile.getInstance().mailScreen;
        // all the folders come with the sign-in; then mail is opened as the main screen's menu does
        waitFor(() -> ((Vector) field("folderOrder")).size() == 6);
        mail.reloadMails(true);
        // the inbox is listed before a job reopens it, so no second opening rebuilds the list as it arrives
        waitFor(() -> ((Hashtable) field("mailsByItem")).size() > 0);
    }

    @AfterClass
    public static void stop() {
        ProgramSupport.stopProgram();
    }

    /**
     * Looks only at fields declared by MailScreen's own class, as EmulatorSupport.field does.
     */
    static Object field(String name) throws Exception {
        return EmulatorSupport.field(mail, name);
    }

    /**
     * Reads the named MenuList from MailScreen and passes it to onAction as a selection, with the
     * id narrowed to a byte.
     */
    static void action(String menu, int id) throws Exception {
        mail.onAction((unnamed.MenuList) field(menu), (byte) id);
    }

    /**
     * The compose form is opened by main-menu action 9 before any field is set, and the cc field
     * is shown and filled only when cc is not null.
     */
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
        // The queue is copied, so adding the current notice to the list leaves the real queue
        // unchanged.
        Vector all = new Vector((Vector) EmulatorSupport.field(NotificationQueue.instance, "queue"));
        all.addElement(NotificationQueue.instance.current);
        for (Object o : all) {
            // The current notice may be null, so null entries are skipped before the kind and
            // sender are checked.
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
        FileBrowser browser = (FileBrowser) shown();
        pick(browser, "c/");
        pick(browser, "note.txt");
        // the picked file is attached and the compose form is back
        waitFor(() -> field("attachment") != null && ItMobile.getMainCanvas().gameState == field("composeMenu"));
        action("composeMenu", 7);
        // alice, in copy, gets the new-mail notice; bob finds it with its attachment in his inbox
        waitFor(() -> mailNoticeFrom("alice@example.com"));
        // The second user signs in over the protocol and asks for the inbox from sync id 0; the
        // reply is also the assertion message, so a failure shows what came back.
        bob("<login usn='bob@example.com' pwd='bob1' sts='ONL'/>");
        String list = bob("<syncMailMessages folderId='inbox' syncId='0'/>");
        assertTrue(list, list.contains("subject='Hi Bob'") && list.contains("hasAttachments='true'"));
    }

    @Test
    public void addressRefusedByValidatorIsNotSent() throws Exception {
        // The address has nothing after the @, so the screen must stay in compose state with its
        // form kept.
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
        // The second draft is not saved from the menu: action 22 leaves the form, and the alert of
        // kind 26 is answered with the left button.
        action("composeMenu", 22);
        answer(26, 2);
        // Saved mails keep their subject in the author field, which is what subjects reads.
        Vector drafts = RmsStore.loadSavedMails("alice@example.com", (byte) 0, "-3");
        assertTrue(subjects(drafts).contains("|Draft one|") && subjects(drafts).contains("|Draft two|"));
    }

    /** A draft whose text takes more bytes than letters is kept whole, and so are the drafts saved after it. */
    @Test
    public void draftInAccentedLettersIsKeptWhole() throws Exception {
        // Sixty copies of one accented letter; in UTF-8 each takes two bytes, so the body is 60
        // letters but 120 bytes.
        String body = new String(new char[60]).replace('\0', '\u00f1');
        compose("bob@example.com", null, "Ma\u00f1ana", body);
        action("composeMenu", 25);
        compose("bob@example.com", null, "After", "plain");
        action("composeMenu", 25);
        Vector drafts = RmsStore.loadSavedMails("alice@example.com", (byte) 0, "-3");
        assertTrue(subjects(drafts), subjects(drafts).contains("|After|"));
        // Finds the draft by subject and checks that its notes hold the whole body; if none
        // matches, fail lists every subject found.
        for (Object o : drafts) {
            if ("Ma\u00f1ana".equals(((FileEntry) o).author)) {
                assertEquals(body, ((FileEntry) o).notes);
                return;
            }
        }
        fail(subjects(drafts));
    }

    @Test
    public void failedSendIsKeptAndOfferedAgain() throws Exception {
        // A request to the gateway's test path makes the user's next send fail; opening and
        // closing the stream is enough to send it.
        new URL("http://127.0.0.1:" + gateway.port() + "/test/failNextSend?usn=alice@example.com").openStream().close();
        compose("bob@example.com", null, "Retry me", "again");
        action("composeMenu", 7);
        answer(2, 2);
        Vector outbox = RmsStore.loadSavedMails("alice@example.com", (byte) 1, "-2");
        FileEntry failed = null;
        // The loop keeps the last matching entry in the outbox.
        for (Object o : outbox) {
            if ("Retry me".equals(((FileEntry) o).author)) {
                failed = (FileEntry) o;
            }
        }
        assertTrue("marked failed", failed.optionB);
    }

    /**
     * Joins subjects as "|a|b|", so contains("|X|") matches whole subjects only; "Draft one" and
     * "Draft two" give "|Draft one|Draft two|", and an empty list gives "|".
     */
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
            // Any other alert that is showing gets the right button, so an alert left over from
            // earlier cannot hide the one this test waits for.
            if (alerts.current != null && alerts.current.getType() != kind && alerts.showing) {
                alerts.onProgress2(1);
            }
            return alerts.current != null && alerts.current.getType() == kind;
        });
        // Pressed only after waitFor has seen the wanted kind as the current alert.
        alerts.onProgress2(button);
    }
}
