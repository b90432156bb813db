/*
 * Holds one eagerly created shared instance, and each createHandler call builds a new Dispatcher
 * bound to it.
 */
package unnamed;

public final class InstanceHolder {
    public static volatile InstanceHolder instance = new InstanceHolder();

    private InstanceHolder() {
    }

    public static Dispatcher createHandler() {
        InstanceHolder holder = instance;
        return new Dispatcher(holder);
    }
}
