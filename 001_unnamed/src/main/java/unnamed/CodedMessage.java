/*
 * Holds a message string and an integer code, both set in the constructor and only read
 * afterwards.
 */
package unnamed;

public final class CodedMessage {

	private String message;
	private int code;

	public CodedMessage(String message, int code) {
		this.message = message;
		this.code = code;
	}

	public final String getMessage() {
		return this.message;
	}

	public final int getCode() {
		return this.code;
	}
}
