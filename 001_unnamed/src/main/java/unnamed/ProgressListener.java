/*
 * Receives a progress value as a percentage through onProgress2.
 */
package unnamed;

public interface ProgressListener {
    void onProgress2(int percent);
}
