/*
 * Draws one fixed-height list row: a leading image or sprite frame taken from the first entry of
 * its content vector, then the string at index 1, cut short with an ellipsis to fit the available
 * width. Key handling and expansion state are passed to an owner widget set through setContent,
 * and most DisplayItem setters do nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTextItem extends BaseComponent implements DisplayItem {

  /**
   * Padding used around the icon and text; itemHeight counts four of these margins.
   */
  private static int margin = 3;

  /**
   * These hold TextFonts size constants that choose the font for drawing and for height; the
   * selected one is used only while selected is true.
   */
  private static Integer normalColor = TextFonts.SIZE_SMALL_BOLD;
  private static Integer selectedColor = TextFonts.SIZE_SMALL_PLAIN;
  private static Integer highlightColor2 = TextFonts.SIZE_SMALL_BOLD;

  private Widget owner = null;
  private boolean selected = false;
  private Vector content = null;
  private int backgroundColor;
  private static int itemHeight;

  /**
   * Both parameters are unused; the row starts unselected, with the fill colour used when focused
   * set here.
   */
  public ImageTextItem(boolean toggleOnSelect, int maxWidth) {
     this.selected = false;
     this.backgroundColor =  0xbad5ee;
  }

  public final void setFocus(boolean focus) {
     this.focused = focus;
  }

  /**
   * Reports the owner's checked state only when the owner is an IconTextItem; otherwise returns
   * false.
   */
  public final boolean isExpanded() {
     if (this.owner != null) {
        if (this.owner instanceof IconTextItem) {
           return ((IconTextItem)this.owner).isChecked();
        }
     }
     return false;
  }

  public final void toggle() {
     if (this.owner != null) {
        if (this.owner instanceof IconTextItem) {
           ((IconTextItem)this.owner).refreshIfActive();
        }
     }
  }

  public final void setContent(Widget w) {
    this.owner = w;
    // This item also becomes the new owner's parent, so passing null throws.
    this.owner.attachChild(this);
  }

  public final Widget getContent() {
     return this.owner;
  }

  public final void setChildren(Vector v) {
  }

  public final void setEntries(Vector v) {
    this.content = v;
  }

  public final Vector getEntries() {
    return this.content;
  }

  public final void setImage(Image img) {
  }
  /**
   * A disabled row returns false at once; an enabled row passes the key to its owner, or returns
   * false if it has none.
   */
  public final boolean handleKey(int direction) {
    if (!this.enabled) return false;
    if (this.owner != null) {
      return this.owner.handleKey(direction);
    } else {
      return false;
    }
  }

  public final int getInnerHeight() {
    return itemHeight;
  }

  public final int getInnerWidth() {
     int availableWidth = getAvailableWidth();
     return availableWidth;
  }

  public final int getPreferredHeight(Widget parent) {
     return 0;
  }

  public final int getPreferredWidth(Widget parent) {
     return 0;
  }

  /**
   * content must hold at least two elements, with the title String at index 1. The first element
   * may be an Image or a ByteIndex sprite; anything else draws no icon.
   */
  public final void paint(Graphics g) {
     Integer color = (this.selected?this.selectedColor:this.normalColor);
     int h = (this.selected ?TextFonts.fontHeight(this.selectedColor):TextFonts.fontHeight(this.normalColor));
     int i = this.itemHeight;
     int j = getAvailableWidth();
     if (this.focused) {
         g.setColor(this.backgroundColor);
         g.fillRect(0,0, j, i);
     }
     int x = margin;
     g.setColor(0);
     Object obj = this.content.firstElement();
     if (obj instanceof Image) {
        Image img = (Image)obj;
        int imgHeight = img.getHeight();
        int diff = 0;
        // Centres the image against the font height: with h=14 and a 10-pixel image, diff is 2 and
        // the image top sits at y=2.
        if (h > imgHeight) {
          diff = (h - imgHeight)>>1;
        }
        // The x offset of -3 cancels the leading margin, so images sit flush at the left edge.
        g.drawImage(img, x-3, 4-diff, Graphics.TOP | Graphics.LEFT);
        x += img.getWidth() + ImageTextItem.margin;
     } else if (obj instanceof  ByteIndex) {
         ByteIndex bi = (ByteIndex)obj;
         int w = SpriteRegistry.getFrameWidth(bi.code);
         int sh = SpriteRegistry.getFrameHeight(bi.code);
         if (h > sh) {
            sh = (h - sh)>>1;
         } else {
            sh = 0;
         }
         SpriteRegistry.drawFrame(g, bi, x, 4+sh);
         x += w + margin;
     } 

     char title[] = ((String)this.content.elementAt(1)).toCharArray();
     // Width left for the title after the icon and two margins: with j=120 and x=21, maxwidth is
     // (120 - 24) - 3 = 93.
     int maxwidth = (j - (x + margin)) - margin;

     TextFonts.drawLine(title, TextFonts.ELLIPSIS_CHARS, g, x, 1+margin+1, maxwidth, color);
  }

  public final boolean updateState(boolean b, String s) {
     return false;
  }

  public final String getText() {
     return null;
  }

  public final void setText(String s) {
  }

  public final void setSelected(boolean selected) {
  }

  public final void setVisible(boolean visible) {
  }

  public final boolean isVisible() {
     return true;
  }

  public final void invalidate() {
  }

  public final void setIcon(ByteIndex bi) {
  }

  static {
    // itemHeight is fixed once for the class: four margins plus the height of the selected font,
    // so a 14-pixel font gives 12 + 14 = 26.
    int norm = TextFonts.fontHeight(normalColor);
    itemHeight = ImageTextItem.margin*4 + TextFonts.fontHeight(selectedColor);
    int high = TextFonts.fontHeight(highlightColor2);
  }
}
