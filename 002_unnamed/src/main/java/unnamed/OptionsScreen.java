package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Ventana con un texto desplazable y un menu inferior. */
public final class OptionsScreen extends TitledPanel implements ScreenListener {
    /** Referencia al manager de radio. */
    private RadioController settings;

    /** Objeto para mostrar el texto. */
    private WrappedText optionsList;
    private PopupMenu footer;

    public OptionsScreen(String title, String text, int width, int height) {
        super(title, width, height, true);
        settings = RadioController.getInstance();
        Vector items = new Vector();
        items.addElement(new MenuItem("Cerrar", true));
        footer = new PopupMenu("Cerrar", items, width, height);
        footer.setPosition(width / 2, height);
        optionsList = new WrappedText(text, width, height - super.headerHeight - footer.itemHeight, false);
        optionsList.setOrigin(0, super.headerHeight + 2);
    }

    /**
     * Up and down only scroll the text; key 17 hides the window and resets the canvas status.
     */
    public final void handleKey(int key) {
        switch(key) {
            case 15:
                optionsList.scrollUp();
                return;

            case 16:
                optionsList.scrollDown();
                return;

            case 17:
                /** Reiniciamos el estatus de la ventana. */
                super.visible = false;
                settings.updateCanvasStatus(0);
                break;
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);

        /** Mostramos el texto. */
        optionsList.paintText(g);

        /** Mostramos el menu inferior. */
        footer.paint(g);
    }

    public final void show() {
        ;
    }

    public final void hide() {
        ;
    }
}
