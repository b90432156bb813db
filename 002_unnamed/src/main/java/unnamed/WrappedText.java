/*
 * Holds a string word-wrapped by TextUtils.wrapText and draws a scrollable window of its lines at
 * an origin the caller sets. The window holds maxHeight divided by the font height lines. scrollUp
 * and scrollDown move the first shown line, and paintText draws from there, adding a scroll bar
 * whenever the text has more lines than fit.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedText
{
  private Vector lines;
  private String text;
  private Font font;
  public int color;
  /**
   * Index of the first line drawn, kept within 0..lines.size()-visibleLines by the scroll methods.
   */
  private int scrollOffset;
  private int visibleLines;
  private int originX;
  private int originY;
  private int width;
  private int height;
  
  public WrappedText(String textSource, int maxWidth, int maxHeight, boolean smallFont)
  {
    lines = null;
    color = 0xffffff;
    scrollOffset = 0;
    visibleLines = 0;
    originX = 0;
    originY = 0;
    text = textSource;
    width = maxWidth;
    height = maxHeight;
    if(smallFont)
    {
      font = TextUtils.fontSmall;
    } 
    else
    {
      font = TextUtils.fontPlain;
    }
    if(maxWidth > 0)
    {
      // For example, maxHeight 56 with a 14 px font gives 4 visible lines.
      visibleLines = maxHeight / font.getHeight();
    }
    boolean hasText = textSource != null;
    boolean hasWidth = maxWidth > 0;
    if(hasText & hasWidth)
    {
      // Leaves an 8 px margin; paintText indents each line by 4 px.
      int textWidth = maxWidth - 8;
      lines = TextUtils.wrapText(textSource, font, textWidth);
    }
  }

  public final void setOrigin(int x, int y)
  {
    originX = x;
    originY = y;
  }

  public final boolean scrollUp()
  {
    if(scrollOffset > 0)
    {
      scrollOffset--;
      return true;
    } 
    else
    {
      return false;
    }
  }

  public final boolean scrollDown()
  {
    // Stops once the last line is at the bottom: 10 lines with 4 visible allow offsets up to 6.
    if(lines != null && scrollOffset < lines.size() - visibleLines)
    {
      scrollOffset++;
      return true;
    } 
    else
    {
      return false;
    }
  }

  public final void paintText(Graphics g)
  {
    try
    {
      g.setFont(font);
      g.setColor(color);
      int px = originX;
      int py = originY;
      // Rewraps on every paint while the text overflows, 3 px narrower to make room for the bar,
      // so the line count can change here.
      if(lines != null && lines.size() > visibleLines)
      {
        // leave room for the scroll bar
        int textWidth = width - 8 - 3;
        lines = TextUtils.wrapText(text, font, textWidth);
      }
      for(int i = scrollOffset; i < lines.size() && i < visibleLines + scrollOffset; i++)
      {
        String l = (String)lines.elementAt(i);
        // The anchor 4 | 16 is Graphics.LEFT | Graphics.TOP.
        g.drawString(l, px + 4, py, 4 | 16);
        py += font.getHeight();
      }

      if(lines.size() > visibleLines)
      {
        g.setColor(0x333333);
        g.fillRect(originX + width - 3, originY + 2, 4, height - 1);
        // Example: height 56 with 4 of 10 lines gives a 55*4/10 = 22 px bar and an offset of 33.
        // Travel is 33*(10-offset-4)/6, so offset 0 puts the bar at the top and offset 6 puts it
        // at the bottom.
        int barLength = (height - 1) * visibleLines / lines.size();
        int barOffset = (height - 1) - barLength;
        int barY = originY + 2 + barOffset;
        int barTravel = barOffset * (lines.size() - scrollOffset - visibleLines) / (lines.size() - visibleLines);
        barY -= barTravel;
        g.setColor(0xcccccc);
        g.fillRect(originX + width - 3, barY, 4, barLength);
      }
    }
    catch(Exception ex)
    {
      // Any exception during drawing, including one when no lines were wrapped, is logged to
      // DebugLog instead of propagating.
      String msg = "**paint wrapped text ex: ";
      msg = msg + ex;
      DebugLog.remember(msg);
    }
  }

  public final int getLineCount()
  {
    // Returns 0 when nothing was wrapped because the text was null or the width was not positive.
    if(lines != null)
      return lines.size();
    else
      return 0;
  }
}
