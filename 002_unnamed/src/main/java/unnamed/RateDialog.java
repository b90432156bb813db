/*
 * Centred pop-up with a wrapped "Calificar" heading, two icon buttons cut from the player icon
 * sheet and a "Cerrar" button. handleKey moves a selection that cycles through 0, 1 and 2; on
 * activation the first button sets the song's rating to 5 and the second to 1, and any of the
 * three then calls listener.unfocus().
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RateDialog extends BaseScreen
{
   private int         selectedButton = 0;
   private int         lineHeight  = TextUtils.fontSmall.getHeight();
   private WrappedText menu;
   private int         itemCount;
   private Image       iconsImage      = null;
   private int         iconWidth       = 0;
   private int         iconHeight      = 0;
   public Track        song = null;

   public RateDialog(Graphics graphics, ScreenListener listener)
   {
      super(graphics, listener);
      menu = new WrappedText("Calificar", width, height, true);
      itemCount = menu.getLineCount();
      if((iconsImage = controller.getPlayerIcons()) != null)
      {
         // Icon cells are square, each one third of the sheet width.
         iconWidth = (iconHeight = iconsImage.getWidth() / 3);
      }
      // Example: lineHeight 12, one text line and 20 px icons give 12 + 20 + 12 + 10 = 54 px; a
      // 200 px clip then puts the dialog at y 73.
      height = lineHeight * itemCount + iconHeight + lineHeight + 10;
      posY = originY = (graphics.getClipHeight() - height) / 2;
      menu.setOrigin(originX + 4, originY + 2);
   }

   public final void paint(Graphics graphics)
   {
      super.paint(graphics);
      int y = originY + 2;
      int x = originX + 4;
      menu.paintText(graphics);
      y += lineHeight * itemCount + 2;
      if(selectedButton == 0)
      {
         // The selected form of each icon sits four cell rows below its normal one: the first
         // button uses column 2, row 1 or 5; the second uses column 0, row 2 or 6.
         graphics.drawRegion(iconsImage, iconWidth * 2, iconHeight + iconHeight * 4, iconWidth, iconHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
         graphics.drawRegion(iconsImage, iconWidth * 2, iconHeight, iconWidth, iconHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
      }
      // Advancing two cell widths leaves one cell of gap between the icons.
      x += iconWidth * 2;
      if(selectedButton == 1)
      {
         graphics.drawRegion(iconsImage, 0, iconHeight * 2 + iconHeight * 4, iconWidth, iconHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
         graphics.drawRegion(iconsImage, 0, iconHeight * 2, iconWidth, iconHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
      }
      y += iconHeight + 2;
      GraphicsUtil.drawButton(graphics, "Cerrar", originX + 4, y, 20, selectedButton == 2);
   }

   public final void handleKey(int keyCode)
   {
      switch(keyCode)
      {
         case 13: selectedButton--; break;
         case 14: selectedButton++; break;
         case 15: selectedButton--; break;
         case 16: selectedButton++; break;
         // Activation leaves selectedButton unchanged; when song is null the dialog is only
         // dismissed.
         case 17: 
         {
            if(selectedButton == 0)
            {
               if(song != null)
               {
                  song.setRating(5);
               }
               listener.unfocus();
            }
            else
            {
               if(selectedButton == 1)
               {
                  if(song != null)
                  {
                     song.setRating(1);
                  }
                  listener.unfocus();
               }
               else
               {
                  if(selectedButton == 2)
                  {
                     listener.unfocus();
                  }
               }
            }
         }
         default: break;
      }
      // Wraps the selection, so 3 becomes 0 and -1 becomes 2.
      if(selectedButton > 2)
      {
         selectedButton = 0;
         return;
      }
      if(selectedButton < 0)
      {
         selectedButton = 2;
      }
   }
}
