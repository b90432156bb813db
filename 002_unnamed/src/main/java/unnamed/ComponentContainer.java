/*
 * Keeps an ordered array of BaseCanvas children with no duplicates, growing it four slots at a
 * time, and paints the visible ones with the graphics origin and clip adjusted. Adding a child
 * first removes any existing entry for it, then inserts it. Painting runs from the last index to
 * the first, so index 0 is drawn last, over the others, and the caller's clip and translation are
 * restored afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ComponentContainer
{
   private int count;
   private BaseCanvas[] children;
   private int clipX;
   private int clipY;
   private int clipWidth;
   private int clipHeight;

   public ComponentContainer()
   {
      children = new BaseCanvas[4];
      setClipBounds(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
   }
   
   public final void addComponent(BaseCanvas c)
   {
      removeComponent(c);
      insertChild(c, count);
   }
   
   public final void addComponentAt(BaseCanvas c, int index)
   {
      // The index is checked before removal; if c is already present, removal shrinks the count by
      // one, so index == count is refused. Three children including c with index 3 throws.
      if(index < 0 || index > count || containsComponent(c) && index >= count)
      {
         throw new IndexOutOfBoundsException();
      }
      else
      {
         removeComponent(c);
         insertChild(c, index);
         return;
      }
   }
   
   public final void paintChildren(Graphics graphics, int tx, int ty)
   {
      int sx = graphics.getClipX();
      int sy = graphics.getClipY();
      int sw = graphics.getClipWidth();
      int sh = graphics.getClipHeight();
      // Moves the origin to (tx, ty) less the clip origin, then narrows the clip to the
      // container's bounds, which the constructor sets to cover everything.
      graphics.translate(tx - clipX, ty - clipY);
      graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
      int i = count;
      while(--i >= 0)
      {
         BaseCanvas c;
         if((c = children[i]).visible)
         {
            c.paint(graphics);
         }
      }
      // Translation is undone before the saved clip is set back, so the clip is again in the
      // caller's coordinates.
      graphics.translate(-tx + clipX, -ty + clipY);
      graphics.setClip(sx, sy, sw, sh);
   }
   
   private void setClipBounds(int x, int y, int w, int h)
   {
      if(w < 0 || h < 0)
      {
         throw new IllegalArgumentException();
      }
      else
      {
         clipX = x;
         clipY = y;
         clipWidth = w;
         clipHeight = h;
         return;
      }
   }

   private void insertChild(BaseCanvas c, int index)
   {
      if(count == children.length) 
      {
         // When full, a new array four slots larger takes the old items, then the tail from index
         // is copied one slot right; slot index is overwritten below. Count 4, index 1 gives
         // old[0], c, old[1], old[2], old[3].
         BaseCanvas[] tmp = new BaseCanvas[count + 4];
         System.arraycopy(children, 0, tmp, 0, count);  // copy array
         System.arraycopy(children, index, tmp, index + 1, count - index);
         children = tmp;
      }
      else 
      {
         // shift subarray to the right
         System.arraycopy(children, index, children, index + 1, count - index);
      }
      // insert the new item
      children[index] = c;
      // count the inserted item
      count++;
   }
   
   private void removeComponent(BaseCanvas c)
   {
      if(c == null) 
      {
         throw new NullPointerException();
      }
      // Scans from the end so removeAt shifting later items down does not skip entries.
      for(int i = count; --i >= 0;) 
      {
         if(children[i] == c) 
         {
            removeAt(i);
         }
      }
   }

   private boolean containsComponent(BaseCanvas c)
   {
      if(c == null)
      {
         return false;
      }
      else
      {
         for(int i = count; --i >= 0;) 
         {
            if(children[i] == c) 
            {
               return true;
            }
         }
         return false;
      }
   }

   private void removeAt(int index)
   {
      // shift subarray to the left
      System.arraycopy(children, index + 1, children, index, count - index - 1);
      // dispose last item
      children[--count] = null;
   }
}
