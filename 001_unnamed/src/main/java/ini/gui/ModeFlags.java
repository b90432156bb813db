/*
 * Shared static byte values for none, single and multi modes.
 */
package ini.gui;

public final class ModeFlags {

    public static byte MODE_NONE = 0;
    public static byte MODE_SINGLE = 1;
    public static byte MODE_MULTI = 2;

}
