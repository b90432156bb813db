package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Ventana que muestra los mensajes del log de depuracion. */
public final class ScrollListScreen extends TitledPanel {
    /** Referencia al manager de radio. */
    private RadioController settings;

    /** Lista con todos los mensajes. */
    private Vector items = null;
    private int selection = 0;
    private int topIndex = 0;

    public ScrollListScreen(String title, int w, int h, boolean showCommands) {
        super(title, w, h, showCommands);
        settings = RadioController.getInstance();
        // Keeps the log's own Vector, so new messages appear here and it is null if nothing has
        // been logged yet.
        items = DebugLog.getMessages();
    }

    public final void handleKey(int key) {
        // Key 20 opens the menu, and while it is shown it receives every key. Up and down move the
        // selection, and any other key closes the screen.
        System.out.println("KEY PRESSED IN CHANNELS " + key);
        /** Revisamos si es la tecla para mostrar el menu. */
        if (key == 20) {
            show();
        }

        /** Verificamos si estamos activados o no. */
        if(super.focused) {
            if(super.mainMenu != null) {
                super.mainMenu.handleKey(key);
            }
            return;
        }

        /** Revisamos que operación tenemos que hacer. */
        switch(key) {
            case 15:
                scrollUp();
                return;

            case 16:
                scrollDown2();
                return;

            default:
                /** Cerramos la ventana. */
                super.visible = false;
                settings.refreshCanvas();
                break;
        }
    }
    
    /**
     * Pixel height of item i once wrapped to the clip width with the current font; an empty wrap
     * result counts as 0.
     */
    private int itemHeight(Graphics g, int i) {
        String currentItem = (String)items.elementAt(i);

        /** Obtenemos el alto de la fuente actual. */
        int lineHeight = g.getFont().getHeight();
        Vector wrappedItems = null;

        /** Aplicamos el formato del texto. */
        Font currentFont = g.getFont();
        int clipWidth = g.getClipWidth();

        /** Obtenemos los textos con formato. */
        wrappedItems = TextUtils.wrapText(currentItem, currentFont, clipWidth);

        /** Calculamos el alto del item. */
        if(wrappedItems != null && wrappedItems.size() > 0) {
            return (lineHeight * wrappedItems.size());
        }
        else {
            return 0;
        }
    }

    private int drawItem2(Graphics g, int i, int y) {
        try {
            String currentItem = (String)items.elementAt(i);

            /** Obtenemos el alto de la fuente actual. */
            int lineHeight = g.getFont().getHeight();
            int itemHeight = itemHeight(g, i);
            int clipHeight = g.getClipHeight();

            /** Aplicamos el formato del texto. */
            Vector wrappedItems = null;
            Font currentFont = g.getFont();
            int clipWidth = g.getClipWidth();
            wrappedItems = TextUtils.wrapText(currentItem, currentFont,
                    clipWidth);

            String line = null;

            /** Revisamos si el item cabe en el area visible. */
            if((itemHeight + y) > g.getClipY() + clipHeight) {
                return itemHeight;
            }

            /** Mostramos el foco. */
            if(i == this.selection) {
                g.setColor(150, 150, 150);
                g.fillRect(0, y, g.getClipWidth(), itemHeight);
            }

           /** Dibujamos el texto con formato. */
            int lineY = y;
            for(int j=0; j<wrappedItems.size(); j++) {
                line = (String)wrappedItems.elementAt(j);

                /** Verificamos el color del item actual. */
                if(line.indexOf("**") != -1) {
                    g.setColor(0xFF0000);
                }
                else {
                    g.setColor(0xFFFFFF);
                }

                /** Dibujamos la linea. */
                g.drawString(line, 0, lineY, Graphics.TOP|Graphics.LEFT);
                lineY += lineHeight;
            }
            return itemHeight;
        }
        catch(Exception e) {
            System.out.println("**MDebugTab::drawItem()- " + e);
            return 0;
        }
    }

    public final void paint(Graphics g) {
        try {
            /** Usamos la función base de la clase TitledPanel. */
            super.paint(g);

            /** Declaramos las variables necesarias. */
            g.setFont(TextUtils.fontPlain);
            int lineHeight = g.getFont().getHeight();
            int clipY = g.getClipY(), clipH = g.getClipHeight();
            int size = items.size();
            int heights = 0;

            /** Limpiamos el area de contenido. */
            g.setColor(0x000000);
            g.fillRect(g.getClipX(), clipY, g.getClipWidth(), g.getClipHeight());

            /** Obtenemos el ultimo elemento a ser mostrado. */
            int i = this.topIndex-1;
            while(i < this.items.size()-1 && heights < clipH) {
                i++;
                heights += itemHeight(g, i);
            }
            int lastItem = i - 1;

            /**
             * Reajustamos el area de seleccion segun lo que alcanze a caber
             *  en la ventana.
             */
            if(this.selection < this.topIndex) {
                this.topIndex = this.selection;
            }
            else if(this.selection > lastItem){
                /** Buscamos el max. item que quepa en el espacio. */
                heights = 0;
                int index = this.selection + 1;
                while(index > 0 && heights < clipH) {
                    index--;
                    heights += itemHeight(g, index);
                }

                /** Seteamos el primer item a pintar. */
                this.topIndex = (heights > clipH) ? index + 1 : index;
            }
            
            /** Recorremos la lista para mostrarla. */
            int y = clipY;
            for(i=this.topIndex; i < size && y < clipY + clipH; i++) {
                y += drawItem2(g, i, y);
            }
        }
        catch(Exception e) {
            System.out.println(e);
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
    
    /**
     * Moves down with wrap-around; with no messages the NullPointerException is caught and only
     * printed.
     */
    private void scrollDown2() {
        try {
            this.selection++;
            
            /** Al pasar el ultimo item regresamos al primero. */
            if(this.selection >= items.size()) {
                this.selection = 0;
            }
        }
        catch(NullPointerException ex) {
            System.out.println("MScrollList::scrollDown() - " + ex);
        }
    }
    
    private void scrollUp() {
        try {
            this.selection--;
            
            /** Al pasar el primer item regresamos al ultimo. */
            if(this.selection < 0) {
                this.selection = items.size() - 1;
            }
        }
        catch(NullPointerException ex) {
            System.out.println("MScrollList::scrollDown() - " + ex);
        }
    }
}
