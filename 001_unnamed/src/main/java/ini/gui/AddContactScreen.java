/*
 * Builds an add-contact form on the shared main canvas, with a domain picker and a username field,
 * and adds the typed address as a contact when the Add soft key fires. Picking a domain, or
 * selecting the username field, rewrites the part of the text after '@' to the chosen suffix.
 * onAction dispatches on the fixed codes the soft keys carry (Add 2, Cancel 1, Delete 54, Ok 55).
 * It validates the text before calling the connection and returns control through the parent's
 * restore. Two static helpers split and join char arrays around a multi-char delimiter.
 */
package ini.gui;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;

import unnamed.ComboBox;
import unnamed.ChannelListener;
import unnamed.StyledText;
import unnamed.MainCanvas;
import unnamed.MenuList;
import unnamed.Listener;
import unnamed.ScrollableItemList;
import unnamed.Spacer;
import unnamed.TextFonts;
import unnamed.TextInput;
import unnamed.TextLabel;
import unnamed.TitledContainer;
import unnamed.Widget;

public class AddContactScreen implements ChannelListener, Listener, FormListener, ScreenCallback {

    /**
     * Outer titled frame holding the form; restore reattaches this same object.
     */
    private TitledContainer addContactView;
    private MainCanvas screen;
    private MenuList addCommands;
    private MenuList editCommands;
    private StyledText addCommand;
    private StyledText cancelCommand;
    private StyledText deleteCommand;
    private StyledText okCommand;
    private ComboBox domainList;
    private ScreenCallback parent;
    private TextInput usernameField;
    private MessengerScreen mainView;
    /**
     * Menu width read once from the canvas; both input widgets are sized to it.
     */
    private int size;
    private ScrollableItemList form;

    /**
     * The parent receives restore after a successful add or a cancel.
     */
    public AddContactScreen(ScreenCallback parent) {
        unnamed.Strings.getText("MSN");
        unnamed.Strings.getText("ICQ/AOL");
        unnamed.Strings.getText("YAHOO");
        unnamed.Strings.getText("Instan-t");
        unnamed.Strings.getText("GTALK");
        mainView = ItMobile.getInstance().mainView;

        this.parent = parent;
        screen = ItMobile.getMainCanvas();
        size = screen.getMenuWidth();
        screen.beginBusy();
        form = new ScrollableItemList(null, false, true, (byte) 1, true);
        domainList = new ComboBox(0, size, false, TextFonts.SIZE_MEDIUM_PLAIN);
        usernameField = new TextInput(null, 0, size);
        // The display text and the stored value differ: the value is the '@'-prefixed suffix that
        // gets spliced into the username.
        domainList.addItem("hotmail.com", "@hotmail.com");
        domainList.addItem("msn.com", "@msn.com");
        domainList.addItem("live.com", "@live.com");
        // The Other entry has an empty value, which onSelect treats as leaving the typed text
        // untouched.
        domainList.addItem(unnamed.Strings.getText("Other"), "");
        domainList.setListener(this);
        // Pre-fills the field with the first entry's suffix, so the user types in front of it.
        usernameField.setText((String) domainList.getSelectedValue());
        usernameField.setListener(this);
        form.addItem(new Spacer(), true, false, 0, 0);
        form.addItem(new TextLabel(unnamed.Strings.getText("Domain"), 0, -1, TextFonts.SIZE_MEDIUM_PLAIN, false), true, false, 0, 0, 1);
        form.addItem(domainList, true, true, 0, 0);
        form.addItem(new Spacer(), true, false, 0, 0);
        form.addItem(new TextLabel(unnamed.Strings.getText("Username"), 0, -1, TextFonts.SIZE_MEDIUM_PLAIN, false), true, false, 0, 0, 1);
        form.addItem(usernameField, true, true, 0, 0);
        form.focusFirstSelectable();
        // This pair handles codes 54 and 55; the constructor installs only the Add/Cancel pair.
        editCommands = new MenuList(this);
        deleteCommand = new StyledText(null, unnamed.Strings.getText("Delete"), null, null, (byte) -1, (byte) 54);
        okCommand = new StyledText(null, unnamed.Strings.getText("Ok"), null, null, (byte) -1, (byte) 55);
        editCommands.leftItem = deleteCommand;
        editCommands.rightItem = okCommand;
        addCommands = new MenuList(this);
        addCommand = new StyledText(null, unnamed.Strings.getText("Add"), null, null, (byte) -1, (byte) 2);
        addCommands.leftItem = addCommand;
        cancelCommand = new StyledText(null, unnamed.Strings.getText("Cancel"), null, null, (byte) -1, (byte) 1);
        addCommands.rightItem = cancelCommand;
        // Add/Cancel is the active soft-key pair while the form is idle.
        screen.gameState = addCommands;
        addContactView = new TitledContainer(unnamed.Strings.getText("AddContact"), null, form);
        addContactView.image = unnamed.ImageCache.loadImage("/agregarContacto.png");
        screen.endBusy();
        screen.attachChild(addContactView);
    }

    public final void onFieldBlur(TextInput input, boolean b) {
    }

    public final void onKey(byte keyCode) {
    }

    /**
     * Reinstates the Add/Cancel soft keys and reattaches the form when control comes back from
     * another screen or alert.
     */
    public final void restore() {
        screen.gameState = addCommands;
        screen.attachChild(addContactView);
    }

    public final void onAction(MenuList menu, byte action) {
        if (action == 2) {
            String contactId = usernameField.getText();
            // With invalid text, a warning alert is shown with this screen as its callback, and
            // the method returns with the form still open.
            if (unnamed.Validator.isValidEmail((byte) 0, contactId)) {
                // An empty id is never sent, but the parent is still restored.
                if (contactId.length() > 0) {
                    unnamed.ConnectionManager.getInstance().getConnection().addContact(
                            (byte) 0, contactId, null, null, null, null, null, null, null);
                }
                parent.restore();
            } else {
                screen.beginBusy();
                AlertQueue.getInstance().showAlert(unnamed.Strings.getText("InputError"),
                        unnamed.Strings.getText("CONTACTS_BAD_EMAIL_ARGUMENT"), AlertType.WARNING,
                        unnamed.Strings.getText("Ok"), null, null, (byte) 2,
                        null, this, (byte) 18);
                screen.endBusy();
                return;
            }
        }
        // A handled Add also reaches these checks, but code 2 matches none of them and ends at the
        // return below.
        if (action == 1) {
            parent.restore();
            return;
        }
        if (action != 54) {
            if (action == 55) {
                // Ok ends in-field editing and switches the soft keys back to Add/Cancel before
                // redrawing.
                usernameField.stopEditing();
                screen.beginBusy();
                screen.gameState = addCommands;
                screen.endBusy();
                screen.reset2();
            }
            return;
        }
        // Delete forwards key code -8 to the field as a key press.
        usernameField.keyPressed(-8);
    }

    public final void refresh() {
        screen.reset2();
    }

    /**
     * Selecting either widget re-applies the chosen domain suffix; selecting the username field
     * also opens the full-screen text editor.
     */
    public final void onSelect(Widget widget) {
        String addr;
        String domain;
        MainCanvas canvas = ItMobile.getMainCanvas();
        if (widget == usernameField) {
            // The editor is built before the text is rewritten. parent must be a MessengerScreen
            // here, or the cast throws ClassCastException.
            TextInputScreen inputForm = new TextInputScreen(
                unnamed.Strings.getText("Username"), (TextInput) widget,
                0, 113, canvas, (MessengerScreen) parent, new Object[]{domainList});
            addr = usernameField.getText();
            // Example: text "user@old" with selected value "@new" becomes "user@new", and "user"
            // becomes "user@new". Only the first '@' is looked for.
            if (!domainList.getSelectedValue().equals("")) {
                domain = addr.indexOf("@") > -1
                        ? addr.substring(0, addr.indexOf("@")) + domainList.getSelectedValue()
                        : addr + domainList.getSelectedValue();
                usernameField.setText(domain);
            }
            // The editor screen is shown only when no field is already in edit mode.
            if (!TextInput.editMode) {
                ItMobile.getInstance().showScreen(inputForm.getDisplayable());
            }
        } else if (widget == domainList) {
            addr = usernameField.getText();
            if (!domainList.getSelectedValue().equals("")) {
                domain = addr.indexOf("@") > -1
                        ? addr.substring(0, addr.indexOf("@")) + domainList.getSelectedValue()
                        : addr + domainList.getSelectedValue();
                usernameField.setText(domain);
            }
        }
    }

    public final void onToggle(TextInput input, boolean state) {
    }

    public AddContactScreen() {
    }

    /**
     * Returns {start, length} spans of the text between delimiter matches. Example: "a,,b" split
     * on "," gives [0,1], [2,0], [3,1]. Null text gives an empty Vector, and an empty array gives
     * one span [0,0]. delimiters must be non-empty.
     */
    public static Vector splitChars(char[] text, char[] delimiters) {
        Vector spans = new Vector();
        if (null == text) {
            return spans;
        }
        int wordStart = 0;
        int scanPos = 0;
        int matchLen = 1;
        while (scanPos < text.length) {
            if (text[scanPos] == delimiters[0]) {
                matchLen = 1;
                while (matchLen < delimiters.length && scanPos + matchLen < text.length
                        && text[scanPos + matchLen] == delimiters[matchLen]) {
                    ++matchLen;
                }
                if (matchLen == delimiters.length) {
                    spans.addElement(new int[]{wordStart, scanPos - wordStart});
                    wordStart = scanPos + matchLen;
                } else {
                    // On a partial match, the scan moves on by one char, so a delimiter that
                    // starts inside the partial match is still found.
                    matchLen = 1;
                }
            } else {
                matchLen = 1;
            }
            scanPos += matchLen;
        }
        // The text after the last delimiter is always added, so n matches yield n+1 spans.
        spans.addElement(new int[]{wordStart, scanPos - wordStart});
        return spans;
    }

    /**
     * Concatenates the char arrays in parts, with separator between them and none at the ends.
     * Example: ["ab","c"] with "," gives "ab,c". A null separator just concatenates. parts must
     * hold at least one element, or elementAt throws.
     */
    public static char[] joinChars(Vector parts, char[] separator) {
        int size = parts.size();
        int resultLen = 0;
        int i;
        char[] seg;
        // The first pass only sums lengths so the result array can be allocated at its exact size.
        for (i = 0; i < size - 1; ++i) {
            seg = (char[]) parts.elementAt(i);
            resultLen += seg.length;
            resultLen += separator != null ? separator.length : 0;
        }
        // After the loop, i equals size-1 and points at the last part, which gets no trailing
        // separator.
        seg = (char[]) parts.elementAt(i);
        resultLen += seg.length;
        int cursor = 0;
        char[] result = new char[resultLen];
        for (i = 0; i < size - 1; ++i) {
            seg = (char[]) parts.elementAt(i);
            System.arraycopy(seg, 0, result, cursor, seg.length);
            cursor += seg.length;
            if (separator != null) {
                System.arraycopy(separator, 0, result, cursor, separator.length);
                cursor += separator.length;
            }
        }
        seg = (char[]) parts.elementAt(i);
        System.arraycopy(seg, 0, result, cursor, seg.length);
        return result;
    }
}
