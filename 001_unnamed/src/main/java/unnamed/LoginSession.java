/*
 * Keeps one login's credentials and connection flags on top of the contact index it extends, and
 * forwards key and header notifications to the registered message listeners. setConnected drives
 * the lifecycle. A change from connected to disconnected removes every contact and resets the chat
 * controller, and ready stays false during that work. Listener dispatch walks the shared listeners
 * vector while holding its lock.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Maintain session state
 */
final public class LoginSession extends EntryIndex {
        private String userName = null;
        private String password = null;
        private boolean connected = false;
        private boolean active = false;
        public boolean remember = false;
        public boolean ready = true;

        public LoginSession(byte type, String key, String password, boolean remember) {
                this.userName = key;
                this.password = password;
                this.keyNames.put("", "");
                this.remember = remember;
        }

        public final void setCredentials (String username, String password, boolean remember) {
                this.userName = username;
                this.password = password;
                this.remember = remember;
        }
        public final void setActive(boolean active) {
                this.active = active;
        }

        public final boolean isConnected() {
                return connected;
        }

        public final void notifyKeyChanged(String group, String key) {
                // Holds the listeners lock for the whole loop, so listeners are called in vector
                // order with no concurrent change from code that also locks the vector.
                synchronized (listeners) {
                        Vector ls = listeners;

                        for (int i = 0; i < ls.size(); i++) {
                                MessageListener l;
                                l = (MessageListener) ls.elementAt(i);
                                l.onFooter(group, key);
                        }
                }
        }

        public final void setConnected(boolean connected) {
                // Only the change from connected to disconnected clears contacts; ready stays
                // false until the last line, so readers can tell the index is being emptied.
                if (this.connected && !connected) {
                        this.ready = false;
                        // Remove all contacts of the session.
                        Enumeration keys = itemsById.elements();
                        while (keys.hasMoreElements()) {
                                Contact c = (Contact) keys.nextElement();
                                super.removeItem(c);

                        }
                        ChatController.instance.reset();
                }

                // Tests the old value, because the field is only updated below: reset runs
                // whenever the session was not connected before this call, whatever the new value.
                if (!this.connected) {
                        reset();
                }
                this.connected = connected;
                this.ready = true;
        }

        public final String getUserName() {
                return userName;
        }

        public final String getPassword() {
                return password;
        }

        public final void fireContactAdded(String group, String key) {
                // Does nothing when itemsByUserName already has this group value as a key;
                // otherwise every listener receives onHeader.
                if (itemsByUserName.containsKey(group)) return;
                synchronized (listeners) {
                        Vector ls = listeners;

                        for (int i = 0; i < ls.size(); i++) {
                                MessageListener l;
                                l = (MessageListener) ls.elementAt(i);
                                l.onHeader(group, key);
                        }
                }
        }

        /**
         * Returns the first contact, in enumeration order, whose user name equals the argument
         * ignoring case, or null when none matches; the argument must be non-null.
         */
        public final Contact findContact(String displayName) {
                synchronized(itemsByUserName) {
                        Enumeration keys = itemsByUserName.elements();
                        while (keys.hasMoreElements()) {
                                Contact cd = (Contact) keys.nextElement();
                                if (cd.getUserName().toLowerCase().equals(displayName.toLowerCase())) {
                                        return cd;
                                }
                        }
                        return null;
                }
        }

        public final void removeItem(Contact c) {
                super.removeItem(c);
        }


    
}
