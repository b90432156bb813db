/*
 * Callback interface of eight void methods, each taking one or two strings, an int, a boolean or
 * nothing.
 */
package unnamed;

public interface StringSink {

    public void onText(String text);

    public void onLabel(String text);

    public void onPair(String text1, String text2);

    public void onCode(int value);

    public void onClear();

    public void onRemove(String text);

    public void onToggle(boolean enabled);

    public void onFlag(boolean flag);
}
