/*
 * Decodes Base64 text chunks and writes the raw bytes to an output stream. It counts the bytes
 * written and subtracts them from the total passed to the constructor.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import com.migcomponents.migbase64.Base64;

public abstract class StreamWriter {

	protected OutputStream out;
	protected int bytesWritten;
	protected SessionEventHandler listener;
	protected int remaining;

	public StreamWriter(ServerEventDispatcher dispatcher, OutputStream writer, int totalLen) {
		this.out = writer;
		this.remaining = totalLen;
		this.bytesWritten = 0;
	}

	public final void setListener(SessionEventHandler listener) {
		this.listener = listener;
	}

	/**
	 * Returns the decoded byte count, or -1 on a write error with both counters unchanged.
	 * remaining goes below zero once more than the total has been written.
	 */
	public final int writeString(String data) {
		byte[] encoded = Base64.decode(data);
		try {
			this.out.write(encoded);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		int written = encoded.length;
		this.remaining -= written;
		this.bytesWritten += written;
		return written;
	}

	public void dispose() {
		try {
			this.out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
