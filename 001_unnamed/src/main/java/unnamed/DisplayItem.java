package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The constants initialise when the interface is first used; fontsReady forces initFonts to run at
 * that point.
 */
public interface DisplayItem extends Widget {
    public static final Integer defaultColor = TextFonts.SIZE_SMALL_BOLD;
    public static final Integer highlightColor = TextFonts.SIZE_SMALL_PLAIN;
    public static final Integer shadowColor = TextFonts.SIZE_SMALL_BOLD;
    /**
     * Calling fontHeight for each font warms them up before any item draws. (Written as one
     * expression: an interface may hold no static method on CLDC, nor under the emulator's class
     * rewriting.)
     */
    public static final boolean fontsReady = TextFonts.fontHeight(defaultColor)
            + TextFonts.fontHeight(highlightColor) + TextFonts.fontHeight(shadowColor) > 0;

    void setContent(Widget content);
    Widget getContent();

    void setChildren(Vector children);
    void setEntries(Vector entries);
    Vector getEntries();

    void setImage(Image image);
    boolean isExpanded();
    void toggle();
    boolean updateState(boolean state, String groupName);
    void setText(String text);
    String getText();
    void setSelected(boolean selected);
    void setVisible(boolean visible);
    boolean isVisible();
    void setIcon(ByteIndex icon);
}
