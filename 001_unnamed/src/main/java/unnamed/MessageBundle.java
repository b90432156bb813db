package unnamed;

/**
 * MailScreen's name for the text tables of Strings.
 */
public final class MessageBundle {

    public static String getText(String key) {
        return Strings.getText(key);
    }

    /**
     * Returns exactly what getText does; nothing here strips, escapes or formats the text.
     */
    public static String getRawText(String key) {
        return Strings.getText(key);
    }

    public static String format(String key, String[] args) {
        return Strings.formatMessage(key, args);
    }

    /**
     * Text of a server error code.
     */
    public static String lookup(String errorCode) {
        return Strings.getError(errorCode);
    }
}
