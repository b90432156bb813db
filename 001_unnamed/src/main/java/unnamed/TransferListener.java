/*
 * Two callbacks: onComplete with a message and a time, and onTransferEvent with file details.
 */
package unnamed;

public interface TransferListener {
    void onComplete(String message, int time);
    void onTransferEvent(String fileName, String phase, int fromIndex, Object data);
}
