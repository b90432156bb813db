/*
 * Runs the signed-in messenger UI: the constructor registers this object with Messenger,
 * ChatController and NotificationQueue, builds four menus and turns menu actions into onAction
 * codes. reconnect, connect, resumeLogin and the login form's action 17 all end in signIn, which
 * only sends the request; when the session comes up, showStatus clears the old session, rebuilds
 * the tab box and subscribes to the roster. Roster callbacks fill rosterList and keep
 * itemToContact and contactItems in step with its rows. Chat callbacks go through chatTab, which
 * keeps chatList aligned with the tabs after chatOffset. restore uses the view byte and whether
 * contactList exists to decide which container and menu the canvas shows.
 */
package ini.gui;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import unnamed.ActionCallback;
import unnamed.ByteIndex;
import unnamed.Callback2;
import unnamed.ChannelListener;
import unnamed.ChatChannel;
import unnamed.ChatController;
import unnamed.ChoiceItem;
import unnamed.CodedMessage;
import unnamed.ComboBox;
import unnamed.ConnectionManager;
import unnamed.Contact;
import unnamed.ContactListener;
import unnamed.DisplayItem;
import unnamed.EmoticonParser;
import unnamed.FileTransfer2;
import unnamed.ByteIndex;
import unnamed.GridPanel;
import unnamed.IconTextItem;
import unnamed.ImageCache;
import unnamed.ItemListBox;
import unnamed.Listener;
import unnamed.LoginSession;
import unnamed.MainCanvas;
import unnamed.MenuList;
import unnamed.MessageListener;
import unnamed.Messenger;
import unnamed.NotificationQueue;
import unnamed.PendingNotice;
import unnamed.PhaseState;
import unnamed.ProgressListener;
import unnamed.RmsStore;
import unnamed.ScrollableItemList;
import unnamed.SectionList;
import unnamed.SoundManager;
import unnamed.Spacer;
import unnamed.StateConstants;
import unnamed.Strings;
import unnamed.StyledText;
import unnamed.TextFonts;
import unnamed.TextInput;
import unnamed.TextLabel;
import unnamed.TextListener;
import unnamed.TitledContainer;
import unnamed.Validator;
import unnamed.Widget;

/**
 * The main screen: the login form, the list of services, and the tab box whose first tab is the
 * contact list and whose other tabs are the open chats. It also receives the session, roster and
 * chat events.
 */
public final class MessengerScreen
implements ChannelListener, ScreenCallback, ResultCallback, FormListener, ContactListener, MessageListener,
TextListener, ProgressListener, ActionCallback, Callback2, Listener, CommandListener, Runnable
{
    /**
     * The view codes read by restore; showLogin, showMainList, openService and selectTab set them.
     */
    private static final byte VIEW_LOGIN = 0;
    private static final byte VIEW_SERVICES = 1;
    private static final byte VIEW_MESSENGER = 2;

    /**
     * Only passed through to the server sign-in call in signIn.
     */
    public boolean hasStoredPhone = false;
    /**
     * Set false by signIn, restartSession and showStatusNote, and true only in showStatus after
     * the session is rebuilt; backOrLogin chooses between the start view and the login form by it.
     */
    public boolean connectionReady = false;
    /**
     * While true, a completed sign-in moves on to the start service; addGroup clears it once it
     * has shown an update alert, so that alert stays on screen.
     */
    public boolean pendingLogin = true;
    public Object pendingAction = null;

    public MenuList loginMenu;
    public MenuList mainMenu;
    public MenuList contactMenu;
    public MenuList chatMenu;

    /**
     * Tab 0 is the contact list; tab chatOffset + i shows chatList element i.
     */
    public ItemListBox contactList;
    public int chatOffset = 1;
    /**
     * Element i is shown on tab chatOffset + i, so every add or remove here is matched by the same
     * change to contactList's tabs (chatTab, onMenu).
     */
    public Vector chatList = new Vector();

    /**
     * Each array holds one field, index 0, which the login form and action 17 use.
     */
    public TextInput[] emailFields;
    public TextInput[] passwordFields;
    public IconTextItem savePasswordBox;
    public IconTextItem autoLoginBox;
    public ComboBox domainChoice;

    private String version;
    private MainCanvas display;
    /**
     * Starts as the login view, so restore shows the login form before any other view has been
     * chosen.
     */
    private byte view = VIEW_LOGIN;
    private TitledContainer loginView;
    private TitledContainer servicesView;
    private SectionList serviceList;
    private SectionList rosterList;
    /**
     * Maps each roster row widget to its Contact; selectedContact resolves the current selection
     * through it.
     */
    private Hashtable itemToContact = new Hashtable();
    /**
     * Keyed by group name, a newline and the contact id (for example "Friends\n42"), so a contact
     * in two groups has two rows here.
     */
    private Hashtable contactItems = new Hashtable();
    /**
     * The index of each row is the service number that openService takes: 0 for the messenger, 1
     * for mail, 2 for spaces.
     */
    private DisplayItem[] serviceItems = new DisplayItem[3];
    /**
     * Index into chatList of the chat tab in front, or -1 while the contact tab is selected.
     */
    private int activeChat = -1;
    private boolean nativeInput = false;
    /**
     * Makes NotificationQueue.start run only on the first successful sign-in, not on each later
     * one.
     */
    private boolean ticking = false;
    /**
     * Holds {newBuild, url, title, text, urlText, cancelText} in that order; action 43 reads it by
     * these positions.
     */
    private String[] buildInfo;
    private GridPanel emoticonGrid;
    private GridPanel symbolGrid;
    /**
     * The chat the file browser was opened for in action 21; onResult(String, int) sends the
     * chosen file to it.
     */
    private ChatChannel fileChat;
    /**
     * Non-null only while the native TextBox of action 24 is on screen; commandAction clears it.
     */
    private TextBox chatBox;
    private Command sendCommand;
    private Command backCommand;
    /**
     * Credentials from the last signIn or token resume, reused by resumeLogin, run and onMove.
     */
    private String loginUser;
    private String loginPassword;
    /**
     * Indices returned by addItem, kept so the GoToMsg and DownloadNewVersion items can be hidden
     * and shown later.
     */
    private int contactGoTo;
    private int chatGoTo;
    private int contactDownload;
    private int mainDownload;

    public MessengerScreen(String version) {
        this.version = version;
        // A null version is not saved but is still passed to the server in signIn.
        if (version != null) {
            RmsStore.saveAppVersion(version);
        }
        display = ItMobile.getMainCanvas();
        // Makes this object the receiver of session, chat and notification events before any
        // sign-in starts.
        Messenger.getInstance().addListener(this);
        ChatController.instance.setView(this);
        NotificationQueue.instance.addListener(this);
        SoundManager.instance.start();
        StringBuffer flag = new StringBuffer();
        // The setting is read into a StringBuffer and converted by textToBool; the in-place text
        // editor is used only when native input is off.
        RmsStore.loadSetupNativeInput(flag);
        nativeInput = RmsStore.textToBool(flag.toString());
        TextInput.editMode = !nativeInput;

        // The last byte of each item and of leftItem is the action code that onAction receives,
        // for example 16 for Exit and 17 for sign-in.
        loginMenu = new MenuList(this);
        loginMenu.leftItem = new StyledText(null, Strings.getText("AlertSubSignIn"), null, null, (byte) -1, (byte) 17);
        loginMenu.addItem(null, Strings.getText("Config"), new ByteIndex(ImageCache.menuCommonIconPalette, 0), null, (byte) -1, (byte) 11);
        loginMenu.addItem(null, Strings.getText("NetowkrSetup"), new ByteIndex(ImageCache.menuCommonIconPalette, 0), null, (byte) -1, (byte) 26);
        loginMenu.addItem(null, Strings.getText("Exit"), new ByteIndex(ImageCache.menuCommonIconPalette, 2), null, (byte) -1, (byte) 16);

        mainMenu = new MenuList(this);
        mainMenu.leftItem = new StyledText(null, Strings.getText("Open"), null, null, (byte) -1, (byte) 27);
        mainMenu.addItem(null, Strings.getText("Config"), new ByteIndex(ImageCache.menuCommonIconPalette, 0), null, (byte) -1, (byte) 11);
        mainDownload = mainMenu.addItem(null, Strings.getText("DownloadNewVersion"), new ByteIndex(ImageCache.menuCommonIconPalette, 19), null, (byte) -1, (byte) 43);
        mainMenu.addItem(null, Strings.getText("Disconnect"), new ByteIndex(ImageCache.menuCommonIconPalette, 3), null, (byte) -1, (byte) 15);
        mainMenu.addItem(null, Strings.getText("Exit"), new ByteIndex(ImageCache.menuCommonIconPalette, 2), null, (byte) -1, (byte) 16);
        // Hidden until addGroup reports an optional build update that has already been offered.
        mainMenu.hideItem(mainDownload);

        contactMenu = new MenuList(this);
        contactMenu.leftItem = new StyledText(null, Strings.getText("Send"), null, null, (byte) -1, (byte) 1);
        contactGoTo = contactMenu.addItem(null, Strings.getText("GoToMsg"), new ByteIndex(ImageCache.menuCommonIconPalette, 18), new ByteIndex(ImageCache.menuShortcutsPalette, 9), (byte) 11, (byte) 9);
        contactMenu.addItem(null, Strings.getText("ViewInfo"), new ByteIndex(ImageCache.menuCommonIconPalette, 9), null, (byte) -1, (byte) 3);
        contactMenu.addItem(null, Strings.getText("AddContact"), new ByteIndex(ImageCache.menuMessagingIconPalette, 0), null, (byte) -1, (byte) 2);
        contactMenu.addItem(null, Strings.getText("ViewEditContact"), new ByteIndex(ImageCache.menuMessagingIconPalette, 1), null, (byte) -1, (byte) 4);
        contactMenu.addItem(null, Strings.getText("RemoveContact"), new ByteIndex(ImageCache.menuCommonIconPalette, 13), null, (byte) -1, (byte) 5);
        contactMenu.addItem(null, Strings.getText("BlockContact"), new ByteIndex(ImageCache.menuMessagingIconPalette, 2), null, (byte) -1, (byte) 6);
        contactMenu.addItem(null, Strings.getText("ViewEditProfile"), new ByteIndex(ImageCache.menuMessagingIconPalette, 4), null, (byte) -1, (byte) 8);
        contactMenu.addItem(null, Strings.getText("Hotmail"), new ByteIndex(ImageCache.menuMailIconPalette, 0), null, (byte) -1, (byte) 12);
        contactMenu.addItem(null, Strings.getText("Spaces"), new ByteIndex(ImageCache.menuSpacesIconPalette, 0), null, (byte) -1, (byte) 13);
        contactMenu.addItem(null, Strings.getText("Services"), new ByteIndex(ImageCache.menuCommonIconPalette, 1), new ByteIndex(ImageCache.menuShortcutsPalette, 10), (byte) 10, (byte) 10);
        contactMenu.addItem(null, Strings.getText("Config"), new ByteIndex(ImageCache.menuCommonIconPalette, 0), null, (byte) -1, (byte) 11);
        contactDownload = contactMenu.addItem(null, Strings.getText("DownloadNewVersion"), new ByteIndex(ImageCache.menuCommonIconPalette, 19), null, (byte) -1, (byte) 43);
        contactMenu.addItem(null, Strings.getText("Disconnect"), new ByteIndex(ImageCache.menuCommonIconPalette, 3), null, (byte) -1, (byte) 15);
        contactMenu.addItem(null, Strings.getText("Exit"), new ByteIndex(ImageCache.menuCommonIconPalette, 2), null, (byte) -1, (byte) 16);
        // The GoToMsg items appear only while the notification ticker reports code 100 in
        // onProgress2.
        contactMenu.hideItem(contactGoTo);
        contactMenu.hideItem(contactDownload);

        chatMenu = new MenuList(this);
        chatMenu.leftItem = new StyledText(null, Strings.getText("Send"), null, null, (byte) -1, (byte) 24);
        chatGoTo = chatMenu.addItem(null, Strings.getText("GoToMsg"), new ByteIndex(ImageCache.menuCommonIconPalette, 18), new ByteIndex(ImageCache.menuShortcutsPalette, 9), (byte) 11, (byte) 9);
        chatMenu.addItem(null, Strings.getText("Emoticons"), new ByteIndex(ImageCache.menuMessagingIconPalette, 5), null, (byte) -1, (byte) 22);
        chatMenu.addItem(null, Strings.getText("Symbols"), new ByteIndex(ImageCache.menuMessagingIconPalette, 7), null, (byte) -1, (byte) 23);
        chatMenu.addItem(null, Strings.getText("AddToChat"), new ByteIndex(ImageCache.menuMessagingIconPalette, 6), null, (byte) -1, (byte) 19);
        chatMenu.addItem(null, Strings.getText("ViewParticipants"), new ByteIndex(ImageCache.menuCommonIconPalette, 9), null, (byte) -1, (byte) 20);
        chatMenu.addItem(null, Strings.getText("File"), new ByteIndex(ImageCache.menuMessagingIconPalette, 8), null, (byte) -1, (byte) 21);
        chatMenu.addItem(null, Strings.getText("Close"), new ByteIndex(ImageCache.menuMessagingIconPalette, 9), null, (byte) -1, (byte) 18);
        chatMenu.addItem(null, Strings.getText("Back"), new ByteIndex(ImageCache.menuCommonIconPalette, 2), null, (byte) -1, (byte) 25);
        chatMenu.hideItem(chatGoTo);

        // Used only by the native chat TextBox from action 24; commandAction compares against
        // these instances.
        sendCommand = new Command(Strings.getText("Send"), Command.OK, 1);
        backCommand = new Command(Strings.getText("Back"), Command.BACK, 1);
    }

    /**
     * Appends the pieces of text to into, or to a new Vector when into is null: plain runs as
     * Strings and emoticon codes as smiles palette frames. Nothing already in into is removed.
     */
    public static Vector buildGroupIcons(String text, Vector into) {
        // With a null into, the caller gets a new Vector; with an existing one, as in
        // buildContactItem, the pieces follow what it already holds.
        if (into == null) {
            into = new Vector();
        }
        Vector coded = EmoticonParser.getInstance().parseText((byte) 0, text);
        for (int i = 0; i < coded.size(); i++) {
            CodedMessage piece = (CodedMessage) coded.elementAt(i);
            // A code of -1 marks a plain text run. If the parser returns a text piece followed by
            // a piece with code 3, into gains the String and then ByteIndex(smilesPalette, 3).
            if (piece.getCode() != -1) {
                into.addElement(new ByteIndex(ImageCache.smilesPalette, piece.getCode()));
            } else {
                into.addElement(piece.getMessage());
            }
        }
        return into;
    }

    /**
     * True while the phase is the given one; the contact profile opened from the list runs in
     * phase 6.
     */
    public static boolean isInvitingState(byte state) {
        return PhaseState.getInstance().current == state;
    }

    // ------------------------------------------------------------------ sign in

    /**
     * Resumes the stored session token when there is one, signs in with the stored account when
     * auto-login is set, and shows the login form otherwise.
     */
    public void reconnect() {
        StringBuffer user = new StringBuffer();
        StringBuffer password = new StringBuffer();
        StringBuffer auto = new StringBuffer();
        // Network 0 is the account this screen signs in with; the third buffer receives the stored
        // auto-login flag.
        RmsStore.readUser((byte) 0, user, password, auto);
        String token = RmsStore.loadSession();
        // A token is resumed only when both it and the stored user name are non-empty; the
        // password may be empty.
        if (token != null && token.length() > 0 && user.length() > 0) {
            loginUser = user.toString();
            loginPassword = password.toString();
            Messenger.getInstance().setUserName(loginUser);
            Messenger.getInstance().setSession((byte) 0, loginUser, loginPassword, true);
            // The blocking isBlocked call in run() happens on a new thread, so this method returns
            // at once.
            new Thread(this).start();
        } else if (RmsStore.textToBool(auto.toString()) && password.length() > 0) {
            signIn(user.toString(), password.toString(), true);
        } else {
            showLogin((byte) 0);
        }
    }

    /**
     * Token resume runs here because isBlocked waits for the answer.
     */
    public void run() {
        ConnectionManager.getInstance().getConnection().isBlocked(loginUser, loginPassword);
    }

    public void connect(boolean auto) {
        StringBuffer user = new StringBuffer();
        StringBuffer password = new StringBuffer();
        StringBuffer boxtype = new StringBuffer();
        // The third buffer is read but not used; only the auto argument and a stored password
        // decide whether to sign in.
        RmsStore.readUser((byte) 0, user, password, boxtype);
        if (auto && password.length() > 0) {
            signIn(user.toString(), password.toString(), true);
        } else {
            showLogin((byte) 0);
        }
    }

    public void resumeLogin() {
        // Prefers the credentials already held in memory from the last attempt over reading them
        // back from the store.
        if (loginUser != null) {
            signIn(loginUser, loginPassword, true);
        } else {
            connect(true);
        }
    }

    private void signIn(String user, String password, boolean remember) {
        loginUser = user;
        loginPassword = password;
        // Cleared before the request goes out; only showStatus sets it again once the server has
        // accepted the session.
        connectionReady = false;
        new LoadingScreen();
        Messenger.getInstance().setUserName(user);
        byte status = 0;
        // The saved state is the number that onKey stored, for example "3" gives status 3; a null
        // or empty value leaves the default 0.
        String saved = RmsStore.getState();
        if (saved != null && saved.length() > 0) {
            status = (byte) Integer.parseInt(saved);
        }
        Messenger.getInstance().setStatus(status);
        // Only sends the request: the screen switches when showStatus or showStatusNote is called
        // back.
        ConnectionManager.getInstance().getConnection().signIn((byte) 0, user, password, status, remember, version,
                hasStoredPhone, false, false, ItMobile.getInstance().language, ItMobile.getInstance().headerNumber);
    }

    /**
     * The form reads back the stored account; a stored address that ends with one of the offered
     * domains shows only its name with that domain chosen.
     */
    public void showLogin(byte network) {
        // Resets the phase and the mail fetch flag, so leaving another screen for the login form
        // starts from a known state.
        view = VIEW_LOGIN;
        PhaseState.getInstance().current = 0;
        ItMobile.getInstance().fetchFlag = 0;
        // The form is built and filled from the store only once; later calls just bring the same
        // widgets back, with whatever the user typed.
        if (loginView == null) {
            int size = display.getMenuWidth();
            ScrollableItemList form = new ScrollableItemList(null, false, true, (byte) 1, true);
            emailFields = new TextInput[] { new TextInput(null, 0, size) };
            passwordFields = new TextInput[] { new TextInput(null, 0, size) };
            passwordFields[0].startMasking(true);
            passwordFields[0].prepareEdit();
            emailFields[0].setListener(this);
            passwordFields[0].setListener(this);
            domainChoice = new ComboBox(0, size, false, TextFonts.SIZE_MEDIUM_PLAIN);
            // The first option's value is the domain suffix with its "@"; "Other" has an empty
            // value, so action 17 appends nothing for it.
            domainChoice.addItem("example.com", "@example.com");
            domainChoice.addItem(Strings.getText("Other"), "");
            savePasswordBox = new IconTextItem(Strings.getText("SavePassword"), 1, size, null, null, TextFonts.SIZE_MEDIUM_PLAIN);
            autoLoginBox = new IconTextItem(Strings.getText("AutoLogin"), 1, size, null, null, TextFonts.SIZE_MEDIUM_PLAIN);
            savePasswordBox.requestRepaint(true);
            autoLoginBox.requestRepaint(true);
            form.addItem(new Spacer(), true, false, 0, 0);
            form.addItem(new TextLabel(Strings.getText("Username"), 0, -1, TextFonts.SIZE_MEDIUM_PLAIN, false), true, false, 0, 0, 1);
            form.addItem(emailFields[0], true, true, 0, 0);
            form.addItem(new TextLabel(Strings.getText("Domain"), 0, -1, TextFonts.SIZE_MEDIUM_PLAIN, false), true, false, 0, 0, 1);
            form.addItem(domainChoice, true, true, 0, 0);
            form.addItem(new TextLabel(Strings.getText("Password"), 0, -1, TextFonts.SIZE_MEDIUM_PLAIN, false), true, false, 0, 0, 1);
            form.addItem(passwordFields[0], true, true, 0, 0);
            form.addItem(new Spacer(), true, false, 0, 0);
            form.addItem(savePasswordBox, true, true, 0, 0);
            form.addItem(autoLoginBox, true, true, 0, 0);
            form.focusFirstSelectable();
            loginView = new TitledContainer(Strings.getText("Messenger"), null, form);
            loginView.image = ImageCache.loadImage("/wlBig.png");
            StringBuffer user = new StringBuffer();
            StringBuffer password = new StringBuffer();
            StringBuffer auto = new StringBuffer();
            // readUser reports whether an account is stored for the network; with none, the fields
            // stay empty.
            if (RmsStore.readUser(network, user, password, auto)) {
                String name = user.toString();
                for (int i = 0; i < 1; i++) {
                    String domain = (String) domainChoice.getSelectedValue();
                    if (name.endsWith(domain)) {
                        name = name.substring(0, name.length() - domain.length());
                        break;
                    }
                    domainChoice.setOption(i + 1);
                }
                emailFields[0].setText(name);
                passwordFields[0].setText(password.toString());
                // The save-password box is checked exactly when a password was stored, since an
                // unchecked box stores "".
                savePasswordBox.setChecked(password.length() > 0);
                autoLoginBox.setChecked(RmsStore.textToBool(auto.toString()));
            }
        }
        restore();
    }

    public void clearSession() {
        // Logs out and removes the stored token, so the next reconnect cannot resume it, then
        // clears the local session state.
        ConnectionManager.getInstance().getConnection().logout();
        RmsStore.deleteSession();
        restartSession();
    }

    /**
     * Drops the tabs, the contact list and the state of the last session; the next sign-in builds
     * them again.
     */
    public void restartSession() {
        connectionReady = false;
        chatList.removeAllElements();
        // With contactList null, restore shows the login form even while view is the messenger
        // view, until the next showStatus builds the tabs.
        contactList = null;
        rosterList = null;
        itemToContact.clear();
        contactItems.clear();
        activeChat = -1;
        ChatController.instance.clearPendingTransfers();
        // Registers with Messenger again, in the same way the constructor does.
        Messenger.getInstance().addListener(this);
    }

    public void resetState() {
        ConnectionManager.getInstance().getConnection().resetState();
    }

    public void backOrLogin() {
        if (connectionReady) {
            showStart();
        } else {
            showLogin((byte) 0);
        }
    }

    /**
     * Opens the service picked in the settings as the one to start in.
     */
    private void showStart() {
        // The stored choice is one-based: stored 2 gives 1 and opens mail; stored 1 gives 0 and,
        // like any number other than 1 or 2, opens the messenger.
        openService(RmsStore.loadService() - 1);
    }

    private void openService(int service) {
        // Mail and spaces show their own screens and leave view unchanged; only the messenger
        // branch sets view and restores this canvas.
        if (service == 1) {
            ItMobile.getInstance().fetchFlag = ModeFlags.MODE_SINGLE;
            ItMobile.getInstance().mailScreen.reloadMails(true);
        } else if (service == 2) {
            SpacesUploadScreen.instance.showScreen();
        } else {
            view = VIEW_MESSENGER;
            PhaseState.getInstance().setState((byte) 1);
            restore();
        }
    }

    // ------------------------------------------------------------------ screens

    public void showMainList() {
        ItMobile.getInstance().fetchFlag = 0;
        view = VIEW_SERVICES;
        PhaseState.getInstance().setState((byte) 11);
        if (servicesView == null) {
            serviceList = new SectionList(null, null, true);
            serviceList.addSection("", "", false);
            String[] names = { Strings.getText("Messenger"), Strings.getText("Hotmail"), Strings.getText("Spaces") };
            for (int i = 0; i < 3; i++) {
                ChoiceItem item = new ChoiceItem(false, 2);
                item.setEntries(buildGroupIcons(names[i], null));
                serviceItems[i] = item;
                serviceList.addItemTo("", item);
            }
            serviceList.activateSelected();
            serviceList.setListener(this);
            ScrollableItemList layout = new ScrollableItemList(null, false, false, (byte) 1, false);
            layout.addItem(new Spacer(2), true, false, 0, 0);
            layout.addItem(serviceList, true, true, 0, 0);
            layout.focusFirstSelectable();
            servicesView = new TitledContainer(Strings.getText("Services"), null, layout);
        }
        restore();
    }

    public void showServices() {
        showMainList();
    }

    /**
     * Puts back the view last shown (login form, services or the tab box) with its menu.
     */
    public void restore() {
        // beginBusy and endBusy bracket the swap of child and menu so the canvas is not drawn
        // between the two.
        display.beginBusy();
        if (display != ItMobile.getInstance().getCurrentScreen()) {
            ItMobile.getInstance().showScreen(display);
        }
        // && binds tighter than ||: the login form is shown on the login view, or on the messenger
        // view before the tab box exists.
        if (view == VIEW_LOGIN || contactList == null && view == VIEW_MESSENGER) {
            display.attachChild(loginView);
            display.gameState = loginMenu;
        } else if (view == VIEW_SERVICES) {
            display.attachChild(servicesView);
            display.gameState = mainMenu;
        } else {
            display.attachChild(contactList);
            // The contact tab gets the contact menu, and any chat tab gets the chat menu.
            display.gameState = contactList.getSelectedIndex() < chatOffset ? contactMenu : chatMenu;
        }
        display.endBusy();
        display.reset2();
    }

    /**
     * ProfileEditor reports a new own presence status here.
     */
    public void onKey(byte status) {
        // Sets the status locally, sends it to the server and stores it, so the next signIn starts
        // with it.
        Messenger.getInstance().setStatus(status);
        ConnectionManager.getInstance().getConnection().setStatus(status);
        RmsStore.saveState(status);
        showOwnStatus();
    }

    private void showOwnStatus() {
        byte status = Messenger.getInstance().getStatus();
        // The tab box header is updated only once it exists; the mail screen always gets the new
        // icon and status name.
        if (contactList != null) {
            contactList.statusIcon = ImageCache.getMessageIcon(status);
            contactList.setPrimaryText(Messenger.getInstance().getDisplayName());
            contactList.setSecondaryText(Messenger.getInstance().getStatusText());
            contactList.reset2();
        }
        ByteIndex icon = ImageCache.getMessageIcon(status);
        // The mail screen gets a new ByteIndex built from the icon's code and index, not the
        // object that getMessageIcon returned.
        ItMobile.getInstance().mailScreen.setStatus(new ByteIndex(icon.code, icon.index), Messenger.getStatusName(status));
        display.reset2();
    }

    public void refresh() {
        display.reset2();
    }

    public void onFieldBlur(TextInput input, boolean changed) {
    }

    public void onSelect(Widget widget) {
        if (widget == emailFields[0] || widget == passwordFields[0]) {
            TextInput field = (TextInput) widget;
            // Either field gets a TextInputScreen with the matching e-mail or password constraint.
            TextInputScreen input = new TextInputScreen(
                    Strings.getText(field == emailFields[0] ? "Username" : "Password"), field,
                    field == emailFields[0] ? TextField.EMAILADDR : TextField.PASSWORD, 113, display, this, null);
            // Only when the in-place editor is off (native input) is the separate displayable put
            // on screen.
            if (!TextInput.editMode) {
                ItMobile.getInstance().showScreen(input.getDisplayable());
            }
        }
    }

    public void onToggle(TextInput input, boolean state) {
    }

    public void setNativeInput(boolean enabled) {
        // Only shows or hides the tab box input; the TextInput.editMode set in the constructor
        // stays as it is.
        nativeInput = enabled;
        if (contactList != null) {
            contactList.setInputVisible(enabled);
        }
    }

    // ------------------------------------------------------------------ tabs and chats

    private void buildTabs() {
        contactList = new ItemListBox(true);
        ItMobile.styleTabs(contactList);
        contactList.badgeImage = ImageCache.loadImage("/userTile32x32.png");
        contactList.addListener(this);
        contactList.setCommandListener(this);
        // The notification display is the detail panel that onProgress2 shows for code 100 and
        // hides for code 101.
        contactList.setDetailPanel(NotificationQueue.instance.display);
        contactList.setInputVisible(nativeInput);
        rosterList = new SectionList(null, null, true);
        rosterList.setListener(this);
        ScrollableItemList layout = new ScrollableItemList(null, false, false, (byte) 1, false);
        layout.addItem(new Spacer(2), true, false, 0, 0);
        layout.addItem(rosterList, true, true, 0, 0);
        layout.focusFirstSelectable();
        // The first tab added is tab 0, the roster; chat tabs are added after it, starting at
        // chatOffset.
        contactList.addItem(Strings.getText("Messenger"), null, layout);
    }

    private ChatChannel currentChat() {
        if (contactList == null) {
            return null;
        }
        // With chatOffset 1, tab 3 maps to chatList index 2; the contact tab gives -1 and so null.
        int index = contactList.getSelectedIndex() - chatOffset;
        return index < 0 || index >= chatList.size() ? null : (ChatChannel) chatList.elementAt(index);
    }

    private String chatTitle(ChatChannel chat) {
        // Members are joined with ", ", so "Ann" and "Bo" give "Ann, Bo"; a chat with no members
        // gets an empty title.
        Contact[] members = chat.getMembers();
        StringBuffer title = new StringBuffer();
        for (int i = 0; i < members.length; i++) {
            if (i > 0) {
                title.append(", ");
            }
            title.append(members[i].getDisplayName());
        }
        return title.toString();
    }

    /**
     * Returns the tab index of the chat, adding a tab with a fresh view when it has none.
     */
    private int chatTab(ChatChannel chat) {
        int index = chatList.indexOf(chat);
        if (index == -1) {
            // A chat keeps its view while it has one; onMenu clears it, so a reopened chat starts
            // with an empty one holding only a spacer.
            if (chat.view == null) {
                chat.view = new ScrollableItemList(null, false, true, (byte) 1, false);
                chat.view.addItem(new Spacer(2), true, false, 0, 0);
            }
            display.beginBusy();
            // contactList must already exist. With two chats open, a third gets index 2 and tab 3,
            // and the chat is appended to both lists in the same order.
            chatList.addElement(chat);
            index = chatList.size() - 1;
            contactList.addItem(chatTitle(chat), null, chat.view);
            display.endBusy();
        }
        return chatOffset + index;
    }

    private void selectTab(int tab) {
        view = VIEW_MESSENGER;
        ItMobile.getInstance().fetchFlag = 0;
        contactList.setSelectedIndex(tab);
        restore();
    }

    public void openChat(Contact contact, boolean flag) {
        openChat(contact, this, flag);
    }

    /**
     * Shows the one-to-one chat with the contact, starting it when none is open. A new chat waits
     * in ChatController as pending until the first line asks the server for it.
     */
    public void openChat(Contact contact, ScreenCallback parent, boolean flag) {
        ChatChannel chat = null;
        // Only one-to-one chats are reused; a group chat that includes the contact does not count.
        for (int i = 0; i < chatList.size() && chat == null; i++) {
            ChatChannel open = (ChatChannel) chatList.elementAt(i);
            if (!open.isGroup() && open.hasMember(contact)) {
                chat = open;
            }
        }
        if (chat == null) {
            // The new chat is created under the key "@" plus the contact id, looked up by that id
            // among the contact's chats, and the key is then removed from the controller. The
            // found channel stays in use here.
            String key = "@" + contact.getId();
            ChatController.instance.createChat(key, null, new Contact[] { contact });
            Vector chats = ChatController.instance.findChats(contact);
            for (int i = 0; i < chats.size(); i++) {
                if (key.equals(((ChatChannel) chats.elementAt(i)).getId())) {
                    chat = (ChatChannel) chats.elementAt(i);
                }
            }
            ChatController.instance.removeChat(key);
        }
        selectTab(chatTab(chat));
    }

    public void openContact(Contact contact, boolean flag) {
        openChat(contact, flag);
    }

    public void showNotification(int tab) {
        // A tab index past the last tab, for example from a notice about a chat that has since
        // closed, is ignored.
        if (contactList != null && tab < contactList.getItemCount()) {
            selectTab(tab);
        }
    }

    public void setActiveChat(int index) {
        activeChat = index;
    }

    public boolean isChatActive() {
        return activeChat > -1;
    }

    public void returnToChat() {
        view = VIEW_MESSENGER;
        restore();
    }

    private void sendText(String text) {
        ChatChannel chat = currentChat();
        // Nothing is sent from the contact tab or for empty text; a sent line is echoed into the
        // chat view at once.
        if (chat != null && text.length() > 0) {
            ChatController.instance.sendMessage(chat, text);
            chat.showMessage(null, text, true, null);
            display.reset2();
        }
    }

    public void showMessage(ChatChannel chat, String text, boolean highlight, boolean force, boolean top, boolean separator) {
        // Makes sure the chat has a tab before the system line is added to its view.
        chatTab(chat);
        chat.showSystemMessage(text, highlight, force, top, separator, true);
        display.reset2();
    }

    public void commandAction(Command command, Displayable source) {
        // Both Send and Back close the box; only Send sends, and the text is read before chatBox
        // is cleared.
        if (command == sendCommand) {
            sendText(chatBox.getString());
        }
        chatBox = null;
        returnToChat();
    }

    // ------------------------------------------------------------------ menus

    private Contact selectedContact() {
        // Null before the tabs exist or when the selected item is not a contact row, for example a
        // row added before the last rebuild.
        Object item = rosterList == null ? null : rosterList.getSelectedItem();
        return item == null ? null : (Contact) itemToContact.get(item);
    }

    public void onAction(MenuList menu, byte action) {
        // Contact and chat are worked out once for every action; each case checks the one it needs
        // for null.
        Contact contact = selectedContact();
        ChatChannel chat = currentChat();
        // Alerts raised from the login view carry phase 17; those raised anywhere else carry 18.
        byte phase = view == VIEW_LOGIN ? (byte) 17 : (byte) 18;
        switch (action) {
        case 1:
            if (contact != null) {
                // A contact still waiting for authorisation gets the request alert 12, with Yes,
                // Cancel and a block choice, and the contact as data, instead of a chat.
                if (contact.isPending()) {
                    AlertQueue.getInstance().showAlert(Strings.getText("AddContact"), Strings.formatMessage("AuthRequest", new String[] { contact.getDisplayName(), contact.getUserName() }),
                            AlertType.CONFIRMATION, Strings.getText("Yes"), Strings.getText("Cancel"), Strings.getText("BlockContact"), (byte) 12, contact, this, phase);
                } else {
                    openChat(contact, false);
                }
            }
            break;
        case 2:
            new AddContactScreen(this);
            break;
        case 3:
            if (contact != null) {
                new ProfileScreen(this, contact);
                ConnectionManager.getInstance().getConnection().requestProfile(contact.getId());
                // The phase is set after the profile screen is created and the profile is
                // requested, so isInvitingState(6) is true while that screen waits for the answer.
                PhaseState.getInstance().current = 6;
            }
            break;
        case 4:
            if (contact != null) {
                // The editor opens with the names held locally; the profile request that follows
                // asks the server for the current data.
                new ContactEditor(this, contact.getId(), contact.getDisplayName(), contact.getFirstName(), contact.getFamilyName(), null, null, null);
                ConnectionManager.getInstance().getConnection().requestProfile(contact.getId());
            }
            break;
        case 5:
            if (contact != null) {
                ConnectionManager.getInstance().getConnection().removeContact(contact.getId());
            }
            break;
        case 6:
            // A blocked contact is offered to be allowed again (alert 3), any other one to be
            // blocked (alert 13).
            if (contact != null) {
                AlertQueue.getInstance().showAlert(Strings.getText(contact.isBlocked() ? "UnblockContact" : "BlockContact"), contact.getDisplayName(), AlertType.CONFIRMATION,
                        Strings.getText("Ok"), Strings.getText("Cancel"), null, contact.isBlocked() ? (byte) 3 : (byte) 13, contact, this, phase);
            }
            break;
        case 8:
            // The editor receives the own account's current values; a new status comes back
            // through onKey.
            new ProfileEditor(this, Messenger.getInstance().getUserName(), Messenger.getInstance().getDisplayName(), Messenger.getInstance().getStatusText(),
                    Messenger.getInstance().getAvatar(), Messenger.getInstance().getStatus());
            break;
        case 9: {
            PendingNotice notice = NotificationQueue.instance.current;
            if (notice != null) {
                // For kind 0 the notice's status field is used as the tab to show; kind 1 reloads
                // mail; any other kind opens the chat with the contact found by the notice id.
                if (notice.kind == 0) {
                    showNotification(notice.status);
                } else if (notice.kind == 1) {
                    ItMobile.getInstance().mailScreen.reloadMails(true);
                } else {
                    openContact(Messenger.getInstance().getSession((byte) 0).findById(notice.id), false);
                }
            }
            break;
        }
        case 10:
            showMainList();
            break;
        case 11:
            // Settings open in mode 1 when invoked from the tab box and in mode 0 otherwise.
            new SettingsScreen(this, view == VIEW_MESSENGER ? 1 : 0).restore();
            break;
        case 12:
            openService(1);
            break;
        case 13:
            openService(2);
            break;
        case 15:
            // Disconnecting also clears the stored account and token, so reconnect finds nothing
            // to resume and the login form is shown.
            ConnectionManager.getInstance().getConnection().logout();
            ConnectionManager.getInstance().getConnection().clearAccount();
            RmsStore.deleteSession();
            ItMobile.getInstance().mailScreen.hideDisconnect();
            restartSession();
            showLogin((byte) 0);
            break;
        case 16:
            // The login-view exit asks with alert 44 and two buttons; elsewhere alert 19 offers
            // Cancel plus two exit choices.
            if (view == VIEW_LOGIN) {
                AlertQueue.getInstance().showAlert(Strings.getText("Exit"), Strings.getText("ExitApplicationLogin"), AlertType.INFO,
                        Strings.getText("Cancel"), Strings.getText("Ok"), null, (byte) 44, null, this, (byte) 17);
            } else {
                AlertQueue.getInstance().showAlert(Strings.getText("Exit"), Strings.getText("ExitApplication"), AlertType.INFO, Strings.getText("Cancel"),
                        Strings.getText("ExitApplicationMenu1"), Strings.getText("ExitApplicationMenu2"), (byte) 19, null, this, (byte) 18);
            }
            break;
        case 17: {
            String user = emailFields[0].getText();
            if (user.indexOf("@") < 0) {
                user = user + domainChoice.getSelectedValue();
            }
            String password = passwordFields[0].getText();
            if (!Validator.isValidEmail((byte) 0, user) || password.length() == 0) {
                AlertQueue.getInstance().showAlert(Strings.getText("InputError"), Strings.getText("CONTACTS_BAD_EMAIL_ARGUMENT"), AlertType.WARNING,
                        Strings.getText("Ok"), null, null, (byte) 2, null, this, (byte) 17);
                break;
            }
            // The account is stored before signing in; with the box unchecked, an empty password
            // is stored, so no auto-login can follow.
            RmsStore.saveUser((byte) 0, autoLoginBox.isChecked(), user, savePasswordBox.isChecked() ? password : "");
            signIn(user, password, savePasswordBox.isChecked());
            break;
        }
        case 18:
            if (chat != null) {
                // Closing asks first with alert 14 and the chat as data; the tab is removed later
                // in onMenu.
                AlertQueue.getInstance().showAlert(Strings.getText("Close"), chatTitle(chat), AlertType.CONFIRMATION, Strings.getText("Ok"),
                        Strings.getText("Cancel"), null, (byte) 14, chat, this, (byte) 18);
            }
            break;
        case 19:
            if (chat != null) {
                // Action 19 passes the chat itself, for adding people to it; action 20 passes only
                // its members, for viewing.
                new ChatParticipantsScreen(this, chat);
            }
            break;
        case 20:
            if (chat != null) {
                new ChatParticipantsScreen(this, chat.getMembers());
            }
            break;
        case 21:
            if (chat != null) {
                // fileChat is remembered because the browser reports the chosen file through
                // onResult(String, int), which carries no chat.
                fileChat = chat;
                FileBrowser browser = new FileBrowser(this, false, 0, false);
                browser.setCallback(this, chat);
                browser.setHostPage(this);
                browser.restore();
            }
            break;
        case 22:
        case 23:
            if (chat != null) {
                // Both grids are built once, from the same smile frames, and the symbol grid uses
                // mode 1; their picks come back through onProgress2.
                if (emoticonGrid == null) {
                    Vector icons = new Vector();
                    int count = EmoticonParser.getInstance().getNameCount((byte) 0);
                    for (int i = 0; i < count; i++) {
                        icons.addElement(new ByteIndex(ImageCache.smilesPalette, i));
                    }
                    emoticonGrid = new GridPanel(icons);
                    emoticonGrid.setNavigator(this);
                    symbolGrid = new GridPanel(icons);
                    symbolGrid.setMode(1);
                    symbolGrid.setNavigator(this);
                }
                new EmoticonPickerScreen(action == 22 ? emoticonGrid : symbolGrid, chatBox, contactList);
            }
            break;
        case 24:
            if (nativeInput) {
                // The native box starts with the text taken from the tab box input, titled with
                // the chat members, and holds at most 400 characters.
                chatBox = new TextBox(chat == null ? "" : chatTitle(chat), contactList.consumeText(), 400, TextField.ANY);
                chatBox.addCommand(sendCommand);
                chatBox.addCommand(backCommand);
                chatBox.setCommandListener(this);
                PhaseState.getInstance().current = 4;
                ItMobile.getInstance().showScreen(chatBox);
            } else {
                // Without native input, the tab box input is sent straight to the chat in front.
                sendText(contactList.consumeText());
            }
            break;
        case 25:
            selectTab(0);
            break;
        case 26: {
            // The credentials of the four networks as the login form stores them; the form hands
            // the changes back in the same arrays, and the enabled ones are stored when it closes.
            final String[] users = new String[4], passwords = new String[4], autos = new String[4];
            final boolean[] enabled = new boolean[4];
            for (byte i = 0; i < 4; i++) {
                StringBuffer u = new StringBuffer(), p = new StringBuffer(), a = new StringBuffer();
                enabled[i] = RmsStore.readUser(i, u, p, a);
                users[i] = u.toString();
                passwords[i] = p.toString();
                autos[i] = a.toString();
            }
            new NetworkSetupForm(new ScreenCallback() {
                // The arrays are read only when the form closes, so the values it wrote into them
                // are the ones saved.
                public void restore() {
                    for (byte i = 0; i < 4; i++) {
                        if (enabled[i]) {
                            RmsStore.saveUser(i, RmsStore.textToBool(autos[i]), users[i], passwords[i]);
                        }
                    }
                    MessengerScreen.this.restore();
                }

                public void onKey(byte key) {
                }
            }, users, passwords, enabled).restore();
            break;
        }
        case 27: {
            // The selected row is compared by identity with serviceItems; the matching index is
            // the service number.
            Object item = serviceList.getSelectedItem();
            for (int i = 0; i < 3; i++) {
                if (serviceItems[i] == item) {
                    openService(i);
                }
            }
            break;
        }
        case 43:
            // Does nothing before addGroup has stored buildInfo. The buttons take cancelText and
            // urlText, and the data is {newBuild, url}, as in the optional alert of addGroup.
            if (buildInfo != null) {
                AlertQueue.getInstance().showAlert(buildInfo[2], buildInfo[3], AlertType.INFO, buildInfo[5], buildInfo[4], null, (byte) 22,
                        new String[] { buildInfo[0], buildInfo[1] }, this, (byte) -1);
            }
            break;
        }
    }

    // ------------------------------------------------------------------ widget callbacks

    /**
     * 100 and 101 come from the notification ticker; the other codes are the send key of the
     * tab box input and the emoticon and symbol grids.
     */
    public void onProgress2(int code) {
        // Code 100 shows the GoToMsg items and the detail panel, and code 101 hides them again.
        if (code == 100) {
            contactMenu.showItem(contactGoTo);
            chatMenu.showItem(chatGoTo);
            if (contactList != null) {
                contactList.showDetail();
            }
        } else if (code == 101) {
            contactMenu.hideItem(contactGoTo);
            chatMenu.hideItem(chatGoTo);
            if (contactList != null) {
                contactList.hideDetail();
            }
        } else if (code == StateConstants.STATE_ACTIVE) {
            // The send key of the tab box input sends its text to the chat in front.
            sendText(contactList.consumeText());
        } else if (code == StateConstants.STATE_PAUSED) {
            // An emoticon pick inserts the emoticon name at the grid cursor; a symbol pick inserts
            // the grid's selected text; both return to the chat tab.
            contactList.setEmoticonText(EmoticonParser.getInstance().getName((byte) 0, emoticonGrid.getCursorIndex()));
            returnToChat();
        } else if (code == StateConstants.STATE_DONE) {
            contactList.setEmoticonText(symbolGrid.getSelectedText());
            returnToChat();
        }
        display.reset2();
    }

    /**
     * A new tab was selected.
     */
    public void onProgress(int tab) {
        // The menu is swapped only while the tab box is on screen; restore picks the right menu
        // when it comes back.
        if (display.currentScreen == contactList) {
            display.gameState = tab < chatOffset ? contactMenu : chatMenu;
        }
        // With chatOffset 1, tab 2 sets activeChat to 1, and tab 0 sets it to -1.
        setActiveChat(tab < chatOffset ? -1 : tab - chatOffset);
        // Clears the mark that onItemNamed puts on a tab whose chat got a line while another tab
        // was in front.
        contactList.deselectItem(tab);
        NotificationQueue.instance.updateState((byte) 0, tab);
    }

    public void onMessage(String message, int progress) {
    }

    public void onComplete(int result) {
    }

    /**
     * A contact or a service was picked in a list.
     */
    public void onResult2(Object item) {
        // The picked item is ignored: the action reads the current selection of the service list
        // or the roster instead.
        if (view == VIEW_SERVICES) {
            onAction(mainMenu, (byte) 27);
        } else {
            onAction(contactMenu, (byte) 1);
        }
    }

    public void onComplete() {
        display.reset2();
    }

    /**
     * A file to send was chosen.
     */
    public void onResult(String url, int size) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        FileTransfer2 item = ChatController.instance.sendFile(fileChat, name, size, url);
        // The transfer's progress bar becomes the last row of the chat view and gets focus, before
        // the tab is brought to the front.
        fileChat.view.addItem(item.progressBar, true, true, 0, 0);
        fileChat.view.focusLastSelectable();
        selectTab(chatTab(fileChat));
    }

    /**
     * The folder for an incoming file was chosen; data is {ChatChannel, FileTransfer2}.
     */
    public void onResult(String folder, Object data) {
        Object[] transfer = (Object[]) data;
        ChatChannel chat = (ChatChannel) transfer[0];
        FileTransfer2 item = (FileTransfer2) transfer[1];
        // The folder is set on the transfer before the upload starts.
        item.path = folder;
        chat.view.addItem(item.progressBar, true, true, 0, 0);
        chat.view.focusLastSelectable();
        try {
            ChatController.instance.uploadFile(chat, item);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        selectTab(chatTab(chat));
        // Phase 1 is set before showNextIfAny, so the alerts held back while the browser was open
        // can now be shown.
        PhaseState.getInstance().current = 1;
        AlertQueue.getInstance().showNextIfAny();
    }

    /**
     * The file browser was left with Cancel; from the folder for an incoming file (data is
     * {ChatChannel, FileTransfer2}) the file is refused, as Cancel on the offer does, after the
     * alerts held back meanwhile.
     */
    public void onResult(Object data) {
        restore();
        // Action 21 sets the chat itself as the data, which is not an Object[], so cancelling an
        // outgoing file only restores the view.
        if (data instanceof Object[]) {
            Object[] transfer = (Object[]) data;
            ChatChannel chat = (ChatChannel) transfer[0];
            FileTransfer2 item = (FileTransfer2) transfer[1];
            PhaseState.getInstance().current = 1;
            // The refusal line is shown and the held alerts released before the transfer is
            // cancelled.
            showMessage(chat, Strings.formatMessage("fileTransferDeniedByMe", new String[] { item.fileName }), false, true, true, true);
            AlertQueue.getInstance().showNextIfAny();
            ChatController.instance.cancelUpload(chat, item);
        }
    }

    // ------------------------------------------------------------------ session events

    /**
     * Signed in: the tab box is built again for this session and the roster listens to it.
     */
    public void showStatus(byte state, String status, boolean authenticating, boolean show) {
        // restartSession clears connectionReady, so it must run before the flag is set true; the
        // tabs must exist before showOwnStatus fills their header.
        restartSession();
        connectionReady = true;
        buildTabs();
        LoginSession session = Messenger.getInstance().getSession((byte) 0);
        session.addListener(this);
        Messenger.getInstance().setUserName(session.getUserName());
        ItMobile.getInstance().mailScreen.showDisconnect();
        showOwnStatus();
        if (!ticking) {
            ticking = true;
            NotificationQueue.instance.start();
        }
        // Skipped after addGroup has shown an update alert, which leaves that alert in front.
        if (pendingLogin) {
            showStart();
        }
    }

    /**
     * Sign-in failed or the connection was lost: type -1 (no session) goes back to the login
     * form, a lost session that logs the user out is cleared first, otherwise it reconnects.
     */
    public void showStatusNote(byte type, String title, String message, boolean logOut) {
        connectionReady = false;
        // No connection or a timeout (logOut false): the next sign-in goes to the next server.
        if (!logOut) {
            ItMobile.getInstance().setServer();
        }
        // Type -1 gives "gologin", a log-out gives "1002", anything else null; AlertQueue itself
        // receives this as the alert's data.
        String next = type == -1 ? "gologin" : logOut ? "1002" : null;
        AlertQueue.getInstance().showAlert(title, message, AlertType.ERROR, Strings.getText("Ok"), null, null, (byte) 24, next, AlertQueue.getInstance(),
                view == VIEW_LOGIN ? (byte) 17 : (byte) 18);
    }

    public void updatePair(String title, String message) {
        // Alert 45 with an error icon; removePair differs only in alert 2 and a warning icon.
        AlertQueue.getInstance().showAlert(title, message, AlertType.ERROR, Strings.getText("Ok"), null, null, (byte) 45, null, this, (byte) -1);
    }

    public void removePair(String title, String message) {
        AlertQueue.getInstance().showAlert(title, message, AlertType.WARNING, Strings.getText("Ok"), null, null, (byte) 2, null, this, (byte) -1);
    }

    public void onGroupEdit(String title, String text) {
        removePair(title, text);
    }

    /**
     * The server sends the login to another server; the roster held so far is dropped, as on
     * sign-out, so the new server's roster fills the list again.
     */
    public void onMove(String host, String port) {
        // The old connection is closed first, then the given host and port are set, then signIn
        // runs again with the credentials kept from the last attempt.
        ConnectionManager.getInstance().getConnection().logout();
        ItMobile.getInstance().connectTo(host, port);
        signIn(loginUser, loginPassword, true);
    }

    /**
     * A build update: a mandatory one only offers exit or download; an optional one is asked once
     * per build, later only the DownloadNewVersion menu items offer it.
     */
    public void addGroup(String newBuild, String title, String text, String url, String urlText, String cancelText, boolean mandatory) {
        // buildInfo is stored before either branch, so action 43 can offer the download later.
        buildInfo = new String[] { newBuild, url, title, text, urlText, cancelText };
        // An optional update for which containsBuildUpdate is true shows no alert; only the
        // download items on this and the other screens appear.
        if (!mandatory && RmsStore.containsBuildUpdate(newBuild)) {
            contactMenu.showItem(contactDownload);
            mainMenu.showItem(mainDownload);
            SpacesUploadScreen.instance.enableDownload();
            ItMobile.getInstance().mailScreen.showDownloadVersion();
            return;
        }
        pendingLogin = false;
        // A mandatory update uses alert 21, an optional one alert 22; both carry {newBuild, url}.
        AlertQueue.getInstance().showAlert(title, text, AlertType.INFO, cancelText, urlText, null, mandatory ? (byte) 21 : (byte) 22,
                new String[] { newBuild, url }, this, view == VIEW_LOGIN ? (byte) 17 : (byte) 18);
    }

    /**
     * The stored sync id of the contact list the server sent.
     */
    public void onIgnore(String listId) {
        RmsStore.saveListId(listId);
    }

    public void onStateChange(byte status) {
        showOwnStatus();
    }

    public void onNickname(String text) {
        showOwnStatus();
    }

    public void setDisplayName(String name) {
        // A null name leaves the header as it is.
        if (name != null) {
            showOwnStatus();
        }
    }

    public void handleEvent(Contact contact) {
        // Runs as a change with a null key, so each of the contact's groups is rebuilt. The old
        // status passed is the current one, so no presence notice can follow.
        onMessageDetailed(contact, null, false, -1, -1, -1, -1, contact.getStatus(), false, false);
    }

    public boolean isOnline() {
        return false;
    }

    public void onConnect() {
    }

    /** The server has signed the session out: on the closing screen (exit) the program ends. */
    public void onDisconnect() {
        if (ItMobile.getMainCanvas().restrictKeys) {
            ItMobile.getInstance().notifyDestroyed();
        }
    }

    /**
     * From here to onTick these callbacks are left empty: contact details, avatar data and the
     * other list data are not shown on this screen.
     */
    public void addContact(String id, String firstName, String lastName, String location, Calendar birthday, String phone, String email,
            String quickName, String spaceUrl, boolean spaceGleam) {
    }

    public void setAvatar(byte[] data) {
    }

    public void onRename(String text) {
    }

    public void onSync() {
    }

    public void onReset() {
    }

    public void onClose() {
    }

    public void setBusy(boolean busy) {
    }

    public void addNote(String id, String title, String text) {
    }

    public void addFlagged(String id, boolean flag, String text) {
    }

    public void addList(String id, String[] values) {
    }

    public void addBatch(String[] values) {
    }

    public void addRecord(String a, String b, String c, String d, String e, boolean flag) {
    }

    public void addQuad(String a, String b, String c, String d) {
    }

    public void onSwap(String a, String b) {
    }

    public void onUpdate(String a, String b, String c) {
    }

    public void addDetailed(String a, String b, String c, Calendar date, boolean f1, int n, boolean f2, String d, String e, String f) {
    }

    public void addBool(String a, String b, boolean flag) {
    }

    public void addOptions(String a, boolean f1, boolean f2, String[] values) {
    }

    public void onRemoveAll(String text) {
    }

    public void onRefresh() {
    }

    public void onDelete(String code) {
    }

    public void onNotice(String text) {
    }

    public void onTick() {
    }

    // ------------------------------------------------------------------ roster events

    private DisplayItem buildContactItem(Contact contact) {
        // A row holds a white status text item as content, the status icon followed by the name
        // pieces, the contact's tag as children and the contact's icon as image.
        ChoiceItem item = new ChoiceItem(false, 2);
        IconTextItem statusItem = new IconTextItem(null, 1, 20, TextFonts.SIZE_MEDIUM_PLAIN);
        statusItem.normalColor = 0xffffff;
        statusItem.requestRepaint(true);
        item.setContent(statusItem);
        Vector entries = new Vector();
        entries.addElement(ImageCache.getStatusIcon(contact));
        item.setEntries(buildGroupIcons(contact.getDisplayName(), entries));
        if (contact.tag != null) {
            item.setChildren(buildGroupIcons(contact.tag, null));
        }
        item.setImage(contact.getIcon());
        return item;
    }

    public void putKeyName(int index, String key, String name) {
        // index and key are ignored; a group name already present adds nothing, and the empty name
        // is shown as "Other".
        if (rosterList != null && !rosterList.hasSection(name)) {
            rosterList.insertSection(name, name.equals("") ? Strings.getText("Other") : name, true, false, 0, false);
            display.reset2();
        }
    }

    /**
     * A contact was added to the group named key, at position groupPos.
     */
    public void onMessage(Contact contact, String key, int listPos, int groupPos) {
        // Null groups, invisible contacts and events before the tabs exist are ignored.
        if (key == null || rosterList == null || !contact.isVisible()) {
            return;
        }
        // Creates the group's section first when it is new, so insertItem has a section to go
        // into.
        putKeyName(0, key, key);
        DisplayItem item = buildContactItem(contact);
        itemToContact.put(item, contact);
        contactItems.put(key + "\n" + contact.getId(), item);
        // The row goes to groupPos in the group; the section header is then set from the session's
        // active and total counts for that group.
        rosterList.insertItem(groupPos, key, item);
        LoginSession roster = Messenger.getInstance().getSession((byte) 0);
        rosterList.selectSectionItem(key, roster.countActive(key));
        rosterList.setSectionItemState(key, roster.countAll(key), true);
        display.reset2();
    }

    /**
     * A contact changed; each of its group rows is rebuilt at its new place. Coming online is
     * also queued as a presence notice.
     */
    public void onMessageDetailed(Contact contact, String key, boolean moved, int oldPos, int newPos, int oldGroupPos, int newGroupPos,
            byte oldStatus, boolean sorted, boolean checkFavorites) {
        // Only a change away from status 6 with newPos other than -1 queues a presence notice.
        if (oldStatus == 6 && contact.getStatus() != 6 && newPos != -1) {
            NotificationQueue.instance.queuePresence(contact.getDisplayName(), contact.getId(), contact.getStatus());
        }
        // With a null key, every group of the contact is handled; otherwise only the given one.
        String[] groups = key == null ? contact.getGroups() : new String[] { key };
        for (int i = 0; i < groups.length && rosterList != null; i++) {
            DisplayItem old = (DisplayItem) contactItems.get(groups[i] + "\n" + contact.getId());
            if (old != null) {
                // The old row's index is read before its map entry goes, so a newGroupPos of -1
                // puts the rebuilt row where it was; onMessage then replaces the contactItems
                // entry.
                int index = rosterList.findItemIndex(groups[i], old);
                itemToContact.remove(old);
                onMessage(contact, groups[i], newPos, newGroupPos == -1 ? index : newGroupPos);
            }
        }
        // Each chat tab that includes the contact gets its title built again from the current
        // member names.
        for (int i = 0; i < chatList.size() && contactList != null; i++) {
            ChatChannel chat = (ChatChannel) chatList.elementAt(i);
            if (chat.hasMember(contact)) {
                contactList.insertItem(chatOffset + i, chatTitle(chat), null, chat.view);
            }
        }
        display.reset2();
    }

    public void onMessageCoded(Contact contact, int oldPos, int groupPos, String key) {
        // The row's entries are removed from both maps, so selectedContact can no longer find it;
        // the group's counts are refreshed.
        DisplayItem item = (DisplayItem) contactItems.remove(key + "\n" + contact.getId());
        if (item != null && rosterList != null) {
            rosterList.findItemIndex(key, item);
            itemToContact.remove(item);
            LoginSession roster = Messenger.getInstance().getSession((byte) 0);
            rosterList.selectSectionItem(key, roster.countActive(key));
            rosterList.setSectionItemState(key, roster.countAll(key), true);
            display.reset2();
        }
    }

    /**
     * Someone added the user to their list and asks for authorisation.
     */
    public void onHeader(String user, String name) {
        AlertQueue.getInstance().showAlert(Strings.getText("AddContact"), Strings.formatMessage("AuthRequest", new String[] { name, user }),
                AlertType.CONFIRMATION, Strings.getText("Yes"), Strings.getText("No"), null, (byte) 1, user, this, (byte) -1);
    }

    public void onFooter(String title, String text) {
        removePair(title, text);
    }

    /**
     * The chat was closed because its only member left the list.
     */
    public void onMenu(ChatChannel chat) {
        int index = chatList.indexOf(chat);
        if (index != -1) {
            display.beginBusy();
            // Tab 0 is selected before the chat's tab is removed; the tab and chatList element go
            // together so the two stay aligned.
            contactList.setSelectedIndex(0);
            contactList.removeItem(chatOffset + index);
            chatList.removeElementAt(index);
            // The view is dropped so that chatTab builds an empty one if the chat is opened again.
            chat.view = null;
            setActiveChat(-1);
            display.endBusy();
            // The canvas is restored only when the tab box is on screen, so another screen in
            // front is not replaced.
            if (view == VIEW_MESSENGER && display.currentScreen == contactList) {
                restore();
            }
        }
    }

    public void onDismiss(Contact contact) {
    }

    // ------------------------------------------------------------------ chat events

    public void onRefresh2() {
        ConnectionManager.getInstance().getConnection().resync();
    }

    public void onFlagsChanged(ChatChannel chat, String text, boolean highlight, boolean force, boolean top, boolean separator) {
        showMessage(chat, text, highlight, force, top, separator);
    }

    public void onCancel(ChatChannel chat) {
    }

    public void onStateChanged(ChatChannel chat, boolean flag) {
        if (chat != null && contactList != null) {
            chatTab(chat);
        }
    }

    /**
     * A line arrived: it is shown in its tab, and when that tab is not in front the tab blinks and
     * a notice is queued.
     */
    public void onItemNamed(ChatChannel chat, Contact sender, String text) {
        if (chat == null) {
            return;
        }
        // chatTab adds a tab for a chat that has none yet, so the line always has a view to go
        // into.
        int tab = chatTab(chat);
        chat.showMessage(sender, text, false, null);
        // The tab is marked when another view or another tab is in front; onProgress clears the
        // mark when the tab is selected.
        if (view != VIEW_MESSENGER || contactList.getSelectedIndex() != tab) {
            contactList.selectItem(tab);
        }
        NotificationQueue.instance.queueMessage(sender.getDisplayName(), chat.getId(), tab);
        SoundManager.instance.playMessage();
        display.reset2();
    }

    public void onItemSelected(ChatChannel chat, Contact member, boolean named) {
        // chatTab runs first, so a chat without a tab gets one; its title is then rebuilt for the
        // changed membership.
        contactList.insertItem(chatTab(chat), chatTitle(chat), null, chat.view);
    }

    public void onItemOpened(ChatChannel chat, Contact member) {
        onItemSelected(chat, member, false);
    }

    /**
     * A contact offers a file: alert 9 asks whether to receive it.
     */
    public void onNodeAdded(ChatChannel chat, FileTransfer2 item) {
        // The data {chat, item} is the pair that onResult(String, Object) and onResult(Object)
        // expect back from the folder browser.
        chatTab(chat);
        AlertQueue.getInstance().showAlert(Strings.getText("File"), chatTitle(chat) + ": " + item.fileName, AlertType.CONFIRMATION, Strings.getText("Ok"),
                Strings.getText("Cancel"), null, (byte) 9, new Object[] { chat, item }, this, (byte) -1);
    }

    public void onCursorMoved(FileTransfer2 item, int progress) {
        // Progress and state codes are passed straight to the transfer's progress row.
        item.updateProgress(progress);
    }

    public void onCursorJumped(FileTransfer2 item, int state) {
        item.setState((byte) state);
    }

    public void onNodeRemoved(ChatChannel chat, FileTransfer2 item) {
        // Each of the transfer events below only sets a state code on the item: removed and
        // renamed give 3, hidden and tagged 5, moved 6, updated 4, and focus gained 1.
        item.setState((byte) 3);
    }

    public void onNodeHidden(ChatChannel chat, FileTransfer2 item) {
        item.setState((byte) 5);
    }

    public void onNodeMoved(ChatChannel chat, FileTransfer2 item) {
        item.setState((byte) 6);
    }

    public void onNodeUpdated(ChatChannel chat, FileTransfer2 item) {
        item.setState((byte) 4);
    }

    public void onClosed(ChatChannel chat) {
        display.reset2();
    }

    public void onNodeRenamed(ChatChannel chat, FileTransfer2 item, String status) {
        item.setState((byte) 3);
    }

    public void onNodeTagged(ChatChannel chat, FileTransfer2 item, String status) {
        item.setState((byte) 5);
    }

    public void onFocusGained(FileTransfer2 item) {
        item.setState((byte) 1);
    }
}
