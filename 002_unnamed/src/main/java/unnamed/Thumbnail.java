/*
 * Plain holder for a list entry's title, subtitle and icon image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Thumbnail {
    public String title = null; 
    public String subtitle = null;
    public Image icon = null;
}
