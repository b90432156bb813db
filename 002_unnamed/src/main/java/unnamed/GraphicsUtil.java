/*
 * Static drawing helpers for lcdui Graphics: a translucent dark box, a rounded text button, and an
 * image stretched to a target size pixel by pixel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil
{

    public static void drawTranslucentBox(Graphics g, int x, int y, int w, int h, int anchor)
    {
        // Allocates a w*h ARGB buffer on every call. Passing processAlpha true to createRGBImage
        // keeps the alpha channel.
        int argb[] = new int[w * h];
        for(int i = 0; i < w * h; i++)
            argb[i] = 0x88080808;

        g.drawImage(Image.createRGBImage(argb, w, h, true), x, y, anchor);
    }

    /**
     * Width is the text width plus 3 pixels on each side, and height is the font height plus 2;
     * both are rounded up to odd. Example: text 40 wide gives 46, then 47. Only anchor bit 1 is
     * checked, and it shifts the frame left by half its width. The text is drawn at x + 3 with the
     * given anchor. Returns the height so callers can place the next row.
     */
    public static int drawButton(Graphics g, String text, int x, int y, int anchor, boolean isSelected)
    {
        int width = TextUtils.fontSmall.stringWidth(text) + 3 + 3;
        int height = TextUtils.fontSmall.getHeight() + 2;
        if(width % 2 != 1)
            width++;
        if(height % 2 != 1)
            height++;
        int xr = x;
        if((anchor & 1) != 0)
            xr -= width >> 1;
        g.setColor(0x666666);
        if(isSelected)
            g.fillRoundRect(xr, y, width, height, 3, 3);
        else
            g.drawRoundRect(xr, y, width - 1, height - 1, 3, 3);
        g.setFont(TextUtils.fontSmall);
        if(isSelected)
            g.setColor(0xffffff);
        else
            g.setColor(0x666666);
        g.drawString(text, x + 3, y + 1, anchor);
        return height;
    }

    /**
     * Each target pixel is drawn by clipping to it and offsetting the source so that source pixel
     * (x*sw/tw, y*sh/th) lands there. Example: tw 100 from sw 50 maps target x 10 to source x 5. A
     * null source returns a blank mutable image; otherwise an immutable copy is returned.
     */
    public static Image tileImage(Image img, int tw, int th)
    {
        Image canvas = null;
        int sw = img != null ? img.getWidth() : 0;
        int sh = img != null ? img.getHeight() : 0;
        canvas = Image.createImage(tw, th);
        Graphics g = canvas.getGraphics();
        if(img == null)
            return canvas;
        for(int y = 0; y < th; y++)
        {
            for(int x = 0; x < tw; x++)
            {
                g.setClip(x, y, 1, 1);
                g.drawImage(img, x - (x * sw) / tw, y - (y * sh) / th, Graphics.TOP | Graphics.LEFT);
            }

        }

        return Image.createImage(canvas);
    }
}
