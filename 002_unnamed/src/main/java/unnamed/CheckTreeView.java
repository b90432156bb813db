/*
 * Renders a scrollable list of top-level items and their children, with optional checkboxes or
 * radio-style selection, tree icons on expandable top-level rows and a scrollbar. Items live in
 * one flat Vector in display order, each child stored right after its parent, and rows whose
 * parent is collapsed are skipped when painting, counting and moving the selection. The key
 * handlers selectNext, selectPrevious, toggleExpanded and activateSelected change selection and
 * check states, and paint redraws from them. Once setOwner is called, a background thread repaints
 * every 300 ms through the last Graphics given to paint, so an overlong selected child label can
 * scroll back and forth.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckTreeView implements Runnable
{
   private int            wx                 = 0;
   private int            wy                 = 0;
   private int            width;
   private int            height;
   /**
    * These are indices into items, hidden rows included; paint moves the first/last visible window
    * so that selectedIndex stays on screen.
    */
   private int            selectedIndex      = 0;
   private int            firstVisibleIndex  = 0;
   private int            lastVisibleIndex   = 0;
   private boolean        showCheckboxes     = true;
   private boolean        radio              = false;
   /**
    * Id of the item shown as selected in radio mode; -1 until an item is added checked or is
    * activated.
    */
   private int            radioSelectedId    = -1;
   /**
    * Number of leading characters cut from the selected child's text by marqueeText; run adds
    * scrollDirection (+1 or -1) after each repaint.
    */
   private int            scrollPos          = 0;
   private Image          cbChecked;
   private Image          cbUnchecked;
   private Image          cbPartial;
   private Image          treeOpen;
   private Image          treeClosed;
   /**
    * updateParentState and activateSelected find a parent's children as the run of items directly
    * after it, so children must stay contiguous behind their parent.
    */
   private Vector         items              = null;
   private Hashtable      itemsById          = null;
   private BaseCanvas       owner              = null;
   /**
    * Last non-null Graphics handed to paint; the marquee thread paints through it and does nothing
    * until one has arrived.
    */
   private Graphics       graphics           = null;
   private boolean        running            = false;
   private int            scrollDirection    = 1;
   public Font            font               = null;

   /**
    * Bit 1 of style turns on checkboxes; bit 2 turns on radio mode, which also forces checkboxes,
    * so style 2 and style 3 behave the same.
    */
   public CheckTreeView(int ox, int oy, int width, int height, int style)
   {
      cbChecked = null;
      cbUnchecked = null;
      cbPartial = null;
      treeOpen = null;
      treeClosed = null;
      font                = TextUtils.fontPlain;
      this.wx = ox;
      this.wy = oy;
      this.width = width;
      this.height = height;
      items = new Vector(15);
      itemsById = new Hashtable(15);
      showCheckboxes = false;
      if((style & 1) == 1)
      {
         showCheckboxes = true;
      }
      if((style & 2) == 2)
      {
         radio = true;
         showCheckboxes = true;
      }
      else
      {
         radio = false;
      }
      // Images load in order; on the first failure the rest stay null and the error is logged.
      // Without cbChecked or cbUnchecked, paintCheckbox draws its own boxes.
      try
      {
         cbChecked = Image.createImage("/cb_checked.png");
         cbUnchecked = Image.createImage("/cb_unchecked.png");
         cbPartial = Image.createImage("/cb_partial.png");
         treeOpen = Image.createImage("/tree_open.png");
         treeClosed = Image.createImage("/tree_closed.png");
         return;
      }
      catch(Exception e)
      {
         DebugLog.remember(new StringBuffer().append("class 2::1 ").append(e).toString());
         return;
      }
   }

   /**
    * Starts the marquee thread only on the first call; running is set before start, so later calls
    * just swap the owner.
    */
   public final synchronized void setOwner(BaseCanvas c)
   {
      owner = c;
      if(!running)
      {
         running = true;
         Thread t;
         (t = new Thread(CheckTreeView.this)).start();
      }  
   }

   /**
    * Holds this object's monitor for the whole loop, but wait(300) releases it, so paint and the
    * other synchronized calls can run between ticks.
    */
   public final void run()
   {
      running = true;
      synchronized(this)
      {
         // wx + 20 is where a child's text starts when checkboxes are off; it serves as the
         // overflow test position.
         int x2 = wx + 20;
         try
         {
            while(running)
            {
               // Animates only while the owner is visible, not focused and has no repaint pending;
               // scrollPos moves only when the selected text overflows.
               if(owner != null && graphics != null && owner.visible && !((BaseCanvas)owner).focused && !((BaseCanvas)owner).repaintPending)
               {
                  if(getTextOverflow(((Item)items.elementAt(selectedIndex)).text, x2) > 0)
                  {
                     paint(graphics);
                     scrollPos += scrollDirection;
                  }
               }
               wait(300L);
            }
         }
         catch(InterruptedException e)
         {
         }  
      }
      running = false;
   }

   /**
    * Returns the selected item's expandable flag, not whether it is currently expanded.
    */
   public final boolean isSelectedExpanded()
   {
      Item item;
      if((item = (Item)items.elementAt(selectedIndex)) != null)
      {
         return item.expandable;
      }
      return false;
   }

   /**
    * Top-level items (parentId < 0) are appended with the given expandable flag; children are
    * always created non-expandable. Every path shown returns true.
    */
   public final boolean addItem(String text, boolean check, boolean expandable, int id, int parentId, Object data)
   {
      if(parentId < 0)
      {
         Item item = null;
         items.addElement(item = new Item(id, text, null, expandable, data));
         item.checkState = check ? Item.CHECKED : Item.UNCHECKED;
         itemsById.put(new Integer(id), item);
      }
      else
      {
         Item parentItem = (Item)itemsById.get(new Integer(parentId));
         int idx = items.indexOf(parentItem);
         Item item = null;
         item = new Item(id, text, parentItem, false, data);
         if(check)
         {
            item.checkState = 1;
         }
         else
         {
            item.checkState = 0;
         }
         if(idx == items.capacity())
         {
            items.addElement(item);
         }
         else
         {
            // A child goes right after its parent, so the most recently added child of a parent is
            // listed first: parent A with children added b then c gives the order A, c, b.
            items.insertElementAt(item, idx + 1);
         }
         // The parent's tri-state box is recomputed from its children each time one is added.
         updateParentState(parentItem);
      }
      // In radio mode the last item added checked becomes the radio selection.
      if(radio && check)
      {
         radioSelectedId = id;
      }
      return true;
   }

   /*************************************************************************/
   /*                                 PAINT                                 */
   /*************************************************************************/
   public final synchronized void paint(Graphics graphics)
   {
      Item item = null;
      if(graphics != null)
      {
         // Remembered for the marquee thread, which calls paint with it.
         this.graphics = graphics;
      }
      try
      {
         if(graphics == null)
         {
            return;
         }
         int realIndex = 0;
         int worldY = 0;
         worldY = wy;
         int rowHeight = font.getHeight();
         int effectiveHeight = height;
         int visibleRows = effectiveHeight / rowHeight;
         // Keeps the window around the selection: moving above it makes the selection the first
         // row; moving below it makes the selection the last row and walks back over visible items
         // to find the first.
         if(selectedIndex < firstVisibleIndex)
         {
            firstVisibleIndex = selectedIndex;
         }
         else if(selectedIndex > lastVisibleIndex)
         {
            lastVisibleIndex = selectedIndex;
            int count = 1;
            int idx = lastVisibleIndex;
            // Example: 5 rows fit and selection is at index 10 with all items visible; idx steps
            // 9, 8, 7, 6 while count reaches 5, so firstVisibleIndex becomes 6. Hidden children
            // are stepped over without counting.
            while(count < visibleRows && idx > 0)
            {
               if(isItemVisible((Item)items.elementAt(--idx)))
               {
                  count++;
               }
            }
            firstVisibleIndex = idx;
         }
         // Stops once the accumulated height reaches the view height; paintItem returns 0 for
         // hidden children, so they take no space.
         for(int i = firstVisibleIndex; worldY - wy < effectiveHeight && i < items.size(); i++)
         {
            item = (Item)items.elementAt(i);
            realIndex = items.indexOf(item);
            if(realIndex == selectedIndex)
            {
               worldY += paintItem(graphics, wx, worldY, item, true);
            }
            else
            {
               worldY += paintItem(graphics, wx, worldY, item, false);
            }
            // Only rows that fully fit update lastVisibleIndex, which the next paint and the
            // scrollbar rely on.
            if(worldY - wy <= effectiveHeight)
            {
               lastVisibleIndex = i;
            }
         }
         // The scrollbar appears only when more rows are showable than fit in the height.
         if(visibleRows < countVisibleFrom(0))
         {
            paintScrollbar(graphics);
         }
         return;
      }
      catch(Exception e)
      {
         DebugLog.remember(new StringBuffer().append("class 2::2 ").append(e).toString());
         return;
      }
   }

   private void paintScrollbar(Graphics graphics)
   {
      try
      {
         graphics.setColor(8421504);
         graphics.fillRect(wx + width - 3, wy, 4, height - 1);
         int rowsVis = height / graphics.getFont().getHeight();
         int totalItems = countVisibleFrom(0);
         // Thumb length is proportional to the share of rows on screen: height 101, 10 rows
         // fitting and 20 showable rows give 100 * 10 / 20 = 50 px.
         int barSize = (height - 1) * rowsVis / totalItems;
         int lastVisItems = countVisibleFrom(lastVisibleIndex + 1);
         // Thumb offset follows how many rows lie above the window: with 5 showable rows after
         // lastVisibleIndex, (101 - 50 - 1) * (20 - 5 - 10) / (20 - 10) = 25, so the thumb starts
         // at wy + 26.
         int barPosition = wy + 1 + (height - barSize - 1) * (totalItems - lastVisItems - rowsVis) / (totalItems - rowsVis);
         graphics.setColor(16777215);
         graphics.fillRect(wx + width - 3, barPosition, 4, barSize);
         return;
      }
      catch(Exception e)
      {
         DebugLog.remember(new StringBuffer().append("class 2::3 ").append(e).toString());
         return;
      }
   }

   /*************************************************************************/
   /*                              PAINT ITEM                               */
   /*************************************************************************/
   private int paintItem(Graphics graphics, int x, int y, Item item, boolean selected)
   {
      // Returns the vertical space the row took: one row height when drawn, 0 for a child whose
      // parent is collapsed.
      if(graphics == null || item == null)
      {
         return 0;
      }
      int rowHeight = 0;
      int dy2 = 0;
      int i = 0;
      rowHeight = font.getHeight();
      dy2 = y;
      i = 0;
      graphics.setFont(font);
      // A row that would cross the bottom edge is not drawn; with non-negative coordinates the
      // returned value pushes the caller's running y past the bottom, so its paint loop ends.
      if(dy2 + rowHeight > height + wy)
      {
         return dy2 + rowHeight;
      }
      // The grey highlight spans the full width and the text colour switches to white for the
      // selected row.
      if(selected)
      {
         graphics.setColor(8421504);
         graphics.fillRect(wx, dy2, width, rowHeight);
         graphics.setColor(16777215);
      }
      if(item.parent == null)
      {
         if(item.expandable)
         {
            x += i = paintTreeIcon(graphics, x, dy2, rowHeight, item.expanded);
         }
         if(showCheckboxes)
         {
            // For top-level rows radio mode ignores checkState and shows only the item whose id
            // matches radioSelectedId as checked.
            if(radio)
            {
               if(item.id == radioSelectedId)
               {
                  x += paintCheckbox(graphics, x, dy2, rowHeight, 1);
               }
               else
               {
                  x += paintCheckbox(graphics, x, dy2, rowHeight, 0);
               }
               x += 2;
            }
            else
            {
               x += paintCheckbox(graphics, x, dy2, rowHeight, item.checkState);
               x += 2;
            }
         }
         graphics.drawString(item.text, x, dy2, Graphics.TOP | Graphics.LEFT);
         dy2 += rowHeight;
      }
      else
      {
         // Children are indented 20 px and drawn only while their parent is expanded; otherwise
         // nothing is painted and dy2 stays at y.
         if(item.parent.expanded)
         {
            x += 20;
            if(showCheckboxes)
            {
               x += paintCheckbox(graphics, x, dy2, rowHeight, item.checkState);
               x += 2;
            }
            // Only the selected child gets the marquee; other rows are drawn whole.
            if(selected)
            {
               int overflow;
               if((overflow = getTextOverflow(item.text, x)) > 0)
               {
                  graphics.drawString(marqueeText(item.text, overflow), x, dy2, Graphics.TOP | Graphics.LEFT);
               }
               else
               {
                  graphics.drawString(item.text, x, dy2, Graphics.TOP | Graphics.LEFT);
               }
            }
            else
            {
               graphics.drawString(item.text, x, dy2, Graphics.TOP | Graphics.LEFT);
            }
            dy2 += rowHeight;
         }
      }
      return dy2 - (y);
   }

   // Advances the marquee offset, bouncing between 0 and maxScroll
   private String marqueeText(String text, int maxScroll)
   {
      // Clamps scrollPos into 0..maxScroll and reverses direction at each end. With 3 overflowing
      // characters, ticks show offsets 0, 1, 2, 3; then 4 clamps to 3 and turns back, and -1 later
      // clamps to 0 and turns forward.
      if(scrollPos < 0)
      {
         scrollDirection = 1;
         scrollPos = 0;
      }
      else 
      {
         if(scrollPos > maxScroll)
         {
            scrollDirection = -1;
            scrollPos = maxScroll;
         }
      }
      return text.substring(scrollPos);
   }

   // Number of characters that do not fit to the left of the scrollbar
   private int getTextOverflow(String text, int xPos)
   {
      int rightBorder = wx + width - 3;
      int strWidth = font.stringWidth(text);
      int overflow = 0;
      if(xPos + strWidth > rightBorder)
      {
         // Estimates by average character width: 150 px of text in 30 characters is 5 px each;
         // with 100 px left to the border, (150 - 100) / 5 = 10 characters overflow.
         int pixInChar = strWidth / text.length();
         overflow = (strWidth - (rightBorder - xPos)) / pixInChar;
      }
      return overflow;
   }

   private int paintCheckbox(Graphics graphics, int x, int y, int rowHeight, int state)
   {
      int size = 0;
      int offsetY = 0;
      // The image is centred vertically in the row and its width is returned so the caller can
      // advance x.
      if(cbChecked != null && cbUnchecked != null)
      {
         size = cbChecked.getWidth();
         offsetY = cbChecked.getHeight();
         if(state == 0)
         {
            graphics.drawImage(cbUnchecked, x, y + (rowHeight - offsetY) / 2, Graphics.TOP | Graphics.LEFT);
         }
         else
         {
            if(state == 1)
            {
               graphics.drawImage(cbChecked, x, y + (rowHeight - offsetY) / 2, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
               graphics.drawImage(cbPartial, x, y + (rowHeight - offsetY) / 2, Graphics.TOP | Graphics.LEFT);
            }
         }
      }
      else
      {
         // The fallback box is inset 3 px top and bottom; states 1 and 2 draw the same cross, so
         // partial looks like checked here.
         size = rowHeight - 6;
         graphics.drawRect(x, y + 3, size, size);
         if(state > 0)
         {
            graphics.drawLine(x, y + 3, x + size, y + 3 + size);
            graphics.drawLine(x, y + 3 + size, x + size, y + 3);
         }
      }
      return size;
   }

   private int paintTreeIcon(Graphics graphics, int x, int y, int rowHeight, boolean expanded)
   {
      int width = 0;
      if(expanded)
      {
         width = treeOpen.getWidth() + 1;
         // y is the row's midline. The width returned includes a 1px
         // gap.
         graphics.drawImage(treeOpen, x, y + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
      }
      else
      {
         width = treeClosed.getWidth() + 1;
         graphics.drawImage(treeClosed, x, y + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
      }
      return width;
   }

   /*************************************************************************/
   /*                               UTILITY                                 */
   /*************************************************************************/
   private int countVisibleFrom(int index)
   {
      // Counts items from index onward that are top-level or whose direct parent is expanded;
      // paint uses it for the total row count, paintScrollbar also for the rows below the window.
      int rows = 0;
      int r = 0;  
      Item item = null;
      try
      {
         if(items == null)
         {
            return 0;
         }
         for(r = index; r < items.size(); r++)
         {
            if((item = (Item)items.elementAt(r)).parent == null || item.parent.expanded)
            {
               rows++;
            }
         }
         return rows;
      }
      catch(Exception e)
      {
         DebugLog.remember(new StringBuffer().append("class 2::4 ").append(e).toString());
         return rows;
      }
   }

   /**
    * Walks up the whole parent chain, so an item is visible only if every ancestor is expanded.
    */
   private boolean isItemVisible(Item item)
   {
      if(item == null)
      {
         return false;
      }
      if(item.parent == null)
      {
         return true;
      }
      else
      {
         if(isItemVisible(item.parent) && item.parent.expanded)
         {
            return true;
         }
      }
      return false;
   }

   /*************************************************************************/
   /*                             SELECTION EVENTS                          */
   /*************************************************************************/
   public final void selectNext()
   {
      // Skips hidden items going down; past the end it wraps to index 0 and resets the window top.
      // Resetting scrollPos restarts the marquee on the new row.
      scrollPos = 0;
      do
      {
         selectedIndex++;
      }
      while(selectedIndex < items.size() && !isItemVisible((Item)items.elementAt(selectedIndex)));
      if(selectedIndex >= items.size())
      {
         selectedIndex = 0;
         firstVisibleIndex = 0;
      }
   }

   public final void selectPrevious()
   {
      // Steps back over hidden items, wrapping from 0 to the last index. On an empty list
      // elementAt(-1) throws and the exception is only logged.
      scrollPos = 0;
      try
      {
         do
         {
            selectedIndex--;
            if(selectedIndex < 0)
            {
               selectedIndex = items.size() - 1;
            }
         }
         while(!isItemVisible((Item)items.elementAt(selectedIndex)));
      }
      catch(Exception e)
      {
         DebugLog.remember(new StringBuffer().append("class 2::5 ").append(e).toString());
      }
   }

   /**
    * isAtFirst and isAtLast compare raw indices, not visible rows, so when the last stored item is
    * hidden, isAtLast is false on the last visible row.
    */
   public final boolean isAtFirst()
   {
      if(selectedIndex == 0)
      {
         return true;
      }
      return false;
   }

   public final boolean isAtLast()
   {
      if(selectedIndex == items.size() - 1)
      {
         return true;
      }
      return false;
   }

   /**
    * Flips expanded on the selected item whether or not it is expandable; its children appear or
    * vanish on the next paint.
    */
   public final void toggleExpanded()
   {
      Item item = null;
      try
      {
         if((item = (Item)items.elementAt(selectedIndex)).expanded)
         {
            item.expanded = false;
         }
         else
         {
            item.expanded = true;
         }
         return;
      }
      catch(Exception e)
      {
         DebugLog.remember(new StringBuffer().append("class 2::6 ").append(e).toString());
      }  
   }

   /**
    * In radio mode only radioSelectedId changes; otherwise the item's box cycles and the new state
    * is pushed down to its children and up to its parent.
    */
   public final void activateSelected()
   {
      Item item = null;
      try
      {
         item = (Item)items.elementAt(selectedIndex);
         if(radio)
         {
            radioSelectedId = item.id;
         }
         else
         {
            // A partial parent goes to unchecked, not checked, so a second press is needed to
            // check the whole group.
            switch(item.checkState)
            {
               case Item.UNCHECKED: item.checkState = Item.CHECKED; break;
               case Item.CHECKED:   item.checkState = Item.UNCHECKED; break;
               case Item.PARTIAL:   item.checkState = Item.UNCHECKED; break;
            }
            // Every item in the contiguous run of children after this one takes its new state.
            if(item.expandable)
            {
               int r = 0;
               Item childItem = null;
               r = selectedIndex + 1;
               while(r < items.size() && (childItem = (Item)items.elementAt(r)).parent == item)
               {
                  childItem.checkState = item.checkState;
                  r++;
               }
            }
         }
         // A toggled child makes its parent recompute checked, unchecked or partial.
         if(item.parent != null)
         {
            updateParentState(item.parent);
         }
         return;
      }
      catch(Exception e)
      {
         DebugLog.remember(new StringBuffer().append("class 2::7 ").append(e).toString());
      }  
   }

   /*************************************************************************/
   /*                              GETTERS                                  */
   /*************************************************************************/
   private Item findItemById(int id)
   {
      // Linear scan of items returning the first match; a negative id returns null without
      // scanning.
      Item item = null;
      Enumeration enumeration = null;
      if(items != null && id >= 0)
      {
         enumeration = items.elements();
         while(item == null && enumeration.hasMoreElements())
         {
            if((item = (Item)enumeration.nextElement()).id != id)
            {
               item = null;
            }
         }
      }
      return item;
   }
   
   public final int getSelectedId()
   {
      Item item;
      if((item = (Item)items.elementAt(selectedIndex)) != null)
      {
         return item.id;
      }
      return -1;
   }

   public final Object getItemData(int id)
   {
      Object data = null;
      Item item;
      if((item = findItemById(id)) != null)
      {
         data = item.data;
      }
      return data;
   }

   /**
    * Collects ids of fully checked items as decimal strings; partial parents and radioSelectedId
    * are not included.
    */
   public final Vector getCheckedIds()
   {
      Vector v = new Vector();
      Item item = null;
      for(int r = 0; r < items.size(); r++)
      {
         if((item = (Item)items.elementAt(r)).checkState == Item.CHECKED)
         {
            v.addElement(Integer.toString(item.id));
         }
      }
      return v;
   }

   /**
    * Scans the run of items right after parent that point to it; a PARTIAL child clears neither
    * flag. Example: children [checked, unchecked] clear both flags, so the parent becomes PARTIAL.
    */
   private void updateParentState(Item parent)
   {
      boolean allChecked = true;
      boolean allUnchecked = true;
      Item childItem = null;  
      int idx = items.indexOf(parent) + 1;
      while(idx < items.size() && (childItem = (Item)items.elementAt(idx)).parent == parent)
      {
         if(childItem.checkState == Item.UNCHECKED)
         {
            allChecked = false;
         }
         else
         {
            if(childItem.checkState == Item.CHECKED)
            {
               allUnchecked = false;
            }
         }
         idx++;
      }
      // With no children found, both flags stay true and the parent becomes CHECKED.
      if(allChecked)
      {
         parent.checkState = Item.CHECKED;
      }
      else
      {
         if(allUnchecked)
         {
            parent.checkState = Item.UNCHECKED;
         }
         else
         {
            parent.checkState = Item.PARTIAL;
         }
      }
   }

   /**
    * One row of the list; parent is null for top-level rows.
    */
   private static final class Item
   {
      public static final int UNCHECKED = 0;
      public static final int CHECKED   = 1;
      public static final int PARTIAL   = 2;
      int     id;
      String  text;
      Item    parent;
      Object  data;
      boolean expandable;
      /**
       * New items start expanded, so a group shows its children until toggled.
       */
      boolean expanded    = true;
      int     checkState  = UNCHECKED;

      Item(int id, String text, Item parent, boolean expandable, Object d)
      {
         this.id = id;
         this.text = text;
         this.parent = parent;
         this.expandable = expandable;
         data = d;
      }
   }
}
