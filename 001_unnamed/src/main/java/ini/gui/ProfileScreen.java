/*
 * Shows one contact's profile on the main canvas and keeps it up to date from messenger callbacks.
 * The constructor builds a titled, scrollable view that holds a spacer and a loading placeholder,
 * plus a command menu and a Close soft key, then registers with the Messenger and with session 0.
 * When addContact delivers details for this contact's id, it swaps the placeholder for the detail
 * rows and reveals the Call and space commands that now have data. onMessageDetailed and
 * handleEvent refresh the header, the name and status rows and the Send command. onAction runs the
 * menu codes, and codes 1, 2 and 5 unregister both listeners before handing control away.
 */
package ini.gui;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

import unnamed.ByteIndex;
import unnamed.ChannelListener;
import unnamed.ChatChannel;
import unnamed.Contact;
import unnamed.ContactListener;
import unnamed.ImageCache;
import unnamed.ItemListener;
import unnamed.LoginSession;
import unnamed.MainCanvas;
import unnamed.MenuList;
import unnamed.Strings;
import unnamed.MessageListener;
import unnamed.Messenger;
import unnamed.PhaseState;
import unnamed.PlatformInfo;
import unnamed.RgbColor;
import unnamed.ScrollableItemList;
import unnamed.Spacer;
import unnamed.StyledText;
import unnamed.TextFonts;
import unnamed.TitledContainer;
import unnamed.FocusableItem;
import unnamed.Validator;
import unnamed.WrappedTextBox;
import unnamed.WrappedTextItem;

public final class ProfileScreen implements ChannelListener, ItemListener, ContactListener, ScreenCallback, MessageListener
{
    /**
     * Screen returned to by Close, by Call and by onItemAdded; the Send action replaces it with
     * the main view before opening the chat.
     */
    private ScreenCallback parent;
    /**
     * Header container around the scrollable rows; its text, subtext, image, icon and prefix image
     * form the contact header.
     */
    private TitledContainer profileView;
    private MainCanvas canvas;
    private StyledText closeCommand;
    /**
     * Row list: index 0 is a spacer and index 1 is the loading placeholder until addContact
     * replaces it with the name row.
     */
    private ScrollableItemList layout;
    private WrappedTextItem nameLabel;
    private WrappedTextItem firstNameLabel;
    private WrappedTextItem lastNameLabel;
    private WrappedTextItem emailLabel;
    private WrappedTextItem statusLabel;
    private WrappedTextItem birthdayLabel;
    private WrappedTextItem locationLabel;
    private WrappedTextItem phoneLabel;
    /**
     * Set only by addContact when a non-empty URL arrives, and passed on by the alert that action
     * code 4 raises.
     */
    private String browserUrl;
    private MenuList commands;
    private String id;
    private Contact user;
    /**
     * Title colour given to every detail row; the constructor sets it to 5870788.
     */
    private int labelColor;
    /**
     * Body colour given to every detail row; the constructor sets it to 0.
     */
    private int bodyStyle;
    private String displayNameLabel;
    /**
     * Set once addContact has built the rows, so later addContact calls for the same id are
     * ignored.
     */
    private boolean loaded;
    /**
     * Id that addItem returned for the Send entry, used by onMessageDetailed to swap that entry's
     * status icon.
     */
    private int sendCommandId;
    /**
     * Layout index of the status row, or of the place it would go, recorded by addContact after
     * the name and optional email rows.
     */
    private int statusRowIndex;
    
    /**
     * Builds the placeholder screen from the Contact already held locally, and requests nothing
     * itself; the real rows only appear when addContact is called for this contact's id.
     * user.getUserName() must not be null, because equals is called on it directly.
     */
    public ProfileScreen(final ScreenCallback parent, final Contact user) {
        super();
        this.labelColor = 5870788;
        this.bodyStyle = 0;
        this.loaded = false;
        this.loaded = false;
        this.parent = parent;
        this.user = user;
        (this.canvas = ItMobile.getMainCanvas()).beginBusy();
        this.layout = new ScrollableItemList(null, false, true, (byte)1, true);
        this.profileView = new TitledContainer(this.layout);
        this.canvas.attachChild(this.profileView);
        final String model = PlatformInfo.getInstance().getModel();
        // The "f305" and "w395" models read a different string key for the display-name title;
        // every other model uses DisplayNameLabel.
        if (model.equals("f305") || model.equals("w395")) {
            this.displayNameLabel = Strings.getText("DisplayNameLabelLite");
        }
        else {
            this.displayNameLabel = Strings.getText("DisplayNameLabel");
        }
        // The same status icon is used for the Send menu entry and for the header's input field.
        final ByteIndex image = ImageCache.getStatusIcon(user);
        // The spacer fills index 0, so the placeholder added next sits at index 1, the index that
        // addContact removes.
        this.layout.addItem(new Spacer(), true, false, 0, 0);
        // Placeholder shown until the full profile arrives
        final Vector<String> vector = new Vector<String>();
        vector.addElement(Strings.getText("Loading4"));
        final WrappedTextBox wrappedTextBox = new WrappedTextBox(null, vector, new RgbColor(0, 0, 0), new RgbColor(255, 255, 255), new RgbColor(255, 255, 255), new RgbColor(255, 255, 255));
        this.layout.addItem(wrappedTextBox, true, true, 0, 0);
        // None of the rows built from here to the birthday row are added to the layout yet.
        // addContact adds emailLabel and statusLabel as they are, and builds new name, first-name,
        // last-name, phone, location and birthday rows from the arriving values.
        if (user.getDisplayName() != null) {
            this.nameLabel = new WrappedTextItem(this.displayNameLabel, user.getDisplayName(), 1, 180, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
        }
        else {
            this.nameLabel = new WrappedTextItem(this.displayNameLabel, "", 1, 180, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
        }
        this.nameLabel.titleColor = this.labelColor;
        this.nameLabel.bodyColor = this.bodyStyle;
        this.emailLabel = new WrappedTextItem(Strings.getText("EMail"), user.getUserName(), 1, 180, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
        this.emailLabel.titleColor = this.labelColor;
        this.emailLabel.bodyColor = this.bodyStyle;
        // statusLabel stays null when the contact has no tag; addContact then adds no status row,
        // and onMessageDetailed inserts one later at statusRowIndex.
        if (user.tag != null && !user.tag.equals("")) {
            this.statusLabel = new WrappedTextItem(Strings.getText("PersonalStatusLabel"), user.tag, 1, 180, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
            this.statusLabel.titleColor = this.labelColor;
            this.statusLabel.bodyColor = this.bodyStyle;
        }
        if (user.getFirstName() != null && !user.getFirstName().equals("")) {
            this.firstNameLabel = new WrappedTextItem(Strings.getText("FirstNameLabel"), user.getFirstName(), 1, 180, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
        }
        else {
            this.firstNameLabel = new WrappedTextItem(Strings.getText("FirstNameLabel"), Strings.getText("Loading4"), 1, 180, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
        }
        this.firstNameLabel.titleColor = this.labelColor;
        this.firstNameLabel.bodyColor = this.bodyStyle;
        if (user.getFamilyName() != null && !user.getFamilyName().equals("")) {
            this.lastNameLabel = new WrappedTextItem(Strings.getText("LastNameLabel"), user.getFamilyName(), 1, 180, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
        }
        else {
            this.lastNameLabel = new WrappedTextItem(Strings.getText("LastNameLabel"), Strings.getText("Loading4"), 1, 180, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
        }
        this.lastNameLabel.titleColor = this.labelColor;
        this.lastNameLabel.bodyColor = this.bodyStyle;
        if (user.getNickname() != null && !user.getNickname().equals("")) {
            this.phoneLabel = new WrappedTextItem(Strings.getText("PhoneLabel"), user.getNickname(), 1, 180, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
        }
        else {
            this.phoneLabel = new WrappedTextItem(Strings.getText("PhoneLabel"), Strings.getText("Loading4"), 1, 180, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
        }
        this.phoneLabel.titleColor = this.labelColor;
        this.phoneLabel.bodyColor = this.bodyStyle;
        this.locationLabel = new WrappedTextItem(Strings.getText("LocationLabel"), Strings.getText("Loading4"), 1, 180, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
        this.locationLabel.titleColor = this.labelColor;
        this.locationLabel.bodyColor = this.bodyStyle;
        this.birthdayLabel = new WrappedTextItem(Strings.getText("BirthdayLabel"), Strings.getText("Loading4"), 1, 180, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
        this.birthdayLabel.titleColor = this.labelColor;
        this.birthdayLabel.bodyColor = this.bodyStyle;
        this.layout.focusFirstSelectable();
        // Entries go in at positions 0 Send, 1 SendMail, 2 SeeSpace and 3 Call, with action codes
        // 1, 3, 4 and 5; hideItem and showItem use positions, onAction receives codes.
        this.sendCommandId = (this.commands = new MenuList(this)).addItem(null, Strings.getText("Send"), image, null, (byte)(-1), (byte)1);
        this.commands.addItem(null, Strings.getText("SendMail"), new ByteIndex(ImageCache.menuMailIconPalette, 0), null, (byte)(-1), (byte)3);
        this.commands.addItem(null, Strings.getText("SeeSpace"), new ByteIndex(ImageCache.menuCommonIconPalette, 15), null, (byte)(-1), (byte)4);
        this.commands.addItem(null, Strings.getText("Call"), new ByteIndex(ImageCache.menuCommonIconPalette, 16), null, (byte)(-1), (byte)5);
        // Send starts hidden when the validator rejects this contact; onMessageDetailed can show
        // or hide it again later.
        if (!Validator.isSendable(user)) {
            this.commands.hideItem(0);
        }
        // The space entry stays hidden until a browser URL is known
        this.commands.hideItem(2);
        // The nickname is the number that Call dials, so Call starts hidden without one;
        // addContact stores an arriving phone number as the nickname and shows the entry.
        final String nickname;
        if ((nickname = user.getNickname()) == null || nickname.length() == 0) {
            this.commands.hideItem(3);
        }
        // Close sends action code 2 and sits on the left soft key, and the menu becomes the canvas
        // game state.
        this.closeCommand = new StyledText(null, Strings.getText("Close"), null, null, (byte)(-1), (byte)2);
        this.commands.leftItem = this.closeCommand;
        this.canvas.gameState = this.commands;
        this.profileView.inputField = image;
        if (user.getDisplayName() != null) {
            this.profileView.setText(user.getDisplayName());
        }
        else {
            this.profileView.setText("");
        }
        // The subtitle prefers the user name, then the note when the user name is empty, and
        // otherwise shows an empty string.
        if (!user.getUserName().equals("")) {
            this.profileView.setSubText(user.getUserName());
        }
        else if (user.getNote() != null) {
            this.profileView.setSubText(user.getNote());
        }
        else {
            this.profileView.setSubText("");
        }
        this.profileView.image = user.getIcon();
        this.profileView.highlighted = true;
        this.id = user.getId();
        // Both listeners are registered last. onAction removes them before this screen hands
        // control away with codes 1, 2 and 5.
        Messenger.getInstance().addListener(this);
        Messenger.getInstance().getSession((byte)0).addListener(this);
        this.canvas.endBusy();
    }
    
    /**
     * Brings this screen back after the alert or a screen this one opened: it shows the canvas if
     * another screen is current, then re-attaches the view and reinstalls the Close key and the
     * menu, as the constructor does.
     */
    public final void restore() {
        if (this.canvas != ItMobile.getInstance().getCurrentScreen()) {
            ItMobile.getInstance().showScreen(this.canvas);
        }
        this.canvas.attachChild(this.profileView);
        this.commands.leftItem = this.closeCommand;
        this.canvas.gameState = this.commands;
    }
    
    @Override
    public final void onAction(final MenuList list, final byte b) {
        if (b == 1) {
            Messenger.getInstance().removeListener(this);
            Messenger.getInstance().getSession((byte)0).removeListener(this);
            if (this.user != null) {
                // The main view becomes the parent and is also passed to openChat, so control then
                // goes back to the main view and not to this screen.
                this.parent = ItMobile.getInstance().mainView;
                ItMobile.getInstance().mainView.openChat(this.user, this.parent, false);
            }
            else {
                this.parent.restore();
            }
        }
        else if (b == 2) {
            Messenger.getInstance().removeListener(this);
            Messenger.getInstance().getSession((byte)0).removeListener(this);
            this.parent.restore();
        }
        else {
            if (b == 3) {
                // Nothing happens unless the mail screen reports a folder. The recipient is the
                // note when it is non-empty, otherwise the user name, and an empty string when
                // user is null.
                if (ItMobile.getInstance().mailScreen.hasFolder()) {
                    String userName = "";
                    if (this.user != null) {
                        if (this.user.getNote() != null && !this.user.getNote().equals("")) {
                            userName = this.user.getNote();
                        }
                        else {
                            userName = this.user.getUserName();
                        }
                    }
                    // The phase is set to 13 before composeNew is called.
                    PhaseState.getInstance().current = 13;
                    ItMobile.getInstance().mailScreen.composeNew(userName);
                }
                return;
            }
            if (b == 4) {
                // The alert carries browserUrl and this screen as its callback, with codes 47 and
                // 18.
                AlertQueue.getInstance().showAlert(Strings.getText("AlertSubBrowserAMX"), Strings.getText("BrowserAlertAMX"), AlertType.WARNING, Strings.getText("Ok"), Strings.getText("Cancel"), null, (byte)47, this.browserUrl, this, (byte)18);
            }
            else if (b == 5) {
                // Dials the nickname of the session's copy of the contact, found by id, not the
                // one passed to the constructor, because addContact writes the phone number into
                // that session copy.
                final LoginSession session = Messenger.getInstance().getSession((byte)0);
                final Contact contact = session.findById(this.id);
                ItMobile.getInstance().dial(contact.getNickname());
                Messenger.getInstance().removeListener(this);
                Messenger.getInstance().getSession((byte)0).removeListener(this);
                this.parent.restore();
            }
        }
    }
    
    @Override
    public final void addContact(final String id, final String firstName, final String lastName, final String location, final Calendar birthday, final String phone, final String email, final String extra, final String browserUrl, final boolean b) {
        if (this.id.equals(id) && !this.loaded) {
            this.canvas.beginBusy();
            final LoginSession session = Messenger.getInstance().getSession((byte)0);
            final Contact contact = session.findById(id);
            // Drop the loading placeholder and rebuild the detail rows
            this.layout.removeItem(1);
            this.nameLabel = new WrappedTextItem(this.displayNameLabel, contact.getDisplayName(), 1, -1, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
            this.nameLabel.titleColor = this.labelColor;
            this.nameLabel.bodyColor = this.bodyStyle;
            this.layout.addItem(this.nameLabel, true, true, 0, 0);
            // When the session contact has a user name, the email row built in the constructor
            // from user.getUserName() is reused. Otherwise a row is built from the email argument,
            // and nothing is added when that is null.
            if (!contact.getUserName().equals("")) {
                this.layout.addItem(this.emailLabel, true, true, 0, 0);
            }
            else if (email != null) {
                this.emailLabel = new WrappedTextItem(Strings.getText("EMail"), email, 1, -1, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
                this.emailLabel.titleColor = this.labelColor;
                this.emailLabel.bodyColor = this.bodyStyle;
                this.layout.addItem(this.emailLabel, true, false, 0, 0, 0);
            }
            // With the spacer, name and email rows the count is 3, so the status row sits at index
            // 3. Without a tag, index 3 becomes the first-name row's place, and onMessageDetailed
            // later inserts the status row there, pushing it down.
            this.statusRowIndex = this.layout.getItemCount();
            if (this.statusLabel != null) {
                this.layout.addItem(this.statusLabel, true, true, 0, 0);
            }
            if (firstName != null && firstName.length() > 0) {
                this.firstNameLabel = new WrappedTextItem(Strings.getText("FirstNameLabel"), firstName, 1, -1, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
                this.firstNameLabel.titleColor = this.labelColor;
                this.firstNameLabel.bodyColor = this.bodyStyle;
                this.layout.addItem(this.firstNameLabel, true, false, 0, 0, 0);
            }
            if (lastName != null && lastName.length() > 0) {
                this.lastNameLabel = new WrappedTextItem(Strings.getText("LastNameLabel"), lastName, 1, -1, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
                this.lastNameLabel.titleColor = this.labelColor;
                this.lastNameLabel.bodyColor = this.bodyStyle;
                this.layout.addItem(this.lastNameLabel, true, false, 0, 0, 0);
            }
            if (phone != null && phone.length() > 0) {
                this.phoneLabel = new WrappedTextItem(Strings.getText("PhoneLabel"), phone, 1, -1, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
                this.phoneLabel.titleColor = this.labelColor;
                this.phoneLabel.bodyColor = this.bodyStyle;
                this.layout.addItem(this.phoneLabel, true, false, 0, 0, 0);
                // Saving the phone as the contact's nickname is what Call (code 5) dials. Showing
                // entry 3 also turns on the right soft menu in case it had been hidden.
                contact.setNickname(phone);
                if (!this.commands.rightVisible) {
                    this.commands.rightVisible = true;
                }
                this.commands.showItem(3);
            }
            if (location != null && location.length() > 0) {
                this.locationLabel = new WrappedTextItem(Strings.getText("LocationLabel"), location, 1, -1, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
                this.locationLabel.titleColor = this.labelColor;
                this.locationLabel.bodyColor = this.bodyStyle;
                this.layout.addItem(this.locationLabel, true, false, 0, 0, 0);
            }
            if (birthday != null) {
                this.birthdayLabel = new WrappedTextItem(Strings.getText("BirthdayLabel"), ContactEditor.formatDate(birthday, false), 1, -1, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
                this.birthdayLabel.titleColor = this.labelColor;
                this.birthdayLabel.bodyColor = this.bodyStyle;
                this.layout.addItem(this.birthdayLabel, true, false, 0, 0, 0);
            }
            // Entry 2 (SeeSpace, code 4) appears only once a non-empty URL is stored for the
            // browser alert.
            if (browserUrl != null && browserUrl.length() > 0) {
                this.browserUrl = browserUrl;
                this.commands.showItem(2);
                if (!this.commands.rightVisible) {
                    this.commands.rightVisible = true;
                }
            }
            // When the last flag is set, the header gets a prefix image loaded from
            // /gleam_icon_full.png.
            if (b) {
                this.profileView.prefixImage = ImageCache.loadImage("/gleam_icon_full.png");
            }
            // Set before endBusy, so a second addContact for the same id leaves the rows
            // unchanged.
            this.loaded = true;
            this.canvas.endBusy();
            this.canvas.reset2();
        }
    }
    
    /**
     * The listener callbacks with empty bodies from here to the end of the class ignore their
     * events. Only handleEvent, onItemAdded and onMessageDetailed react among the callbacks below.
     */
    @Override
    public final void showStatus(final byte b, final String s, final boolean b2, final boolean b3) {
    }
    
    @Override
    public final void showStatusNote(final byte b, final String s, final String s2, final boolean b2) {
    }
    
    @Override
    public final void updatePair(final String s, final String s2) {
    }
    
    @Override
    public final void onRename(final String s) {
    }
    
    @Override
    public final void removePair(final String s, final String s2) {
    }
    
    @Override
    public final void setAvatar(final byte[] rawImage) {
    }
    
    @Override
    public final void handleEvent(final Contact contact) {
        if (this.id.equals(contact.getId())) {
            this.canvas.beginBusy();
            this.profileView.image = contact.getIcon();
            this.canvas.endBusy();
            this.canvas.reset2();
        }
    }
    
    @Override
    public final void onStateChange(final byte b) {
    }
    
    @Override
    public final void onSync() {
    }
    
    @Override
    public final void onNickname(final String s) {
    }
    
    @Override
    public final void setDisplayName(final String s) {
    }
    
    @Override
    public final void onItemAdded(final FocusableItem focusableItem) {
        if (this.user != null) {
            this.parent.restore();
        }
    }
    
    @Override
    public final void onUpdate(final String s, final String s2, final String s3) {
    }
    
    @Override
    public final void addDetailed(final String s, final String s2, final String s3, final Calendar calendar, final boolean b, final int n, final boolean b2, final String s4, final String s5, final String s6) {
    }
    
    @Override
    public final void addBool(final String s, final String s2, final boolean b) {
    }
    
    @Override
    public final void addOptions(final String s, final boolean b, final boolean b2, final String[] array) {
    }
    
    public final void onNotice(final String s) {
    }

    public final void onRemoveAll(final String s) {
    }

    public final void onReset() {
    }
    
    @Override
    public final void onItemRemoved(final FocusableItem focusableItem) {
    }
    
    @Override
    public final void onGroupEdit(final String s, final String s2) {
    }
    
    public final void onTick() {
    }
    
    @Override
    public final void addGroup(final String s, final String s2, final String s3, final String s4, final String s5, final String s6, final boolean b) {
    }
    
    @Override
    public final void putKeyName(final int n, final String s, final String s2) {
    }
    
    @Override
    public final void onHeader(final String s, final String s2) {
    }
    
    @Override
    public final void onMessage(final Contact contact, final String s, final int n, final int n2) {
    }
    
    @Override
    public final void onMessageDetailed(final Contact contact, final String s, final boolean b, final int n, final int n2, final int n3, final int n4, final byte b2, final boolean b3, final boolean b4) {
        if (this.id.equals(contact.getId()) && MessengerScreen.isInvitingState((byte)6)) {
            this.canvas.beginBusy();
            final ByteIndex statusIcon = ImageCache.getStatusIcon(contact);
            this.profileView.inputField = statusIcon;
            if (contact.getDisplayName() != null) {
                this.profileView.setText(contact.getDisplayName());
            }
            else {
                this.profileView.setText("");
            }
            // Only refresh the rows once the full profile has been laid out
            if (this.layout.getItemCount() > 2) {
                if (contact.getDisplayName() != null && !contact.getDisplayName().equals("")) {
                    // Index 1 holds the name row once addContact has run, so removing and
                    // reinserting at 1 replaces the name in place.
                    this.layout.removeItem(1);
                    this.nameLabel = new WrappedTextItem(this.displayNameLabel, contact.getDisplayName(), 1, -1, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
                    this.nameLabel.titleColor = this.labelColor;
                    this.nameLabel.bodyColor = this.bodyStyle;
                    this.layout.insertItem(1, this.nameLabel, true, false, 0, 0, 0);
                }
                if (contact.tag != null && !contact.tag.equals("")) {
                    // Replaces the status row at the position addContact recorded, or inserts it
                    // there when no status row was added.
                    if (this.statusLabel != null) {
                        this.layout.removeItem(this.statusRowIndex);
                    }
                    this.statusLabel = new WrappedTextItem(Strings.getText("PersonalStatusLabel"), contact.tag, 1, -1, TextFonts.SIZE_SMALL_BOLD, TextFonts.SIZE_SMALL_PLAIN);
                    this.statusLabel.titleColor = this.labelColor;
                    this.statusLabel.bodyColor = this.bodyStyle;
                    this.layout.insertItem(this.statusRowIndex, this.statusLabel, true, false, 0, 0, 0);
                }
            }
            // The Send entry follows the contact's current status icon.
            this.commands.setItemIcon(this.sendCommandId, statusIcon);
            // Hiding Send can leave every entry hidden, for example when neither Call nor SeeSpace
            // was revealed. The right soft menu is then switched off, and it comes back when Send
            // is shown again.
            if (!Validator.isSendable(contact)) {
                this.commands.hideItem(0);
                if (this.commands.allItemsHidden()) {
                    this.commands.rightVisible = false;
                }
            }
            else {
                this.commands.showItem(0);
                if (!this.commands.rightVisible) {
                    this.commands.rightVisible = true;
                }
            }
            this.canvas.endBusy();
            this.canvas.reset2();
        }
    }
    
    @Override
    public final void onMessageCoded(final Contact contact, final int n, final int n2, final String s) {
    }
    
    @Override
    public final void onFooter(final String s, final String n) {
    }
    
    @Override
    public final void onClose() {
    }
    
    @Override
    public final void onMenu(final ChatChannel chatChannel) {
    }
    
    @Override
    public final void onMove(final String s, final String s2) {
    }
    
    @Override
    public final void addFlagged(final String s, final boolean b, final String s2) {
    }
    
    @Override
    public final void addList(final String s, final String[] array) {
    }
    
    @Override
    public final void addNote(final String s, final String s2, final String s3) {
    }
    
    @Override
    public final void addQuad(final String s, final String s2, final String s3, final String s4) {
    }
    
    @Override
    public final void addRecord(final String s, final String s2, final String s3, final String s4, final String s5, final boolean b) {
    }
    
    @Override
    public final void addBatch(final String[] array) {
    }
    
    @Override
    public final boolean isOnline() {
        return false;
    }
    
    @Override
    public final void setBusy(final boolean b) {
    }
    
    @Override
    public final void onDisconnect() {
    }
    
    @Override
    public final void onConnect() {
    }
    
    @Override
    public final void onRefresh() {
    }
    
    @Override
    public final void onKey(final byte b) {
    }
    
    @Override
    public final void onIgnore(final String s) {
    }
    
    @Override
    public final void onSwap(final String s, final String s2) {
    }
    
    @Override
    public final void onDelete(final String s) {
    }
    
    @Override
    public final void onDismiss(final Contact contact) {
    }

}
