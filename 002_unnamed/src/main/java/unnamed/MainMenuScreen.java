/*
 * Pop-up menu, centred vertically, that draws six labels and then a Cerrar button. The highlight
 * moves through a ring of labels.length + 1 positions. Key 17 hides the menu through the listener,
 * then opens the screen mapped to the label or, for -1, shuts the controller down.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Menu de la aplicacion (tecla derecha): Suscripción, Ayuda, Acerca de, Opciones, Debugger, Salir, Cerrar. */
public final class MainMenuScreen extends BaseScreen {
    private static final String[] labels = { "Suscripción", "Ayuda", "Acerca de", "Opciones", "Debugger", "Salir" };
    /** Screen opened by each label; -1 exits. */
    public static final int[] screens = { 10, 12, 13, 14, 19, -1 };
    /** Highlighted entry; labels.length is Cerrar. */
    public int selected = 0;
    private int lineHeight = TextUtils.fontSmall.getHeight();

    public MainMenuScreen(Graphics g, ScreenListener listener1) {
        super(g, listener1);
        // One row per label plus one for Cerrar, plus 8 pixels of margin: with a lineHeight of 14
        // this is 7 * 16 + 8 = 120.
        super.height = (labels.length + 1) * (lineHeight + 2) + 8;
        // Centred in the clip: a clip height of 320 gives (320 - 120) / 2 = 100.
        super.posY = super.originY = (g.getClipHeight() - super.height) / 2;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        int x = super.originX + 4;
        int y = super.originY + 2;
        g.setFont(TextUtils.fontBoldSmall);
        for (int i = 0; i < labels.length; i++) {
            g.setColor(selected == i ? 0xFFFFFF : 0x808080);
            g.drawString(labels[i], x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight + 2;
        }
        GraphicsUtil.drawButton(g, "Cerrar", x, y, Graphics.TOP | Graphics.LEFT, selected == labels.length);
    }

    public final void handleKey(int key) {
        switch (key) {
            case 13:
            case 15:
                selected--;
                break;
            case 14:
            case 16:
                selected++;
                break;
            case 17:
                listener.hide();
                // selected == labels.length is Cerrar, which only hides the menu.
                if (selected < labels.length) {
                    int id = screens[selected];
                    if (id < 0) {
                        controller.shutdown();
                    } else {
                        // Options is not an overlay: the screen underneath hides itself.
                        if (id == 14)
                            listener.setLoading(false);
                        controller.updateCanvasStatus(id);
                    }
                }
                break;
        }
        // Wraps the highlight: one step past Cerrar (7) goes to 0, and one step back from 0 (-1)
        // goes to Cerrar (6).
        if (selected > labels.length)
            selected = 0;
        else if (selected < 0)
            selected = labels.length;
    }
}
