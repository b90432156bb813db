/*
 * Shows a form for editing the account settings of four services, each with an Enable checkbox, a
 * username and a password, and writes the edits back into the arrays the caller passed in. Only
 * services that Validator.isEnabled accepts are put on the form. If none are, the form shows a
 * CantChange message and offers Back only. The constructor builds the form and then fills it from
 * the saved arrays. OK copies changed values back, Back leaves them untouched, and both return to
 * parentPage.
 */
package ini.gui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import unnamed.ConnectionManager;
import unnamed.ImageCache;
import unnamed.Strings;
import unnamed.Validator;

public final class NetworkSetupForm implements ScreenCallback, CommandListener {
    private Command okCommand;
    private Command backCommand;
    private Form form;
    private TextField[] usernameFields;
    private TextField[] passwordFields;
    private ChoiceGroup[] enableGroups;
    private ScreenCallback parentPage;
    /**
     * The caller's own arrays, indexed by service 0 to 3. They must hold at least four entries,
     * and commandAction writes into them.
     */
    private String[] savedUsernames;
    private String[] savedPasswords;
    private boolean[] savedEnabled;
    /**
     * True when at least one service passes Validator.isEnabled; without it the field arrays are
     * never created.
     */
    private boolean anyServiceEnabled;
    private byte[] serviceIndexes = new byte[]{0, 1, 2, 3};

    public NetworkSetupForm(ScreenCallback parentPage, String[] usernames, String[] passwords, boolean[] enabled) {
        this.savedUsernames = usernames;
        this.savedPasswords = passwords;
        this.parentPage = parentPage;
        this.savedEnabled = enabled;
        this.buildForm();
        this.fillFields();
    }

    private void buildForm() {
        // Command types 4 and 2 are Command.OK and Command.BACK.
        this.okCommand = new Command(Strings.getText("Ok"), 4, 0);
        this.backCommand = new Command(Strings.getText("Back"), 2, 0);
        this.enableGroups = new ChoiceGroup[4];
        (this.enableGroups[0] = new ChoiceGroup(Strings.getText("MSN"), 2)).append(Strings.getText("Enable"), ImageCache.getOnlineIcon((byte) 0));
        (this.enableGroups[1] = new ChoiceGroup(Strings.getText("YAHOO"), 2)).append(Strings.getText("Enable"), ImageCache.getOnlineIcon((byte) 1));
        (this.enableGroups[2] = new ChoiceGroup(Strings.getText("AOL"), 2)).append(Strings.getText("Enable"), ImageCache.getOnlineIcon((byte) 2));
        (this.enableGroups[3] = new ChoiceGroup(Strings.getText("GTALK"), 2)).append(Strings.getText("Enable"), ImageCache.getOnlineIcon((byte) 3));
        this.form = new Form(Strings.getText("NetowkrSetup"));
        this.anyServiceEnabled = false;

        for(int i = 0; i < 4; ++i) {
            this.anyServiceEnabled = this.anyServiceEnabled || Validator.isEnabled((byte)i);
        }

        if(!this.anyServiceEnabled) {
            StringItem item;
            (item = new StringItem("", Strings.getText("CantChange"))).setLayout(3);
            this.form.append(item);
        } else {
            this.usernameFields = new TextField[4];
            this.passwordFields = new TextField[4];

            // Fields are created for all four services even when a service is left off the form,
            // so fillFields and commandAction can index every slot.
            for(int i = 0; i < 4; ++i) {
                this.usernameFields[i] = new TextField(Strings.getText("Username"), "", 32, TextField.ANY);
                this.passwordFields[i] = new TextField(Strings.getText("Password"), "", 32, TextField.PASSWORD);
                if(Validator.isEnabled((byte)i)) {
                    this.form.append(this.enableGroups[i]);
                    this.form.append(this.usernameFields[i]);
                    this.form.append(this.passwordFields[i]);
                }
            }

            this.form.addCommand(this.okCommand);
        }

        this.form.addCommand(this.backCommand);
        this.form.setCommandListener(this);
    }

    private void fillFields() {
        if(this.anyServiceEnabled) {
            for(int i = 0; i < 4; ++i) {
                // setString throws IllegalArgumentException for a saved value longer than the
                // 32-character field limit.
                this.usernameFields[i].setString(this.savedUsernames[i]);
                this.passwordFields[i].setString(this.savedPasswords[i]);
                this.enableGroups[i].setSelectedIndex(0, this.savedEnabled[i]);
            }
        }

    }

    public final void commandAction(Command command, Displayable displayable) {
        if(command == this.backCommand) {
            this.parentPage.restore();
        } else {
            if(command == this.okCommand) {
                for(int i = 0; i < 4; ++i) {
                    int index = i;
                    NetworkSetupForm owner = this;
                    // All three tests are evaluated, because | does not short-circuit. A service
                    // counts as changed if its username, password or enabled state differs. The
                    // saved strings must be non-null, since equals is called on them.
                    if((owner.savedUsernames[index].equals(owner.usernameFields[index].getString()) ^ true) | owner.savedPasswords[index].equals(owner.passwordFields[index].getString()) ^ true | owner.savedEnabled[index] != owner.enableGroups[index].isSelected(0)) {
                        // onSettingsChanged runs once per changed service, so editing two services
                        // calls it twice.
                        ConnectionManager.getInstance().onSettingsChanged();
                        // The new values go back into the caller's arrays.
                        this.savedUsernames[i] = this.usernameFields[i].getString();
                        this.savedPasswords[i] = this.passwordFields[i].getString();
                        this.savedEnabled[i] = this.enableGroups[i].isSelected(0);
                    }
                }

                this.parentPage.restore();
            }

        }
    }

    public final void restore() {
        // Shows the form again with the values it currently holds; the fields are not reloaded
        // from the saved arrays.
        ItMobile.getInstance().showScreen(this.form);
    }

    public final void onKey(byte key) {
    }
}
