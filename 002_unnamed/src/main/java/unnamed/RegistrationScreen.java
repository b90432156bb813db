package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Asks for the user id (phone number) when neither the JAD nor the stored login has one; the
 * button carries the title. Key 17 on the button hands the id to the controller's login.
 */
public final class RegistrationScreen extends TitledPanel {

	private WrappedText message;
	private TextField uidField;
	private int buttonY;
	private boolean onButton = false;

	public RegistrationScreen(String title, int w, int h) {
		super(title, w, h, true);
		message = new WrappedText("Ingresa tu número celular", w, h / 3, false);
		message.setOrigin(0, headerHeight + 2);
		// The field starts below the wrapped prompt: the prompt's line count times the font
		// height, plus the gaps.
		int fieldY = headerHeight + 4 + message.getLineCount() * TextUtils.fontPlain.getHeight();
		// Wide enough for fifteen '0' glyphs; mode 2 takes digits only.
		uidField = new TextField(4, fieldY, TextUtils.fontPlain.stringWidth("000000000000000"),
				TextUtils.fontPlain.getHeight() + 2, null, 2);
		buttonY = fieldY + uidField.height + 4;
	}

	public final void handleKey(int key) {
		switch (key) {
		case 15:
		case 16:
			onButton = !onButton;
			break;
		case 17:
			// Key 17 does nothing until the button has focus and at least one digit is typed.
			if (onButton && uidField.text.length() > 0) {
				visible = false;
				// The uid is stored before the state change, so the login uses the typed number.
				app.uid = uidField.text;
				app.updateCanvasStatus(7);
				app.setState(RadioController.STATE_LOGIN_DO);
			}
			break;
		default:
			uidField.handleKey(key);
		}
	}

	public final void paint(Graphics g) {
		super.paint(g);
		message.paintText(g);
		uidField.focused = !onButton;
		uidField.paint(g);
		GraphicsUtil.drawButton(g, title, 4, buttonY, 20, onButton);
	}
}
