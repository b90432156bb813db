package ini.gui;

import static ini.gui.ProgramSupport.gateway;
import static ini.gui.ProgramSupport.key;
import static ini.gui.ProgramSupport.pick;
import static ini.gui.ProgramSupport.shown;
import static ini.gui.ProgramSupport.startProgram;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.EmulatorSupport.field;
import static unnamed.EmulatorSupport.fileRoot;
import static unnamed.EmulatorSupport.waitFor;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.DisplayItem;
import unnamed.FileEntry;
import unnamed.MenuList;
import unnamed.Messenger;
import unnamed.RmsStore;
import unnamed.SectionList;
import unnamed.TextArea;

/**
 * Reading mail from ItMobile.startApp against the gateway stand-in: mail opened from the main
 * screen's menu, folders, a folder's list, a mail with its truncated body and neighbours, and an
 * attachment saved to a folder.
 */
public class MailReadJobsTest {
    private static MessengerScreen main;
    private static MailScreen mail;
    private static File root;

    @BeforeClass
    public static void start() throws Exception {
        root = fileRoot("c/in");
        startProgram();
        main = ItMobile.getInstance().mainView;
        mail = ItMobile.getInstance().mailScreen;
        // the program shows the login form itself
        waitFor(() -> main.emailFields != null);
        // Only the first of the login form's email and password fields is filled.
        main.emailFields[0].setText("alice@example.com");
        main.passwordFields[0].setText("alice1");
        // Submits the form, then waits for the connection to be ready.
        main.onAction(main.loginMenu, (byte) 17);
        waitFor(() -> main.connectionReady);
        // the folders come with the sign-in
        waitFor(() -> ((Vector) field(mail, "folderOrder")).size() == 6);
    }

    @AfterClass
    public static void stop() {
        // Only the gateway is stopped here; the program is left as it is.
        gateway.stop();
    }

    /** Each job starts at the mail entry in the contact list's menu. */
    @Before
    public void openMail() throws Exception {
        // Opens mail from the contact menu and waits until a mail is listed, so select and paging
        // have a focus to move.
        main.onAction(main.contactMenu, (byte) 12);
        waitFor(() -> subjects().size() > 0);
    }

    private static void action(String menu, int id) throws Exception {
        mail.onAction((MenuList) field(mail, menu), (byte) id);
    }

    private static SectionList list(String name) throws Exception {
        return (SectionList) field(mail, name);
    }

    /** The rows' texts, top to bottom. */
    private static Vector rows(SectionList list) {
        Vector texts = new Vector();
        Vector items = list.getItems();
        for (int i = 0; i < items.size(); i++) {
            texts.addElement(((DisplayItem) items.elementAt(i)).getEntries().elementAt(1));
        }
        return texts;
    }

    /** The listed mails' subjects, top to bottom. */
    private static Vector subjects() throws Exception {
        Vector subjects = new Vector();
        Vector items = list("mailList").getItems();
        for (int i = 0; i < items.size(); i++) {
            // The subject is kept in the listed FileEntry's author field, which is why the helpers
            // compare author.
            subjects.addElement(listed(items.elementAt(i)).author);
        }
        return subjects;
    }

    private static FileEntry listed(Object item) throws Exception {
        return (FileEntry) ((Hashtable) field(mail, "mailsByItem")).get(item);
    }

    /** The header text and count of the box on screen. */
    private static String title(String box) throws Exception {
        // Joins the header text with its count suffix when there is one, e.g. "Inbox (2/5)", the
        // form the first test matches.
        Object b = field(mail, box);
        char[] count = (char[]) field(b, "suffixChars");
        return new String((char[]) field(b, "textChars")) + (count == null ? "" : new String(count));
    }

    private static FileEntry shownMail() throws Exception {
        // The mail on screen is found by selectedMailId through Messenger's item lookup.
        return Messenger.getInstance().getItemById((String) field(mail, "selectedMailId"));
    }

    private static String shownBody() throws Exception {
        // Row 2 of the mail view is the body's TextArea; its editor holds the text shown.
        return ((TextArea) ((unnamed.ScrollableItemList) field(mail, "mailView")).get(2)).editor.getText();
    }

    /** Moves the list's focus with the arrow keys onto the mail with this subject. */
    private static void select(String subject) throws Exception {
        SectionList mails = list("mailList");
        // One UP per listed mail reaches the top from any position; then DOWN runs until the
        // wanted subject has focus.
        for (int i = subjects().size(); i > 0; i--) {
            key(Canvas.UP);
        }
        while (!subject.equals(listed(mails.getSelected()).author)) {
            key(Canvas.DOWN);
        }
    }

    /** Puts a mail in alice's inbox through the stand-in's test endpoint. */
    private static void deliver(String subject, String body, String att) throws Exception {
        // An attachment, when given, is named by att and holds the text "attached"; the body goes
        // in the POST body.
        String q = "usn=alice@example.com&from=carol@example.com&fromName=Carol&subject=" + URLEncoder.encode(subject, "UTF-8")
                + (att == null ? "" : "&att=" + att + "&attText=attached");
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + gateway.port() + "/test/mail?" + q).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
    }

    private static boolean readOnStandIn(String subject) throws Exception {
        // Returns the read flag of the first inbox mail of alice with this subject, and false when
        // none is found.
        for (Object u : (List) field(gateway, "users")) {
            if (field(u, "usn").equals("alice@example.com")) {
                for (Object m : (List) field(((Map) field(u, "folders")).get("inbox"), "mails")) {
                    if (field(m, "subject").equals(subject)) {
                        return (Boolean) field(m, "read");
                    }
                }
            }
        }
        return false;
    }

    @Test
    public void mailOpensFromTheMainMenuWithFoldersAndCounts() throws Exception {
        assertEquals(ModeFlags.MODE_SINGLE, ItMobile.getInstance().fetchFlag);
        // Matches a header such as "Inbox (3/7)": the folder name, then two counts.
        assertTrue(title("mainBox"), title("mainBox").matches("Inbox \\(\\d+/\\d+\\)"));
        action("mainMenu", 12);
        assertEquals("[Inbox, Outbox, Junk email, Drafts, Sent items, Deleted items]", rows(list("folderList")).toString());
        // the sent items folder, picked as the select key does, has its own list
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        action("folderSelectMenu", 11);
        waitFor(() -> title("mainBox").equals("Sent items"));
    }

    @Test
    public void longFolderIsRefreshedAndPagedThrough() throws Exception {
        // Counted first, so the wait below can expect exactly 20 more.
        int before = subjects().size();
        for (int i = 0; i < 20; i++) {
            deliver("Note " + i, "text " + i, null);
        }
        action("mainMenu", 19);
        waitFor(() -> subjects().size() == before + 20);
        // The total after the slash must now count all listed mails.
        assertTrue(title("mainBox"), title("mainBox").endsWith("/" + (before + 20) + ")"));
        SectionList mails = list("mailList");
        // Five presses more than there are mails, so the focus surely stops at the first row.
        for (int i = 0; i < before + 25; i++) {
            key(Canvas.UP);
        }
        // the newest on top: notes sent in one second are ordered by when their list was read
        assertEquals(subjects().firstElement(), listed(mails.getSelected()).author);
        assertTrue(listed(mails.getSelected()).author.startsWith("Note "));
        for (int i = 0; i < before + 25; i++) {
            key(Canvas.DOWN);
        }
        assertEquals(subjects().lastElement(), listed(mails.getSelected()).author);
    }

    @Test
    public void mailIsReadWithTheRestOfItsBodyAndItsNeighbours() throws Exception {
        StringBuffer longText = new StringBuffer();
        while (longText.length() < 12000) {
            longText.append("line ").append(longText.length()).append('\n');
        }
        deliver("Long one", longText.toString(), null);
        action("mainMenu", 19);
        waitFor(() -> subjects().contains("Long one"));
        select("Long one");
        action("mainMenu", 1);
        waitFor(() -> shownMail().notes != null);
        assertEquals("Long one", shownMail().author);
        assertTrue(shownBody().startsWith("line 5\nline 12\n"));
        // The first fetch holds only part of the body.
        assertTrue(shownMail().notes.length() < longText.length());
        // Asks for the rest of the body; both the stored notes and the shown text must then equal
        // the full text.
        action("readMenu", 35);
        waitFor(() -> longText.toString().equals(shownMail().notes));
        waitFor(() -> shownBody().equals(longText.toString()));
        waitFor(() -> readOnStandIn("Long one"));
        // the next mail is the older one below it
        String id = shownMail().id;
        // Answer 1 moves to the next, older mail, and answer 0 moves back to the one just read.
        mail.onProgress2(1);
        waitFor(() -> !shownMail().id.equals(id) && shownMail().notes != null);
        mail.onProgress2(0);
        waitFor(() -> shownMail().id.equals(id));
    }

    @Test
    public void attachmentIsListedAndSavedToAFolder() throws Exception {
        deliver("With file", "see the file", "report.txt");
        action("mainMenu", 19);
        waitFor(() -> subjects().contains("With file"));
        select("With file");
        action("mainMenu", 1);
        waitFor(() -> shownMail().entries.size() == 1);
        // Each attachment entry is an array whose element 1 is its file name.
        assertEquals("report.txt", ((Object[]) shownMail().entries.elementAt(0))[1]);
        RmsStore.savePath("file:///");
        // Opens a file browser to choose the folder the attachment is saved to.
        action("readMenu", 39);
        FileBrowser browser = (FileBrowser) shown();
        pick(browser, "c/");
        pick(browser, "in/");
        Thread.sleep(300);
        browser.onAction(null, (byte) 4);
        File got = new File(root, "c/in/report.txt");
        // Done once report.txt holds the 8 bytes of "attached".
        waitFor(() -> got.exists() && got.length() == "attached".length());
    }
}
