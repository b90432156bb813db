/*
 * Presents a list of contacts on the main canvas in one of two modes. Given a contact array, it
 * only lists the contacts and offers a Back softkey. Given a chat, it lists session contacts who
 * can be invited, lets the user select some, and sends the invitations through ChatController.
 * Items come from buildParticipantItem, and itemToContact maps each candidate item back to its
 * Contact for inviting or for viewing a profile. Status updates arriving in onMessageDetailed
 * rebuild or drop candidates, onAction dispatches softkey and menu commands, and restore brings
 * the screen back when a screen opened from it, such as the profile view, calls it.
 */
package ini.gui;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.ActionCallback;
import unnamed.ByteIndex;
import unnamed.ChannelListener;
import unnamed.ChatChannel;
import unnamed.ChatController;
import unnamed.ChoiceItem;
import unnamed.Contact;
import unnamed.ConnectionManager;
import unnamed.DisplayItem;
import unnamed.IconTextItem;
import unnamed.ImageCache;
import unnamed.MainCanvas;
import unnamed.MenuList;
import unnamed.Strings;
import unnamed.MessageListener;
import unnamed.Messenger;
import unnamed.RgbColor;
import unnamed.ScrollableItemList;
import unnamed.SectionList;
import unnamed.Spacer;
import unnamed.StyledText;
import unnamed.TextFonts;
import unnamed.TitledContainer;
import unnamed.WrappedTextBox;

public final class ChatParticipantsScreen
implements ChannelListener, ActionCallback, ScreenCallback, MessageListener
{
    private TitledContainer viewForm;
    private MainCanvas display;
    private SectionList contactList;
    private MenuList commandHandler;

    // Reference to the chat
    private ChatChannel chat;

    /**
     * Maps each candidate list item to its Contact. Only the chat constructor fills it, and it is
     * set to null when the screen is left through Back or an invite.
     */
    private Hashtable itemToContact;
    /**
     * Maps a user name to the item built for it, so status updates can find and rebuild that item.
     * buildParticipantItem adds entries only while showIcons is true.
     */
    private Hashtable contactToItem;
    private ScreenCallback parentListener;
    /**
     * Cleared while the profile screen opened by command 4 is up, so that status updates don't put
     * this screen's softkeys back. restore sets it again.
     */
    private boolean commandsActive = true;
    /**
     * Also decides whether items get a status content item and enter contactToItem. The array
     * constructor turns it off.
     */
    private boolean showIcons = true;

    /**
     * Read-only mode: each contact in the array is listed, no item-to-contact map is kept, and
     * only a Back softkey (action 1) is offered.
     */
    public ChatParticipantsScreen (ScreenCallback l, Contact[] contacts)
    {
        this.showIcons = false;
        this.parentListener = l;
        this.display = ItMobile.getMainCanvas();

        // A single section with an empty name holds every item, and later calls address it with
        // the empty string.
        this.contactList = new SectionList (null, null, true);
        contactList.addSection ("", "", false);

        DisplayItem contactItem;
        
        for (int i = 0; i < contacts.length; i++)
        {
            contactItem = buildParticipantItem (contacts [i], true);

            contactList.addItemTo ("", contactItem);
        }
        contactList.activateSelected ();

        // The busy state covers building the widgets and ends only after the form is attached.
        display.beginBusy ();

        ScrollableItemList itemList = new ScrollableItemList (null, false, false, (byte) 1, false);
        commandHandler = new MenuList (this);
        commandHandler.leftItem = null;
        commandHandler.rightItem = new StyledText
        (
            null, Strings.getText("Back"),
            new ByteIndex (ImageCache.menuCommonIconPalette, 2),
            null, (byte) -1, (byte) 1
        );

        // Giving the canvas this MenuList routes softkey presses to onAction.
        display.gameState = commandHandler;

        itemList.addItem (new Spacer (2), true, false, 0, 0);

        // With no contacts, a white-on-black notice takes the place of the list.
        if (contactList.getAllItems().size() != 0)
        {
            itemList.addItem (contactList, true, true, 0, 0);
            itemList.focusFirstSelectable ();
        }
        else
        {
            RgbColor fgColor = new RgbColor (255, 255, 255);
            Vector lines = new Vector ();
            lines.addElement (Strings.getText("NoParticipants"));
            itemList.addItem (new WrappedTextBox (null, lines, new RgbColor (0, 0, 0), fgColor, fgColor, fgColor), true, true, 0, 0);
        }

        this.viewForm = new TitledContainer (Strings.getText("ViewParticipants"), null, itemList);
        viewForm.image = ImageCache.loadImage ("/ICinvitar.png");
        
        display.attachChild (viewForm);
        display.endBusy ();
    }

    /**
     * Invite mode: the candidates are the session 0 contacts matching the empty prefix, minus
     * current chat members, the signed-in user (compared by user name) and blocked contacts.
     */
    public ChatParticipantsScreen (ScreenCallback l, ChatChannel chat)
    {
        this.parentListener = l;
        this.chat = chat;
        this.display = ItMobile.getMainCanvas();

        this.contactList = new SectionList (null, null, true);
        contactList.addSection ("", "", false);

        Vector contacts = Messenger.getInstance().getSession((byte) 0).findByPrefix("");
        DisplayItem contactItem;
        Contact contact;
        itemToContact = new Hashtable ();
        contactToItem = new Hashtable();

        int size = contacts.size ();
        for (int i = 0; i < size; i++)
        {
            contact = (Contact) contacts.elementAt (i);

            if (!chat.hasMember (contact) && !contact.getUserName().equals(Messenger.getInstance().getSession((byte) 0).getUserName())
                && !contact.isBlocked ())
            {
                contactItem = buildParticipantItem (contact, true);
                // Only candidates are mapped, so the map size is the count of invitable contacts,
                // which is checked below and in restore.
                itemToContact.put (contactItem, contact);

                contactList.addItemTo ("", contactItem);
            }
        }
        contactList.activateSelected ();

        display.beginBusy ();

        ScrollableItemList itemList = new ScrollableItemList (null, false, false, (byte) 1, false);
        StyledText selectedCommand;
        commandHandler = new MenuList (this);
        // The left softkey sends invites (action 2). The menu offers Select (3), ViewInfo (4) and
        // Back (1), added in that order.
        selectedCommand = new StyledText
        (
            null, Strings.getText("AddToChat"),
            new ByteIndex (ImageCache.menuMessagingIconPalette, 6),
            null, (byte) -1, (byte) 2
        );

        commandHandler.leftItem = selectedCommand;
        commandHandler.addItem (null, Strings.getText("Select"), new ByteIndex (ImageCache.menuCommonIconPalette, 17), null, (byte) -1, (byte) 3);
        commandHandler.addItem (null, Strings.getText("ViewInfo"), new ByteIndex (ImageCache.menuCommonIconPalette, 9), null, (byte) -1, (byte) 4);
        commandHandler.addItem (null, Strings.getText("Back"), new ByteIndex (ImageCache.menuCommonIconPalette, 2), null, (byte) -1, (byte) 1);

        display.gameState  = commandHandler;

        itemList.addItem (new Spacer (2), true, false, 0, 0);

        // When nothing can be invited, the notice replaces the list and the softkeys shrink to a
        // plain Back, so the invite action is not offered over an empty map.
        if (itemToContact.size() != 0)
        {
            itemList.addItem (contactList, true, true, 0, 0);
            itemList.focusFirstSelectable ();
        }
        else
        {
            RgbColor fgColor = new RgbColor (255, 255, 255);
            Vector lines = new Vector ();
            lines.addElement (Strings.getText("NoParticipants"));
            itemList.addItem (new WrappedTextBox (null, lines, new RgbColor (0, 0, 0), fgColor, fgColor, fgColor), true, true, 0, 0);

            StyledText backCommand = new StyledText
            (
                null, Strings.getText("Back"),
                null,
                null, (byte) -1, (byte) 1
            );

            commandHandler.leftItem = null;
            commandHandler.rightItem = backCommand;
        }

        // Registers this screen with the list so that list events call back into it.
        contactList.setListener (this);

        this.viewForm = new TitledContainer (Strings.getText("IniviteContacts"), null, itemList);
        viewForm.image = ImageCache.loadImage ("/ICinvitar.png");

        display.attachChild (viewForm);
        display.endBusy ();
    }

    /**
     * Returns null for a name that was never cached.
     */
    private DisplayItem findCachedItem (String userName)
    {
        return ((DisplayItem) contactToItem.get (userName));
    }

    /**
     * Builds the list item of a contact. When allowCache is false the cached
     * item of the contact is reused, if there is one.
     */
    private DisplayItem buildParticipantItem (Contact contact, boolean allowCache)
    {
        DisplayItem destinyItem = null;
        DisplayItem contactItem;
        Vector entries;
        
        // Reusing the cached item keeps the same instance that the list already holds. Its old
        // entries are cleared before the new ones are added.
        if (!allowCache) destinyItem = findCachedItem (contact.getUserName());

        if (destinyItem != null)
        {
            contactItem = destinyItem;

            entries = destinyItem.getEntries();
            entries.removeAllElements();
        }
        else
        {
            contactItem = new ChoiceItem (false, 2);
            entries = new Vector();

            // The status content item is added only to fresh items, so a reused item keeps the one
            // it already has.
            if (showIcons)
            {
                IconTextItem statusItem = new IconTextItem (null, 1, 20, TextFonts.SIZE_MEDIUM_PLAIN);
                statusItem.normalColor = 0xffffff;
                statusItem.requestRepaint (true);
                contactItem.setContent (statusItem);
            }
        }

        // The status icon goes first in entries. buildGroupIcons then takes the display name
        // together with that vector, and its result becomes the item's entries.
        entries.addElement (ImageCache.getStatusIcon (contact));

        Vector txt = MessengerScreen.buildGroupIcons (contact.getDisplayName(), entries);
        // A contact with a tag gets it as the item's children, built the same way but with no
        // extra entries.
        if (contact.tag != null) contactItem.setChildren (MessengerScreen.buildGroupIcons (contact.tag, (Vector) null));
        contactItem.setImage (contact.getIcon());

        // A reused item, or one built with allowCache false, is not stored again, so the first
        // item cached for a name stays the one found later.
        if (showIcons && destinyItem == null && allowCache) contactToItem.put (contact.getUserName(), contactItem);

        contactItem.setEntries (txt);

        return contactItem;
    }

    /**
     * Every callback except the empty ones ends here to redraw both the form and the canvas.
     */
    private void refreshView ()
    {
        viewForm.reset2();
        display.reset2();
    }

    public final void putKeyName(int i, String s, String s1) {
        refreshView ();
    }
    
    public final void onHeader(String s, String s1) {
        refreshView();
    }
    
    public final void onMessage(Contact caller, String name, int storage, int sub) {
        refreshView();
    }
    
    /**
     * Handles a contact update while the invite list is open. A contact outside the chat whose
     * item was cached is taken out of itemToContact, then put back with its rebuilt item unless
     * its status is 6.
     */
    public final void onMessageDetailed(Contact caller, String name, boolean incoming,
                                        int size, int downloadedSize, int older, int older2,
                                        byte media, boolean filter, boolean offline) {
        display.beginBusy();

        // Softkeys are taken back only when no profile screen is open.
        if (commandsActive) display.gameState = commandHandler;

        // If contact is not already in the actual chat
        if (!chat.hasMember(caller))
        {
            // Only contacts with a cached item are handled. Contacts that were never built into
            // the list are ignored.
            DisplayItem destinyItem = findCachedItem (caller.getUserName());

            if (destinyItem != null)
            {
                contactList.findItemIndex ("", destinyItem);
                // Removing the mapping first and putting it back in the default branch keeps one
                // mapping per contact. In the status 6 branch the contact stays out of the map.
                itemToContact.remove (destinyItem);

                switch (caller.getStatus())
                {
                    // Contact is not offline, add the contact to the list
                    default:
                        // allowCache false makes buildParticipantItem reuse and refill the cached
                        // item instead of creating another one.
                        DisplayItem item = buildParticipantItem (caller, false);
                        contactList.addItemTo ("", item);
                        itemToContact.put (item, caller);

                        // Show AddToChat command
                        if (commandHandler.leftItem == null)
                        {
                            StyledText selectedCommand;
                            selectedCommand = new StyledText
                            (
                                null, Strings.getText("AddToChat"),
                                new ByteIndex (ImageCache.menuMessagingIconPalette, 6),
                                null, (byte) -1, (byte) 2
                            );
                            commandHandler.leftItem = selectedCommand;
                        }

                        // Menu item 0 is shown again in case an earlier status 6 update hid it.
                        commandHandler.showItem (0);

                    break;

                    // Contact is offline, if it was the last contact show no participants
                    case 6:
                        // Example: if the only candidate goes offline, the map drops from 1 to 0,
                        // so the notice is appended and both the invite softkey and menu item 0
                        // are removed.
                        if (itemToContact.size() == 0)
                        {
                            ((ScrollableItemList) viewForm.child).addItem (new Spacer (), true, false, 0, 0);

                            // Add no participants textBox
                            RgbColor fgColor = new RgbColor (255, 255, 255);
                            Vector lines = new Vector ();
                            lines.addElement (Strings.getText("NoParticipants"));
                            WrappedTextBox noParticipantsBox = new WrappedTextBox (null, lines, new RgbColor (0, 0, 0), fgColor, fgColor, fgColor);
                            ((ScrollableItemList) viewForm.child).addItem (noParticipantsBox, true, true, 0, 0);

                            commandHandler.leftItem = null;
                            commandHandler.hideItem (0);
                        }
                    break;
                }
            }
        }

        display.endBusy();

        refreshView ();
    }

    public final void onMessageCoded(Contact c, int id, int subtype, String name){
        refreshView();
    }
    
    public final void onFooter(String s, String s1){
        refreshView();
    }
    
    /**
     * Dispatches the codes given to the softkeys and menu items: 1 Back, 2 invite, 3 toggle
     * selection, 4 view info.
     */
    public final void onAction (MenuList source, byte key)
    {
        switch (key)
        {
            case 1:
                // The map and the list are dropped before control is handed back to the parent.
                itemToContact = null;
                contactList = null;
                parentListener.restore();
            break;

            case 2:
                // If getSelectedItems gives null, only the focused item is invited.
                Vector selectedItems = contactList.getSelectedItems();
                if (selectedItems == null)
                {
                    selectedItems = new Vector (1);
                    selectedItems.addElement ((DisplayItem) contactList.getSelectedItem());
                }

                int i, size =  selectedItems.size();
                Contact contact;

                for (i = 0; i < size; i++)
                {
                    // Each item is looked up in itemToContact, so only candidate items resolve to
                    // a Contact.
                    contact = (Contact) itemToContact.get  (selectedItems.elementAt (i));
                    ChatController.instance.inviteParticipant (chat, contact);
                }

                itemToContact = null;
                contactList = null;
                parentListener.restore();
            break;

            case 3:
                // Toggles the focused item, then updates the menu label to match its new state.
                contactList.activateItem();
                updateSelectCommand();
                refreshView ();
            break;

            case 4:
                Contact selectedContact;
                DisplayItem item = (DisplayItem) contactList.getSelectedItem ();
                if (item != null)
                {
                    selectedContact = (Contact) itemToContact.get (item);
                    // The profile is requested over the connection first. ProfileScreen then opens
                    // with this screen as its callback, so restore runs when it returns.
                    ConnectionManager.getInstance().getConnection().requestProfile (selectedContact.getId());

                    ProfileScreen contactInfo = new ProfileScreen (this, selectedContact);
                }
                else
                {
                    viewForm.reset2();
                }

                // Keeps status updates from reassigning the softkeys while the profile screen owns
                // them.
                commandsActive = false;
            return;
        }
    }
    
    public final void onResult2(Object obj) {
        updateSelectCommand();
        refreshView();
    }
    
    public final void onKey(byte code){
        refreshView ();
    }
    
    /**
     * Brings the canvas to the front if another screen is current, reattaches the form and
     * softkeys, and falls back to a plain Back when no candidates remain.
     */
    public final void restore()
    {
        display.beginBusy();

        commandsActive = true;

        if (display != ItMobile.getInstance().getCurrentScreen()) ItMobile.getInstance().showScreen (display);
        display.attachChild (viewForm);
        display.gameState = commandHandler;

        if (itemToContact.size() == 0)
        {
            StyledText backCommand = new StyledText
            (
                null, Strings.getText("Back"),
                null,
                null, (byte) -1, (byte) 1
            );

            commandHandler.leftItem = null;
            commandHandler.rightItem = backCommand;
        }

        refreshView();
        display.endBusy();
        display.reset2();
    }

    /**
     * Sets menu item 0 to Unselect when the focused item is expanded and to Select otherwise. It
     * does nothing once the map is null or empty.
     */
    private void updateSelectCommand()
    {
        if (itemToContact != null && itemToContact.size() > 0)
        {
            DisplayItem item = (DisplayItem) contactList.getSelectedItem();
            if (item != null)
            {
                String commandText = item.isExpanded() ? Strings.getText("Unselect") : Strings.getText("Select");
                commandHandler.setItemText (0, commandText);
                display.reset2();
            }
        }
    }
    
    public final void onComplete(){
        updateSelectCommand();
    }
    
    public final void onDismiss(Contact c){
    }

    public final void onMenu(ChatChannel chat){
    }
}
