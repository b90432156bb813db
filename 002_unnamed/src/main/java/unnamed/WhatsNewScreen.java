/*
 * Shows a fixed announcement text under a header image, then swaps in cover art and its title once
 * the controller holds them. Every paint without a banner draws the header and text and then tries
 * loadBanner, so a swap shows on the following paint. Keys go to the main menu overlay while
 * focused; otherwise they either drive the shared ScrollMenu or scroll the message, depending on
 * scrollMode, and the menu's focused2 flag follows that mode.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WhatsNewScreen extends TitledPanel
{
   /**
    * 0 while keys go to the ScrollMenu, 1 while they scroll the message.
    */
   private int         scrollMode  = 0;

   private RadioController controller;
   private ScrollMenu      menuController  = null;
   private Image headerImage;
   private Image bannerImage;
   private WrappedText    messageScroller;
   private boolean useBanner = false;

   public WhatsNewScreen(String message, int width, int height, boolean isMessage)
   {
      super(message, width, height, isMessage);
      controller = RadioController.getInstance();
      menuController = ScrollMenu.getInstance();
      
      String caration = "LO NUEVO EN SONORA\n\nAhora Sonora te permite crear tus propias listas de canciones y también recomendar canciones a tus amigos.\n\nAquí también te informaremos sobre otras novedades como:\n\n- Promociones\n- Estaciones nuevas\n- Top 10 de canciones\n- Nuevos servicios\n- Eventos especiales y muchos beneficios más\n\nGracias por utilizar este nuevo servicio, esperemos que sea de tu agrado.\n\nwww.sonora.example";
      DebugLog.log(new StringBuffer().append("LO_NUEVO_MESSAGE: ").append(caration).toString());
      DebugLog.log("MMessagesScreen loadMessageContent() ");
      // Asks the controller for cover art; loadBanner later reads the result from
      // controller.coverArt.
      controller.loadCoverArt();
      // A missing header image is ignored; the text then starts just below the title bar and takes
      // the full remaining height.
      try
      {
         headerImage = Image.createImage("/whazup.jpg");
      }
      catch(Exception e)
      {}
      DebugLog.log("MMessagesScreen 2 ");
      int scrollHeight = height - super.headerHeight;
      int scrollY = super.headerHeight + 2;
      if(headerImage != null)
      {
         // Example: height 300, header 30 and a 60 px image give a 202 px text area starting at y
         // 98.
         scrollHeight = scrollHeight - headerImage.getHeight() - 8;
         scrollY = super.headerHeight + headerImage.getHeight() + 8;
      }
      messageScroller = new WrappedText(caration, width, scrollHeight, false);
      messageScroller.setOrigin(0, scrollY);
      DebugLog.log("MMessagesScreen 2 ");
   }

   public final void paint(Graphics graphics)
   {
      super.paint(graphics);
      if(useBanner)
      {
         graphics.drawImage(bannerImage, super.width / 2, super.headerHeight + 4, Graphics.TOP | Graphics.HCENTER);
         messageScroller.paintText(graphics);
      }
      else 
      {
         graphics.drawImage(headerImage, super.width / 2, super.headerHeight + 4, Graphics.TOP | Graphics.HCENTER);
         messageScroller.paintText(graphics);
         loadBanner();
      }
      // The main menu is built only while focused and dropped once focus goes, so each focus gets
      // a new instance.
      if(focused)
      {
         if(mainMenu == null)
         {
            mainMenu = new MainMenuScreen(graphics, this);
         }
         mainMenu.paint(graphics);
      }
      else
      {
         if(mainMenu != null)
         {
            mainMenu = null;
         }
      }
   }

   public final void handleKey(int keyCode)
   {
      System.out.println(new StringBuffer().append("KEY PRESSED IN LO NUEVO ").append(keyCode).toString());
      // Key 20 calls show() and is still passed on to the handling below.
      if(keyCode == 20)
      {
         show();
      }
      if(focused)
      {
         if(mainMenu != null)
         {
            mainMenu.handleKey(keyCode);
         }
      }
      else
      {
         if(scrollMode == 0)
         {
            switch(keyCode)
            {
               // Keys 15 and 16 set the menu's selectedIndex to 3 and switch to scrolling the
               // message; key 17 hides this screen before the menu handles it.
               case 15:
                  menuController.selectedIndex = 3;
                  scrollMode = 1;
                  break;
               case 16:
                  menuController.selectedIndex = 3;
                  scrollMode = 1;
                  break;
               case 17:
                  visible = false;
                  menuController.handleKey(keyCode);
                  break;
               default:
                  menuController.handleKey(keyCode);
                  break;
            }
         }
         else
         {  
            switch(keyCode)
            {
               // When the text cannot move further, control returns to the menu on that same key
               // press.
               case 15: if(!messageScroller.scrollUp()) { scrollMode = 0; } break;
               case 16: if(!messageScroller.scrollDown()) { scrollMode = 0; } break;
               case 17: break;
               default: break;
            }
         }
      }
      // The menu is marked focused only in mode 0.
      if(scrollMode == 0)
      {
         menuController.focused2 = true;
         return;
      }
      menuController.focused2 = false;
   }

   /**
    * Replaces the header with the cover art icon and the message with the cover art title,
    * rebuilding the scroller to fit below the image. Once useBanner is set, paint stops calling
    * this.
    */
   private void loadBanner()
   {
      Thumbnail item;
      if((item = controller.coverArt) != null)
      {
         bannerImage = item.icon;
         if(bannerImage != null)
         {
            String dir = item.title;
            int scrollHeight = height - super.headerHeight - bannerImage.getHeight() - 8;
            int scrollY = super.headerHeight + bannerImage.getHeight() + 8;
            messageScroller = new WrappedText(dir, width, scrollHeight, false);
            messageScroller.setOrigin(0, scrollY);
            useBanner = true;
            headerImage = null;
         }
      }
   }
}
