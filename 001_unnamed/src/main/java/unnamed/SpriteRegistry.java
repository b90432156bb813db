/*
 * Keeps every registered sprite sheet in one static list and addresses each frame by the sheet's
 * list position plus a frame number. Sheets are split into equal cells by column and row counts.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRegistry {
    private static final SpriteRegistry instance = new SpriteRegistry();

    private static Vector registry = new Vector();

    public static byte registerImage(Image image, int columns, int rows) {
        registry.addElement(new ImagePosition(instance, image, columns, rows));
        // The returned code is the new sheet's position, so codes follow registration order.
        return (byte) (registry.size() - 1);
    }

    public static void drawFrame(Graphics g, ByteIndex frame, int x, int y) {
        ImagePosition sheet = (ImagePosition) registry.elementAt(frame.code);
        int frameWidth = sheet.image.getWidth() / sheet.x;
        int frameHeight = sheet.image.getHeight() / sheet.y;
        // Frames run row by row: a 64x32 sheet with 4 columns and 2 rows has 16x16 cells, and
        // index 5 gives srcX 16, srcY 16.
        int srcX = frame.index % sheet.x * frameWidth;
        // The modulo by the row count wraps indices past the last cell back to the top.
        int srcY = frame.index / sheet.x % sheet.y * frameHeight;
        g.drawRegion(sheet.image, srcX, srcY, frameWidth, frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static int getFrameWidth(byte code) {
        ImagePosition sheet;
        return (sheet = (ImagePosition) registry.elementAt(code)).image.getWidth() / sheet.x;
    }

    public static int getFrameHeight(byte code) {
        ImagePosition sheet;
        return (sheet = (ImagePosition) registry.elementAt(code)).image.getHeight() / sheet.y;
    }

}
