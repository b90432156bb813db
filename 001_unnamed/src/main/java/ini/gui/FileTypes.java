package ini.gui;

/**
 * File types that MailScreen refuses to attach.
 */
final class FileTypes {

    /**
     * Extensions are listed in lower case and without the leading dot.
     */
    static final String[] BLOCKED_EXTENSIONS = { "exe", "com", "bat", "pif", "scr" };
}
