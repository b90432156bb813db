/*
 * Holds a public string array together with a public index into it.
 */
package unnamed;

public final class ItemList {
    public int index;
    public String[] items;

    public ItemList(RmsStore store) {
    }
}
