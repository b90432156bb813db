package unnamed;

/**
 * Shared holder for the current phase byte and the one before it.
 */
public final class PhaseState {
    public byte current = 0;
    public byte previous = 0;

    private static PhaseState instance = null;

    // Private constructor → Singleton pattern
    private PhaseState() {
        super();
    }

    /**
     * A repeated value still shifts current into previous, so both end up equal.
     */
    public final void setState(byte state) {
        this.previous = this.current;  // Save the old state
        this.current = state;           // Set the new state
    }

    /**
     * Lazy creation is unsynchronized; concurrent first calls may create two instances.
     */
    public static PhaseState getInstance() {

        // Create the instance if it doesn't exist yet
        if (instance == null) {
            instance = new PhaseState();
        }

        // Return the single shared instance
        return instance;
    }
}
