/*
 * Loads key=value text resources into two static tables, messages and errors, and looks values up
 * by key. A missing key falls back to the message stored under UnknownError. loadMessages and
 * loadErrors fill the tables, so lookups made before them find nothing and return null. The format
 * methods replace each {i} placeholder with args[i].
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class Strings {

	private static Hashtable messages = new Hashtable();
	private static Hashtable errors = new Hashtable();

	private static String defaultMessageKey = "UnknownError";

	private Strings() {
	}

	/**
	 * Treats any run of CR and LF characters as one separator, so blank lines are skipped. Returns
	 * null only at end of stream with nothing buffered.
	 */
	private static String readLine(final InputStreamReader reader)
			throws IOException {
		int ch;
		StringBuffer line = new StringBuffer("");
		while ((ch = reader.read()) != -1) {
			if ((char) ch == '\r' || (char) ch == '\n') {
				if (line.length() > 0) {
					return line.toString();
				}
			} else {
				line.append((char) ch);
			}
		}
		if (line.length() > 0) {
			return line.toString();
		}
		return null;
	}

	/**
	 * Decodes as ISO-8859-1, or as the platform default if that encoding is unsupported. Each line
	 * splits at its first '=', so values may contain '='. A repeated key keeps its last value.
	 */
	public static void loadMessages() throws IOException {
		InputStream is = Strings.class.getResourceAsStream(
				"/messages.properties");
		InputStreamReader reader;
		try {
			reader = new InputStreamReader(is, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			reader = new InputStreamReader(is);
		}
		int splitIndex;
		String current, key, value;
		// loading stops at the first line without '='
		while ((current = readLine(reader)) != null
				&& (splitIndex = current.indexOf("=")) != -1) {
			key = current.substring(0, splitIndex);
			value = current.substring(splitIndex + 1);
			messages.put(key, value);
		}
	}

	public static String getMessage(final String key) {
		return (String) (!messages.containsKey(key) ? (messages
				.get(defaultMessageKey)) : ((String) messages.get(key)));
	}

	public static String getText(final String key) {
		String text;
		if (messages.containsKey(key)) {
			text = (String) messages.get(key);
		} else {
			text = (String) messages.get(defaultMessageKey);
		}
		return text;
	}

	public static String formatMessage(final String key, final String[] args) {
		String current = !messages.containsKey(key) ? (String) messages
				.get(defaultMessageKey) : (String) messages.get(key);
		String placeholder;
		for (int i = 0; i < args.length; i++) {
			placeholder = "{" + i + "}";
			// After each replacement the search resumes past the inserted text, so an argument
			// that contains its own placeholder is not expanded again. Example: "{0} of {0}" with
			// "x" gives "x of x".
			for (int n = current.indexOf(placeholder); n > -1; n = current
					.indexOf(placeholder, n + args[i].length())) {
				current = current.substring(0, n) + args[i]
						+ current.substring(n + placeholder.length());
			}
		}
		return current;
	}

	public static void loadErrors() throws IOException {
		InputStream is = Strings.class.getResourceAsStream(
				"/errors.properties");
		InputStreamReader reader;
		try {
			reader = new InputStreamReader(is, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			reader = new InputStreamReader(is);
		}
		int splitIndex;
		String current, key, value;
		// loading stops at the first line without '='
		while ((current = readLine(reader)) != null
				&& (splitIndex = current.indexOf("=")) != -1) {
			key = current.substring(0, splitIndex);
			value = current.substring(splitIndex + 1);
			errors.put(key, value);
		}
	}

	/**
	 * A key missing from errors falls back to the default stored in messages, not in errors.
	 */
	public static String getError(final String key) {
		return (String) (!errors.containsKey(key) ? (messages
				.get(defaultMessageKey)) : ((String) errors.get(key)));
	}

	/**
	 * Uses the same substitution as formatMessage, applied to the errors table, with the same
	 * fallback as getError.
	 */
	public static String formatError(final String key, final String[] args) {
		String current = !errors.containsKey(key) ? (String) messages
				.get(defaultMessageKey) : (String) errors.get(key);
		String placeholder;
		for (int i = 0; i < args.length; i++) {
			placeholder = "{" + i + "}";
			for (int n = current.indexOf(placeholder); n > -1; n = current
					.indexOf(placeholder, n + args[i].length())) {
				current = current.substring(0, n) + args[i]
						+ current.substring(n + placeholder.length());
			}
		}
		return current;
	}
}
