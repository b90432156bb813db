package unnamed;

/**
 * A menu command: its text, the icons drawn before and after it, the key that triggers it and the
 * action code handed to the menu's listener. A command that owns a sub-menu opens it instead.
 */
public final class StyledText {
    /** Sub-menu opened by this command, or null for a leaf command. */
    public MenuList owner;
    public char[] text;
    public ByteIndex startIcon;
    public ByteIndex endIcon;
    /** Key (index into the menu's key map) that triggers this command, or -1. */
    public byte startCode;
    /** Action code sent to ChannelListener.onAction. */
    public byte endCode;
    /** Hidden from the menu while set. */
    public boolean selected;

    /**
     * Owner and icons are kept by reference, not copied, so changing a shared ByteIndex or
     * MenuList shows in every command that holds it.
     */
    public StyledText(MenuList owner, String text, ByteIndex startIcon, ByteIndex endIcon, byte startCode, byte endCode) {
        this.owner = owner;
        // A null text stays null rather than becoming an empty array, so readers of text must
        // check for null.
        this.text = text == null ? null : text.toCharArray();
        this.startIcon = startIcon;
        this.endIcon = endIcon;
        this.startCode = startCode;
        this.endCode = endCode;
    }
}
