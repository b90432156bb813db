/*
 * Repeats a held key on a background thread. It sleeps until the key lock is notified, then ticks
 * every 80 ms while the key stays held. Each tick first counts down the repeat count, then the
 * repeat delay, and only then calls handleKey.
 */
package unnamed;

final class QueueWorker implements Runnable {
    private final MainCanvas owner;

    QueueWorker(MainCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        while (true) {
            synchronized (MainCanvas.getKeyLock(owner)) {
                try {
                    MainCanvas.getKeyLock(owner).wait();
                } catch (InterruptedException ignored) {
                }
            }
            while (MainCanvas.isKeyHeld(owner)) {
                if (MainCanvas.getRepeatCount(owner) > 0) {
                    MainCanvas.decrementRepeatCount(owner);
                } else if (MainCanvas.getRepeatDelay(owner) > 0) {
                    MainCanvas.decrementRepeatDelay(owner);
                } else {
                    int key = MainCanvas.getHeldKey(owner);
                    owner.handleKey(key);
                    // A delay of 1 makes each later repeat wait one idle tick, so repeats come
                    // every second tick, about 160 ms apart.
                    MainCanvas.setRepeatDelay(owner, 1);
                }
                synchronized (MainCanvas.getKeyLock(owner)) {
                    try {
                        MainCanvas.getKeyLock(owner).wait(80L);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }
}
