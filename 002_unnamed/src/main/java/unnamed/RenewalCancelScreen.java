/*
 * Shows a scrollable message above two buttons, Cancelar renovación automática (selection 1) and
 * Cerrar (selection 0). Choosing the first starts a thread that asks the controller for a server
 * message and shows it in place of the original text, hiding that button. Choosing Cerrar clears
 * that state, hides the panel and refreshes the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Ventana para cancelar la renovacion automatica. */
public final class RenewalCancelScreen extends TitledPanel
        implements ScreenListener, Runnable {
    private RadioController settings;
    private WrappedText infoText = null;
    private WrappedText renewText = null;
    private boolean loading = false;
    private int selection = 0;

    public RenewalCancelScreen(String title, String message, int w, int h) {
        super(title, w, h, true);
        settings = RadioController.getInstance();

        // Reserves two button rows below the text. With titleBarHeight 20 that is 48 pixels,
        // matching the button positions height - 48 and height - 24 used in paint.
        int extraHeight = 2*titleBarHeight + 8;
        int textHeight = h - super.headerHeight - extraHeight;
        int textY = super.headerHeight + 2;
        infoText = new WrappedText(message, w, textHeight, false);
        infoText.setOrigin(0, textY);
    }

    public final void handleKey(int key) {
        switch(key) {
            case 15:
                // Up and down scroll the text first, and move the selection only once scrollUp or
                // scrollDown returns false.
                if(!infoText.scrollUp()) {
                    selection--;
                }
                break;

            case 16:
                if(!infoText.scrollDown()) {
                    selection++;
                }
                break;

            case 17:
                if(selection == 1) {
                    startRenewal();
                }
                else if(selection == 0) {
                    // Clearing these means the original message shows if the panel is painted
                    // again.
                    loading = false;
                    renewText = null;
                    super.visible = false;
                    settings.refreshCanvas();
                }
                break;
        }

        // With two buttons the selection wraps, so moving past either end flips it between 0 and
        // 1.
        if(selection > 1) {
            selection = 0;
        }
        else if(selection < 0) {
            selection = 1;
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);

        if(loading) {
            renewText.paintText(g);
        }
        else {
            infoText.paintText(g);
        }

        int buttonY = super.height - (2*titleBarHeight + 8);
        if(!loading) {
            String renewCommand = "Cancelar renovación automática";
            GraphicsUtil.drawButton(g, renewCommand, 4, buttonY,
                    Graphics.TOP|Graphics.LEFT, (selection == 1));
        }

        buttonY = super.height - (titleBarHeight + 4);
        GraphicsUtil.drawButton(g, "Cerrar", 4, buttonY,
                Graphics.TOP|Graphics.LEFT, (selection == 0));
    }

    public final void show() {
        ;
    }

    public final void hide() {
        ;
    }

    private void startRenewal() {
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Runs on the thread started by startRenewal, so handleKey returns without waiting for
     * getServerMessage. The reply text is sized the same way as infoText in the constructor.
     */
    public final void run() {
        String resp = settings.getServerMessage();
        loading = true;
        int extraHeight = 2*titleBarHeight+8;
        int textHeight   = super.height - super.headerHeight - extraHeight;
        int textY        = super.headerHeight + 2;
        renewText = new WrappedText(resp, super.width, textHeight, false);
        renewText.setOrigin(0, textY);
    }
}
