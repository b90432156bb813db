package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class KeyMapper extends Canvas
{
  /**
   * A Canvas instance, never shown, exists only so getGameAction can be called from static code.
   */
  private static KeyMapper debugCanvas = new KeyMapper();
  
  /**
   * Turns a device key code into the app's key codes: 10 for '0', 1 to 9 for digits, 11 '#', 12
   * '*', 20 for -7, 13 to 17 for game actions. Codes that match nothing come back unchanged, so
   * callers must not rely on results being in 1 to 20.
   */
  public static int mapKeyCode(int code)
  {
    int mappedCode = -1;
    switch(code)
    {
      case -7: 
        mappedCode = 20;
        break;
       
      case 48: // '0'
        mappedCode = 10;
        break;
        
      case 49: // '1'
        mappedCode = 1;
        break;
        
      case 50: // '2'
        mappedCode = 2;
        break;
        
      case 51: // '3'
        mappedCode = 3;
        break;
        
      case 52: // '4'
        mappedCode = 4;
        break;
        
      case 53: // '5'
        mappedCode = 5;
        break;
        
      case 54: // '6'
        mappedCode = 6;
        break;
        
      case 55: // '7'
        mappedCode = 7;
        break;
        
      case 56: // '8'
        mappedCode = 8;
        break;
        
      case 57: // '9'
        mappedCode = 9;
        break;
        
      case 35: // '#'
        mappedCode = 11;
        break;
        
      case 42: // '*'
        mappedCode = 12;
        break;
        
      default:
        try
        {   
          int gameCode = debugCanvas.getGameAction(code);
          switch(gameCode)
          {
            case 1: // '\001'
              mappedCode = 15;
              break;
              
            case 6: // '\006'
              mappedCode = 16;
              break;
              
            case 2: // '\002'
              mappedCode = 13;
              break;
              
            case 5: // '\005'
              mappedCode = 14;
              break;
              
            case 8: // '\b'
              mappedCode = 17;
              break;
              
            default:
            	break;
          }
        }
        catch(IllegalArgumentException iae) { }
        break;
    }
    if(mappedCode == -1)
    {
      mappedCode = code;
    }
    return mappedCode;
  }

  public final void paint(Graphics g)
  {
  }


}
