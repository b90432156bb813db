/*
 * Runs a delayed update for a T9TextInput while its notified flag stays set. Each round waits up
 * to two seconds, repeating whenever the waiting flag is cleared meanwhile, then marks the input
 * dirty and calls its callback's update. It then blocks until notified and clears the waiting flag
 * before the next round.
 */
package unnamed;

final class WorkerThread extends Thread {
    private final T9TextInput input;

    WorkerThread(T9TextInput input) {
        super();
        this.input = input;
    }

    public final synchronized void run() {
        T9TextInput.markNotified(this.input, true);

        while(T9TextInput.isNotified(this.input)) {
            // wait in 2-second steps until the flag stays set
            while(!T9TextInput.isWaiting(this.input)) {
                try {
                    T9TextInput.setWaiting(this.input, true);
                    this.wait(2000L);
                } catch (InterruptedException e) {
                }
            }

            T9TextInput.markDirty(this.input, true);
            T9TextInput.getCallback(this.input).update();

            try {
                this.wait();
                T9TextInput.setWaiting(this.input, false);
            } catch (Exception e) {
            }
        }

    }
}
