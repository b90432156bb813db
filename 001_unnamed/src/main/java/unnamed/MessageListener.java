/*
 * Callback interface for message events, with every method returning void; four of them receive
 * the Contact involved along with text or position counters, onMenu receives a ChatChannel, and
 * onHeader, onFooter and putKeyName take only strings and ints.
 */
package unnamed;

public interface MessageListener {

    public void onMessage(Contact contact, String message, int position,
            int total);

    public void onMessageDetailed(Contact contact, String message,
            boolean isOnline, int position, int total, int startPos, int endPos,
            byte channel, boolean isContact, boolean flag);

    public void onMessageCoded(Contact contact, int position, int messageId,
            String rawMessage);

    public void onHeader(String staticValue, String dynamicValues);

    public void onFooter(String messageId, String channelId);

    public void putKeyName(int value, String key, String value2);

    public void onMenu(ChatChannel channel);

    public void onDismiss(Contact contact);

}
