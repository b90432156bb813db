/*
 * Holds layout settings for a widget: its parent, enabled and visible flags, width and height,
 * alignment and border. The constructor receives a ScrollableItemList but does not keep it.
 */
package unnamed;

final class LayoutParams {

    public int align = 0;

    public boolean bordered = false;

    public boolean enabled;

    public boolean visible;

    public int width;
    public int height;
    public Widget parent;


    public LayoutParams(ScrollableItemList list, Widget parent, boolean enabled, boolean visible, int width, int height, int align, boolean bordered) {
        this.parent = parent;
        this.enabled = enabled;
        this.visible = visible;
        this.width = width;
        this.height = height;
        this.align = align;
        this.bordered = bordered;
    }
}
