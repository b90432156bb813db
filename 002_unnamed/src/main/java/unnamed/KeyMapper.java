/*
 * Translates MIDP key codes into the small numeric codes the screens handle. Keypad digits 1–9
 * keep their value, 0 becomes 10, pound 11, star 12, and -7 becomes 20. Any other code is resolved
 * through getGameAction into 13–17 for left, right, up, down and fire. A code matching none of
 * these is returned unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class KeyMapper extends Canvas
{
  /**
   * getGameAction is an instance method of Canvas, so the static mapper needs this instance, which
   * it uses only for that call.
   */
  private static KeyMapper debugCanvas = new KeyMapper();
  
  public static int mapKeyCode(int code)
  {
    int mappedCode = -1;
    switch(code)
    {
      case -7: 
        mappedCode = 20;
        break;
       
      // Digits 1–9 map to themselves and 0 to 10, so the keypad plus pound and star fills the
      // range 1..12.
      case Canvas.KEY_NUM0:
        mappedCode = 10;
        break;
        
      case Canvas.KEY_NUM1:
        mappedCode = 1;
        break;
        
      case Canvas.KEY_NUM2:
        mappedCode = 2;
        break;
        
      case Canvas.KEY_NUM3:
        mappedCode = 3;
        break;
        
      case Canvas.KEY_NUM4:
        mappedCode = 4;
        break;
        
      case Canvas.KEY_NUM5:
        mappedCode = 5;
        break;
        
      case Canvas.KEY_NUM6:
        mappedCode = 6;
        break;
        
      case Canvas.KEY_NUM7:
        mappedCode = 7;
        break;
        
      case Canvas.KEY_NUM8:
        mappedCode = 8;
        break;
        
      case Canvas.KEY_NUM9:
        mappedCode = 9;
        break;
        
      case Canvas.KEY_POUND:
        mappedCode = 11;
        break;
        
      case Canvas.KEY_STAR:
        mappedCode = 12;
        break;
        
      default:
        try
        {   
          // MIDP throws IllegalArgumentException for a code that is not a valid key code; it is
          // swallowed so the raw code is returned.
          int gameCode = debugCanvas.getGameAction(code);
          switch(gameCode)
          {
            case Canvas.UP:
              mappedCode = 15;
              break;
              
            case Canvas.DOWN:
              mappedCode = 16;
              break;
              
            case Canvas.LEFT:
              mappedCode = 13;
              break;
              
            case Canvas.RIGHT:
              mappedCode = 14;
              break;
              
            case Canvas.FIRE:
              mappedCode = 17;
              break;
              
            default:
            	break;
          }
        }
        catch(IllegalArgumentException iae) { }
        break;
    }
    // -1 marks "no mapping", so for example a code whose game action is GAME_A comes back as its
    // raw value.
    if(mappedCode == -1)
    {
      mappedCode = code;
    }
    return mappedCode;
  }

  /**
   * Empty because this canvas is only used for getGameAction, but paint is abstract in Canvas and
   * must be defined.
   */
  public final void paint(Graphics g)
  {
  }


}
