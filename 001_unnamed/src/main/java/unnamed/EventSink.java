/*
 * Callback contract for a stream of events: begin and end calls for elements, text and groups,
 * events that carry one, two or three strings, and events that carry a FileEntry or MailFolder
 * with an int, or three strings with an int. The interface itself fixes no order among the calls.
 */
package unnamed;

public interface EventSink {
    void onNodeEvent(FileEntry entry, int value);

    void onBeginElement(String text);

    void onEndElement(String text);

    void onPairEvent(String first, String second);

    void onBeginText(String text);

    void onTripleEvent(String first, String second, String third);

    void onAttributeEvent(MailFolder folder, int value);

    void onNamedValue(String first, String second);

    void onEndText(String text);

    void onNamedTriple(String first, String second, String third);

    void onStartGroup(String text);

    void onKeyValue(String first, String second);

    void onKeyPair(String first, String second);

    void onQuadEvent(String first, String second, String third, int value);

    void onLabelValue(String first, String second);

    void onEndGroup(String text);

    void onLabelPair(String first, String second);
}
