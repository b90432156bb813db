/*
 * Declares an update hook and an int-to-int value mapping.
 */
package unnamed;

public interface Timed {
    void update();
    int mapValue(int value);
}
