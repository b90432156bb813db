/*
 * Holds the state of one conversation: its members, each paired with a name color, queues of
 * pending strings, users and file transfers, two keyed tables of transfers, and a note.
 * showMessage and showSystemMessage split text into plain pieces and emoticon codes through
 * EmoticonParser, wrap them in a WrappedTextBox and append it to the public view, which must be
 * assigned before either method is called. members and memberColors are parallel vectors that the
 * constructor and addMember keep at matching indexes. Each queue is filled by its queue method and
 * emptied by its drain method, which returns the contents as an array.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ChatChannel {

        /**
         * Background for system messages shown with highlight set; BACKGROUND_COLOR serves
         * ordinary system messages and the last separator header.
         */
        private static final RgbColor HIGHLIGHT_COLOR = new RgbColor(255, 0, 0);
        private static final RgbColor BACKGROUND_COLOR = new RgbColor(0xF9ED97);

        /**
         * Entry 0 supplies the text color of every box built by showMessage and showSystemMessage.
         */
        private static RgbColor[] TEXT_COLORS = {
                new RgbColor(80, 80, 80),
                new RgbColor(40, 110, 10),
                new RgbColor(20, 60, 160),
                new RgbColor(100, 0, 100)
        };
        
        /**
         * Entry 0 supplies the white backgrounds and outlines of chat messages and of separator
         * headers that are not marked last.
         */
        private static RgbColor[] WHITE_COLORS = {
                new RgbColor(0xFFFFFF),
                new RgbColor(0xFFFFFF),
                new RgbColor(0xFFFFFF),
                new RgbColor(0xFFFFFF),
                new RgbColor(0xFFFFFF),
                new RgbColor(0xFFFFFF),
                new RgbColor(0xFFFFFF),
                new RgbColor(0xFFFFFF),
                new RgbColor(0xFFFFFF)
        };

        /**
         * Name colors of involved users
         */
        private static RgbColor[] MEMBER_COLORS = {
                new RgbColor(0x9DC1EA),
                new RgbColor(0xA3E9A3),
                new RgbColor(0xFFD699),
                new RgbColor(0xFFCCCC),
                new RgbColor(0xD4D4FF),
                new RgbColor(0xF1B8B8),
                new RgbColor(0xFFCCFF),
                new RgbColor(0xBDCEAD),
                new RgbColor(0xDCCBA8)
        };

        private String id;
        private String topic;

        private String note = "";

        /**
         * The color at index i of memberColors belongs to the contact at index i here, so every
         * add or remove must touch both vectors at the same index.
         */
        private Vector members;
        private Vector memberColors;
        /**
         * Recomputed as "more than one member" by the constructor and addMember; it picks "Me"
         * over the own name and gates removeMember and clearMembers.
         */
        private boolean group;
        /**
         * Next MEMBER_COLORS slot to hand out; it cycles through 1 to 8 because slot 0 is kept for
         * the local user.
         */
        private int colorIndex;
        private byte kind;
        public boolean active;
        public boolean closed;
        /**
         * Target list for every displayed message; showMessage and showSystemMessage dereference
         * it without a null check.
         */
        public ScrollableItemList view;
        
        /**
         * Three queues filled by queueString, queueUser and queueItem and emptied by the matching
         * drain methods.
         */
        private Vector pendingStrings;
        private Vector pendingUsers;
        private Vector pendingItems;
        /**
         * Transfers looked up by string key; a second put under the same key replaces the first.
         */
        private Hashtable keyedItems;
        private Hashtable indexedItems;
        /**
         * Counts calls to showMessage and is never lowered here, so after the 500th message every
         * later one removes an item from the view.
         */
        private int pendingUpdates;

        public ChatChannel(String id, String topic, Contact[] contacts) {
                members = new Vector();
                memberColors = new Vector();
                pendingStrings = new Vector();
                pendingUsers = new Vector();
                pendingItems = new Vector();
                keyedItems = new Hashtable();
                indexedItems = new Hashtable();
                group = false;
                kind = 0;
                active = true;
                closed = false;
                this.id = id;
                this.topic = topic;
                // Starting at 1 leaves MEMBER_COLORS[0] to the local user. With 9 colors, ten
                // contacts get slots 1 through 8 and then 1 and 2, because colorIndex is reset to
                // 1 when it reaches 9, before the lookup.
                colorIndex = 1;
                for (int i = 0; i < contacts.length; i++) {
                        members.addElement(contacts[i]);
                        if (colorIndex == MEMBER_COLORS.length) {
                                colorIndex = 1;
                        }
                        memberColors.addElement(MEMBER_COLORS[colorIndex++]);
                }
                // A channel built from a single contact is one-to-one; two or more make it a
                // group.
                group = (members.size() > 1);
        }

        public final void setId(String id) {
                this.id = id;
        }

        public final String getId() {
                return id;
        }

        public final void setTopic(String topic) {
                this.topic = topic;
        }

        public final String getTopic() {
                return topic;
        }

        public final boolean isGroup() {
                return group;
        }

        /**
         * Uses the same wrap rule as the constructor; adding a contact that is already present
         * appends it again with a further color.
         */
        public final void addMember(Contact contact) {
                if (colorIndex == MEMBER_COLORS.length) {
                        colorIndex = 1;
                }
                members.addElement(contact);
                memberColors.addElement(MEMBER_COLORS[colorIndex++]);
                group = (members.size() > 1);
        }

        /**
         * Removes the color and the contact at the same index so the vectors stay aligned; an
         * unknown contact, or any contact of a one-to-one channel, is left in place.
         */
        public final void removeMember(Contact contact) {
                int index = members.indexOf(contact);
                if (index == -1) {
                        return;
                }
                if (group) {
                        memberColors.removeElementAt(index);
                        members.removeElementAt(index);
                } else {
                        return;
                }
        }

        public final byte getKind() {
                return 0;
        }

        public final void queueString(String string) {
                pendingStrings.addElement(string);
        }

        /**
         * Copies the queue into an array of its exact size and then empties it, so each string is
         * returned once, in queued order; an empty queue yields a zero-length array.
         */
        public final String[] drainStrings() {
                String[] strings = new String[pendingStrings.size()];
                pendingStrings.copyInto(strings);
                pendingStrings.removeAllElements();
                return strings;
        }

        public final void queueUser(Contact contact) {
                pendingUsers.addElement(contact);
        }

        /**
         * Same copy-then-empty pattern as drainStrings, applied to the queued contacts.
         */
        public final Contact[] drainUsers() {
                Contact[] users = new Contact[pendingUsers.size()];
                pendingUsers.copyInto(users);
                pendingUsers.removeAllElements();
                return users;
        }

        public final void queueItem(FileTransfer2 item) {
                pendingItems.addElement(item);
        }

        /**
         * Same copy-then-empty pattern, applied to the queued transfers.
         */
        public final FileTransfer2[] drainItems() {
                FileTransfer2[] items = new FileTransfer2[pendingItems.size()];
                pendingItems.copyInto(items);
                pendingItems.removeAllElements();
                return items;
        }

        /**
         * who is null for the local user's own message. force scrolls to the new message even when
         * the reader has scrolled up. from is handed unchanged to the WrappedTextBox.
         */
        public final void showMessage(Contact who,
                String message,
                boolean force,
                String from) {
                Vector texts;
                CodedMessage coded;
                Vector items = new Vector();
                // Each CodedMessage is either plain text (code -1) or an emoticon code. A code
                // becomes a ByteIndex into ImageCache.smilesPalette, and text stays a String.
                Vector messages =
                        EmoticonParser.getInstance().parseText((byte)0, message);
                int i = 0;
                int n = messages.size();
                while (i < n) {
                        coded = (CodedMessage)messages.elementAt(i++);
                        if (coded.getCode() != -1) {
                                items.addElement(new ByteIndex(
                                        ImageCache.smilesPalette,
                                        coded.getCode()));
                        }
                        else {
                                items.addElement(coded.getMessage());
                        }
                }
                String name;
                // Default name color, kept only for the local user's messages.
                RgbColor color = MEMBER_COLORS[0];
                if (who == null) {
                        // In a group the local user is labeled with the translated "Me"; in a
                        // one-to-one chat the display name is used, or the user name when no
                        // display name is set.
                        if (group) {
                                name = Strings.getText("Me");
                        }
                        else if (Messenger.getInstance().getDisplayName() != null
                                ) {
                                name = Messenger.getInstance().getDisplayName();
                        }
                        else   {
                                name = Messenger.getInstance().getUserName();
                        }
                }
                else {
                        name = who.getDisplayName();
                        // First looks for the member itself. When who is a different Contact
                        // object, a match on user name supplies the color, and a sender not found
                        // either way gets MEMBER_COLORS[1].
                        int index = members.indexOf(who);
                        if (index != -1) {
                                color = (RgbColor)memberColors.elementAt(index);
                        }
                        else {
                                boolean found = false;
                                i = 0;
                                n = members.size();
                                while (i < n) {
                                        Contact contact =
                                                (Contact)members.elementAt(i++);
                                        if (contact.getUserName().equals(
                                                who.getUserName())) {
                                                color = (RgbColor)
                                                        memberColors.elementAt(
                                                                i - 1);
                                                found = true;
                                                break;
                                        }
                                }
                                if (!found) {
                                        color = MEMBER_COLORS[1];
                                }
                        }
                }
                texts = new Vector();
                // The sender name is parsed too, so emoticons in a name are shown as images.
                messages =
                        EmoticonParser.getInstance().parseText((byte)0, name);
                i = 0;
                n = messages.size();
                while (i < n) {
                        coded = (CodedMessage)messages.elementAt(i++);
                        if (coded.getCode() != -1) {
                                texts.addElement(new ByteIndex(ImageCache.smilesPalette,
                                                               coded.getCode()));
                        }
                        else {
                                texts.addElement(coded.getMessage());
                        }
                }
                // Jumps to the new item when forced, when the view is already at the bottom, or
                // when the local user sent it; otherwise the reader's position is kept.
                boolean bottom = !force && !view.isAtBottom() && who != null
                        ? false
                        : true;
                pendingUpdates++;
                // Past 500 messages, drop the oldest entry each time
                if (pendingUpdates > 500) {
                        view.removeItem(0);
                }

                // Read before addItem so the old scroll position can be restored when the view
                // does not jump to the bottom.
                int offset = view.getOffset();
                WrappedTextBox text = new WrappedTextBox(texts,
                        items,
                        TEXT_COLORS[0],
                        WHITE_COLORS[0],
                        color,
                        WHITE_COLORS[0],
                        from);
                view.addItem(text, true, true, 0, 3);
                if (bottom)   {
                        view.focusLastSelectable();
                }
                else   {
                        view.setOffset(offset);
                }
        }

        /**
         * With separator false, the text goes in a box whose four colors are all the background
         * color. With separator true it gets a name header: top labels it with the local user,
         * otherwise with the first member, and last chooses the pale background with a white
         * outline over all-white.
         */
        public final void showSystemMessage(String message,
                boolean highlight,
                boolean force,
                boolean top,
                boolean separator,
                boolean last) {
                CodedMessage coded;
                Vector items = new Vector();
                Vector messages =
                        EmoticonParser.getInstance().parseText((byte)0,
                        message);
                int i = 0;
                int n = messages.size();
                while (i < n) {
                        coded = (CodedMessage)messages.elementAt(i++);
                        if (coded.getCode() != -1) {
                                items.addElement(new ByteIndex(
                                        ImageCache.smilesPalette,
                                        coded.getCode()));
                        }
                        else {
                                items.addElement(coded.getMessage());
                        }
                }

                // Red when highlighted, pale yellow otherwise.
                RgbColor backgroundColor = highlight
                        ? HIGHLIGHT_COLOR
                        : BACKGROUND_COLOR;
                // Unlike showMessage, no sender is involved, so only force or an already-bottom
                // view makes it jump.
                boolean bottom = !force && !view.isAtBottom() ? false : true;
                int offset = view.getOffset();

                if (!separator) {
                        view.addItem(new WrappedTextBox(null,
                                items,
                                backgroundColor,
                                backgroundColor,
                                backgroundColor,
                                backgroundColor),
                                true,
                                true,
                                0,
                                3);
                }
                else {
                        Vector users = new Vector();
                        RgbColor color;
                        if (top) {
                                if (group) {
                                        users.addElement(Strings.getText(
                                                "Me"));
                                }
                                else   {
                                        // In a one-to-one channel the header shows the local user
                                        // name, not the display name that showMessage prefers.
                                        users.addElement(
                                                Messenger.getInstance().
                                                getUserName());
                                }
                                color = MEMBER_COLORS[0];
                        }
                        else {
                                Contact who;
                                // Vector.firstElement throws NoSuchElementException when members
                                // is empty, so a non-top separator needs at least one member.
                                who = (Contact)members.firstElement();
                                if (who.getDisplayName() != null) {
                                        users.addElement(who.getDisplayName());
                                }
                                else   {
                                        users.addElement(who.getUserName());
                                }
                                // who came from firstElement, so indexOf finds it at 0 and this is
                                // the first member's color.
                                color =
                                        (RgbColor)memberColors.elementAt(
                                                members.indexOf(who));
                        }

                        RgbColor background;
                        RgbColor outline;
                        if (last) {
                                background = BACKGROUND_COLOR;
                                outline = new RgbColor(0xFFFFFF);
                        }
                        else   {
                                background = WHITE_COLORS[0];
                                outline = WHITE_COLORS[0];
                        }
                        WrappedTextBox text = new WrappedTextBox(users,
                                items,
                                TEXT_COLORS[0],
                                background,
                                color,
                                outline);
                        view.addItem(text, true, true, 0, 3);
                }
                if (bottom)   {
                        view.focusLastSelectable();
                }
                else   {
                        view.setOffset(offset);
                }
        }

        /**
         * Throws NoSuchElementException when the channel has no members.
         */
        public final Contact getFirstMember() {
                return (Contact)members.firstElement();
        }

        /**
         * Returns a new array, so reordering or overwriting its entries leaves the member list
         * unchanged.
         */
        public final Contact[] getMembers() {
                Contact[] users = new Contact[members.size()];
                members.copyInto(users);
                return users;
        }

        public final boolean hasMember(Contact who) {
                return members.contains(who);
        }

        /**
         * Only a group channel is emptied; a one-to-one channel keeps its contact.
         */
        public final void clearMembers() {
                if (group) {
                        members.removeAllElements();
                }
        }

        /**
         * Hashtable rejects a null key or item with NullPointerException.
         */
        public final void putKeyedItem(String key, FileTransfer2 item) {
                keyedItems.put(key, item);
        }

        /**
         * Returns null when nothing is stored under the key.
         */
        public final FileTransfer2 removeKeyedItem(String key) {
                return (FileTransfer2)keyedItems.remove(key);
        }

        public final void putIndexedItem(String key, FileTransfer2 item) {
                indexedItems.put(key, item);
        }

        public final FileTransfer2 getIndexedItem(String key) {
                return (FileTransfer2)indexedItems.get(key);
        }

        public final FileTransfer2 removeIndexedItem(String key) {
                return (FileTransfer2)indexedItems.remove(key);
        }

        /**
         * True when the queue or the indexed table holds anything; keyedItems is not consulted.
         */
        public final boolean hasPendingItems() {
                if (pendingItems.size() > 0) {
                        return true;
                }
                else if (indexedItems.size() > 0) {
                        return true;
                }
                return false;
        }

        /**
         * Enumerates while holding the table's lock, so other synchronized Hashtable calls cannot
         * run between the reads. The array follows Hashtable enumeration order, not the order of
         * insertion.
         */
        public final FileTransfer2[] drainKeyedItems() {
                FileTransfer2[] items = new FileTransfer2[keyedItems.size()];
                synchronized (keyedItems) {
                        int i = 0;
                        for (Enumeration e = keyedItems.elements();
                                e.hasMoreElements();) {
                                items[i++] = (FileTransfer2)e.nextElement();
                        }
                }
                // Emptied after the copy, so each stored transfer is returned by one drain only.
                keyedItems.clear();
                return items;
        }

        /**
         * Same lock, copy and clear sequence as drainKeyedItems, applied to indexedItems.
         */
        public final FileTransfer2[] drainIndexedItems() {
                FileTransfer2[] items = new FileTransfer2[indexedItems.
                        size()];
                synchronized (indexedItems) {
                        int i = 0;
                        for (Enumeration e = indexedItems.elements();
                                e.hasMoreElements();) {
                                items[i++] = (FileTransfer2)e.nextElement();
                        }
                }
                indexedItems.clear();
                return items;
        }

        /**
         * Stored as given; getNote returns the same reference.
         */
        public final void setNote(String note) {
                this.note = note;
        }

        public final String getNote() {
                return note;
        }
}
