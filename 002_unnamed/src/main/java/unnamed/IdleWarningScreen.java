/*
 * Shows a centered dialog with a grey wrapped warning and a "Continuar" button, shrinking the
 * panel to fit the text. Key 17 resets the controller's idle timer and asks the listener to hide;
 * keys 13 to 16 do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Dialog asking the user to confirm that they are still there.
 */
public final class IdleWarningScreen extends BaseScreen {
    private WrappedText msg;
    private int lineHeight = TextUtils.fontSmall.getHeight();
    private int lines;

    public IdleWarningScreen(Graphics gc, ScreenListener sl) {
        super(gc, sl);
        
    	msg = new WrappedText("¿Sigues ahí?, para confirmar oprime continuar, de lo contrario el servicio se cerrará en 5 minutos", width, height, true);
        lines = msg.getLineCount();
        // The height is the text lines plus one line for the button plus 10 pixels. Because the
        // panel shrinks, posY and originY are recomputed to keep it vertically centered.
        super.height = lines * lineHeight + lineHeight + 10;
        posY = originY = (gc.getClipHeight() - height) / 2;

        msg.setOrigin(originX + 2 + 2, originY + 2);
    }

    public final void paint(Graphics gc) {
        super.paint(gc);

        // Write warning message
        msg.color = 0x808080;
        msg.paintText(gc);

        // Draw continue button below the message
        int y = originY + lines * lineHeight + 2 + 2;
        
        GraphicsUtil.drawButton(gc, "Continuar", originX + 2 + 2, y, Graphics.TOP | Graphics.LEFT, true);
    }

    public final void handleCommand(int key) {
        switch (key) {
            case 13:
            	break;
            case 14:
            	break;
            case 15:
            	break;
            case 16:
            	break;
            case 17:
                controller.resetIdleTimer();
                listener.hide();
                break;
        }    
    }

}
