/*
 * Keeps one shared, lazily built SessionEventHandler for the host, port and secure flag last
 * passed to configure. getConnection and getClient create it on first use with those values;
 * configure, reset and onSettingsChanged drop it so the next call rebuilds with the current
 * settings. Call configure before first use, otherwise the handler is built with a null host and
 * port 0.
 */
package unnamed;

public final class ConnectionManager
{
    private static ConnectionManager INSTANCE;
    private ServiceListener connection;
    private String host;
    private int port;
    private boolean secure;
    private int retries;
    
    static {
        ConnectionManager.INSTANCE = new ConnectionManager();
    }
    
    public final void configure(final String host, final int port, final boolean secure) {
        this.host = host;
        this.port = port;
        this.secure = secure;
        // The cached handler is discarded, not reconfigured.
        final ConnectionManager connectionManager = this;
        final ServiceListener connection = null;
        connectionManager.connection = connection;
    }
    
    private ConnectionManager() {
        this.connection = null;
        this.secure = false;
        this.retries = 0;
    }
    
    public static ConnectionManager getInstance() {
        return ConnectionManager.INSTANCE;
    }
    
    public final void reset() {
        this.connection = null;
    }
    
    public final void onSettingsChanged() {
        this.reset();
    }

    /**
     * The mail screen's name for the same handler.
     */
    public final ServiceListener getClient() {
        return this.getConnection();
    }

    public final ServiceListener getConnection() {
        if (this.connection == null) {
            this.connection = new SessionEventHandler(this.host, this.port, 0, this.secure);
        }
        return this.connection;
    }
}
