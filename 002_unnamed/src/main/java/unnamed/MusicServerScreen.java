package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

/** Lista de elementos proporcionados por el servidor de musica. */
public final class MusicServerScreen extends TitledPanel
        implements ScreenListener {
    /** Referencia al manager de radio. */
    private RadioController settings;

    /** Lista de elementos del servidor. */
    private CheckTreeView serverList = null;
    /**
     * May stay null if getAdInfo fails; paint then tries again as long as no error is being shown.
     */
    private HelpList serverInfo = null;

    /** Variables para dibujar cuadro de texto. */
    private WrappedText errorText = null;
    /**
     * While true, errorText holds either the connection error or the text of a chosen entry, and
     * only the Regresar button is drawn.
     */
    private boolean showingError = false;
    
    /** Opcion seleccionada. */
    private int selection = 0;

    public MusicServerScreen(String title, String command,
            int w, int h) {
        super(title, w, h, true);
        settings = RadioController.getInstance();
 
        /** Solicitamos la informacion de la lista. */
        serverInfo = settings.getAdInfo();
        if(serverInfo != null) {
            loadServerList();
        }
        else {
            /** Mostramos el error de conexion con el servidor de musica.*/
            String cantConnect2 = "No se logró obtener la información del"
                    + " servidor de música. Por favor revise sus ajustes de"
                    + " conexión a Internet.";
            
            /** Creamos el objeto que dibujara el texto. */
            int textW = super.width;
            int textX = 0;
            int textH = super.height - super.headerHeight -
                    super.titleBarHeight - 6;
            int textY = super.headerHeight;
            errorText = new WrappedText(cantConnect2, textW, textH, false);
            errorText.setOrigin(textX, textY);

            showingError = true;
            // Selection starts on the text, so the first up or down either scrolls it or moves
            // onto Regresar.
            selection = 2;
        }
    }

    public final void handleKey(int key) {
        if(showingError) {
            switch(key) {
                case 15:
                    // Pressing up or down while on Regresar moves back to the text; when the text
                    // cannot scroll further, the press moves onto Regresar.
                    if(selection == 3) {
                        selection = 2;
                    }
                    else if(!errorText.scrollUp()) {
                        selection = 3;
                    }
                    break;

                case 16:
                    if(selection == 3) {
                        selection = 2;
                    }
                    else if(!errorText.scrollDown()) {
                        selection = 3;
                    }
                    break;

                case 17:
                    if(selection == 3) {
                        hideError();
                    }
                    break;
            }
            return;
        }

        switch(key) {
            case 15:
                if(selection == 1 && serverList != null) {
                    selection = 0;
                }
                else if(selection == 0 && serverList != null) {
                    // The Cerrar button is reached by moving past either end of the list.
                    if(serverList.isAtFirst()) {
                        selection = 1;
                    }
                    else {
                        serverList.selectPrevious();
                    }
                }
                break;

            case 16:
                if(selection == 1 && serverList != null) {
                    selection = 0;
                }
                else if(selection == 0 && serverList != null) {
                    if(serverList.isAtLast()) {
                        selection = 1;
                    }
                    else {
                        serverList.selectNext();
                    }
                }
                break;

            case 17:
                if(selection == 1) {
                    super.visible = false;
                    settings.refreshCanvas();
                }
                else if(selection == 0 && serverList != null) {
                    showSelectedEntry();
                }
                break;
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        int buttonY = super.height - (super.titleBarHeight + 4);

        /** Revisamos si estamos mostrando un error o no. */
        if(showingError) {
            errorText.paintText(g);

            /** Creamos y actualizamos el comando para regresar al menu. */
            String cancelCommand = "Regresar";
            GraphicsUtil.drawButton(g, cancelCommand, 4, buttonY,
                    Graphics.TOP|Graphics.LEFT, (selection == 3));
        }
        else {
            /** Mostramos el menu que proporciono el servidor. */
            if(serverList != null) {
                serverList.paint(g);
            }
            else if(serverInfo == null) {
                /** Hacemos el intento de cargar el menu. */
                serverInfo = settings.getAdInfo();
                if(serverInfo != null) {
                    loadServerList();
                }
            }

            String cancelCommand = "Cerrar";
            GraphicsUtil.drawButton(g, cancelCommand, 4, buttonY,
                    Graphics.TOP|Graphics.LEFT, (selection == 1));
        }
    }

    public final void show() {
        ;
    }

    public final void hide() {
        ;
    }

    /** Carga el menu que proporciono el servidor. */
    private void loadServerList() {
        /** Creamos el objeto para mostrar el menu de navegacion. */
        if(serverList == null) {
            serverList = new CheckTreeView(super.posX, super.posY + 
                    super.headerHeight + 2, super.width, 
                    super.height - super.headerHeight - super.titleBarHeight -4, 0);

            /** Asignamos la pantalla actual como owner del objeto. */
            serverList.setOwner(this);

            HelpItem item = null;

            /** Recorremos el vector de items y los cargamos en el menu. */
            int index = 0;
            Enumeration optionList = serverInfo.getItems();
            while (optionList != null && optionList.hasMoreElements()) {
                if((item = (HelpItem)optionList.nextElement()) != null) {
                    /** Creamos un obj. temp. con el item actual. */
                    String itemName = item.name;
                    String itemData = item.value;
                    
                    /** Reemplazamos los caracteres especiales por saltos. */
                    char gotcha = '@';
                    char cr = '\n';
                    // In the server text '@' marks a line break.
                    itemData = itemData.replace(gotcha, cr);

                    /** Seteamos el indice del elemento. */
                    index++;

                    /** Agregamos el item. */
                    serverList.addItem(itemName, false, false, index, -1,
                            itemData);
                }
            }
        }
    }
    
    /**
     * Opens the selected entry's text in the same view used for errors; Regresar returns to the
     * list with Cerrar selected.
     */
    private void showSelectedEntry() {
        try {
            String gotcha = null;
            int i = serverList.getSelectedId();

            /** Obtenemos el texto del elemento seleccionado. */
            gotcha = (String)serverList.getItemData(serverList.getSelectedId());

            /** Creamos el texto del mensaje. */
            int textW = super.width;
            int textX = 0;
            int textH = super.height - super.headerHeight -
                    super.titleBarHeight - 6;
            int textY = super.headerHeight;
            errorText = new WrappedText(gotcha, textW, textH, false);
            errorText.setOrigin(textX, textY);

            showingError = true;
            selection = 2;
        }
        catch(Exception ex) {
            // If this fails, the screen stays on the list and the exception is kept in the recent
            // message buffer.
            DebugLog.remember("**ex help: " + ex);
        }
    }

    /** Oculta el texto y regresa al usuario al menu.*/
    private void hideError() {
        showingError = false;
        selection = 1;
        errorText = null;
    }
}
