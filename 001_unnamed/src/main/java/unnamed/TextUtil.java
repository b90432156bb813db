package unnamed;

/**
 * Text helpers used by MailScreen.
 */
public final class TextUtil {

    public static String[] split(String s, char c) {
        return Rect.split(s, c);
    }

    /**
     * n line breaks, for the plain-text mail bodies.
     */
    public static String newLines(int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append('\n');
        }
        return sb.toString();
    }
}
