/*
 * Runs forever as a watchdog for the owner's worker thread: each round waits for a notify on the
 * start lock, then waits up to 60 seconds on the timeout lock. If that second wait ran its full
 * time, the request the worker is serving is cancelled and its connection closed. A replacement
 * worker is started when the connection state is 1, and the timeout listener is told when
 * reporting is on.
 */
package unnamed;

final class ConnectionReaper implements Runnable {
    private final Callback owner;

    private ConnectionReaper(Callback owner, byte ignored) {
        this.owner = owner;
    }

    public final void run() {
        while (true) {
            try {
                synchronized (Callback.getStartLock()) {
                    Callback.getStartLock().wait();
                }
                long startTime = System.currentTimeMillis();
                synchronized (Callback.getTimeoutLock()) {
                    Callback.getTimeoutLock().wait(60000L);
                }
                // A notify on the timeout lock before the deadline ends the wait early, so the
                // elapsed time tells an answered request from a stalled one.
                if (System.currentTimeMillis() - startTime >= 60000L) {
                    if (Callback.getWorkerThread(owner) != null) {
                        HttpRequest request = null;
                        // The request is looked up by the old worker thread, so this lookup must
                        // come before setWorkerThread replaces that thread.
                        synchronized (Callback.getRequests(owner)) {
                            request = (HttpRequest) Callback.getRequests(owner).get(Callback.getWorkerThread(owner));
                        }
                        if (request != null) {
                            Callback.setTimedOut(owner, true);
                            synchronized (request) {
                                request.cancelled = true;
                                if (request.connection != null) {
                                    try {
                                        request.connection.close();
                                    } catch (Throwable ignored) {
                                    }
                                    request.connection = null;
                                }
                            }
                            if (Callback.getConnectionState(owner) == 1) {
                                Callback.setWorkerThread(owner, new Thread(Callback.workerTask));
                                Callback.prepareWorker(owner);
                                Callback.getWorkerThread(owner).start();
                            }
                            if (owner.reportTimeouts && Callback.getTimeoutListener(owner) != null) {
                                Callback.getTimeoutListener(owner).onTimeout();
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Catching everything keeps the loop alive after a failed round.
                t.printStackTrace();
            }
        }
    }

    ConnectionReaper(Callback owner) {
        this(owner, (byte) 0);
    }
}
