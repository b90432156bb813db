/*
 * Maintains one set of Contact objects in several parallel views and reports each structural
 * change to registered MessageListener objects. addItem places a contact in itemsById, in the
 * name-ordered allItems vector, in the primary or secondary vector chosen by isActive on its
 * status, and in one priority-ordered vector per group display name. applyUpdate and removeItem
 * move or drop the contact in those same views and report its old and new positions. Group display
 * names come from keyNames, so putKeyName should run before adds for named groups. Extra contacts
 * kept in extraById and extraByUserName are read only by findById, takeExtra and findExtraByName.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps contacts in several views at once: a name-sorted list of all entries, status-sorted
 * primary and secondary lists for visible entries, one sorted list per group key, and lookups by
 * id and user name. Mutations fire MessageListener callbacks.
 */
public abstract class EntryIndex {

  /**
   * Group display names in the order their first visible member arrived; replayAll walks the
   * groups in this order.
   */
  protected Vector keys = new Vector();
  /**
   * Maps a raw group name to its display name, which is the key into itemsByKey; a group that is
   * not yet known maps to itself on its first add.
   */
  protected Hashtable keyNames = new Hashtable();
  /**
   * Maps a display name to a Vector of that group's visible contacts, kept in compareByPriority
   * order by insertSorted.
   */
  private Hashtable itemsByKey = new Hashtable();
  protected final Hashtable itemsById = new Hashtable();
  protected final Hashtable itemsByUserName = new Hashtable();
  private Hashtable extraById = new Hashtable();
  private Hashtable extraByUserName = new Hashtable();
  /**
   * Visible contacts whose status isActive accepts, in priority order; secondaryItems holds the
   * other visible contacts.
   */
  protected final Vector primaryItems = new Vector();
  protected final Vector secondaryItems = new Vector();
  /**
   * Every added contact, visible or not, in compareByName order; findByPrefix and findByName scan
   * it while holding its own lock.
   */
  private Vector allItems = new Vector();
  /**
   * Maps a group key to the index given to putKeyName, which indexOfName reads back.
   */
  private Hashtable indexByName = new Hashtable();

  public final Vector getPrimaryItems() {
     return copyVector(primaryItems);
  }

  /**
   * An empty prefix returns a copy of all entries; any other prefix keeps, in name order, the
   * entries that Contact.startsWith accepts. A null prefix throws.
   */
  public final Vector findByPrefix(String prefix) {
     Vector result = new Vector();
     synchronized(allItems) {

        int size = allItems.size();
        if (!(prefix.equals(""))) {
           String q = prefix;
           for(int i=0; i<size; i++) {
              Contact item = (Contact)allItems.elementAt(i);
              if (item.startsWith(q)) {
                 result.addElement(item);
              }
           }

        } else {
           for(int i=0; i<size; i++) {
              result.addElement(allItems.elementAt(i));
           }
        }
     }
     return result;
  }

  /**
   * indexByName and extraById are left as they are. Listeners are removed last, so none survive a
   * reset.
   */
  protected final void reset() {
    this.allItems.removeAllElements();
    this.primaryItems.removeAllElements();
    this.secondaryItems.removeAllElements();
    this.itemsById.clear();
    synchronized (this.itemsByUserName) {
      this.itemsByUserName.clear();
    }
    synchronized (this.extraByUserName) {
      this.extraByUserName.clear();
    }
    this.keys.removeAllElements();
    synchronized (this.keyNames) {
      this.keyNames.clear();
    }
    synchronized (this.itemsByKey) {
    	this.itemsByKey.clear();
    }
    ChatController.instance.reset();
    this.listeners.removeAllElements();
  }

  /**
   * Only status 6 counts as inactive; every other byte, including -1, returns true.
   */
  public static boolean isActive(byte status) {

    byte b = status;
    boolean result = true;

    switch (b) {

      default:
      return (result);

      case 6: // '\006'
      break;
    }
    return (false);
  }

  /**
   * Records the display name and index for a group key and forwards both to every listener; a
   * later addItem for that group files its members under this display name.
   */
  public final void putKeyName(int index, String key, String name) {

     this.indexByName.put(key, new Integer(index));
     this.keyNames.put(key, name);
     for(int i=0; i<this.listeners.size();i++) {
        MessageListener listener = (MessageListener)this.listeners.elementAt(i);
        listener.putKeyName(index, key, name);
     }
  }

  public final boolean hasKey(String key) {
     return (this.keyNames.containsKey(key));
  }

  /**
   * Unboxes the stored Integer, so a name never passed to putKeyName throws NullPointerException.
   */
  public final int indexOfName(String name) {
     return ((Integer)this.indexByName.get(name)).intValue();
  }

  /**
   * The empty key is registered up front, so hasKey("") is true on a new index.
   */
  public EntryIndex() {
     this.keyNames.put("", "");
  }

  /**
   * Forwards the key and its display name to each listener's onFooter while holding the listeners
   * lock.
   */
  public void notifyKeyChanged(String key, String keyName) {
     synchronized(this.listeners) {
        Vector l = this.listeners;
        for(int i=0; i<l.size(); i++) {
           MessageListener listener = (MessageListener) l.elementAt(i);
           listener.onFooter(key, keyName);
        } 
     }
  }
     
  public final void addListener(MessageListener listener) {
     synchronized(this.listeners) {
        if (!(this.listeners.contains(listener))) {
           this.listeners.addElement(listener);
        }
     }
  }

  public final void removeListener(MessageListener listener) {
     synchronized(this.listeners) {
        this.listeners.removeElement(listener);
     }
  }

  public boolean updating = false;
  private static int snapshotCount = 0;
  /**
   * Copies while holding the source's lock, so callers can iterate the snapshot without holding
   * it; snapshotCount counts every copy made.
   */
  protected static Vector copyVector(Vector vector) {
     Vector clone = new Vector();
     synchronized(vector) {
        int size = vector.size();
        for(int i=0; i<size;i++) {
           clone.addElement(vector.elementAt(i));
        }
     }
     snapshotCount++;
     return clone;
  }

  /**
   * Inserts item into a vector already ordered by compareByPriority and returns the index used; an
   * empty vector gives 0. The loop narrows min and max, setting max to mid - 1 on a smaller
   * comparison, and the three checks after it nudge mid by comparing against the neighbours at min
   * and min - 1. Example: on [A, C] inserting B, mid=1 compares C, max drops to 0, none of the
   * adjustments fire, and B lands at 1. Equal items go after existing ones.
   */
  private static int insertSorted(Vector vector, Contact item) {

     int min = 0;
     int max = vector.size();
     int mid = 0;
     if (vector.size() == 0) {
        vector.addElement(item);
        return 0;
     }

     while(min < max) {
        mid = min + (max-min) / 2;
        Contact midItem = (Contact)vector.elementAt(mid);
        if (item.compareByPriority(midItem) >= 0) {
           min = mid + 1;
        } else {
           max = mid - 1;
        }
     }
     if ((min < mid) && (item.compareByPriority((Contact)vector.elementAt(min)) < 0)) {
        mid--;
     }
     if (((min == mid) & (min > 0)) && (item.compareByPriority((Contact)vector.elementAt(min-1)) < 0)) {
        mid--;
     }
     if (min > mid) {
        if (item.compareByPriority((Contact)vector.elementAt(mid)) > 0) mid++;
        if (min < vector.size()) {
           if (item.compareByPriority((Contact)vector.elementAt(min)) > 0) mid++;
        }
     }
     vector.insertElementAt(item, mid);
     return mid;
  }

  /**
   * Adds and notifies without looking at open chats.
   */
  public final void add(Contact item) {
     addItem(item, false);
  }

  /**
   * A contact with null groups is ignored and stored in no view. When silently is true, the
   * starred flag is first set from whether ChatController has chats for the contact, and onDismiss
   * fires at the end if it is starred.
   */
  public final void addItem(Contact item, boolean silently) {

    updating = true;
    if (item.getGroups() == null) {
      updating = false;
      return;
    }
    if (silently) {
       item.setStarred(ChatController.instance.findChats(item).size() > 0);
    }
    itemsById.put(item.getId(), item);

    int listPos = -1;
    // Invisible contacts are still stored by id and name and still reported to listeners, but they
    // enter neither status list nor any group vector.
    if (item.isVisible()) {
      if (isActive(item.getStatus())) {
        listPos = insertSorted(primaryItems, item);
      } else {
        listPos = insertSorted(secondaryItems, item);
      }
    }

    // sorted insert into allItems, ordered by compareByName
    Vector all = this.allItems;
    // Uses insertSorted's search and neighbour adjustments, so names equal to an existing name
    // land after it.
    int mid = 0;
    int min = 0;
    int max = all.size();
    if (all.size() == 0) {
       all.addElement(item);
    } else {
       while(min < max) {
          mid = min + (max-min) / 2;
          if (item.compareByName((Contact)all.elementAt(mid)) >= 0) {
             min = mid + 1;
          } else {
             max = mid - 1;
          }
       }
       if ((min < mid) && (item.compareByName((Contact)all.elementAt(min)) < 0)) {
          mid--;
       }
       if (((min == mid) & (min > 0)) && (item.compareByName((Contact)all.elementAt(min-1)) < 0)) {
          mid--;
       }
       if (min > mid) {
          if (item.compareByName((Contact)all.elementAt(mid)) > 0) mid++;
          if (min < all.size()) {
             if (item.compareByName((Contact)all.elementAt(min)) > 0) mid++;
          }
       }
       all.insertElementAt(item, mid);
    }

    String userName = item.getUserName();

    // Null and empty user names are not indexed. The name is stored as given, while findByUserName
    // lowercases its query.
    if (null != userName && !userName.equals("")) {
      itemsByUserName.put(userName, item);
    }
    String groups[] = item.getGroups();

    for (int l = 0; l < groups.length; l++) {
      // A group with no registered display name becomes its own display name.
      if (keyNames.get(groups[l]) == null) {
        keyNames.put(groups[l], groups[l]);
      } else if (!(!keyNames.containsKey(groups[l]) || (itemsByUserName.containsKey(item.getId())))) {
      }
      String s = EntryIndex.this.keyNames.get(groups[l]).toString();
      String key = s;
      Contact entry = item;
      EntryIndex self = this;
      int pos = 0;
      synchronized(self.itemsByKey) {
         if (entry.isVisible()) {
            Object o;
            // The first visible member creates the group vector at position 0 and appends its key
            // to keys.
            if ((o = self.itemsByKey.get(key)) == null) {
               o = new Vector();
               ((Vector)o).addElement(entry);
               self.itemsByKey.put(key, o);
               self.keys.addElement(key);
               pos = 0;
            } else {
               pos = insertSorted((Vector)o, entry);
            }
         }
         synchronized(self.listeners) {
           Vector ls = self.listeners;
           for(int i=0; i<ls.size(); i++) {
              MessageListener listener = (MessageListener) ls.elementAt(i);
              // The status-list position reaches listeners only for the first group, because
              // listPos is reset to -1 afterwards. For an invisible contact the two positions are
              // -1 and 0.
              listener.onMessage(entry, key, listPos, pos);
           }
         }
      }
      listPos = -1;
    }
    if (silently) {
       if (item.isStarred()) {
          notifyItemReady(item);
       }
    }
    updating = false;
  }

  private void notifyItemReady(Contact item) {
     synchronized(this.listeners) {
        Vector l = this.listeners;
        for(int i=0; i<l.size(); i++) {
           MessageListener listener = (MessageListener) l.elementAt(i);
           listener.onDismiss(item);
        } 
     }
     
  }

  /**
   * Extras live outside every view and are never reported to listeners.
   */
  public final void addExtra(Contact item) {
     this.extraById.put(item.getId(), item);
  }

  public final void addExtraByName(Contact item) {
     this.extraByUserName.put(item.getUserName(), item);
  }

  protected final Vector listeners = new Vector();
  /**
   * Re-sends onMessage for the current contents while holding the listeners lock. With
   * samePriorities, each group is replayed in keys order and index k fills both position slots.
   * Otherwise primaryItems and then secondaryItems are replayed with a null key, index k and group
   * position 0, so the index restarts at 0 for each list.
   */
  public final void replayAll(boolean samePriorities) {
     Vector l = this.listeners;
     synchronized(l) {
       if (samePriorities) {
        for(int i=0; i<this.keys.size(); i++) {
            String key = (String)this.keys.elementAt(i);
            Vector v = (Vector)this.itemsByKey.get(key);
            for(int k=0; k<v.size(); k++) {
               Contact item = (Contact)v.elementAt(k);
               for(int j=0; j < l.size(); j++) {
                  MessageListener listener = (MessageListener) l.elementAt(j);
                  listener.onMessage(item, key, k, k);
               }
            }
         }
        } else {
           for(int k=0; k<this.primaryItems.size(); k++) {
              Contact item = (Contact)this.primaryItems.elementAt(k);
              for(int j=0; j < l.size(); j++) {
                  MessageListener listener = (MessageListener) l.elementAt(j);
                  listener.onMessage(item, null, k, 0);
               }
           }
           for(int k=0; k<this.secondaryItems.size(); k++) {
              Contact item = (Contact)this.secondaryItems.elementAt(k);
              for(int j=0; j < l.size(); j++) {
                  MessageListener listener = (MessageListener) l.elementAt(j);
                  listener.onMessage(item, null, k, 0);
               }
           }
        }
     }
  }

  /**
   * Ignores contacts with no id or no details. The blocked flag is passed as force, sorted is
   * false, and checkFavorites is true, so the status lists are always updated.
   */
  public final void updateItem(Contact item, byte starFlag) {

    String id = item.getId();
    if (null == id) {
      return;
    }
    String displayName = item.getDisplayName();
    byte status = item.getStatus();
    boolean blocked = item.isBlocked();

    if (!item.hasDetails()) {
      return;
    }

    applyUpdate(id, displayName, status, blocked,(byte) starFlag, false, true);
  }

  public final void applyUpdate(String id, String displayName, byte status, boolean force, byte starMark, boolean sorted, boolean checkFavorites) {

    updating = true;
    Contact item = null;
    int oldPos = 0;
    int newPos = 0;
    boolean stateFlag = false;
    item = (Contact) itemsById.get(id);
    if (item == null) {
      updating = false;
      return;
    }

    // Returns early only when status and display name are unchanged, force is false and starMark
    // is -1; any other starMark always goes ahead.
    if ( item.getStatus() == status && item.getDisplayName().equals(displayName) && !force) {
        if (starMark == -1) {
            updating = false;
            return;
        }
    }
    // starMark 1 sets starred and 2 sets favorite; any other value except -1 clears both, so 0
    // unstars and unfavorites.
    if (starMark != -1) {
        item.setStarred(starMark == 1);
        item.setFavorite(starMark == 2);
    }
    byte oldStatus = item.getStatus();
    // The contact is removed from the list that matches its old status, and stateFlag records that
    // it came from secondaryItems. oldPos is -1 if the contact was not found there.
    if (checkFavorites) {
      if (isActive(item.getStatus())) {
        if ( (oldPos = primaryItems.indexOf(item)) != -1) {
          primaryItems.removeElementAt(oldPos);
        }
      } else {
        stateFlag = true;
        if ( (oldPos = secondaryItems.indexOf(item)) != -1) {
          secondaryItems.removeElementAt(oldPos);
        }
      }
    }

    byte newStatus = status;
    // A status of -1 keeps the current one.
    if (newStatus == -1) {
      newStatus = item.getStatus();
    }
    item.setStatus(newStatus);
    if (displayName != null) {
      item.setDisplayName(displayName);
    }
    if (checkFavorites && item.isVisible()) {
      if (isActive(newStatus)) {
          newPos = insertSorted(primaryItems, item);
      } else {
          newPos = insertSorted(secondaryItems, item);
      }
    }
    String groups[] = item.getGroups();
    // Listeners are copied so that callbacks can add or remove listeners without disturbing this
    // loop.
    Vector listenersCopy = copyVector(this.listeners);
    for (int j = 0; j < groups.length; j++) {
      String key = (String) keyNames.get(groups[j]);

      // Every group of a visible item must already have a display name and a vector. If not, this
      // throws a NullPointerException.
      Vector v = (Vector)itemsByKey.get(key);
      int oldGroupPos = -1;
      int newGroupPos = -1;
      if (item.isVisible()) {
        // Each group position is found by removing and reinserting the contact; an invisible
        // contact reports -1 for both positions.
        if ((oldGroupPos = v.indexOf(item)) != -1) {
            v.removeElementAt(oldGroupPos);
        }
        newGroupPos = insertSorted(v, item);
      }
      // stateFlag is recomputed from its previous value for each group. With checkFavorites, the
      // first group gets true when old and new activity agree: active to active gives true ^ false
      // = true, and inactive to active gives true ^ true = false.
      stateFlag = isActive(item.getStatus()) ^ stateFlag;
      for (int k = 0; k < listenersCopy.size(); k++) {
         MessageListener listener = (MessageListener) listenersCopy.elementAt(k);
         listener.onMessageDetailed(item, key, stateFlag, oldPos, newPos, oldGroupPos, newGroupPos, oldStatus, sorted, checkFavorites);
      }
      // Only the first group's callback carries the new status-list position.
      newPos = -1;
    }

    updating = false;
  }
  
  /**
   * Closes each chat found by ChatController whose only member is this contact, tells listeners
   * through onMenu, and then removes the contact from every view. The status list searched is
   * chosen by the current status, and oldPos is the index in that list or -1.
   */
  public void removeItem(Contact item) {
      
    updating = true;
    String id = item.getId();

    Vector openedChats = ChatController.instance.findChats(item);
    
    for(int i=0; i<openedChats.size();i++) {
       ChatChannel chat = ((ChatChannel)openedChats.elementAt(i));
       Contact[] members = chat.getMembers();
       if (chat.hasMember(item) && members.length == 1) {
         ChatController.instance.closeChat(chat);
           Vector l = this.listeners;
         for(int j=0; j < l.size(); j++) {
            MessageListener listener = (MessageListener) l.elementAt(j);
            listener.onMenu(chat);
         }
       }
    }

    allItems.removeElement(item);
    int oldPos = -1;
    if (isActive(item.getStatus())) {
        oldPos = primaryItems.indexOf(item);
        primaryItems.removeElement(item);
    } else {
        oldPos = secondaryItems.indexOf(item);
        secondaryItems.removeElement(item);
    }

    itemsById.remove(id);

    String username = item.getUserName();

    if (null != username && !username.equals("")) {
      itemsByUserName.remove(username);
    }

    // Group callbacks are sent only for groups that have a display name and an existing vector.
    // onMessageCoded receives the status-list index, the group index (-1 if absent) and the
    // display name.
    synchronized(this.listeners) {
    String groups[] = item.getGroups();

    Vector l = this.listeners;
    for (int i = 0; i < groups.length; i++) {
       String pos2;
       Vector v2;
       if (( pos2 = (String) keyNames.get(groups[i])) != null && ((v2 = (Vector)itemsByKey.get(pos2)) != null)) {
          int pos1;
          if ((pos1 = v2.indexOf(item)) != -1) {
             v2.removeElement(item);
          }
          for (int j = 0; j < l.size(); j++) {
             MessageListener listener = (MessageListener) l.elementAt(j);
             listener.onMessageCoded(item, oldPos, pos1, pos2);
          }
          
          v2.size();
       }
    }
    }
    updating = false;
  }

  /**
   * A regular contact wins over an extra that has the same id.
   */
  public final Contact findById(String key) {
    Contact item = (Contact)this.itemsById.get(key);
    if (item == null) {
      item = (Contact)this.extraById.get(key);
    }
    return item;
  }

  /**
   * Looks up by id first and then by user name, and removes whichever match it returns; returns
   * null if neither map holds the key.
   */
  public final Contact takeExtra(String key) {
    Contact item;
    if (null != (item = (Contact)this.extraById.get(key))) {
      this.extraById.remove(key);
    } else if (null != (item = (Contact)this.extraByUserName.get(key))) {
      this.extraByUserName.remove(key);
    }
    return item;
  }

  public final Contact findExtraByName(String key) {
    Contact item = (Contact)this.extraByUserName.get(key);
    return item;
  }

  /**
   * The query is lowercased before the lookup, so only names stored in lowercase match; a null key
   * throws.
   */
  public final Contact findByUserName(String key) {
    Contact item = (Contact)itemsByUserName.get(key.toLowerCase());
    return item;
  }

  /**
   * Counts the group members whose status is not 6. A key with no vector, such as a group that
   * never had a visible member, throws NullPointerException here and in countAll.
   */
  public final int countActive(String key) {
     int count = 0;
     synchronized(this.itemsByKey) {
        Vector v = (Vector)this.itemsByKey.get(key);
        for(int i=0; i<v.size(); i++) {
           Contact item = (Contact)v.elementAt(i);
           if (item.getStatus() != 6) {
              count++;
           }
        }
     }
     return count;
  }

  public final int countAll(String key) {
      synchronized(this.itemsByKey) {
         Vector v = (Vector)this.itemsByKey.get(key);
         return v.size();
      }
  }

  /**
   * Returns the first contact in name order whose lowercased note equals key, or whose lowercased
   * user name equals key when the note is null or empty. The key itself is not lowercased here, so
   * a mixed-case key never matches.
   */
  public final Contact findByName(String key) {
    synchronized(allItems) {
       int size = allItems.size();
       for(int i=0; i<size; i++) {
          Contact item = (Contact)allItems.elementAt(i);
          if (item.getNote() != null && !item.getNote().equals("")) {
             if (item.getNote().toLowerCase().equals(key)) {
                return item;
             }
          } else {
             if (item.getUserName().toLowerCase().equals(key)) {
                return item;
             }
          }
       }
       return null;
    }
  }

  public final int getPrimaryCount() {
     return this.primaryItems.size();
  }

  public final int getSecondaryCount() {
     return this.secondaryItems.size();
  }
}
