/*
 * Callback contract with one method taking a result object and one for completion.
 */
package unnamed;

public interface ActionCallback {
	public void onResult2(Object result);

	public void onComplete();
}
