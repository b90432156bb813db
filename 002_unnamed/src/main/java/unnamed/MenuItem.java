/*
 * Plain holder pairing a menu entry's label with a closable flag.
 */
package unnamed;

public final class MenuItem {
    
    public String label;
    public boolean closable;
    
    public MenuItem(String str, boolean canClose) {
        label = str;
        closable = canClose;
    }
}
