/*
 * Shows a vertically centred popup with four rows, three text options and a Cerrar button, and
 * tracks the selected row. Keys 13 and 15 move up and keys 14 and 16 move down, wrapping within 0
 * to 3. Key 17 on rows 0 to 2 enters submenu mode, and on row 3 it calls listener.unfocus(). In
 * submenu mode, paint and handleKey pass everything to the dialog picked by selected, which paint
 * creates on first use with the current song.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Menu emergente con las opciones Agregar, Recomendar y Calificar. */
public final class MainMenuScreen2 extends BaseScreen {
    /**
     * Index of the highlighted row, kept in 0..3 by the wrap check at the end of handleKey. In
     * submenu mode it also picks which dialog receives paint calls and keys.
     */
    private int selected = 0;
    /**
     * Once true, handleKey returns right after delegating, so the selection no longer changes.
     */
    private boolean inSubmenu = false;
    private int lineHeight = TextUtils.fontSmall.getHeight();
    private AddSongScreen addScreen = null;
    private ShareDialog recommendScreen = null;
    private RateDialog rateScreen = null;

    /**
     * Track handed to whichever dialog paint creates. It must be set before that dialog's first
     * paint, because later assignments here do not reach a dialog that already exists.
     */
    public Track song = null;

    /**
     * Sizes the panel for four rows plus 12 pixels and centres it vertically in the clip. For
     * example, lineHeight 15 and a clip 320 high give height 72 and posY = originY = (320 - 72) /
     * 2 = 124.
     */
    public MainMenuScreen2(Graphics g, ScreenListener listener1) {
        super(g, listener1);

        /** Seteamos tamaño del canvas. */
        super.height = ((4 * lineHeight) + 12);
        
        /** Seteamos posicion del canvas. */
        super.posY = super.originY = (g.getClipHeight()-super.height)/2;
    }
    
    public final void paint(Graphics g) {
        super.paint(g);
        int y = super.originY + 2;
        int x = super.originX + 4;

        if(!inSubmenu) {
            /** Dibujamos la opcion Agregar. */
            int color = 0xFFFFFF;
            if(selected != 0) {
                color = 0x808080;
            }
            g.setFont(TextUtils.fontBoldSmall);
            g.setColor(color);
            g.drawString("Agregar", x, y, Graphics.TOP|Graphics.LEFT);

            /** Dibujamos la opcion Recomendar. */
            y += lineHeight + 2;
            color = 0x808080;
            if(selected == 1)
                color = 0xFFFFFF;
            g.setColor(color);
            g.drawString("Recomendar", x, y, Graphics.TOP|Graphics.LEFT);

            /** Dibujamos la opcion Calificar. */
            y += lineHeight + 2;
            color = 0x808080;
            if(selected == 2) {
                color = 0xFFFFFF;
            }
            g.setColor(color);
            g.drawString("Calificar", x, y, Graphics.TOP|Graphics.LEFT);

            /** Dibujamos la opcion Cerrar. */
            y += lineHeight + 2;
            boolean hover = (selected == 3);
            GraphicsUtil.drawButton(g, "Cerrar", x, y,
                    Graphics.TOP|Graphics.LEFT, hover);
        }
        else {
            // Dialogs are built here rather than in handleKey, so keys that arrive before the
            // first paint in submenu mode are dropped by the null checks in handleKey.
            if(selected == 0) {
                if(addScreen == null) {
                    addScreen = new AddSongScreen(g, super.listener);
                    addScreen.selectedSong = song;
                }
                addScreen.paint(g);
            }
            else if(selected == 1) {
                if(recommendScreen == null) {
                    recommendScreen = new ShareDialog(g, super.listener);
                    recommendScreen.song = song;
                }
                recommendScreen.paint(g);
            }
            else if(selected == 2) {
                if(rateScreen == null) {
                    rateScreen = new RateDialog(g, super.listener);
                    rateScreen.song = song;
                }
                rateScreen.paint(g);
            }
        }
    }
    
    public final void handleKey(int key) {
        if(inSubmenu) {
            if(selected == 0) {
                if(addScreen != null) {
                    addScreen.handleKey(key);
                }
            }
            else if(selected == 1) {
                if(recommendScreen != null) {
                    recommendScreen.handleKey(key);
                }
            }
            else if(selected == 2) {
                if(rateScreen != null) {
                    rateScreen.handleKey(key);
                }
            }
            return;
        }
        
        switch(key) {
            case 13:
                selected--;
                break;

            case 14:
                selected++;
                break;

            case 15:
                selected--;
                break;

            case 16:
                selected++;
                break;

            case 17:
                if(selected == 0) {
                    inSubmenu = true;
                }
                else if(selected == 1) {
                    inSubmenu = true;
                }
                else if(selected == 2) {
                    inSubmenu = true;
                }
                else if(selected == 3) {
                    super.listener.unfocus();
                }
                break;
        }
        
        /** Checamos si la seleccion pasa los limites, si si, la regresamos a
         * la seleccion que permitamos.
         */
        if(this.selected > 3) {
            // Wraps after every key, so stepping down from Cerrar (4) lands on Agregar (0) and
            // stepping up from Agregar (-1) lands on Cerrar (3).
            this.selected = 0;
        }
        else if(this.selected < 0) {
            this.selected = 3;
        }
    }
}
