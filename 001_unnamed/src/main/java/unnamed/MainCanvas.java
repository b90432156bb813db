/*
 * Full-screen root canvas that routes key and touch input to an active screen widget, an optional
 * overlay component and a soft-key menu, and keeps the current screen size for them. One instance
 * is created when the class loads. start() sets up the back buffer and launches a RenderLoop and a
 * QueueWorker thread, each given this canvas; the static accessors at the end expose private state
 * to other classes of the package. Repaint requests, queued sizes and handled keys are signalled
 * by notifyAll on lock, and beginBusy/endBusy keep a counter under the same monitor around work on
 * the widgets. Key auto-repeat state is signalled through keyLock.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Widget {
   /**
    * Soft key code, assigned -6 by the constructor and compared in handleGameKey.
    */
   private static int softKeyLeft;
   /**
    * Auto-repeat timing: keyPressed sets repeatDelay to 1 and repeatCount to 5, and both are read
    * and decremented through the static accessors below.
    */
   private int repeatDelay;
   private int repeatCount;
   public Widget currentScreen;
   /**
    * Monitor notified each time auto-repeat starts and when the held key is released.
    */
   private Object keyLock;
   public Graphics backBuffer;
   private boolean firstShow;
   /**
    * Key whose auto-repeat is active; only a release of this exact code stops it.
    */
   private int heldKey;
   public static volatile MainCanvas instance;
   public boolean restrictKeys;
   /**
    * Three quarters of the width, e.g. 240 gives 180; recomputed by setSize and updateSize.
    */
   private int menuWidth;
   /**
    * Overlay such as a ComboBox or the open MenuList; while non-null it takes keys ahead of
    * currentScreen.
    */
   protected BaseComponent currentDisplay;
   protected boolean paused;
   /** Set when the whole back buffer must be drawn on the next render pass. */
   boolean drawPending;
   protected boolean needsRepaint;
   protected Integer fontObj;
   /**
    * Soft-key menu; gets soft keys and numeric keys and is shown as the overlay by the right soft
    * key.
    */
   public MenuList gameState;
   /**
    * Used here only as a monitor: waiters are woken with notifyAll and busyCount is changed under
    * it.
    */
   protected final Rect lock;
   /**
    * Stays -1 until a size is known.
    */
   private int lastWidth;
   private int lastHeight;
   protected int fontHeight;
   /**
    * int[2] width/height pairs queued by sizeChanged.
    */
   protected Vector pendingSizes;
   private boolean keyHeld;
   private static int softKeyRight;
   /**
    * Nesting depth of beginBusy calls; each must be matched by an endBusy.
    */
   private int busyCount;

   public final void reset2() {
      // The flag is set before the wake-up so a woken thread already sees the repaint request.
      this.needsRepaint = true;
      synchronized(this.lock) {
         this.lock.notifyAll();
      }
   }

   public final int getMenuWidth() {
      return this.menuWidth;
   }

   public final int getMenuHeight() {
      // Three quarters of the preferred height, e.g. 320 tall with a 14-pixel font gives 304 and
      // then 228.
      return this.getPreferredHeight((Widget)null) * 3 >> 2;
   }

   public final int getGameAction(int keyCode) {
      return super.getGameAction(keyCode);
   }

   public final void sizeChanged(int width, int height) {
      // Only a size different from the last applied one is queued; setSize later applies it and
      // updates lastWidth and lastHeight.
      if(width != this.lastWidth || height != this.lastHeight) {
         this.pendingSizes.addElement(new int[]{width, height});
         synchronized(this.lock) {
            this.lock.notifyAll();
         }
      }
   }

   public final void setSize(int width, int height) {
      // Applies a new size: cached layouts are invalidated, any open overlay is closed and a held
      // key is released so auto-repeat does not continue across the change.
      this.lastWidth = width;
      this.lastHeight = height;
      this.menuWidth = this.lastWidth * 3 >> 2;
      if(this.currentScreen != null) {
         this.currentScreen.invalidate();
      }

      if(this.gameState != null) {
         this.gameState.invalidate();
      }

      if(this.currentDisplay != null) {
         // Failures while closing the overlay are ignored so the rest of the size change still
         // runs.
         try {
            // A ComboBox is reset and the MenuList is put into state 2, the same state the right
            // soft key uses to close it, before the overlay is dropped.
            if(this.currentDisplay instanceof ComboBox) {
               ((ComboBox)this.currentDisplay).reset();
            } else if(this.currentDisplay instanceof MenuList) {
               ((MenuList)this.currentDisplay).setState(2);
            }

            this.currentDisplay.invalidate();
            this.setDisplay((BaseComponent)null);
         } catch (Throwable e) {
         }
      }

      if(this.keyHeld) {
         this.keyReleased(this.heldKey);
      }

      this.needsRepaint = true;
   }

   protected final void showNotify() {
      synchronized(this.lock) {
         this.needsRepaint = true;
         // Full-screen mode can change the canvas size, so updateSize afterwards reads the new
         // dimensions.
         this.setFullScreenMode(true);
         if(this.firstShow) {
            this.updateSize();
         }

         this.firstShow = true;
         // A held key is released so auto-repeat does not carry over the hide and show.
         if(this.keyHeld) {
            this.keyReleased(this.heldKey);
         }

         this.lock.notifyAll();
      }
   }

   protected final void hideNotify() {
      // Stops auto-repeat while the canvas is hidden.
      if(this.keyHeld) {
         this.keyReleased(this.heldKey);
      }

   }

   public final void beginBusy() {
      synchronized(this.lock) {
         // The counter is read from other classes through getBusyCount.
         ++this.busyCount;
      }
   }

   public final void endBusy() {
      synchronized(this.lock) {
         --this.busyCount;
      }
   }

   public final void setDisplay(BaseComponent display) {
      synchronized(this.lock) {
         // The overlay is swapped under lock; reset2 then flags a repaint and wakes waiters.
         this.currentDisplay = display;
      }

      this.reset2();
   }

   public final boolean handleTouch(Rect area, int x, int y) {
      // The non-short-circuit | lets the overlay see the touch even when the screen handled it;
      // currentScreen must already be set.
      return this.currentScreen.handleTouch(area, x, y) | (this.currentDisplay == null?false:this.currentDisplay.handleTouch(area, x, y));
   }

   public MainCanvas() {
      // Passing false to GameCanvas keeps key events delivered to keyPressed and keyReleased.
      super(false);
      this.lock = new Rect(0, 0, 0, 0);
      this.paused = false;
      this.firstShow = true;
      this.restrictKeys = false;
      this.keyLock = new Object();
      this.busyCount = 0;
      this.lastWidth = -1;
      this.lastHeight = -1;
      this.pendingSizes = new Vector();
      this.keyHeld = false;
      this.gameState = null;
      // The static soft-key codes are written here, and the static initializer runs this
      // constructor once.
      softKeyLeft = -6;
      softKeyRight = -7;
   }

   public final void start() {
      Image.createImage(this.lastWidth, this.lastHeight);
      // This font's line height is what getPreferredHeight keeps free.
      this.fontObj = TextFonts.SIZE_SMALL_PLAIN;
      this.fontHeight = TextFonts.fontHeight(this.fontObj);
      // attachChild draws into backBuffer at once, so it is set here and not only by the render thread.
      this.backBuffer = this.getGraphics();
      (new Thread(new RenderLoop(this))).start();
      (new Thread(new QueueWorker(this))).start();
   }

   public final void attachChild(Widget screen) {
      // Clears the whole back buffer to white, lets the screen attach itself to this canvas, drops
      // any overlay and flags a repaint, all inside a busy bracket.
      this.beginBusy();
      this.backBuffer.setColor(255, 255, 255);
      this.backBuffer.fillRect(0, 0, this.lastWidth, this.lastHeight);
      screen.attachChild(this);
      this.currentScreen = screen;
      this.currentDisplay = null;
      this.needsRepaint = true;
      this.endBusy();
   }

   public final int getWidth2() {
      return this.lastWidth;
   }

   /** MailScreen's name for attachChild. */
   public final void setScreen(Widget screen) {
      this.attachChild(screen);
   }

   public final int getFullWidth() {
      return this.lastWidth;
   }

   public final int getHeight2() {
      return this.lastHeight;
   }

   public final void keyPressed(int keyCode) {
      // While auto-repeat is active, a new press only ends it and is otherwise dropped.
      if(this.keyHeld) {
         this.keyHeld = false;
      } else {
         // Some handsets report extra key codes that must be ignored
         if(PlatformInfo.getInstance().isModel("w580") || PlatformInfo.getInstance().isModel("t715") || PlatformInfo.getInstance().isModel("s500i") || PlatformInfo.getInstance().isModel("w705a")) {
            if(keyCode == -44 || keyCode == -43) {
               return;
            }
         } else if(PlatformInfo.getInstance().isModel("c510") && (keyCode == -34 || keyCode == -35)) {
            return;
         }

         int gameAction;
         // getGameAction can throw for a code with no mapping; that key then goes straight to
         // handleKey, with no soft-key handling and no auto-repeat.
         try {
            gameAction = this.getGameAction(keyCode);
         } catch (Exception e) {
            this.handleKey(keyCode);
            return;
         }

         if(this.restrictKeys) {
            // In restricted mode only UP and DOWN get through.
            if(gameAction != UP && gameAction != DOWN) {
               return;
            }

            // Soft keys and numeric keys consumed by handleGameKey are not passed on.
            if(this.handleGameKey(keyCode)) {
               return;
            }
         } else if(this.handleGameKey(keyCode)) {
            return;
         }

         // Remaining keys go to the overlay, or to the screen when none is open.
         this.handleKey(keyCode);
         // Every key except FIRE with a non-positive code starts auto-repeat, which is never
         // started on "kf755".
         if(gameAction != FIRE || gameAction == FIRE && keyCode > 0) {
            this.heldKey = keyCode;
            if(!PlatformInfo.getInstance().isModel("kf755")) {
               // These values are later read through getRepeatCount and getRepeatDelay; notify
               // wakes one thread waiting on keyLock.
               this.repeatCount = 5;
               this.repeatDelay = 1;
               this.keyHeld = true;
               synchronized(this.keyLock) {
                  this.keyLock.notify();
               }

            }
         }
      }
   }

   public final void keyReleased(int keyCode) {
      // Releases of other keys are ignored, so the repeat continues until the held key itself is
      // released.
      if(keyCode == this.heldKey) {
         this.keyHeld = false;
         synchronized(this.keyLock) {
            this.keyLock.notify();
         }
      }
   }

   // Handles soft keys and numeric keys; returns true when the key was consumed.
   private boolean handleGameKey(int keyCode) {
      // The left soft key is always consumed, but fires only when no overlay is open and the menu
      // has a visible left item.
      if(keyCode == softKeyLeft) {
         if(this.currentDisplay == null && this.gameState != null && this.gameState.leftItem != null && this.gameState.leftVisible) {
            this.gameState.fireLeftAction();
         }

         return true;
      } else if(keyCode == softKeyRight) {
         // The right soft key is consumed even when there is no menu.
         if(this.gameState != null) {
            if(this.gameState.rightItem != null) {
               if(this.gameState.rightVisible && this.currentDisplay == null) {
                  this.gameState.fireRightAction();
               }

               return true;
            }

            // With no right item the key toggles the menu: an open overlay is closed with state 2;
            // otherwise, unless every item is hidden, the menu opens in state 1 anchored at the
            // bottom-right corner and becomes the overlay.
            if(this.currentDisplay != null) {
               this.beginBusy();
               this.gameState.setState(2);
               this.endBusy();
            } else {
               if(this.gameState.allItemsHidden()) {
                  return true;
               }

               this.beginBusy();
               this.gameState.setState(1);
               this.gameState.anchorX = this.lastWidth;
               this.gameState.anchorY = this.lastHeight;
               this.endBusy();
               this.setDisplay(this.gameState);
            }
         }

         return true;
      } else {
         boolean allowed = true;
         // A MessageBox screen that reports dirty keeps numeric keys away from the menu.
         if(this.currentScreen instanceof MessageBox) {
            allowed = !this.currentScreen.isDirty();
         }

         if(this.gameState != null && allowed) {
            this.beginBusy();

            try {
               // Codes 48 to 57 are the MIDP KEY_NUM0 to KEY_NUM9 and map to 0 to 9; '*' (42) maps
               // to 10 and '#' (35) to 11. Any other code leaves the switch, endBusy runs in
               // finally and false is returned.
               switch(keyCode) {
               case 48:
                  return this.gameState.dispatchKey((byte)0);
               case 49:
                  return this.gameState.dispatchKey((byte)1);
               case 50:
                  return this.gameState.dispatchKey((byte)2);
               case 51:
                  return this.gameState.dispatchKey((byte)3);
               case 52:
                  return this.gameState.dispatchKey((byte)4);
               case 53:
                  return this.gameState.dispatchKey((byte)5);
               case 54:
                  return this.gameState.dispatchKey((byte)6);
               case 55:
                  return this.gameState.dispatchKey((byte)7);
               case 56:
                  return this.gameState.dispatchKey((byte)8);
               case 57:
                  return this.gameState.dispatchKey((byte)9);
               case 35:
                  return this.gameState.dispatchKey((byte)11);
               case 42:
                  return this.gameState.dispatchKey((byte)10);
               }
            } finally {
               this.endBusy();
            }

         }

         return false;
      }
   }

   public final void keyRepeated(int keyCode) {
      // In restricted mode only UP and DOWN repeats reach the superclass.
      if(!this.restrictKeys || this.getGameAction(keyCode) == UP || this.getGameAction(keyCode) == DOWN) {
         super.keyRepeated(keyCode);
      }
   }

   public final boolean handleKey(int keyCode) {
      // In restricted mode keys other than UP and DOWN are rejected before reaching any widget.
      if(this.restrictKeys && this.getGameAction(keyCode) != UP && this.getGameAction(keyCode) != DOWN) {
         return false;
      } else {
         boolean handled = false;
         this.beginBusy();

         try {
            // An exception from the widget leaves handled false, and waiters are woken only when
            // the key was handled.
            handled = this.currentDisplay == null?this.currentScreen.handleKey(keyCode):this.currentDisplay.handleKey(keyCode);
         } catch (Throwable e) {
         } finally {
            this.endBusy();
         }

         if(handled) {
            synchronized(this.lock) {
               this.lock.notifyAll();
            }
         }

         return handled;
      }
   }

   public final void setFocus(boolean focused) {
   }

   public final int getInnerHeight() {
      return 0;
   }

   public final int getInnerWidth() {
      return 0;
   }

   public final int getPreferredHeight(Widget child) {
      // One text line plus 2 pixels is kept free, e.g. 320 - (14 + 2) = 304.
      return this.lastHeight - (this.fontHeight + 2);
   }

   public final int getPreferredWidth(Widget child) {
      return this.lastWidth;
   }

   public final void invalidate() {
   }

   public final void updateSize() {
      // Reads the real canvas size from GameCanvas rather than the cached values returned by
      // getWidth2 and getHeight2.
      this.lastWidth = super.getWidth();
      this.lastHeight = super.getHeight();
      this.menuWidth = this.lastWidth * 3 >> 2;
      this.sizeChanged(this.lastWidth, this.lastHeight);
   }

   public final boolean isDirty() {
      return false;
   }

   static Graphics getGraphicsOf(MainCanvas canvas) {
      return canvas.getGraphics();
   }

   static int getBusyCount(MainCanvas canvas) {
      return canvas.busyCount;
   }

   static int getLastWidth(MainCanvas canvas) {
      return canvas.lastWidth;
   }

   static int getLastHeight(MainCanvas canvas) {
      return canvas.lastHeight;
   }

   static boolean isStopped(MainCanvas canvas) {
      return false;
   }

   static Object getKeyLock(MainCanvas canvas) {
      return canvas.keyLock;
   }

   static boolean isKeyHeld(MainCanvas canvas) {
      return canvas.keyHeld;
   }

   static int getRepeatCount(MainCanvas canvas) {
      return canvas.repeatCount;
   }

   static int decrementRepeatCount(MainCanvas canvas) {
      // Post-decrement returns the old value, e.g. a count of 5 returns 5 and leaves 4.
      return canvas.repeatCount--;
   }

   static int getRepeatDelay(MainCanvas canvas) {
      return canvas.repeatDelay;
   }

   static int decrementRepeatDelay(MainCanvas canvas) {
      // Also returns the value before the decrement, e.g. 1 returns 1 and leaves 0.
      return canvas.repeatDelay--;
   }

   static int getHeldKey(MainCanvas canvas) {
      return canvas.heldKey;
   }

   // Always resets the repeat delay to 1, whatever value is passed.
   static int setRepeatDelay(MainCanvas canvas, int delay) {
      canvas.repeatDelay = 1;
      return 1;
   }

   static {
      // Created at class load, so instance is set before any code reads it.
      instance = new MainCanvas();
   }
}
