/*
 * A focusable item that can also work as a toggle. FIRE on an enabled item calls activate. When
 * the item is toggleable, activate flips checked, then calls the listener's onItemAdded. setFocus
 * calls onItemRemoved instead. Changes to checked or to focus set needRepaint, which handleTouch
 * later clears when it reports a dirty area. paint and invalidate do nothing here, and the
 * preferred size is 0 by 0.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FocusableItem extends BaseComponent {
    /**
     * When true, activate flips checked before it notifies the listener.
     */
    protected boolean toggleable = false;
    /**
     * Side length in pixels of the square inner area, returned by both getInnerWidth and
     * getInnerHeight.
     */
    protected int size = 15;
    private ItemListener listener;
    protected boolean checked = false;
    /**
     * Set by setChecked and setFocus, and cleared only by handleTouch.
     */
    protected boolean needRepaint = false;
    public static Image focusIcon;
    public static Image normalIcon;
    public Image iconImage;
    public Image altImage;
    public int selectedIndex = -1;

    public final void setChecked(boolean checked) {
        this.checked = checked;
        this.needRepaint = true;
    }

    public final boolean isChecked() {
        return this.checked;
    }

    public final void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public boolean isFocused() {
        return this.focused;
    }

    public void setFocus(boolean focused) {
        this.focused = focused;
        this.needRepaint = true;
        if(this.listener != null) {
            // The listener is told of every focus change through onItemRemoved, whether focus was
            // gained or lost.
            this.listener.onItemRemoved(this);
        }
    }

    public FocusableItem() {
        this.align = 0;
    }

    public int getInnerHeight() {
        return this.size;
    }

    public int getInnerWidth() {
        return this.size;
    }

    public int getPreferredHeight(Widget widget) {
        return 0;
    }

    public int getPreferredWidth(Widget widget) {
        return 0;
    }

    public final void activate() {
        if(this.toggleable) {
            // setChecked also sets needRepaint, so a toggle is picked up by the next handleTouch.
            this.setChecked(!this.checked);
        }

        if(this.listener != null) {
            this.listener.onItemAdded(this);
        }

    }

    public boolean handleKey(int keyCode) {
        if(!this.enabled) {
            return false;
        } else {
            // The key code is mapped to a game action, so only FIRE activates the item and every
            // other key returns false.
            int gameAction = this.getGameAction(keyCode);
            if(gameAction == Canvas.FIRE) {
                this.activate();
                return true;
            } else {
                return false;
            }
        }
    }

    public void paint(Graphics graphics) {
    }

    public boolean handleTouch(Rect dirty, int x, int y) {
        // Returns true once for each pending repaint. It adds a band at (x, y) to dirty, as wide
        // as the available width and twice size high, so 30 pixels with the default size of 15.
        if(!this.needRepaint) {
            return false;
        } else {
            this.needRepaint = false;
            dirty.include(x, y, this.getAvailableWidth(), 2 * this.size);
            return true;
        }
    }

    public void invalidate() {
    }
}
