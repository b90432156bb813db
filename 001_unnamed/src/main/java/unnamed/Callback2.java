/*
 * Callbacks for a message with its progress, a progress step, and a final integer result.
 */
package unnamed;

public interface Callback2
{
	public void onMessage(String message, int progress);

	public void onProgress(int step);

	public void onComplete(int result);
}
