/*
 * Callback contract with four notifications: one takes a Section, one a DisplayItem, and two take
 * a string plus an integer, for progress and for failure.
 */
package unnamed;

public interface ItemEventListener
{

    public abstract void onEvent(Section expandableGroup);

    public abstract void onSessionEvent(DisplayItem displayItem);

    public abstract void onProgress(String s, int i);

    public abstract void onFailure(String s, int i);
}
