/*
 * Dialog that sends the current song to a phone number the user types. Focus cycles over three
 * options: 1 is the phone field, 2 the "Enviar" button and 3 the "Cerrar" button. handleKey moves
 * focus with the KeyMapper arrow codes, and fire activates the focused option. Sending checks the
 * number's length against the controller's carrier length, then a background thread asks the
 * controller and stores its answer through setSendResult. paint shows the sent message instead of
 * the form as soon as that answer is non-null, and closing clears the answer and the field and
 * calls listener.unfocus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShareDialog extends BaseScreen
{
  private WrappedText messageBlock;
  private int selectedOption;
  private TextField phoneField;
  private String sendResult;
  private int lineHeight;
  private int lineCount;
  /**
   * Set by the caller before sending; while it is null a send makes no request.
   */
  public Track song;

  public ShareDialog(Graphics g, ScreenListener l)
  {
    super(g, l);
    selectedOption = 1;
    phoneField = null;
    sendResult = null;
    lineHeight = TextUtils.fontSmall.getHeight();
    song = null;
    String msgText = "Envía esta canción a un amigo. Ingresa su número celular a 10 dígitos";
    // Wrapped with the height BaseScreen set, before height is recomputed below.
    messageBlock = new WrappedText(msgText, width, height, true);
    lineCount = messageBlock.getLineCount();
    // Fits the box to the text plus two rows for the field and buttons plus 12 px, then centers it
    // vertically: lineHeight 14 and 3 lines give 42 + 28 + 12 = 82, and a 320 px clip puts originY
    // at 119.
    height = lineHeight * lineCount + lineHeight * 2 + 12;
    originY = (g.getClipHeight() - height) / 2;
    posY = originY;
    messageBlock.setOrigin(originX + 4, originY + 2);
  }

  public final void paint(Graphics g)
  {
	super.paint(g);
    int labelY = originY + lineHeight * lineCount + 2;
    int buttonX = originX + 4;
    int buttonY;
    int closeW;
    if(sendResult == null)
    {
      g.setColor(0x808080);
      messageBlock.color = 0x808080;
      messageBlock.paintText(g);
      if(phoneField == null)
      {
        // Created on the first paint, placed just under the message.
        phoneField = createPhoneField("", buttonX, labelY);
      }
      if(selectedOption == 1)
      {
        phoneField.focused = true;
      } 
      else
      {
        phoneField.focused = false;
      }
      phoneField.paint(g);
      buttonY = labelY + (lineHeight + 4);
      String buttonText = "Enviar";
      GraphicsUtil.drawButton(g, buttonText, buttonX, buttonY, 20, selectedOption == 2);
      // Moves X past "Enviar" plus 8 px so "Cerrar" sits to its right on the same row.
      closeW = 8;
      closeW += TextUtils.fontSmall.stringWidth(buttonText);
      buttonX += closeW;
    } 
    else
    {
      g.setColor(0x808080);
      String msgText = "La invitación se ha enviado exitósamente";
      // Rebuilt on every paint while a result is shown.
      WrappedText msgBlock = new WrappedText(msgText, width, lineHeight * 4, true);
      msgBlock.setOrigin(originX + 4, originY + 2);
      msgBlock.color = 0x808080;
      msgBlock.paintText(g);
      lineCount = msgBlock.getLineCount();
      buttonY = originY + lineHeight * lineCount + 2;
      buttonX = originX + 4;
    }
    String 
    buttonText = "Cerrar";
    GraphicsUtil.drawButton(g, buttonText, buttonX, buttonY, 20, selectedOption == 3);
  }

  public final void handleKey(int key)
  {
    switch(key)
    {
	  // KeyMapper left (13) and up (15) move focus back; right (14) and down (16) move it forward.
	  case 13:
      case 15:
        selectedOption--;
        break;

	  case 14:
      case 16:
        selectedOption++;
        break;

      case 17:
        if(selectedOption == 2)
        {
          sendToFriend(phoneField.text);
        } 
        else
        if(selectedOption == 3)
        {
          sendResult = null;
          phoneField.setText("");
          listener.unfocus();
        }
        break;
       
      default:
        // Other keys, such as the digit codes 1..10 from KeyMapper, reach the field only while it
        // has focus.
        if(selectedOption == 1)
          phoneField.handleKey(key);
        break;
    }
    // Wraps focus within 1..3: option 3 plus right gives 4, which becomes 1.
    if(selectedOption > 3)
    {
      selectedOption = 1;
    } 
    else
    if(selectedOption < 1)
    {
      selectedOption = 3;
    }
  }

  private void sendToFriend(String phone)
  {
    // 6 is used when the carrier length is not numeric.
    int phoneLen = 6;
    try
    {
      phoneLen = Integer.parseInt(controller.getCarrierLength());
    }
    catch(NumberFormatException nprex) { }
    // For a number that is too short, the message is replaced by the required-length text; the box
    // height is not recalculated.
    if(phone == null || phone.length() < phoneLen)
    {
      String msg = "El teléfono de tu amigo debe ser de ";
      msg = msg + phoneLen;
      msg = msg + " dígitos";
      messageBlock = new WrappedText(msg, width, height, true);
      lineCount = messageBlock.getLineCount();
      messageBlock.setOrigin(originX + 4, originY + 2);
    } 
    else
    {
      if(song != null)
      {
        final String phoneCopy = phone;
        final Track songCopy = song;
        try
        {
          // Runs the request off the key-handling thread; the string getTrackUrl returns is stored
          // whatever its content.
          Thread mThread = new Thread(){

            public final void run()
            {
              String errMsg = controller.getTrackUrl(phoneCopy, songCopy.getId());
              setSendResult(ShareDialog.this, errMsg );
            }
          };
          mThread.start();
        }
        catch(Exception ex) { }
      }
      // Focus moves to "Cerrar" after every valid-length send attempt, even when no song was set.
      selectedOption = 3;
    }
  }
     
  private static TextField createPhoneField(String value, int x, int y)
  {
    TextField f = null;
    // The field is wide enough for fifteen '0' characters in the small font.
    int w = TextUtils.fontSmall.stringWidth("000000000000000");
    int h = TextUtils.fontSmall.getHeight() + 2;
    int mode = 2;
    f = new TextField(x, y, w, h, null, mode);
    f.inputMode = 13;
    f.font = TextUtils.fontSmall;
    f.setText(value);
    return f;
  }

/**
 * Static setter the send thread uses to store the answer; it returns its argument.
 */
public static String setSendResult(ShareDialog shareDialog, String errMsg) {
	shareDialog.sendResult = errMsg;
	return errMsg;
}
  

}
