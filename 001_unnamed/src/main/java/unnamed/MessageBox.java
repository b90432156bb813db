/*
 * Draws a framed header above an embedded child widget and forwards input to that child. There are
 * two layouts. The compact one builds its frame from TitledContainer and ScrollableItemList
 * images, with an optional centred icon, title row and badge. The standard one tiles tileImage,
 * mirrors topBar and shows menuIcon with text, an optional suffix, sprite items with a label, and
 * closeImage. layout sets contentY to the header height, and paint extends it by the optional
 * IconTextItem2 menu strip; the child is painted, and touches are passed on, shifted by contentY.
 * Repainting is split: dirty redraws the header, painted redraws the child, and reset2 sets both.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox extends BaseComponent {
    /**
     * Sprite drawn under the header text in the standard layout; its code selects the frame size
     * in SpriteRegistry.
     */
    public ByteIndex primaryItem;
   /**
    * Receives onProgress2(3) from invalidate.
    */
   public ProgressListener controller;
   /**
    * x of the header text area; -1 means it is recomputed on the next standard paint.
    */
   private int textX;
   public Image closeImage;
   /**
    * Height of the compact title row, and the standard header height when topBar is null.
    */
   private int rowHeight;
   /**
    * y where the child starts: the header height from layout, plus the menu strip once paint has
    * run.
    */
   private int contentY;
   private char[] titleChars;
   public Widget screen;
   private IconTextItem2 menu;
   /**
    * The header must be redrawn on the next paint.
    */
   private boolean dirty;
   public Image topBar;
   private char[] labelChars;
   public Image extraImage2;
   public Image extraImage1;
   private char[] textChars;
   /**
    * Selects the compact branch in layout and paint.
    */
   private boolean compact;
   public Image tileImage;
   /**
    * x of closeImage; -1 means it is recomputed on the next standard paint.
    */
   private int closeX;
   private Image iconImage;
   public ByteIndex secondaryItem;
   private Image badgeImage;
   private char[] suffixChars;
   /**
    * The child must be redrawn on the next paint.
    */
   private boolean painted;
   /**
    * Small plain font shared by every instance for header text.
    */
   private static Integer font;
   public Image menuIcon;

   public MessageBox() {
      super();
      this.contentY = 0;
      this.rowHeight = 45;
      this.suffixChars = null;
      this.dirty = true;
      this.painted = true;
      this.compact = false;
      this.menu = new IconTextItem2(false);
      this.closeX = -1;
      this.textX = -1;
      // With compact off and topBar still null, layout gives contentY = rowHeight = 45.
      this.layout();
   }

   public MessageBox(boolean compactMode) {
      super();
      this.contentY = 0;
      this.rowHeight = 45;
      this.suffixChars = null;
      this.dirty = true;
      this.painted = true;
      this.compact = false;
      this.menu = new IconTextItem2(false);
      this.closeX = -1;
      this.textX = -1;
      // The compact layout reads TitledContainer.barImage, which must already be loaded before
      // this runs.
      this.compact = true;
      this.layout();
   }

   public final void setMenu(IconTextItem2 menu) {
      this.menu = menu;
   }

   // Computes the y offset at which the embedded screen starts.
   private void layout() {
      // Compact: icon height + bar height + 1, plus rowHeight when there is a title, e.g. an icon
      // of 20 and a bar of 10 give 31, or 76 with a title. Standard: the topBar height, or 45
      // without one.
      int top;
      if (this.compact) {
         top = (this.iconImage != null?this.iconImage.getHeight():0) + TitledContainer.barImage.getHeight() + 1;
         if(this.titleChars != null) {
            top += this.rowHeight;
         }
      } else {
         top = this.topBar != null?this.topBar.getHeight():this.rowHeight;
      }

      this.contentY = top;
   }

   public final void setLabel(String label) {
      // A null label keeps the previous one; setText does the same, while setSuffix clears on
      // null.
      if(label != null) {
         this.labelChars = label.toCharArray();
      }

   }

   public final void setText(String text) {
      if(text != null) {
         this.textChars = text.toCharArray();
      }

   }

   public final void setSuffix(String suffix) {
      if(suffix != null) {
         this.suffixChars = suffix.toCharArray();
      } else {
         this.suffixChars = null;
      }

   }

   public final void setIcons(Image icon, String title, Image badge) {
      this.iconImage = icon;
      this.titleChars = title != null?title.toCharArray():null;
      this.badgeImage = badge;
      // layout runs again because the icon and title change the compact header height.
      this.layout();
   }

   public final void setScreen(Widget screen) {
      this.screen = screen;
      // Links the child to this box as its parent; screen must be non-null.
      this.screen.attachChild(this);
   }

   public final void reset2() {
      this.dirty = true;
      this.painted = true;
      // Passes the request down to the child, so a screen must be set.
      this.screen.reset2();
   }

   public final boolean handleKey(int keyCode) {
      if(!this.enabled) {
         return false;
      } else {
         if(this.screen != null) {
            // dirty follows the child's result, so a handled key also redraws the header on the
            // next paint.
            this.dirty = this.screen.handleKey(keyCode);
            return this.dirty;
         } else {
            return false;
         }
      }
   }

   public final int getInnerWidth() {
      return this.getAvailableWidth();
   }

   public final int getInnerHeight() {
      return this.getAvailableHeight();
   }

   public final int getPreferredWidth(Widget child) {
      return this.getAvailableWidth();
   }

   public final int getPreferredHeight(Widget child) {
      // Space left below the header, e.g. 300 - 45 = 255.
      return this.getAvailableHeight() - this.contentY;
   }

   public final void paint(Graphics graphics) {
      if(this.dirty) {
         if(this.compact) {
            // layout first resets contentY, so the menu height added below does not build up over
            // repeated paints.
            this.layout();
            int barHeight = TitledContainer.barImage.getHeight();
            int width = this.getAvailableWidth();
            int height = this.getAvailableHeight();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, width, height);
            int cornerWidth = TitledContainer.cornerImage.getWidth();
            graphics.drawImage(TitledContainer.cornerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Transform 2 (Sprite.TRANS_MIRROR) draws the same corner mirrored at the right edge.
            graphics.drawRegion(TitledContainer.cornerImage, 0, 0, cornerWidth, TitledContainer.cornerImage.getHeight(), 2, width - cornerWidth, 0, Graphics.TOP | Graphics.LEFT);

            int barEnd = width - cornerWidth;
            // The bar image is drawn at every x between the two corners.
            for(int x = cornerWidth; x < barEnd; ++x) {
               graphics.drawImage(TitledContainer.barImage, x, 0, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setColor(5870788);
            // Side borders, 2 pixels wide, start 2 pixels above the bottom of the bar.
            int sideTop = barHeight - 2;
            graphics.fillRect(0, sideTop, 2, height - sideTop);
            graphics.fillRect(width - 2, sideTop, 2, height - sideTop);
            // Moves the origin so the bottom of the frame image lines up with the bottom of the
            // bar; finally restores it even when drawing throws.
            graphics.translate(0, barHeight - ScrollableItemList.frameImage.getHeight());

            try {
               graphics.drawRegion(ScrollableItemList.frameImage, 0, 0, ScrollableItemList.frameImage.getWidth(), ScrollableItemList.frameImage.getHeight(), 7, 2, 0, Graphics.TOP | Graphics.LEFT);
               graphics.drawRegion(ScrollableItemList.frameImage, 0, 0, ScrollableItemList.frameImage.getWidth(), ScrollableItemList.frameImage.getHeight(), 1, width - 6, 0, Graphics.TOP | Graphics.LEFT);
            } finally {
               graphics.translate(0, -(barHeight - ScrollableItemList.frameImage.getHeight()));
            }

            if(this.iconImage != null) {
               // The icon is centred horizontally, directly below the bar.
               int iconX = (this.getAvailableWidth() - this.iconImage.getWidth()) / 2;
               graphics.drawImage(this.iconImage, iconX, barHeight, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setColor(14540253);
            // One-pixel separator just above contentY.
            graphics.fillRect(2, this.contentY - 1, width - 4, 1);
            if(this.titleChars != null) {
               int titleY = TitledContainer.barImage.getHeight();
               if(this.iconImage != null) {
                  titleY += this.iconImage.getHeight();
               }

               graphics.setColor(14412023);
               graphics.fillRoundRect(3, titleY, this.getAvailableWidth() - 6, this.rowHeight, 5, 5);
               int badgeWidth = this.badgeImage != null?this.badgeImage.getWidth():0;
               int badgeHeight = this.badgeImage != null?this.badgeImage.getHeight():0;
               int badgeX = this.getAvailableWidth() - badgeWidth - 8;
               // The badge is right-aligned 8 pixels in and centred in the row; minus binds before
               // >>, so a 15-pixel badge gets (45 - 15) >> 1 = 15.
               int badgeY = titleY + (this.rowHeight - badgeHeight >> 1);
               if(this.badgeImage != null) {
                  graphics.drawImage(this.badgeImage, badgeX, badgeY, Graphics.TOP | Graphics.LEFT);
               }

               graphics.setColor(0);
               // The title starts at x 8 on the badge's y, and its width is reduced by the badge
               // width.
               TextFonts.drawAligned(this.titleChars, (char[])null, graphics, 8, badgeY, this.getAvailableWidth() - 4 - badgeWidth, 30, font);
            }

            // When the menu has items it is painted at contentY, and contentY then grows by its
            // height plus spacing so the child lands below it.
            if(this.menu.getContent().size() > 0) {
               graphics.setColor(16777215);
               graphics.translate(0, this.contentY);

               try {
                  graphics.fillRect(2, 0, this.menu.getInnerWidth() + (IconTextItem2.margin << 1) - 4, this.menu.getInnerHeight() + IconTextItem2.spacing);
                  this.menu.paint(graphics);
               } finally {
                  graphics.translate(0, -this.contentY);
               }

               this.contentY += this.menu.getInnerHeight() + IconTextItem2.spacing;
            }
         } else {
            int width = this.getAvailableWidth();

            // Standard branch: tileImage, topBar, menuIcon and closeImage are all dereferenced
            // here and must be set; the tile is drawn at each x across the width.
            for(int x = 0; x < width; ++x) {
               graphics.drawImage(this.tileImage, x, 0, Graphics.TOP | Graphics.LEFT);
            }

            graphics.drawImage(this.topBar, 0, 0, Graphics.TOP | Graphics.LEFT);
            // topBar is drawn at the left and mirrored at the right edge.
            graphics.drawRegion(this.topBar, 0, 0, this.topBar.getWidth(), this.topBar.getHeight(), 2, this.getAvailableWidth() - this.topBar.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16777215);
            this.layout();
            // Header height before the menu strip is added; the icon is centred vertically in it.
            int headerHeight = this.contentY;
            if(this.menu.getContent().size() > 0) {
               this.contentY += this.menu.getInnerHeight() + IconTextItem2.spacing;
            }

            // Minus binds before >>, e.g. (45 - 25) >> 1 = 10.
            int iconY = headerHeight - this.menuIcon.getHeight() >> 1;
            graphics.setColor(12108766);
            graphics.fillRoundRect(6, iconY - 2, this.menuIcon.getWidth() + 4, this.menuIcon.getHeight() + 4, 8, 8);
            graphics.drawImage(this.menuIcon, 8, iconY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16777215);
            if(this.textX == -1) {
               // The default text x of 13 stays in use until invalidate resets it.
               this.textX = 13;
            }

            // Without a label the text is centred on the icon, e.g. a 25-pixel icon and a 13-pixel
            // font give an offset of 6; with a label the text sits at the icon's top and the label
            // goes one line lower.
            if(this.textChars == null) {
               TextFonts.drawLine((char[])null, TextFonts.ELLIPSIS_CHARS, graphics, this.textX + this.menuIcon.getWidth(), iconY, width - (this.textX + this.menuIcon.getWidth()), font);
            } else {
               // Room to the right of the icon, e.g. 240 - 13 - 25 - 5 = 197.
               int textWidth = width - this.textX - this.menuIcon.getWidth() - 5;
               if(this.suffixChars != null) {
                  if(TextFonts.charsWidth(this.textChars, font) + TextFonts.charsWidth(this.suffixChars, font) > textWidth) {
                     // Not enough room: draw the suffix at the right edge and clip the text before it
                     int suffixWidth = 5 + TextFonts.charsWidth(this.suffixChars, font);
                     TextFonts.drawLine(this.suffixChars, TextFonts.ELLIPSIS_CHARS, graphics, width - suffixWidth,
                           iconY + (this.labelChars == null ? this.menuIcon.getHeight() - TextFonts.fontHeight(font) >> 1 : 0), -1, font);
                     TextFonts.drawLine(this.textChars, TextFonts.ELLIPSIS_CHARS, graphics, this.textX + this.menuIcon.getWidth(),
                           iconY + (this.labelChars == null ? this.menuIcon.getHeight() - TextFonts.fontHeight(font) >> 1 : 0), textWidth - suffixWidth, font);
                  } else {
                     // When text and suffix fit together they are joined into one array and drawn
                     // as a single line.
                     char[] combined = new char[this.textChars.length + this.suffixChars.length];
                     System.arraycopy(this.textChars, 0, combined, 0, this.textChars.length);
                     System.arraycopy(this.suffixChars, 0, combined, this.textChars.length, this.suffixChars.length);
                     TextFonts.drawLine(combined, TextFonts.ELLIPSIS_CHARS, graphics, this.textX + this.menuIcon.getWidth(),
                           iconY + (this.labelChars == null ? this.menuIcon.getHeight() - TextFonts.fontHeight(font) >> 1 : 0), textWidth, font);
                  }
               } else {
                  TextFonts.drawLine(this.textChars, TextFonts.ELLIPSIS_CHARS, graphics, this.textX + this.menuIcon.getWidth(),
                        iconY + (this.labelChars == null ? this.menuIcon.getHeight() - TextFonts.fontHeight(font) >> 1 : 0), textWidth, font);
               }
            }

            if(this.primaryItem != null) {
               // The primary sprite is drawn one font line below iconY, at x = 8 + icon width + 5.
               int frameHeight = SpriteRegistry.getFrameHeight(this.primaryItem.code);
               int labelY = 0;
               int secondaryWidth = this.secondaryItem != null?SpriteRegistry.getFrameWidth(this.secondaryItem.code) + 2:0;
               int itemX = 8 + this.menuIcon.getWidth() + 5;
               SpriteRegistry.drawFrame(graphics, this.primaryItem, itemX, iconY + TextFonts.fontHeight(font));
               int labelX = itemX + SpriteRegistry.getFrameWidth(this.primaryItem.code);
               if(this.labelChars != null) {
                  graphics.setColor(16777215);
                  labelY = iconY + TextFonts.fontHeight(font) + (frameHeight - TextFonts.fontHeight(font)) / 2;
                  // The label is centred in the sprite's frame height and leaves room for the
                  // secondary sprite; the x that drawLine returns becomes the start of the
                  // secondary sprite, 2 pixels further on.
                  labelX = TextFonts.drawLine(this.labelChars, TextFonts.ELLIPSIS_CHARS, graphics, labelX, labelY, width - labelX - 5 - secondaryWidth, font);
               }

               if(this.secondaryItem != null) {
                  SpriteRegistry.drawFrame(graphics, this.secondaryItem, labelX + 2, labelY);
               }
            }

            if(this.menu.getContent().size() > 0) {
               // The menu strip sits directly under the header: contentY minus the strip height
               // added earlier.
               int menuY = this.contentY - this.menu.getInnerHeight() - IconTextItem2.spacing;
               graphics.setColor(5870788);
               graphics.translate(0, menuY);

               try {
                  graphics.fillRect(0, 0, this.menu.getInnerWidth() + (IconTextItem2.margin << 1), this.menu.getInnerHeight() + IconTextItem2.spacing);
                  this.menu.paint(graphics);
               } finally {
                  graphics.translate(0, -menuY);
               }
            }

            if(this.closeX == -1) {
               // The close image is inset 30 pixels from the right when the vendor is "SE",
               // otherwise 15; the value is kept until invalidate.
               if(PlatformInfo.getInstance().getVendor().equals("SE")) {
                  this.closeX = width - this.closeImage.getWidth() - 30;
               } else {
                  this.closeX = width - this.closeImage.getWidth() - 15;
               }
            }

            graphics.drawImage(this.closeImage, this.closeX, 2, Graphics.TOP | Graphics.LEFT);
         }

         // The header is not redrawn again until dirty is set.
         this.dirty = false;
      }

      // The screen background is filled, and the screen itself drawn, only when painted is set.
      if(this.screen != null && this.painted) {
         graphics.setColor(16777215);
         // The background runs down from contentY by getPreferredHeight, which already uses the
         // contentY grown by the menu strip.
         graphics.fillRoundRect(2, this.contentY, this.getAvailableWidth() - 4, this.getPreferredHeight((Widget)null), 11, 11);
      }

      if(this.screen != null && this.painted) {
         if(this.compact) {
            ((ScrollableItemList)this.screen).drawSideCaps = false;
         }

         // Cleared before the child paints; reset2 or a touch the child handles sets it again.
         this.painted = false;
         graphics.translate(0, this.contentY);

         try {
            this.screen.paint(graphics);
         } finally {
            graphics.translate(0, -this.contentY);
         }

      }
   }

   public final boolean handleTouch(Rect area, int x, int y) {
      // A pending header redraw widens the touched area to the whole box.
      if(this.dirty) {
         area.include(x, y, this.getAvailableWidth(), this.getAvailableHeight());
      }

      if(this.screen != null) {
         // The touch y is shifted by contentY before reaching the child, and painted is OR-ed so
         // an earlier pending redraw is kept.
         this.painted |= this.screen.handleTouch(area, x, y + this.contentY);
         return this.painted;
      } else {
         return true;
      }
   }

   public final void invalidate() {
      // Resets the cached x positions, requests a full redraw and reports 3 to the controller; any
      // exception, including one from reset2 with no child, is swallowed.
      try {
         if(this.screen != null) {
            this.screen.invalidate();
         }

         this.textX = -1;
         this.closeX = -1;
         this.reset2();
         if(this.controller != null) {
            this.controller.onProgress2(3);
         }
      } catch (Throwable e) {
      }
   }

   public final boolean isDirty() {
      // Only a ScrollableItemList child can report dirty; MainCanvas reads this to hold back
      // numeric keys.
      return this.screen instanceof ScrollableItemList?this.screen.isDirty():false;
   }

   static {
      // Set once for the class and used by every header text draw.
      font = TextFonts.SIZE_SMALL_PLAIN;
   }

   // MailScreen's names for the setters above.
   public final void attach(IconTextItem2 menu) {
      setMenu(menu);
   }

   public final void setContent(Widget content) {
      setScreen(content);
   }

   public final void setTitle(String title) {
      // This fills the standard header text, not the compact title, which only setHeader and
      // setIcons set.
      setText(title);
   }

   public final void setSubtitle(String subtitle) {
      // A null subtitle clears the suffix.
      setSuffix(subtitle);
   }

   public final void setHeader(Image icon, String title, Image badge) {
      setIcons(icon, title, badge);
   }

   public final void setStatusText(String status) {
      // The status label is drawn only next to a primaryItem in the standard layout.
      setLabel(status);
   }
}
