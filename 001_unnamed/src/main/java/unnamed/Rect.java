/*
 * Combines static helpers for strings, vectors and images with a mutable rectangle that grows into
 * a bounding box. The string helpers split text on a character or a separator string and join
 * parts back with a character. scale resizes an image by nearest neighbour in two passes, through
 * an intermediate image that has the new width and the old height. A Rect starts empty (width
 * zero); the first include adopts the given rectangle, and each later include widens it to cover
 * the new one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Rect {

    public Rect() {
    }

    /**
     * Replace every character outside the range ' '..'\u00fe' with '?'.
     */
    public static String sanitize(String s) {
        char chars[] = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        String result = "";
        for (int i = 0; i < chars.length; i++)
            if (chars[i] < ' ' || chars[i] > '\u00fe')
                result = result + "?";
            else
                result = result + chars[i];

        return result;
    }

    public static String[] split(String s, char c) {
        if (s == null)
            return null;
        int i = 0;
        int j;
        // With no separator the whole string comes back as the only element; otherwise empty parts
        // are kept, so split("a,,b", ',') gives {"a", "", "b"}.
        if ((j = s.indexOf(c)) == -1)
            return new String[]{
                s
            };
        Vector vector = new Vector();
        do {
            vector.addElement(s.substring(i, j));
            i = j + 1;
        } while ((j = s.indexOf(c, i)) != -1);
        // The text after the last separator is always added, so "a," splits into {"a", ""}.
        vector.addElement(s.substring(i));
        String parts[] = new String[vector.size()];
        vector.copyInto(parts);
        return parts;
    }

    public static String[] splitByString(String s, String separator) {
        Vector vector = new Vector();
        int i;
        // Each match removes the prefix and the separator from s, so splitByString("a--b", "--")
        // yields {"a", "b"}, and input with no match gives a one-element array.
        for (i = s.indexOf(separator); i >= 0; i = s.indexOf(separator)) {
            vector.addElement(s.substring(0, i));
            s = s.substring(i + separator.length());
        }

        vector.addElement(s);
        String parts[] = new String[vector.size()];
        if (vector.size() > 0)
            for (int j = 0; j < vector.size(); j++)
                parts[j] = (String) vector.elementAt(j);

        return parts;
    }

    public static String join(String parts[], char c) {
        if (parts == null)
            return null;
        // An empty array gives null, not an empty string.
        if (parts.length == 0)
            return null;
        if (parts.length == 1)
            return parts[0];
        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < parts.length - 1; i++) {
            stringbuffer.append(parts[i]);
            stringbuffer.append(c);
        }

        stringbuffer.append(parts[parts.length - 1]);
        return stringbuffer.toString();
    }

    public static Object[] toArray(Vector vector) {
        if (vector == null)
            return null;
        if (vector.size() == 0)
            return new Object[0];
        // The copy runs while holding the vector's monitor, which Vector's own methods also lock.
        synchronized (vector) {
            Object objects[] = new Object[vector.size()];
            vector.copyInto(objects);
            return objects;
        }
    }

    /**
     * Nearest-neighbour scaling, first horizontally and then vertically.
     */
    public static Image scale(Image image, int newWidth, int newHeight) {
        int width = image.getWidth();
        int height = image.getHeight();

        final Image scaled;
        final Graphics scaledGrpx;
        scaled = Image.createImage(newWidth, height);
        scaledGrpx = scaled.getGraphics();
        // The step is 16.16 fixed point and sampling starts half a step in, at pixel centres.
        // Width 4 scaled to 2 gives stepX 131072 (2.0), so target columns 0 and 1 take source
        // columns 1 and 3.
        int stepX = (width << 16) / newWidth;
        for (int col = 0, posX = stepX / 2; col < newWidth; col++, posX += stepX) {
            scaledGrpx.setClip(col, 0, 1, height);
            // A one-pixel clip plus an image shifted left by the source column copies exactly
            // source column posX>>16 into target column col.
            scaledGrpx.drawImage(image, col - (posX >> 16), 0, Graphics.TOP | Graphics.LEFT);
        }

        final Image scaled2;
        final Graphics scaled2Grpx;
        scaled2 = Image.createImage(newWidth, newHeight);
        scaled2Grpx = scaled2.getGraphics();
        // Rows are sampled the same way, but from the horizontally scaled image.
        int stepY = (height << 16) / newHeight;
        for (int row = 0, posY = stepY / 2; row < newHeight; row++, posY += stepY) {
            scaled2Grpx.setClip(0, row, newWidth, 1);
            scaled2Grpx.drawImage(scaled, 0, row - (posY >> 16), Graphics.TOP | Graphics.LEFT);
        }

        return scaled2;
    }

    public static String lineBreaks(int i) {
        String s = " &#xD; ";
        // Any count of 1 or less still yields one entity; a count of 3 yields three.
        int j = i - 1;
        while (j > 0) {
            s = s + " &#xD; ";
            j--;
        }
        return s;
    }

    /**
     * The arguments are ignored; the rectangle starts empty.
     */
    public Rect(int i, int j, int k, int l) {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
    }

    /**
     * Grow this rectangle so that it also covers the given one.
     */
    public void include(int otherX, int otherY, int otherWidth, int otherHeight) {
        // Zero width marks an empty rectangle.
        if (width == 0) {
            x = otherX;
            y = otherY;
            width = otherWidth;
            height = otherHeight;
            return;
        }
        // The right edge moves out to otherX + otherWidth; x stays the same.
        if (otherX >= x && otherX + otherWidth > x + width)
            width = width + (otherX + otherWidth) - x - width;
        // With x=10, width=5 and other at 4 with width 3, the width grows by 6 to 11 and x becomes
        // 4, covering 4..15. If the other rectangle also reaches past the right edge, its width is
        // taken whole.
        if (otherX < x) {
            if (otherX + otherWidth < x + width)
                width += x - otherX;
            else
                width += otherWidth - width;
            x = otherX;
        }
        // Vertical growth follows the same two cases as the horizontal one.
        if (otherY >= y && otherY + otherHeight > y + height)
            height = height + (otherY + otherHeight) - y - height;
        if (otherY < y) {
            if (otherY + otherHeight < y + height)
                height += y - otherY;
            else
                height += otherHeight - height;
            y = otherY;
        }
    }

    public int x;
    public int y;
    public int width;
    public int height;
}
