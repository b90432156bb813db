/*
 * Drives the mail part of the UI on a MainCanvas. It lists the mails of the current folder, lists
 * folders to open or to move into, shows one mail, runs the compose form, and keeps an address
 * book that also serves as a recipient picker. User actions arrive in onAction as byte ids that
 * createMenus attaches to menu items. Server and roster events arrive through the listener
 * callbacks, which update the cached FileEntry and MailFolder objects and, when the matching view
 * is open, its rows. The Hashtable indices map rows to objects, and currentState with
 * previousState decides which view a callback or the Back key touches. Drafts and outbox are read
 * from RmsStore, while other folders come from Messenger and are synced through the
 * ConnectionManager client.
 */
package ini.gui;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import unnamed.Rect;
import unnamed.ActionCallback;
import unnamed.PhaseState;
import unnamed.ChannelListener;
import unnamed.ChatLineItem;
import unnamed.ConnectionManager;
import unnamed.Contact;
import unnamed.ContactListener;
import unnamed.DialogPanel;
import unnamed.DisplayItem;
import unnamed.EventSink;
import unnamed.TextFonts;
import unnamed.IconLabel;
import unnamed.ByteIndex;
import unnamed.IconTextItem;
import unnamed.ImageCache;
import unnamed.ImageTextItem;
import unnamed.ChatChannel;
import unnamed.ItemListener;
import unnamed.Listener;
import unnamed.FileEntry;
import unnamed.MailFolder;
import unnamed.MainCanvas;
import unnamed.MenuList;
import unnamed.MessageBox;
import unnamed.MessageBundle;
import unnamed.MessageListener;
import unnamed.MessageRow;
import unnamed.Messenger;
import unnamed.NotificationQueue;
import unnamed.PlatformInfo;
import unnamed.FocusableItem;
import unnamed.ProgressListener;
import unnamed.RgbColor;
import unnamed.RmsStore;
import unnamed.ScrollableItemList;
import unnamed.SectionList;
import unnamed.SoundManager;
import unnamed.Spacer;
import unnamed.StyledText;
import unnamed.TextArea;
import unnamed.TextInput;
import unnamed.Validator;
import unnamed.Widget;
import unnamed.WrappedTextBox;

/**
 * Mail screen: mail list, folders, mail view, compose form and address book.
 */
public final class MailScreen implements ChannelListener, ActionCallback, EventSink, Listener, ItemListener,
        ProgressListener, ContactListener, FormListener, ResultCallback, ScreenCallback, MessageListener
{
    // Compose modes.
    private static String MODE_NEW = "NEW";
    /**
     * saveMail stores these strings in FileEntry.subject, so a draft opened later reopens in the
     * same mode. openCompose lets only NEW and FORWARD edit recipients and only NEW edit the
     * subject.
     */
    private static String MODE_REPLY = "REPLY";
    private static String MODE_REPLY_ALL = "REPLYALL";
    private static String MODE_FORWARD = "FORWARD";

    // Screen states.
    private static byte STATE_NONE = -1;
    /**
     * currentState holds one of these. isInState answers false for all of them except STATE_NONE
     * unless the application is in mail mode, so event handlers leave the screen alone while
     * another mode owns the display.
     */
    private static byte STATE_VIEW_MAIL = 1;
    public static byte STATE_COMPOSE = 2;
    public static byte STATE_MAIL_LIST = 3;
    private static byte STATE_SELECT_FOLDER = 4;
    private static byte STATE_CONTACTS = 5;
    private static byte STATE_NEW_CONTACT = 6;
    private static byte STATE_EDIT_CONTACT = 7;
    /**
     * Set while a FileBrowser is on top. wasInState then looks at previousState so callbacks still
     * reach the compose form or mail view underneath, and restore uses previousState to decide
     * where to go back.
     */
    public static byte STATE_FILE_PICK = 8;
    private static byte STATE_FILE_PICK_ALT = 9;
    private static byte STATE_VIEW_CONTACT = 10;
    /**
     * When restore finds this state, it shows the selected mail again and starts downloading its
     * attachments.
     */
    public static byte STATE_ATTACH_DOWNLOAD = 11;

    // List modes; 0 shows check boxes.
    private static byte LOAD_NONE = 0;
    /**
     * In createMailItem and createContactItem, LOAD_REFRESH always drops the check boxes.
     * LOAD_FULL keeps them only while selection mode is already on, and 0 always adds them.
     */
    public static byte LOAD_REFRESH = 1;
    private static byte LOAD_FULL = 2;

    // Save codes for draft or send.
    public static byte SAVE_NONE = 0;
    /**
     * Passed to RmsStore.saveMail when a mail is sent, and used by loadMailList to read the outbox
     * back. Drafts use 0 both ways.
     */
    private static byte SAVE_SEND = 1;

    // Recipient fields.
    private static byte FIELD_TO = 0;
    /**
     * activeField takes one of these values. recipientFieldFor and recipientStateVector map them
     * to the Cc or Bcc field and vector, and any other value to the To field.
     */
    private static byte FIELD_CC = 1;
    private static byte FIELD_BCC = 2;

    /**
     * 2048 * 1024 = 2,097,152 bytes. Files larger than this cannot be attached in onResult, and
     * attachments larger than this are skipped by downloadAttachments and flagged by
     * checkAttachmentSizes.
     */
    private static int MAX_ATTACHMENT_BYTES = 2048 * 1024;
    /**
     * Colour passed to composeForm.setSeparator whenever the header rows of the compose form
     * change.
     */
    private static int ACCENT_COLOR = 5870788;
    private static int COLOR_WHITE = 0xffffff;
    /**
     * Body fetch budgets: 5 * 1024 = 5,120 bytes when free memory is below MEMORY_THRESHOLD (300 *
     * 1024 = 307,200 bytes), otherwise BUDGET_LARGE, 10,240 bytes.
     */
    private static int BUDGET_SMALL = 5 * 1024;
    private static int BUDGET_LARGE = 10 * 1024;
    private static int MEMORY_THRESHOLD = 300 * 1024;

    // Menus.
    private MenuList mainMenu;
    /**
     * Soft-key menu while the mail list shows check boxes. Its left key, id 6, asks to remove
     * every checked mail.
     */
    private MenuList selectionMenu;
    /**
     * Menu of the mail view. showMail and the body and attachment callbacks show or hide its
     * download, transfer, add-to-book and send items.
     */
    private MenuList readMenu;
    /**
     * Menu of the compose form. Its left key, id 7, sends the mail, and its Cancel item, id 22,
     * asks whether to save a draft.
     */
    private MenuList composeMenu;
    private MenuList folderSelectMenu;
    /**
     * folderSelectMenu opens the chosen folder, and moveMenu moves the selected or checked mails
     * into it. showFolders installs one of them depending on moveMode.
     */
    private MenuList moveMenu;
    private MenuList contactListMenu;
    /**
     * contactListMenu serves the plain address book and contactPickMenu the picker opened from a
     * recipient button. showAddressBook chooses between them by whether check boxes are shown.
     */
    private MenuList contactPickMenu;
    private MenuList addContactMenu;
    private MenuList modifyContactMenu;
    /**
     * Carries the Delete and Ok soft keys, ids 42 and 43. onAction handles them by sending a key
     * to the selected form field or ending its edit.
     */
    private MenuList attachmentMenu;

    // Menu item ids.
    private int cancelSubscriptionId;
    private int newMailId;
    private int replyId;
    private int replyAllId;
    private int forwardId;
    private int removeId;
    private int moveId;
    private int junkId;
    private int notJunkId;
    private int selectId;
    private int foldersId;
    private int refreshId;
    private int addressBookId;
    /**
     * Each menu adds its chat, mail and presence go-to items one after another. adjustMenuIndex
     * reaches the mail and presence items by adding 1 or 2 to the chat id, so that order must be
     * kept.
     */
    private int mainGoToChatId;
    private int mainGoToMailId;
    private int mainGoToPresenceId;
    private int downloadVersionId;
    private int disconnectId;
    private int selectionJunkId;
    private int selectionNotJunkId;
    private int selectionGoToChatId;
    private int selectionGoToMailId;
    private int selectionGoToPresenceId;
    private int downloadMailId;
    private int downloadAttachmentsId;
    private int cancelTransfersId;
    private int addToBookId;
    private int sendMessageId;
    private int readGoToChatId;
    private int readGoToMailId;
    private int readGoToPresenceId;
    private int addCcBccId;
    private int composeGoToChatId;
    private int composeGoToMailId;
    private int composeGoToPresenceId;
    private int pickGoToChatId;
    private int pickGoToMailId;
    private int pickGoToPresenceId;
    private int viewEditContactId;
    private int removeContactId;
    private int sendContactMessageId;
    private int viewInfoId;
    private int contactsGoToChatId;
    private int contactsGoToMailId;
    private int contactsGoToPresenceId;

    /**
     * Shared canvas. Every view sets canvas.gameState to its menu and calls setScreen with mainBox
     * or detailBox.
     */
    private MainCanvas canvas;
    /**
     * mainBox hosts the mail list and the address book. detailBox hosts folders, the mail view,
     * the compose form and the contact forms.
     */
    private MessageBox mainBox;
    private MessageBox detailBox;
    private SectionList mailList;
    private SectionList folderList;
    private SectionList contactList;
    /**
     * Rows of the mail view: 0 is a spacer, 1 the DialogPanel header, 2 the body TextArea.
     * Callbacks reach the header and body by these indexes.
     */
    private ScrollableItemList mailView;
    /**
     * Kept while the file browser or contact picker is on top, so openCompose with reopen set
     * shows the same form again. sendMail clears it.
     */
    private ScrollableItemList composeForm;
    /**
     * Menu icon of mainBox, saved in initMailboxes. loadMailList puts it back after the address
     * book has replaced it with its own icon.
     */
    private Image mailIcon = null;

    // Indices.
    private Hashtable mailsByItem;
    /**
     * Contact id to lower-cased note, or user name when the note is empty. This is the address a
     * checked contact adds to a recipient field.
     */
    private Hashtable contactAddresses;
    private Hashtable mailItemsById;
    /**
     * foldersByItem maps folder rows to MailFolder objects and folderItemsByFolder the reverse.
     * Both are filled by onAttributeEvent and searched linearly by folderById and folderByType.
     */
    private Hashtable foldersByItem;
    private Hashtable folderItemsByFolder;
    /**
     * contactItemsById maps contact id to row, and contactsByItem maps row to Contact. Rows store
     * their contact id as text so later lookups can go from row to id.
     */
    private Hashtable contactItemsById;
    private Hashtable contactsByItem;

    /**
     * Text shown in an empty ordinary folder. onRemoveAll and onKeyValue replace it with error
     * text and onEndElement with MailFolderEmpty; loadFolder sets it back to LoadingMails.
     */
    private String loadingText = MessageBundle.getText("LoadingMails");
    private String toLabel = MessageBundle.getText("To");
    private String ccLabel = MessageBundle.getText("Cc");
    private String bccLabel = MessageBundle.getText("Bcc");
    private String subjectLabel = MessageBundle.getText("Subject");
    private String fileLabel = MessageBundle.getText("File");

    /**
     * Id of the mail last opened through findMailByItem. Asynchronous callbacks compare their mail
     * id with it before changing the mail view or the compose form.
     */
    private String selectedMailId;
    /**
     * Id of the contact being edited. addContact fills the form only for this id, and id 31 sends
     * the update under it.
     */
    private String contactId = "";
    /**
     * False until initMailboxes has built both boxes. showMailScreen and onUpdate build them first
     * when needed.
     */
    private boolean initialized = false;
    /**
     * onUpdate leaves this false when the inbox arrives outside mail mode. The next reloadMails
     * then marks the current folder stale and reloads it.
     */
    private boolean canRefresh = true;
    /**
     * True until onUpdate receives the first folder. While it is true, updateMenus hides every
     * mail action, because there is nothing to act on yet.
     */
    private boolean fullMenus = true;
    private short currentState = (short) MailScreen.STATE_MAIL_LIST;
    public short previousState = (short) MailScreen.STATE_MAIL_LIST;
    private int canvasWidth;
    /**
     * Directory chosen in the file browser for attachment downloads. restore starts the downloads
     * when it is set and clears it afterwards.
     */
    private String saveDir = null;
    /**
     * Sent with each mail through the client's sendMail call.
     */
    private boolean requestReceipt = true;
    /**
     * Set when the directory browser is cancelled, so that restore shows the mail once more.
     */
    private boolean pendingReopen = false;
    /**
     * Recomputed before each body fetch from Runtime.freeMemory as BUDGET_SMALL or BUDGET_LARGE.
     */
    private long freeMemoryBudget;
    /**
     * Id of the open folder, compared with MailFolder.parentName. PARENT_TRASH stands for drafts
     * and PARENT_ROOT for the outbox. It stays null until the first inbox arrives.
     */
    public String currentFolderId;
    /**
     * Folders in the order onAttributeEvent inserts them at their indexes. showFolders lists them
     * in this order.
     */
    private Vector folderOrder = null;
    // Mails whose body was truncated while reading.
    private Vector downloadIds = null;
    /**
     * True while mail rows carry check boxes. createMailItem sets it from the list mode, and empty
     * lists and moves reset it.
     */
    private boolean multiSelectMode = false;
    /**
     * While true, showFolders offers destination folders, and choosing one moves the mails instead
     * of opening the folder.
     */
    private boolean moveMode = false;
    /**
     * Address book filter. Its text is applied in onToggle and reloadFromFilter, and shown in
     * brackets as the status text.
     */
    private TextInput filterInput;

    // Buttons that open the address book for a recipient field.
    private IconLabel toggleToButton;
    private IconLabel toggleCcButton;
    private IconLabel toggleBccButton;

    // First element is "1" when the field was edited by hand; the rest are the picked addresses.
    private Vector toChanged = null;
    private Vector ccChanged = null;
    private Vector bccChanged = null;
    private Vector contacts = null;
    /**
     * Recipient field the contact picker is working on: FIELD_TO, FIELD_CC or FIELD_BCC.
     */
    private byte activeField = 0;
    /**
     * Set after loadContactList has run. onMessage clears it so the next display rebuilds the
     * rows.
     */
    private boolean contactsLoaded = false;
    /**
     * True while contact rows carry check boxes, that is, while the address book is used as a
     * recipient picker.
     */
    private boolean contactSelectMode = false;

    // Compose fields.
    private TextInput toField;
    private TextInput ccField;
    private TextInput bccField;
    private TextInput subjectField;
    private TextArea bodyField;
    private String composeMode;
    /**
     * When true, Cc and Bcc rows sit at indexes 3 to 6, which shifts every later row. sendMail
     * adds Cc and Bcc to the header only then.
     */
    private boolean ccBccShown;
    private FileEntry currentMail;
    /**
     * currentMail and currentFromDraft are kept with composeMode so the compose form can be
     * rebuilt or reopened with the same arguments.
     */
    private boolean currentFromDraft;
    private Object[] attachmentRows = null;
    // Single attachment: name and path.
    private String[] attachment = null;
    /**
     * Width of the recipient and subject fields: the canvas menu width minus the contact button
     * icon width. onProgress2 recomputes it on layout change.
     */
    private int fieldWidth;
    /**
     * Horizontal inset for fields: half the gap between full and menu width, for example (240 -
     * 220) / 2 = 10.
     */
    private int leftInset;
    private int rightInset;
    private StyledText okCommand;
    private StyledText deleteCommand;
    /**
     * Id of the draft or outbox mail opened for editing. saveMail and sendMail reuse that entry
     * only while the selected row still has this id.
     */
    private String pendingDraftId = "";
    /**
     * True after showMail. The add-contact Back key and submit then return to the mail instead of
     * the address book.
     */
    private boolean returnToMail = false;

    /**
     * Builds menus and the filter field, wires the three contact buttons and registers for mail,
     * chat and notification events. The boxes and lists are created later by initMailboxes, when
     * the screen is first used.
     */
    public MailScreen()
    {
        canvas = ItMobile.getMainCanvas();
        // canvas must be set first, because resetState reads its menu width.
        resetState();
        createMenus();
        DialogPanel.setLabels(MessageBundle.getText("From") + ": ", toLabel + ": ", ccLabel + ": ",
                subjectLabel + ": ", MessageBundle.getText("Date") + ": ", fileLabel + ": ");
        filterInput = new TextInput("", 0, 1, this);
        filterInput.requireSubmit();
        // The three buttons share one icon. Pressing one calls onItemAdded, which opens the picker
        // for the matching field.
        toggleToButton = new IconLabel("", ImageCache.load("/nowlmcontact_icon.png"), 1, false, false);
        toggleToButton.setListener(this);
        toggleCcButton = new IconLabel("", ImageCache.load("/nowlmcontact_icon.png"), 1, false, false);
        toggleCcButton.setListener(this);
        toggleBccButton = new IconLabel("", ImageCache.load("/nowlmcontact_icon.png"), 1, false, false);
        toggleBccButton.setListener(this);
        // Registers with Messenger for mail and chat events, and with NotificationQueue for the
        // go-to commands 100 and 101 handled in onProgress2.
        Messenger.getInstance().addListener(this);
        Messenger.getInstance().addChatListener(this);
        NotificationQueue.instance.addListener(this);
    }

    public final void setRequestReceipt(boolean requestReceipt)
    {
        this.requestReceipt = requestReceipt;
    }

    /**
     * Puts every flag, state value and recipient vector back to a fresh-session value. Boxes and
     * Hashtables are left to clear and initMailboxes.
     */
    public final void resetState()
    {
        canRefresh = true;
        initialized = false;
        currentFolderId = null;
        selectedMailId = "";
        contactId = "";
        currentState = (short) STATE_MAIL_LIST;
        previousState = (short) STATE_MAIL_LIST;
        canvasWidth = canvas.getMenuWidth();
        loadingText = MessageBundle.getText("LoadingMails");
        fullMenus = true;
        folderOrder = new Vector();
        downloadIds = new Vector();
        multiSelectMode = false;
        moveMode = false;
        toChanged = new Vector();
        // Each recipient vector keeps the hand-edited flag in slot 0 and addresses from slot 1.
        // Loops over them start at 1, so slot 0 must always exist.
        toChanged.addElement("");
        ccChanged = new Vector();
        ccChanged.addElement("");
        bccChanged = new Vector();
        bccChanged.addElement("");
        contacts = null;
        activeField = 0;
        contactsLoaded = false;
        contactSelectMode = false;
        composeMode = "";
        ccBccShown = false;
        currentMail = null;
        currentFromDraft = false;
    }

    /**
     * Disposes the list views and empties the folder and mail indices. With initialized false, the
     * next showMailScreen rebuilds the boxes and reloads.
     */
    public final void clear()
    {
        initialized = false;
        canRefresh = true;
        if (mailList != null)
        {
            mailList.dispose();
            mailList = null;
        }
        if (folderList != null)
        {
            folderList.dispose();
            folderList = null;
        }
        if (folderItemsByFolder != null)
        {
            folderItemsByFolder.clear();
        }
        if (mailItemsById != null)
        {
            mailItemsById.clear();
        }
        if (foldersByItem != null)
        {
            foldersByItem.clear();
        }
    }

    public final void setStatus(ByteIndex icon, String text)
    {
        // Does nothing until initMailboxes has created mainBox.
        if (mainBox != null)
        {
            mainBox.primaryItem = icon;
            mainBox.setStatusText(text);
        }
    }

    public final boolean hasFolder()
    {
        // currentFolderId stays null until the first inbox arrives in onUpdate.
        return currentFolderId != null;
    }

    /**
     * Every view test in this class goes through here. While fetchFlag is not MODE_SINGLE,
     * callbacks see no open mail view and leave the UI alone.
     */
    public final boolean isInState(short state)
    {
        // Outside mail mode only STATE_NONE matches.
        if (ItMobile.getInstance().fetchFlag != ModeFlags.MODE_SINGLE)
        {
            return state == STATE_NONE;
        }
        return state == currentState;
    }

    /**
     * Creates detailBox with the true flag and mainBox without it, lets ItMobile style both, and
     * starts empty folder indices.
     */
    private void initMailboxes()
    {
        initialized = true;
        detailBox = new MessageBox(true);
        detailBox.controller = this;
        ItMobile.styleMailScreen(detailBox);
        mainBox = new MessageBox();
        mainBox.controller = this;
        ItMobile.styleMailScreen(mainBox);
        mailIcon = mainBox.menuIcon;
        foldersByItem = new Hashtable();
        folderItemsByFolder = new Hashtable();
        // Registers the outbox and drafts with Messenger under the fixed ids PARENT_ROOT and
        // PARENT_TRASH. Their names come from folderDisplayName with an empty type, which falls
        // through to the id checks.
        String outboxName = folderDisplayName("", MailFolder.PARENT_ROOT);
        Messenger.getInstance().putContact(null, MailFolder.PARENT_ROOT, outboxName, outboxName);
        String draftsName = folderDisplayName("", MailFolder.PARENT_TRASH);
        Messenger.getInstance().putContact(null, MailFolder.PARENT_TRASH, draftsName, draftsName);
    }

    /**
     * Rebuilds the mail list of currentFolderId from scratch and installs it in mainBox with
     * title, status and menus. listMode decides through createMailItem whether rows get check
     * boxes.
     */
    private void loadMailList(byte listMode)
    {
        if (mailList != null)
        {
            mailList.dispose();
            mailList = null;
        }
        // Asks for a collection after dropping the old list, so its rows can be reclaimed before
        // the new ones are built.
        System.gc();
        ScrollableItemList listForm = new ScrollableItemList(null, false, false, (byte) 1, false);
        mailList = new SectionList(null, null, true);
        mailList.setListener(this);
        mailList.addSection("", "", false);
        Vector mails;
        // Drafts and outbox come from RmsStore with save codes 0 and SAVE_SEND. Any other folder
        // comes from the Messenger cache filled by addDetailed.
        if (currentFolderId != null && currentFolderId.equals(MailFolder.PARENT_TRASH))
        {
            mails = RmsStore.loadSavedMails(Messenger.getInstance().getUserName(), (byte) 0, MailFolder.PARENT_TRASH);
        }
        else if (currentFolderId != null && currentFolderId.equals(MailFolder.PARENT_ROOT))
        {
            mails = RmsStore.loadSavedMails(Messenger.getInstance().getUserName(), SAVE_SEND, MailFolder.PARENT_ROOT);
        }
        else
        {
            mails = Messenger.getInstance().getGroupMembers(currentFolderId);
        }
        mailsByItem = new Hashtable();
        mailItemsById = new Hashtable();
        if (mails != null)
        {
            // Each row is registered in both directions, so findMail can go from id to row and the
            // list listener from row to mail.
            for (int i = 0; i < mails.size(); i++)
            {
                FileEntry mail = (FileEntry) mails.elementAt(i);
                DisplayItem item = createMailItem(mail, true, listMode);
                item.setFocus(false);
                mailsByItem.put(item, mail);
                mailItemsById.put(mail.id, item);
                mailList.add("", item);
            }
        }
        // With mails, the form holds the SectionList as its only row. Otherwise it holds a Spacer
        // plus a text box. onNodeEvent, onEndElement and onKeyValue rely on this layout when they
        // swap one for the other.
        if (mailsByItem.size() != 0)
        {
            mailList.refresh();
            listForm.add(mailList, true, true, 0, 0);
            listForm.finishLayout();
        }
        else
        {
            listForm.add(new Spacer(), true, false, 0, 0);
            Vector lines = new Vector();
            // Drafts and outbox are read locally, so an empty result really means empty. Ordinary
            // folders may still be syncing, so they show loadingText.
            if (isSpecialFolder(currentFolderId))
            {
                lines.addElement(MessageBundle.getText("MailFolderEmpty"));
            }
            else
            {
                lines.addElement(loadingText);
            }
            listForm.add(new WrappedTextBox(null, lines, new RgbColor(0, 0, 0), new RgbColor(255, 255, 255),
                    new RgbColor(255, 255, 255), new RgbColor(255, 255, 255)), true, true, 0, 0);
            multiSelectMode = false;
            // Menus are left untouched while PhaseState is 18, the same test updateMenus and
            // removeMailItem make.
            if (PhaseState.getInstance().current != 18)
            {
                updateMenus();
            }
        }
        mainBox.setContent(listForm);
        mainBox.menuIcon = mailIcon;
        String state = RmsStore.getState();
        // The stored presence state picks the status icon, with 0 when nothing is stored.
        // parseByte fails on text that is not a byte.
        mainBox.primaryItem = ImageCache.statusIcon(state != null ? Byte.parseByte(state) : (byte) 0);
        mainBox.secondaryItem = null;
        // The status line shows the messenger display name, or the session user name when there is
        // none.
        if (Messenger.getInstance().getDisplayName() != null)
        {
            mainBox.setStatusText(Messenger.getInstance().getDisplayName());
        }
        else
        {
            mainBox.setStatusText(Messenger.getInstance().getSession((byte) 0).getUserName());
        }
        updateTitle();
    }

    /**
     * Finds the row by mail id, then the FileEntry. With open set it goes through findMailByItem,
     * which also marks the mail read, may request its body and sets selectedMailId. Returns null
     * for an id without a row.
     */
    private FileEntry findMail(String mailId, boolean open)
    {
        DisplayItem item;
        if ((item = (DisplayItem) mailItemsById.get(mailId)) != null)
        {
            if (open)
            {
                return findMailByItem(item, true);
            }
            return (FileEntry) mailsByItem.get(item);
        }
        return null;
    }

    // Shows the folder name and, for ordinary folders, the unread/total count.
    private void updateTitle()
    {
        // Drafts and outbox show only their name, without counts.
        if (isSpecialFolder(currentFolderId))
        {
            mainBox.setTitle(folderTitle());
            mainBox.setSubtitle(null);
            return;
        }
        MailFolder folder;
        // Sent items show no unread count either.
        if ((folder = folderById(currentFolderId)) != null && folder.folderName.equals(MailFolder.FOLDER_SENT))
        {
            mainBox.setTitle(folderTitle());
            mainBox.setSubtitle(null);
            return;
        }
        // Counts unmarked mails as unread. For example, 5 mails with 2 unmarked give the subtitle
        // " (2/5)".
        int unread = 0;
        int total = 0;
        Vector mails;
        if ((mails = Messenger.getInstance().getGroupMembers(currentFolderId)) != null)
        {
            total = mails.size();
            for (int i = 0; i < total; i++)
            {
                if (!((FileEntry) mails.elementAt(i)).marked)
                {
                    unread++;
                }
            }
        }
        mainBox.setTitle(folderTitle());
        mainBox.setSubtitle(" (" + String.valueOf(unread) + "/" + String.valueOf(total) + ")");
    }

    /**
     * Shows only the actions that fit the current folder and list. Nothing changes while
     * PhaseState is 18.
     */
    private void updateMenus()
    {
        if (PhaseState.getInstance().current != 18)
        {
            // fullMenus stays true until the first folder arrives, so every mail action and the
            // left key are hidden. Afterwards New mail, Folders, Refresh and Address book are
            // shown.
            if (fullMenus)
            {
                mainMenu.hideItem(replyId);
                mainMenu.hideItem(replyAllId);
                mainMenu.hideItem(forwardId);
                mainMenu.hideItem(removeId);
                mainMenu.hideItem(moveId);
                mainMenu.hideItem(junkId);
                mainMenu.hideItem(notJunkId);
                mainMenu.hideItem(selectId);
                mainMenu.hideItem(newMailId);
                mainMenu.hideItem(foldersId);
                mainMenu.hideItem(refreshId);
                mainMenu.hideItem(addressBookId);
                mainMenu.leftItem = null;
            }
            else
            {
                mainMenu.showItem(newMailId);
                mainMenu.showItem(foldersId);
                mainMenu.showItem(refreshId);
                mainMenu.showItem(addressBookId);
            }
            // Without a loaded list nothing else changes. An empty list goes through
            // resetMenusEmpty.
            if (mailsByItem != null)
            {
                if (mailsByItem.size() > 0)
                {
                    // Local drafts and outbox can only be removed. Reply, forward, move, select
                    // and junk make sense only for server mail.
                    if (isSpecialFolder(currentFolderId))
                    {
                        mainMenu.hideItem(replyId);
                        mainMenu.hideItem(replyAllId);
                        mainMenu.hideItem(forwardId);
                        mainMenu.hideItem(moveId);
                        mainMenu.hideItem(selectId);
                        mainMenu.hideItem(notJunkId);
                        mainMenu.hideItem(junkId);
                        mainMenu.showItem(removeId);
                    }
                    else
                    {
                        mainMenu.showItem(replyId);
                        mainMenu.showItem(replyAllId);
                        mainMenu.showItem(forwardId);
                        mainMenu.showItem(removeId);
                        mainMenu.showItem(moveId);
                        updateJunkMenus();
                        mainMenu.showItem(selectId);
                    }
                    // The Open left key appears only when there is a row to open, which sends id 1
                    // to onAction.
                    mainMenu.leftItem = new StyledText(null, MessageBundle.getText("Open"), null, null,
                            (byte) -1, (byte) 1);
                    return;
                }
                resetMenusEmpty();
            }
        }
    }

    /**
     * Hides every action that needs a selected mail and clears the left key. Used when a folder
     * turns out empty or fails to sync.
     */
    private void resetMenusEmpty()
    {
        mainMenu.hideItem(replyId);
        mainMenu.hideItem(replyAllId);
        mainMenu.hideItem(forwardId);
        mainMenu.hideItem(removeId);
        mainMenu.hideItem(moveId);
        mainMenu.hideItem(junkId);
        mainMenu.hideItem(notJunkId);
        mainMenu.hideItem(selectId);
        mainMenu.leftItem = null;
    }

    /**
     * Hides all three go-to items of the six menus that have them, and gives the four
     * soft-key-only menus their Back key again. resetItem is then called on each chat go-to item
     * and on item 0 of the soft-key menus.
     */
    private void resetGoToItems()
    {
        composeMenu.hideItem(composeGoToChatId);
        composeMenu.hideItem(composeGoToMailId);
        composeMenu.hideItem(composeGoToPresenceId);
        mainMenu.hideItem(mainGoToChatId);
        mainMenu.hideItem(mainGoToMailId);
        mainMenu.hideItem(mainGoToPresenceId);
        selectionMenu.hideItem(selectionGoToChatId);
        selectionMenu.hideItem(selectionGoToMailId);
        selectionMenu.hideItem(selectionGoToPresenceId);
        readMenu.hideItem(readGoToChatId);
        readMenu.hideItem(readGoToMailId);
        readMenu.hideItem(readGoToPresenceId);
        contactPickMenu.hideItem(pickGoToChatId);
        contactPickMenu.hideItem(pickGoToMailId);
        contactPickMenu.hideItem(pickGoToPresenceId);
        contactListMenu.hideItem(contactsGoToChatId);
        contactListMenu.hideItem(contactsGoToMailId);
        contactListMenu.hideItem(contactsGoToPresenceId);
        folderSelectMenu.rightItem = new StyledText(null, MessageBundle.getText("Back"), null, null, (byte) -1,
                (byte) 22);
        moveMenu.rightItem = new StyledText(null, MessageBundle.getText("Back"), null, null, (byte) -1, (byte) 22);
        addContactMenu.rightItem = new StyledText(null, MessageBundle.getText("Back"), null, null, (byte) -1,
                (byte) 22);
        modifyContactMenu.rightItem = new StyledText(null, MessageBundle.getText("Back"), null, null, (byte) -1,
                (byte) 22);
        composeMenu.resetItem(composeGoToChatId);
        mainMenu.resetItem(mainGoToChatId);
        selectionMenu.resetItem(selectionGoToChatId);
        readMenu.resetItem(readGoToChatId);
        contactPickMenu.resetItem(pickGoToChatId);
        contactListMenu.resetItem(contactsGoToChatId);
        folderSelectMenu.resetItem(0);
        moveMenu.resetItem(0);
        addContactMenu.resetItem(0);
        modifyContactMenu.resetItem(0);
    }

    // Selects the go-to item that matches the current notification type.
    private static void adjustMenuIndex(MenuList menu, int index)
    {
        // kind 0 keeps the chat item, 1 selects the mail item right after it and 2 the presence
        // item two after. For a chat item at position p, kind 2 selects p + 2.
        if (NotificationQueue.instance.current.kind == 1)
        {
            index++;
        }
        else if (NotificationQueue.instance.current.kind == 2)
        {
            index += 2;
        }
        menu.selectItem(index);
    }

    /**
     * Returns the row for a mail, reusing the existing row when isNew is false. As a side effect
     * it sets multiSelectMode from listMode, so building a list decides the selection mode.
     */
    private DisplayItem createMailItem(FileEntry mail, boolean isNew, byte listMode)
    {
        DisplayItem existing = null;
        if (!isNew)
        {
            existing = (DisplayItem) mailItemsById.get(mail.id);
        }
        boolean checked = false;
        DisplayItem item;
        if (existing != null)
        {
            item = existing;
            // When an existing row is reused, its check box state is carried over, so a refresh
            // keeps the user's selection.
            if (existing.getContent() != null)
            {
                checked = ((IconTextItem) item.getContent()).isChecked();
            }
        }
        else
        {
            // New rows use the two extra images of mainBox.
            item = new MessageRow(true, 2, mainBox.extraImage1, mainBox.extraImage2);
        }
        // listMode 0 always adds a check box. LOAD_FULL adds one only if selection mode is already
        // on. LOAD_REFRESH never does. For example, LOAD_FULL with multiSelectMode false clears
        // the content and leaves selection mode off.
        if (listMode != 0 && (listMode != LOAD_FULL || !multiSelectMode))
        {
            multiSelectMode = false;
            item.setContent(null);
        }
        else
        {
            multiSelectMode = true;
            IconTextItem checkBox = new IconTextItem(null, 1, 20, TextFonts.SIZE_SMALL_PLAIN);
            checkBox.normalColor = COLOR_WHITE;
            checkBox.setFramed(true);
            checkBox.setChecked(checked);
            item.setContent(checkBox);
        }
        fillMailItem(item, mail);
        return item;
    }

    /**
     * Fills a row in two parts. The entries are: read flag "0" or "1", contact icon, short date
     * and sender text. The children are: status icon, size text and subject. currentFolderId must
     * name a folder known to folderById, because its result is used without a null test.
     */
    private void fillMailItem(DisplayItem item, FileEntry mail)
    {
        Vector info = new Vector();
        info.addElement(mail.marked ? "0" : "1");
        Contact contact = null;
        String address = mail.description;
        MailFolder folder;
        // In drafts and outbox the icon follows the recipients, held in title. In sent items it
        // follows category. Elsewhere it follows the sender address in description.
        if (!(folder = folderById(currentFolderId)).parentName.equals(MailFolder.PARENT_ROOT)
                && !folder.parentName.equals(MailFolder.PARENT_TRASH))
        {
            if (folder.folderName.equals(MailFolder.FOLDER_SENT))
            {
                address = mail.category;
            }
        }
        else
        {
            address = mail.title;
        }
        ByteIndex icon;
        if (address != null)
        {
            // More than one ';'-separated address gets the group icon from the contact sheet. A
            // single address gets the icon of the contact found for it, or the icon for no
            // contact.
            if (Rect.split(address, ';').length != 1)
            {
                icon = new ByteIndex(ImageCache.CONTACT_SHEET, 9);
            }
            else
            {
                contact = Messenger.getInstance().getSession((byte) 0).findByUserName(address);
                icon = ImageCache.contactIcon(contact);
            }
        }
        else
        {
            icon = ImageCache.contactIcon(contact);
        }
        info.addElement(icon);
        info.addElement(mail.getShortDate());
        String sender;
        // Sender text falls back step by step: category, then description. Local mails (optionA)
        // show their recipients instead, and the deleted items folder shows the display name of
        // the sender address.
        if ((sender = mail.category != null ? mail.category : "").equals(""))
        {
            sender = mail.description != null ? mail.description : "";
        }
        if (mail.optionA)
        {
            sender = mail.title != null ? mail.title : "";
        }
        if (folderById(currentFolderId).folderName.equals(MailFolder.FOLDER_DELETED))
        {
            sender = mail.description != null ? displayNameFor(mail.description) : "";
        }
        info.addElement(sender);
        item.setEntries(info);
        Vector lines = new Vector();
        // The status icon combines read state (marked) with the attachment flag (modified), giving
        // four images.
        if (mail.marked)
        {
            if (mail.modified)
            {
                lines.addElement(ImageCache.load("/readmailatt_icon.png"));
            }
            else
            {
                lines.addElement(ImageCache.load("/readmail_icon.png"));
            }
        }
        else if (mail.modified)
        {
            lines.addElement(ImageCache.load("/unreadmailatt_icon.png"));
        }
        else
        {
            lines.addElement(ImageCache.load("/unreadmail_icon.png"));
        }
        lines.addElement(mail.getSizeText());
        // An empty or missing subject shows the NoSubject text.
        lines.addElement(mail.author != null && !mail.author.equals("") ? mail.author
                : MessageBundle.getText("NoSubject"));
        item.setChildren(lines);
    }

    /**
     * Builds all menus once. In each addItem call the last byte is the action id that onAction
     * receives, and the returned ids are kept so items can be shown or hidden later.
     */
    private void createMenus()
    {
        mainMenu = new MenuList(this);
        newMailId = mainMenu.addItem(null, MessageBundle.getText("NewMail"), new ByteIndex(ImageCache.MAIL_SHEET, 0),
                new ByteIndex(ImageCache.KEY_SHEET, 0), (byte) 1, (byte) 9);
        replyId = mainMenu.addItem(null, MessageBundle.getText("Reply"), new ByteIndex(ImageCache.MAIL_SHEET, 9),
                new ByteIndex(ImageCache.KEY_SHEET, 2), (byte) 3, (byte) 2);
        replyAllId = mainMenu.addItem(null, MessageBundle.getText("ReplyAll"), new ByteIndex(ImageCache.MAIL_SHEET, 8),
                new ByteIndex(ImageCache.KEY_SHEET, 3), (byte) 4, (byte) 3);
        forwardId = mainMenu.addItem(null, MessageBundle.getText("Forward"), new ByteIndex(ImageCache.MAIL_SHEET, 10),
                new ByteIndex(ImageCache.KEY_SHEET, 4), (byte) 5, (byte) 4);
        removeId = mainMenu.addItem(null, MessageBundle.getText("Remove"), new ByteIndex(ImageCache.MENU_SHEET, 13),
                null, (byte) -1, (byte) 6);
        moveId = mainMenu.addItem(null, MessageBundle.getText("Move"), new ByteIndex(ImageCache.MAIL_SHEET, 1), null,
                (byte) -1, (byte) 10);
        junkId = mainMenu.addItem(null, MessageBundle.getText("Junk"), new ByteIndex(ImageCache.MAIL_SHEET, 15), null,
                (byte) -1, (byte) 36);
        notJunkId = mainMenu.addItem(null, MessageBundle.getText("NotJunk"), new ByteIndex(ImageCache.MAIL_SHEET, 16),
                null, (byte) -1, (byte) 37);
        selectId = mainMenu.addItem(null, MessageBundle.getText("Select"), new ByteIndex(ImageCache.MAIL_SHEET, 2),
                null, (byte) -1, (byte) 11);
        foldersId = mainMenu.addItem(null, MessageBundle.getText("Folders"), new ByteIndex(ImageCache.MAIL_SHEET, 3),
                null, (byte) -1, (byte) 12);
        refreshId = mainMenu.addItem(null, MessageBundle.getText("RefreshContacts"),
                new ByteIndex(ImageCache.MENU_SHEET, 6), null, (byte) -1, (byte) 19);
        addressBookId = mainMenu.addItem(null, MessageBundle.getText("AddBook"),
                new ByteIndex(ImageCache.MAIL_SHEET, 4), null, (byte) -1, (byte) 13);
        mainGoToChatId = mainMenu.addItem(null, MessageBundle.getText("GoToMsg"),
                new ByteIndex(ImageCache.MAIL_SHEET, 5), new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
        mainGoToMailId = mainMenu.addItem(null, MessageBundle.getText("GoToMsg"),
                new ByteIndex(ImageCache.MAIL_SHEET, 11), new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
        mainGoToPresenceId = mainMenu.addItem(null, MessageBundle.getText("GoToMsg"),
                new ByteIndex(ImageCache.MENU_SHEET, 18), new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
        mainMenu.addItem(null, MessageBundle.getText("Config"), new ByteIndex(ImageCache.MENU_SHEET, 0), null,
                (byte) -1, (byte) 15);
        mainMenu.addItem(null, MessageBundle.getText("Services"), new ByteIndex(ImageCache.MENU_SHEET, 1),
                new ByteIndex(ImageCache.KEY_SHEET, 10), (byte) 10, (byte) 16);
        cancelSubscriptionId = mainMenu.addItem(null, MessageBundle.getText("CancelAutoSuscription"),
                new ByteIndex(ImageCache.MENU_SHEET, 24), null, (byte) -1, (byte) 41);
        downloadVersionId = mainMenu.addItem(null, MessageBundle.getText("DownloadNewVersion"),
                new ByteIndex(ImageCache.MENU_SHEET, 19), null, (byte) -1, (byte) 38);
        disconnectId = mainMenu.addItem(null, MessageBundle.getText("Disconnect"),
                new ByteIndex(ImageCache.MENU_SHEET, 3), null, (byte) -1, (byte) 17);
        mainMenu.addItem(null, MessageBundle.getText("Exit"), new ByteIndex(ImageCache.MENU_SHEET, 2), null,
                (byte) -1, (byte) 18);
        mainMenu.leftItem = new StyledText(null, MessageBundle.getText("Open"), null, null, (byte) -1,
                (byte) 1);
        // These items start hidden. Junk, go-to, new version, disconnect and subscription items
        // are shown by later events.
        mainMenu.hideItem(junkId);
        mainMenu.hideItem(notJunkId);
        mainMenu.hideItem(mainGoToChatId);
        mainMenu.hideItem(mainGoToMailId);
        mainMenu.hideItem(mainGoToPresenceId);
        mainMenu.hideItem(downloadVersionId);
        mainMenu.hideItem(disconnectId);
        mainMenu.hideItem(cancelSubscriptionId);
        String autoSubscription;
        // The cancel-subscription item is shown only when the stored flag reads "true".
        if ((autoSubscription = RmsStore.loadAutoSuscription()).equals("true"))
        {
            mainMenu.showItem(cancelSubscriptionId);
        }

        // Check-box mode: Move, Junk or Not junk, go-to items and Cancel. Remove is the left key.
        selectionMenu = new MenuList(this);
        selectionMenu.addItem(null, MessageBundle.getText("Move"), new ByteIndex(ImageCache.MAIL_SHEET, 1), null,
                (byte) -1, (byte) 10);
        selectionJunkId = selectionMenu.addItem(null, MessageBundle.getText("Junk"),
                new ByteIndex(ImageCache.MAIL_SHEET, 15), null, (byte) -1, (byte) 36);
        selectionNotJunkId = selectionMenu.addItem(null, MessageBundle.getText("NotJunk"),
                new ByteIndex(ImageCache.MAIL_SHEET, 16), null, (byte) -1, (byte) 37);
        selectionGoToChatId = selectionMenu.addItem(null, MessageBundle.getText("GoToMsg"),
                new ByteIndex(ImageCache.MAIL_SHEET, 5), new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
        selectionGoToMailId = selectionMenu.addItem(null, MessageBundle.getText("GoToMsg"),
                new ByteIndex(ImageCache.MAIL_SHEET, 11), new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
        selectionGoToPresenceId = selectionMenu.addItem(null, MessageBundle.getText("GoToMsg"),
                new ByteIndex(ImageCache.MENU_SHEET, 18), new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
        selectionMenu.addItem(null, MessageBundle.getText("Cancel"), new ByteIndex(ImageCache.MENU_SHEET, 2), null,
                (byte) -1, (byte) 22);
        selectionMenu.leftItem = new StyledText(null, MessageBundle.getText("Remove"), null, null, (byte) -1,
                (byte) 6);
        selectionMenu.hideItem(selectionJunkId);
        selectionMenu.hideItem(selectionNotJunkId);
        selectionMenu.hideItem(selectionGoToChatId);
        selectionMenu.hideItem(selectionGoToMailId);
        selectionMenu.hideItem(selectionGoToPresenceId);

        // Mail view: reply, download rest, reply all, forward, attachments, transfers, add to
        // book, remove, chat send and go-to items. Close is the left key.
        readMenu = new MenuList(this);
        readMenu.addItem(null, MessageBundle.getText("Reply"), new ByteIndex(ImageCache.MAIL_SHEET, 9),
                new ByteIndex(ImageCache.KEY_SHEET, 2), (byte) 3, (byte) 2);
        downloadMailId = readMenu.addItem(null, MessageBundle.getText("DownloadMail"),
                new ByteIndex(ImageCache.MAIL_SHEET, 14), new ByteIndex(ImageCache.KEY_SHEET, 7), (byte) 8, (byte) 35);
        readMenu.addItem(null, MessageBundle.getText("ReplyAll"), new ByteIndex(ImageCache.MAIL_SHEET, 8),
                new ByteIndex(ImageCache.KEY_SHEET, 3), (byte) 4, (byte) 3);
        readMenu.addItem(null, MessageBundle.getText("Forward"), new ByteIndex(ImageCache.MAIL_SHEET, 10),
                new ByteIndex(ImageCache.KEY_SHEET, 4), (byte) 5, (byte) 4);
        downloadAttachmentsId = readMenu.addItem(null, MessageBundle.getText("DownloadAttachments"),
                new ByteIndex(ImageCache.MAIL_SHEET, 18), null, (byte) -1, (byte) 39);
        cancelTransfersId = readMenu.addItem(null, MessageBundle.getText("CancelAllTransferences"),
                new ByteIndex(ImageCache.TRANSFER_SHEET, 9), null, (byte) -1, (byte) 40);
        addToBookId = readMenu.addItem(null, MessageBundle.getText("AddToBook"),
                new ByteIndex(ImageCache.MAIL_SHEET, 6), null, (byte) -1, (byte) 5);
        readMenu.addItem(null, MessageBundle.getText("Remove"), new ByteIndex(ImageCache.MENU_SHEET, 13),
                new ByteIndex(ImageCache.KEY_SHEET, 5), (byte) 6, (byte) 6);
        sendMessageId = readMenu.addItem(null, MessageBundle.getText("Send"), new ByteIndex(ImageCache.MENU_SHEET, 4),
                null, (byte) -1, (byte) 26);
        readGoToChatId = readMenu.addItem(null, MessageBundle.getText("GoToMsg"),
                new ByteIndex(ImageCache.MAIL_SHEET, 5), new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
        readGoToMailId = readMenu.addItem(null, MessageBundle.getText("GoToMsg"),
                new ByteIndex(ImageCache.MAIL_SHEET, 11), new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
        readGoToPresenceId = readMenu.addItem(null, MessageBundle.getText("GoToMsg"),
                new ByteIndex(ImageCache.MENU_SHEET, 18), new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
        readMenu.leftItem = new StyledText(null, MessageBundle.getText("Close"), null, null, (byte) -1,
                (byte) 8);
        readMenu.hideItem(readGoToChatId);
        readMenu.hideItem(readGoToMailId);
        readMenu.hideItem(readGoToPresenceId);

        // Compose: attach file, save draft, add Cc/Bcc, go-to items and Cancel. MailSend is the
        // left key.
        composeMenu = new MenuList(this);
        composeMenu.addItem(null, MessageBundle.getText("FileMenuSamsung"), new ByteIndex(ImageCache.MENU_SHEET, 10),
                null, (byte) -1, (byte) 21);
        // The attachment menu is built between the compose items. Its two soft keys are kept in
        // fields as well.
        attachmentMenu = new MenuList(this);
        deleteCommand = new StyledText(null, MessageBundle.getText("Delete"), null, null, (byte) -1, (byte) 42);
        okCommand = new StyledText(null, MessageBundle.getText("Ok"), null, null, (byte) -1, (byte) 43);
        attachmentMenu.leftItem = deleteCommand;
        attachmentMenu.rightItem = okCommand;
        composeMenu.addItem(null, MessageBundle.getText("SaveDraft"), new ByteIndex(ImageCache.MAIL_SHEET, 7), null,
                (byte) -1, (byte) 25);
        addCcBccId = composeMenu.addItem(null, MessageBundle.getText("AddCcBcc"),
                new ByteIndex(ImageCache.MAIL_SHEET, 17), null, (byte) -1, (byte) 24);
        composeGoToChatId = composeMenu.addItem(null, MessageBundle.getText("GoToMsg"),
                new ByteIndex(ImageCache.MAIL_SHEET, 5), new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
        composeGoToMailId = composeMenu.addItem(null, MessageBundle.getText("GoToMsg"),
                new ByteIndex(ImageCache.MAIL_SHEET, 11), new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
        composeGoToPresenceId = composeMenu.addItem(null, MessageBundle.getText("GoToMsg"),
                new ByteIndex(ImageCache.MENU_SHEET, 18), new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
        composeMenu.addItem(null, MessageBundle.getText("Cancel"), new ByteIndex(ImageCache.MENU_SHEET, 2), null,
                (byte) -1, (byte) 22);
        composeMenu.leftItem = new StyledText(null, MessageBundle.getText("MailSend"), null, null, (byte) -1,
                (byte) 7);
        composeMenu.hideItem(composeGoToChatId);
        composeMenu.hideItem(composeGoToMailId);
        composeMenu.hideItem(composeGoToPresenceId);

        // Both folder menus have only soft keys: Select or Move on the left and Back on the right.
        folderSelectMenu = new MenuList(this);
        folderSelectMenu.leftItem = new StyledText(null, MessageBundle.getText("Select"), null, null,
                (byte) -1, (byte) 11);
        folderSelectMenu.rightItem = new StyledText(null, MessageBundle.getText("Back"), null, null, (byte) -1,
                (byte) 22);

        moveMenu = new MenuList(this);
        moveMenu.leftItem = new StyledText(null, MessageBundle.getText("Move"), null, null, (byte) -1,
                (byte) 10);
        moveMenu.rightItem = new StyledText(null, MessageBundle.getText("Back"), null, null, (byte) -1, (byte) 22);

        // Picker menu: filter, add contact, info, refresh, go-to items and Close (id 34). Ok (id
        // 33) copies the checked contacts into the field.
        contactPickMenu = new MenuList(this);
        contactPickMenu.addItem(null, MessageBundle.getText("Filter"), new ByteIndex(ImageCache.MAIL_SHEET, 12),
                new ByteIndex(ImageCache.KEY_SHEET, 6), (byte) 7, (byte) 32);
        contactPickMenu.addItem(null, MessageBundle.getText("AddContact"), new ByteIndex(ImageCache.MENU_SHEET, 5),
                null, (byte) -1, (byte) 5);
        contactPickMenu.addItem(null, MessageBundle.getText("ViewInfo"), new ByteIndex(ImageCache.MENU_SHEET, 9),
                null, (byte) -1, (byte) 27);
        contactPickMenu.addItem(null, MessageBundle.getText("RefreshContacts"),
                new ByteIndex(ImageCache.MENU_SHEET, 6), null, (byte) -1, (byte) 19);
        pickGoToChatId = contactPickMenu.addItem(null, MessageBundle.getText("GoToMsg"),
                new ByteIndex(ImageCache.MAIL_SHEET, 5), new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
        pickGoToMailId = contactPickMenu.addItem(null, MessageBundle.getText("GoToMsg"),
                new ByteIndex(ImageCache.MAIL_SHEET, 11), new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
        pickGoToPresenceId = contactPickMenu.addItem(null, MessageBundle.getText("GoToMsg"),
                new ByteIndex(ImageCache.MENU_SHEET, 18), new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
        contactPickMenu.addItem(null, MessageBundle.getText("Close"), new ByteIndex(ImageCache.MENU_SHEET, 2), null,
                (byte) -1, (byte) 34);
        contactPickMenu.leftItem = new StyledText(null, MessageBundle.getText("Ok"), null, null, (byte) -1,
                (byte) 33);
        contactPickMenu.hideItem(pickGoToChatId);
        contactPickMenu.hideItem(pickGoToMailId);
        contactPickMenu.hideItem(pickGoToPresenceId);

        // Address book menu: filter, add, view or edit, remove, chat send, info, refresh, go-to
        // items and Close. New mail is the left key.
        contactListMenu = new MenuList(this);
        contactListMenu.addItem(null, MessageBundle.getText("Filter"), new ByteIndex(ImageCache.MAIL_SHEET, 12),
                new ByteIndex(ImageCache.KEY_SHEET, 6), (byte) 7, (byte) 32);
        contactListMenu.addItem(null, MessageBundle.getText("AddContact"), new ByteIndex(ImageCache.MENU_SHEET, 5),
                null, (byte) -1, (byte) 5);
        viewEditContactId = contactListMenu.addItem(null, MessageBundle.getText("ViewEditContact"),
                new ByteIndex(ImageCache.MENU_SHEET, 4), null, (byte) -1, (byte) 28);
        removeContactId = contactListMenu.addItem(null, MessageBundle.getText("RemoveContact"),
                new ByteIndex(ImageCache.MENU_SHEET, 13), null, (byte) -1, (byte) 29);
        sendContactMessageId = contactListMenu.addItem(null, MessageBundle.getText("Send"),
                new ByteIndex(ImageCache.MENU_SHEET, 4), null, (byte) -1, (byte) 26);
        viewInfoId = contactListMenu.addItem(null, MessageBundle.getText("ViewInfo"),
                new ByteIndex(ImageCache.MENU_SHEET, 9), null, (byte) -1, (byte) 27);
        contactListMenu.addItem(null, MessageBundle.getText("RefreshContacts"),
                new ByteIndex(ImageCache.MENU_SHEET, 6), null, (byte) -1, (byte) 19);
        contactsGoToChatId = contactListMenu.addItem(null, MessageBundle.getText("GoToMsg"),
                new ByteIndex(ImageCache.MAIL_SHEET, 5), new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
        contactsGoToMailId = contactListMenu.addItem(null, MessageBundle.getText("GoToMsg"),
                new ByteIndex(ImageCache.MAIL_SHEET, 11), new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
        contactsGoToPresenceId = contactListMenu.addItem(null, MessageBundle.getText("GoToMsg"),
                new ByteIndex(ImageCache.MENU_SHEET, 18), new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
        contactListMenu.addItem(null, MessageBundle.getText("Close"), new ByteIndex(ImageCache.MENU_SHEET, 2), null,
                (byte) -1, (byte) 22);
        contactListMenu.leftItem = new StyledText(null, MessageBundle.getText("NewMail"), null, null,
                (byte) -1, (byte) 9);
        contactListMenu.hideItem(contactsGoToChatId);
        contactListMenu.hideItem(contactsGoToMailId);
        contactListMenu.hideItem(contactsGoToPresenceId);

        // Contact forms have only soft keys: Add (id 30) or Modify (id 31) on the left and Back on
        // the right.
        addContactMenu = new MenuList(this);
        addContactMenu.leftItem = new StyledText(null, MessageBundle.getText("Add"), null, null, (byte) -1,
                (byte) 30);
        addContactMenu.rightItem = new StyledText(null, MessageBundle.getText("Back"), null, null, (byte) -1,
                (byte) 22);

        modifyContactMenu = new MenuList(this);
        modifyContactMenu.leftItem = new StyledText(null, MessageBundle.getText("Modify"), null, null,
                (byte) -1, (byte) 31);
        modifyContactMenu.rightItem = new StyledText(null, MessageBundle.getText("Back"), null, null, (byte) -1,
                (byte) 22);
    }

    /**
     * Switches to the mail list, building the boxes on first use. reload forces a fresh list;
     * without it the existing list is kept and only stale folders are synced.
     */
    private void showMailScreen(boolean reload)
    {
        // The canvas is brought forward unless an Alert is current, so a pending alert stays
        // visible.
        if (!(ItMobile.getInstance().getCurrentScreen() instanceof Alert)
                && canvas != ItMobile.getInstance().getCurrentScreen())
        {
            ItMobile.getInstance().showScreen(canvas);
        }
        canvas.beginBusy();
        setState((short) STATE_MAIL_LIST);
        // A first call always reloads, because no list exists yet.
        if (!initialized)
        {
            initMailboxes();
            reload = true;
        }
        if (reload)
        {
            loadMailList(LOAD_FULL);
        }
        // The notification strip is moved onto whichever box is being shown.
        NotificationQueue.instance.display.setTarget(mainBox);
        mainBox.attach(NotificationQueue.instance.display);
        // With onlyIfStale true this syncs the folder only if it was marked stale by markStale or
        // by opening it.
        loadFolder(currentFolderId, true);
        updateMenus();
        updateJunkMenus();
        // The soft-key menu follows the selection mode that building the list has just set.
        if (multiSelectMode)
        {
            canvas.gameState = selectionMenu;
        }
        else
        {
            canvas.gameState = mainMenu;
        }
        canvas.setScreen(mainBox);
        canvas.endBusy();
        canvas.repaint();
    }

    /**
     * Inbox offers Junk and the junk folder offers Not junk, in both the main and selection menus.
     * Other folders leave these items as they were.
     */
    private void updateJunkMenus()
    {
        MailFolder folder;
        if ((folder = folderById(currentFolderId)) != null)
        {
            if (folder.folderName.equals(MailFolder.FOLDER_INBOX))
            {
                mainMenu.showItem(junkId);
                mainMenu.hideItem(notJunkId);
                selectionMenu.showItem(selectionJunkId);
                selectionMenu.hideItem(selectionNotJunkId);
                return;
            }
            if (folder.folderName.equals(MailFolder.FOLDER_JUNK))
            {
                mainMenu.showItem(notJunkId);
                mainMenu.hideItem(junkId);
                selectionMenu.showItem(selectionNotJunkId);
                selectionMenu.hideItem(selectionJunkId);
            }
        }
    }

    /**
     * Shows the mail list and decides whether it must be rebuilt. openInbox also switches into
     * mail mode and to the inbox.
     */
    public final void reloadMails(boolean openInbox)
    {
        if (openInbox)
        {
            ItMobile.getInstance().fetchFlag = ModeFlags.MODE_SINGLE;
        }
        boolean reload = false;
        boolean refresh;
        // The inbox arrived outside mail mode, so its mails were never synced. The folder is
        // marked stale and the list rebuilt once.
        if (!canRefresh)
        {
            canRefresh = true;
            markStale(currentFolderId);
            refresh = true;
            reload = refresh;
        }
        else if (hasFolder())
        {
            // Jumping to the inbox always reloads.
            if (openInbox)
            {
                MailFolder inbox;
                if ((inbox = folderByType(MailFolder.FOLDER_INBOX)) != null)
                {
                    currentFolderId = inbox.parentName;
                }
                refresh = true;
            }
            else
            {
                // Otherwise the list is rebuilt only when coming from another view, not when it is
                // already displayed.
                refresh = !isInState((short) STATE_MAIL_LIST);
            }
            reload = refresh;
        }
        showMailScreen(reload);
    }

    /**
     * Returns to the right view after a sub-screen closes. File-pick states look at previousState,
     * and other states reopen their own view.
     */
    public final void restore()
    {
        PhaseState.getInstance().current = 13;
        ItMobile.getInstance().fetchFlag = ModeFlags.MODE_SINGLE;
        // The two file-pick states are handled in the else branch below.
        if (!isInState((short) STATE_FILE_PICK) && !isInState((short) STATE_FILE_PICK_ALT))
        {
            if (isInState((short) STATE_VIEW_CONTACT))
            {
                showAddressBook(LOAD_FULL);
                return;
            }
            if (isInState((short) STATE_CONTACTS))
            {
                showAddressBook(LOAD_REFRESH);
                return;
            }
            // Downloads started from the alert path: show the mail, start the transfers, then
            // forget the directory.
            if (isInState((short) STATE_ATTACH_DOWNLOAD))
            {
                showMail(findMail(selectedMailId, false));
                downloadAttachments();
                saveDir = null;
                return;
            }
            reloadMails(false);
        }
        else
        {
            // The compose form is kept, so reopening shows it with its fields as they were.
            if (previousState == STATE_COMPOSE)
            {
                openCompose(currentMail, composeMode, currentFromDraft, null, true);
                return;
            }
            if (previousState == STATE_VIEW_MAIL)
            {
                // The browser was cancelled, so the mail view is shown again. If a directory was
                // chosen as well, the downloads start too.
                if (pendingReopen)
                {
                    showMail(findMail(selectedMailId, false));
                    pendingReopen = false;
                }
                if (saveDir != null)
                {
                    showMail(findMail(selectedMailId, false));
                    downloadAttachments();
                    saveDir = null;
                    return;
                }
            }
        }
    }

    /**
     * Contact counterpart of createMailItem. It reuses the row registered under key, or creates
     * one, sets its check box from listMode, and rebuilds its entries in place.
     */
    private DisplayItem createContactItem(Contact contact, boolean isNew, byte listMode, String key)
    {
        DisplayItem existing = null;
        if (!isNew)
        {
            existing = (DisplayItem) contactItemsById.get(key);
        }
        boolean checked = false;
        DisplayItem item;
        Vector info;
        if (existing != null)
        {
            item = existing;
            if (existing.getContent() != null)
            {
                checked = ((IconTextItem) item.getContent()).isChecked();
            }
            (info = existing.getEntries()).removeAllElements();
        }
        else
        {
            item = new ChatLineItem(false, 2, null, detailBox.extraImage2);
            info = new Vector();
        }
        // Same rule as for mails: listMode 0 always adds check boxes, and LOAD_FULL adds them only
        // while contactSelectMode is already on.
        if (listMode != 0 && (listMode != LOAD_FULL || !contactSelectMode))
        {
            contactSelectMode = false;
            item.setContent(null);
        }
        else
        {
            contactSelectMode = true;
            IconTextItem checkBox = new IconTextItem(null, 1, 20, TextFonts.SIZE_SMALL_PLAIN);
            checkBox.normalColor = COLOR_WHITE;
            checkBox.setFramed(true);
            checkBox.setChecked(checked);
            item.setContent(checkBox);
        }
        // Entries are the contact icon and the contact's tag. The only child is the note, or the
        // user name when the note is empty.
        info.addElement(ImageCache.contactIcon(contact));
        info.addElement(contact.tag);
        String name;
        if ((name = contact.getNote()) == null || name.equals(""))
        {
            name = contact.getUserName();
        }
        Vector names = new Vector();
        names.addElement(name);
        item.setChildren(names);
        // New rows are registered by contact id, so filterContacts and onMessageCoded can find
        // them again.
        if (existing == null)
        {
            contactItemsById.put(key, item);
        }
        item.setEntries(info);
        return item;
    }

    /**
     * Every view change goes through here. It keeps exactly one level of history in previousState,
     * which restore and wasInState read, and tells NotificationQueue about the change.
     */
    public final void setState(short state)
    {
        previousState = currentState;
        currentState = state;
        NotificationQueue.instance.updateState((byte) 3, 0);
    }

    /**
     * Shows the address book in mainBox. listMode 0 opens it as a picker with check boxes and
     * contactPickMenu; other modes open the plain book.
     */
    public final void showAddressBook(byte listMode)
    {
        setState((short) STATE_CONTACTS);
        returnToMail = false;
        canvas.beginBusy();
        ScrollableItemList listForm = new ScrollableItemList(null, false, true, (byte) 1, false);
        mainBox.setContent(listForm);
        NotificationQueue.instance.display.setTarget(mainBox);
        mainBox.attach(NotificationQueue.instance.display);
        mainBox.setTitle(MessageBundle.getText("AddBook"));
        mainBox.setSubtitle(null);
        mainBox.menuIcon = ImageCache.load("/libreta.png");
        mainBox.primaryItem = new ByteIndex(ImageCache.MAIL_SHEET, 13);
        mainBox.setStatusText(MessageBundle.getText("ToFilter"));
        mainBox.secondaryItem = new ByteIndex(ImageCache.KEY_SHEET, 6);
        // The rows are built once and then only filtered. onMessage clears the flag to force a
        // rebuild.
        if (!contactsLoaded)
        {
            contactsLoaded = true;
            loadContactList();
        }
        // An empty filter shows every contact and applies listMode to the row check boxes.
        filterContacts("", listMode);
        if (listMode != 0 && (listMode != LOAD_FULL || !contactSelectMode))
        {
            canvas.gameState = contactListMenu;
        }
        else
        {
            canvas.gameState = contactPickMenu;
        }
        canvas.endBusy();
        canvas.repaint();
    }

    /**
     * Builds a row for each distinct contact id returned by findByPrefix("") and keeps that result
     * in contacts. filterContacts compares later matches with it.
     */
    private void loadContactList()
    {
        contactList = new SectionList(null, null, true);
        contactList.setListener(this);
        contactList.addSection("", "", false);
        contactItemsById = new Hashtable();
        contactsByItem = new Hashtable();
        contactAddresses = new Hashtable();
        contacts = Messenger.getInstance().getSession((byte) 0).findByPrefix("");
        int size = contacts.size();
        for (int i = 0; i < size; i++)
        {
            Contact contact = (Contact) contacts.elementAt(i);
            String id = contact.getId();
            // A contact id seen twice keeps its first row and address.
            if (!contactAddresses.containsKey(id))
            {
                if (contact.getNote() != null && !contact.getNote().equals(""))
                {
                    contactAddresses.put(id, contact.getNote().toLowerCase());
                }
                else
                {
                    contactAddresses.put(id, contact.getUserName().toLowerCase());
                }
                DisplayItem item = createContactItem(contact, true, LOAD_FULL, id);
                contactsByItem.put(item, contact);
                item.setFocus(false);
                // The row text holds the contact id. Checked rows are turned back into addresses
                // through contactAddresses with it.
                item.setText(id);
                item.setVisible(true);
                contactList.add("", item);
            }
        }
    }

    /**
     * Shows only the contacts whose prefix matches the filter, reusing their rows and adding rows
     * for contacts that are new since loadContactList. Then it refills the form and the status
     * text.
     */
    private void filterContacts(String filter, byte listMode)
    {
        canvas.beginBusy();
        // With a filter, every row is hidden first so that only the matches below become visible.
        if (!filter.equals(""))
        {
            Vector items = contactList.getItems();
            int count = items.size();
            for (int i = 0; i < count; i++)
            {
                ((DisplayItem) items.elementAt(i)).setVisible(false);
            }
        }
        Vector found = Messenger.getInstance().getSession((byte) 0).findByPrefix(filter);
        int size = found.size();
        for (int i = 0; i < size; i++)
        {
            Contact contact = (Contact) found.elementAt(i);
            String id = contact.getId();
            if (!contactAddresses.containsKey(id))
            {
                if (contact.getNote() != null && !contact.getNote().equals(""))
                {
                    contactAddresses.put(id, contact.getNote().toLowerCase());
                }
                else
                {
                    contactAddresses.put(id, contact.getUserName().toLowerCase());
                }
            }
            // Reused rows get their check box state refreshed from listMode. An id without a row
            // gets a new one, registered in contactItemsById.
            DisplayItem item = createContactItem(contact, false, listMode, id);
            item.setFocus(false);
            item.setVisible(true);
            // Contacts that were not in the initial list get a new row.
            boolean known = false;
            // Matches not in the contact list loaded first and not listed yet get a new row at
            // their position in the result.
            for (int j = 0; j < contacts.size(); j++)
            {
                if (((Contact) contacts.elementAt(j)).getId().equals(id))
                {
                    known = true;
                    break;
                }
            }
            if (!known && !contactsByItem.containsKey(item))
            {
                contactsByItem.put(item, contact);
                item.setText(id);
                contactList.insert(i, "", item);
            }
        }
        ScrollableItemList listForm;
        // Any earlier content of the form, list or empty text, is removed before the new content
        // is added.
        if ((listForm = (ScrollableItemList) mainBox.screen).hasItems())
        {
            for (int j = listForm.getItemCount() - 1; j >= 0; j--)
            {
                listForm.remove(j);
            }
        }
        // With matches the list is shown and the per-contact actions enabled. Without matches a
        // NoContactsToDisplay text replaces the list and those actions are hidden.
        if (size > 0)
        {
            setContactActionsEnabled(true);
            contactList.refresh();
            listForm.add(contactList, true, true, 0, 0);
            listForm.finishLayout();
            updateSendContactItem();
            contactList.reset();
        }
        else
        {
            Vector lines = new Vector();
            lines.addElement(MessageBundle.getText("NoContactsToDisplay"));
            WrappedTextBox emptyText = new WrappedTextBox(null, lines, new RgbColor(0, 0, 0),
                    new RgbColor(255, 255, 255), new RgbColor(255, 255, 255), new RgbColor(255, 255, 255));
            listForm.add(new Spacer(), true, false, 0, 0);
            listForm.add(emptyText, true, true, 0, 0);
            setContactActionsEnabled(false);
        }
        // The status line shows the hint when there is no filter, and the typed filter in brackets
        // otherwise.
        if (filter.equals(""))
        {
            mainBox.setStatusText(MessageBundle.getText("ToFilter"));
        }
        else
        {
            mainBox.setStatusText("(" + filterInput.getText() + ")");
        }
        contactList.reset();
        mainBox.setContent(listForm);
        canvas.setScreen(mainBox);
        canvas.endBusy();
        canvas.repaint();
    }

    /**
     * Hides or shows the items that need a selected contact, and the New mail left key with them.
     */
    private void setContactActionsEnabled(boolean enabled)
    {
        if (enabled)
        {
            contactListMenu.showItem(viewEditContactId);
            contactListMenu.showItem(removeContactId);
            contactListMenu.showItem(sendContactMessageId);
            contactListMenu.showItem(viewInfoId);
            contactListMenu.leftItem = new StyledText(null, MessageBundle.getText("NewMail"), null, null,
                    (byte) -1, (byte) 9);
            return;
        }
        contactListMenu.hideItem(viewEditContactId);
        contactListMenu.hideItem(removeContactId);
        contactListMenu.hideItem(sendContactMessageId);
        contactListMenu.hideItem(viewInfoId);
        contactListMenu.leftItem = null;
    }

    /**
     * Lists the folders in folderOrder on detailBox, either to open one or, in moveMode, as move
     * targets.
     */
    private void showFolders()
    {
        setState((short) STATE_SELECT_FOLDER);
        canvas.beginBusy();
        ScrollableItemList listForm = new ScrollableItemList(null, false, true, (byte) 1, false);
        folderList = new SectionList(null, null, true);
        folderList.setListener(this);
        folderList.addSection("", "", false);
        // Every entry in folderOrder needs a row in folderItemsByFolder; onAttributeEvent adds
        // both together.
        for (int i = 0; i < folderOrder.size(); i++)
        {
            DisplayItem item = (DisplayItem) folderItemsByFolder.get((MailFolder) folderOrder.elementAt(i));
            boolean include = true;
            MailFolder folder;
            // A move never targets drafts, outbox or the current folder.
            if (moveMode && ((folder = (MailFolder) foldersByItem.get(item)).parentName.equals(MailFolder.PARENT_TRASH)
                    || folder.parentName.equals(MailFolder.PARENT_ROOT) || folder.parentName.equals(currentFolderId)))
            {
                include = false;
            }
            if (include)
            {
                item.setFocus(false);
                folderList.add("", item);
            }
        }
        folderList.refresh();
        listForm.add(folderList, true, true, 0, 0);
        listForm.finishLayout();
        detailBox.setContent(listForm);
        NotificationQueue.instance.display.setTarget(detailBox);
        detailBox.attach(NotificationQueue.instance.display);
        // The spacer is added after the layout is finished, below the list.
        listForm.add(new Spacer(), true, false, 0, 0);
        detailBox.setHeader(null, MessageBundle.getText("Folders"), ImageCache.load("/folders.png"));
        // Only the move list gets a title asking for the destination.
        detailBox.setTitle(!moveMode ? null : MessageBundle.getText("SelectFolderDest"));
        if (moveMode)
        {
            canvas.gameState = moveMenu;
        }
        else
        {
            canvas.gameState = folderSelectMenu;
        }
        canvas.setScreen(detailBox);
        canvas.endBusy();
        canvas.repaint();
    }

    /**
     * Builds the new-contact form. Rows 0 to 7 are: first name, last name, nickname, e-mail,
     * location, phone, birthday and the messenger check box. Id 30 in onAction reads them back by
     * these indexes.
     */
    private void showNewContact(String address)
    {
        setState((short) STATE_NEW_CONTACT);
        canvas.beginBusy();
        ScrollableItemList listForm = new ScrollableItemList(null, false, true, (byte) 1, true);
        TextInput emailInput = new TextInput(MessageBundle.getRawText("CorreoElectronico"), 0, canvasWidth, this);
        if (address.length() > 0)
        {
            emailInput.setText(address);
        }
        TextInput birthday = new TextInput(MessageBundle.getText("Birthday"), 0, canvasWidth, this);
        // The birthday starts as the DefaultDateFormat text. parseBirthday and both validators
        // treat that text as "no date".
        birthday.setText(formatDate((Calendar) null, true));
        listForm.add(new TextInput(MessageBundle.getText("FirstName"), 0, canvasWidth, this), true, true, 0, 0);
        listForm.add(new TextInput(MessageBundle.getText("LastName"), 0, canvasWidth, this), true, true, 0, 0);
        listForm.add(new TextInput(MessageBundle.getText("Nickname"), 0, canvasWidth, this), true, true, 0, 0);
        listForm.add(emailInput, true, true, 0, 0);
        listForm.add(new TextInput(MessageBundle.getText("Location"), 0, canvasWidth, this), true, true, 0, 0);
        listForm.add(new TextInput(MessageBundle.getText("Phone"), 0, canvasWidth, this), true, true, 0, 0);
        listForm.add(birthday, true, true, 0, 0);
        IconTextItem isMessengerContact = new IconTextItem(MessageBundle.getText("IsMessengerContact"), 0,
                canvasWidth, TextFonts.SIZE_SMALL_PLAIN);
        isMessengerContact.setFramed(true);
        listForm.add(isMessengerContact, true, true, 0, 0);
        listForm.finishLayout();
        detailBox.setContent(listForm);
        NotificationQueue.instance.display.setTarget(detailBox);
        detailBox.attach(NotificationQueue.instance.display);
        detailBox.setHeader(null, MessageBundle.getText("AddContact"), ImageCache.load("/agregarContacto.png"));
        canvas.gameState = addContactMenu;
        canvas.setScreen(detailBox);
        canvas.endBusy();
        canvas.repaint();
    }

    /**
     * Returns null when no contact list exists or nothing is selected.
     */
    private Contact selectedContact()
    {
        Contact contact = null;
        Object item;
        if (contactList != null && (item = contactList.getSelected()) != null)
        {
            contact = (Contact) contactsByItem.get(item);
        }
        return contact;
    }

    // Fills the contact form; the e-mail field shows the messenger user when there is one.
    private void fillContactForm(boolean registerListeners, String messengerUser, String firstName,
            String lastName, String location, String birthday, String phone, String email, String nickname)
    {
        ScrollableItemList listForm;
        ((TextInput) (listForm = (ScrollableItemList) detailBox.screen).get(0))
                .setText(firstName != null ? firstName : "");
        ((TextInput) listForm.get(1)).setText(lastName != null ? lastName : "");
        ((TextInput) listForm.get(2)).setText(nickname != null ? nickname : "");
        ((TextInput) listForm.get(4)).setText(location != null ? location : "");
        ((TextInput) listForm.get(5)).setText(phone != null ? phone : "");
        ((TextInput) listForm.get(6)).setText(birthday);
        // A non-empty messenger user ticks the check box and fills the e-mail row with that user
        // name in place of the e-mail address.
        boolean isMessengerContact = messengerUser != null && !messengerUser.equals("");
        ((IconTextItem) listForm.get(7)).setChecked(isMessengerContact);
        TextInput emailField;
        String emailText;
        if (isMessengerContact)
        {
            emailField = (TextInput) listForm.get(3);
            emailText = messengerUser;
        }
        else
        {
            emailField = (TextInput) listForm.get(3);
            emailText = email != null ? email : "";
        }
        emailField.setText(emailText);
        // Listeners are attached only when real details arrive through addContact, so the loading
        // placeholders cannot be edited.
        if (registerListeners)
        {
            ((TextInput) listForm.get(0)).setListener(this);
            ((TextInput) listForm.get(1)).setListener(this);
            ((TextInput) listForm.get(2)).setListener(this);
            ((TextInput) listForm.get(3)).setListener(this);
            ((TextInput) listForm.get(4)).setListener(this);
            ((TextInput) listForm.get(5)).setListener(this);
            ((TextInput) listForm.get(6)).setListener(this);
        }
    }

    /**
     * Builds the edit form with the same row order as showNewContact, fills it with loading
     * placeholders and asks the client for the selected contact. addContact later replaces the
     * placeholders.
     */
    public final void showEditContact()
    {
        setState((short) STATE_EDIT_CONTACT);
        canvas.beginBusy();
        ScrollableItemList listForm = new ScrollableItemList(null, false, true, (byte) 1, true);
        listForm.add(new TextInput(MessageBundle.getText("FirstName"), 0, canvasWidth), true, true, 0, 0);
        listForm.add(new TextInput(MessageBundle.getText("LastName"), 0, canvasWidth), true, true, 0, 0);
        listForm.add(new TextInput(MessageBundle.getText("Nickname"), 0, canvasWidth), true, true, 0, 0);
        listForm.add(new TextInput(MessageBundle.getRawText("CorreoElectronico"), 0, canvasWidth), true, true, 0,
                0);
        listForm.add(new TextInput(MessageBundle.getText("Location"), 0, canvasWidth), true, true, 0, 0);
        listForm.add(new TextInput(MessageBundle.getText("Phone"), 0, canvasWidth), true, true, 0, 0);
        listForm.add(new TextInput(MessageBundle.getText("Birthday"), 0, canvasWidth), true, true, 0, 0);
        listForm.add(new IconTextItem(MessageBundle.getText("IsMessengerContact"), 0, canvasWidth, TextFonts.SIZE_SMALL_PLAIN),
                true, true, 0, 0);
        listForm.finishLayout();
        detailBox.setContent(listForm);
        NotificationQueue.instance.display.setTarget(detailBox);
        detailBox.attach(NotificationQueue.instance.display);
        detailBox.setHeader(null, MessageBundle.getText("ModifyContact"), ImageCache.load("/verPerfil.png"));
        Contact selected;
        if ((selected = selectedContact()) != null)
        {
            contactId = selected.getId();
            // contactId remembers which contact's details addContact may write into this form.
            ConnectionManager.getInstance().getClient().requestContact(contactId);
            String loading = MessageBundle.getText("Loading4");
            fillContactForm(false, selected.getUserName(), loading, loading, loading, loading, loading, loading,
                    loading);
        }
        canvas.gameState = modifyContactMenu;
        canvas.setScreen(detailBox);
        canvas.endBusy();
        canvas.repaint();
    }

    /**
     * Returns the display name, or user name, of the first contact whose isVisible() is false and
     * whose note or user name equals the address. Otherwise it returns the address unchanged.
     * Contacts are loaded on first use.
     */
    private String displayNameFor(String address)
    {
        if (!contactsLoaded)
        {
            contactsLoaded = true;
            loadContactList();
        }
        for (int i = 0; i < contacts.size(); i++)
        {
            Contact contact;
            if (!(contact = (Contact) contacts.elementAt(i)).isVisible()
                    && (address.equals(contact.getNote()) || contact.getUserName().equals(address)))
            {
                return contact.getDisplayName().equals("") ? contact.getUserName() : contact.getDisplayName();
            }
        }
        return address;
    }

    // Synchronized with addOptions/onQuadEvent/addBool: the server's answer to the body fetch may
    // arrive on the dispatcher thread while this view is still being built.
    private synchronized void showMail(FileEntry mail)
    {
        // Asks for a collection before building the view, because a body may be large.
        System.gc();
        setState((short) STATE_VIEW_MAIL);
        // Later add-contact actions return to this mail.
        returnToMail = true;
        canvas.beginBusy();
        mailView = new ScrollableItemList(null, false, true, (byte) 2, true);
        mailView.pageScroll = true;
        detailBox.setContent(mailView);
        NotificationQueue.instance.display.setTarget(detailBox);
        detailBox.attach(NotificationQueue.instance.display);
        mailView.add(new Spacer(), true, false, 0, 0);
        detailBox.setHeader(ImageCache.load("/wlhBig.png"), null, null);
        Contact contact;
        ByteIndex icon = ImageCache.contactIcon(contact = Messenger.getInstance().getSession((byte) 0)
                .findByUserName(mail.description));
        // Add to book only for senders without a contact. Chat send only when Validator.isSendable
        // accepts the contact.
        if (contact != null)
        {
            readMenu.hideItem(addToBookId);
        }
        else
        {
            readMenu.showItem(addToBookId);
        }
        if (Validator.isSendable(contact))
        {
            readMenu.showItem(sendMessageId);
        }
        else
        {
            readMenu.hideItem(sendMessageId);
        }
        readMenu.hideItem(downloadAttachmentsId);
        readMenu.hideItem(cancelTransfersId);
        String attachments = attachmentSummary(mail.entries);
        // Attachment actions are never offered on the two models named in these checks. Otherwise
        // a running transfer (hasOn) offers Cancel and replaces the summary with Downloading; else
        // Download is offered.
        if (!PlatformInfo.getInstance().isModel("b3210") && !PlatformInfo.getInstance().isModel("b3310")
                && attachments != null && attachments.length() > 0)
        {
            if (mail.hasOn())
            {
                attachments = MessageBundle.getText("Downloading");
                readMenu.showItem(cancelTransfersId);
            }
            else
            {
                readMenu.showItem(downloadAttachmentsId);
            }
        }
        // Sent and deleted items, or mails without category, show the sender address resolved
        // through displayNameFor.
        String sender = mail.category != null && !mail.category.equals("") ? mail.category : "";
        MailFolder folder = folderById(currentFolderId);
        if (sender.equals("") || folder != null
                && (folder.folderName.equals(MailFolder.FOLDER_SENT) || folder.folderName.equals(MailFolder.FOLDER_DELETED)))
        {
            sender = mail.description != null && !mail.description.equals("") ? displayNameFor(mail.description) : "";
        }
        String subject = mail.author != null && !mail.author.equals("") ? mail.author
                : MessageBundle.getText("NoSubject");
        // A "..." is appended when addOptions reported the To or Cc list as truncated.
        String to;
        if (!(to = mail.title != null ? mail.title : "").equals(""))
        {
            to = to + (mail.optionF ? "..." : "");
        }
        String cc;
        if (!(cc = mail.link != null ? mail.link : "").equals(""))
        {
            cc = mail.link + (mail.optionG ? "..." : "");
        }
        DialogPanel header = new DialogPanel(sender, to, cc, subject, mail.getDateTime(), attachments, icon);
        // Arrows appear only when Messenger has a previous or next mail in this folder.
        // onProgress2 moves to it.
        header.leftKeyImage = Messenger.getInstance().hasPreviousItem(currentFolderId, mail.id)
                ? ImageCache.load("/arrowMail.png") : null;
        header.rightKeyImage = Messenger.getInstance().hasNextItem(currentFolderId, mail.id)
                ? ImageCache.load("/arrowMailR.png") : null;
        header.indicatorImage = ImageCache.load("/iconAtachment12x12.png");
        header.listener = this;
        TextArea body;
        // Without a body yet, a loading text is shown. addBool fills row 2 when the body arrives.
        if (mail.notes == null)
        {
            body = new TextArea(MessageBundle.getText("Loading4"), canvasWidth);
        }
        else
        {
            body = new TextArea(mail.notes, canvasWidth);
        }
        // The condition reduces to optionC && !optionE: the body is partial and the rest has not
        // been requested, so Download rest is offered. Kind 2 marks a body that stayed truncated
        // after the rest was asked for.
        if (mail.optionC && (!mail.optionC || !mail.optionE))
        {
            readMenu.showItem(downloadMailId);
            body.setText(mail.notes + Rect.lineBreaks(2) + MessageBundle.getText("DownloadRestMail"));
        }
        else
        {
            readMenu.hideItem(downloadMailId);
            if (mail.kind == 2)
            {
                body.setText(mail.notes + Rect.lineBreaks(2) + MessageBundle.getText("TruncatedMail"));
            }
        }
        // The header becomes row 1 and the body row 2. addBool, onQuadEvent, addOptions,
        // cancelTransfers and onLabelValue use these indexes.
        mailView.addHeader(header, true, true, 0, 0, 0, true);
        mailView.add(body, true, false, 0, 0);
        mailView.finishLayout();
        canvas.gameState = readMenu;
        canvas.setScreen(detailBox);
        currentMail = mail;
        canvas.endBusy();
        canvas.repaint();
    }

    // One line with the attachment names and sizes, or null without attachments.
    private static String attachmentSummary(Vector attachmentList)
    {
        String result = null;
        if (attachmentList.size() > 0)
        {
            for (int i = 0; i < attachmentList.size(); i++)
            {
                // Attachment entries are Object arrays read as: [0] attachment id, [1] name, [2]
                // size in bytes as text, [4] label.
                Object[] values = (Object[]) attachmentList.elementAt(i);
                if (result == null)
                {
                    // Entries are joined with ", ", each as "name (formatted size)". An empty
                    // vector returns null, not "".
                    result = values[1] + " (" + FileEntry.formatSize(Integer.parseInt(String.valueOf(values[2]))) + ")";
                }
                else
                {
                    result = result + ", " + values[1] + " ("
                            + FileEntry.formatSize(Integer.parseInt(String.valueOf(values[2]))) + ")";
                }
            }
        }
        return result;
    }

    /**
     * Empties the three recipient vectors down to their flag slot, makes To the active field and
     * unchecks every checked contact row.
     */
    private void clearRecipients()
    {
        toChanged.removeAllElements();
        toChanged.addElement("");
        ccChanged.removeAllElements();
        ccChanged.addElement("");
        bccChanged.removeAllElements();
        bccChanged.addElement("");
        activeField = 0;
        Vector items;
        if (contactList != null && (items = contactList.getChecked()) != null && items.size() > 0)
        {
            for (int i = 0; i < items.size(); i++)
            {
                ((ChatLineItem) items.elementAt(i)).setSelected(false);
            }
        }
    }

    /**
     * Clears recipients, switches to the inbox in mail mode, and then opens an empty compose form
     * addressed to address.
     */
    public final void composeNew(String address)
    {
        clearRecipients();
        reloadMails(true);
        openCompose(null, MODE_NEW, false, address, false);
    }

    /**
     * Shows the compose form in detailBox. With reopen set and a form present it only shows it
     * again. Otherwise it builds one for the mode, filling it from a draft (fromDraft) or from the
     * mail being answered or forwarded.
     */
    private void openCompose(FileEntry mail, String mode, boolean fromDraft, String address, boolean reopen)
    {
        // As in showMailScreen, the canvas is brought forward unless an Alert is current.
        if (!(ItMobile.getInstance().getCurrentScreen() instanceof Alert)
                && canvas != ItMobile.getInstance().getCurrentScreen())
        {
            ItMobile.getInstance().showScreen(canvas);
        }
        setState((short) STATE_COMPOSE);
        returnToMail = false;
        canvas.beginBusy();
        if (reopen && composeForm != null)
        {
            detailBox.setContent(composeForm);
            NotificationQueue.instance.display.setTarget(detailBox);
            detailBox.attach(NotificationQueue.instance.display);
            detailBox.setHeader(ImageCache.load("/wlhBig.png"), null, null);
        }
        else
        {
            composeForm = new ScrollableItemList(null, false, true, (byte) 1, true);
            detailBox.setContent(composeForm);
            NotificationQueue.instance.display.setTarget(detailBox);
            detailBox.attach(NotificationQueue.instance.display);
            composeForm.add(new Spacer(), true, false, 0, 0);
            detailBox.setHeader(ImageCache.load("/wlhBig.png"), null, null);
            // A draft reopens in the mode saveMail stored in its subject field.
            composeMode = fromDraft ? mail.subject : mode;
            // Recipients can only be edited for new and forwarded mails.
            boolean editable = composeMode.equals(MODE_NEW) || composeMode.equals(MODE_FORWARD);
            ccBccShown = false;
            if (editable)
            {
                composeMenu.showItem(addCcBccId);
            }
            else
            {
                composeMenu.hideItem(addCcBccId);
            }
            // Widths are taken now because the canvas may have changed since the last form.
            canvasWidth = canvas.getMenuWidth();
            fieldWidth = canvasWidth - toggleToButton.getIconWidth();
            leftInset = (canvas.getFullWidth() - canvasWidth) / 2;
            rightInset = leftInset;
            toField = new TextInput(toLabel, 1, fieldWidth);
            toField.useDisplayWidth = false;
            ccField = new TextInput(ccLabel, 1, fieldWidth);
            ccField.useDisplayWidth = false;
            bccField = new TextInput(bccLabel, 1, fieldWidth);
            bccField.useDisplayWidth = false;
            subjectField = new TextInput(subjectLabel, 1, fieldWidth);
            toField.setListener(this);
            ccField.setListener(this);
            bccField.setListener(this);
            subjectField.setListener(this);
            toField.setEnabled(editable);
            ccField.setEnabled(editable);
            bccField.setEnabled(editable);
            subjectField.setEnabled(composeMode.equals(MODE_NEW));
            toggleToButton.setEnabled(editable);
            toggleCcButton.setEnabled(editable);
            toggleBccButton.setEnabled(editable);
            // Row layout: 0 spacer, 1 To, 2 its contact button, 3 subject. Forwarded attachments
            // follow from 4, then the body. showCcBcc and updateAttachmentRow compute their
            // indexes from this layout.
            composeForm.add(toField, false, editable, 0, leftInset);
            composeForm.add(toggleToButton, true, true, 0, rightInset);
            composeForm.add(subjectField, true, composeMode.equals(MODE_NEW), 0, leftInset);
            // index ends at the last row above the body: 3 without forwarded attachments, 3 + n
            // with n of them.
            int index = 3;
            if (composeMode.equals(MODE_FORWARD))
            {
                Vector attachments = null;
                if (mail != null)
                {
                    attachments = mail.entries;
                }
                if (attachments != null)
                {
                    for (int i = 0; i < attachments.size(); i++)
                    {
                        index++;
                        composeForm.insert(index, new IconLabel((String) ((Object[]) attachments.elementAt(i))[4],
                                ImageCache.load("/iconAtachment12x12.png"), canvasWidth), true, false, 0, 0, 0);
                    }
                }
            }
            composeForm.setSeparator(ACCENT_COLOR, index);
            bodyField = new TextArea("", canvasWidth);
            bodyField.setListener(this);
            composeForm.add(new Spacer(), true, false, 0, 0);
            composeForm.add(bodyField, true, true, 0, 0);
            composeForm.finishLayout();
            // A draft restores To, Cc, Bcc, subject and body. Reply-all drafts drop the user's own
            // address and show only a Cc row.
            if (fromDraft)
            {
                if (mail.title != null && !mail.title.equals(""))
                {
                    if (composeMode.equals(MODE_REPLY_ALL))
                    {
                        toField.setText(removeOwnAddress(mail.title));
                    }
                    else
                    {
                        toField.setText(mail.title);
                    }
                }
                boolean showCopies = false;
                // Outside reply-all, a draft with Cc or Bcc opens the full Cc/Bcc rows through
                // showCcBcc.
                if (mail.link != null && !mail.link.equals(""))
                {
                    if (composeMode.equals(MODE_REPLY_ALL))
                    {
                        composeForm.insert(3, ccField, false, ccField.isEnabled(), 0, leftInset, 0);
                        composeForm.insert(4, toggleCcButton, true, true, 0, rightInset, 0);
                        composeForm.setSeparator(ACCENT_COLOR, 5);
                        ccField.setText(removeOwnAddress(mail.link));
                    }
                    else
                    {
                        showCopies = true;
                        ccField.setText(mail.link);
                    }
                }
                if (mail.source != null && !mail.source.equals(""))
                {
                    bccField.setText(mail.source);
                    if (!composeMode.equals(MODE_REPLY_ALL))
                    {
                        showCopies = true;
                    }
                }
                if (showCopies)
                {
                    showCcBcc(false);
                }
                if (mail.author != null && !mail.author.equals(""))
                {
                    subjectField.setText(mail.author);
                }
                canvas.repaint();
                if (mail.notes != null && !mail.notes.equals(""))
                {
                    bodyField.setContent(mail.notes, true);
                }
                // Replies and forwards need the quoted original. It is taken from the Messenger
                // cache by the parent id in location; when it is missing, its body is fetched and
                // a loading text stands in.
                if (!composeMode.equals(MODE_NEW))
                {
                    FileEntry parent;
                    if ((parent = Messenger.getInstance().getItemById(mail.location)) == null)
                    {
                        // Budget example: 250 * 1024 bytes free is below 307,200, so 5,120 bytes
                        // are requested.
                        freeMemoryBudget = Runtime.getRuntime().freeMemory();
                        if (freeMemoryBudget < MEMORY_THRESHOLD)
                        {
                            freeMemoryBudget = BUDGET_SMALL;
                        }
                        else
                        {
                            freeMemoryBudget = BUDGET_LARGE;
                        }
                        bodyField.setQuotedText(MessageBundle.getText("Loading4"));
                        ConnectionManager.getInstance().getClient().fetchMailBody(mail.reference, mail.location,
                                freeMemoryBudget, mail.optionC);
                    }
                    else
                    {
                        bodyField.setQuotedText(buildOriginalText(parent));
                    }
                }
                // The draft's first attachment entry is turned back into the name and path pair,
                // and its row is shown.
                if (mail.entries.size() > 0)
                {
                    Object[] values = (Object[]) mail.entries.elementAt(0);
                    attachment = new String[] { (String) values[4], (String) values[1] };
                    updateAttachmentRow(true);
                }
            }
            else
            {
                // reference takes the folder id held in name before the headers and quoted text
                // are built.
                if (mail != null)
                {
                    mail.reference = mail.name;
                }
                applyReplyHeaders(mail, composeMode);
                if (mail != null)
                {
                    // The subject is the original subject prefixed with "RE: " for both reply
                    // modes and "FW: " for forwards.
                    if (composeMode.equals(MODE_REPLY))
                    {
                        subjectField.setText("RE: " + mail.author);
                    }
                    if (composeMode.equals(MODE_REPLY_ALL))
                    {
                        subjectField.setText("RE: " + mail.author);
                    }
                    if (composeMode.equals(MODE_FORWARD))
                    {
                        subjectField.setText("FW: " + mail.author);
                    }
                    bodyField.setQuotedText(buildOriginalText(mail));
                    mail.reference = mail.name;
                }
            }
            // A given address fills To and sets slot 0 to "1", so the picker rebuilds its checks
            // from the field text.
            if (address != null && !address.equals(""))
            {
                toField.setText(address);
                toChanged.setElementAt("1", 0);
            }
            // Kept so reopen and the picker's Ok and Close can rebuild the same form.
            currentMail = mail;
            currentFromDraft = fromDraft;
            attachmentRows = null;
            attachment = null;
        }
        canvas.gameState = composeMenu;
        canvas.setScreen(detailBox);
        canvas.endBusy();
        canvas.repaint();
    }

    // Removes the current user from a ';' separated address list.
    private static String removeOwnAddress(String addressList)
    {
        String result = "";
        String user = Messenger.getInstance().getUserName();
        String[] addresses = Rect.split(addressList, ';');
        for (int i = 0; i < addresses.length; i++)
        {
            // Addresses are compared trimmed and case-insensitively but kept untrimmed. With user
            // me@x, "a@x;ME@x; b@y" becomes "a@x; b@y".
            if (!addresses[i].trim().equalsIgnoreCase(user))
            {
                if (result.length() > 0)
                {
                    result = result + ";";
                }
                result = result + addresses[i];
            }
        }
        return result;
    }

    /**
     * Inserts Cc and Bcc rows with their buttons at indexes 3 to 6 and hides Add Cc/Bcc, once per
     * form. busy is false when the caller already holds the busy state.
     */
    private void showCcBcc(boolean busy)
    {
        if (!ccBccShown)
        {
            if (busy)
            {
                canvas.beginBusy();
            }
            composeMenu.hideItem(addCcBccId);
            ccBccShown = true;
            composeForm.insert(3, ccField, false, ccField.isEnabled(), 0, leftInset, 0);
            composeForm.insert(4, toggleCcButton, true, true, 0, rightInset, 0);
            composeForm.insert(5, bccField, false, bccField.isEnabled(), 0, leftInset, 0);
            composeForm.insert(6, toggleBccButton, true, true, 0, rightInset, 0);
            // Subject now sits at 7. The separator goes to 7, to 8 with an attachment row, plus
            // the number of forwarded attachments.
            int index = 7;
            if (attachment != null)
            {
                index = 8;
            }
            if (composeMode.equals(MODE_FORWARD))
            {
                Vector attachments = null;
                FileEntry mail;
                if ((mail = currentMailOrNull()) != null)
                {
                    attachments = mail.entries;
                }
                if (attachments != null)
                {
                    index += attachments.size();
                }
            }
            composeForm.setSeparator(ACCENT_COLOR, index);
            if (busy)
            {
                canvas.endBusy();
                canvas.repaint();
            }
        }
    }

    /**
     * Reply addresses the sender. Reply-all adds the other To addresses without the user's own
     * one, and adds a Cc row when the original had a Cc list. addOptions calls this again when
     * recipient lists arrive later.
     */
    private void applyReplyHeaders(FileEntry mail, String mode)
    {
        if (mail != null)
        {
            if (mode.equals(MODE_REPLY))
            {
                toField.setText(mail.description);
            }
            if (mode.equals(MODE_REPLY_ALL))
            {
                String address = mail.description;
                String others;
                // For sender s@x and To "me@x; o@y" with user me@x, To becomes "s@x; o@y".
                if (mail.title != null && mail.title.length() > 0 && (others = removeOwnAddress(mail.title)).length() > 0)
                {
                    address = address + "; " + others;
                }
                toField.setText(address);
                if (mail.link != null && mail.link.length() > 0)
                {
                    ccField.setText(removeOwnAddress(mail.link));
                    composeForm.insert(3, ccField, false, ccField.isEnabled(), 0, leftInset, 0);
                    composeForm.insert(4, toggleCcButton, true, true, 0, rightInset, 0);
                    composeForm.setSeparator(ACCENT_COLOR, mail.entries.size() > 0 ? 6 : 5);
                }
            }
        }
    }

    // Quoted text of the original mail for replies and forwards.
    private static String buildOriginalText(FileEntry mail)
    {
        String result = MessageBundle.getText("OriginalMessage") + Rect.lineBreaks(1);
        result = result + MessageBundle.getText("From") + ": " + mail.description + Rect.lineBreaks(1);
        result = result + MessageBundle.getText("Sent") + ": " + mail.getDateTime() + Rect.lineBreaks(1);
        // To and Cc lines appear only when the mail has those lists. The body ends the text, or
        // nothing when notes is null.
        if (mail.title != null)
        {
            result = result + MessageBundle.getText("To") + ": " + mail.title + Rect.lineBreaks(1);
        }
        if (mail.link != null)
        {
            result = result + MessageBundle.getText("Cc") + ": " + mail.link + Rect.lineBreaks(1);
        }
        result = result + MessageBundle.getText("Subject") + ": " + mail.author + Rect.lineBreaks(1);
        return result + (mail.notes != null ? mail.notes : "") + Rect.lineBreaks(1);
    }

    /**
     * Title is the id field of the current folder, or the Inbox text when the folder is unknown.
     */
    private String folderTitle()
    {
        MailFolder folder;
        if ((folder = folderById(currentFolderId)) != null)
        {
            return folder.id;
        }
        return MessageBundle.getText("Inbox");
    }

    /**
     * The folder type picks the name for the four standard folders. An empty or other type falls
     * back to the outbox and drafts ids, and finally the type string itself.
     */
    private static String folderDisplayName(String type, String folderId)
    {
        if (type.equals(MailFolder.FOLDER_INBOX))
        {
            return MessageBundle.getText("Inbox");
        }
        if (type.equals(MailFolder.FOLDER_DELETED))
        {
            return MessageBundle.getText("DeletedItems");
        }
        if (type.equals(MailFolder.FOLDER_JUNK))
        {
            return MessageBundle.getText("JunkEmail");
        }
        if (type.equals(MailFolder.FOLDER_SENT))
        {
            return MessageBundle.getText("SentItems");
        }
        if (folderId != null)
        {
            if (folderId.equals(MailFolder.PARENT_ROOT))
            {
                return MessageBundle.getText("Outbox");
            }
            if (folderId.equals(MailFolder.PARENT_TRASH))
            {
                return MessageBundle.getText("Drafts");
            }
        }
        return type;
    }

    public final void putKeyName(int index, String key, String value)
    {
    }

    public final void onHeader(String name, String value)
    {
    }

    /**
     * Reapplies the current filter text with check boxes kept as they are.
     */
    private void reloadFromFilter()
    {
        filterContacts(filterInput.getText(), LOAD_FULL);
    }

    /**
     * Roster changes refresh the address book at once when it is shown. Otherwise the rows are
     * rebuilt on the next display.
     */
    public final void onMessage(Contact contact, String key, int index, int mode)
    {
        if (isInState((short) STATE_CONTACTS))
        {
            filterInput.setText("");
            reloadFromFilter();
            contacts = Messenger.getInstance().getSession((byte) 0).findByPrefix("");
            return;
        }
        contactsLoaded = false;
    }

    /**
     * A contact's presence changed. Mail rows from that sender are redrawn with the new icon, and
     * in the address book the icon in entry 0 of that contact's rows is replaced.
     */
    public final void onMessageDetailed(Contact contact, String text, boolean sessionOpen, int flags, int status,
            int messageType, int from, byte onlineStatus, boolean readOnly, boolean messageWaiting)
    {
        if (isInState((short) STATE_MAIL_LIST))
        {
            if (mailsByItem != null)
            {
                canvas.beginBusy();
                // Locks the map during enumeration, since fillMailItem runs while other callbacks
                // may change it.
                synchronized (mailsByItem)
                {
                    Enumeration keys = mailsByItem.keys();
                    while (keys.hasMoreElements())
                    {
                        Object item = keys.nextElement();
                        FileEntry mail;
                        if ((mail = (FileEntry) mailsByItem.get(item)) != null && mail.description != null
                                && mail.description.equals(contact.getUserName()))
                        {
                            fillMailItem((DisplayItem) item, mail);
                        }
                    }
                }
                canvas.endBusy();
                canvas.repaint();
            }
            return;
        }
        if (isInState((short) STATE_CONTACTS))
        {
            if (contactsByItem != null)
            {
                canvas.beginBusy();
                synchronized (contactsByItem)
                {
                    Enumeration keys = contactsByItem.keys();
                    while (keys.hasMoreElements())
                    {
                        Object item = keys.nextElement();
                        Contact listed;
                        if ((listed = (Contact) contactsByItem.get(item)).getUserName()
                                .equals(contact.getUserName()))
                        {
                            Vector info = ((DisplayItem) item).getEntries();
                            info.removeElementAt(0);
                            info.insertElementAt(ImageCache.contactIcon(listed), 0);
                        }
                    }
                }
                canvas.endBusy();
                canvas.repaint();
            }
        }
    }

    /**
     * A contact was removed. Without a contact the selected row is dropped; otherwise the row
     * registered under the contact's id.
     */
    public final void onMessageCoded(Contact contact, int fileTransfers, int audioCalls, String address)
    {
        if (contactItemsById != null)
        {
            canvas.beginBusy();
            if (contact == null)
            {
                DisplayItem item = (DisplayItem) contactList.getSelected();
                contactList.remove("", item);
                if (contactItemsById.get(item.getText()) != null)
                {
                    contactItemsById.remove(item.getText());
                }
                contactsByItem.remove(item);
            }
            else
            {
                String id = contact.getId();
                DisplayItem item;
                if ((item = (DisplayItem) contactItemsById.get(id)) != null)
                {
                    contactList.remove("", item);
                    contactItemsById.remove(id);
                    contactsByItem.remove(item);
                }
            }
            canvas.endBusy();
            canvas.repaint();
        }
    }

    public final void updatePair(String errorCode, String errorMessage)
    {
    }

    public final void reopenCompose()
    {
        openCompose(currentMail, composeMode, currentFromDraft, null, true);
    }

    /**
     * Same as the Open left key: opens the selected row as onResult2 would.
     */
    public final void openSelectedItem()
    {
        onResult2((DisplayItem) mailList.getSelected());
    }

    /**
     * True when an attachment reports size 0. Such attachments are skipped by downloadAttachments,
     * so the user is warned first.
     */
    private boolean hasZeroByteAttachment()
    {
        FileEntry mail = findMail(selectedMailId, false);
        for (int i = 0; i < mail.entries.size(); i++)
        {
            Object[] values;
            if ((values = (Object[]) mail.entries.elementAt(i))[2] != null
                    && Integer.parseInt((String) values[2]) == 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True when there is at least one attachment with a non-zero size. It is passed with the
     * zero-size warning so that alert knows whether anything is left to fetch.
     */
    private boolean hasNonZeroAttachment()
    {
        FileEntry mail = findMail(selectedMailId, false);
        for (int i = 0; i < mail.entries.size(); i++)
        {
            Object[] values;
            if ((values = (Object[]) mail.entries.elementAt(i))[2] != null
                    && Integer.parseInt((String) values[2]) != 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches menu and soft-key commands by the ids given in createMenus, then in onProgress2
     * and by alerts. Most branches return; 42 and 43 only act when id matches them.
     */
    public final void onAction(MenuList menu, byte id)
    {
        if (id == 1)
        {
            onResult2((DisplayItem) mailList.getSelected());
            return;
        }
        // Download rest: only for a partial body not yet requested. kind 1 and optionE record the
        // request, so addBool can tell a still-truncated answer apart.
        if (id == 35)
        {
            FileEntry mail;
            if ((mail = findMail(selectedMailId, false)) != null && !mail.optionE && mail.optionC)
            {
                readMenu.hideItem(downloadMailId);
                mail.kind = 1;
                mail.optionE = true;
                freeMemoryBudget = Runtime.getRuntime().freeMemory();
                if (freeMemoryBudget < MEMORY_THRESHOLD)
                {
                    freeMemoryBudget = BUDGET_SMALL;
                }
                else
                {
                    freeMemoryBudget = BUDGET_LARGE;
                }
                ConnectionManager.getInstance().getClient().fetchMailBody(mail.name, mail.id, freeMemoryBudget,
                        mail.optionC);
            }
            return;
        }
        if (id == 2)
        {
            // Replies and forwards first drop truncated bodies held for other mails, then open the
            // form and clear the recipient picks.
            clearDownloadFlags();
            openCompose(currentMailOrNull(), MODE_REPLY, false, null, false);
            clearRecipients();
            return;
        }
        if (id == 3)
        {
            clearDownloadFlags();
            openCompose(currentMailOrNull(), MODE_REPLY_ALL, false, null, false);
            clearRecipients();
            return;
        }
        if (id == 4)
        {
            clearDownloadFlags();
            openCompose(currentMailOrNull(), MODE_FORWARD, false, null, false);
            clearRecipients();
            return;
        }
        if (id == 28)
        {
            showEditContact();
            return;
        }
        // Add contact. From the mail view it is prefilled with the sender address; from the
        // address book it starts empty.
        if (id == 5)
        {
            String address = "";
            if (isInState((short) STATE_VIEW_MAIL))
            {
                FileEntry mail;
                if ((mail = findMail(selectedMailId, false)) != null)
                {
                    address = mail.description;
                }
                clearDownloadFlags();
            }
            showNewContact(address);
            return;
        }
        // Attachment download: the size check must pass, zero-size attachments trigger a warning,
        // and otherwise a directory browser opens. Its choice comes back in onResult(String,
        // Object), and restore starts the downloads.
        if (id == 39)
        {
            if (checkAttachmentSizes())
            {
                if (hasZeroByteAttachment())
                {
                    Boolean hasOthers = new Boolean(hasNonZeroAttachment());
                    canvas.beginBusy();
                    AlertQueue.getInstance().showAlert(MessageBundle.getText("ZeroByteAttachmentWarningTitle"),
                            MessageBundle.getText("ZeroByteAttachmentWarningMsg"), AlertType.WARNING,
                            MessageBundle.getText("Ok"), null, null, (byte) 46, hasOthers, this, (byte) 18);
                    canvas.endBusy();
                    return;
                }
                FileBrowser browser = new FileBrowser(this, false, 2, true);
                browser.setCallback(this, null);
                browser.setHostPage(this);
                setState((short) STATE_FILE_PICK);
                browser.restore();
            }
            return;
        }
        // Cancel every transfer of the open mail and restore its attachment summary.
        if (id == 40)
        {
            ConnectionManager.getInstance().getClient();
            cancelTransfers(selectedMailId);
            return;
        }
        // Cancel auto-subscription asks for confirmation. The alert's last argument differs with
        // PhaseState 0.
        if (id == 41)
        {
            if (PhaseState.getInstance().current == 0)
            {
                AlertQueue.getInstance().showAlert(MessageBundle.getText("AlertSubAutosuscription"),
                        MessageBundle.getText("CancelAutoSuscConfirm"), AlertType.INFO, MessageBundle.getText("Ok"),
                        MessageBundle.getText("Cancel"), null, (byte) 31, null, this, (byte) 17);
                return;
            }
            AlertQueue.getInstance().showAlert(MessageBundle.getText("AlertSubAutosuscription"),
                    MessageBundle.getText("CancelAutoSuscConfirm"), AlertType.INFO, MessageBundle.getText("Ok"),
                    MessageBundle.getText("Cancel"), null, (byte) 31, null, this, (byte) 18);
            return;
        }
        // Contacts for which isVisible() is true get a third button, remove and block. The others
        // get only remove.
        if (id == 29)
        {
            Contact selected;
            if ((selected = (Contact) contactsByItem.get(contactList.getSelected())) != null)
            {
                canvas.beginBusy();
                if (selected.isVisible())
                {
                    AlertQueue.getInstance().showAlert(MessageBundle.getText("RemoveUserTitle"),
                            MessageBundle.getText("RemoveUserIntro"), AlertType.WARNING,
                            MessageBundle.getText("RemoveContact"), MessageBundle.getText("Cancel"),
                            MessageBundle.getText("RemoveAndBlockContact"), (byte) 37, selected, this, (byte) -1);
                }
                else
                {
                    AlertQueue.getInstance().showAlert(MessageBundle.getText("RemoveUserTitle"),
                            MessageBundle.getText("RemoveAddBookUserIntro"), AlertType.WARNING,
                            MessageBundle.getText("RemoveContact"), MessageBundle.getText("Cancel"), null, (byte) 36,
                            selected, this, (byte) -1);
                }
                canvas.endBusy();
            }
            return;
        }
        // Adds a contact from the form rows of showNewContact. Owner is the e-mail only when the
        // messenger box is ticked.
        if (id == 30)
        {
            ScrollableItemList form;
            String firstName = ((TextInput) (form = (ScrollableItemList) detailBox.screen).get(0)).getText();
            String lastName = ((TextInput) form.get(1)).getText();
            String nickname = ((TextInput) form.get(2)).getText();
            String email = ((TextInput) form.get(3)).getText();
            String location = ((TextInput) form.get(4)).getText();
            String phone = ((TextInput) form.get(5)).getText();
            String birthday = ((TextInput) form.get(6)).getText();
            String owner = "";
            if (((IconTextItem) form.get(7)).isChecked())
            {
                owner = email;
            }
            // At least one of first name, last name, phone, location or birthday must be filled.
            if (firstName.equals("") && lastName.equals("") && phone.equals("") && location.equals("")
                    && ((TextInput) form.get(6)).getText().equals(""))
            {
                canvas.beginBusy();
                AlertQueue.getInstance().showAlert(MessageBundle.getText("InputError"),
                        MessageBundle.getText("EmptyModify"), AlertType.WARNING, MessageBundle.getText("Ok"), null,
                        null, (byte) 34, null, this, (byte) -1);
                canvas.endBusy();
                return;
            }
            // A loosely valid e-mail and a nickname are required. The birthday must be the
            // placeholder or a valid date. After sending, the user returns to the mail or the
            // address book.
            if (!email.equals("") && Validator.isValidEmailLoose(email))
            {
                if (nickname.equals(""))
                {
                    canvas.beginBusy();
                    AlertQueue.getInstance().showAlert(MessageBundle.getText("InputError"),
                            MessageBundle.getText("EmptyNickname"), AlertType.WARNING, MessageBundle.getText("Ok"),
                            null, null, (byte) 34, null, this, (byte) -1);
                    canvas.endBusy();
                    return;
                }
                if (!birthday.equals(formatDate((Calendar) null, true)) && !Validator.isValidDate(birthday))
                {
                    canvas.beginBusy();
                    AlertQueue.getInstance().showAlert(MessageBundle.getText("InputError"),
                            MessageBundle.getText("InvalidDate"), AlertType.WARNING, MessageBundle.getText("Ok"),
                            null, null, (byte) 34, null, this, (byte) -1);
                    canvas.endBusy();
                    return;
                }
                ConnectionManager.getInstance().getClient().addContact((byte) 0, owner, firstName, lastName,
                        nickname, email, phone, location, parseBirthday(birthday));
                if (returnToMail)
                {
                    showMail(currentMail);
                    return;
                }
                showAddressBook(LOAD_FULL);
                return;
            }
            // The e-mail failed: the message asks for both fields when the nickname is empty too,
            // else only for a valid address.
            canvas.beginBusy();
            if (nickname.equals(""))
            {
                AlertQueue.getInstance().showAlert(MessageBundle.getText("InputError"),
                        MessageBundle.getText("EmptyEmailNickname"), AlertType.WARNING, MessageBundle.getText("Ok"),
                        null, null, (byte) 34, null, this, (byte) -1);
            }
            else
            {
                AlertQueue.getInstance().showAlert(MessageBundle.getText("InputError"),
                        MessageBundle.getText("CONTACTS_BAD_EMAIL_ARGUMENT"), AlertType.WARNING,
                        MessageBundle.getText("Ok"), null, null, (byte) 34, null, this, (byte) -1);
            }
            canvas.endBusy();
            return;
        }
        // Remove. In check-box mode the count of checked mails goes into the question. A single
        // list row or the open mail gets the plain question, and from the mail view the state
        // returns to the list at once.
        if (id == 6)
        {
            if (isInState((short) STATE_MAIL_LIST))
            {
                if (multiSelectMode)
                {
                    canvas.beginBusy();
                    Vector selectedMails;
                    if ((selectedMails = mailList.getChecked()) != null && selectedMails.size() > 0)
                    {
                        AlertQueue.getInstance().showAlert(MessageBundle.getText("AlertSubRemoveMail"),
                                MessageBundle.format("ConfirmDeleteMails",
                                        new String[] { String.valueOf(selectedMails.size()) }),
                                AlertType.WARNING, MessageBundle.getText("Remove"), MessageBundle.getText("Cancel"),
                                null, (byte) 16, selectedMails, this, (byte) 18);
                    }
                    canvas.endBusy();
                    canvas.repaint();
                    return;
                }
                AlertQueue.getInstance().showAlert(MessageBundle.getText("AlertSubRemoveMail"),
                        MessageBundle.getText("ConfirmDeleteMail"), AlertType.WARNING,
                        MessageBundle.getText("Remove"), MessageBundle.getText("Cancel"), null, (byte) 17, null,
                        this, (byte) 18);
                return;
            }
            AlertQueue.getInstance().showAlert(MessageBundle.getText("AlertSubRemoveMail"),
                    MessageBundle.getText("ConfirmDeleteMail"), AlertType.WARNING, MessageBundle.getText("Remove"),
                    MessageBundle.getText("Cancel"), null, (byte) 18, selectedMailId, this, (byte) 18);
            setState((short) STATE_MAIL_LIST);
            return;
        }
        if (id == 7)
        {
            sendMail();
            return;
        }
        // View info asks for the contact's details and opens ProfileScreen outside mail mode.
        // restore later returns through STATE_VIEW_CONTACT.
        if (id == 27)
        {
            DisplayItem item;
            if ((item = (DisplayItem) contactList.getSelected()) != null)
            {
                Contact selected = (Contact) contactsByItem.get(item);
                ConnectionManager.getInstance().getClient().requestContact(selected.getId());
                ItMobile.getInstance().fetchFlag = 0;
                setState((short) STATE_VIEW_CONTACT);
                new ProfileScreen(this, selected);
            }
            return;
        }
        if (id == 32)
        {
            onSelect(filterInput);
            return;
        }
        // Modify contact with the same rules as id 30, plus a numeric phone check. Nothing is sent
        // while a form field still shows the loading text.
        if (id == 31)
        {
            ScrollableItemList form;
            String firstName = ((TextInput) (form = (ScrollableItemList) detailBox.screen).get(0)).getText();
            String lastName = ((TextInput) form.get(1)).getText();
            String nickname = ((TextInput) form.get(2)).getText();
            String email = ((TextInput) form.get(3)).getText();
            String location = ((TextInput) form.get(4)).getText();
            String phone = ((TextInput) form.get(5)).getText();
            String birthday = ((TextInput) form.get(6)).getText();
            String owner = "";
            if (((IconTextItem) form.get(7)).isChecked())
            {
                owner = email;
            }
            String loading = MessageBundle.getText("Loading4");
            // Nothing is saved until the contact details have arrived.
            if (!firstName.equals(loading) && !lastName.equals(loading) && !nickname.equals(loading)
                    && !phone.equals(loading) && !location.equals(loading)
                    && !((TextInput) form.get(6)).getText().equals(loading))
            {
                if (firstName.equals("") && lastName.equals("") && phone.equals("") && location.equals("")
                        && ((TextInput) form.get(6)).getText().equals(""))
                {
                    canvas.beginBusy();
                    AlertQueue.getInstance().showAlert(MessageBundle.getText("InputError"),
                            MessageBundle.getText("EmptyModify"), AlertType.WARNING, MessageBundle.getText("Ok"),
                            null, null, (byte) 39, null, this, (byte) -1);
                    canvas.endBusy();
                    return;
                }
                // Here a missing or invalid e-mail is checked before the nickname, the reverse of
                // the order in id 30.
                if (email == null || email.equals("") || !Validator.isValidEmailLoose(email))
                {
                    canvas.beginBusy();
                    if (nickname.equals(""))
                    {
                        AlertQueue.getInstance().showAlert(MessageBundle.getText("InputError"),
                                MessageBundle.getText("EmptyEmailNickname"), AlertType.WARNING,
                                MessageBundle.getText("Ok"), null, null, (byte) 39, null, this, (byte) -1);
                    }
                    else
                    {
                        AlertQueue.getInstance().showAlert(MessageBundle.getText("InputError"),
                                MessageBundle.getText("CONTACTS_BAD_EMAIL_ARGUMENT"), AlertType.WARNING,
                                MessageBundle.getText("Ok"), null, null, (byte) 39, null, this, (byte) -1);
                    }
                    canvas.endBusy();
                    return;
                }
                if (nickname == null || nickname.equals(""))
                {
                    canvas.beginBusy();
                    AlertQueue.getInstance().showAlert(MessageBundle.getText("InputError"),
                            MessageBundle.getText("EmptyNickname"), AlertType.WARNING, MessageBundle.getText("Ok"),
                            null, null, (byte) 39, null, this, (byte) -1);
                    canvas.endBusy();
                    return;
                }
                if (!birthday.equals(formatDate((Calendar) null, true)) && !Validator.isValidDate(birthday))
                {
                    canvas.beginBusy();
                    AlertQueue.getInstance().showAlert(MessageBundle.getText("InputError"),
                            MessageBundle.getText("InvalidDate"), AlertType.WARNING, MessageBundle.getText("Ok"),
                            null, null, (byte) 39, null, this, (byte) -1);
                    canvas.endBusy();
                    return;
                }
                if (phone != null && !phone.equals("") && !Validator.isNumeric(phone))
                {
                    canvas.beginBusy();
                    AlertQueue.getInstance().showAlert(MessageBundle.getText("InputError"),
                            MessageBundle.getText("InvalidPhone"), AlertType.WARNING, MessageBundle.getText("Ok"),
                            null, null, (byte) 39, null, this, (byte) -1);
                    canvas.endBusy();
                    return;
                }
                // The update goes out under contactId, and the list is then shown without check
                // boxes.
                ConnectionManager.getInstance().getClient().updateContact(contactId, null, firstName, lastName,
                        phone, location, email, parseBirthday(birthday), nickname, owner);
                showAddressBook(LOAD_REFRESH);
            }
            return;
        }
        // Close the mail: forget truncated bodies and go back through restore.
        if (id == 8)
        {
            returnToMail = false;
            clearDownloadFlags();
            restore();
            return;
        }
        // New mail, addressed to the selected contact when the address book is shown.
        if (id == 9)
        {
            String address = null;
            DisplayItem item;
            if (isInState((short) STATE_CONTACTS) && (item = (DisplayItem) contactList.getSelected()) != null)
            {
                String key = item.getText();
                if (contactAddresses.containsKey(key))
                {
                    address = contactAddresses.get(key).toString();
                }
            }
            // Cleared first, as in composeNew, so the To field filled from the address keeps its
            // hand-edited flag.
            clearRecipients();
            openCompose(null, MODE_NEW, false, address, false);
            return;
        }
        // Move: from the list, choose a destination for the checked or selected mails. On the
        // folder screen, move into the selected folder.
        if (id == 10)
        {
            if (isInState((short) STATE_MAIL_LIST))
            {
                if (multiSelectMode)
                {
                    Vector selectedMails;
                    if ((selectedMails = mailList.getChecked()) != null && selectedMails.size() > 0)
                    {
                        moveMode = true;
                        showFolders();
                    }
                    return;
                }
                if (mailList.getSelected() != null)
                {
                    moveMode = true;
                    showFolders();
                    return;
                }
            }
            else if (isInState((short) STATE_SELECT_FOLDER))
            {
                moveToFolder((MailFolder) null);
            }
            return;
        }
        // Select: on the folder screen opens the folder. In the list it rebuilds with check boxes
        // (listMode 0) and switches to the selection menu.
        if (id == 11)
        {
            if (isInState((short) STATE_SELECT_FOLDER))
            {
                onResult2((DisplayItem) folderList.getSelected());
                return;
            }
            if (isInState((short) STATE_MAIL_LIST))
            {
                canvas.beginBusy();
                loadMailList((byte) 0);
                updateMenus();
                canvas.gameState = selectionMenu;
                canvas.endBusy();
                canvas.repaint();
            }
            return;
        }
        if (id == 12)
        {
            moveMode = false;
            showFolders();
            return;
        }
        if (id == 13)
        {
            showAddressBook(LOAD_REFRESH);
            return;
        }
        // Go to the current notification. From compose it first asks about the draft. kind 0 opens
        // the notification, 1 the inbox, and others the chat with the sender id.
        if (id == 14)
        {
            if (NotificationQueue.instance.current != null)
            {
                if (isInState((short) STATE_COMPOSE))
                {
                    AlertQueue.getInstance().showAlert(MessageBundle.getText("SaveMail"),
                            MessageBundle.getText("AskSaveDraft"), AlertType.WARNING, MessageBundle.getText("Yes"),
                            MessageBundle.getText("No"), null, (byte) 41, null, this, (byte) -1);
                    return;
                }
                if (NotificationQueue.instance.current.kind == 0)
                {
                    ItMobile.getInstance().mainView.showNotification(NotificationQueue.instance.current.status);
                    return;
                }
                if (NotificationQueue.instance.current.kind == 1)
                {
                    reloadMails(true);
                    return;
                }
                ItMobile.getInstance().mainView.openChat(Messenger.getInstance().getSession((byte) 0)
                        .findById(NotificationQueue.instance.current.id), false);
            }
            return;
        }
        // Config, Services and Disconnect leave mail mode by setting fetchFlag to 0 before handing
        // over.
        if (id == 15)
        {
            ItMobile.getInstance().fetchFlag = 0;
            SettingsScreen settings;
            (settings = new SettingsScreen(this, 2)).restore();
            return;
        }
        if (id == 16)
        {
            ItMobile.getInstance().fetchFlag = 0;
            ItMobile.getInstance().mainView.showServices();
            return;
        }
        if (id == 17)
        {
            ItMobile.getInstance().fetchFlag = 0;
            ItMobile.getInstance().mainView.onAction(ItMobile.getInstance().mainView.mainMenu, (byte) 15);
            return;
        }
        // Exit asks for confirmation with two exit choices.
        if (id == 18)
        {
            canvas.beginBusy();
            AlertQueue.getInstance().showAlert(MessageBundle.getText("Exit"), MessageBundle.getText("ExitApplication"),
                    AlertType.INFO, MessageBundle.getText("Cancel"), MessageBundle.getText("ExitApplicationMenu1"),
                    MessageBundle.getText("ExitApplicationMenu2"), (byte) 19, null, this, (byte) 18);
            canvas.endBusy();
            return;
        }
        // Refresh syncs the current folder in the list, or the contacts in the address book.
        if (id == 19)
        {
            if (isInState((short) STATE_MAIL_LIST))
            {
                loadFolder(currentFolderId, false);
                return;
            }
            if (isInState((short) STATE_CONTACTS))
            {
                ConnectionManager.getInstance().getClient().refreshContacts();
                reloadFromFilter();
                return;
            }
        }
        if (id == 20)
        {
            return;
        }
        // Attach file: a file browser in mode 0. The chosen path arrives in onResult(String, int).
        if (id == 21)
        {
            setState((short) STATE_FILE_PICK);
            FileBrowser browser;
            (browser = new FileBrowser(this, false, 0, false)).setHostPage(this);
            browser.setCallback(this, null);
            browser.restore();
            return;
        }
        // Back or Cancel, decided by the current state.
        if (id == 22)
        {
            if (isInState((short) STATE_NEW_CONTACT))
            {
                if (returnToMail)
                {
                    showMail(currentMail);
                    return;
                }
                showAddressBook(LOAD_FULL);
                return;
            }
            if (isInState((short) STATE_EDIT_CONTACT))
            {
                showAddressBook(LOAD_REFRESH);
                return;
            }
            // Leaving compose asks whether to save a draft and drops the chosen attachment.
            if (isInState((short) STATE_COMPOSE))
            {
                canvas.beginBusy();
                AlertQueue alerts = AlertQueue.getInstance();
                String title = MessageBundle.getText("SaveMail");
                String text = MessageBundle.getText("AskSaveDraft");
                AlertType type = AlertType.WARNING;
                String yes = MessageBundle.getText("Yes");
                String no = MessageBundle.getText("No");
                PhaseState.getInstance();
                alerts.showAlert(title, text, type, yes, no, null, (byte) 26, null, this, (byte) 18);
                canvas.endBusy();
                attachment = null;
                attachmentRows = null;
                return;
            }
            if (isInState((short) STATE_CONTACTS))
            {
                showMailScreen(true);
                return;
            }
            // Leaving check-box mode rebuilds the list without check boxes.
            if (multiSelectMode)
            {
                multiSelectMode = false;
                moveMode = false;
                showMailScreen(true);
                return;
            }
            restore();
            return;
        }
        if (id == -1)
        {
            return;
        }
        if (id == 24)
        {
            showCcBcc(true);
            return;
        }
        // Save draft with save code 0, then return through restore.
        if (id == 25)
        {
            saveMail(null, (byte) 0);
            restore();
            return;
        }
        // Open a chat with the selected contact, or with the contact found for the mail sender.
        if (id == 26)
        {
            Contact selected = null;
            if (isInState((short) STATE_CONTACTS))
            {
                selected = (Contact) contactsByItem.get(contactList.getSelected());
            }
            else if (isInState((short) STATE_VIEW_MAIL))
            {
                FileEntry mail;
                if ((mail = findMail(selectedMailId, false)) != null)
                {
                    selected = Messenger.getInstance().getSession((byte) 0).findContact(mail.description);
                }
                clearDownloadFlags();
            }
            if (selected != null)
            {
                ItMobile.getInstance().mainView.openChat(selected, false);
            }
            return;
        }
        // Picker Ok rebuilds the field from the checked contacts and the typed addresses.
        if (id == 33)
        {
            openCompose(currentMail, composeMode, currentFromDraft, null, true);
            updateRecipientList(false);
            return;
        }
        // Picker Close keeps the field's earlier list. Setting previousState to the list
        // afterwards keeps the picker out of the history.
        if (id == 34)
        {
            openCompose(currentMail, composeMode, currentFromDraft, null, true);
            updateRecipientList(true);
            previousState = (short) STATE_MAIL_LIST;
            return;
        }
        // Junk and Not junk move the current mails to the folder found by its type.
        if (id == 36)
        {
            moveToFolder(folderByType(MailFolder.FOLDER_JUNK));
            return;
        }
        if (id == 37)
        {
            moveToFolder(folderByType(MailFolder.FOLDER_INBOX));
            return;
        }
        if (id == 38)
        {
            ItMobile.getInstance().mainView.onAction((MenuList) null, (byte) 43);
            return;
        }
        // Sends key code -8 to the selected TextInput.
        if (id == 42)
        {
            ScrollableItemList form = (ScrollableItemList) detailBox.screen;
            ((TextInput) form.get(form.getSelectedIndex())).keyPressed(-8);
        }
        // Ends editing of the selected field and puts the state's own menu back.
        if (id == 43)
        {
            ScrollableItemList form = (ScrollableItemList) detailBox.screen;
            ((TextInput) form.get(form.getSelectedIndex())).stopEditing();
            canvas.beginBusy();
            if (isInState((short) STATE_NEW_CONTACT))
            {
                canvas.gameState = addContactMenu;
            }
            else if (isInState((short) STATE_EDIT_CONTACT))
            {
                canvas.gameState = modifyContactMenu;
            }
            else if (isInState((short) STATE_COMPOSE))
            {
                canvas.gameState = composeMenu;
            }
            canvas.endBusy();
            canvas.repaint();
        }
    }

    /**
     * Opens the directory browser for attachment downloads without the size checks of id 39.
     */
    public final void showAttachmentPicker()
    {
        FileBrowser browser = new FileBrowser(this, false, 2, true);
        browser.setCallback(this, null);
        browser.setHostPage(this);
        setState((short) STATE_FILE_PICK);
        browser.restore();
    }

    // Drops the bodies of mails that were truncated while reading.
    private void clearDownloadFlags()
    {
        int count = downloadIds.size();
        for (int i = 0; i < count; i++)
        {
            FileEntry mail;
            if ((mail = findMail((String) downloadIds.elementAt(i), false)) != null)
            {
                mail.notes = null;
                mail.optionC = false;
                mail.optionE = false;
                mail.kind = 0;
                if (mail.optionD)
                {
                    mail.optionD = false;
                }
            }
        }
        // The vector is emptied only when it held ids, after asking for a collection.
        if (count > 0)
        {
            System.gc();
            downloadIds.removeAllElements();
        }
    }

    // Returns true when at least one attachment is small enough to download.
    private boolean checkAttachmentSizes()
    {
        boolean hasSmall = false;
        boolean warned = false;
        boolean hasBig = false;
        FileEntry mail = findMail(selectedMailId, false);
        for (int i = 0; i < mail.entries.size(); i++)
        {
            Object[] values;
            // A missing size counts as small. The parse fails on text that is not a number.
            if ((values = (Object[]) mail.entries.elementAt(i))[2] != null
                    && Integer.parseInt((String) values[2]) > MAX_ATTACHMENT_BYTES)
            {
                hasBig = true;
            }
            else
            {
                hasSmall = true;
            }
        }
        if (hasBig)
        {
            if (hasSmall)
            {
                AlertQueue.getInstance().showAlert(MessageBundle.getText("AlertSubAttToBigAlert"),
                        MessageBundle.getText("AttToBig"), AlertType.WARNING, MessageBundle.getText("Ok"), null, null,
                        (byte) 40, null, this, (byte) -1);
                warned = true;
            }
            else
            {
                AlertQueue.getInstance().showAlert(MessageBundle.getText("AlertSubAttToBigAlert"),
                        MessageBundle.getText("AttToBigCantDownload"), AlertType.WARNING, MessageBundle.getText("Ok"),
                        null, null, (byte) 35, null, this, (byte) -1);
                setState((short) STATE_MAIL_LIST);
            }
        }
        // Sizes 1 MB and 3 MB: warning shown, result false. Only 3 MB: a cannot-download alert,
        // state back to the list, false. Only 1 MB: true.
        return hasSmall && !warned;
    }

    /**
     * Moves the checked rows, or the selected row, into the folder, or into the selected folder
     * when null. Each mail is dropped locally before the server call, and onNamedTriple reports
     * failures.
     */
    private void moveToFolder(MailFolder folder)
    {
        canvas.beginBusy();
        if (folder == null)
        {
            folder = (MailFolder) foldersByItem.get((DisplayItem) folderList.getSelected());
        }
        if (multiSelectMode)
        {
            Vector selectedMails;
            if ((selectedMails = mailList.getChecked()) != null)
            {
                for (int i = 0; i < selectedMails.size(); i++)
                {
                    DisplayItem item;
                    FileEntry mail;
                    if ((item = (DisplayItem) selectedMails.elementAt(i)) != null
                            && (mail = (FileEntry) mailsByItem.get(item)) != null)
                    {
                        removeMailPair(item, mail);
                        ConnectionManager.getInstance().getClient().moveMail(currentFolderId, mail.id, folder.parentName);
                    }
                }
            }
        }
        else
        {
            DisplayItem item;
            FileEntry mail;
            if ((item = (DisplayItem) mailList.getSelected()) != null
                    && (mail = (FileEntry) mailsByItem.get(item)) != null)
            {
                removeMailPair(item, mail);
                ConnectionManager.getInstance().getClient().moveMail(currentFolderId, mail.id, folder.parentName);
            }
        }
        canvas.endBusy();
        canvas.repaint();
        // Leaves selection and move mode and shows the rebuilt list.
        multiSelectMode = false;
        moveMode = false;
        showMailScreen(true);
    }

    /**
     * Removes a mail from the list, both indices and the Messenger cache, so no stale row or entry
     * is left.
     */
    private void removeMailPair(DisplayItem item, FileEntry mail)
    {
        mailList.remove("", item);
        mailsByItem.remove(item);
        mailItemsById.remove(mail.id);
        Messenger.getInstance().removeItem(mail.id);
    }

    /**
     * Clears the mail's transfer states. When that mail is on screen, Download attachments comes
     * back and the header shows the attachment summary again.
     */
    private void cancelTransfers(String mailId)
    {
        FileEntry mail;
        if ((mail = findMail(mailId, false)) != null)
        {
            mail.clearStates();
            if (selectedMailId.equals(mailId) && isInState((short) STATE_VIEW_MAIL))
            {
                canvas.beginBusy();
                readMenu.showItem(downloadAttachmentsId);
                readMenu.hideItem(cancelTransfersId);
                DialogPanel header;
                (header = (DialogPanel) mailView.get(1)).setAttachments(attachmentSummary(mail.entries));
                header.textDirty = true;
                mailView.needsRepaint = true;
                canvas.endBusy();
                canvas.repaint();
            }
        }
    }

    /**
     * Starts a download for each attachment between 1 and MAX_ATTACHMENT_BYTES bytes that has a
     * usable file name, saved as saveDir plus that name. Each one is marked on so showMail and
     * onLabelValue can track it.
     */
    private void downloadAttachments()
    {
        FileEntry mail = findMail(selectedMailId, false);
        boolean started = false;
        for (int i = 0; i < mail.entries.size(); i++)
        {
            Object[] values = (Object[]) mail.entries.elementAt(i);
            try
            {
                if (false)
                {
                    throw (IOException) null;
                }
                // The attachment name is cut to its last path segment, so it cannot point outside
                // saveDir.
                String fileName = attachmentFileName(String.valueOf(values[1]));
                if (values[2] != null && Integer.parseInt((String) values[2]) <= MAX_ATTACHMENT_BYTES
                        && Integer.parseInt((String) values[2]) != 0 && fileName != null)
                {
                    mail.setOn((String) values[0]);
                    started = true;
                    String path = saveDir + fileName;
                    ConnectionManager.getInstance().getClient().downloadAttachment(currentFolderId, selectedMailId,
                            (String) values[0], path);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return;
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
                // A denied file access unmarks the attachment, shows an error and returns the
                // state to the list.
                mail.setOff((String) values[0]);
                AlertQueue.getInstance().showAlert(MessageBundle.getText("AlertSubAccessDenied "),
                        MessageBundle.getText("FileSystemPermissionDenied"), AlertType.ERROR,
                        MessageBundle.getText("Ok"), null, null, (byte) 35, this, this, (byte) -1);
                setState((short) STATE_MAIL_LIST);
                return;
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                return;
            }
        }
        // If any download started, the header shows Downloading and Cancel replaces Download.
        if (started)
        {
            canvas.beginBusy();
            readMenu.hideItem(downloadAttachmentsId);
            readMenu.showItem(cancelTransfersId);
            DialogPanel header;
            (header = (DialogPanel) mailView.get(1)).setAttachments(MessageBundle.getText("Downloading"));
            header.textDirty = true;
            mailView.repaint();
            mailView.revalidate();
            canvas.endBusy();
            canvas.repaint();
        }
    }

    // Last path segment of an attachment name, or null when no usable file name remains.
    private static String attachmentFileName(String name)
    {
        // "a/b/c.pdf" gives "c.pdf". A name without separators gives max(-1, -1) = -1 and stays
        // whole. "dir/" and ".." give null.
        int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String result = name.substring(separator + 1);
        if (result.length() == 0 || result.equals(".") || result.equals(".."))
        {
            return null;
        }
        return result;
    }

    /**
     * FIELD_CC and FIELD_BCC give their fields. Every other value gives To.
     */
    private TextInput recipientFieldFor(byte field)
    {
        if (field == FIELD_CC)
        {
            return ccField;
        }
        if (field == FIELD_BCC)
        {
            return bccField;
        }
        return toField;
    }

    // Joins the typed addresses that are not address book entries; those entries are dropped from the list.
    private String joinRecipientNames(Vector currentList)
    {
        String result = "";
        Vector items = contactList.getItems();
        // Slot 0 is reset to "": once rebuilt from the picker, the field no longer counts as
        // hand-edited.
        currentList.setElementAt("", 0);
        for (int k = 1; k < currentList.size(); k++)
        {
            boolean found = false;
            for (int i = 0; i < items.size(); i++)
            {
                String key;
                if ((key = ((DisplayItem) items.elementAt(i)).getText()) != null && contactAddresses.containsKey(key))
                {
                    String address = contactAddresses.get(key).toString();
                    if (currentList.elementAt(k).equals(address))
                    {
                        found = true;
                        break;
                    }
                }
            }
            // For ["", "a@x", "f@y"] with f@y in the book, it returns "a@x;" and leaves ["",
            // "a@x"]. Book addresses come back from the checks instead.
            if (!found)
            {
                result = result + currentList.elementAt(k) + ";";
            }
            else
            {
                currentList.removeElementAt(k);
                k--;
            }
        }
        return result;
    }

    /**
     * Writes the active field's addresses back after the picker. keepCurrent rejoins the stored
     * list; otherwise typed addresses plus the checked contacts' addresses are used, and added to
     * the list.
     */
    private void updateRecipientList(boolean keepCurrent)
    {
        Vector currentList = recipientStateVector(activeField);
        String result = "";
        if (keepCurrent)
        {
            for (int k = 1; k < currentList.size(); k++)
            {
                result = result + (String) currentList.elementAt(k) + ";";
            }
        }
        else
        {
            result = joinRecipientNames(currentList);
            Vector selections;
            if ((selections = contactList.getChecked()) != null)
            {
                for (int k = 0; k < selections.size(); k++)
                {
                    String key = ((DisplayItem) selections.elementAt(k)).getText();
                    if (contactAddresses.containsKey(key))
                    {
                        String address = contactAddresses.get(key).toString();
                        currentList.addElement(address);
                        result = result + address + ";";
                    }
                }
            }
        }
        canvas.beginBusy();
        // The last ';' is cut off, so "a@x;b@y;" becomes "a@x;b@y".
        if (result.length() > 0)
        {
            result = result.substring(0, result.lastIndexOf(';'));
        }
        recipientFieldFor(activeField).setText(result);
        canvas.endBusy();
        canvas.repaint();
    }

    /**
     * Stores the compose form in RmsStore as a draft (0) or outbox entry (SAVE_SEND). The opened
     * draft is updated in place; otherwise a new entry gets mailId or the current time in
     * milliseconds as id.
     */
    public final void saveMail(String mailId, byte saveMode)
    {
        FileEntry mail = null;
        Object item;
        // An open draft is updated in place.
        if (isSpecialFolder(currentFolderId) && mailList != null && (item = mailList.getSelected()) != null
                && (mail = findMailByItem(item, false)) != null && !mail.id.equals(pendingDraftId))
        {
            mail = null;
        }
        if (mail == null)
        {
            mail = new FileEntry();
            if (mailId != null)
            {
                mail.id = mailId;
            }
            else
            {
                mail.id = String.valueOf(System.currentTimeMillis());
            }
            // For replies and forwards, location keeps the parent mail id, so the quoted original
            // can be found again.
            mail.location = composeMode.equals(MODE_REPLY) || composeMode.equals(MODE_REPLY_ALL)
                    || composeMode.equals(MODE_FORWARD) ? selectedMailId : "";
        }
        // Field mapping: author holds the subject, notes the body, title To, link Cc, source Bcc,
        // and subject the compose mode. fillMailItem, showMail and openCompose read the same
        // fields.
        mail.author = subjectField.getText();
        mail.notes = bodyField.editor.getText();
        mail.title = toField.getText();
        mail.link = ccField.getText();
        mail.source = bccField.getText();
        mail.subject = composeMode;
        // The chosen file is stored as an entry with null id and size, path in [1] and name in
        // [4]. openCompose reads it back in that order.
        if (attachment != null)
        {
            mail.addEntry(null, attachment[1], null, attachment[0]);
        }
        RmsStore.saveMail(Messenger.getInstance().getUserName(), mail, saveMode);
        pendingDraftId = "";
    }

    /**
     * Removes the row for mailId, or the selected row when mailId is null. onServer also deletes
     * the mail from the server.
     */
    public final void removeMail(String mailId, boolean onServer)
    {
        canvas.beginBusy();
        DisplayItem item;
        if (mailId != null)
        {
            item = (DisplayItem) mailItemsById.get(mailId);
        }
        else
        {
            item = (DisplayItem) mailList.getSelected();
        }
        removeMailItem(item, onServer);
        canvas.endBusy();
        canvas.repaint();
    }

    /**
     * Local mails (optionA) are also deleted from RmsStore, and an outbox mail still pending also
     * has its send cancelled. Afterwards title and menus are updated.
     */
    public final void removeMailItem(DisplayItem item, boolean onServer)
    {
        if (item != null)
        {
            FileEntry mail;
            if ((mail = (FileEntry) mailsByItem.get(item)) != null)
            {
                removeMailPair(item, mail);
                if (mail.optionA)
                {
                    RmsStore.deleteMail(mail.id);
                    if (isPendingSend(mail))
                    {
                        ConnectionManager.getInstance().getClient().cancelSend(mail.id);
                    }
                }
                if (onServer)
                {
                    ConnectionManager.getInstance().getClient().deleteMail(mail.name, mail.id);
                }
            }
            updateTitle();
            if (PhaseState.getInstance().current != 18)
            {
                updateMenus();
            }
        }
        // Once the last mail is gone from the shown list, onEndElement swaps in the empty-folder
        // text.
        if (mailsByItem.size() == 0 && isInState((short) STATE_MAIL_LIST) && PhaseState.getInstance().current != 18)
        {
            onEndElement(currentFolderId);
        }
    }

    // Formats "TYPE name <address>" entries; returns "-1" after showing an error for a bad address.
    private String formatRecipients(String type, String addressList)
    {
        String result = "";
        String[] addresses;
        // An empty field gives "". Each address becomes ", TYPE addr <addr>" with the trimmed
        // address first and the untrimmed one in brackets. substring(1) then drops the first
        // comma, so the result starts with a space.
        if ((addresses = Rect.split(addressList, ';')) != null && !addresses[0].equals(""))
        {
            for (int i = 0; i < addresses.length; i++)
            {
                if (!Validator.isValidEmailLoose(addresses[i].trim()))
                {
                    canvas.beginBusy();
                    AlertQueue.getInstance().showAlert(MessageBundle.getText("InputError"),
                            MessageBundle.getText("CONTACTS_BAD_EMAIL_ARGUMENT"), AlertType.WARNING,
                            MessageBundle.getText("Ok"), null, null, (byte) 33, null, this, (byte) -1);
                    canvas.endBusy();
                    return "-1";
                }
                result = result + ", " + type + " " + addresses[i].trim() + " <" + addresses[i] + ">";
            }
            result = result.substring(1);
        }
        return result;
    }

    /**
     * Validates To and, if shown, Cc and Bcc into one header, uploads the attachment, and asks the
     * client to send. The mail is then saved to the outbox and the list shown, with an offer to
     * add unknown recipients.
     */
    private void sendMail()
    {
        String recipients;
        String checked;
        // A "-1" from any field stops the send; its alert has already been shown. Cc and Bcc count
        // only while their rows are shown.
        if (!(recipients = formatRecipients("TO", toField.getText())).equals("-1") && ccBccShown)
        {
            String cc;
            if ((cc = formatRecipients("CC", ccField.getText())).equals("-1"))
            {
                checked = cc;
            }
            else
            {
                if (!recipients.equals(""))
                {
                    recipients = recipients + ", ";
                }
                String withCc = recipients + cc;
                String bcc;
                // Bcc entries are labelled "BC". Parts are joined with ", " only when the part
                // before is not empty.
                if ((bcc = formatRecipients("BC", bccField.getText())).equals("-1"))
                {
                    checked = bcc;
                }
                else
                {
                    if (!withCc.equals(""))
                    {
                        withCc = withCc + ", ";
                    }
                    recipients = withCc + bcc;
                    checked = recipients;
                }
            }
        }
        else
        {
            checked = recipients;
        }
        String header = checked;
        if (checked.equals("-1"))
        {
            return;
        }
        // With no recipient at all, the form stays open with an incomplete-form warning.
        if (header.equals(""))
        {
            AlertQueue.getInstance().showAlert(MessageBundle.getText("InputError"),
                    MessageBundle.getText("SendMailIncompleteForm"), AlertType.WARNING, MessageBundle.getText("Ok"),
                    null, null, (byte) 33, null, this, (byte) -1);
            setState((short) STATE_COMPOSE);
            return;
        }
        // All typed addresses, joined with ';' for offerAddContacts. This list includes Cc and Bcc
        // even when their rows are hidden.
        String allAddresses = "";
        if (toField.getText().length() > 0)
        {
            allAddresses = toField.getText();
        }
        if (ccField.getText().length() > 0)
        {
            allAddresses = allAddresses + (allAddresses.length() > 0 ? ";" + ccField.getText() : ccField.getText());
        }
        if (bccField.getText().length() > 0)
        {
            allAddresses = allAddresses
                    + (allAddresses.length() > 0 ? ";" + bccField.getText() : bccField.getText());
        }
        // Replies send an empty recipient header after the check.
        if (composeMode.equals(MODE_REPLY) || composeMode.equals(MODE_REPLY_ALL))
        {
            header = "";
        }
        String subject = subjectField.getText();
        String content = bodyField.editor.getText();
        boolean hasParent;
        String parentId = (hasParent = composeMode.equals(MODE_REPLY) || composeMode.equals(MODE_REPLY_ALL)
                || composeMode.equals(MODE_FORWARD)) ? selectedMailId : "";
        // A new send gets the current time in milliseconds as id. Sending the draft opened for
        // editing keeps its id and parent, and its first attachment.
        String draftId = String.valueOf(System.currentTimeMillis());
        Object item;
        FileEntry draft;
        if (isSpecialFolder(currentFolderId) && mailList != null && (item = mailList.getSelected()) != null
                && (draft = findMailByItem(item, false)) != null && draft.id.equals(pendingDraftId))
        {
            draftId = draft.id;
            parentId = draft.location;
            if (draft.entries.size() > 0)
            {
                Object[] values = (Object[]) draft.entries.elementAt(0);
                attachment = new String[] { (String) values[4], (String) values[1] };
            }
        }
        int attachmentCount;
        // -1 from uploadAttachment means the file could not be read: nothing is sent, and an error
        // alert follows.
        if ((attachmentCount = uploadAttachment(draftId)) > -1)
        {
            ConnectionManager.getInstance().getClient().sendMail(draftId, requestReceipt,
                    Messenger.getInstance().getUserName(), composeMode, hasParent, parentId, subject, header, content,
                    attachmentCount);
            // The form is dropped so the next compose starts fresh.
            composeForm = null;
            saveMail(draftId, SAVE_SEND);
            showMailScreen(true);
            if (!allAddresses.equals(""))
            {
                offerAddContacts(allAddresses);
            }
            pendingDraftId = "";
            return;
        }
        canvas.beginBusy();
        AlertQueue.getInstance().showAlert(MessageBundle.getText("AlertSubAttToBigAlert"),
                MessageBundle.getText("Alert_SendAttFailed"), AlertType.ERROR, MessageBundle.getText("Ok"), null,
                null, (byte) 2, null, this, (byte) -1);
        canvas.endBusy();
    }

    // Returns the number of attachments handed to the client, or -1 when the file cannot be read.
    private int uploadAttachment(String mailId)
    {
        int result = 0;
        if (attachment != null)
        {
            result = 1;
            try
            {
                FileConnection connection;
                // Returns 1 when the file was opened and handed over, 0 without an attachment, and
                // -1 when it cannot be read or opening throws.
                if ((connection = (FileConnection) Connector.open(attachment[1], Connector.READ)).canRead())
                {
                    ConnectionManager.getInstance().getClient().uploadAttachment(mailId, String.valueOf(1),
                            connection.getName(), (int) connection.fileSize(), connection.openInputStream());
                }
                else
                {
                    result = -1;
                }
                connection.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                result = -1;
            }
        }
        return result;
    }

    // Offers to add the recipients that are not in the address book yet.
    private void offerAddContacts(String addresses)
    {
        if (!addresses.equals(""))
        {
            String[] entries = Rect.split(addresses, ';');
            String unknown = "";
            for (int i = 0; i < entries.length; i++)
            {
                // An address counts as unknown when no session user has its trimmed, lower-cased
                // form.
                if (!entries[i].trim().equals("") && Messenger.getInstance().getSession((byte) 0)
                        .findByUserName(entries[i].trim().toLowerCase()) == null)
                {
                    unknown = unknown + entries[i].trim() + ",";
                }
            }
            if (unknown.length() > 0)
            {
                // "a@x,b@y," becomes "a@x,b@y" for the alert, which also gets the list as payload.
                String list = unknown.substring(0, unknown.lastIndexOf(','));
                canvas.beginBusy();
                AlertQueue.getInstance().showAlert(MessageBundle.getText("AddToBook"),
                        MessageBundle.format("Alert_AddContacts", new String[] { list }), AlertType.INFO,
                        MessageBundle.getText("Ok"), MessageBundle.getText("Cancel"), null, (byte) 15, list, this,
                        (byte) -1);
                canvas.endBusy();
            }
        }
    }

    // Drafts and outbox are kept locally.
    private static boolean isSpecialFolder(String folderId)
    {
        if (folderId != null)
        {
            return folderId.equals(MailFolder.PARENT_TRASH) || folderId.equals(MailFolder.PARENT_ROOT);
        }
        return false;
    }

    public final void onConnect()
    {
        // The new session's roster tells the address book of added and removed contacts.
        Messenger.getInstance().getSession((byte) 0).addListener(this);
        // With no folder yet, the whole folder list is requested; onUpdate then arrives once per
        // folder.
        if (currentFolderId == null)
        {
            ConnectionManager.getInstance().getClient().syncFolders(null);
        }
    }

    /**
     * Drafts and outbox are reloaded from RmsStore at once. A server folder is synced with its
     * stored sync key, unless onlyIfStale is set and the folder is not marked.
     */
    public final void loadFolder(String folderId, boolean onlyIfStale)
    {
        if (folderId != null)
        {
            if (isSpecialFolder(folderId))
            {
                canvas.beginBusy();
                loadingText = MessageBundle.getText("LoadingMails");
                loadMailList(LOAD_FULL);
                if (PhaseState.getInstance().current != 18)
                {
                    updateMenus();
                    if (multiSelectMode)
                    {
                        canvas.gameState = selectionMenu;
                    }
                    else
                    {
                        canvas.gameState = mainMenu;
                    }
                }
                canvas.endBusy();
                canvas.repaint();
                return;
            }
            MailFolder folder;
            // The expanded flag is the stale marker. With onlyIfStale true and expanded false
            // nothing happens; otherwise the flag is cleared and a sync requested.
            if ((folder = folderById(folderId)) != null && !(onlyIfStale && !folder.expanded))
            {
                loadingText = MessageBundle.getText("LoadingMails");
                folder.expanded = false;
                ConnectionManager.getInstance().getClient().syncFolder(folder.parentId, folderId);
            }
        }
    }

    /**
     * Linear search of the known folders whose parentName equals the id. Returns null when none
     * matches.
     */
    private MailFolder folderById(String folderId)
    {
        Enumeration keys = foldersByItem.keys();
        while (keys.hasMoreElements())
        {
            MailFolder folder;
            if ((folder = (MailFolder) foldersByItem.get(keys.nextElement())).parentName.equals(folderId))
            {
                return folder;
            }
        }
        return null;
    }

    /**
     * Linear search by type in folderName. Returns null when no such folder is known.
     */
    private MailFolder folderByType(String type)
    {
        Enumeration keys = foldersByItem.keys();
        while (keys.hasMoreElements())
        {
            MailFolder folder;
            if ((folder = (MailFolder) foldersByItem.get(keys.nextElement())).folderName != null
                    && folder.folderName.equals(type))
            {
                return folder;
            }
        }
        return null;
    }

    public final void onSync()
    {
    }

    public final void showStatus(byte severity, String text, boolean advanced, boolean okButton)
    {
    }

    public final void showStatusNote(byte severity, String caption, String text, boolean wait)
    {
    }

    public final void handleEvent(Contact contact)
    {
    }

    public final void onSwap(String oldFolderId, String folderId)
    {
    }

    public final void removePair(String oldFolderId, String folderId)
    {
    }

    /**
     * Called for each folder during a folder sync. It builds the boxes if needed, enables the full
     * menus, registers the folder with its name, and syncs it when it is the current folder.
     */
    public final void onUpdate(String syncKey, String folderId, String folderType)
    {
        if (!initialized)
        {
            initMailboxes();
        }
        fullMenus = false;
        Messenger.getInstance().putContact(syncKey, folderId, folderType, folderDisplayName(folderType, null));
        // The first inbox becomes the current folder. Its mails are synced now only in mail mode;
        // otherwise reloadMails makes up for it later.
        if (currentFolderId == null && folderType.equalsIgnoreCase(MailFolder.FOLDER_INBOX))
        {
            currentFolderId = folderId;
            canRefresh = ItMobile.getInstance().fetchFlag == ModeFlags.MODE_SINGLE;
        }
        if (folderId.equalsIgnoreCase(currentFolderId) && canRefresh)
        {
            ConnectionManager.getInstance().getClient().syncFolder(syncKey, folderId);
        }
    }

    /**
     * Stores the new sync key in parentId for the folder's next sync.
     */
    public final void onPairEvent(String syncKey, String folderId)
    {
        MailFolder folder;
        if ((folder = folderById(folderId)) != null)
        {
            folder.parentId = syncKey;
        }
    }

    /**
     * Mail headers go into the Messenger cache. onNodeEvent adds the matching row.
     */
    public final void addDetailed(String messageId, String folderId, String mailId, Calendar date,
            boolean replied, int attachments, boolean read, String subject, String from, String fromName)
    {
        Messenger.getInstance().addItem(messageId, folderId, mailId, date, replied, attachments, read, subject,
                from, fromName);
    }

    public final void onNotice(String text)
    {
    }

    public final void setAvatar(byte[] data)
    {
    }

    public final void setDisplayName(String displayName)
    {
    }

    public final void onStateChange(byte mode)
    {
    }

    public final void onRename(String text)
    {
    }

    /**
     * 7 gives "07", 12 stays "12".
     */
    private static String padTwoDigits(int value)
    {
        String result;
        if ((result = String.valueOf(value)).length() < 2)
        {
            result = "0" + result;
        }
        return result;
    }

    // Parses a dd/mm/yyyy date; the default placeholder gives null.
    private static Calendar parseBirthday(String text)
    {
        Calendar calendar = null;
        // The text must be dd/mm/yyyy. Parts are parsed as day, month and year, and non-numbers
        // throw.
        if (text != null && !text.equals("") && !text.equals(formatDate((Calendar) null, true)))
        {
            String[] parts = Rect.split(text, '/');
            (calendar = Calendar.getInstance()).set(Calendar.YEAR, Integer.parseInt(parts[2]));
            // Calendar months count from 0, so "03" becomes MONTH 2.
            calendar.set(Calendar.MONTH, Integer.parseInt(parts[1]) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[0]));
        }
        return calendar;
    }

    /**
     * With a Calendar, gives day/month/year with two-digit day and month. Day 5 and MONTH 2 give
     * "05/03/" plus the year. Without one, gives the DefaultDateFormat placeholder.
     */
    private static String formatDate(Calendar calendar, boolean dayFirst)
    {
        if (calendar != null)
        {
            return padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "/"
                    + padTwoDigits(calendar.get(Calendar.MONTH) + 1) + "/"
                    + String.valueOf(calendar.get(Calendar.YEAR));
        }
        return MessageBundle.getText("DefaultDateFormat");
    }

    public final void addContact(String id, String firstName, String lastName, String location,
            Calendar birthday, String phone, String email, String nickname, String info, boolean messengerContact)
    {
        // Details arrive asynchronously. They fill the edit form only if it is still open for that
        // same contact, and the messenger user comes from the still-selected contact.
        if (isInState((short) STATE_EDIT_CONTACT) && contactId.equals(id))
        {
            String messengerUser = null;
            Contact selected;
            if ((selected = selectedContact()) != null && selected.getId().equals(contactId))
            {
                messengerUser = selected.getUserName();
            }
            fillContactForm(true, messengerUser, firstName, lastName, location, formatDate(birthday, true), phone,
                    email, nickname);
        }
    }

    /**
     * A folder arrived from the server. It gets an icon row, goes into both folder indices and
     * into folderOrder at index, and enters the folder screen when that is shown.
     */
    public final void onAttributeEvent(MailFolder folder, int index)
    {
        canvas.beginBusy();
        // On the folder screen, non-list placeholder content is replaced by the folder list.
        if (isInState((short) STATE_SELECT_FOLDER)
                && !(((ScrollableItemList) detailBox.screen).get(0) instanceof SectionList))
        {
            ScrollableItemList listForm;
            (listForm = (ScrollableItemList) detailBox.screen).remove(0);
            listForm.remove(0);
            listForm.add(folderList, true, true, 0, 0);
            listForm.finishLayout();
        }
        DisplayItem item = new ImageTextItem(false, 0);
        String name = folderDisplayName(folder.folderName, folder.parentName);
        Vector info = new Vector();
        String type = folder.folderName;
        String id = folder.parentName;
        ByteIndex icon;
        // The icon follows the folder type first, then the outbox and drafts ids. Anything else
        // gets the generic folder icon.
        if (type.equals(MailFolder.FOLDER_INBOX))
        {
            icon = new ByteIndex(ImageCache.FOLDER_SHEET, 0);
        }
        else if (type.equals(MailFolder.FOLDER_DELETED))
        {
            icon = new ByteIndex(ImageCache.FOLDER_SHEET, 3);
        }
        else if (type.equals(MailFolder.FOLDER_JUNK))
        {
            icon = new ByteIndex(ImageCache.FOLDER_SHEET, 5);
        }
        else if (type.equals(MailFolder.FOLDER_SENT))
        {
            icon = new ByteIndex(ImageCache.FOLDER_SHEET, 1);
        }
        else if (id != null && id.equals(MailFolder.PARENT_ROOT))
        {
            icon = new ByteIndex(ImageCache.FOLDER_SHEET, 2);
        }
        else if (id != null && id.equals(MailFolder.PARENT_TRASH))
        {
            icon = new ByteIndex(ImageCache.FOLDER_SHEET, 4);
        }
        else
        {
            icon = new ByteIndex(ImageCache.FOLDER_SHEET, 6);
        }
        info.addElement(icon);
        info.addElement(name);
        item.setEntries(info);
        ImageTextItem folderItem = (ImageTextItem) item;
        foldersByItem.put(folderItem, folder);
        folderItemsByFolder.put(folder, folderItem);
        folderOrder.insertElementAt(folder, index);
        // A list that was empty before gets a refresh once its first folder is inserted.
        if (isInState((short) STATE_SELECT_FOLDER))
        {
            folderList.insert(index, "", folderItem);
            if (foldersByItem.size() == 1)
            {
                folderList.refresh();
            }
        }
        canvas.endBusy();
        canvas.repaint();
    }

    /**
     * A mail header arrived. It is shown only when the list is displayed and the mail's name
     * matches the current folder id. Otherwise it waits in the Messenger cache.
     */
    public final void onNodeEvent(FileEntry mail, int index)
    {
        canvas.beginBusy();
        if (isInState((short) STATE_MAIL_LIST) && currentFolderId != null && mail.name.equals(currentFolderId))
        {
            // Replace the empty-folder text with the list.
            if (!(((ScrollableItemList) mainBox.screen).get(0) instanceof SectionList))
            {
                ScrollableItemList listForm;
                (listForm = (ScrollableItemList) mainBox.screen).remove(0);
                listForm.remove(0);
                listForm.add(mailList, true, true, 0, 0);
                listForm.finishLayout();
            }
            // The row is reused if one already exists for this id, keeping check boxes in
            // LOAD_FULL while selection mode is on.
            DisplayItem item = createMailItem(mail, false, LOAD_FULL);
            mailsByItem.put(item, mail);
            mailItemsById.put(mail.id, item);
            mailList.insert(index, "", item);
            if (mailsByItem.size() == 1)
            {
                mailList.refresh();
            }
            updateTitle();
            updateMenus();
        }
        canvas.endBusy();
        canvas.repaint();
    }

    /**
     * A body chunk arrived. It is appended to notes, and the view or quoted text shown for that
     * mail is updated. kind records what partial means: 0 offers the rest, 1 or 2 marks the body
     * as finally truncated.
     */
    public final synchronized void addBool(String mailId, String text, boolean partial)
    {
        FileEntry mail;
        if ((mail = findMail(mailId, false)) != null && !mail.optionA)
        {
            // Local mails are left untouched. optionD is cleared, so findMailByItem will mark the
            // mail and check its body again on next open.
            text = mail.notes != null ? mail.notes + text : text;
            mail.notes = text;
            mail.optionC = partial;
            mail.optionE = false;
            if (mail.optionD)
            {
                mail.optionD = false;
            }
        }
        if (selectedMailId.equals(mailId))
        {
            canvas.beginBusy();
            // Outside the mail view, and not under a file browser over it, a reply or forward
            // compose form gets the original requoted.
            if (!isInState((short) STATE_VIEW_MAIL) && !wasInState((short) STATE_VIEW_MAIL))
            {
                if ((isInState((short) STATE_COMPOSE) || wasInState((short) STATE_COMPOSE))
                        && !composeMode.equals(MODE_NEW))
                {
                    bodyField.setQuotedText(buildOriginalText(mail));
                    composeForm.revalidate();
                    composeForm.repaint();
                }
            }
            else
            {
                if (partial)
                {
                    if (mail.kind == 0)
                    {
                        text = text + Rect.lineBreaks(2) + MessageBundle.getText("DownloadRestMail");
                        readMenu.showItem(downloadMailId);
                    }
                    else if (mail.kind == 1 || mail.kind == 2)
                    {
                        // Example: a partial answer to Download rest (kind 1) becomes kind 2. Its
                        // id goes into downloadIds, so clearDownloadFlags drops the body when the
                        // view closes.
                        mail.kind = 2;
                        downloadIds.addElement(mailId);
                        text = text + Rect.lineBreaks(2) + MessageBundle.getText("TruncatedMail");
                        readMenu.hideItem(downloadMailId);
                    }
                }
                ((TextArea) mailView.get(2)).setText(text);
                mailView.revalidate();
                mailView.repaint();
            }
            canvas.endBusy();
            canvas.repaint();
        }
    }

    /**
     * An attachment header arrived. It is added to the mail's entries, and then shown as a row in
     * a forward compose form or appended to the header summary in the mail view.
     */
    public final synchronized void onQuadEvent(String mailId, String attachmentId, String name, int size)
    {
        FileEntry mail;
        if ((mail = findMail(mailId, false)) != null && !mail.optionA)
        {
            mail.addEntry(attachmentId, name, String.valueOf(size), name);
        }
        if (selectedMailId.equals(mailId))
        {
            canvas.beginBusy();
            if (!isInState((short) STATE_VIEW_MAIL) && !wasInState((short) STATE_VIEW_MAIL))
            {
                if ((isInState((short) STATE_COMPOSE) || wasInState((short) STATE_COMPOSE))
                        && composeMode.equals(MODE_FORWARD))
                {
                    int index = composeForm.getInsertIndex();
                    composeForm.insert(index, new IconLabel(name, ImageCache.load("/iconAtachment12x12.png"),
                            canvasWidth), true, true, 0, 0, 0);
                    composeForm.setSeparator(ACCENT_COLOR, index);
                    composeForm.revalidate();
                    composeForm.repaint();
                }
            }
            else
            {
                // Summaries are joined with ",   " after any earlier text. Download is offered
                // except on the two models named in the checks.
                DialogPanel header = (DialogPanel) mailView.get(1);
                String entry = name + " (" + FileEntry.formatSize(size) + ")";
                String previous = header.getAttachments();
                header.setAttachments(previous != null && previous.length() > 0 ? previous + ",   " + entry : entry);
                header.textDirty = true;
                mailView.revalidate();
                mailView.repaint();
                if (!PlatformInfo.getInstance().isModel("b3210") && !PlatformInfo.getInstance().isModel("b3310"))
                {
                    readMenu.showItem(downloadAttachmentsId);
                }
            }
            canvas.endBusy();
            canvas.repaint();
        }
    }

    /**
     * A To or Cc list arrived. It is stored with its truncation flag, shown in the open header,
     * and applied to reply headers.
     */
    public final synchronized void addOptions(String mailId, boolean isTo, boolean truncated, String[] recipients)
    {
        String addresses = "";
        int length = recipients.length;
        // The list is joined with "; ". ["a@x", "b@y"] gives "a@x; b@y".
        for (int i = 0; i < length; i++)
        {
            if (i == length - 1)
            {
                addresses = addresses + recipients[i];
            }
            else
            {
                addresses = addresses + recipients[i] + "; ";
            }
        }
        FileEntry mail;
        if ((mail = findMail(mailId, false)) != null && !mail.optionA)
        {
            if (isTo)
            {
                mail.optionF = truncated;
                mail.title = addresses;
            }
            else
            {
                mail.optionG = truncated;
                mail.link = addresses;
            }
        }
        if (selectedMailId.equals(mailId))
        {
            canvas.beginBusy();
            if (isInState((short) STATE_VIEW_MAIL) || wasInState((short) STATE_VIEW_MAIL))
            {
                DialogPanel header = (DialogPanel) mailView.get(1);
                if (isTo)
                {
                    header.setTo(addresses + (truncated ? "..." : ""));
                }
                else
                {
                    header.setCc(addresses + (truncated ? "..." : ""));
                }
                header.textDirty = true;
                mailView.repaint();
                mailView.revalidate();
            }
            // A reply or forward form for this mail gets its recipients rebuilt from the new
            // lists.
            if ((isInState((short) STATE_COMPOSE) || wasInState((short) STATE_COMPOSE)) && !mail.optionA
                    && !composeMode.equals(MODE_NEW))
            {
                applyReplyHeaders(mail, composeMode);
                composeForm.needsRepaint = true;
            }
            canvas.endBusy();
            canvas.repaint();
        }
    }

    // True while a file browser is open on top of the given state.
    private boolean wasInState(short state)
    {
        // True only while a file-pick state is current and previousState equals state.
        if (!isInState((short) STATE_FILE_PICK) && !isInState((short) STATE_FILE_PICK_ALT) || previousState != state)
        {
            return false;
        }
        return true;
    }

    // Marks the mail as read and starts loading its body if asked.
    private FileEntry findMailByItem(Object item, boolean fetchBody)
    {
        FileEntry mail;
        if ((mail = (FileEntry) mailsByItem.get(item)) != null)
        {
            // optionD makes the read mark and the body request happen once per open.
            // clearDownloadFlags, onKeyPair and addBool clear it so a later open retries.
            if (!mail.optionD)
            {
                mail.optionD = true;
                if (!mail.marked)
                {
                    mail.marked = true;
                    ConnectionManager.getInstance().getClient().setRead(mail.name, mail.id, true);
                    // Every row holding a mail with this id is redrawn, so its read icon changes
                    // at once.
                    if (mailsByItem != null)
                    {
                        canvas.beginBusy();
                        synchronized (mailsByItem)
                        {
                            Enumeration keys = mailsByItem.keys();
                            while (keys.hasMoreElements())
                            {
                                Object key = keys.nextElement();
                                FileEntry other;
                                if ((other = (FileEntry) mailsByItem.get(key)) != null && other.id.equals(mail.id))
                                {
                                    other.marked = mail.marked;
                                    fillMailItem((DisplayItem) key, other);
                                }
                            }
                        }
                        canvas.endBusy();
                        canvas.repaint();
                    }
                }
                // The body is requested only when none is cached. addBool delivers it, and
                // onKeyPair reports a failure.
                if (mail.notes == null && fetchBody)
                {
                    freeMemoryBudget = Runtime.getRuntime().freeMemory();
                    if (freeMemoryBudget < MEMORY_THRESHOLD)
                    {
                        freeMemoryBudget = BUDGET_SMALL;
                    }
                    else
                    {
                        freeMemoryBudget = BUDGET_LARGE;
                    }
                    ConnectionManager.getInstance().getClient().fetchMailBody(mail.name, mail.id,
                            freeMemoryBudget, mail.optionC);
                }
            }
            // Any row that resolves to a mail becomes the selected mail, even without the fetch.
            selectedMailId = mail.id;
        }
        return mail;
    }

    /**
     * Handles a row chosen in the mail or folder list. Server mail opens in the mail view. Drafts
     * and outbox reopen in compose unless still being sent. A folder row opens that folder, or
     * moves mails in moveMode.
     */
    public final void onResult2(Object item)
    {
        if (isInState((short) STATE_MAIL_LIST))
        {
            if (!multiSelectMode)
            {
                if (!isSpecialFolder(currentFolderId))
                {
                    showMail(findMailByItem(item, true));
                    return;
                }
                FileEntry mail = findMailByItem(item, false);
                // An outbox entry still being sent cannot be edited; only a warning is shown.
                if (isPendingSend(mail))
                {
                    canvas.beginBusy();
                    AlertQueue.getInstance().showAlert(MessageBundle.getText("AlertSubSendingEmail"),
                            MessageBundle.getText("Alert_SendingMail"), AlertType.WARNING,
                            MessageBundle.getText("Ok"), null, null, (byte) 0, null, this, (byte) 18);
                    canvas.endBusy();
                    return;
                }
                // Remembering the id makes saveMail and sendMail update this entry instead of
                // creating a new one.
                pendingDraftId = mail.id;
                openCompose(mail, mail.subject, true, null, false);
                clearRecipients();
            }
        }
        else if (isInState((short) STATE_SELECT_FOLDER))
        {
            if (moveMode)
            {
                onAction((MenuList) null, (byte) 10);
                return;
            }
            MailFolder folder;
            if ((folder = (MailFolder) foldersByItem.get(item)) != null)
            {
                // Opening a folder sets its expanded flag, so showMailScreen syncs it.
                currentFolderId = folder.parentName;
                folder.expanded = true;
                showMailScreen(true);
            }
        }
    }

    // An outbox mail is still being sent unless sending has failed.
    private boolean isPendingSend(FileEntry mail)
    {
        // In the outbox a mail counts as pending until onNamedValue sets optionB after a failed
        // send. In other folders this is always false.
        if (currentFolderId.equals(MailFolder.PARENT_ROOT) && !mail.optionB)
        {
            return true;
        }
        return false;
    }

    /**
     * Chat send is shown only for a selected contact that Validator.isSendable accepts.
     */
    public final void updateSendContactItem()
    {
        if (isInState((short) STATE_CONTACTS) && contactList.getSelected() != null)
        {
            Contact selected;
            if (Validator.isSendable(selected = (Contact) contactsByItem.get(contactList.getSelected())))
            {
                contactListMenu.showItem(sendContactMessageId);
                return;
            }
            contactListMenu.hideItem(sendContactMessageId);
        }
    }

    /**
     * The folder sync failed. When the list box exists its content becomes the error text;
     * otherwise the text is kept in loadingText for the next empty list.
     */
    public final void onRemoveAll(String errorCode)
    {
        canvas.beginBusy();
        if (mainBox != null && mainBox.screen != null)
        {
            ScrollableItemList listForm;
            // Removes both rows of the empty layout, or the single list row, before adding the
            // error.
            if (!((listForm = (ScrollableItemList) mainBox.screen).get(0) instanceof SectionList))
            {
                listForm.remove(0);
            }
            listForm.remove(0);
            listForm.add(new Spacer(), true, false, 0, 0);
            Vector lines = new Vector();
            lines.addElement(MessageBundle.getText("SyncFoldersFailed") + ". " + MessageBundle.lookup(errorCode));
            listForm.add(new WrappedTextBox(null, lines, new RgbColor(0, 0, 0), new RgbColor(255, 255, 255),
                    new RgbColor(255, 255, 255), new RgbColor(255, 255, 255)), true, true, 0, 0);
        }
        else
        {
            loadingText = MessageBundle.getText("SyncFoldersFailed") + ". " + MessageBundle.lookup(errorCode);
        }
        updateMenus();
        canvas.endBusy();
        canvas.repaint();
    }

    /**
     * New mail notice. In mail mode the current folder is resynced when it is a shown ordinary
     * folder other than deleted or sent, and the inbox is marked stale. Outside mail mode every
     * folder is marked stale once a folder is known.
     */
    public final void onBeginElement(String text)
    {
        if (ItMobile.getInstance().fetchFlag == ModeFlags.MODE_SINGLE)
        {
            MailFolder folder;
            if ((folder = folderById(currentFolderId)) != null && !folder.folderName.equals(MailFolder.FOLDER_DELETED)
                    && !folder.folderName.equals(MailFolder.FOLDER_SENT) && isInState((short) STATE_MAIL_LIST))
            {
                loadFolder(currentFolderId, false);
            }
            MailFolder inbox;
            if ((inbox = folderByType(MailFolder.FOLDER_INBOX)) != null)
            {
                markStale(inbox.parentName);
            }
        }
        else if (currentFolderId != null)
        {
            markStale(null);
        }
        // The notice and a sound are issued in every case.
        NotificationQueue.instance.queueMail(text, text);
        SoundManager.instance.playNewEmail();
    }

    // Marks one folder, or all but deleted and sent items, for a new sync.
    private void markStale(String folderId)
    {
        Enumeration keys = foldersByItem.keys();
        if (folderId == null)
        {
            while (keys.hasMoreElements())
            {
                MailFolder folder;
                if (!(folder = (MailFolder) foldersByItem.get(keys.nextElement())).folderName
                        .equals(MailFolder.FOLDER_DELETED) && !folder.folderName.equals(MailFolder.FOLDER_SENT))
                {
                    folder.expanded = true;
                }
            }
        }
        else
        {
            while (keys.hasMoreElements())
            {
                MailFolder folder;
                if ((folder = (MailFolder) foldersByItem.get(keys.nextElement())).parentName.equals(folderId))
                {
                    folder.expanded = true;
                }
            }
        }
    }

    /**
     * A folder finished syncing. If it is shown and has no mails, the list gives way to the
     * MailFolderEmpty text and the menus are reduced. loadingText also becomes that text.
     */
    public final void onEndElement(String folderId)
    {
        if (isInState((short) STATE_MAIL_LIST) && currentFolderId != null && currentFolderId.equals(folderId))
        {
            canvas.beginBusy();
            Vector mails;
            // A missing or empty member vector both count as empty.
            if ((mails = Messenger.getInstance().getGroupMembers(folderId)) == null || mails != null && mails.size() == 0)
            {
                if (mainBox != null)
                {
                    ScrollableItemList listForm;
                    if (!((listForm = (ScrollableItemList) mainBox.screen).get(0) instanceof SectionList))
                    {
                        listForm.remove(0);
                    }
                    listForm.remove(0);
                    listForm.add(new Spacer(), true, false, 0, 0);
                    Vector lines = new Vector();
                    lines.addElement(MessageBundle.getText("MailFolderEmpty"));
                    listForm.add(new WrappedTextBox(null, lines, new RgbColor(0, 0, 0), new RgbColor(255, 255, 255),
                            new RgbColor(255, 255, 255), new RgbColor(255, 255, 255)), true, true, 0, 0);
                    multiSelectMode = false;
                    canvas.gameState = mainMenu;
                    resetMenusEmpty();
                }
                loadingText = MessageBundle.getText("MailFolderEmpty");
            }
            canvas.endBusy();
            canvas.repaint();
        }
    }

    /**
     * Opens the full-screen editor unless inline editing is on and the field is not locked. Any
     * recipient field selected for editing is marked hand-edited.
     */
    public final void onSelect(Widget field)
    {
        TextInputScreen editor = new TextInputScreen(MessageBundle.getText("Text"), (TextInput) field, 0, 2000, canvas, this,
                null);
        if (!TextInput.editMode || ((TextInput) field).isLocked())
        {
            ItMobile.getInstance().showScreen(editor.getDisplayable());
        }
        if (field == toField)
        {
            toChanged.setElementAt("1", 0);
        }
        if (field == ccField)
        {
            ccChanged.setElementAt("1", 0);
        }
        if (field == bccField)
        {
            bccChanged.setElementAt("1", 0);
        }
    }

    /**
     * Called when editing ends. The body is re-laid out, and in the address book the field's text
     * becomes the filter.
     */
    public final void onToggle(TextInput field, boolean cancelled)
    {
        if (bodyField != null && field == bodyField.editor)
        {
            bodyField.refresh();
            composeForm.needsRepaint = true;
        }
        if (isInState((short) STATE_CONTACTS))
        {
            filterContacts(field.getText(), LOAD_FULL);
        }
    }

    /**
     * Deleting a mail failed on the server. The alert carries the mail id.
     */
    public final void onBeginText(String mailId)
    {
        canvas.beginBusy();
        AlertQueue.getInstance().showAlert(MessageBundle.getText("AlertSubRemoveMail"),
                MessageBundle.getText("RemoveMailFailed"), AlertType.ERROR, MessageBundle.getText("Ok"), null, null,
                (byte) 42, mailId, this, (byte) -1);
        canvas.endBusy();
    }

    /**
     * A mail was removed on the server. The folder's sync key is updated and the row removed
     * without a server call.
     */
    public final void onTripleEvent(String syncKey, String folderId, String mailId)
    {
        MailFolder folder;
        if ((folder = folderById(folderId)) != null)
        {
            folder.parentId = syncKey;
        }
        removeMail(mailId, false);
    }

    public final void onKey(byte modality)
    {
    }

    /**
     * A send failed. The code "402" shows its looked-up message alone; other codes get the
     * SendMailFailed prefix. The stored entry is rewritten and optionB set, so the outbox entry
     * can be opened again.
     */
    public final void onNamedValue(String mailId, String errorCode)
    {
        canvas.beginBusy();
        String message = MessageBundle.lookup(errorCode);
        if (!errorCode.equals("402"))
        {
            message = MessageBundle.getText("SendMailFailed") + ". " + message;
        }
        AlertQueue.getInstance().showAlert(MessageBundle.getText("SendMail"), message, AlertType.ERROR,
                MessageBundle.getText("Ok"), null, null, (byte) 2, null, this, (byte) -1);
        canvas.endBusy();
        RmsStore.rewriteMail(mailId);
        FileEntry mail;
        if ((mail = findMail(mailId, false)) != null)
        {
            mail.optionB = true;
        }
    }

    /**
     * A send finished. In the outbox it is removed and the outbox reloaded. Elsewhere only the
     * stored copy is deleted.
     */
    public final void onEndText(String mailId)
    {
        if (currentFolderId.equals(MailFolder.PARENT_ROOT))
        {
            removeMail(mailId, false);
            loadFolder(MailFolder.PARENT_ROOT, false);
            return;
        }
        RmsStore.deleteMail(mailId);
    }

    public final void refresh()
    {
        canvas.repaint();
    }

    /**
     * A contact button opens the picker with check boxes, then selects the matching field, so its
     * addresses are checked.
     */
    public final void onItemAdded(FocusableItem button)
    {
        showAddressBook((byte) 0);
        if (button == toggleToButton)
        {
            selectRecipientField((byte) 0);
            return;
        }
        if (button == toggleCcButton)
        {
            selectRecipientField(FIELD_CC);
            return;
        }
        if (button == toggleBccButton)
        {
            selectRecipientField(FIELD_BCC);
            return;
        }
    }

    /**
     * Same mapping as recipientFieldFor: Cc, Bcc, and To for any other value.
     */
    private Vector recipientStateVector(byte field)
    {
        if (field == FIELD_CC)
        {
            return ccChanged;
        }
        if (field == FIELD_BCC)
        {
            return bccChanged;
        }
        return toChanged;
    }

    // Checks the address book entries that match the recipients of the given field.
    private void selectRecipientField(byte field)
    {
        Vector state;
        // A hand-edited field is read again: its text is split on ';', stored lower-cased, and
        // matching contacts are checked.
        if ((state = recipientStateVector(field)).firstElement().equals("1"))
        {
            contactList.clearChecks();
            state.removeAllElements();
            state.addElement("");
            String text;
            if (!(text = recipientFieldFor(field).getText()).equals(""))
            {
                String[] addresses = Rect.split(text, ';');
                for (int i = 0; i < addresses.length; i++)
                {
                    String address = addresses[i].trim().toLowerCase();
                    state.addElement(address);
                    Contact contact;
                    if ((contact = Messenger.getInstance().getSession((byte) 0).findByUserName(address)) != null)
                    {
                        contactList.setChecked(true, contact.getId());
                    }
                }
            }
        }
        else if (field != activeField)
        {
            // Switching to another field checks the contacts whose addresses are in that field's
            // stored list.
            contactList.clearChecks();
            for (int i = 1; i < state.size(); i++)
            {
                Enumeration ids = contactAddresses.keys();
                while (ids.hasMoreElements())
                {
                    String id = (String) ids.nextElement();
                    if (contactAddresses.get(id).equals(state.elementAt(i)))
                    {
                        contactList.setChecked(true, id);
                    }
                }
            }
        }
        activeField = field;
    }

    public final void onItemRemoved(FocusableItem button)
    {
    }

    /**
     * A move failed. Both folders are marked stale; a shown folder involved in the move is synced
     * now, and the others on their next display.
     */
    public final void onNamedTriple(String fromFolderId, String toFolderId, String errorCode)
    {
        canvas.beginBusy();
        AlertQueue.getInstance().showAlert(MessageBundle.getText("AlertSubMoveMail"),
                MessageBundle.getText("MoveMailFailed") + ". " + MessageBundle.lookup(errorCode), AlertType.ERROR,
                MessageBundle.getText("Ok"), null, null, (byte) 2, null, this, (byte) -1);
        if (isInState((short) STATE_MAIL_LIST))
        {
            if (currentFolderId.equals(fromFolderId))
            {
                markStale(toFolderId);
                loadFolder(currentFolderId, false);
            }
            else if (currentFolderId.equals(toFolderId))
            {
                markStale(fromFolderId);
                loadFolder(currentFolderId, false);
            }
            else
            {
                markStale(fromFolderId);
                markStale(toFolderId);
            }
        }
        else
        {
            markStale(toFolderId);
            markStale(fromFolderId);
        }
        canvas.endBusy();
        canvas.repaint();
    }

    /**
     * Treated like the end of a folder sync.
     */
    public final void onStartGroup(String folderId)
    {
        onEndElement(folderId);
    }

    /**
     * Syncing a folder's mails failed. The shown list gives way to the error text, or loadingText
     * keeps it until the list is built.
     */
    public final void onKeyValue(String folderId, String errorCode)
    {
        canvas.beginBusy();
        if (isInState((short) STATE_MAIL_LIST) && currentFolderId != null && currentFolderId.equals(folderId))
        {
            if (mainBox != null)
            {
                ScrollableItemList listForm;
                if (!((listForm = (ScrollableItemList) mainBox.screen).get(0) instanceof SectionList))
                {
                    listForm.remove(0);
                }
                listForm.remove(0);
                listForm.add(new Spacer(), true, false, 0, 0);
                Vector lines = new Vector();
                lines.addElement(MessageBundle.getText("SyncMailFailed") + ". " + MessageBundle.lookup(errorCode));
                listForm.add(new WrappedTextBox(null, lines, new RgbColor(0, 0, 0), new RgbColor(255, 255, 255),
                        new RgbColor(255, 255, 255), new RgbColor(255, 255, 255)), true, true, 0, 0);
                multiSelectMode = false;
                canvas.gameState = mainMenu;
                resetMenusEmpty();
            }
            else
            {
                loadingText = MessageBundle.getText("SyncMailFailed") + ". " + MessageBundle.lookup(errorCode);
            }
        }
        canvas.endBusy();
        canvas.repaint();
    }

    /**
     * Fetching a body failed. optionD is cleared so the next open retries. "400" shows its message
     * alone, other codes get the GetMailFailed prefix, and then restore runs.
     */
    public final void onKeyPair(String mailId, String errorCode)
    {
        canvas.beginBusy();
        FileEntry mail;
        if ((mail = findMail(mailId, false)) != null)
        {
            mail.optionD = false;
        }
        String message = MessageBundle.lookup(errorCode);
        if (!errorCode.equals("400"))
        {
            message = MessageBundle.getText("GetMailFailed") + ". " + message;
        }
        AlertQueue.getInstance().showAlert(MessageBundle.getText("SendMail"), message, AlertType.ERROR,
                MessageBundle.getText("Ok"), null, null, (byte) 2, null, this, (byte) -1);
        canvas.endBusy();
        restore();
    }

    /**
     * Commands from the canvas and the notification queue: 3 relayouts, 100 and 101 change the
     * go-to items, and other values page to the previous or next mail.
     */
    public final void onProgress2(int command)
    {
        // 3: layout change.
        if (command == 3)
        {
            canvasWidth = canvas.getMenuWidth();
            if (isInState((short) STATE_VIEW_MAIL))
            {
                mailView.repaint();
                mailView.revalidate();
            }
            fieldWidth = canvasWidth - toggleToButton.getIconWidth();
            leftInset = (canvas.getFullWidth() - canvasWidth) / 2;
            rightInset = leftInset;
            // An existing compose form gets the new widths and insets for every header row, even
            // when not shown. finishLayout runs only when it is on screen.
            if (composeForm != null)
            {
                toField.width = fieldWidth;
                ccField.width = fieldWidth;
                bccField.width = fieldWidth;
                subjectField.width = fieldWidth;
                int toggleWidth = toggleToButton.getWidth();
                composeForm.setWidth(canvasWidth);
                toggleToButton.setWidth(toggleWidth);
                toggleCcButton.setWidth(toggleWidth);
                toggleBccButton.setWidth(toggleWidth);
                composeForm.setInset(toField, leftInset);
                composeForm.setInset(toggleToButton, rightInset);
                composeForm.setInset(ccField, leftInset);
                composeForm.setInset(toggleCcButton, rightInset);
                composeForm.setInset(bccField, leftInset);
                composeForm.setInset(toggleBccButton, rightInset);
                composeForm.setInset(subjectField, leftInset);
                composeForm.repaint();
                composeForm.revalidate();
            }
            if (isInState((short) STATE_COMPOSE) && composeForm != null)
            {
                composeForm.finishLayout();
            }
            return;
        }
        // 100: a notification arrived, show the matching go-to items.
        if (command == 100)
        {
            resetGoToItems();
            adjustMenuIndex(composeMenu, composeGoToChatId);
            adjustMenuIndex(mainMenu, mainGoToChatId);
            adjustMenuIndex(selectionMenu, selectionGoToChatId);
            adjustMenuIndex(readMenu, readGoToChatId);
            adjustMenuIndex(contactPickMenu, pickGoToChatId);
            adjustMenuIndex(contactListMenu, contactsGoToChatId);
            String goToChat = MessageBundle.format("GoToMsg",
                    new String[] { NotificationQueue.instance.current.sender });
            String goToMail = MessageBundle.getText("GoToMail");
            String goToPresence = MessageBundle.format("GoToPresence",
                    new String[] { NotificationQueue.instance.current.sender });
            // The soft-key menus get an item added for the notification kind, followed by a Back
            // item. Item 0 is then selected and hidden.
            if (NotificationQueue.instance.current.kind == 0)
            {
                folderSelectMenu.addItem(null, goToChat, new ByteIndex(ImageCache.MAIL_SHEET, 5),
                        new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
            }
            else if (NotificationQueue.instance.current.kind == 1)
            {
                folderSelectMenu.addItem(null, goToMail, new ByteIndex(ImageCache.MAIL_SHEET, 11),
                        new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
            }
            else if (NotificationQueue.instance.current.kind == 2)
            {
                folderSelectMenu.addItem(null, goToPresence, new ByteIndex(ImageCache.MENU_SHEET, 18),
                        new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
            }
            folderSelectMenu.addItem(null, MessageBundle.getText("Back"), new ByteIndex(ImageCache.MENU_SHEET, 2), null,
                    (byte) -1, (byte) 22);
            folderSelectMenu.selectItem(0);
            folderSelectMenu.hideItem(0);
            if (NotificationQueue.instance.current.kind == 0)
            {
                moveMenu.addItem(null, goToChat, new ByteIndex(ImageCache.MAIL_SHEET, 5),
                        new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
            }
            else if (NotificationQueue.instance.current.kind == 1)
            {
                moveMenu.addItem(null, goToMail, new ByteIndex(ImageCache.MAIL_SHEET, 11),
                        new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
            }
            else if (NotificationQueue.instance.current.kind == 2)
            {
                moveMenu.addItem(null, goToPresence, new ByteIndex(ImageCache.MENU_SHEET, 18),
                        new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
            }
            moveMenu.addItem(null, MessageBundle.getText("Back"), new ByteIndex(ImageCache.MENU_SHEET, 2), null,
                    (byte) -1, (byte) 22);
            moveMenu.selectItem(0);
            moveMenu.hideItem(0);
            if (NotificationQueue.instance.current.kind == 0)
            {
                addContactMenu.addItem(null, goToChat, new ByteIndex(ImageCache.MAIL_SHEET, 5),
                        new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
            }
            else if (NotificationQueue.instance.current.kind == 1)
            {
                addContactMenu.addItem(null, goToMail, new ByteIndex(ImageCache.MAIL_SHEET, 11),
                        new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
            }
            else if (NotificationQueue.instance.current.kind == 2)
            {
                addContactMenu.addItem(null, goToPresence, new ByteIndex(ImageCache.MENU_SHEET, 18),
                        new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
            }
            addContactMenu.addItem(null, MessageBundle.getText("Back"), new ByteIndex(ImageCache.MENU_SHEET, 2), null,
                    (byte) -1, (byte) 22);
            addContactMenu.selectItem(0);
            addContactMenu.hideItem(0);
            if (NotificationQueue.instance.current.kind == 0)
            {
                modifyContactMenu.addItem(null, goToChat, new ByteIndex(ImageCache.MAIL_SHEET, 5),
                        new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
            }
            else if (NotificationQueue.instance.current.kind == 1)
            {
                modifyContactMenu.addItem(null, goToMail, new ByteIndex(ImageCache.MAIL_SHEET, 11),
                        new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
            }
            else if (NotificationQueue.instance.current.kind == 2)
            {
                modifyContactMenu.addItem(null, goToPresence, new ByteIndex(ImageCache.MENU_SHEET, 18),
                        new ByteIndex(ImageCache.KEY_SHEET, 9), (byte) 11, (byte) 14);
            }
            modifyContactMenu.addItem(null, MessageBundle.getText("Back"), new ByteIndex(ImageCache.MENU_SHEET, 2),
                    null, (byte) -1, (byte) 22);
            modifyContactMenu.selectItem(0);
            modifyContactMenu.hideItem(0);
            return;
        }
        if (command == 101)
        {
            resetGoToItems();
            return;
        }
        // 0: previous mail, anything else: next mail.
        String mailId;
        if (command == 0)
        {
            mailId = Messenger.getInstance().previousItemId(currentFolderId, selectedMailId);
        }
        else
        {
            mailId = Messenger.getInstance().nextItemId(currentFolderId, selectedMailId);
        }
        // Without a neighbour nothing happens. Otherwise truncated bodies are dropped and the next
        // mail is opened, marking it read.
        if (mailId != null)
        {
            clearDownloadFlags();
            FileEntry mail;
            if ((mail = findMail(mailId, true)) != null)
            {
                showMail(mail);
            }
        }
    }

    /**
     * A file was picked for attaching. It must not have a blocked extension and must not exceed
     * MAX_ATTACHMENT_BYTES. Then it becomes the single attachment and its row is shown, replacing
     * any earlier one.
     */
    public final void onResult(String path, int kind)
    {
        attachmentRows = null;
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        boolean extensionAllowed = true;
        int dot;
        // Only names with a dot after the first character are checked, so ".profile" passes. The
        // extension after the last dot is compared ignoring case.
        if ((dot = fileName.lastIndexOf('.')) > 0)
        {
            String extension = fileName.substring(dot + 1);
            for (int i = 0; i < FileTypes.BLOCKED_EXTENSIONS.length; i++)
            {
                if (extension.equalsIgnoreCase(FileTypes.BLOCKED_EXTENSIONS[i]))
                {
                    extensionAllowed = false;
                    break;
                }
            }
        }
        FileConnection connection = null;
        boolean sizeAllowed = true;
        String name;
        try
        {
            // Opening the file gives its name and size. The connection is closed in finally
            // whether or not the checks pass.
            name = (connection = (FileConnection) Connector.open(path, Connector.READ)).getName();
            if ((int) connection.fileSize() > MAX_ATTACHMENT_BYTES)
            {
                sizeAllowed = false;
                AlertQueue.getInstance().showAlert(MessageBundle.getText("AlertSubAttToBigAlert"),
                        MessageBundle.getText("AttSizeNotAllowed"), AlertType.WARNING, MessageBundle.getText("Ok"),
                        null, null, (byte) 0, null, this, (byte) 18);
            }
        }
        catch (SecurityException e)
        {
            AlertQueue.getInstance().showAlert(MessageBundle.getText("AlertSubAccessDenied"),
                    MessageBundle.getText("FileSystemPermissionDenied"), AlertType.ERROR, MessageBundle.getText("Ok"),
                    null, null, (byte) 25, null, this, (byte) 18);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }
        finally
        {
            if (connection != null)
            {
                try
                {
                    connection.close();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
        if (sizeAllowed)
        {
            if (extensionAllowed)
            {
                attachment = new String[] { name, path };
                updateAttachmentRow(true);
                return;
            }
            canvas.beginBusy();
            AlertQueue.getInstance().showAlert(MessageBundle.getText("AlertSubAttToBigAlert"),
                    MessageBundle.getText("AttExtensionNotAllowed"), AlertType.ERROR, MessageBundle.getText("Ok"),
                    null, null, (byte) 0, null, this, (byte) 18);
            canvas.endBusy();
        }
    }

    // Shows, replaces or removes the attachment row of the compose form.
    private void updateAttachmentRow(boolean show)
    {
        if (composeForm != null)
        {
            String name = "";
            if (attachment != null)
            {
                name = attachment[0];
            }
            canvas.beginBusy();
            // The row goes to index 4, 8 with Cc/Bcc shown, or 6 in reply-all with a Cc row.
            // lastIndex adds the forwarded attachments. An existing attachment label at both
            // indexes is replaced; otherwise a new row is inserted.
            int index = 4;
            if (ccBccShown)
            {
                index = 8;
            }
            FileEntry mail;
            if (composeMode.equals(MODE_REPLY_ALL) && (mail = currentMailOrNull()) != null && mail.link != null
                    && mail.link.length() > 0)
            {
                index = 6;
            }
            int lastIndex = index;
            if (composeMode.equals(MODE_FORWARD))
            {
                Vector attachments = null;
                FileEntry forwarded;
                if ((forwarded = currentMailOrNull()) != null)
                {
                    attachments = forwarded.entries;
                }
                if (attachments != null)
                {
                    lastIndex += attachments.size();
                }
            }
            if (name.length() > 0)
            {
                IconLabel row = new IconLabel(name, ImageCache.load("/iconAtachment12x12.png"), canvasWidth);
                if (composeForm.get(index) instanceof IconLabel)
                {
                    if (lastIndex >= index && composeForm.get(lastIndex) instanceof IconLabel)
                    {
                        composeForm.replace(index, row, true, false, 0, 0, 0);
                    }
                    else
                    {
                        composeForm.insert(index, row, true, false, 0, 0, 0);
                    }
                }
                else
                {
                    composeForm.insert(index, row, true, false, 0, 0, 0);
                }
            }
            else
            {
                composeForm.remove(index);
            }
            composeForm.setSeparator(ACCENT_COLOR, lastIndex);
            canvas.endBusy();
            canvas.repaint();
        }
    }

    /**
     * In the list this resolves the selected row through findMailByItem, which also marks it read
     * and may fetch its body. Elsewhere it looks up selectedMailId.
     */
    private FileEntry currentMailOrNull()
    {
        FileEntry mail;
        if (isInState((short) STATE_MAIL_LIST))
        {
            mail = findMailByItem((DisplayItem) mailList.getSelected(), true);
        }
        else
        {
            mail = findMail(selectedMailId, false);
        }
        return mail;
    }

    /**
     * The chosen download directory. restore starts the downloads with it.
     */
    public final void onResult(String directory, Object source)
    {
        saveDir = directory;
    }

    /**
     * The browser was cancelled, so restore shows the mail again without downloading.
     */
    public final void onResult(Object source)
    {
        saveDir = null;
        pendingReopen = true;
    }

    public final void onFooter(String mailId, String result)
    {
    }

    public final void onComplete()
    {
    }

    public final void addGroup(String userName, String firstName, String lastName, String nickname, String phone,
            String location, boolean flag)
    {
    }

    public final void showDownloadVersion()
    {
        mainMenu.showItem(downloadVersionId);
    }

    public final void showDisconnect()
    {
        mainMenu.showItem(disconnectId);
    }

    public final void onMenu(ChatChannel invitation)
    {
    }

    /**
     * A subscribed service brings back the cancel-subscription item.
     */
    public final void addFlagged(String url, boolean subscribed, String text)
    {
        if (subscribed)
        {
            mainMenu.showItem(cancelSubscriptionId);
        }
    }

    public final void addList(String domain, String[] entries)
    {
    }

    public final void addBatch(String[] subscriptions)
    {
    }

    public final void addRecord(String first, String second, String third, String fourth, String fifth,
            boolean flag)
    {
    }

    public final void onGroupEdit(String text, String translation)
    {
    }

    public final void onReset()
    {
    }

    public final void setBusy(boolean selected)
    {
    }

    public final void onDisconnect()
    {
    }

    public final void addQuad(String code, String description, String operation, String data)
    {
    }

    public final void onNickname(String text)
    {
    }

    public final void addNote(String sessionId, String userId, String payload)
    {
    }

    public final void onMove(String contactId, String sessionId)
    {
    }

    /**
     * One attachment finished. When no transfer of the shown mail is left, Download comes back and
     * the header says DownloadComplete.
     */
    public final void onLabelValue(String mailId, String attachmentId)
    {
        FileEntry mail;
        if ((mail = findMail(mailId, false)) != null)
        {
            mail.setOff(attachmentId);
            if (!mail.hasOn() && selectedMailId.equals(mailId) && isInState((short) STATE_VIEW_MAIL))
            {
                readMenu.hideItem(cancelTransfersId);
                readMenu.showItem(downloadAttachmentsId);
                DialogPanel header;
                (header = (DialogPanel) mailView.get(1)).setAttachments(MessageBundle.getText("DownloadComplete"));
                header.textDirty = true;
                mailView.needsRepaint = true;
            }
        }
    }

    public final void onEndGroup(String mailId)
    {
        cancelTransfers(mailId);
    }

    /**
     * An attachment download failed. The looked-up message is shown and the mail's transfers are
     * cancelled.
     */
    public final void onLabelPair(String mailId, String errorCode)
    {
        canvas.beginBusy();
        AlertQueue.getInstance().showAlert(MessageBundle.getText("SendMail"), MessageBundle.lookup(errorCode),
                AlertType.WARNING, MessageBundle.getText("Ok"), null, null, (byte) 0, null, this, (byte) -1);
        canvas.endBusy();
        cancelTransfers(mailId);
    }

    public final void hideDisconnect()
    {
        mainMenu.hideItem(disconnectId);
    }

    /**
     * Result of cancelling the subscription: "0" hides the item. In mail mode an alert reports
     * success or failure, with its last argument chosen by PhaseState 0.
     */
    public final void onDelete(String result)
    {
        if (result.equalsIgnoreCase("0"))
        {
            mainMenu.hideItem(cancelSubscriptionId);
        }
        if (ItMobile.getInstance().fetchFlag == ModeFlags.MODE_SINGLE)
        {
            if (result.equalsIgnoreCase("0"))
            {
                if (PhaseState.getInstance().current == 0)
                {
                    AlertQueue.getInstance().showAlert(MessageBundle.getText("AlertSubAutosuscription"),
                            MessageBundle.getText("AutoSuscriptionCancelledOK"), AlertType.INFO,
                            MessageBundle.getText("Ok"), null, null, (byte) 30, null, this, (byte) 17);
                    return;
                }
                AlertQueue.getInstance().showAlert(MessageBundle.getText("AlertSubAutosuscription"),
                        MessageBundle.getText("AutoSuscriptionCancelledOK"), AlertType.INFO,
                        MessageBundle.getText("Ok"), null, null, (byte) 30, null, this, (byte) 18);
                return;
            }
            if (PhaseState.getInstance().current == 0)
            {
                AlertQueue.getInstance().showAlert(MessageBundle.getText("AlertSubAutosuscription"),
                        MessageBundle.getText("AutoSuscriptionCancelledKO"), AlertType.ERROR,
                        MessageBundle.getText("Ok"), null, null, (byte) 30, null, this, (byte) 17);
                return;
            }
            AlertQueue.getInstance().showAlert(MessageBundle.getText("AlertSubAutosuscription"),
                    MessageBundle.getText("AutoSuscriptionCancelledKO"), AlertType.ERROR, MessageBundle.getText("Ok"),
                    null, null, (byte) 30, null, this, (byte) 18);
        }
    }

    /**
     * Leaving a field is handled like ending its edit.
     */
    public final void onFieldBlur(TextInput field, boolean cancelled)
    {
        onToggle(field, cancelled);
    }

    public final void onDismiss(Contact contact)
    {
    }

    public final boolean isOnline()
    {
        return false;
    }

    public final void onClose()
    {
    }

    public final void onRefresh()
    {
    }

    public final void onIgnore(String reason)
    {
    }

    public final void onTick()
    {
    }
}
