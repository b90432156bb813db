package unnamed;

/** The server answered that the session is no longer valid (status 521/522). */
public class ParseFailure extends Exception {

    /**
     * The message is kept as the detail message.
     */
    public ParseFailure(String msg) {
        super(msg);
    }
}
