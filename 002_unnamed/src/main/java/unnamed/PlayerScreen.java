/*
 * Runs the player screen: an album art panel, a progress bar and a bar of eight icon slots painted
 * from one icon sheet, with popups drawn over them. handleKey routes each key to the first handler
 * that applies: the main menu while focused, then the idle warning, then the share or add dialog
 * while repaintPending is set, then the ScrollMenu when no slot is selected, and otherwise the
 * slot bar. Overlays are created lazily in paint and dropped when their flag clears, so each must
 * be painted once before keys reach it. tab and menu.focused2 are brought back in step at the end
 * of every key.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Ventana principal del reproductor. */
public final class PlayerScreen extends TitledPanel {
    /** Referencia al manager de radio. */
    private RadioController controller;
    
    /** Referencia a la ventana principal. */
    private ScrollMenu menu;
    private AlbumArtPanel albumArt;
    private PlaybackProgressBar progressBar;

    /** Variables para manejar el tab. */
    private static int TAB_PLAY    = 0;
    private static int TAB_RECORD  = 1;
    private static int TAB_SEARCH  = 2;
    private static int TAB_VOLUME  = 3;
    private static int TAB_NEXT    = 4;
    private static int TAB_MUSIC   = 5;
    private static int TAB_SHUFFLE = 6;
    private static int TAB_LOOP    = 7;
    private static int TAB_NONE    = 8;
    /**
     * Selected bar slot. Values 0 to 7 match the slots left to right in paintBackground, and
     * TAB_NONE (8) means no slot is selected, so keys go to the ScrollMenu.
     */
    private int tab = TAB_NONE;

    /** Ventanas auxiliares. */
    private ShareDialog shareDialog;
    private AddSongScreen addSongScreen;
    /**
     * Created by paint while idleWarningShown is set, and discarded by paint once it clears.
     */
    private IdleWarningScreen idleWarning = null;
    private boolean idleWarningShown = false;
    
    /** Imagenes con los iconos de la barra inferior. */
    private Image iconSheet = null;
    /**
     * Transform argument for every drawRegion call; 0 is Sprite.TRANS_NONE, so cells are drawn
     * unrotated.
     */
    private int iconOffset = 0;
    private int iconWidth, iconHeight;
    /**
     * Whether the volume bar on the TAB_LOOP icon is open; while it is, keys 15 and 16 call
     * requestMute and requestUnmute instead of leaving the tab.
     */
    private boolean volumeOpen = false;

    /** Constructor de la clase. */
    public PlayerScreen(String title, int w, int h, boolean showCommands) {
        super(title, w, h, showCommands);
        controller = RadioController.getInstance();
        
        /** Obtenemos el panel del reproductor. */
        menu = ScrollMenu.getInstance();
        // Matches the starting tab of TAB_NONE, in which the ScrollMenu receives the keys.
        menu.focused2 = true;
        
        /** Cargamos los iconos de la barra de herramientas. */
        iconSheet = controller.getPlayerIcons();
        // The sheet is three square cells wide, so a 96-pixel sheet gives 32 by 32 icons. Without
        // a sheet both values stay 0 and the layout below leaves no room for the icon row.
        if(iconSheet != null) {
            iconWidth = iconSheet.getWidth()/3;
            iconHeight = iconWidth;
        }

        /** Barra inferior de 22 pixeles. */
        progressBar = new PlaybackProgressBar(w, 22);
        // Sits directly above the icon row; with h 320 and 32-pixel icons its top is at 320 - 22 -
        // 32 = 266.
        progressBar.setPosition(0, h-22-iconHeight);
        
        /** Panel central. */
        albumArt = new AlbumArtPanel(w, h-22-super.headerHeight-iconHeight);
        // Takes the height left between the header and the progress bar.
        albumArt.setPosition(w/2, super.headerHeight);
    }

    /** Dibuja la ventana. */
    public final void paint(Graphics g) {
        // Layers are painted back to front: art, black band, progress bar, icons, dialog, idle
        // warning, then main menu, so the main menu ends up on top.
        super.paint(g);

        /** Pintamos el panel central. */
        albumArt.paint(g);

        /** Pintamos un recuadro negro que indique la ubicación del area de
         * botones.
         */
        g.setColor(0x000000);
        // Blacks out the strip under the progress bar and icons, starting at height - 22 -
        // iconHeight.
        g.fillRect(0, super.height-22-iconHeight, super.width, super.height);

        progressBar.paint(g);
        paintBackground(g);

        // The share dialog belongs to TAB_MUSIC and the add dialog to TAB_SEARCH. Each is built
        // once from controller.currentSong and kept while repaintPending stays set.
        if(super.repaintPending) {
            if(tab == TAB_MUSIC) {
                /** Ventana para recomendar la cancion actual. */
                if(shareDialog == null) {
                    shareDialog = new ShareDialog(g, this);
                    shareDialog.song = controller.currentSong;
                }
                shareDialog.paint(g);
            }
            else if(tab == TAB_SEARCH) {
                /** Ventana para agregar la cancion actual. */
                if(addSongScreen == null) {
                    addSongScreen = new AddSongScreen(g, this);
                    addSongScreen.selectedSong = controller.currentSong;
                }
                addSongScreen.paint(g);
            }
        }
        else {
            // Dropping the dialogs means the next one opened is rebuilt with the song that is
            // current at that time.
            if(shareDialog != null) {
                shareDialog = null;
            }
            
            if(addSongScreen != null) {
                addSongScreen = null;
            }
        }
        
        /** Mostramos la ventana de ayuda. */
        if(idleWarningShown) {
            if(idleWarning == null) {
                idleWarning = new IdleWarningScreen(g, this);
            }
            idleWarning.paint(g);
        }
        else if(idleWarning != null) {
            idleWarning = null;
        }

        /** Verificamos si estamos mostrando el menu. */
        if(super.focused) {
            if(super.mainMenu == null) {
                super.mainMenu = new MainMenuScreen(g, this);
            }
            super.mainMenu.paint(g);
        }
        else if(super.mainMenu != null) {
            super.mainMenu = null;
        }
    }

    /** Manejamos las acciones del usuario. */
    public final void handleKey(int key) {
        /** Revisamos si es la tecla para mostrar el menu. */
        if (key == 20) {
            // Key 20 calls show() but is not consumed; it still falls through the checks below.
            show();
        }
        
        /** Verificamos si estamos activados o no. */
        if(super.focused) {
            if(super.mainMenu != null) {
                super.mainMenu.handleKey(key);
            }
        }
        else if(idleWarningShown) {
            // Key 17 clears the flag, so the next paint discards the warning, yet the key is still
            // passed to handleCommand.
            if(key == 17) {
                idleWarningShown = false;
            }
            idleWarning.handleCommand(key);
        }

        /** Verificamos si estamos mostrando una ventana emergente. */
        else if(super.repaintPending) {
            // These dialogs exist only after a paint with repaintPending set, so that paint must
            // come before keys arrive here.
            if(tab == TAB_MUSIC) {
                shareDialog.handleKey(key);
            }
            else if(tab == TAB_SEARCH) {
                addSongScreen.handleKey(key);
            }
        }
        
        /** Revisamos si estamos en el tab inicial o no. */
        else if(tab == TAB_NONE) {
            switch(key) {
                // With no slot selected, key 17 hides this screen and also passes the key to the
                // ScrollMenu. Every key other than 15 and 16 goes to the ScrollMenu unchanged.
                case 17:
                    super.visible = false;
                    menu.handleKey(key);
                    break;

                // Keys 15 and 16 enter the bar at its left end (TAB_PLAY) or its right end
                // (TAB_LOOP), resetting the ScrollMenu selection to 0.
                case 15:
                    menu.selectedIndex = 0;
                    tab = TAB_PLAY;
                    break;

                case 16:
                    menu.selectedIndex = 0;
                    tab = TAB_LOOP;
                    break;

                default:
                    menu.handleKey(key);
                    break;
            }
        }
        else {
            switch(key) {
                // Keys 10, 11 and 12 work from any selected slot, as shortcuts for play or pause,
                // toggleRepeat and requestSkip.
                case 10:
                    if(controller.isPlayerPaused()) {
                        controller.requestPlay();
                    }
                    else {
                        controller.requestPause();
                    }
                    break;

                case 11:
                    controller.toggleRepeat();
                    break;

                case 12:
                    controller.requestSkip();
                    break;

                case 13:
                    // Keys 13 and 14 move one slot left or right; the clamp after the switch turns
                    // a step off either end into TAB_NONE.
                    if (tab >= TAB_PLAY && tab <= TAB_LOOP) {
                        tab--;
                    }
                    break;

                case 14:
                    if (tab >= TAB_PLAY && tab <= TAB_LOOP) {
                        tab++;
                    }
                    break;

                case 15:
                    // Outside the open volume bar, keys 15 and 16 both return to TAB_NONE.
                    if (tab == TAB_LOOP && volumeOpen) {
                        controller.requestMute();
                    }
                    else if (tab >= TAB_PLAY && tab <= TAB_LOOP) {
                        tab = TAB_NONE;
                    }
                    break;

                case 16:
                    if (tab == TAB_LOOP && volumeOpen) {
                        controller.requestUnmute();
                    }
                    else if (tab >= TAB_PLAY && tab <= TAB_LOOP) {
                        tab = TAB_NONE;
                    }
                    break;

                case 17:
                    // Key 17 runs the action of the selected slot. SEARCH and MUSIC call focus(),
                    // NEXT and VOLUME rate the current song 5 and 1, PLAY toggles play or pause,
                    // RECORD skips, SHUFFLE toggles repeat and LOOP opens or closes the volume
                    // bar.
                    if(tab == TAB_SEARCH) {
                        focus();
                    }
                    else if(tab == TAB_MUSIC) {
                        focus();
                    }
                    else if(tab == TAB_NEXT) {
                        Track currentSong = controller.currentSong;
                        currentSong.setRating(5);
                    }
                    else if(tab == TAB_VOLUME) {
                        Track currentSong = controller.currentSong;
                        currentSong.setRating(1);
                    }
                    else if(tab == TAB_PLAY) {
                        if(controller.isPlayerPaused()) {
                            controller.requestPlay();
                        }
                        else {
                            controller.requestPause();
                        }
                    }
                    else if(tab == TAB_RECORD) {
                        controller.requestSkip();
                    }
                    else if(tab == TAB_SHUFFLE) {
                        controller.toggleRepeat();
                    }
                    else if(tab == TAB_LOOP) {
                        volumeOpen = !volumeOpen;
                    }
                    break;
            }
        }
        
        /** Revisamos si necesitamos regresar al  tab inicial. */
        if(tab > TAB_NONE) {
            tab = TAB_PLAY;
        }
        else if(tab < TAB_PLAY) {
            // Stepping left from TAB_PLAY gives -1, which becomes TAB_NONE; stepping right from
            // TAB_LOOP gives 8, which already is TAB_NONE.
            tab = TAB_NONE;
        }
        
        /** Verificamos si podemos mostrar el objeto. */
        if(tab == TAB_NONE) {
            // focused2 is true exactly when tab is TAB_NONE.
            menu.focused2 = true;
        }
        else {
            menu.focused2 = false;
        }
    }
 
    /** Metodo para ejecutarse cuando se ve esta pantalla */
    public final void initMotion2() {
        DebugLog.log("---++-> initMotion()");
        albumArt.refresh();
    }
    
    /** Metodo para ejecutarse cuando se termina de ver la pantalla */
    public final void closingMotion2() {
        DebugLog.log("---++-> closingMotion()");
        albumArt.resetArt();
    }

    /** Dibuja la barra de iconos. */
    private void paintBackground(Graphics g) {
        // Draws eight slots spaced step = width / 8 apart, starting at step / 2, each icon centred
        // vertically just above the bottom edge; for example, width 240 gives centres 15, 45, ...,
        // 225. The sheet holds square cells in three columns. The normal icons occupy rows 0 to 3,
        // and the cell four rows lower (y + 4 * iconHeight) is drawn for the selected slot.
        if(iconSheet == null) {
            return;
        }
        
        /** Calculamos los valores basicos. */
        int step = super.width >> 3,
            currentX = step >> 1,
            offset = 0, y = 0,
            currentY = super.height - (iconHeight >> 1) - 1;
        
        /** Mostramos el boton actual. */
        if(tab == TAB_PLAY) {
            if(controller.isPlayerPaused()) {
                // The play slot shows a different cell depending on isPlayerPaused.
                g.drawRegion(iconSheet, offset, y + (iconHeight << 2),
                        iconWidth, iconHeight, iconOffset,
                        currentX, currentY, Graphics.VCENTER|Graphics.HCENTER
                );
            }
            else {
                g.drawRegion(iconSheet, iconWidth, y + (iconHeight << 2),
                        iconWidth, iconHeight, iconOffset,
                        currentX, currentY, Graphics.VCENTER|Graphics.HCENTER
                );
            }
        }
        else if(controller.isPlayerPaused()) {
            // An unselected play slot shows the same paused or playing cells, taken from the
            // normal rows.
            g.drawRegion(iconSheet, offset, y,
                    iconWidth, iconHeight, iconOffset,
                    currentX, currentY, Graphics.VCENTER|Graphics.HCENTER
            );
        }
        else {
            g.drawRegion(iconSheet, iconWidth, y,
                    iconWidth, iconHeight, iconOffset,
                    currentX, currentY, Graphics.VCENTER|Graphics.HCENTER
            );
        }
        
        // Each later slot moves one step right and picks its own cell: TAB_RECORD column 2 row 0,
        // TAB_SEARCH column 0 row 1, TAB_VOLUME column 0 row 2, TAB_NEXT column 2 row 1, TAB_MUSIC
        // column 1 row 1, TAB_SHUFFLE column 1 row 2, TAB_LOOP column 2 row 2.
        offset = (iconWidth << 1);
        currentX += step;
        if(tab == TAB_RECORD) {
            y = 0;
            g.drawRegion(iconSheet, offset, y + (iconHeight << 2),
                    iconWidth, iconHeight, iconOffset,
                    currentX, currentY, Graphics.VCENTER|Graphics.HCENTER
            );
        }
        else {
            y = 0;
            g.drawRegion(iconSheet, offset, y,
                    iconWidth, iconHeight, iconOffset,
                    currentX, currentY, Graphics.VCENTER|Graphics.HCENTER
            );
        }
        
        offset = 0;
        y = iconHeight;
        currentX += step;
        if(tab == TAB_SEARCH) {
            g.drawRegion(iconSheet, offset, y + (iconHeight << 2),
                    iconWidth, iconHeight, iconOffset,
                    currentX, currentY, Graphics.VCENTER|Graphics.HCENTER
            );
        }
        else {
            g.drawRegion(iconSheet, offset, y,
                    iconWidth, iconHeight, iconOffset,
                    currentX, currentY, Graphics.VCENTER|Graphics.HCENTER
            );
        }
        
        offset = 0;
        y = (iconHeight << 1);
        currentX += step;
        if(tab == TAB_VOLUME) {
            g.drawRegion(iconSheet, offset, y + (iconHeight << 2),
                    iconWidth, iconHeight, iconOffset,
                    currentX, currentY, Graphics.VCENTER|Graphics.HCENTER
            );
        }
        else {
            g.drawRegion(iconSheet, offset, y,
                    iconWidth, iconHeight, iconOffset,
                    currentX, currentY, Graphics.VCENTER|Graphics.HCENTER
            );
        }
        
        offset = (iconWidth << 1);
        y = iconHeight;
        currentX += step;
        if(tab == TAB_NEXT) {
            g.drawRegion(iconSheet, offset, y + (iconHeight << 2),
                    iconWidth, iconHeight, iconOffset,
                    currentX, currentY, Graphics.VCENTER|Graphics.HCENTER
            );
        }
        else {
            g.drawRegion(iconSheet, offset, y,
                    iconWidth, iconHeight, iconOffset,
                    currentX, currentY, Graphics.VCENTER|Graphics.HCENTER
            );
        }
        
        offset = iconWidth;
        y = iconHeight;
        currentX += step;
        if(tab == TAB_MUSIC) {
            g.drawRegion(iconSheet, offset, y + (iconHeight << 2),
                    iconWidth, iconHeight, iconOffset,
                    currentX, currentY, Graphics.VCENTER|Graphics.HCENTER
            );
        }
        else {
            g.drawRegion(iconSheet, offset, y,
                    iconWidth, iconHeight, iconOffset,
                    currentX, currentY, Graphics.VCENTER|Graphics.HCENTER
            );
        }
        
        offset = iconWidth;
        y = (iconHeight << 1);
        currentX += step;
        if(tab == TAB_SHUFFLE) {
            // With repeat on, the shuffle slot switches to column 2, row 3 (offset + iconWidth, y
            // + iconHeight), or to its selected copy four rows lower.
            if(controller.repeat) {
                g.drawRegion(iconSheet, offset + iconWidth,
                        y + iconHeight + (iconHeight << 2),
                        iconWidth, iconHeight, iconOffset,
                        currentX, currentY, Graphics.VCENTER|Graphics.HCENTER
                );
            }
            else {
                g.drawRegion(iconSheet, offset, y + (iconHeight << 2),
                        iconWidth, iconHeight, iconOffset,
                        currentX, currentY, Graphics.VCENTER|Graphics.HCENTER
                );
            }
        }
        else {
            if(controller.repeat) {
                g.drawRegion(iconSheet, offset + iconWidth, y + iconHeight,
                        iconWidth, iconHeight, iconOffset,
                        currentX, currentY, Graphics.VCENTER|Graphics.HCENTER
                );
            }
            else {
                g.drawRegion(iconSheet, offset, y,
                        iconWidth, iconHeight, iconOffset,
                        currentX, currentY, Graphics.VCENTER|Graphics.HCENTER
                );
            }
        }

        offset = (iconWidth << 1);
        y = (iconHeight << 1);
        currentX += step;
        if(tab == TAB_LOOP) {
            g.drawRegion(iconSheet, offset, y + (iconHeight << 2),
                    iconWidth, iconHeight, iconOffset,
                    currentX, currentY, Graphics.VCENTER|Graphics.HCENTER
            );
            // The volume bar is 56 px tall and opens upward from the icon; controller.volume/2 gives
            // its fill, e.g. volume 60 fills 30 of 50 px from the bottom.
            if(volumeOpen) {
                // The 9-pixel box is centred on the icon, and since panelY = currentY - iconHeight
                // / 2 - 56, its bottom edge meets the icon's top edge. For example, currentY 303
                // with 32-pixel icons gives panelY 231.
                int panelX = currentX - 4;
                int panelY = currentY - (56 + iconHeight/2);
                GraphicsUtil.drawTranslucentBox(g, panelX, panelY, 9, 56, 20);

                g.setColor(0x000000);
                g.fillRect(panelX+2, panelY+2, 5, 52);
                g.setColor(0x808080);
                g.drawRect(panelX+2, panelY+2, 4, 51);

                int barLength = controller.volume/2;
                g.setColor(0xFFFFFF);
                // The fill's bottom stays at panelY + 53 whatever the volume, so the fill grows
                // upward from the base of the inner well.
                g.fillRect(panelX+3, panelY+3 + (50-barLength), 3, barLength);
            }
        }
        else {
            g.drawRegion(iconSheet, offset, y,
                    iconWidth, iconHeight, iconOffset,
                    currentX, currentY, Graphics.VCENTER|Graphics.HCENTER
            );
            // Any paint with another slot selected closes the volume bar, so returning to TAB_LOOP
            // starts with it closed.
            volumeOpen = false;
        }
    }

    /** Muestra la ventana de ayuda. */
    public final void showIdleWarning() {
        // Only sets the flag; the warning itself is built on the next paint.
        idleWarningShown = true;
    }
}
