/*
 * Plain holder for a track's title, url and number, which the playlist tree parses as an int, plus
 * kind constants.
 */
package unnamed;

public final class Track2 {
    public static String KIND_TRACK = "0";
    public static String KIND_STREAM = "1";
    public static String KIND_FOLDER = "2";
    public String title;
    public String url;
    public String number;
}
