/*
 * Builds and runs a profile editing screen with a display name, a personal status, a presence
 * state choice, a read-only email and a display picture slot at form index 10. The constructor
 * lays out the form and installs the Ok/Cancel soft keys. onAction sends the changed name and
 * status over the connection, reports a new presence state to the callback and uploads any picked
 * picture. onSelect opens a text editor or a file browser; a chosen path comes back through
 * onResult(String, int), which checks the file, loads it and shows a preview. The static state
 * flag records whether an upload was sent; setAvatar and onRefresh reset it and refill slot 10.
 * Most other listener callbacks do nothing.
 */
package ini.gui;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import unnamed.ByteIndex;
import unnamed.ChannelListener;
import unnamed.ComboBox;
import unnamed.ConnectionManager;
import unnamed.ContactListener;
import unnamed.Contact;
import unnamed.ActionButton;
import unnamed.ImageCache;
import unnamed.Listener;
import unnamed.MainCanvas;
import unnamed.MenuList;
import unnamed.Messenger;
import unnamed.Strings;
import unnamed.PlatformInfo;
import unnamed.Rect;
import unnamed.ScrollableItemList;
import unnamed.Spacer;
import unnamed.StyledText;
import unnamed.TextFonts;
import unnamed.TextInput;
import unnamed.TextLabel;
import unnamed.TitledContainer;
import unnamed.Widget;

public final class ProfileEditor implements ContactListener, Listener, ChannelListener, FormListener, ResultCallback, ScreenCallback {
    
    /**
     * Name and status are editable; the email input is disabled after it is built and only shows
     * the target passed to the constructor.
     */
    private TextInput nameField;
    private TextInput statusField;
    private TextInput emailField;
    /**
     * Starting values, compared in onAction so that unchanged fields are sent as null instead of
     * being resent.
     */
    private String initialName;
    private String initialStatus;
    private ActionButton pictureItem;
    private ComboBox stateChoice;
    private Image picture;
    private MenuList mainCommands;
    private MenuList uploadCommands;
    private StyledText okCancelCommand;
    private StyledText cancelCommand;
    private StyledText deleteCommand;
    private StyledText okCommand;
    private ScreenCallback listener;
    private TitledContainer profileScreen;
    private MainCanvas screen;
    private ScrollableItemList form;
    /**
     * Presence code given at construction; onAction notifies the callback only when the chosen
     * state differs from it.
     */
    private byte statusCode;
    /**
     * Static, so it is shared by every editor instance: 1 means the picture can be shown, 0 means
     * an upload was sent and no new avatar has arrived yet. The constructor reads it to decide
     * what goes at index 10.
     */
    private static int state = 1;
    private String pictureKey;
    /**
     * Menu width of the canvas, used as the width of the inputs and the picture button; it is
     * re-read in onResult, setAvatar and the avatar branch of onRefresh.
     */
    private int size;
    /**
     * Set once a file has been picked, even if its preview failed, and cleared only after
     * uploadDisplayPicture returns without an exception.
     */
    private boolean pictureUploadPending;
    private Image scaledPicture;
    private String picturePath;
    private MessengerScreen displayRef;

    public ProfileEditor(ScreenCallback listener, String target, String text, String initialStatus, byte[] bytes, byte statusCode) {
        this.initialName = text;
        this.initialStatus = initialStatus;
        this.statusCode = statusCode;
        this.listener = listener;
        this.screen = ItMobile.getMainCanvas();
        this.size = this.screen.getMenuWidth();
        // The busy bracket wraps the whole layout and is closed by endBusy near the end of the
        // constructor.
        this.screen.beginBusy();
        this.form = new ScrollableItemList(null, false, true, (byte)1, true);
        this.profileScreen = new TitledContainer(Strings.getText("ViewEditProfile"), null, this.form);
        this.screen.attachChild(this.profileScreen);
        // Icon for the current presence code, shown on the combo box before any choice is made.
        ByteIndex messageIcon2 = ImageCache.getMessageIcon(statusCode);
        this.nameField = new TextInput(null, 0, size);
        this.statusField = new TextInput(null, 0, size);
        this.emailField = new TextInput(Strings.getText("Correo"), 0, size);
        this.emailField.setEnabled(false);
        // Uses the name input's width so the combo box lines up with the text fields.
        this.stateChoice = new ComboBox(0, this.nameField.width, true, TextFonts.SIZE_MEDIUM_PLAIN);
        ByteIndex messageIcon3 = ImageCache.getMessageIcon((byte)0);
        ByteIndex messageIcon4 = ImageCache.getMessageIcon((byte)1);
        ByteIndex clientIndex = ImageCache.getMessageIcon((byte)3);
        ByteIndex icon = ImageCache.getMessageIcon((byte)6);
        // Seven icons are added, one per state entry added below, in the same order: Online uses
        // icon 0, Busy and On the phone share icon 1, Be right back, Away and Out to lunch share
        // icon 3, and Offline uses icon 6.
        this.stateChoice.addIcon(messageIcon3);
        this.stateChoice.addIcon(messageIcon4);
        this.stateChoice.addIcon(clientIndex);
        this.stateChoice.addIcon(clientIndex);
        this.stateChoice.addIcon(messageIcon4);
        this.stateChoice.addIcon(clientIndex);
        this.stateChoice.addIcon(icon);
        this.stateChoice.setCurrentIcon(messageIcon2);
        this.profileScreen.image = ImageCache.loadImage("/verPerfil.png");
        String getModel;
        // Two device models get a shorter caption text; every other model gets the full one.
        if ((getModel = PlatformInfo.getInstance().getModel()).equals("f305") || getModel.equals("w395")) {
            getModel = Strings.getText("DisplayNameLite");
        } else {
            getModel = Strings.getText("DisplayName");
        }
        // Form order matters because slot 10 is addressed by index: spacer 0, label 1, name 2,
        // label 3, status 4, label 5, state 6, spacer 7, email 8, spacer 9, picture 10.
        this.form.addItem(new Spacer(), true, false, 0, 0);
        this.form.addItem(new TextLabel(getModel, 0, -1, TextFonts.SIZE_MEDIUM_PLAIN, false), true, false, 0, 0, 1);
        if (text != null) {
            this.nameField.setText(text);
        }
        this.form.addItem(this.nameField, true, true, 0, 0);
        this.nameField.setListener(this);
        this.form.addItem(new TextLabel(Strings.getText("PersonalStatus"), 0, -1, TextFonts.SIZE_MEDIUM_PLAIN, false), true, false, 0, 0, 1);
        if (initialStatus != null) {
            this.statusField.setText(initialStatus);
        }
        this.form.addItem(this.statusField, true, true, 0, 0);
        this.statusField.setListener(this);
        this.form.addItem(new TextLabel(Strings.getText("State"), 0, -1, TextFonts.SIZE_MEDIUM_PLAIN, false), true, false, 0, 0, 1);
        // Each entry carries an Integer value from 0 to 6, which onAction reads back and narrows
        // to a byte.
        this.stateChoice.addItem(Strings.getText("Status_Online"), new Integer(0));
        this.stateChoice.addItem(Strings.getText("Status_Busy"), new Integer(1));
        this.stateChoice.addItem(Strings.getText("Status_BeRightBack"), new Integer(2));
        this.stateChoice.addItem(Strings.getText("Status_Away"), new Integer(3));
        this.stateChoice.addItem(Strings.getText("Status_OnThePhone"), new Integer(4));
        this.stateChoice.addItem(Strings.getText("Status_OutToLunch"), new Integer(5));
        this.stateChoice.addItem(Strings.getText("Status_Offline"), new Integer(6));
        this.stateChoice.setOption(statusCode);
        this.stateChoice.setListener(this);
        this.form.addItem(this.stateChoice, true, true, 0, 0, 0);
        this.form.addItem(new Spacer(), true, false, 0, 0);
        this.form.addItem(this.emailField, true, false, 0, 0);
        this.emailField.setText(target);
        this.form.addItem(new Spacer(), true, false, 0, 0);
        this.pictureKey = Strings.getText("displayPicture");
        // When an earlier upload has not finished (state 0), an "Updating" label takes slot 10
        // instead of the picture button. A null byte array falls back to the default 32x32 tile.
        if (state == 1) {
            if (bytes != null) {
                this.picture = Image.createImage(bytes, 0, bytes.length);
                this.pictureItem = new ActionButton(this.pictureKey, this.picture, this.size);
            } else {
                this.pictureItem = new ActionButton(this.pictureKey, ImageCache.loadImage("/userTile32x32.png"), this.size);
            }
            this.pictureItem.setListener(this);
            this.form.addItem(this.pictureItem, true, true, 0, 0);
        } else {
            TextLabel textLabel = new TextLabel(Strings.getText("Updating"), 0, -1, TextFonts.SIZE_MEDIUM_PLAIN, false);
            this.form.insertItem(10, textLabel, true, false, 0, 0, 1);
        }
        this.form.focusFirstSelectable();
        // Delete (code 54) and Ok (code 55) are handled in onAction: 54 forwards a key to the
        // focused input, and 55 ends editing and restores the main commands.
        this.uploadCommands = new MenuList(this);
        this.deleteCommand = new StyledText(null, Strings.getText("Delete"), null, null, (byte)-1, (byte)54);
        this.okCommand = new StyledText(null, Strings.getText("Ok"), null, null, (byte)-1, (byte)55);
        this.uploadCommands.leftItem = this.deleteCommand;
        this.uploadCommands.rightItem = this.okCommand;
        // Main soft keys: Ok sends code 1 and Cancel sends code 3, both handled in onAction.
        this.mainCommands = new MenuList(this);
        this.okCancelCommand = new StyledText(null, Strings.getText("Ok"), null, null, (byte)-1, (byte)1);
        this.cancelCommand = new StyledText(null, Strings.getText("Cancel"), null, null, (byte)-1, (byte)3);
        this.mainCommands.leftItem = this.okCancelCommand;
        this.mainCommands.rightItem = this.cancelCommand;
        this.screen.gameState = this.mainCommands;
        this.screen.endBusy();
        // Registers with the messenger, which lets onRefresh replace slot 10 when a new avatar is
        // available.
        Messenger.getInstance().addListener(this);
    }

    /**
     * Re-attaches the profile screen and reinstalls the Ok/Cancel commands. The canvas is not
     * brought forward while an Alert is the current screen, so an alert that is showing stays
     * visible.
     */
    public final void restore() {
        this.screen.attachChild(this.profileScreen);
        this.mainCommands.leftItem = this.okCancelCommand;
        this.mainCommands.rightItem = this.cancelCommand;
        this.screen.gameState = this.mainCommands;
        if (!(ItMobile.getInstance().getCurrentScreen() instanceof Alert)) {
            ItMobile.getInstance().showScreen(this.screen);
        }
    }

    /**
     * Codes: 1 applies the changes, 3 cancels, 54 and 55 come from the upload commands, and 2 is
     * ignored.
     */
    public final void onAction(MenuList mainCommand, byte keyCode) {
        this.displayRef = ItMobile.getInstance().mainView;
        if (keyCode == 1) {
            // With both fields empty, only a warning is shown and no profile update is sent. The
            // picture upload block below still runs in either branch.
            if (this.nameField.getText().equals("") && this.statusField.getText().equals("")) {
                this.screen.beginBusy();
                AlertQueue.getInstance().showAlert(Strings.getText("InputError"), Strings.getText("EmptyModify"), AlertType.WARNING, Strings.getText("Ok"), null, null, (byte)2, null, this, (byte)18);
                this.screen.endBusy();
            } else {
                String text = this.nameField.getText();
                String text2 = this.statusField.getText();
                // A field counts as unchanged and is sent as null when it matches its start value,
                // or when it started null and is now empty. For example, a start of "Ann" with the
                // field still "Ann" sends null, while "Anna" sends "Anna".
                if ((this.initialName == null && this.nameField.getText().equals("")) || (this.initialName != null && this.initialName.equals(text))) {
                    text = null;
                }
                if ((this.initialStatus == null && this.statusField.getText().equals("")) || (this.initialStatus != null && this.initialStatus.equals(text2))) {
                    text2 = null;
                }
                ConnectionManager.getInstance().getConnection().updateProfile(text, text2);
                // The selected entry's Integer value is narrowed to a byte. Choosing Away gives 3,
                // and when statusCode was 0 the callback receives onKey(3).
                byte byteValue = ((Integer)this.stateChoice.getSelectedValue()).byteValue();
                if (this.statusCode != byteValue) {
                    this.listener.onKey(byteValue);
                }
                this.listener.restore();
            }
            // IllegalArgumentException and SecurityException are only printed; they return with
            // pictureUploadPending still true, so a later Ok retries the upload. An IOException
            // also shows an alert before returning.
            if (this.pictureUploadPending) {
                try {
                    ConnectionManager.getInstance().getConnection().uploadDisplayPicture(this.picturePath);
                } catch (IllegalArgumentException illegalArgumentException) {
                    illegalArgumentException.printStackTrace();
                    return;
                } catch (SecurityException securityException) {
                    securityException.printStackTrace();
                    return;
                } catch (IOException iOException) {
                    iOException.printStackTrace();
                    AlertQueue.getInstance().showAlert(Strings.getText("Spaces_UploadPictureTitle"), Strings.getText("ImageNotAvailable"), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte)2, null, this, (byte)18);
                    return;
                }
                // After a successful upload, slot 10 becomes an "Updating" label. Setting the
                // static state to 0 makes an editor built before the new avatar arrives show the
                // same label.
                this.pictureUploadPending = false;
                this.screen.beginBusy();
                this.form.removeItem(10);
                TextLabel textLabel = new TextLabel(Strings.getText("Updating"), 0, -1, TextFonts.SIZE_MEDIUM_PLAIN, false);
                this.form.insertItem(10, textLabel, true, false, 0, 0, 1);
                this.form.focusFirstSelectable();
                state = 0;
                this.screen.endBusy();
            }
        } else if (keyCode != 2) {
            if (keyCode == 3) {
                this.listener.restore();
            } else if (keyCode == 54) {
                ((TextInput) this.form.getItem(this.form.getSelectedIndex())).keyPressed(-8);
            } else if (keyCode == 55) {
                ((TextInput) this.form.getItem(this.form.getSelectedIndex())).stopEditing();
                this.screen.beginBusy();
                // Reinstalls the main Ok/Cancel commands after in-place editing ends.
                this.screen.gameState = this.mainCommands;
                this.screen.endBusy();
                this.screen.repaint();
            }
        }
    }

    /**
     * Receives the path of the picked file; the int argument is not used. System.gc runs before
     * the image is decoded, to free memory for it.
     */
    public final void onResult(String string, int value) {
        FileConnection connection = null;
        System.gc();
        this.size = MainCanvas.instance.getMenuWidth();
        DataInputStream stream = null;
        this.displayRef = ItMobile.getInstance().mainView;
        Image image;
        try {
            try {
                connection = (FileConnection) Connector.open(string, Connector.READ);
                // files of 2 MB or more are rejected
                if ((int) connection.fileSize() >= 2097152) {
                    AlertQueue.getInstance().showAlert(Strings.getText("AlertSubFileSizeTooLarge"), Strings.getText("FileSizeTooLarge"), AlertType.WARNING, Strings.getText("Ok"), null, null, (byte)25, this, this, (byte)18);
                    return;
                }
                // The path is stored only after the size check, so a rejected file leaves the
                // picture chosen before it in place.
                this.picturePath = string;
                // The stream is assigned inside the call so the finally block can close it.
                image = Image.createImage(stream = connection.openDataInputStream());
            } catch (SecurityException securityException) {
                AlertQueue.getInstance().showAlert(Strings.getText("AlertSubAccessDenied"), Strings.getText("FileSystemPermissionDenied"), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte)25, this, this, (byte)18);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                AlertQueue.getInstance().showAlert(Strings.getText("Spaces_UploadPictureTitle"), Strings.getText("ImageNotAvailable"), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte)2, null, this, (byte)18);
                return;
            } catch (Throwable t) {
                AlertQueue.getInstance().showAlert(Strings.getText("Preview"), Strings.getText("MaxSizeProfile"), AlertType.WARNING, Strings.getText("Ok"), null, null, (byte)2, null, this, (byte)18);
                this.screen.beginBusy();
                this.form.removeItem(10);
                Image notPreview = ImageCache.loadImage("/UserTileNotPreview.png");
                this.pictureItem = null;
                this.pictureItem = new ActionButton("Vista previa:", notPreview, this.size);
                this.pictureItem.setFocus(true);
                this.pictureItem.setListener(this);
                this.form.insertItem(10, this.pictureItem, true, true, 0, 0, 0);
                this.pictureUploadPending = true;
                this.screen.endBusy();
                return;
            }
        } finally {
            if (connection != null) {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                    connection.close();
                } catch (Throwable ignored) {
                }
            }
        }
        try {
            // The preview is scaled to 32x32 to match the default tile; the full file at
            // picturePath is what gets uploaded.
            this.scaledPicture = Rect.scale(image, 32, 32);
            this.screen.beginBusy();
            this.form.removeItem(10);
            this.pictureItem = null;
            this.pictureItem = new ActionButton("Vista previa:", this.scaledPicture, this.size);
            this.pictureItem.setFocus(true);
            this.pictureItem.setListener(this);
            this.form.insertItem(10, this.pictureItem, true, true, 0, 0, 0);
            this.pictureUploadPending = true;
            this.screen.endBusy();
            this.screen.repaint();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            AlertQueue.getInstance().showAlert(Strings.getText("Preview"), Strings.getText("MaxSizeProfile"), AlertType.WARNING, Strings.getText("Ok"), null, null, (byte)2, null, this, (byte)18);
            this.screen.beginBusy();
            this.form.removeItem(10);
            Image notPreview = ImageCache.loadImage("/UserTileNotPreview.png");
            this.pictureItem = null;
            this.pictureItem = new ActionButton("Vista previa:", notPreview, this.size);
            this.pictureItem.setFocus(true);
            this.pictureItem.setListener(this);
            this.form.insertItem(10, this.pictureItem, true, true, 0, 0, 0);
            this.pictureUploadPending = true;
            this.screen.endBusy();
        }
    }

    public final void onResult(String string, Object object) {
    }

    /**
     * Repaints the profile container and the canvas after an alert returns a result.
     */
    public final void onResult(Object string) {
        this.profileScreen.repaint();
        this.screen.repaint();
    }

    /**
     * Replaces slot 10 with a button built from the given image bytes, and sets the shared state
     * back to 1 so new editors show the picture again.
     */
    public final void setAvatar(byte[] bytes) {
        this.screen.beginBusy();
        this.form.removeItem(10);
        this.picture = Image.createImage(bytes, 0, bytes.length);
        this.size = this.screen.getMenuWidth();
        String text = Strings.getText("displayPicture");
        this.pictureItem = new ActionButton(text, this.picture, this.size);
        this.pictureItem.setListener(this);
        this.form.insertItem(10, this.pictureItem, true, true, 0, 0, 0);
        state = 1;
        this.screen.endBusy();
    }

    /**
     * Name and status open a full-screen text editor, but only when no TextInput is already in
     * edit mode. The picture button opens a file browser with this editor as both its callback and
     * its host page.
     */
    public final void onSelect(Widget editableText) {
        MainCanvas instance = ItMobile.getMainCanvas();
        String text = Strings.getText("DisplayName");
        if (editableText == this.nameField) {
            TextInputScreen inputScreen = new TextInputScreen(text, (TextInput)editableText, 0, 129, instance, this, null);
            // TextInput.editMode is static, so an edit running in any input blocks the editor from
            // being shown.
            if (!TextInput.editMode) {
                ItMobile.getInstance().showScreen(inputScreen.getDisplayable());
            }
        } else if (editableText == this.statusField) {
            TextInputScreen inputScreen = new TextInputScreen(Strings.getText("PersonalStatus"), (TextInput)editableText, 0, 129, instance, this, null);
            if (!TextInput.editMode) {
                ItMobile.getInstance().showScreen(inputScreen.getDisplayable());
            }
        } else if (editableText == this.pictureItem) {
            FileBrowser fileBrowser;
            (fileBrowser = new FileBrowser(this, false, 1, false)).setCallback(this, null);
            fileBrowser.setHostPage(this);
            fileBrowser.restore();
        }
    }

    /**
     * Callbacks from here down do nothing, except refresh, onRefresh and isOnline.
     */
    public final void showStatus(byte b, String string, boolean b1, boolean b2) {
    }

    public final void showStatusNote(byte b, String string, String remove, boolean localItem) {
    }

    public final void updatePair(String string, String label) {
    }

    public final void addContact(String string, String string1, String string2, String remove, Calendar str, String tooltipMessage, String localWidget, String structValue, String boolean1, boolean string4) {
    }

    public final void onRename(String groupId) {
    }

    public final void removePair(String string, String string1) {
    }

    public final void handleEvent(Contact localWidget) {
    }

    public final void onStateChange(byte b) {
    }

    public final void onSync() {
    }

    public final void onNickname(String string) {
    }

    public final void setDisplayName(String displayName) {
    }

    public final void onKey(byte presenceState) {
    }

    public final void onUpdate(String remove, String secondCivility, String displayName) {
    }

    public final void addDetailed(String string, String string1, String string2, Calendar civility, boolean firstName, int lastName, boolean nickname, String webAddress, String phoneNumber, String avatar) {
    }

    public final void addBool(String string, String oldName, boolean select) {
    }

    public final void addOptions(String string, boolean string1, boolean bool, String[] element) {
    }

    public final void onRemoveAll(String newGroup) {
    }

    /**
     * Repaints the canvas only; the form content is left as it is.
     */
    public final void refresh() {
        this.screen.repaint();
    }

    public final void onFieldBlur(TextInput localItem, boolean string) {
    }

    public final void onGroupEdit(String groupId, String groupName) {
    }

    public final void onDisconnect() {
    }

    public final void addGroup(String groupname, String groupId, String oldName, String string3, String sourceGroup, String moveCount, boolean data) {
    }

    public final void onClose() {
    }

    public final void onMove(String oldGroup, String remove) {
    }

    public final void addFlagged(String string, boolean deflate, String contentLength) {
    }

    public final void addList(String string, String[] element) {
    }

    public final void addNote(String string, String string1, String group) {
    }

    public final void addQuad(String string, String string1, String string2, String remove) {
    }

    public final void addRecord(String string, String avatar, String remove, String value, String hostName, boolean presenceType) {
    }

    public final void addBatch(String[] element) {
    }

    public final void onReset() {
    }

    public final void setBusy(boolean busy) {
    }

    /**
     * Sets the shared state back to 1 and rebuilds slot 10 from the messenger's current avatar, or
     * from the default tile when the messenger has none. This replaces an "Updating" label or a
     * preview that was there.
     */
    public final void onRefresh() {
        state = 1;
        if (Messenger.getInstance().getAvatar() != null) {
            byte[] avatar;
            this.picture = Image.createImage(avatar = Messenger.getInstance().getAvatar(), 0, avatar.length);
            this.size = this.screen.getMenuWidth();
            this.pictureItem = new ActionButton(this.pictureKey, this.picture, this.size);
        } else {
            this.pictureItem = new ActionButton(this.pictureKey, ImageCache.loadImage("/userTile32x32.png"), this.size);
        }
        this.pictureItem.setListener(this);
        this.screen.beginBusy();
        this.form.removeItem(10);
        this.form.insertItem(10, this.pictureItem, true, true, 0, 0, 0);
        this.screen.endBusy();
        this.screen.repaint();
    }

    public final void onIgnore(String sticker) {
    }

    public final void onSwap(String groupId, String pictureURL) {
    }

    public final void onDelete(String groupId) {
    }

    public final void onNotice(String text) {
    }

    public final void onTick() {
    }

    public final void onToggle(TextInput input, boolean started) {
    }

    /**
     * Always reports false.
     */
    public final boolean isOnline() {
        return false;
    }

    public final void onConnect() {
    }
}
