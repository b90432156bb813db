/*
 * Callbacks child screens use to release focus, forward keys, or hide.
 */
package unnamed;

public abstract interface ScreenListener
{

    public abstract void unfocus();

    public abstract void handleKey(int i);

    public abstract void setLoading(boolean flag);

    public abstract void hide();
}
