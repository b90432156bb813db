package ini.gui;

import static ini.gui.MailSendJobsTest.action;
import static ini.gui.MailSendJobsTest.answer;
import static ini.gui.MailSendJobsTest.field;
import static ini.gui.MailSendJobsTest.mail;
import static ini.gui.ProgramSupport.bob;
import static ini.gui.ProgramSupport.contact;
import static ini.gui.ProgramSupport.gateway;
import static ini.gui.ProgramSupport.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.EmulatorSupport.field;
import static unnamed.EmulatorSupport.waitFor;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Contact;
import unnamed.DisplayItem;
import unnamed.ScrollableItemList;
import unnamed.FileEntry;
import unnamed.Messenger;
import unnamed.SectionList;
import unnamed.TextArea;
import unnamed.TextInput;

/** Replying to, forwarding and filing mail, and the mail address book, signed in as MailSendJobsTest does. */
public class MailManageJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        // Starts the program and signs in as MailSendJobsTest does, sharing its fields.
        MailSendJobsTest.start();
    }

    /** Each job starts at the inbox, opened from the main screen's menu. */
    @Before
    public void openMail() throws Exception {
        MessengerScreen main = ItMobile.getInstance().mainView;
        // Action 12 opens mail; the wait ends once the mail list is built.
        main.onAction(main.contactMenu, (byte) 12);
        waitFor(() -> mail.isInState(MailScreen.STATE_MAIL_LIST) && field("mailList") != null);
    }

    @AfterClass
    public static void stop() {
        MailSendJobsTest.stop();
    }

    /** Subjects and bodies in a user's folder at the stand-in. */
    static String box(String usn, String folder) throws Exception {
        String all = "";
        // The gateway's user list is read while holding its monitor.
        synchronized (gateway) {
            for (Object u : (List) field(gateway, "users")) {
                if (field(u, "usn").equals(usn)) {
                    for (Object m : (List) field(((Map) field(u, "folders")).get(folder), "mails")) {
                        // Each mail adds |subject:body, so a check can match a subject together
                        // with the start of its body.
                        all += "|" + field(m, "subject") + ":" + field(m, "body");
                    }
                }
            }
        }
        return all;
    }

    /** Bob mails alice (carol in copy); the new-mail notice reloads the inbox on screen, which then lists the mail. */
    static void fromBob(String subject) throws Exception {
        from("bob", subject);
    }

    static void from(String user, String subject) throws Exception {
        // Login and mail go in one request; the header's angle brackets are escaped for the XML
        // attribute.
        bob("<login usn='" + user + "@example.com' pwd='" + user + "1' sts='ONL'/><sendMailMessage messageId='1' mode='NEW' subject='" + subject
                + "' header='TO a &lt;alice@example.com&gt;, CC c &lt;carol@example.com&gt;' body='Meet at ten'/>");
        waitFor(() -> rowOf(subject) != null);
    }

    static DisplayItem rowOf(String subject) throws Exception {
        Hashtable rows = (Hashtable) field("mailsByItem");
        for (Object item : rows.keySet()) {
            // The row's entry keeps the subject in its author field.
            if (subject.equals(((FileEntry) rows.get(item)).author)) {
                return (DisplayItem) item;
            }
        }
        return null;
    }

    /** Moves the list's focus with the arrow keys onto the row. */
    static void select(String list, Object row) throws Exception {
        // Thirty presses up reach the top first, then down until the row is focused.
        for (int i = 0; i < 30; i++) {
            key(Canvas.UP);
        }
        for (int i = 0; i < 30 && ((SectionList) field(list)).getSelected() != row; i++) {
            key(Canvas.DOWN);
        }
        assertTrue(((SectionList) field(list)).getSelected() == row);
    }

    static void select(String subject) throws Exception {
        select("mailList", rowOf(subject));
    }

    /** The address book's row of a contact. */
    static Object contactRow(String usn) throws Exception {
        Hashtable rows = (Hashtable) field("contactsByItem");
        for (Object item : rows.keySet()) {
            if (usn.equals(((Contact) rows.get(item)).getUserName())) {
                return item;
            }
        }
        return null;
    }

    static TextInput formField(int row) throws Exception {
        // Rows of the contact form: 0 takes the name, 2 the nickname, 3 the address.
        return (TextInput) ((ScrollableItemList) field(field("detailBox"), "screen")).get(row);
    }

    static void open(String subject) throws Exception {
        select(subject);
        action("mainMenu", 1);
        // state 1: a mail on screen
        waitFor(() -> mail.isInState((short) 1) && Messenger.getInstance().getItemById((String) field("selectedMailId")).notes != null);
    }

    @Test
    public void replyReplyAllAndForwardQuoteTheMail() throws Exception {
        fromBob("Plan");
        open("Plan");
        action("readMenu", 2);
        assertEquals("RE: Plan", ((TextInput) field("subjectField")).getText());
        // The quoted original is kept apart from the body's own text.
        assertTrue(new String((char[]) field(field("bodyField"), "quoted")).contains("Meet at ten"));
        ((TextArea) field("bodyField")).setContent("fine", true);
        // Action 7 sends the mail.
        action("composeMenu", 7);
        waitFor(() -> box("bob@example.com", "inbox").contains("|RE: Plan:fine"));

        open("Plan");
        action("readMenu", 3);
        action("composeMenu", 7);
        waitFor(() -> box("carol@example.com", "inbox").contains("|RE: Plan:"));

        open("Plan");
        action("readMenu", 4);
        ((TextInput) field("toField")).setText("erin@example.org");
        action("composeMenu", 7);
        // erin is not in the address book: the offer to add her is declined
        answer(15, 1);
        waitFor(() -> box("alice@example.com", "sentitems").contains("|FW: Plan:"));
        // A forward carries the original after a separator line naming the sender.
        assertTrue(box("alice@example.com", "sentitems").contains("|FW: Plan:\n\n----- Original message -----\nFrom: bob@example.com"));
    }

    /** Multi-select: the rows are checked with the select key. */
    static void check(String... subjects) throws Exception {
        // Action 11 turns on checking; the select key checks each focused row.
        action("mainMenu", 11);
        for (String s : subjects) {
            select(s);
            key(Canvas.FIRE);
        }
        assertEquals(subjects.length, ((SectionList) field("mailList")).getChecked().size());
    }

    @Test
    public void checkedMailsAreDeletedMovedAndMarkedJunkAndNotJunk() throws Exception {
        fromBob("Old one");
        fromBob("Old two");
        fromBob("Spam one");
        fromBob("Spam two");
        fromBob("Kept one");
        fromBob("Kept two");
        check("Old one", "Old two");
        action("selectionMenu", 6);
        // Alert 16 asks before deleting; answer 2 confirms.
        answer(16, 2);
        waitFor(() -> box("alice@example.com", "deleteditems").contains("|Old one:") && box("alice@example.com", "deleteditems").contains("|Old two:"));

        check("Spam one", "Spam two");
        // Action 36 marks as junk; action 37, further down, marks as not junk.
        action("selectionMenu", 36);
        waitFor(() -> box("alice@example.com", "Junk E-Mail").contains("|Spam one:") && box("alice@example.com", "Junk E-Mail").contains("|Spam two:"));

        // moved to sent items, listed after junk (drafts, outbox and the inbox are no targets)
        check("Kept one", "Kept two");
        action("selectionMenu", 10);
        key(Canvas.DOWN);
        action("moveMenu", 10);
        waitFor(() -> box("alice@example.com", "sentitems").contains("|Kept one:") && box("alice@example.com", "sentitems").contains("|Kept two:"));

        // back from the junk folder, the third listed
        action("mainMenu", 12);
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        action("folderSelectMenu", 11);
        waitFor(() -> rowOf("Spam one") != null && rowOf("Spam two") != null);
        check("Spam one", "Spam two");
        action("selectionMenu", 37);
        waitFor(() -> box("alice@example.com", "inbox").contains("|Spam one:") && box("alice@example.com", "inbox").contains("|Spam two:"));
    }

    @Test
    public void addressBookListsAddsEditsRemovesAndPicksRecipients() throws Exception {
        // Action 13 opens the address book; action 22 goes back.
        action("mainMenu", 13);
        assertTrue(contactRow("bob@example.com") != null && contactRow("carol@example.com") != null);
        action("contactListMenu", 22);

        // dave, from a mail of his
        from("dave", "Hello from Dave");
        open("Hello from Dave");
        action("readMenu", 5);
        // The form comes filled with the sender's address.
        assertEquals("dave@example.com", formField(3).getText());
        formField(0).setText("Dave");
        formField(2).setText("D");
        action("addContactMenu", 30);
        // the book is opened once the mail screen has taken him in (it then reloads the book), as a user sees him added
        waitFor(() -> contact("dave@example.com") != null && !(Boolean) field("contactsLoaded"));

        // his nickname changed once his details have arrived
        action("mainMenu", 13);
        waitFor(() -> contactRow("dave@example.com") != null);
        select("contactList", contactRow("dave@example.com"));
        // Action 28 opens the contact for editing; 31 saves and 22 leaves without saving.
        action("contactListMenu", 28);
        waitFor(() -> formField(2).getText().equals("D"));
        formField(2).setText("Davy");
        action("modifyContactMenu", 31);
        select("contactList", contactRow("dave@example.com"));
        action("contactListMenu", 28);
        waitFor(() -> formField(2).getText().equals("Davy"));
        action("modifyContactMenu", 22);
        // Four entries: dave besides those already in the book.
        assertEquals(4, ((SectionList) field("contactList")).getItems().size());

        // and removed (a messenger contact: alert 37, remove)
        select("contactList", contactRow("dave@example.com"));
        action("contactListMenu", 29);
        answer(37, 2);
        waitFor(() -> contact("dave@example.com") == null && contactRow("dave@example.com") == null);

        // a new mail to bob, selected in the book; carol picked from it as well
        select("contactList", contactRow("bob@example.com"));
        action("contactListMenu", 9);
        // The To button opens the book for picking.
        mail.onItemAdded((unnamed.FocusableItem) field("toggleToButton"));
        select("contactList", contactRow("carol@example.com"));
        key(Canvas.FIRE);
        action("contactPickMenu", 33);
        // Recipients are joined with ';' in the order they were picked.
        assertEquals("bob@example.com;carol@example.com", ((TextInput) field("toField")).getText());
    }
}
