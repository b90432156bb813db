package unnamed;

/** The requested channel is not available (status 510 on getPlayList). */
public class ChannelException extends Exception {

    /**
     * The message is kept as the detail message.
     */
    public ChannelException(String msg) {
        super(msg);
    }
}
