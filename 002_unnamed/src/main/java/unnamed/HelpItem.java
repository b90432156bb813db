package unnamed;

/** One help entry: title, body and id. */
public final class HelpItem {
    public String name;
    public String value;
    public int id;

    /**
     * The values are stored as given, and nothing is checked.
     */
    public HelpItem(String name, String value, int id) {
        this.name = name;
        this.value = value;
        this.id = id;
    }
}
