/*
 * Base for full-screen panels. A titled panel draws a gradient title bar; an untitled one draws a
 * black body below a strip one ScrollMenu row high. The constructors set headerHeight from the
 * bold large font or the ScrollMenu item height, and paint may overwrite it with titleBarHeight.
 * focus and unfocus toggle repaintPending, which SongListScreen uses as its open-overlay flag,
 * while show and hide toggle focused. The gradient is built once and reused, so the first
 * paintTitle call fixes its size.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class TitledPanel extends BaseCanvas implements ScreenListener
{

    public String title;
    public boolean titled;
    public Font font;
    public int headerHeight;
    /**
     * paintTitle returns this value, not the gradient's height.
     */
    public static final int titleBarHeight = TextUtils.fontPlain.getHeight() + 2;
    public Image gradientImage;

    static
    {
        TextUtils.fontBoldLarge.getHeight();
        TextUtils.fontLarge.getHeight();
        TextUtils.fontBoldSmall.getHeight();
    }

    public TitledPanel(String title, int width, int height, boolean hasHeader)
    {
        super(width, height);
        gradientImage = null;
        font = TextUtils.fontBoldLarge;
        app = RadioController.getInstance();
        this.title = title != null ? title : "";
        if(hasHeader)
        {
            headerHeight = font.getHeight() + 6;
        } else
        {
            headerHeight = ScrollMenu.getItemHeight();
        }
        titled = hasHeader;
    }

    public TitledPanel(String title, String artist, int width, int height, boolean hasHeader)
    {
        super(width, height);
        gradientImage = null;
        font = TextUtils.fontBoldLarge;
        app = app = RadioController.getInstance();
        this.title = title != null ? title : "";
        if(hasHeader)
        {
            headerHeight = font.getHeight() + 6;
        } else
        {
            headerHeight = ScrollMenu.getItemHeight();
        }
        titled = hasHeader;
    }

    public void showNotify()
    {
    }

    public void hideNotify()
    {
    }

    /** Opens the app menu overlay (MainMenuScreen) of screens that paint it while focused. */
    public void show()
    {
        focused = true;
    }

    public void hide()
    {
        focused = false;
    }

    public final void focus()
    {
        repaintPending = true;
    }

    public final void unfocus()
    {
        repaintPending = false;
    }

    public abstract void handleKey(int i);

    /**
     * A titled panel clears the whole area, then paints the dark background and the title bar. An
     * untitled one clears only below the first ScrollMenu row, leaving that top strip as it was.
     */
    public void paint(Graphics g)
    {
        if(titled)
        {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            paintBackground(g);
            headerHeight = paintTitle(g, title, 0, g.getClipWidth(), Graphics.TOP | Graphics.HCENTER);
            return;
        } else
        {
            int itemHeight = ScrollMenu.getItemHeight();
            g.setColor(0);
            g.fillRect(0, itemHeight, width, height);
            return;
        }
    }

    /**
     * Gray falls from 225 at the top toward 0. Example: height 20 gives 225 at row 0 and 225 - 213
     * = 12 at row 19. Later calls return the cached image whatever size they ask for.
     */
    public final Image createGradient(int width, int height)
    {
        if(gradientImage == null)
        {
            gradientImage = Image.createImage(width, height);
            Graphics gradGraphics = gradientImage.getGraphics();
            for(int i = 0; i < height; i++)
            {
                int gray = 225 - (i * 225) / height;
                gradGraphics.setGrayScale(gray);
                gradGraphics.drawLine(0, i, width, i);
            }
        }
        return gradientImage;
    }

    /**
     * The shadow is drawn first, one pixel down and right, so the white text lands on top of it.
     */
    public static void drawShadowText(Graphics g, String text, int x, int y, int anchor)
    {
        g.setColor(0x333333);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(0xffffff);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The gradient is the font height plus 6 tall, and the text starts 3 pixels down inside it.
     */
    public final int paintTitle(Graphics g, String title, int y, int width, int anchor)
    {
        Font f = TextUtils.fontBoldLarge;
        g.setFont(f);
        Image gradient = createGradient(width, f.getHeight() + 6);
        // With the anchor centring horizontally at the top, x is the middle of the width.
        g.drawImage(gradient, width / 2, y, anchor);
        drawShadowText(g, title, width / 2, y + 3, anchor);
        return titleBarHeight;
    }

    private void paintBackground(Graphics g)
    {
        g.setColor(0x0d0d0d);
        g.fillRect(0, 0, width, height);
    }
}
