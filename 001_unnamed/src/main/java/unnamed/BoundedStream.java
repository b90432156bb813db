package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * Reads at most a given number of bytes from an input stream.
 */
public abstract class BoundedStream {

	/**
	 * The input stream to read data from.
	 */
	public InputStream input;

	/**
	 * Current number of bytes read from the stream so far.
	 */
	public int bytesRead;

	/**
	 * Number of bytes still to read.
	 */
	public int remaining;

	/**
	 * Listener for this transfer.
	 */
	public TransferListener handler;

	/**
	 * Flag indicating if this transfer was disposed or not.
	 */
	public boolean disposed = false;

	/**
	 * Creates a stream that reads at most the given number of bytes.
	 *
	 * @param in Input stream to use.
	 * @param remaining Number of bytes to handle.
	 */
	public BoundedStream(Callback l, InputStream in, int remaining) {

		// The listener argument is not stored, so handler stays null.
		this.input = in;
		this.remaining = remaining;
		this.bytesRead = 0;
	}

	/**
	 * Reads data from the internal input stream.
	 */
	public final int read(byte[] buf) {
		int currReaded = -1;
		if (remaining <= 0) {
			return -1;
		}
		try {
			// Reads no more than remaining, so a 100 byte limit with a 64 byte buffer takes 64
			// bytes, then 36.
			currReaded = input.read(buf, 0, remaining > buf.length ? buf.length : remaining);
		} catch (IOException ex) {
                    ex.printStackTrace();
                }

		if (currReaded < 0) {
			return -1;
		}

		// Counts are updated only for non-negative reads.
		remaining -= currReaded;
		bytesRead += currReaded;

		return currReaded;
	}

	public abstract void start2();

	/**
	 * Returns the type name for the kind of transfer.
	 */
	public abstract String getTypeName();

	public abstract String resolveName(String currName);

	/**
	 * Closes the input stream.
	 */
	public void dispose() {

		// close the stream if it is still open.
		if (input != null) {
			try {
				// input is not cleared after closing, so a second dispose closes it again.
				input.close();
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		// grab the time
		long now = System.currentTimeMillis();

		// get the hour, minute, and second
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(now));

		cal.get(Calendar.HOUR_OF_DAY);
		cal.get(Calendar.MINUTE);
		cal.get(Calendar.SECOND);


	}
}
