/*
 * Declares the component contract for sizing, painting, key and touch input, focus, child
 * attachment and dirty checks; preferred-size queries take another Widget.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Widget {
    void reset2();
    void attachChild(Widget child);
    int getWidth();
    boolean handleKey(int keyCode);
    void setFocus(boolean focused);
    int getInnerWidth();
    int getInnerHeight();
    int getPreferredWidth(Widget child);
    int getPreferredHeight(Widget child);
    void paint(Graphics g);
    void repaint();
    int getGameAction(int keyCode);
    boolean handleTouch(Rect size, int finalInnerW, int finalInnerH);
    void invalidate();
    boolean isDirty();
}
