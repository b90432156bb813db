/*
 * Runs a screen for picking an image from the device file system, previewing it, adding a caption
 * and uploading it, alongside a main menu of account, subscription and navigation actions. The
 * singleton builds its menus once in the constructor, and showScreen builds the form lazily and
 * attaches it to the canvas. A picked file arrives in onResult(String,int), which creates
 * pendingFile and swaps a preview into the layout. Menu action 2 then starts the upload and sets
 * state to STATE_UPLOADING. The transfer callbacks onCode, onLabel and onPair report progress,
 * success and failure, and each of them returns at once unless state is STATE_UPLOADING.
 */
package ini.gui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import unnamed.ByteIndex;
import unnamed.ChannelListener;
import unnamed.ConnectionManager;
import unnamed.FileTransfer2;
import unnamed.FocusableItem;
import unnamed.IconLabel;
import unnamed.IconTextItem;
import unnamed.ImageCache;
import unnamed.ItemListener;
import unnamed.Listener;
import unnamed.MainCanvas;
import unnamed.MenuList;
import unnamed.Messenger;
import unnamed.MessageBox;
import unnamed.Strings;
import unnamed.NotificationQueue;
import unnamed.PhaseState;
import unnamed.PlatformInfo;
import unnamed.ProgressListener;
import unnamed.Rect;
import unnamed.RgbColor;
import unnamed.RmsStore;
import unnamed.ScrollableItemList;
import unnamed.Spacer;
import unnamed.StringSink;
import unnamed.StyledText;
import unnamed.TextFonts;
import unnamed.TextInput;
import unnamed.TextLabel;
import unnamed.WrappedTextBox;
import unnamed.Widget;
import unnamed.BaseComponent;

/**
 * An upload screen for Spaces - allows uploading images to Spaces.
 */
public final class SpacesUploadScreen implements ChannelListener, Listener, ItemListener, ProgressListener, StringSink, FormListener, ResultCallback, ScreenCallback, CommandListener {

    /**
     * Shared instance, created when the class loads; the constructor is private, so other code
     * reaches the screen through this field.
     */
    public static volatile SpacesUploadScreen instance = new SpacesUploadScreen();

    /**
     * Used for all four color arguments of every status, success and error text box this screen
     * builds.
     */
    private static final RgbColor backgroundColor = new RgbColor(0xF9ED97);

    /**
     * Survives clear only as null; while it is non-null, showScreen skips rebuilding the widgets
     * and just re-registers and reattaches.
     */
    private MessageBox uploadForm;
    /**
     * Guards the build step in showScreen; initState and clear set it false so the next showScreen
     * runs that step again.
     */
    private boolean formBuilt = false;

    /**
     * Menu width captured at build time and used as the width of the file checkbox and the caption
     * input.
     */
    private int maxWidth = 0;
    private ScrollableItemList uploadLayout;
    /**
     * Indexes of spacer slots in uploadLayout that are later swapped with replaceItem: the status
     * slot holds account, success or error text, the placeholder slot holds the progress bar, and
     * the preview slot holds the preview label.
     */
    private int placeholderIndex;
    private int statusIndex;
    private int previewIndex;
    private IconTextItem otherCheckBox;
    private IconTextItem fileCheckBox;
    private TextInput captionField;

    /**
     * Idle until action 2, uploading while the transfer callbacks apply, and completed after
     * onLabel or onPair; onLabel's reset puts it straight back to idle.
     */
    private static final byte STATE_IDLE = 0;
    private static final byte STATE_UPLOADING = 1;
    private static final byte STATE_COMPLETED = 2;

    private byte state;
    /**
     * The picked file, where null means nothing is chosen; it is set by onResult and cleared by
     * reset and clear, while onPair keeps it so a retry resends the same file.
     */
    private FileTransfer2 pendingFile;

    private MenuList mainMenu;
    private StyledText uploadCommand;
    private StyledText retryCommand;
    private StyledText deleteCommand;
    private StyledText okCommand;
    /**
     * Handles returned by addItem, kept so the items can be shown and hidden later.
     */
    private int goToSpaceCommand;
    private int createSpaceCommand;
    private MenuList previewMenu;
    private MenuList confirmMenu;
    private MenuList deleteMenu;
    private int cancelSubscriptionCommand;
    private int downloadCommand;
    private int disconnectCommand;
    private MainCanvas display;
    private MessengerScreen savedScreen;
    private int balanceItem;
    private boolean updateAvailable = false;

    private SpacesUploadScreen() {
        // Canvas the screen draws on; every beginBusy/endBusy pair and every reset2 repaint in
        // this class goes through it.
        display = ItMobile.getMainCanvas();

        mainMenu = new MenuList(this);

        // The final byte of each item is the action code that reaches onAction, so 12 here selects
        // the branch that opens the browser alert for the user's own space.
        goToSpaceCommand = mainMenu.addItem(null, Strings.getText("GoToYourSpace"), new ByteIndex(ImageCache.menuSpacesIconPalette, 2), null, (byte) -1, (byte) 12);
        createSpaceCommand = mainMenu.addItem(null, Strings.getText("CreateYourSpace"), new ByteIndex(ImageCache.menuSpacesIconPalette, 1), null, (byte) -1, (byte) 3);
        balanceItem = mainMenu.addItem(null, "", new ByteIndex(ImageCache.menuMailIconPalette, 20), new ByteIndex(ImageCache.menuShortcutsPalette, 9), (byte) 11, (byte) 4);
        mainMenu.addItem(null, Strings.getText("Services"), new ByteIndex(ImageCache.menuCommonIconPalette, 1), new ByteIndex(ImageCache.menuShortcutsPalette, 10), (byte) 10, (byte) 5);
        cancelSubscriptionCommand = mainMenu.addItem(null, Strings.getText("CancelAutoSuscription"), new ByteIndex(ImageCache.menuCommonIconPalette, 24), null, (byte) -1, (byte) 13);
        downloadCommand = mainMenu.addItem(null, Strings.getText("DownloadNewVersion"), new ByteIndex(ImageCache.menuCommonIconPalette, 19), null, (byte) -1, (byte) 11);
        disconnectCommand = mainMenu.addItem(null, Strings.getText("Disconnect"), new ByteIndex(ImageCache.menuCommonIconPalette, 3), null, (byte) -1, (byte) 6);
        mainMenu.addItem(null, Strings.getText("Exit"), new ByteIndex(ImageCache.menuCommonIconPalette, 2), null, (byte) -1, (byte) 7);

        // Upload and retry both carry action 2, so either soft key runs the same upload branch in
        // onAction.
        uploadCommand = new StyledText(null, Strings.getMessage("UploadToSpaces"), null, null, (byte) -1, (byte) 2);
        retryCommand = new StyledText(null, Strings.getText("Retry"), null, null, (byte) -1, (byte) 2);
        // The left soft key starts as upload but stays hidden until a file is picked.
        mainMenu.leftItem = uploadCommand;

        deleteMenu = new MenuList(this);
        // Actions 54 and 55 are handled in the deleteMenu branch of onAction: delete a character,
        // or commit the caption.
        deleteCommand = new StyledText(null, Strings.getText("Delete"), null, null, (byte) -1, (byte) 54);
        okCommand = new StyledText(null, Strings.getText("Ok"), null, null, (byte) -1, (byte) 55);
        deleteMenu.leftItem = deleteCommand;
        deleteMenu.rightItem = okCommand;

        // The download item starts hidden; enableDownload reveals it.
        if (!updateAvailable) {
            mainMenu.hideItem(downloadCommand);
        }

        mainMenu.leftVisible = false;

        String accountItem;
        // this can be null
        if ((accountItem = Messenger.getInstance().getNote()) != null && accountItem.length() != 0) {
            mainMenu.hideItem(createSpaceCommand);
        } else {
            mainMenu.hideItem(goToSpaceCommand);
        }

        // The balance item stays hidden until onProgress2 receives code 100.
        mainMenu.hideItem(balanceItem);

        // The disconnect item stays hidden until onClear.
        mainMenu.hideItem(disconnectCommand);

        // cancel subscription only when active
        mainMenu.hideItem(cancelSubscriptionCommand);
        String autosuscriptionActive;
        // The stored flag must equal the exact text "true"; any other value leaves the cancel item
        // hidden.
        if ((autosuscriptionActive = RmsStore.loadAutoSuscription()).equals("true")) {
            mainMenu.showItem(cancelSubscriptionCommand);
        }

        previewMenu = new MenuList(this);
        previewMenu.addItem(null, Strings.getText("Preview"), new ByteIndex(ImageCache.menuCommonIconPalette, 14), null, (byte) -1, (byte) 10);
        previewMenu.addItem(null, Strings.getText("Cancel"), new ByteIndex(ImageCache.menuCommonIconPalette, 2), null, (byte) -1, (byte) 9);
        previewMenu.leftItem = new StyledText(null, Strings.getText("Ok"), null, null, (byte) -1, (byte) 8);

        confirmMenu = new MenuList(this);
        // Only action 9 (Cancel) of this menu is handled, and it reopens the screen through
        // showScreen.
        confirmMenu.leftItem = new StyledText(null, Strings.getText("Ok"), null, null, (byte) -1, (byte) 8);
        confirmMenu.rightItem = new StyledText(null, Strings.getText("Cancel"), new ByteIndex(ImageCache.menuCommonIconPalette, 2), null, (byte) -1, (byte) 9);

        initState();
    }

    /**
     * Marks the form for a rebuild, registers this screen as the Messenger callback and sets the
     * upload state to idle; it leaves pendingFile and the widgets as they are.
     */
    public void initState() {
        formBuilt = false;
        Messenger.getInstance().setCallback(this);
        state = STATE_IDLE;
    }

    /**
     * Drops the form, its widgets and the pending file, so the next showScreen builds a new form
     * from scratch; the menus and their shown or hidden items are kept.
     */
    public void clear() {
        formBuilt = false;
        uploadForm = null;
        uploadLayout = null;
        otherCheckBox = null;
        fileCheckBox = null;
        captionField = null;
        pendingFile = null;
        updateAvailable = false;
    }

    /**
     * Removes the balance item and its key binding; onProgress2 calls this before rebinding, so
     * code 100 starts from an unbound item.
     */
    private void refreshBalanceItem() {
        mainMenu.hideItem(balanceItem);
        mainMenu.unbindItemKey(balanceItem);
    }

    /**
     * Displays the screen.
     */
    public void restore() {
        showScreen();
    }

    public void showScreen() {
        // only switch screens when no alert is showing
        if (!(ItMobile.getInstance().getCurrentScreen() instanceof Alert)) {
            // Skips a redundant switch when the canvas is already the current screen.
            if (display != ItMobile.getInstance().getCurrentScreen()) {
                ItMobile.getInstance().showScreen(display);
            }
        }

        // Opens the busy bracket around all layout changes; it is closed by endBusy near the end
        // of this method.
        display.beginBusy();
        // onRemove shows its result alerts only while this flag is MODE_MULTI; actions 5, 6 and 7
        // set it back to 0 when leaving.
        ItMobile.getInstance().fetchFlag = ModeFlags.MODE_MULTI;
        if (!formBuilt) {
            // build MessageBox
            maxWidth = MainCanvas.instance.getMenuWidth();

            // build the form
            if (uploadForm == null) {
                // Header images and the title are set once and reused on later builds, as long as
                // uploadForm is not cleared.
                uploadForm = new MessageBox();
                uploadForm.menuIcon = ImageCache.loadImage("/spacesUploadHeader.png");
                uploadForm.tileImage = ImageCache.loadImage("/topMail.png");
                uploadForm.topBar = ImageCache.loadImage("/topLeftMail.png");
                uploadForm.closeImage = ImageCache.loadImage("/spacesLogo.png");
                uploadForm.setText(Strings.getText("Spaces_UploadPictureTitle"));

                // set scroll indicator
                ScrollableItemList.leftIndicatorImage = ImageCache.loadImage("/bg2.png");

                uploadLayout = new ScrollableItemList(null, false, true, (byte) 1, true);
                uploadLayout.autoFocus = true;

                // Add order fixes the slot positions: top spacer, status, placeholder, label,
                // checkbox (when present), preview and caption. Because the checkbox is
                // conditional, the returned indexes are stored rather than assumed.
                uploadLayout.addItem(new Spacer(2), true, false, 0, 0);

                statusIndex = uploadLayout.addItem(new Spacer(0), true, false, 0, 0);
                placeholderIndex = uploadLayout.addItem(new Spacer(0), true, false, 0, 0);

                // choose image label
                uploadLayout.addItem(new TextLabel(Strings.getText("Spaces_Label_SelectPicture"), 0, -1, TextFonts.SIZE_MEDIUM_PLAIN, false), true, false, 0, 0);

                // file checkbox
                fileCheckBox = new IconTextItem(Strings.getText("Spaces_CheckBox_File"), 0, maxWidth, ImageCache.loadImage("/FileChecked.png"), ImageCache.loadImage("/File.png"), TextFonts.SIZE_MEDIUM_PLAIN);
                // Without the file connection API the checkbox is still created, because reset,
                // onPair and onAction call its methods, but it is neither added nor listened to,
                // so no file can be picked from this form.
                if (PlatformInfo.getInstance().hasFileConnection()) {
                    fileCheckBox.setListener(this);
                    uploadLayout.addItem(fileCheckBox, true, true, 0, 0);
                }

                previewIndex = uploadLayout.addItem(new Spacer(0), true, false, 0, 0);

                // caption field
                captionField = new TextInput(Strings.getText("Spaces_PictureCaption"), 0, maxWidth);
                captionField.setListener(this);
                uploadLayout.addItem(captionField, true, true, 0, 0);

                // Puts the initial focus on the first selectable widget, which is the checkbox
                // when present or else the caption field.
                uploadLayout.focusFirstSelectable();
                uploadForm.setScreen(uploadLayout);
            }
            NotificationQueue.instance.addListener(this);
            formBuilt = true;
        }
        // The upload soft key shows only while a picked file is waiting.
        if (pendingFile == null) {
            mainMenu.leftVisible = false;
        } else {
            mainMenu.leftVisible = true;
        }

        String accountItem;
        // it should have no problem with this being null
        if ((accountItem = Messenger.getInstance().getNote()) != null && accountItem.length() != 0) {
            mainMenu.hideItem(createSpaceCommand);
        } else {
            mainMenu.hideItem(goToSpaceCommand);
        }

        // we already have the note of the user, so go directly to on text
        onText(accountItem);

        // The form is attached to the notification display and given that display as its menu
        // before it is attached to the canvas.
        NotificationQueue.instance.display.attachChild(uploadForm);

        uploadForm.setMenu(NotificationQueue.instance.display);

        // Makes the main menu the canvas's active menu; the deleteMenu branch of onAction restores
        // this after a caption edit.
        display.gameState = mainMenu;
        display.attachChild(uploadForm);
        display.endBusy();
        display.reset2();
    }

    /**
     * Action event on a main menu item.
     * @param menu The menu where the event was activated.
     * @param action The action ID.
     */
    public void onAction(MenuList menu, byte action) {
        // Actions come from the final byte given to each item or soft key; events from the main,
        // confirm and delete menus are handled, and events from any other menu fall through
        // unhandled.
        if (menu == mainMenu) {
            if (action == 12) {
                // The go-to item passes the user's note as the alert data, while the create item
                // passes a fixed address; both use alert 47.
                AlertQueue.getInstance().showAlert(Strings.getText("AlertSubBrowserAMX"), Strings.getText("BrowserAlertAMX"), AlertType.WARNING, Strings.getText("Ok"), Strings.getText("Cancel"), null, (byte) 47, Messenger.getInstance().getNote(), this, (byte) 18);
            } else if (action == 3) {
                AlertQueue.getInstance().showAlert(Strings.getText("AlertSubBrowserAMX"), Strings.getText("BrowserAlertAMX"), AlertType.WARNING, Strings.getText("Ok"), Strings.getText("Cancel"), null, (byte) 47, "http://mobile.spaces.live.com", this, (byte) 18);
            } else if (action == 11) {
                ItMobile.getInstance().mainView.onAction((MenuList) null, (byte) 43);
            } else if (action == 13) {
                // The same confirmation is shown either way; only the last argument differs, 17
                // when the phase is 0 and 18 otherwise. onRemove uses the same choice.
                if (PhaseState.getInstance().current == 0) {
                    AlertQueue.getInstance().showAlert(Strings.getText("AlertSubAutosuscription"), Strings.getText("CancelAutoSuscConfirm"), AlertType.INFO, Strings.getText("Ok"), Strings.getText("Cancel"), null, (byte) 31, null, this, (byte) 17);
                } else {
                    AlertQueue.getInstance().showAlert(Strings.getText("AlertSubAutosuscription"), Strings.getText("CancelAutoSuscConfirm"), AlertType.INFO, Strings.getText("Ok"), Strings.getText("Cancel"), null, (byte) 31, null, this, (byte) 18);
                }
            } else if (action == 2) {
                // State is set first so that transfer callbacks are not ignored; the transfer
                // starts in state 0, which onCode moves to 2 on the first progress report, and the
                // inputs and soft key are locked until the upload ends.
                state = STATE_UPLOADING;
                pendingFile.setState((byte) 0);
                captionField.setEnabled(false);
                fileCheckBox.setEnabled(false);
                mainMenu.leftVisible = false;
                // The caption text becomes the description sent with the upload.
                String desc = captionField.getText();
                display.beginBusy();
                // On the two device models checked, the progress bar also shows its numeric label.
                if (PlatformInfo.getInstance().isModel("w580") || PlatformInfo.getInstance().isModel("w380")) {
                    // show numbers
                    pendingFile.progressBar.showLabel();
                }
                // replace the status
                uploadLayout.replaceItem(statusIndex, new Spacer(0), true, false, 0, 0, 0);
                // show the progress bar
                uploadLayout.replaceItem(placeholderIndex, pendingFile.progressBar, true, false, 0, 0, 0);
                uploadLayout.focusFirstSelectable();
                display.endBusy();
                // File-backed uploads send the name and the stored path. Each local failure calls
                // onPair with a null description while the state is still uploading, so the
                // transfer is marked failed and retry is offered without error text. The security
                // path returns before the repaint.
                if (pendingFile.usesFile) {
                    try {
                        ConnectionManager.getInstance().getConnection().uploadFile(desc, pendingFile.fileName, pendingFile.localPath);
                    } catch (IllegalArgumentException iae) {
                        iae.printStackTrace();
                        onPair(pendingFile.fileName, null);
                    } catch (SecurityException se) {
                        onPair(pendingFile.fileName, null);
                        AlertQueue.getInstance().showAlert(Strings.getText("AlertSubAccessDenied"), Strings.getText("FileSystemPermissionDenied"), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte) 30, null, this, (byte) -1);
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        onPair(pendingFile.fileName, null);
                        AlertQueue.getInstance().showAlert(Strings.getText("Spaces_UploadPictureTitle"), Strings.getText("Spaces_Alert_ErrorUploadingFile"), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte) 30, null, this, (byte) -1);
                    }
                } else {
                    // Without a backing file, the data upload is sent with a null third argument.
                    ConnectionManager.getInstance().getConnection().uploadData(desc, pendingFile.fileName, null);
                }
                display.reset2();
            } else if (action == 1) {
                // reset the form and offer a retry
                state = STATE_IDLE;
                reset();
                display.beginBusy();
                mainMenu.leftItem = retryCommand;
                mainMenu.leftVisible = true;
                display.endBusy();
                display.reset2();
            } else if (action == 9) {
                // Cancel gives the same form reset used after a success, with the placeholder slot
                // emptied.
                reset();
                display.beginBusy();
                uploadLayout.replaceItem(placeholderIndex, new Spacer(0), true, false, 0, 0, 0);
                display.endBusy();
            } else if (action == 4) {
                // With no current notification nothing happens; kind 0 shows its status, kind 1
                // reloads mail, and any other kind opens the contact with that id from session 0.
                if (NotificationQueue.instance.current != null) {
                    if (NotificationQueue.instance.current.kind == 0) {
                        ItMobile.getInstance().mainView.showNotification(NotificationQueue.instance.current.status);
                    } else if (NotificationQueue.instance.current.kind == 1) {
                        ItMobile.getInstance().mailScreen.reloadMails(true);
                    } else {
                        ItMobile.getInstance().mainView.openContact(Messenger.getInstance().getSession((byte) 0).findById(NotificationQueue.instance.current.id), false);
                    }
                }
            } else if (action == 5) {
                // Clearing fetchFlag when leaving stops onRemove from showing its alerts for this
                // screen.
                ItMobile.getInstance().fetchFlag = 0;
                ItMobile.getInstance().mainView.showMainList();
            } else if (action == 6) {
                ItMobile.getInstance().fetchFlag = 0;
                // Disconnect is routed through the main view's login menu as action 15.
                ItMobile.getInstance().mainView.onAction(ItMobile.getInstance().mainView.loginMenu, (byte) 15);
            } else if (action == 7) {
                ItMobile.getInstance().fetchFlag = 0;
                // The exit confirmation lists Cancel as its first option, followed by two exit
                // choices.
                AlertQueue.getInstance().showAlert(Strings.getText("Exit"), Strings.getText("ExitApplication"), AlertType.INFO, Strings.getText("Cancel"), Strings.getText("ExitApplicationMenu1"), Strings.getText("ExitApplicationMenu2"), (byte) 19, null, this, (byte) 18);
            }
        } else if (menu == confirmMenu) {
            if (action == 9) {
                showScreen();
            }
        } else if (menu == deleteMenu) {
            if (action == 54) {
                // perform a delete command in the text field
                captionField.keyPressed(-8);
            } else if (action == 55) {
                // Commits the edited caption, then gives the canvas back to the main menu, which
                // ends the in-place edit mode.
                captionField.commitText();
                display.beginBusy();
                // we are back
                display.gameState = mainMenu;
                display.endBusy();
                display.reset2();
            }
        }
    }

    /**
     * Shows the download item and records that it is available; clear resets the flag but does not
     * hide an item that is already shown.
     */
    public void enableDownload() {
        updateAvailable = true;
        mainMenu.showItem(downloadCommand);
    }

    /**
     * Resets the form for the next file.
     */
    private void reset() {
        // Returns everything except the status slot to idle: inputs enabled, checkbox unchecked,
        // caption emptied, progress and preview slots emptied and the upload key hidden. Because
        // the status slot is kept, a success message from onLabel stays visible.
        state = STATE_IDLE;
        display.beginBusy();

        // enable the inputs again
        captionField.setEnabled(true);
        fileCheckBox.setEnabled(true);
        fileCheckBox.setChecked(false);
        captionField.setText("");

        // replace our preview for an empty space
        uploadLayout.replaceItem(placeholderIndex, new Spacer(0), true, false, 0, 0, 0);
        uploadLayout.replaceItem(previewIndex, new Spacer(0), true, false, 0, 0, 0);

        mainMenu.leftItem = uploadCommand;
        mainMenu.leftVisible = false;
        uploadLayout.focusFirstSelectable();
        display.endBusy();
        // Cleared last, after the widgets are reset, so no file is pending and action 2 is not
        // offered until the next pick.
        pendingFile = null;
    }

    /**
     * Invoked when an item is selected; opens the caption editor for the caption field.
     */
    public void onSelect(Widget item) {
        // Only the caption field opens the editor; it is built on every select but shown only when
        // TextInput is not already in edit mode.
        if (item == captionField) {
            TextInput tf = (TextInput) item;
            TextInputScreen qs = new TextInputScreen(Strings.getText("Spaces_PictureCaption"), tf, 0, 255, display, this, null);

            // open the text box if not in edit mode (otherwise it's editing)
            if (!TextInput.editMode) {
                ItMobile.getInstance().showScreen(qs.getDisplayable());
            }
        }
    }

    /**
     * Field got blur.
     * 
     * @param field The field where blur happened.
     */
    public void onFieldBlur(TextInput field, boolean offset) {

    }

    /**
     * Key events for the text area.
     */
    public void onKey(byte key) {

    }

    /**
     * Receive the selected file.
     * @param file The selected file path.
     */
    public void onResult(final String file, int fileSize) {
        // Files over 2 MiB (2 * 1024 * 1024 = 2097152 bytes) are rejected before they are opened:
        // 2097153 bytes triggers the alert, while exactly 2097152 is accepted.
        if (fileSize > 2 * 1024 * 1024) {
            AlertQueue.getInstance().showAlert(Strings.getText("AlertSubFileSizeTooLarge"), Strings.getText("FileSizeTooLarge"), AlertType.WARNING, Strings.getText("Ok"), null, null, (byte) 30, null, this, (byte) -1);
            return;
        }
        boolean isLowMemory = false;
        Image img = null;
        FileConnection fc = null;
        // Decodes the whole image to build the preview. A security error alerts and returns with
        // no pending file set; an I/O error or lack of memory substitutes a fallback image and
        // warns at the end, but the file is still accepted for upload.
        try {
            fc = (FileConnection) Connector.open(file, Connector.READ);
            img = Image.createImage(fc.openDataInputStream());
        } catch (SecurityException se) {
            AlertQueue.getInstance().showAlert(Strings.getText("AlertSubAccessDenied"), Strings.getText("FileSystemPermissionDenied"), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte) 30, null, this, (byte) -1);
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            img = ImageCache.loadImage("/SpacesPreviewNotAvailable.png");
            isLowMemory = true;
        } catch (OutOfMemoryError err) {
            // Requests garbage collection to reclaim the partly built image before the fallback
            // image is loaded.
            System.gc();
            img = ImageCache.loadImage("/SpacesPreviewNotAvailable.png");
            isLowMemory = true;
        } finally {
            try {
                // If open threw, fc is still null, and the exception from this call is swallowed
                // by the catch, as is any close failure.
                fc.close();
            } catch (Throwable ignore) {
            }
        }

        // select the file name from the whole path
        String name = file.substring(file.lastIndexOf('/') + 1);

        // we store the whole path here
        pendingFile = new FileTransfer2(name, fileSize, file, null);
        // On the two device models checked, the progress bar also shows its numeric label.
        if (PlatformInfo.getInstance().isModel("w580") || PlatformInfo.getInstance().isModel("w380")) {
            // show numbers
            pendingFile.progressBar.showLabel();
        }
        // resize if needed
        int width = img.getWidth();
        int height = img.getHeight();

        // preview image
        int maxPreviewWidth = display.getWidth2();
        Image previewImg;
        // The limit parses as (w * 3) >> 2, three quarters of the canvas width, and the height is
        // scaled to keep the aspect ratio. For example, on a 240-wide canvas the limit is 180, and
        // a 640x480 image becomes 180 x (720 * 480 / 2560) = 180x135; an image 180 or less wide is
        // used as it is.
        if (width > maxPreviewWidth * 3 >> 2) {
            try {
                previewImg = Rect.scale(img, maxPreviewWidth * 3 >> 2, maxPreviewWidth * 3 * height / (width << 2));
            } catch (OutOfMemoryError err) {
                System.gc();
                previewImg = ImageCache.loadImage("/SpacesPreviewNotAvailable.png");
                isLowMemory = true;
            }
        } else {
            previewImg = img;
        }

        // preview label with the image
        IconLabel icon = new IconLabel(Strings.getText("Preview") + ":", previewImg, 0, false, true);
        // Background color of the preview label.
        icon.backgroundColor = 0xDBE8F7;

        display.beginBusy();
        // mark the file label as checked
        fileCheckBox.setChecked(true);
        // replace the selection with nothing, we are in the preview
        uploadLayout.replaceItem(placeholderIndex, new Spacer(0), true, false, 0, 0, 0);
        // show the preview image
        uploadLayout.replaceItem(previewIndex, icon, true, false, 0, 0, 0);
        mainMenu.leftItem = uploadCommand;
        mainMenu.leftVisible = true;
        display.endBusy();
        display.reset2();

        // show the warning in the end
        if (isLowMemory) {
            savedScreen = ItMobile.getInstance().mainView;
            AlertQueue.getInstance().showAlert(Strings.getText("Multimedia_PreviewNotAvailable"), Strings.getText("SpacesPreviewNotAvailable"), AlertType.INFO, Strings.getText("Ok"), null, null, (byte) 38, null, this, (byte) 18);
        }
    }

    /**
     * Receive the selected string.
     * @param string The string selected.
     */
    public void onResult(String string, Object data) {
    }

    /**
     * Receive the result.
     * @param result The result.
     */
    public void onResult(Object result) {
    }

    /**
     * Commands are not handled here.
     */
    public void commandAction(Command c, Displayable d) {
    }

    /**
     * The file transfer progressed and this value was sent.
     * @param progress The value of progress.
     */
    public void onCode(int progress) {
        // Progress is ignored unless an upload is running, so reports that arrive after a failure
        // or completion change nothing.
        if (state != STATE_UPLOADING) {
            return;
        }
        // The first progress report moves the transfer from state 0, set at upload start, to state
        // 2.
        if (pendingFile.getState() == 0) {
            pendingFile.setState((byte) 2);
        }
        pendingFile.updateProgress(progress);
        display.reset2();
    }

    /**
     * This is called when the upload has finished.
     */
    public void onLabel(String remoteUrl) {
        // Completion is ignored unless an upload is running.
        if (state != STATE_UPLOADING) {
            return;
        }
        // set the file as uploaded and completed
        pendingFile.setState((byte) 3);

        Vector text = new Vector();
        // The success message is formatted with the remote URL and placed in the status slot,
        // where it outlives the reset below.
        text.addElement(Strings.formatMessage("SpacesFileSent", new String[]{remoteUrl}));
        WrappedTextBox uploadText = new WrappedTextBox(null, text, backgroundColor, backgroundColor, backgroundColor, backgroundColor);

        // update the status
        state = STATE_COMPLETED;
        display.beginBusy();
        uploadLayout.replaceItem(statusIndex, uploadText, true, false, 0, 0, 3);
        display.endBusy();
        // reset
        reset();
        display.reset2();
    }

    /**
     * This is called when the file transfer fails.
     */
    public void onPair(String path, String errorDescription) {
        // Failures are ignored unless an upload is running; setting completed below makes later
        // failure reports for the same transfer no-ops.
        if (state != STATE_UPLOADING) {
            return;
        }
        // mark the transfer as failed
        pendingFile.setState((byte) 5);

        Vector errorText = new Vector();
        WrappedTextBox uploadErrorText = null;
        // Error text is built only when a description is given; the local failure paths in
        // onAction pass null, so the status slot keeps its previous content.
        if (errorDescription != null) {
            errorText.addElement(Strings.formatError(errorDescription, new String[]{path}));
            uploadErrorText = new WrappedTextBox(null, errorText, backgroundColor, backgroundColor, backgroundColor, backgroundColor);
        }

        state = STATE_COMPLETED;
        display.beginBusy();
        // show retry at the top
        mainMenu.leftItem = retryCommand;
        mainMenu.leftVisible = true;
        // don't show our progress bar anymore
        uploadLayout.replaceItem(placeholderIndex, new Spacer(0), true, false, 0, 0, 0);
        if (uploadErrorText != null) {
            // show too the error if one was given
            uploadLayout.replaceItem(statusIndex, uploadErrorText, true, false, 0, 0, 3);
        }
        // The inputs are enabled again so the caption can be edited before a retry.
        fileCheckBox.setEnabled(true);
        captionField.setEnabled(true);
        display.endBusy();
        display.reset2();
    }

    /**
     * Called when an item is activated; the file checkbox opens the file browser.
     * 
     * @param item The activated item.
     */
    public void onItemAdded(FocusableItem item) {
        // The file checkbox opens a new file browser on each activation, with this screen set as
        // both its callback and its host page before restore shows it.
        if (item == fileCheckBox) {
            // No alert is up here: the phase 18 an earlier alert left would keep the browser up
            // after the pick, so it becomes this screen's own (15, as alert 38 leaves it).
            if (PhaseState.getInstance().current == 18) {
                PhaseState.getInstance().current = 15;
            }
            FileBrowser fb = new FileBrowser(this, false, 1, false);

            // set callback
            fb.setCallback(this, null);
            fb.setHostPage(this);

            // show
            fb.restore();
        } else {
            // Any other activated item just triggers a repaint.
            display.reset2();
        }
    }

    public void onItemRemoved(FocusableItem item) {
    }

    /**
     * Refresh the component.
     */
    public void refresh() {
        display.reset2();
    }

    /**
     * Progress code.
     */
    public void onProgress2(int code) {
        // Code 100 shows the balance item with its key binding, code 101 hides it, and any other
        // code is ignored.
        if (code == 100) {
            refreshBalanceItem();
            mainMenu.bindItemKey(balanceItem);
            mainMenu.showItem(balanceItem);
        } else if (code == 101) {
            refreshBalanceItem();
        }
    }

    /**
     * Shows the disconnect option.
     */
    public void onClear() {
        mainMenu.showItem(disconnectCommand);
    }

    /**
     * Show no account because the note has no text.
     * @param note The note of the user.
     */
    public void onText(String note) {
        // Returns when the layout has not been built yet, since there is no status slot to
        // replace.
        if (mainMenu == null || uploadLayout == null) {
            return;
        }
        display.beginBusy();
        BaseComponent statusBox;

        // we got the note, so set if we can create a new space or we just have to go to our current space
        if (note == null || note.length() == 0) {
            // Uses explicit show and hide on both items, so a note that arrives later can switch
            // between the create and go-to items in either direction.
            mainMenu.hideItem(goToSpaceCommand);
            mainMenu.showItem(createSpaceCommand);
            // show error that the user does not have a space
            Vector errorText = new Vector();
            errorText.addElement(Strings.getText("Spaces_Notification_NoAccount"));
            statusBox = new WrappedTextBox(null, errorText, backgroundColor, backgroundColor, backgroundColor, backgroundColor);
        } else {
            mainMenu.showItem(goToSpaceCommand);
            mainMenu.hideItem(createSpaceCommand);
            statusBox = new Spacer(0);
        }
        // The status slot is replaced in both cases, which also removes an earlier upload success
        // or error message.
        uploadLayout.replaceItem(statusIndex, statusBox, true, false, 0, 0, 3);
        display.endBusy();
    }

    /**
     * Hides the disconnect option.
     */
    public void hideCancelSubscription() {
        mainMenu.hideItem(disconnectCommand);
    }

    /**
     * Auto suscription remove notify.
     * @param response The response code.
     */
    public void onRemove(String response) {
        // The response "0" means the cancellation succeeded: the cancel item is hidden and the
        // stored flag is deleted, whatever the screen mode.
        if (response.equalsIgnoreCase("0")) {
            mainMenu.hideItem(cancelSubscriptionCommand);
            RmsStore.deleteAutoSuscription();
        }
        // Result alerts appear only while fetchFlag is MODE_MULTI, which showScreen sets and
        // actions 5, 6 and 7 clear; the last argument is 17 when the phase is 0 and 18 otherwise,
        // as in action 13.
        if (ItMobile.getInstance().fetchFlag == ModeFlags.MODE_MULTI) {
            if (response.equalsIgnoreCase("0")) {
                if (PhaseState.getInstance().current == 0) {
                    AlertQueue.getInstance().showAlert(Strings.getText("AlertSubAutosuscription"), Strings.getText("AutoSuscriptionCancelledOK"), AlertType.INFO, Strings.getText("Ok"), null, null, (byte) 30, null, this, (byte) 17);
                } else {
                    AlertQueue.getInstance().showAlert(Strings.getText("AlertSubAutosuscription"), Strings.getText("AutoSuscriptionCancelledOK"), AlertType.INFO, Strings.getText("Ok"), null, null, (byte) 30, null, this, (byte) 18);
                }
            } else {
                if (PhaseState.getInstance().current == 0) {
                    AlertQueue.getInstance().showAlert(Strings.getText("AlertSubAutosuscription"), Strings.getText("AutoSuscriptionCancelledKO"), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte) 30, null, this, (byte) 17);
                } else {
                    AlertQueue.getInstance().showAlert(Strings.getText("AlertSubAutosuscription"), Strings.getText("AutoSuscriptionCancelledKO"), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte) 30, null, this, (byte) 18);
                }
            }
        }
    }

    /**
     * Shows the cancel subscription option when set.
     * @param selected selected
     */
    public void onToggle(boolean selected) {
        // A true value shows the cancel item; a false value leaves it as it is rather than hiding
        // it.
        if (selected) {
            showCancelSubscription();
        }
    }

    /**
     * Shows the cancel subscription option when set.
     */
    public void onFlag(boolean on) {
        // A false value leaves the cancel item as it is; only onRemove with "0" hides it.
        if (on) {
            // suscription active, so show the cancel option
            showCancelSubscription();
        }
    }

    private void showCancelSubscription() {
        mainMenu.showItem(cancelSubscriptionCommand);
    }

    public void onToggle(TextInput field, boolean offset) {
    }
}
