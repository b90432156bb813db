package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Dialog with a scrollable message and two buttons: one opens the action target,
 * the other shuts the application down.
 */
public final class ConfirmDialog extends TitledPanel implements ScreenListener {

	private int focusIndex = 0;
	private RadioController controller;
	private WrappedText textView = null;
	
	private String actionTarget = null;
	
    public ConfirmDialog(String message, String popupMessage, String actionCommand, int width, int height){
		super(message, width, height, true);
		this.actionTarget = actionCommand;
		this.controller = RadioController.getInstance();
		
		// Reserves two button rows plus margins under the scrolling text.
		int bottomArea = (titleBarHeight*2)+8;
		int tmpHeight = height - super.headerHeight - bottomArea;
		int tmpOffset = super.headerHeight+2;
		
    	this.textView = new WrappedText(popupMessage, width, tmpHeight, false);
		this.textView.setOrigin(0, tmpOffset);
    }

	/*
	 * Scrolls the text or moves the focus between the buttons, and runs the focused button on select
	 */
	public final void handleKey(int e) {
		switch (e){
			// Focus moves only once the text can't scroll further; the check at the end of the
			// method wraps it between 0 and 1.
			case 15:
				if (!this.textView.scrollUp())
					this.focusIndex--;
				break;
			case 16:
				if (!this.textView.scrollDown())
					this.focusIndex++;
				break;
			case 17:
				if (this.focusIndex == 1){
					// Focus 1 is the "Consultar" button, and 0 is "Salir".
					this.submit();
					
				} else if (this.focusIndex == 0){
					//shutdown the app!
					super.visible = false;
					this.controller.shutdown();
				}
				
			// Case 17 falls into default, which just breaks, so this has no effect.
			default:
				break;
		}

		if (this.focusIndex > 1)
			this.focusIndex = 0;
		else if (this.focusIndex < 0)
			this.focusIndex = 1;
	}
	
	public final void show(){ /* not used */
	}
	
	public final void hide(){ /* not used */
	}


    public final void paint(Graphics g){
		super.paint(g);
		
		//draw the message and options
		this.textView.paintText(g);
		
		GraphicsUtil.drawButton(g, "Consultar", 4, this.height - (titleBarHeight*2)-8, Graphics.LEFT | Graphics.TOP, this.focusIndex == 1);
		GraphicsUtil.drawButton(g, "Salir", 4, this.height - (titleBarHeight)-4, Graphics.LEFT | Graphics.TOP, this.focusIndex == 0);
    }


    	
	/*
	 * Asks the app to open the action target
	 */
	private void submit(){
		this.controller.openUrl(this.actionTarget);
	}
}
